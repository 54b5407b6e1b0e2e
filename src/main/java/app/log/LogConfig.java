package app.log;

/**
 * Read by the file writer thread on every loop and after every successful write.
 */
public interface LogConfig {
    /**
     * 批量写入：待写日志条数达到该值的整数倍时写入文件
     *
     * @return 每批写入的日志条数
     */
    int getMaxEntries();


    /**
     * 归档日志：日志达到一定体积压缩
     *
     * @return 返回能接受的最大的日志文件体积
     */
    long getMaxFileSize();

}
