package onsite.module.retrofit;

import android.app.Application;
import android.content.res.Resources;

import app.net.ServerEnvManager;

/**
 * This class implements an immutable configuration entity,
 * which is a set of maps indexed by the environment id
 */
class ServerConfig {

    /**
     * Resource ids of the string arrays. They are read only in Builder.build.
     */
    private static int namesRes = ConfigResourceIds.NAMES_RES;
    private static int urlsRes = ConfigResourceIds.URLS_RES;
    private static int keysRes = ConfigResourceIds.KEYS_RES;
    private static int labelsRes = ConfigResourceIds.LABELS_RES;
    private static int valuesRes = ConfigResourceIds.VALUES_RES;


    String getValue(String id) {
        return configMaps.getValueFor(id);
    }

    String getUrl(String id) {
        return configMaps.getUrlFor(id);
    }

    String getKey(String id) {
        return configMaps.getKeyFor(id);
    }

    String getName(String env) {
        return configMaps.getNameFor(env);
    }

    String getHost(String id) {
        return configMaps.getHostFor(id);
    }

    /**
     * Built only through Builder.
     */
    private ServerConfig(ConfigMaps maps) {
        configMaps = maps;
    }

    private ConfigMaps configMaps;

    static class Builder {

        private Application app;
        private ServerEnvManager source;

        Builder(Application app, ServerEnvManager source) {
            this.app = app;
            this.source = source;
        }

        /**
         * Entry i of every resource array belongs to environment keyNames[i]. The loop runs to
         * names.length, so keyNames and each other array must be at least that long, or an
         * ArrayIndexOutOfBoundsException is thrown.
         */
        ServerConfig build() {
            Resources res = app.getResources();

            // Loads the value of each logical type environment
            String[] names = res.getStringArray(namesRes);
            String[] urls = res.getStringArray(urlsRes);
            String[] keys = res.getStringArray(keysRes);
            String[] labels = res.getStringArray(labelsRes);

            // Loads the value corresponding to the predefined key for each environment
            String[] values = res.getStringArray(valuesRes);

            ConfigMaps.ConfigMapsBuilder mapsBuilder = new ConfigMaps.ConfigMapsBuilder();

            // Environment ids, in the same order as the resource arrays
            String[] keyNames = source.getEnvNames();

            // Indexes the maps with the loaded values
            for ( int index = 0; index < names.length; index++ ) {
                // A repeated environment id replaces the values stored for it earlier.
                String keyName = keyNames[index];
                mapsBuilder.putName(keyName, names[index]);
                mapsBuilder.putKey(keyName, urls[index]);
                mapsBuilder.putHost(keyName, keys[index]);
                mapsBuilder.putUrl(keyName, labels[index]);
                mapsBuilder.putValue(keyName, values[index]);
            }

            // The maps are filled once here and never written again through ServerConfig.
            return new ServerConfig(mapsBuilder.build());
        }

    }

}
