package com.pelvivio.passport.event;

/**
 * A lifecycle step of a Passport screen, published to an activity that implements
 * ActivePassport.PassportLifecycleListener.
 */
public class PassportLifecycleEvent {

    public enum Lifecycle {
        /**
         * The constants are named after the fragment callbacks and show up under those names in
         * toString.
         */
        onCreate, onStart, onResume, onPause, onStop
    }

    /**
     * The tag of the fragment that raised the event.
     */
    private final String fragmentTag;
    private final Lifecycle lifecycle;

    private PassportLifecycleEvent(String fragmentTag, Lifecycle lifecycle) {
        this.fragmentTag = fragmentTag;
        this.lifecycle = lifecycle;
    }

    /**
     * The only way to make an event, because the constructor is private. For example, toString on
     * an event with tag t and onResume gives "PassportLifecycleEvent{t, onResume}".
     */
    public static PassportLifecycleEvent FragmentLifecycleEvent(String fragmentTag, Lifecycle lifecycle) {
        return new PassportLifecycleEvent(fragmentTag, lifecycle);
    }

    public String getFragmentTag() {
        return fragmentTag;
    }

    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    @Override
    public String toString() {
        return "PassportLifecycleEvent{" + fragmentTag + ", " + lifecycle + "}";
    }
}
