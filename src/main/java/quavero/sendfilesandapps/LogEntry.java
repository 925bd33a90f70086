package quavero.sendfilesandapps;

public class LogEntry {
	private String name;
	private long time;
	private String path;
	/**
	 * The only field without private access, and the only one with no getter.
	 */
	long transferredBytes = 0;
	private long size = 0;
	
	public LogEntry(String name, long time, String path, long transferredBytes, long size) {
		this.path = path;
		this.name = name;
		this.time = time;
		this.transferredBytes = transferredBytes;
		this.size = size;
	}
	public String getName() {
		return name;
	}
	public long getTime() {
		return time;
	}
	public String getPath() {
		return path;
	}
	public long getSize() {
		return size;
	}
}
