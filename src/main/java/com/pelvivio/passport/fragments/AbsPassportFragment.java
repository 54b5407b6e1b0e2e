/*
 * Serves as the shared base for the passport screens, handling lifecycle reporting, progress and
 * error dialogs, argument lookup and fragment navigation. The host activity can optionally
 * implement the ActivePassport listener interfaces. When it does, lifecycle events, passport
 * events, dialogs and fragment pushes go to it; otherwise the fragment falls back to its own
 * ProgressDialogManager and the utility classes. passportApi exists only between onCreate and
 * onDestroy, so every request and cancel path must run inside that window. Subclasses supply the
 * tag, the keyboard closing, form validation and, optionally, action button toggling.
 */
package com.pelvivio.passport.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.pelvivio.passport.ActivePassport;
import com.pelvivio.passport.ActivePassportApi;
import com.pelvivio.passport.R;
import com.pelvivio.passport.event.PassportEvent;
import com.pelvivio.passport.event.PassportLifecycleEvent;
import com.pelvivio.passport.server.PassportError;
import com.pelvivio.passport.utils.ActivePassportUtils;
import com.pelvivio.passport.utils.FragmentTransitionsUtils;

import com.android.volley.NoConnectionError;
import com.android.volley.VolleyError;

import java.io.Serializable;

public abstract class AbsPassportFragment extends Fragment {

    /**
     * Bundle key under which every Arguments subclass stores the layout resource to inflate.
     */
    protected static final String BUNDLE_LAYOUT_ID = "bundle_layout_id";


    protected static final String BUNDLE_JOIN_ARGUMENTS = "sign_up_fragment_arguments";
    protected static final String BUNDLE_FORGOT_PWD_ARGUMENTS = "forgot_pwd_fragment_arguments";
    protected static final String BUNDLE_RESET_PWD_ARGUMENTS = "reset_pwd_fragment_arguments";
    protected static final String BUNDLE_SIGN_IN_ARGUMENTS = "sign_in_fragment_arguments";
    protected static final String PRIVACYPOLICYLINK = "http://www.company.example/information/privacy-policy.htm";
    protected static final String TERMSOFUSELINK = "http://www.company.example/information/terms-of-use.htm";
    private static final String LOGTAG = AbsPassportFragment.class.getSimpleName();
    /**
     * Result codes the waiver screen returns; PROCESS_WAIVER is the request code subclasses pass
     * to startActivityForResult and check in onActivityResult.
     */
    public static final int WAIVER_AGREE = 101;
    public static final int WAIVER_CANCEL = 102;
    protected static final int PROCESS_WAIVER = 100;
    /**
     * Set in onCreate and nulled in onDestroy; any call through it outside that span dereferences
     * null.
     */
    protected ActivePassportApi passportApi;
    private ProgressDialogManager dialogManager;

    /**
     * Sent with every lifecycle event so the host activity can tell which passport screen produced
     * it.
     */
    public abstract String getFragmentTag();

