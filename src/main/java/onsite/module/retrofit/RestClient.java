/*
 * Static factory for Retrofit service proxies built through ApiService, plus accessors for the
 * current environment's configuration. init must run first: it stores the application and reads
 * three service ids from string resources. It then initializes ApiService, and after that
 * ConfigHolder, which builds its ServerConfig from the env manager. Each create method resolves
 * one of those ids to a URL for the current environment, adds a Jackson converter and an RxJava2
 * call adapter, and attaches hooks from buildInterceptors. The getters key ServerConfig by the
 * environment id that selectServer changes.
 */
package onsite.module.retrofit;

import android.app.Application;
import android.text.TextUtils;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;

import app.net.ApiService;
import app.net.EnvResourceIds;
import app.net.RequestHook;
import app.net.ServerEnvManager;
import onsite.module.retrofit.error.ConnectionException;
import retrofit2.Converter;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.jackson.JacksonConverterFactory;

/**
 * This class contains the implementation of the Rest client used for the contract
 * invocation to the awe or fcm modules
 */
public class RestClient {

    /**
     * This is the default timeout for every single transaction against the server
     */
    public static int timeoutMillis = 180000;

    private static final int nameRes = ConfigResourceIds.NAME_RES;

    private static final int valueRes = ConfigResourceIds.VALUE_RES;

    private static final int iconRes = ConfigResourceIds.ICON_RES;

    private static final int senderIdRes = StringIds.SENDER_ID_RES;

    /**
     * Null until init; while it is null, NetworkUtils.isOffline reports online, so
     * OfflineInterceptor lets requests through.
     */
    private static Application appContext;

    /**
     * Holds a string resource value read in init and handed to the env manager to look up a URL;
     * null before init.
     */
    private static String primaryUrl;

    private static String secondaryUrl;

    private static String tertiaryUrl;

    public static <T> T createService(Class<T> serviceClass, String cookie, RequestHook... interceptors) {
        // Headers are always added here, whereas createServiceWithUrl lets the caller choose.
        return buildService(tertiaryUrl, serviceClass, true, createConverterFactory(), buildInterceptors(cookie, interceptors));
    }

    private static Converter.Factory createConverterFactory() {
        return JacksonConverterFactory.create(new ObjectMapper());
    }

    public static <T> T createPrimaryService(Class<T> serviceClass, String cookie, RequestHook... interceptors) {
        return buildService(primaryUrl, serviceClass, true, createConverterFactory(), buildInterceptors(cookie, interceptors));
    }

    public static <T> T createServiceWithUrl(Class<T> serviceClass, boolean addHeaders, String cookie, RequestHook... interceptors) {
        return buildService(secondaryUrl, serviceClass, addHeaders, createConverterFactory(), buildInterceptors(cookie, interceptors));
    }

    /**
     * With a null cookie, buildInterceptors adds only the offline hook after the caller's hooks.
     */
    public static <T> T createServiceWithDefaultUrl(Class<T> serviceClass, boolean addHeaders, RequestHook... interceptors) {
        return createServiceWithUrl(serviceClass, addHeaders, null, interceptors);
    }

    private static <T> T buildService(String serviceId, Class<T> serviceClass, boolean addHeaders, Converter.Factory factory, RequestHook... interceptors) {
        // The env manager resolves the id for the environment selected at the time of this call.
        return ApiService.<T>create(ApiService.getEnvManager().getUrl(serviceId), serviceClass, addHeaders, RxJava2CallAdapterFactory.create(), factory, interceptors);
    }

    public static String getValue() {
        // Like the other ServerConfig getters, this needs init to have run, since ConfigHolder's
        // config is set only there.
        return ConfigHolder.getConfig().getValue(getBaseUrl());
    }

    /**
     * Returns the current environment id, not a URL; it is the key for every ServerConfig lookup
     * below.
     */
    public static String getBaseUrl() {
        return ApiService.getEnvManager().getEnvId();
    }

    public static String getUrlFromSettings() {
        return ApiService.getEnvManager().getEnvUrl();
    }

    public static String getKeyValue() {
        return ConfigHolder.getConfig().getKey(getBaseUrl());
    }

