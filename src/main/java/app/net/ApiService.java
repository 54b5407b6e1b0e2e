/*
 * Public entry for networking. init sets the timeout and the environment manager. create wraps
 * each RequestHook as a header interceptor and builds a Retrofit service for the interface.
 */
package app.net;

import android.app.Application;

import okhttp3.Interceptor;

import java.util.ArrayList;
import java.util.List;

import retrofit2.CallAdapter;
import retrofit2.Converter;

public class ApiService {
    /**
     * 通过retrofit创建某个接口
     *
     * @param baseUrl             基础URL，例如http://api.example/api/v2/
     * @param t                   接口类型
     * @param callAdapterFactory  call adapter factory
     * @param converterFactory    converter factory
     * @param isRetryOnConnection 是否重连
     * @param requestHooks        {@link RequestHook}
     * @return t的具体实现
     */
    public static <T extends Object> T create(String baseUrl, Class<T> t, boolean isRetryOnConnection, CallAdapter.Factory callAdapterFactory, Converter.Factory converterFactory,

                                              RequestHook... requestHooks) {
        //保存拦截器列表
        List<Interceptor> interceptors = toInterceptors(requestHooks);
        // Each call builds its own OkHttpClient and Retrofit, so services do not share connection
        // pools or interceptors.
        return ApiHolder.create(baseUrl, t, isRetryOnConnection, callAdapterFactory, converterFactory, interceptors);
    }

    /**
     * 通过此方法获取环境管理
     */
    public static ServerEnvManager getEnvManager() {
        // Null until init has run.
        return ApiHolder.getInstance();
    }


    /**
     * The timeout only ever decreases from the 15-second default: 10 gives 10, while 30 leaves 15.
     * It must run before create, because the value is read when a client is built.
     */
    public static void init(Application application, EnvResourceIds ids, int minTimeOut) {
        RetrofitFactory.setMinTimeout(minTimeOut);
        ApiHolder.init(application, ids);
    }

    public static List<Interceptor> toInterceptors(RequestHook[] requestHooks) {
        List<Interceptor> interceptors = new ArrayList<>();
        // Null or empty hooks give an empty list, so the client gets only the logging interceptor.
        if (requestHooks != null && requestHooks.length > 0) {
            for (RequestHook requestHook : requestHooks) {
                // Hooks keep their argument order, so their prepare calls and header writes run in
                // that order for every request.
                interceptors.add(new RetrofitFactory.HeaderInterceptor(requestHook));
            }
        }
        return interceptors;
    }

}
