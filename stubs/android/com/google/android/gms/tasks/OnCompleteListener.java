/* Stand-in for Play services' OnCompleteListener (used by the Firebase stand-in; not served here). */
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
