/*
 * Serves as the library's single entry point: one instance, created in a static block, hands out
 * API objects through an ApiFactory and holds the application context. getApplicationContext
 * returns null until init has run. init keeps only the first context it gets and sets up the local
 * database on every call, so calling it again is allowed.
 */
package com.pelvivio.aps.onsite.datacenter;

import android.content.Context;

import com.pelvivio.aps.onsite.datacenter.db.DataCenterDBManager;
import com.pelvivio.aps.onsite.datacenter.impl.EventApiImpl;
import com.pelvivio.aps.onsite.datacenter.internal.ApiFactory;

public class DataCenter {

    private static DataCenter sInstance;
    private static volatile Context sApplicationContext;

    static {
        sInstance = new DataCenter();
    }

    private ApiFactory mApiFactory;

    private DataCenter() {
        mApiFactory = new ApiFactory();
    }

    public static DataCenter getInstance() {
        return sInstance;
    }

    public <T extends BaseApi> T getApi(Class<T> apiInterface) {
        return mApiFactory.create(apiInterface);
    }

    public Context getApplicationContext() {
        return sApplicationContext;
    }

    /**
     * Builds a new EventApiImpl on each call instead of going through the factory used by getApi.
     */
    public EventApi getEventApi() {
        return new EventApiImpl();
    }

    /**
     * Get application context from first passed in context
     *
     * @param context context
     */
    public void init(Context context) {
        if (sApplicationContext == null) {
            if (context == null) {
                throw new IllegalArgumentException("Non-null context required.");
            }
            // Keeping the application context rather than the passed one means an Activity or
            // other short-lived context is not held by this static field.
            sApplicationContext = context.getApplicationContext();
        }
        DataCenterDBManager.getInstance().initialize(getApplicationContext());
    }
}
