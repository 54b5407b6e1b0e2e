/*
 * Generic response envelope read by the Jackson converter: a success flag, an error string and a
 * typed payload; TokenRemoteRegistry reads only isSuccess and treats a missing body as failure.
 */
package onsite.module.fcm.rest;

public class MobileResults<T> {

    private String errorString;

    private T results;

    private boolean success;

    public String getErrorString() {
        return errorString;
    }

    public T getResults() {
        return results;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setErrorString(String errorString) {
        this.errorString = errorString;
    }

    public void setResults(T results) {
        this.results = results;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

}
