/*
 * Holds one captured log call and renders it as a text record for the log file.
 */
package app.log;

import java.util.Locale;

class LogEntry {

    private String time;
    private String threadName;
    private int priority;
    private String tag;
    private String message;
    private Throwable throwable;

    public LogEntry(String time, String threadName, int priority, String tag, String message, Throwable throwable) {
        this.time = time;
        this.threadName = threadName;
        this.priority = priority;
        this.tag = tag;
        this.message = message;
        this.throwable = throwable;
    }


    /**
     * For a thread "main", priority 4 and tag "Foo", this gives "<time> T[main        ] P4/Foo:\t
     * <message>"; the priority is the raw numeric level.
     */
    public String format() {
        StringBuilder sb = new StringBuilder();
        //添加时间
        sb.append(time)
                .append(' ')
        //添加线程名字 Locale.US, "%-12s"表示左对齐、宽度为12，"%s"表示字段为String类型
                .append("T[").append(String.format(Locale.US, "%-12s", threadName)).append("]")
                .append(" P").append(priority).append("/").append(tag).append(":\t");
        if (message != null) {
            sb.append(" ").append(message);
        }
        // The throwable goes on its own line through its toString(), which carries the class and
        // message but no stack trace.
        if (throwable != null) {
            sb.append('\n')
                    .append(throwable);
        }
        return sb.toString();
    }


    @Override
    public String toString() {
        return format();
    }
}
