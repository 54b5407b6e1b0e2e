/*
 * Per-environment string lookup. ConfigMapsBuilder fills five maps keyed by environment id through
 * chained put calls, and build passes those maps to a ConfigMaps that offers only getters.
 * ServerConfig.Builder fills it with one put of each kind per environment.
 */
package onsite.module.retrofit;

import androidx.collection.ArrayMap;

import java.util.Map;

class ConfigMaps {

    public String getValueFor(String env) {
        // Returns null for an id that was never put, as do the other getters.
        return values.get(env);
    }

    public String getUrlFor(String env) {
        return urls.get(env);
    }

    public String getKeyFor(String env) {
        return keys.get(env);
    }

    public String getNameFor(String env) {
        return names.get(env);
    }

    public String getHostFor(String env) {
        return hosts.get(env);
    }

    private Map<String, String> names;
    private Map<String, String> hosts;
    private Map<String, String> urls;
    private Map<String, String> keys;
    private Map<String, String> values;

    private ConfigMaps(Map<String, String> names,
                       Map<String, String> hosts,
                       Map<String, String> urls,
                       Map<String, String> keys,
                       Map<String, String> values) {
        this.names = names;
        this.hosts = hosts;
        this.urls = urls;
        this.keys = keys;
        this.values = values;
    }

    static class ConfigMapsBuilder {

        private Map<String, String> names = new ArrayMap<>();
        private Map<String, String> hosts = new ArrayMap<>();
        private Map<String, String> urls = new ArrayMap<>();
        private Map<String, String> keys = new ArrayMap<>();
        private Map<String, String> values = new ArrayMap<>();

        /**
         * Each put replaces any earlier value for the same key and returns the builder for
         * chaining.
         */
        ConfigMapsBuilder putValue(String key, String value) {
            values.put(key, value);
            return this;
        }

        ConfigMapsBuilder putHost(String key, String value) {
            hosts.put(key, value);
            return this;
        }

        ConfigMapsBuilder putUrl(String key, String value) {
            urls.put(key, value);
            return this;
        }

        ConfigMapsBuilder putName(String key, String value) {
            names.put(key, value);
            return this;
        }

        ConfigMapsBuilder putKey(String key, String value) {
            keys.put(key, value);
            return this;
        }

        /**
         * The built object holds the builder's own map instances, so later puts on the same
         * builder show through it.
         */
        ConfigMaps build() {
            return new ConfigMaps(names, hosts, urls, keys, values);
        }

    }

}
