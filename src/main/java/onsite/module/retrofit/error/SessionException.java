/*
 * Checked exception with no members of its own, tagged as an ApiError.
 */
package onsite.module.retrofit.error;

public class SessionException extends Exception implements ApiError {
}
