/*
 * An IOException that is also an ApiError, so it can be thrown from I/O-declared methods.
 */
package onsite.module.retrofit.error;

import java.io.IOException;

public class ConnectionException extends IOException implements ApiError {
}
