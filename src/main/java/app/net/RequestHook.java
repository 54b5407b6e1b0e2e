package app.net;

import java.io.IOException;
import java.util.HashMap;

/**
 * 请求钩子，每次请求前会调用钩子，钩子将完成一些额外的工作。
 * 例如刷新token，注意：钩子中的方法都在子线程调用
 *
 * @see ApiService#create(String, Class, boolean, retrofit2.CallAdapter.Factory, retrofit2.Converter.Factory, RequestHook...)
 */
public interface RequestHook {
    /**
     * 请求前准备,注意：钩子中的方法都在子线程调用
     */
    void prepare() throws IOException;

    /**
     * 获取钩子中你想获取或则设置的请求头
     * 注意：钩子中的方法都在子线程调用
     */
    HashMap<String, String> getHeaders();
}
