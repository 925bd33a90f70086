package quavero.sendfilesandapps;

/**
 * One item FileSendThread could not send, kept until saveSendLog writes it as a send_log row.
 * type is f, a, i, m, v or d; path is null for a folder; failureCause is "m" when the receiver
 * had no room, "u" otherwise.
 */
class SendLogEntry {
    private final String type;
    private final String name;
    private final String path;
    private final String failureCause;

    SendLogEntry(String type, String name, String path, String failureCause) {
        this.type = type;
        this.name = name;
        this.path = path;
        this.failureCause = failureCause;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getFailureCause() {
        return failureCause;
    }
}
