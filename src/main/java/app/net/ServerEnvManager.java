/*
 * Tracks the current server environment and resolves URLs for it. The chosen id is persisted in
 * default shared prefs under "dao_key_environment_id". getEnvUrl resolves through the parallel
 * names/values arrays. getUrl resolves through a per-service ServerEnv table, with the current id
 * used as the environment name key. ApiHolder builds it with EnvManagerBuilder and then calls
 * restoreEnvId before anyone reads the current id.
 */
package app.net;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;
import androidx.collection.ArrayMap;

import java.util.Map;

import app.log.Logger;
import app.prefs.Prefs;
import app.prefs.PrefsStore;

public class ServerEnvManager {

    private final PrefsStore prefs;
    /**
     * envNames and envValues are parallel: the value at index i belongs to the name at index i.
     */
    private String[] envNames;
    private String[] envValues;
    /**
     * Keyed by the ids from the env id resource array, each mapping to that id's name-to-URL
     * table.
     */
    private Map<String, ServerEnv> envMap;
    private String currentEnvId;

    ServerEnvManager(PrefsStore prefs, String[] envNames, String[] envValues, Map<String, ServerEnv> envMap) {
        this.prefs = prefs;
        this.envNames = envNames;
        this.envValues = envValues;
        this.envMap = envMap;
    }


    private static String[] loadArray(Application application, String name) {
        String packageName = application.getPackageName();
        // getIdentifier returns 0 for an unknown array name, and getStringArray then throws
        // Resources.NotFoundException.
        int id = application.getResources().getIdentifier(name, "array", packageName);
        return application.getResources().getStringArray(id);
    }

    public String getEnvId() {
        return currentEnvId;
    }

    /**
     * With names {"dev","prod"} and current id "prod", the value at index 1 is returned; null if
     * no name matches.
     */
    public String getEnvUrl() {
        for (int i = 0; i < envNames.length; i++) {
            if (envNames[i].equals(currentEnvId)) {
                return envValues[i];
            }
        }
        return null;
    }


    public String[] getEnvNames() {
        return envNames;
    }


    public String[] getEnvValues() {
        return envValues;
    }

    public ServerEnv getEnv(String id) {
        return envMap.get(id);
    }

    public List<ServerEnv> getEnvs() {
        // A copy, so changes to the returned list do not touch the manager's map.
        return new ArrayList<>(envMap.values());
    }

    public String getUrl(String id) {
        ServerEnv env = getEnv(id);
        // For id "user" and current "prod", this is the "prod" entry loaded from array
        // "user_envs". An unknown id makes env null, and this call throws.
        return env.getUrl(currentEnvId);
    }

    /**
     * A saved id wins over the default. The default is saved on first run, so later changes to the
     * default resource are ignored on devices that already ran.
     */
    void restoreEnvId(String defaultId) {
        String saved = prefs.getString("dao_key_environment_id");
        if (saved == null) {
            currentEnvId = defaultId;
            prefs.putString("dao_key_environment_id", defaultId);
        } else {
            Logger.debug("Restore environment id: " + saved);
            currentEnvId = saved;
        }
    }

    public void setEnvId(String id) {
        Logger.debug("Set environment id: " + id);
        // id must not be null. Prefs are written only when the id differs from both the current
        // and the saved value.
        if (!id.equals(currentEnvId)) {
            //如果prefs中还没有保存
            String saved = prefs.getString("dao_key_environment_id");
            if (saved == null || !saved.equals(id)) {
                prefs.putString("dao_key_environment_id", id);
            }
        }
        currentEnvId = id;
    }

    static class EnvManagerBuilder {
        private Application application;
        private String[] names;
        private String[] values;
        private Map<String, ServerEnv> envMap;

        EnvManagerBuilder(Application application, String[] names, String[] values) {
            this.application = application;
            this.names = names;
            this.values = values;
            envMap = new ArrayMap<>();
        }

        /**
         * The prefs store wraps the same Application, so the saved id is shared app-wide.
         */
        ServerEnvManager build() {
            PrefsStore prefsStore = Prefs.create(application);
            return new ServerEnvManager(prefsStore, names, values, envMap);
        }

        /**
         * Each "<id>_envs" array is read by index against names, so it needs at least names.length
         * entries; extra entries are ignored. A repeated id replaces the earlier entry.
         */
        EnvManagerBuilder addEnvs(String[] envIds) {
            for (String id : envIds) {
                String name = id + "_envs";
                String[] envs = loadArray(application, name);
                ServerEnv.ServerEnvBuilder builder = new ServerEnv.ServerEnvBuilder();
                builder.setName(id);
                for (int k = 0; k < names.length; k++) {
                    builder.putUrl(names[k], envs[k]);
                }
                ServerEnv env = builder.build();
                envMap.put(id, env);
            }
            return this;
        }


    }
}
