/*
 * Keeps one process-wide handler for uncaught exceptions. getInstance creates it lazily, and init
 * installs it as the default handler while remembering the handler it replaces. uncaughtException
 * then logs the throwable as fatal before passing it on to that earlier handler.
 */
package com.pelvivio.aps.onsite.service.diagnostics;

import android.content.Context;

import app.log.Logger;

/**
 * Writes uncaught exceptions to the log files (which the diagnostics upload sends), then hands
 * them on to the handler that was installed before.
 */
public class ErrorReporter implements Thread.UncaughtExceptionHandler {

    private static ErrorReporter instance;

    private Thread.UncaughtExceptionHandler previousHandler;
    private Context context;

    public static synchronized ErrorReporter getInstance() {
        if (instance == null) {
            instance = new ErrorReporter();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Without this check, a second init would store this object as its own previous handler,
        // and uncaughtException would then call itself without end.
        if (current != this) {
            previousHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // Any failure while logging is swallowed, so the earlier handler still gets the exception.
        try {
            Logger.fatal(ErrorReporter.class, throwable, "Uncaught exception in thread " + thread.getName()
                    + (context != null ? " (" + context.getPackageName() + ")" : ""));
        } catch (Throwable ignored) {
        }
        // With no earlier handler, the exception ends here once it is logged.
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }
}
