/*
 * Timber tree that stamps each log call, puts it on a lock-free queue and wakes one background
 * writer thread. The writer drains the queue into a pending list and appends that list to
 * "<app>.log" in the app's logs directory through FileHelper. It writes once the pending count is
 * a multiple of maxEntries, or once 10 s have passed since the last successful write. After a
 * write, if the file is over the configured size, it is gzipped to a timestamped archive and
 * deleted. The writer starts in the constructor and sleeps 30 s when idle or after a write, and 10
 * s while a partial batch waits. wakeUp shortens these sleeps.
 */
package app.log;

import android.app.Application;
import android.os.SystemClock;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import app.util.file.FileHelper;

class FileLogTree extends timber.log.Timber.Tree {
    /**
     * SimpleDateFormat is not thread-safe and log() runs on any caller thread, so every use is
     * synchronized on this shared instance.
     */
    private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    /**
     * Used only on the writer thread to build the time part of an archive name, with fields joined
     * by underscores so the result is a valid file name.
     */
    private static final SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US);

    /**
     * Derived by LogFiles.toLogFileName, e.g. "My App" becomes "my_app.log"; the same name is used
     * for every write and rotation.
     */
    private final String logFileName;
    /**
     * 日志队列
     */
    private final Queue<LogEntry> queue = new ConcurrentLinkedQueue<>();


    /**
     * Weak, so the logger does not keep the Application alive; once it is cleared,
     * LogFiles.getFile returns null and writes are skipped with entries kept in pending.
     */
    private final WeakReference<Application> application;
    private LogConfig config;
    private WriterThread writer;

    /**
     * Starts the writer before returning, so log() can call writer.wakeUp() without a null check.
     */
    public FileLogTree(Application application, String appName, LogConfig config) {
        this.application = new WeakReference<Application>(application);
        this.logFileName = LogFiles.toLogFileName(appName);
        this.config = config;
        startWriter();
    }

    /**
     * The thread object is created once and started only when it is not already running, so a
     * repeated call does not start a second writer.
     */
    private void startWriter() {
        if (writer == null) {
            writer = new WriterThread(application, logFileName, config.getMaxEntries(), config, queue);
        }
        if (!writer.isAlive()) {
            writer.setStopped(false);
            writer.start();
        }

    }

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        String timestamp;
        synchronized (timestampFormat) {
            timestamp = timestampFormat.format(new Date());
        }
        // The thread name is captured here because the writer later formats the entry on its own
        // thread.
        queue.add(new LogEntry(timestamp, Thread.currentThread().getName(), priority, tag, message, t));
        // Only ends the writer's sleep; the entry is still written only when the batch-size or
        // 10-second rule in run() is met.
        writer.wakeUp();
    }


    /**
     * Single consumer of the queue; pending is touched only on this thread apart from the
     * synchronized clear.
     */
    private static class WriterThread extends Thread {
        final WeakReference<Application> application;
        final String logFileName;
        final LogConfig config;
        final Queue<LogEntry> queue;
        /**
         * Entries taken off the queue but not yet written; they stay here after a failed write and
         * are retried, together with newer entries, next cycle.
         */
        final List<LogEntry> pending;
        private boolean stopRequested;
        /**
         * Uses elapsedRealtime, so the 10-second check is not affected by wall-clock changes;
         * reset at construction and after each successful write.
         */
        long lastFlushTime;
        /**
         * True while a cycle drains and writes, so wakeUp does not interrupt the thread during
         * file I/O.
         */
        private boolean flushing;

        public WriterThread(WeakReference<Application> application, String logFileName, int maxEntries, LogConfig config, Queue<LogEntry> queue) {
            this.application = application;
            this.logFileName = logFileName;
            this.config = config;
            this.queue = queue;
            pending = new ArrayList<>();
            stopRequested = false;
            resetTimer();
        }

        /**
         * 将队列中的日志取到pending
         */
        private void drainQueue() {
            // Polls until the queue reports empty; entries added after the last poll wait for the
            // next cycle.
            LogEntry item = queue.poll();
            while (item != null) {
                pending.add(item);
                item = queue.poll();
            }
        }

        /**
         * 将pending 中写入文件 并清空pending,如果pending为空不做操作
         */
        private void flushIfNeeded() {
            if (pending.size() == 0) {
                return;
            }
            writeBatch();
        }

        /**
         * 清空pending
         */
        private void clearPending() {
            synchronized (pending) {
                pending.clear();
            }
        }

        /**
         * 将列表数据写入文件并清空pending
         */
        private void writeBatch() {
            // A null Application or a file that cannot be created returns early, leaving pending
            // and the timer untouched so the same entries are retried.
            Application application = this.application.get();
            File file = LogFiles.getFile(application, logFileName);
            if (file == null) {
                return;
            }
            if (pending.size() == 0) {
                return;
            }
            // A failed write also returns before clearPending, so the batch is not lost and is
            // written again with later entries.
            boolean result = FileHelper.getInstance().write(application, file.getAbsolutePath(), pending);
            //发现结果写入失败，不做其他操作
            if (!result) {
                return;
            }
            //写入成功后, 检测文件体积,如果超过最大体积则归档
            if (file.length() > config.getMaxFileSize()) {
                // Rotation is checked only after a successful append, so the size test includes
                // this batch; pending is cleared whether or not rotation succeeds.
                rotateLogFile();
            }
            clearPending();
            resetTimer();
        }

        /**
         * 将源log文件压缩为 log.gz 并加上时间戳 之后删除源log文件
         */
        private void rotateLogFile() {
            // The source is deleted only after gzip reports success, and the next getFile call
            // recreates an empty log file for later writes.
            Application application = this.application.get();
            File file = LogFiles.getFile(application, logFileName);
            if (file == null) {
                return;
            }
            if (!compressLogFile(file)) {
                return;
            }
            FileHelper.getInstance().delete(application, file.getAbsolutePath());
        }


        private boolean compressLogFile(File file) {
            Application application = this.application.get();
            if (application == null) {
                return false;
            }
            String target = file.getName();
            // Strips the extension, e.g. "my_app.log" gives "my_app" and an archive
            // "my_app_<yyyy_MM_dd_HH_mm_ss>.gz" in the same directory; names from toLogFileName
            // always contain '.'.
            String suffix = target.substring(0, target.lastIndexOf('.'));
            String time = fileNameFormat.format(new Date());
            String zipPath = file.getParentFile().getAbsolutePath() + File.separator + suffix + "_" + time + ".gz";
            return FileHelper.getInstance().gzip(application, file.getAbsolutePath(), zipPath);
        }

        private void setStopped(boolean stopped) {
            this.stopRequested = stopped;
        }

        private void resetTimer() {
            this.lastFlushTime = SystemClock.elapsedRealtime();
        }

        /**
         * 睡眠wait 此处不需要关心中断异常
         */
        private void sleepQuietly(long time) {
            // An interrupt from wakeUp arrives here as InterruptedException, which just ends the
            // sleep early so run() starts a new cycle.
            try {
                sleep(time);
            } catch (InterruptedException ignore) {

            }
        }


        private Lock lock = new ReentrantLock();


        /**
         * 唤醒线程
         */
        void wakeUp() {
            //未在写入时打断睡眠
            if (!flushing) {
                // An interrupt that lands while the thread is not sleeping stays pending, so its
                // next sleep returns at once and it runs an extra cycle.
                interrupt();
            }
        }

        @Override
        public void run() {
            long sleepTime = 0L;
            do {
                try {
                    long ms_30 = 30 * 1000L;
                    long ms_10 = 10 * 1000L;
                    lock.tryLock();
                    flushing = true;
                    drainQueue();
                    boolean pendingIsNotEmpty = pending.size() > 0;
                    // With maxEntries 10, a pending count of 10 or 20 writes at once, while 7 or
                    // 13 waits until 10 s have passed since the last write.
                    boolean isArchive = pendingIsNotEmpty && (pending.size() % config.getMaxEntries() == 0);
                    if (isArchive) {//达到批量条数，写入
                        flushIfNeeded();
                        sleepTime = ms_30;//写入后30秒再检测
                    } else {
                        if (pendingIsNotEmpty) {//如果pending还有数据,但没有装满
                            // Measured from the last successful write, or from thread creation
                            // before the first write.
                            long interval = SystemClock.elapsedRealtime() - lastFlushTime;
                            //时间超过了10秒则写入
                            if (interval >= ms_10) {
                                flushIfNeeded();
                                sleepTime = ms_30;//写入，等待30秒
                            } else {
                                // A partial batch is checked again after 10 s, or sooner if a new
                                // log call wakes the thread.
                                sleepTime = ms_10;//不写，等待10s
                            }
                        } else {//如果pending 没有数据
                            // Nothing to write; a new log call ends this 30-second sleep early
                            // through wakeUp.
                            sleepTime = ms_30;
                        }
                    }
                } finally {
                    flushing = false;
                    lock.unlock();//释放锁
                }
                //检测是否需要停止
                if (stopRequested) {
                    break;
                }
                // Sleeping happens outside the try block, after flushing is cleared, so wakeUp can
                // cut the sleep short.
                sleepQuietly(sleepTime);
            } while (true);
        }

    }

}
