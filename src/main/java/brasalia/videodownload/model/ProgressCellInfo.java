/*
 * Holds the changing state of one download row, read and written between polls through plain
 * getters and setters. The class checks nothing, so ranges such as a value of 0 to 100 are kept by
 * the callers.
 */
package brasalia.videodownload.model;

import android.os.AsyncTask;

/**
 * State of one row of the downloads list: progress value (0 to 100), a CustomListAdapter status
 * code, the polling task, and the texts shown.
 */
public class ProgressCellInfo {

    private int position;
    private int value;
    private int status;
    /**
     * The poll currently running for this row. The pause test expects it to become null after
     * onPause and to be set again after the next refresh.
     */
    private AsyncTask threadHandler;
    private FileInfo fileInfo;
    private long startTime;
    /**
     * A long, so byte counts past 2 GB fit, as the 3 GB test case needs.
     */
    private long bytesSoFar;
    private String speed;
    private String size;

    /**
     * Only the position is fixed here. Every other field starts at Java's default, 0 or null,
     * until something sets it.
     */
    public ProgressCellInfo(int position) {
        this.position = position;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public AsyncTask getThreadHandler() {
        return threadHandler;
    }

    public void setThreadHandler(AsyncTask threadHandler) {
        this.threadHandler = threadHandler;
    }

    public void setFileInfo(FileInfo fileInfo) {
        this.fileInfo = fileInfo;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getBytesSoFar() {
        return bytesSoFar;
    }

    public void setBytesSoFar(long bytesSoFar) {
        this.bytesSoFar = bytesSoFar;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }
}
