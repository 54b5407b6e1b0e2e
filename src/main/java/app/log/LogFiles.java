/*
 * Names log files and resolves them in "logs" under the app's internal files directory. The
 * directory and file are created on demand. Failures come back as null rather than exceptions, and
 * FileLogTree's writer treats null as "skip this write".
 */
package app.log;

import android.app.Application;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

class LogFiles {
    /**
     * Spaces and hyphens become underscores, then the name is lower-cased, e.g. "My-App Name"
     * gives "my_app_name.log".
     */
    static String toLogFileName(String appName) {
        appName = appName.replaceAll(" ", "_");
        appName = appName.replaceAll("-", "_");
        return String.format(Locale.US, "%s.log", appName.toLowerCase());
    }

    /**
     * 获取或创建对应的日志文件，失败时返回 null
     */
    private static File getOrCreateFile(Application application, String dirName, String fileName) {
        // Covers a cleared weak reference passed in by the writer thread.
        if (application == null) {
            return null;
        }

        if (fileName == null) {
            return null;
        }
        String path = application.getFilesDir().getAbsolutePath() + File.separator + dirName;
        String full = path + File.separator + fileName;

        File dir = new File(path);

        //如果目录不存在，重新创建目录
        if (!dir.exists() && !dir.mkdirs()) {
            // Null when the directory is missing and cannot be created, so callers never write
            // into a nonexistent path.
            return null;
        }

        File file = new File(full);
        boolean exists = file.exists();
        if (!exists) {
            try {
                if (file.createNewFile()) {
                    exists = true;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Returns the file only if it already existed or createNewFile reported creating it; an
        // IOException is printed and yields null.
        return exists ? file : null;
    }

    /**
     * 获取日志目录，目录不存在时返回 null
     */
    static File getLogDir(Application application) {
        if (application == null) {
            return null;
        }
        String path = application.getFilesDir().getAbsolutePath() + File.separator + "logs";
        File dir = new File(path);
        // Does not create the directory, so this is null until a first write has made it.
        return dir.exists() ? dir : null;
    }

    /**
     * 获取一个日志文件位置
     */
    static File getFile(Application application, String fileName) {
        return getOrCreateFile(application, "logs", fileName);
    }

}
