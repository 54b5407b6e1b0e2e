package onsite.module.retrofit;

/**
 * Identifiers of the string resources read at initialization.
 */
public final class StringIds {

    public static final int SENDER_ID_RES = R.string.sender_id;

    /**
     * RestClient.init reads base_url, _aws_prefix and _fcm_prefix as its tertiary, primary and
     * secondary service ids.
     */
    public static final int BASE_URL_RES = R.string.base_url;

    public static final int AWE_PREFIX_RES = R.string._aws_prefix;

    public static final int FCM_PREFIX_RES = R.string._fcm_prefix;

}
