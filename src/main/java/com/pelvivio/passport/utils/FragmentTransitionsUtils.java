package com.pelvivio.passport.utils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.pelvivio.passport.fragments.AbsPassportFragment;

/**
 * Moves between the Passport screens on the activity's back stack. Each screen is added under its
 * fragment tag, which is also its back stack name, so it can be found again.
 */
public class FragmentTransitionsUtils {

    public static int sizeInBackStack(FragmentActivity activity) {
        if (activity == null) {
            return 0;
        }
        return activity.getSupportFragmentManager().getBackStackEntryCount();
    }

    public static void pushFragment(FragmentActivity activity, int containerId, AbsPassportFragment fragment) {
        String tag = fragment.getFragmentTag();
        activity.getSupportFragmentManager().beginTransaction()
                .replace(containerId, fragment, tag)
                .addToBackStack(tag)
                .commit();
    }

    public static void pop(FragmentActivity activity) {
        if (activity != null) {
            activity.getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Goes back to target, a screen already on the back stack, dropping the screens above it.
     */
    public static void switchToFragmentInStack(Fragment current, Fragment target) {
        FragmentManager fm = current.getFragmentManager();
        if (fm != null && target != null && target != current) {
            fm.popBackStack(target.getTag(), 0);
        }
    }
}
