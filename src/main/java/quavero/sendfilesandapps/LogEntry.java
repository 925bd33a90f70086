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

	/**
	 * Two entries of the same file are equal, so a list reloaded from the media store still
	 * matches what was picked before.
	 */
	@Override
	public boolean equals(Object other) {
		return other instanceof LogEntry && String.valueOf(path).equals(String.valueOf(((LogEntry) other).path));
	}

	@Override
	public int hashCode() {
		return String.valueOf(path).hashCode();
	}
}
