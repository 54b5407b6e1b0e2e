package app.mvp;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import common.mvp.BasePresenter;

/**
 * Gives an activity its presenters. A presenter is kept while the activity is re-created (e.g.
 * on rotation) and destroyed when the activity finishes. It follows the activity's start and
 * stop, so its view is safe only while the activity is on screen.
 */
public class PresenterProviders {

    private static final Map<String, BasePresenter<?>> presenters = new HashMap<>();
    private static Application registeredApplication;
    private static final Map<Activity, Integer> ids = new HashMap<>();
    private static final Map<String, Integer> handedOver = new HashMap<>();
    private static int nextId;

    private final Activity activity;

    private PresenterProviders(Activity activity) {
        this.activity = activity;
    }

    /**
     * May be called before the activity's super.onCreate.
     */
    public static PresenterProviders of(Activity activity) {
        register(activity.getApplication());
        return new PresenterProviders(activity);
    }

    @SuppressWarnings("unchecked")
    public <P extends BasePresenter<?>> P get(Class<P> presenterClass) {
        String key = key(activity, presenterClass);
        BasePresenter<?> presenter = presenters.get(key);
        if (presenter == null) {
            try {
                presenter = presenterClass.newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                throw new RuntimeException("Cannot create presenter " + presenterClass.getName(), e);
            }
            presenters.put(key, presenter);
            presenter.create(activity);
        }
        return (P) presenter;
    }

    private static String key(Activity activity, Class<?> presenterClass) {
        return base(activity) + "#" + idOf(activity) + "/" + presenterClass.getName();
    }

    private static String base(Activity activity) {
        return activity.getClass().getName() + "#" + activity.getTaskId();
    }

    private static int idOf(Activity activity) {
        Integer id = ids.get(activity);
        if (id == null) {
            id = handedOver.remove(base(activity));
            if (id == null) {
                id = nextId++;
            }
            ids.put(activity, id);
        }
        return id;
    }

    private static synchronized void register(Application application) {
        if (application == null || application == registeredApplication) {
            return;
        }
        // A new Application (a new process, or the next test) starts with no presenters.
        registeredApplication = application;
        presenters.clear();
        ids.clear();
        handedOver.clear();
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                setStarted(activity, true);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                setStarted(activity, false);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                Integer id = ids.remove(activity);
                if (id == null) {
                    return;
                }
                if (activity.isChangingConfigurations()) {
                    handedOver.put(base(activity), id);
                }
                String prefix = base(activity) + "#" + id + "/";
                Object[] keys = presenters.keySet().toArray();
                for (Object key : keys) {
                    if (((String) key).startsWith(prefix)) {
                        if (activity.isChangingConfigurations()) {
                            presenters.get(key).unbindView();
                        } else {
                            presenters.remove(key).destroy();
                        }
                    }
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                idOf(activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });
    }

    private static void setStarted(Activity activity, boolean started) {
        Integer id = ids.get(activity);
        if (id == null) {
            return;
        }
        String prefix = base(activity) + "#" + id + "/";
        for (Map.Entry<String, BasePresenter<?>> entry : presenters.entrySet()) {
            if (entry.getKey().startsWith(prefix)) {
                entry.getValue().setStarted(started);
            }
        }
    }
}
