package quavero.sendfilesandapps;

/**
 * Same data as SharedFile plus a last-modified time, defaulting to 0. It has no offset field.
 */
public class SharedFileInfo{
    private String name;
    private long size;
    private String path;
    private long lastModified = 0;
    public SharedFileInfo(String name, long size, String path, long lastModified) {
        this.path = path;
        this.name = name;
        this.size = size;
        this.lastModified= lastModified;
    }

    public String getName(){
        return this.name;
    }
    public long getSize(){
        return this.size;
    }
    public String getPath(){
        return this.path;
    }
    public long getLastModified(){
        return this.lastModified;
    }
}