    private void publishLifecycle(PassportLifecycleEvent.Lifecycle lc) {
        // Reporting is optional: nothing is sent unless the host activity implements the lifecycle
        // listener.
        if (getActivity() instanceof ActivePassport.PassportLifecycleListener) {
            ((ActivePassport.PassportLifecycleListener) getActivity()).onPassportLifecycle(PassportLifecycleEvent.FragmentLifecycleEvent(getFragmentTag(), lc));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A Handler created with no arguments binds to the calling thread's looper, which is the
        // main thread here because onCreate runs on it.
        passportApi = new ActivePassportApi(new Handler());
        // Cancelling the fallback progress dialog aborts all pending requests and re-enables the
        // action button through cancelAllRequests.
        dialogManager = new ProgressDialogManager(getActivity(), new ProgressDialogManager.CancelListener() {
            @Override
            public void cancel() {
                cancelAllRequests();
            }
        });


        publishLifecycle(PassportLifecycleEvent.Lifecycle.onCreate);
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroyView() {
        // The keyboard is closed before super tears down the view, while the subclass's edit texts
        // still have a window token.
        closeKeyboard();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // cancelAllRequests dereferences passportApi, so it must run before the field is nulled.
        cancelAllRequests();
        passportApi = null;
        super.onDestroy();
    }

    @Override
    public void onStart() {

        super.onStart();
        publishLifecycle(PassportLifecycleEvent.Lifecycle.onStart);
    }

    @Override
    public void onResume() {
        super.onResume();
        publishLifecycle(PassportLifecycleEvent.Lifecycle.onResume);
        // Support and framework activities expose different ActionBar types, so each gets its own
        // helper.
        if (getActivity() != null) {
            if (getActivity() instanceof AppCompatActivity) {
                showOrHideBackInV7ActionBar(((AppCompatActivity) getActivity()).getSupportActionBar());
            } else {
                showOrHideBackInActionBar(getActivity().getActionBar());
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        publishLifecycle(PassportLifecycleEvent.Lifecycle.onPause);
    }

    @Override
    public void onStop() {
        super.onStop();
        publishLifecycle(PassportLifecycleEvent.Lifecycle.onStop);
    }

    /**
     * Sets android action bar's back action based on its order in stack statement.
     */
    private void showOrHideBackInActionBar(ActionBar ab) {
        if (ab == null) {
            return;
        }

        // The Up arrow appears only when this screen sits above another; for example, a back stack
        // size of 1 hides it and 2 shows it, and onOptionsItemSelected pops on tap.
        if (FragmentTransitionsUtils.sizeInBackStack(this.getActivity()) > 1) {
            ab.setDisplayHomeAsUpEnabled(true);
        } else {
            ab.setDisplayHomeAsUpEnabled(false);
        }
    }

    /**
     * Sets android v7 support action bar's back action based on its order in stack statement.
     */
    private void showOrHideBackInV7ActionBar(androidx.appcompat.app.ActionBar ab) {
        if (ab == null) {
            return;
        }

        if (FragmentTransitionsUtils.sizeInBackStack(this.getActivity()) > 1) {
            ab.setDisplayHomeAsUpEnabled(true);
        } else {
            ab.setDisplayHomeAsUpEnabled(false);
        }
    }

    protected abstract void closeKeyboard();

    /**
     * responds to clicking action on privacy policy link.
     */
    protected void actionOpenPrivacyPolicy() {
        final String TAG = LOGTAG + " actionOpenPrivacyPolicy";

        Intent intent = new Intent();
        intent.setData(Uri.parse(PRIVACYPOLICYLINK));
        intent.setAction(Intent.ACTION_VIEW);
        startActivity(intent);
    }

    /**
     * responds to clicking action on terms of use link.
     */
    protected void actionOpenTermsOfUse() {
        final String TAG = LOGTAG + " actionOpenTermsOfUse";

        Intent intent = new Intent();
        intent.setData(Uri.parse(TERMSOFUSELINK));
        intent.setAction(Intent.ACTION_VIEW);
        startActivity(intent);
    }

    /**
     * Also re-enables the action button so the form can be resubmitted, and needs passportApi
     * non-null.
     */
    public void cancelAllRequests() {
        passportApi.cancelAllRequests();
        setActionButtonEnabled(true);
    }

    /**
     * Holds a screen's layout and view ids in serializable form; get() flattens them into the
     * argument Bundle, and INVALID_ID (-1) means "use the subclass's default layout".
     */
    public abstract static class Arguments implements Serializable {
        protected static final int INVALID_ID = -1;
        protected int layoutId = INVALID_ID;

        public Arguments() {
            this(INVALID_ID);
        }

        public Arguments(int layoutId) {
            this.layoutId = layoutId;
        }

        public abstract Bundle get();
    }

    /**
     * hide soft keyboard
     */

    protected void closeKeyboard(View view) {
        // Only a focused view owns the keyboard, so null or unfocused views are skipped.
        if (view == null || !view.isFocused()) {
            return;
        }

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);

        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        view.clearFocus();
    }

    /**
     * Returns null both when the fragment has no arguments and when the key is absent.
     */
    protected String getResourceStr(String key) {
        Bundle a = getArguments();
        if (a != null) {
            return a.getString(key);
        }
        return null;
    }

    protected int getResourceId(String key, int defaultId) {
        Bundle a = getArguments();
        // Bundle.getInt yields 0 for a missing key, so 0 or negative counts as unset; for example,
        // an unset button id stored as 0 makes this return defaultId.
        if (a != null && a.getInt(key) > 0) {
            return a.getInt(key);
        }
        return defaultId;
    }

    protected Serializable getSerializable(String key) {
        Bundle a = getArguments();
        if (a != null) {
            return a.getSerializable(key);
        }
        return null;
    }

    protected View findViewById(View parent, int id) {
        // The parent layout is searched first and the whole activity second, so ids living outside
        // the fragment's layout still resolve; the fallback needs an attached activity.
        View v = parent.findViewById(id);
        if (v != null) {
            return v;
        }
        return getActivity().findViewById(id);
    }

    /**
     * Order of precedence: empty when detached, then the generic unavailable text for null. A
     * PassportError gives its code text, then its description. A NoConnectionError gives the offline text. Any
     * other error gives its message if non-empty; otherwise the generic text stays.
     */
    protected String getErrorMessage(VolleyError error) {
        Activity a = getActivity();
        // A detached fragment cannot call getString without throwing, so an empty string is
        // returned instead.
        if (a == null) {
            return "";
        }

        String errmsg = getString(R.string.passport_service_unavailable);
        if (error == null) {
            return errmsg;
        }

        if (error instanceof PassportError) {
            PassportError ppte = (PassportError) error;
            // The code text wins over the description; if both are empty the generic unavailable
            // text is kept.
            if (!TextUtils.isEmpty(ppte.getErrorCodeRes(getContext()))) {
                errmsg = ppte.getErrorCodeRes(getContext());
            } else if (!TextUtils.isEmpty(ppte.getErrorDescription(getContext()))) {
                errmsg = ppte.getErrorDescription(getContext());
            }
        } else if (error instanceof NoConnectionError) {
            errmsg = getString(R.string.passport_error_offline);
        } else if (!TextUtils.isEmpty(error.getMessage())) {
            errmsg = error.getMessage();
        }

        return errmsg;
    }

    protected void showErrorDialog(Context c, String errmsg) {
        if (c == null || getActivity() == null) {
            return;
        }

        // A host activity implementing the UI listener takes over all dialogs; otherwise the
        // utility class shows them.
        if (getActivity() instanceof ActivePassport.PassportUiListener) {
            ((ActivePassport.PassportUiListener) getActivity()).showErrorDialog(c, errmsg);
        } else {
            ActivePassportUtils.showFormError(c, errmsg);
        }
    }

    protected void showErrorDialogWithAction(Context c, String title, String errmsg, String txt, DialogInterface.OnClickListener listener) {
        if (c == null || getActivity() == null) {
            return;
        }

        if (getActivity() instanceof ActivePassport.PassportUiListener) {
            ((ActivePassport.PassportUiListener) getActivity()).showErrorDialogWithAction(c, title, errmsg, txt, listener);
        } else {
            ActivePassportUtils.showErrorWithAction(c, title, errmsg, txt, listener);
        }
    }

    protected void showLoading(String dialogPurpose) {
        if (getActivity() instanceof ActivePassport.PassportUiListener) {
            ((ActivePassport.PassportUiListener) getActivity()).showLoading(dialogPurpose);
        } else {
            // dialogManager is used only when the host activity does not handle loading itself.
            dialogManager.setTitle(dialogPurpose);
            dialogManager.showDialog();
        }
    }

    protected void hideLoading() {
        if (getActivity() instanceof ActivePassport.PassportUiListener) {
            ((ActivePassport.PassportUiListener) getActivity()).hideLoading();
        } else {
            dialogManager.closeDialog();
        }
    }

    /**
     * A no-op hook that subclasses override to toggle their submit button; it is called with true
     * from cancelAllRequests.
     */
    protected void setActionButtonEnabled(boolean state) {

    }

    protected abstract boolean isFormValidate();

    protected void publishEvent(PassportEvent event) {
        // Null events are dropped, as are all events when the host activity is not an event
        // listener.
        if (getActivity() instanceof ActivePassport.PassportEventListener && event != null) {
            ((ActivePassport.PassportEventListener) getActivity()).onPassportEvent(event);
        }
    }

    protected void pushFragment(AbsPassportFragment fragment, String key) {
        // The container is the parent ViewGroup of this fragment's view, so the view must already
        // be created; an id of 0 or less (such as View.NO_ID, -1) cannot be targeted by a
        // transaction.
        int containerId = ((ViewGroup) getView().getParent()).getId();
        if (containerId <= 0) {
            throw new RuntimeException("Invalid container id in layout of join.");
        }

        if (getActivity() instanceof ActivePassport.PassportUiTransitionListener) {
            ((ActivePassport.PassportUiTransitionListener) getActivity()).pushFragment(containerId, fragment, key);
        } else {
            FragmentTransitionsUtils.pushFragment(getActivity(), containerId, fragment);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The Up arrow pops the fragment back stack instead of navigating to a parent activity.
        if (id == android.R.id.home) {
            FragmentTransitionsUtils.pop(getActivity());
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    protected void switchToFragmentInStack(Fragment fragment) {
        FragmentTransitionsUtils.switchToFragmentInStack(this, fragment);
    }

}
