/*
 * Holds the one ServerEnvManager built from resources at init and passes service creation through
 * to RetrofitFactory unchanged.
 */
package app.net;

import android.app.Application;
import android.content.res.Resources;

import okhttp3.Interceptor;

import java.util.List;

import retrofit2.CallAdapter;
import retrofit2.Converter;

class ApiHolder {
    /**
     * Null until init; later init calls replace it with a newly built manager.
     */
    private static ServerEnvManager instance;


    static <T> T create(String baseUrl, Class<T> c, boolean isRetryOnFailure, CallAdapter.Factory callAdapterFactory, Converter.Factory converterFactory, List<Interceptor> interceptors) {
        return RetrofitFactory.createService(baseUrl, c, isRetryOnFailure, callAdapterFactory, converterFactory, interceptors);
    }


    static ServerEnvManager getInstance() {
        return instance;
    }

    /**
     * Reads four resources: the env id array, parallel value and name arrays, and the default id.
     * For each id, the builder also loads an array named "<id>_envs", e.g. "user_envs" for id
     * "user". The manager must be built before restoreEnvId, since the restore reads and writes
     * its prefs store.
     */
    private static ServerEnvManager buildEnvManager(Application application, EnvResourceIds ids) {
        Resources resources = application.getResources();
        String[] envIds = resources.getStringArray(ids.getEnvIdsRes());
        String[] envValues = resources.getStringArray(ids.getValuesRes());
        String[] envNames = resources.getStringArray(ids.getNamesRes());
        ServerEnvManager.EnvManagerBuilder builder = new ServerEnvManager.EnvManagerBuilder(application, envNames, envValues);
        ServerEnvManager envManager = builder.addEnvs(envIds).build();
        //获取默认的环境ID
        String envId = resources.getString(ids.getDefaultEnvRes());
        //恢复环境ID
        envManager.restoreEnvId(envId);
        return envManager;
    }

    /**
     * Must run before getInstance callers need environments, otherwise they receive null.
     */
    static void init(Application application, EnvResourceIds ids) {
        instance = buildEnvManager(application, ids);
    }
}
