package quavero.sendfilesandapps;

/**
 * Same data as SharedFile plus the date it was added, defaulting to 0. It has no offset field.
 */
public class SharedFileInfo{
    private String name;
    private long size;
    private String path;
    private long dateAdded = 0;
    public SharedFileInfo(String name, long size, String path, long dateAdded) {
        this.path = path;
        this.name = name;
        this.size = size;
        this.dateAdded= dateAdded;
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
    public long getDateAdded(){
        return this.dateAdded;
    }
}
