package onsite.module.retrofit;

/**
 * Identifiers of the string arrays of the server environment config. Entry i of each per-env
 * array belongs to the env id at index i of VALUE_RES.
 */
final class ConfigResourceIds {

    /** Service ids; each id has an array "<id>_envs" with its URL per env. */
    static final int ICON_RES = R.array.env_service_ids;

    /** Env ids. */
    static final int VALUE_RES = R.array.env_ids;

    /** Env display names. */
    static final int NAME_RES = R.array.env_names;

    /** Per env: OAuth client id (RestClient.getHostFor). */
    static final int NAMES_RES = R.array.env_client_ids;

    /** Per env: card-encryption page URL (RestClient.getKeyValue). */
    static final int URLS_RES = R.array.env_card_encryption_urls;

    /** Per env: OAuth client secret (RestClient.getPath). */
    static final int KEYS_RES = R.array.env_client_secrets;

    /** Per env: server domain (RestClient.getName). */
    static final int LABELS_RES = R.array.env_domains;

    /** Per env: payment save base URL (RestClient.getValue). */
    static final int VALUES_RES = R.array.env_payment_save_urls;

}
