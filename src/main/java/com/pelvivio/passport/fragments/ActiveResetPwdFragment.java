package com.pelvivio.passport.fragments;

/**
 * The forgot-password screen opened from the weak-password dialog of sign-in: the same form and
 * request, under its own tag so both can be on the back stack.
 */
public class ActiveResetPwdFragment extends ActiveForgotPwdFragment {

    public static final String TAG = ActiveResetPwdFragment.class.getSimpleName();

    public static ActiveResetPwdFragment newInstance(Arguments args) {
        ActiveResetPwdFragment instance = new ActiveResetPwdFragment();
        if (args != null) {
            instance.setArguments(args.get());
        }
        return instance;
    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }
}
