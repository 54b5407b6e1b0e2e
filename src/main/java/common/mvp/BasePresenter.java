package common.mvp;

import android.content.Context;

/**
 * A presenter outlives its view's re-creation. The view is "safe" while it is bound and on
 * screen (between start and stop); results that arrive otherwise are kept or dropped by the
 * subclass.
 */
public abstract class BasePresenter<V extends BaseView> {

    private Context context;
    private V view;
    private boolean started;
    private boolean created;

    /**
     * Called once, on the main thread, before the first bindView.
     */
    protected abstract void onCreated();

    /**
     * Called each time the bound view becomes safe.
     */
    protected abstract void onViewSafe();

    /**
     * Called once, when the view's screen is finished for good.
     */
    protected abstract void onDestroy();

    public void bindView(V view) {
        this.view = view;
        if (isViewSafe()) {
            onViewSafe();
        }
    }

    public void unbindView() {
        this.view = null;
    }

    public V getView() {
        return view;
    }

    /**
     * The application context.
     */
    public Context getContext() {
        return context;
    }

    public boolean isViewSafe() {
        return view != null && started;
    }

    /**
     * Used by the provider: gives the context and runs onCreated once.
     */
    public final void create(Context context) {
        if (!created) {
            created = true;
            this.context = context.getApplicationContext();
            onCreated();
        }
    }

    /**
     * Used by the provider: the view's screen was started (true) or stopped (false).
     */
    public final void setStarted(boolean started) {
        boolean wasSafe = isViewSafe();
        this.started = started;
        if (!wasSafe && isViewSafe()) {
            onViewSafe();
        }
    }

    /**
     * Used by the provider: the view's screen is finished.
     */
    public final void destroy() {
        started = false;
        view = null;
        onDestroy();
    }
}
