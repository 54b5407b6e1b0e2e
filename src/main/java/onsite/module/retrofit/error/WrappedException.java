/*
 * Holds any Throwable as its cause, so an arbitrary failure can be passed on as an ApiError.
 */
package onsite.module.retrofit.error;

public class WrappedException extends Exception implements ApiError {
    public WrappedException(Throwable e) {
        super(e);
    }
}
