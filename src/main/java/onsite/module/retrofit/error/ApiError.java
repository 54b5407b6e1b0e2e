/*
 * Marker interface implemented by the module's exception types so that callers can test any of
 * them with instanceof ApiError.
 */
package onsite.module.retrofit.error;

public interface ApiError {
}
