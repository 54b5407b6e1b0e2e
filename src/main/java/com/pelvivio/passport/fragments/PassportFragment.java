package com.pelvivio.passport.fragments;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelvivio.passport.ActivePassport;
import com.pelvivio.passport.groups.PassportGroup;

import java.util.regex.Pattern;

/**
 * Abstract class for all the fragments used for ActivePassport SDK.
 * This class also is responsible to forward events to {@link ActivePassport.PassportListener}
 */
public abstract class PassportFragment extends Fragment {

    protected PassportGroup group;
    protected ProgressDialogManager dialogManager;
    protected ActivePassport.PassportListener ppListener;
    protected boolean canceled = false;
    /**
     * Key of the boolean in the arguments Bundle that isFirstOne() reads.
     */
    public static final String FIRST_ONE = "FIRST_ONE";
    private final String TAG = PassportFragment.class.getSimpleName();

    /**
     * Submits the form when the "done" action is triggered from the keyboard, hiding the soft input first.
     */
    protected TextView.OnEditorActionListener inputEnterListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            // Only the Done action is handled. Other actions return false, so the system keeps its
            // default behaviour for them.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // The soft keyboard is hidden before the form is submitted.
                if (imm.isActive()) {
                    imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                }
                startSubmit();
                handled = true;
            }
            return handled;
        }
    };

    /**
     * Implement this method with all the actions required for starting a request
     */
    protected abstract void startSubmit();

    /**
     * This method cancels the request, if any.
     */
    public void cancel() {
        Log.i(TAG, "User canceled!");
        canceled = true;
        // group is null until a subclass starts a request group.
        if (group != null) {
            group.cancel();
        }
    }

    /**
     * @return the {@link ProgressDialogManager} associated with the current Fragment.
     */
    public ProgressDialogManager getDialogManager() {
        return dialogManager;
    }

    /**
     * Helping method to verify if the text contains a valid email.
     *
     * @param args Email to verify.
     * @return {@code true} if is valid or {@code false} if not.
     */
    public boolean isEmail(String args) {
        String checkEmail = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
        Pattern re = Pattern.compile(checkEmail);
        if (re.matcher(args.trim()).matches()) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isFirstOne() {
        // Returns false when the flag was never set.
        return getArguments().getBoolean(FIRST_ONE, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Try to locate the PassportListener either in the Activity it is an ancestor of or the parent
        //Fragment if exist.
        if (activity instanceof ActivePassport.PassportListener) {
            //activity
            ppListener = (ActivePassport.PassportListener) activity;
        } else if (getParentFragment() != null && getParentFragment() instanceof ActivePassport.PassportListener) {
            //parent fragment
            ppListener = (ActivePassport.PassportListener) getParentFragment();
        }

        if (ppListener == null) {
            throw new ClassCastException(activity.toString() + (getParentFragment() == null ? "" : " or " + getParentFragment().toString())
                    + " must implement PassportListener");
        }
    }

    /**
     * Send a {@link Exception} to the {@link ActivePassport.PassportListener} managing the
     * associated {@link PassportFragment}
     *
     * @param ex {@link Exception} to forward to the PassportListener
     */
    public void sendErrorMessage(Exception ex) {
        // ppListener is non-null once onAttach has returned.
        ppListener.onErrorResponse(ex);
    }
}
