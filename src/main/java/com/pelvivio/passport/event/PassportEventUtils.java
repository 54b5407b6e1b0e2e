package com.pelvivio.passport.event;

/**
 * Provide type queries for {@link PassportEvent}.
 */
public class PassportEventUtils<T> {

    /**
     * These queries compare the stored type, not the class. A SignInEvent built with FbSignIn is
     * true here and false for isSignIn. A null event throws NullPointerException.
     */
    public static boolean isFbSignIn(PassportEvent event) {
        return PassportEvent.Type.FbSignIn == event.getType();
    }

    public static boolean isFbSignUp(PassportEvent event) {
        return PassportEvent.Type.FbSignUp == event.getType();
    }

    public static boolean isForgotPassword(PassportEvent event) {
        return PassportEvent.Type.ForgotPassword == event.getType();
    }

    public static boolean isLogout(PassportEvent event) {
        return PassportEvent.Type.Logout == event.getType();
    }

    public static boolean isSignIn(PassportEvent event) {
        return PassportEvent.Type.SignIn == event.getType();
    }

    public static boolean isSignUp(PassportEvent event) {
        return PassportEvent.Type.SignUp == event.getType();
    }

    /**
     * Cast a {@link PassportEvent} to a subclass instance.
     *
     * @param event a specific type of event. {@link PassportEvent.ForgotPasswordEvent}, {@link PassportEvent.LogoutEvent}, {@link PassportEvent.SignInEvent} or {@link PassportEvent.SignUpEvent}
     * @param clazz the type of event.
     * @return the object of event.
     */
    public <T> T cast(PassportEvent event, Class<T> clazz) {
        // Throws ClassCastException when the event is not an instance of clazz. A null event
        // returns null.
        return clazz.cast(event);
    }
}
