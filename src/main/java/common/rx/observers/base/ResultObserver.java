package common.rx.observers.base;

import app.log.Logger;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * An Observer that only wants the result: subclasses override onNext, and onError when they
 * handle failures (otherwise a failure is logged).
 */
public abstract class ResultObserver<T> implements Observer<T> {

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onError(Throwable e) {
        Logger.error(getClass(), e, "ResultObserver onError");
    }

    @Override
    public void onComplete() {
    }
}
