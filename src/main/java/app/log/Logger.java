package app.log;

import android.app.Application;
import android.util.Log;

import java.io.File;

/**
 * Static front over the installed log trees. Nothing reaches a file until init runs with a
 * non-null application.
 */
public class Logger {
    private static final String TAG = "f";
    private static Application application;

    public static void log(String message) {
    }


    public static void error(Class type, Throwable t, String message) {
        // getTree tags each entry with the caller's full class name.
        Logger.getTree(type).c(t, message);
    }

    public static void info(Class type, String message) {
        Logger.getTree(type).a(message);
    }

    public static void warn(Class type, String message) {
        Logger.getTree(type).g(message);
    }

    public static void debug(String message) {
        n.a.a.a(message);
    }

    public static void debug(Class type, String message) {
        Logger.getTree(type).b(message);
    }

    public static void debug(Class type, String format, Object... args) {
        Logger.getTree(type).b(format, args);
    }


    public static void fatal(Class type, String message) {
        Logger.getTree(type).l(message);
    }

    public static void fatal(Class type, Throwable t, String message) {
        Logger.getTree(type).m(t, message);
    }

    public static void init(Application application, String appName, boolean isDebug, LogConfig logConfig) {
        // With no application, no trees are installed and getLogDir keeps returning null.
        if (application == null) {
            return;
        }
        Logger.application = application;
        if (logConfig == null) {
            logConfig = new DefaultLogConfig();
        }
        // The debug flag picks which second tree is installed. LogcatTree prints only WARN and
        // above.
        if (isDebug) {
            n.a.a.b(new n.a.a.b());
        } else {
            n.a.a.b(new LogcatTree());
        }
        // The file tree is installed in both debug and release builds.
        n.a.a.b(new FileLogTree(application, appName, logConfig));
    }


    /**
     * 发布版本错误信息
     */
    public static void releaseError(String message) {
        // Writes straight to logcat, bypassing the trees, so this works before init too.
        Log.e(TAG, "[Release] " + message);
    }

    public static void releaseError(String message, Throwable t) {
        Log.e(TAG, "[Release] " + message, t);
    }

    public static File getLogDir() {
        // Null before init, and also null while no log has created the logs directory.
        if (application == null) {
            return null;
        }
        return LogFiles.getLogDir(application);
    }

    private static n.a.a.c_2 getTree(Class type) {
        return n.a.a.c(type.getName());
    }

}
