/*
 * Builds a fresh OkHttpClient and Retrofit for each service. The client gets a shared
 * connect/read/write timeout, a body-level logging interceptor, then the callers' interceptors.
 * Below API 21 it also gets a socket factory that enables TLS 1.1 and 1.2. HeaderInterceptor
 * adapts a RequestHook to OkHttp, running its prepare step and then copying its headers onto every
 * request.
 */
package app.net;

import android.os.Build;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import app.log.Logger;
import retrofit2.CallAdapter;
import retrofit2.Converter;
import retrofit2.Retrofit;

class RetrofitFactory {
    /**
     * In seconds; static, so a change from setMinTimeout affects only clients built afterwards.
     */
    private static int minTimeoutSeconds = 15;

    /**
     * 构建带请求钩子拦截器的 client
     */
    private static OkHttpClient buildClient(boolean isRetryOnFailure, List<Interceptor> interceptors) {

        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                //设置最小超时
                .connectTimeout(minTimeoutSeconds, TimeUnit.SECONDS)
                .readTimeout(minTimeoutSeconds, TimeUnit.SECONDS)
                .writeTimeout(minTimeoutSeconds, TimeUnit.SECONDS);
        //添加日志拦截器
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        // BODY level logs headers and full bodies of every request and response.
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        // Application interceptors run in the order added. The logger is therefore outermost and
        // records each request before the hook interceptors add their headers.
        builder.addInterceptor(httpLoggingInterceptor);
        //是否重连
        builder.retryOnConnectionFailure(isRetryOnFailure);

        //添加拦截器
        if (interceptors != null && interceptors.size() > 0) {
            for (Interceptor interceptor : interceptors) {
                builder.addInterceptor(interceptor);
            }
        }
        //当系统小于21时，开启 TLS
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

            SSLContext sc = null;
            try {
                sc = SSLContext.getInstance("TLS");
                // Null arguments select the platform's default key managers, trust managers and
                // random source.
                sc.init(null, null, null);
            } catch (KeyManagementException e) {
                Logger.debug("ssl init error");
            } catch (NoSuchAlgorithmException e) {
                Logger.debug("ssl instance error");
            }
            if (sc != null) {
                // If the context could not be created, only a debug line is logged and the client
                // keeps OkHttp's default socket factory.
                builder.sslSocketFactory(new TlsSocketFactory(sc.getSocketFactory()), new TlsTrustManager());
            }
        }
        return builder.build();
    }

    /**
     * 构建带retrofit 基础
     */
    private static Retrofit buildRetrofit(String baseUrl, boolean isRetryOnFailure, CallAdapter.Factory callAdapterFactory, Converter.Factory converterFactory, List<Interceptor> interceptors) {
        // Retrofit rejects a base URL whose path does not end with '/', throwing
        // IllegalArgumentException here.
        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl(baseUrl).client(buildClient(isRetryOnFailure, interceptors));
        //绑定 call adapter factory
        if (callAdapterFactory != null) {
            // A null factory is skipped, leaving Retrofit's built-in adapters and converters.
            builder.addCallAdapterFactory(callAdapterFactory);
        }
        //绑定 converter factory
        if (converterFactory != null) {
            builder.addConverterFactory(converterFactory);
        }

        return builder.build();
    }

    /**
     * 通过 retrofit创建某个接口
     *
     * @param baseUrl             基础URL，例如http://api.example/api/v1
     * @param c                   接口类型
     * @param isRetryOnFailure    是否重连
     * @param callAdapterFactory  call adapter factory
     * @param converterFactory    converter factory
     * @param interceptors        拦截器列表
     * @return 接口实现，使用者可以直接调用
     */
    public static <T> T createService(String baseUrl, Class<T> c, boolean isRetryOnFailure, CallAdapter.Factory callAdapterFactory, Converter.Factory converterFactory, List<Interceptor> interceptors) {
        return buildRetrofit(baseUrl, isRetryOnFailure, callAdapterFactory, converterFactory, interceptors).create(c);
    }

    /**
     * 只在传入值小于当前超时时更新超时（秒）
     */
    static void setMinTimeout(int minTimeout) {
        // Example: the default is 15, so 10 lowers it to 10 and a later 12 leaves it at 10.
        if (minTimeout < minTimeoutSeconds) {
            minTimeoutSeconds = minTimeout;
        }
    }

    /**
     * 拦截器实现
     */
    static class HeaderInterceptor implements Interceptor {
        private final RequestHook hook;

        public HeaderInterceptor(RequestHook hook) {
            this.hook = hook;
        }

        /**
         * 设置header
         */
        private void applyHeaders(Request.Builder builder) {
            if (hook == null) {
                return;
            }
            // A null or empty map leaves the request unchanged. builder.header replaces any
            // existing value for that name, and null values are skipped.
            HashMap<String, String> header = hook.getHeaders();
            if (header == null || header.isEmpty()) {
                return;
            }
            Set<String> keys = header.keySet();
            for (String key : keys) {
                String value = header.get(key);
                if (value == null) {
                    continue;
                }
                builder.header(key, value);
            }
        }

        /**
         * An IOException from the hook propagates out of intercept and fails the call before it is
         * sent.
         */
        private void prepare() throws IOException {
            if (hook != null) {
                hook.prepare();
            }
        }

        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            // prepare runs before the headers are read, so a hook can refresh a token and the same
            // request carries the new value.
            prepare();
            Request.Builder builder = chain.request().newBuilder();
            applyHeaders(builder);
            // The rebuilt request, with the hook's headers, is what downstream interceptors and
            // the network see.
            return chain.proceed(builder.build());
        }

    }
}
