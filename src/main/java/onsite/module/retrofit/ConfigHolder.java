package onsite.module.retrofit;

import android.app.Application;

import app.net.ApiService;
import app.net.ServerEnvManager;

/**
 * Holds the server configuration loaded at initialization
 */
class ConfigHolder {

    /**
     * Null until init, so every RestClient getter that reads the config throws a
     * NullPointerException before that.
     */
    private static ServerConfig config;

    static ServerConfig getConfig() {
        return config;
    }

    /**
     * Retrieves the singleton server environment settings
     *
     * @return The singleton server environment settings
     */
    static ServerEnvManager getSettings() {
        return ApiService.getEnvManager();
    }

    static void init(Application application, ServerEnvManager serverEnvManager) {
        config = new ServerConfig.Builder(application, serverEnvManager).build();
    }

    /**
     * Only the env id changes. The config is not rebuilt, because its lookups key on the current
     * env id at call time.
     */
    static void selectServer(String serverId) {
        getSettings().setEnvId(serverId);
    }

}