    public static String getNotificationUrl() {
        return ApiService.getEnvManager().getEnv(primaryUrl).getUrl(getBaseUrl());
    }

    /**
     * getHostFor reads the name map, getPath reads the host map, and getName reads the url map of
     * ServerConfig.
     */
    public static String getHostFor() {
        return ConfigHolder.getConfig().getName(getBaseUrl());
    }

    public static String getPath() {
        return ConfigHolder.getConfig().getHost(getBaseUrl());
    }

    public static ServerEnvManager getSettings() {
        return ApiService.getEnvManager();
    }

    public static String getName() {
        return ConfigHolder.getConfig().getUrl(getBaseUrl());
    }

    /**
     * Initializes the singleton api service
     *
     * @param app The application context
     */
    public static void init(Application app) {
        appContext = app;
        // The three resource strings become the service ids used by createPrimaryService,
        // createServiceWithUrl and createService, in that order.
        primaryUrl = app.getResources().getString(StringIds.AWE_PREFIX_RES);
        secondaryUrl = app.getResources().getString(StringIds.FCM_PREFIX_RES);
        tertiaryUrl = app.getResources().getString(StringIds.BASE_URL_RES);
        ApiService.init(app, EnvResourceIds.of(senderIdRes, iconRes, valueRes, nameRes), timeoutMillis);
        // Must follow ApiService.init, because ConfigHolder reads ApiService.getEnvManager() to
        // build its config.
        ConfigHolder.init(app, ApiService.getEnvManager());
    }

    /**
     * Puts the caller's hooks first, then an OfflineInterceptor, then a CookieInterceptor only for
     * a non-empty cookie. For example, two hooks and cookie a=b give four entries [h0, h1,
     * offline, cookie]. The same hooks with an empty cookie give three, and no hooks with no
     * cookie give just [offline].
     */
    private static RequestHook[] buildInterceptors(String cookie, RequestHook... interceptors) {
        RequestHook[] interceptorArray;
        if ( interceptors != null && interceptors.length > 0 ) {
            interceptorArray = new RequestHook[TextUtils.isEmpty(cookie) ? interceptors.length + 1 : interceptors.length + 2];
            int index = 0;
            for ( ; index < interceptors.length; index++ ) {
                interceptorArray[index] = interceptors[index];
            }
            interceptorArray[index] = new OfflineInterceptor();
            if ( !TextUtils.isEmpty(cookie) ) {
                interceptorArray[index + 1] = new CookieInterceptor(cookie);
            }
        }
        else {
            interceptorArray = new RequestHook[TextUtils.isEmpty(cookie) ? 1 : 2];
            interceptorArray[0] = new OfflineInterceptor();
            if ( !TextUtils.isEmpty(cookie) ) {
                interceptorArray[1] = new CookieInterceptor(cookie);
            }
        }
        return interceptorArray;
    }

    static Application getApplication() {
        return appContext;
    }


    public static void selectServer(String env) {
        ConfigHolder.selectServer(env);
    }


    static class CookieInterceptor implements RequestHook {

        private final String cookie;

        CookieInterceptor(String cookie) {
            this.cookie = cookie;
        }

        @Override
        public HashMap<String, String> getHeaders() {
            // Never empty when built by buildInterceptors, which skips this hook for empty
            // cookies.
            if ( TextUtils.isEmpty(cookie) ) {
                return null;
            }
            HashMap<String,String> headers = new HashMap<>();
            headers.put("Cookie", this.cookie);
            return headers;
        }

        @Override
        public void prepare() throws IOException {}

    }

    static class OfflineInterceptor implements RequestHook {

        /**
         * Fails the request when there is no network connection
         */
        @Override
        public void prepare() throws IOException {
            // Throws ConnectionException only when NetworkUtils reports offline, which needs both
            // an initialized application and a ConnectivityManager.
            if ( NetworkUtils.isOffline() ) {
                throw new ConnectionException();
            }
        }

        @Override
        public HashMap<String, String> getHeaders() {
            // Adds no headers; this hook only checks connectivity.
            return null;
        }

    }

}
