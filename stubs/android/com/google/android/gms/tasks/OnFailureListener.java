/* Stand-in for Play services' OnFailureListener (used by the Firebase stand-in; not served here). */
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
