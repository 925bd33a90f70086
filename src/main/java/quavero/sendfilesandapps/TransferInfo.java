/*
 * Holds the details of one transfer entry: file name, path, state, row id, timestamp, kind,
 * receiver and failure code. It also turns them into a multi-line text for display. Most fields
 * are set through setters after construction. buildDescription reads the app's string resources
 * through the stored context and formats the date with the given SimpleDateFormat.
 */
package quavero.sendfilesandapps;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;

import java.text.SimpleDateFormat;
import java.util.Date;

class TransferInfo {
    private String fileName;
    /**
     * Green with alpha 50 of 255, a faint green unless a caller sets another colour.
     */
    private int highlightColor = Color.argb(50, 0, 255, 0);
    private String path;
    private int state = 0;
    /**
     * Zero means no time has been set, and buildDescription then leaves out the date line.
     */
    private long timestamp = 0;
    /**
     * Codes read by buildDescription: "d" and "a" each add a type line; null or any other value
     * adds none.
     */
    private String kind = null;
    private String receiver = null;
    private int rowId;
    /**
     * Null means no failure. Only "t_out", "s_cancel" and "m" add a line; other codes add nothing.
     */
    private String failureCode = null;
    private SimpleDateFormat dateFormat;
    Context context;

    TransferInfo(Context context, String fileName, SimpleDateFormat dateFormat) {
        this.fileName = fileName;
        this.context = context;
        this.dateFormat = dateFormat;
    }

    public int getHighlightColor() {
        return highlightColor;
    }

    public void setHighlightColor(int highlightColor) {
        this.highlightColor = highlightColor;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    void setPath(String path) {
        this.path = path;
    }

    int getState() {
        return state;
    }

    void setState(int state) {
        this.state = state;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setRowId(int rowId) {
        this.rowId = rowId;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    String getPath() {
        return path;
    }

    void setFailureCode(String failureCode){
        this.failureCode = failureCode;
    }

    public int getRowId() {
        return rowId;
    }

    public String getKind() {
        return kind;
    }

    /**
     * Always starts with the file name line, then adds the type, receiver, failure and date lines
     * only when their fields are set. Every line but the date ends in a newline. With kind "a", a
     * receiver and no timestamp, the text is three lines: name, type, receiver.
     */
    String buildDescription() {
        Resources resources = context.getResources();
        StringBuilder builder = new StringBuilder();
        builder.append(fileName).append("\n");
        if (kind != null) {
            if (kind.equals("d")) {
                builder.append(resources.getString(R.string.type)).append(": ").append(resources.getString(R.string.folder)).append("\n");
            } else if (kind.equals("a")) {
                builder.append(resources.getString(R.string.type)).append(": ").append(resources.getString(R.string.app)).append("\n");
            }
        }
        if (receiver != null) {
            builder.append(resources.getString(R.string.receiver)).append(": ").append(receiver).append("\n");
        }
        if (failureCode != null) {
            if (failureCode.equals("t_out"))
                builder.append(resources.getString(R.string.sending_failed_cause)).append("\n");
            else if (failureCode.equals("s_cancel"))
                builder.append(resources.getString(R.string.failure_cause)).append(" ").append(resources.getString(R.string.sending_canceled)).append("\n");
            else if (failureCode.equals("m")) {
                builder.append(resources.getString(R.string.failure_cause)).append(" ").append(resources.getString(R.string.receiver_has_not_enough_memory)).append("\n");
            }
        }
        if (timestamp != 0) {
            builder.append(resources.getString(R.string.date)).append(": ").append(dateFormat.format(new Date(timestamp)));
        }
        return builder.toString();
    }
}
