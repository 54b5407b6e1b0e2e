package onsite.module.user;

import common.mvp.BaseView;

public interface SignInContracts {

    /**
     * Login outcomes; a weak password is reported on its own callback instead of as an error.
     */
    interface View extends BaseView {

        void onLoginWithWeakPassword();

        void onLoginError(String errorMessage);

        void onLoginSuccess();

    }

    interface Presenter {
        void doLoginAsync(String username, String password);
    }
}
