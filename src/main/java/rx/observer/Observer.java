/*
 * Callback contract for a stream of values of type T, using RxJava's Disposable for the
 * subscription.
 */
package rx.observer;

import io.reactivex.disposables.Disposable;

public interface Observer<T> {
    void onSubscribe(Disposable disposable);

    void onNext(T t);

    void onError(Throwable throwable);

    void onComplete();
}
