/*
 * Pairs the reset-password view callbacks with the presenter call that starts an asynchronous
 * reset for an email.
 */
package onsite.module.user;

import common.mvp.BaseView;

public interface ResetPwdContracts {

    interface View extends BaseView {

        void onResetError(String errorMessage);

        void onResetSuccess();
    }

    interface Presenter {
        void doResetAsync(String email);
    }
}
