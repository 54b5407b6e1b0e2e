/*
 * Per-service lookup table from environment name to URL. ServerEnvManager builds one for each
 * configured id, and getUrl resolves a URL for the current environment through it.
 */
package app.net;

import androidx.collection.ArrayMap;

import java.util.Map;

public class ServerEnv {

    private String name;
    private Map<String, String> urlMap;

    ServerEnv(String name, Map<String, String> urlMap) {
        this.name = name;
        this.urlMap = urlMap;
    }

    public String getName() {
        return name;
    }

    public String getUrl(String key) {
        // Null when the map has no such environment name.
        return urlMap.get(key);
    }


    @Override
    public String toString() {
        return "ServerEnv{" +
                "mName='" + name + '\'' +
                ", mEnvUrlMap=" + urlMap +
                '}';
    }


    /**
     * build passes its own map straight to ServerEnv, so a later putUrl on the same builder would
     * also change the built env.
     */
    static class ServerEnvBuilder {
        private String name;
        private Map<String, String> urlMap;

        ServerEnvBuilder() {
            // ArrayMap keeps these small tables compact.
            urlMap = new ArrayMap<>();
        }

        ServerEnvBuilder putUrl(String key, String value) {
            urlMap.put(key, value);
            return this;
        }

        ServerEnv build() {
            return new ServerEnv(name, urlMap);
        }

        ServerEnvBuilder setName(String name) {
            this.name = name;
            return this;
        }
    }


}
