/*
 * Pairs a File with a name; when no name is given, the name falls back to unknown.apk for APKs and
 * to unknown otherwise, so getName never returns null.
 */
package quavero.sendfilesandapps;

import java.io.File;

public class FileItem {
    private File file;
    private String name = "";

    public FileItem(File file, String name, boolean isApk) {
        this.file = file;

        if (name != null) {
            this.name = name;
        } else {
            if (isApk) {
                this.name = "unknown.apk";
            } else {
                this.name = "unknown";
            }
        }
    }

    public File getFile() {
        return file;
    }

    public String getName() {
        return name;
    }

}
