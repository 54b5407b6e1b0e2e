/*
 * Represents the outcome of one passport action: a Type plus the VolleyError of a failed request,
 * which is null on success. Every constructor is private, so code outside this class builds events
 * only through the static factories. Each concrete subclass constructor calls super with the error
 * and then sets the protected type, so getType reports the specific action. SessionEvent adds the
 * PassportSession for sign-in and sign-up results, and that session may be null when the request
 * failed.
 */
package com.pelvivio.passport.event;

import com.pelvivio.passport.data.PassportSession;

import com.android.volley.VolleyError;

/**
 * The class <PassportEvent> represents one of the Sign in/up and Forgot password events.
 * All event will have an event type {@link Type} and a potentional occurred exception.
 */
public abstract class PassportEvent {
    public enum Type {
        SignIn,
        SignUp,
        FbSignIn,
        FbSignUp,
        ForgotPassword,
        Logout
    }

    /**
     * Every concrete subclass constructor overwrites this default after super returns.
     */
    protected Type type = Type.ForgotPassword;
    private VolleyError error;

    public static final PassportEvent ForgotPasswordEvent(VolleyError error) {
        return new ForgotPasswordEvent(error);
    }

    public static final PassportEvent LogoutEvent(VolleyError error) {
        return new LogoutEvent(error);
    }

    /**
     * Unlike the other factories, this one takes the Type, so a single SignInEvent class carries
     * plain and Facebook results; nothing restricts which Type is passed.
     */
    public static final PassportEvent SignInEvent(Type type, PassportSession session, VolleyError error) {
        return new SignInEvent(type, session, error);
    }

    public static final PassportEvent SignUpEvent(PassportSession session, VolleyError error) {
        return new SignUpEvent(session, error);
    }

    public VolleyError getError() {
        return error;
    }

    public Type getType() {
        return type;
    }

    /**
     * A null error is the only success signal; callers pass null to the factories when the request
     * succeeded.
     */
    public boolean hasError() {
        return error != null;
    }

    private PassportEvent(VolleyError error) {
        this.error = error;
    }

    public abstract static class SessionEvent extends PassportEvent {
        private PassportSession session;

        private SessionEvent(PassportSession session, VolleyError error) {
            super(error);
            this.session = session;
        }

        public PassportSession getSession() {
            return session;
        }
    }

    public static class ForgotPasswordEvent extends PassportEvent {
        private ForgotPasswordEvent(VolleyError error) {
            super(error);
            type = Type.ForgotPassword;
        }
    }

    public static class LogoutEvent extends PassportEvent {
        private LogoutEvent(VolleyError error) {
            super(error);
            type = Type.Logout;
        }
    }

    public static class SignInEvent extends SessionEvent {
        private SignInEvent(PassportSession session, VolleyError error) {
            this(Type.SignIn, session, error);
        }

        private SignInEvent(PassportEvent.Type type, PassportSession session, VolleyError error) {
            super(session, error);
            this.type = type;
        }
    }

    public static class SignUpEvent extends SessionEvent {
        private SignUpEvent(PassportSession session, VolleyError error) {
            super(session, error);
            type = Type.SignUp;
        }
    }
}
