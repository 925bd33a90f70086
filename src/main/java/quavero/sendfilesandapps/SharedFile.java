/*
 * Holds one file's name, size and path, all fixed by the constructor; offset starts at zero and is
 * visible only within the package.
 */
package quavero.sendfilesandapps;

public class SharedFile {
    private String name;
    private long size;
    private String path;
    long offset= 0;
    public SharedFile(String name, long size,String path){
        this.path= path;
        this.name= name;
        this.size= size;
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
}
