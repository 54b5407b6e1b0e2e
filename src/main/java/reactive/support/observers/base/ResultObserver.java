package reactive.support.observers.base;

/**
 * The same observer as common.rx.observers.base.ResultObserver, under the name some callers use.
 */
public abstract class ResultObserver<T> extends common.rx.observers.base.ResultObserver<T> {
}
