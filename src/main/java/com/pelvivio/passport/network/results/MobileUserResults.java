/*
 * Jackson model of the getLoggedInUser answer: the success flag and error text sit at the top and
 * the user one level down, so a caller reaches it through getResults().getMobileUser(). A missing
 * "results" key leaves getResults() null, so that call needs a null check first. Unknown keys are
 * skipped on both levels.
 */
package com.pelvivio.passport.network.results;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelvivio.passport.data.MobileUser;

/**
 * Answer of getLoggedInUser: {"success":true,"errorString":null,"results":{"mobileUser":{...}}}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MobileUserResults {

    private boolean success;
    private String errorString;
    private Results results;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorString() {
        return errorString;
    }

    public void setErrorString(String errorString) {
        this.errorString = errorString;
    }

    public Results getResults() {
        return results;
    }

    public void setResults(Results results) {
        this.results = results;
    }

    /**
     * This needs its own ignoreUnknown because the outer class's annotation covers only the outer
     * type.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Results {
        private MobileUser mobileUser;

        public MobileUser getMobileUser() {
            return mobileUser;
        }

        public void setMobileUser(MobileUser mobileUser) {
            this.mobileUser = mobileUser;
        }
    }
}
