/*
 * Static facade over Timber. init plants a console tree (Timber's DebugTree in debug builds,
 * LogcatTree otherwise) plus a FileLogTree that writes to disk. The level methods tag each call
 * with the caller class's fully qualified name before logging. releaseError bypasses Timber and
 * goes straight to logcat.
 */
package app.log;

import android.app.Application;
import android.util.Log;

import java.io.File;

import timber.log.Timber;

public class Logger {
    private static final String TAG = "f";
    private static Application application;

    public static void log(String message) {
    }


    public static void error(Class type, Throwable t, String message) {
        Logger.getTree(type).e(t, message);
    }

    /**
     * Only reorders the arguments into the (Throwable, message) form.
     */
    public static void error(Class type, String message, Throwable t) {
        error(type, t, message);
    }

    public static void info(Class type, String message) {
        Logger.getTree(type).i(message);
    }

    public static void warn(Class type, String message) {
        Logger.getTree(type).w(message);
    }

    public static void debug(String message) {
        Timber.d(message);
    }

    public static void debug(Class type, String message) {
        Logger.getTree(type).d(message);
    }

    public static void d(Class type, String message) {
        debug(type, message);
    }

    public static void debugFormat(Class type, String message, Throwable t) {
        Logger.getTree(type).d(t, message);
    }

    public static void debug(Class type, String format, Object... args) {
        Logger.getTree(type).d(format, args);
    }


    public static void fatal(Class type, String message) {
        Logger.getTree(type).wtf(message);
    }

    public static void fatal(Class type, Throwable t, String message) {
        Logger.getTree(type).wtf(t, message);
    }

    /**
     * A null application returns before anything is planted. Each call plants another pair of
     * trees, so repeated calls duplicate every log line.
     */
    public static void init(Application application, String appName, boolean isDebug, LogConfig logConfig) {
        if (application == null) {
            return;
        }
        Logger.application = application;
        if (logConfig == null) {
            // A null config falls back to 10-entry batches and a 204 KiB rotation size.
            logConfig = new DefaultLogConfig();
        }
        if (isDebug) {
            Timber.plant(new Timber.DebugTree());
        } else {
            Timber.plant(new LogcatTree());
        }
        Timber.plant(new FileLogTree(application, appName, logConfig));
    }


    /**
     * 发布版本错误信息
     */
    public static void releaseError(String message) {
        // Written directly under tag "f" at ERROR level, so it is neither filtered by the planted
        // trees nor written to the log file.
        Log.e(TAG, "[Release] " + message);
    }

    public static void releaseError(String message, Throwable t) {
        Log.e(TAG, "[Release] " + message, t);
    }

    public static File getLogDir() {
        if (application == null) {
            return null;
        }
        // Null before init, and also until the writer has created the logs directory.
        return LogFiles.getLogDir(application);
    }

    private static Timber.Tree getTree(Class type) {
        // Timber.tag sets a one-shot tag for the next log call on the current thread, so each
        // caller logs immediately after getting the tree.
        return Timber.tag(type.getName());
    }

}
