/*
 * Response of the registerToken call: a nested registerAndroid object carrying a registration date
 * and a status string.
 */
package onsite.module.fcm.rest;

public class MobileTokenResults {

    private RegisterAndroid registerAndroid;

    public RegisterAndroid getRegisterAndroid() {
        return registerAndroid;
    }

    public void setRegisterAndroid(RegisterAndroid registerAndroid) {
        this.registerAndroid = registerAndroid;
    }

    public static class RegisterAndroid {

        private String registrationDate;
        /**
         * TokenRemoteRegistry counts registration as done only when this equals active, ignoring
         * case; null counts as not active.
         */
        private String status;

        public String getRegistrationDate() {
            return registrationDate;
        }

        public String getStatus() {
            return status;
        }

        public void setRegistrationDate(String registrationDate) {
            this.registrationDate = registrationDate;
        }

        public void setStatus(String status) {
            this.status = status;
        }

    }

}
