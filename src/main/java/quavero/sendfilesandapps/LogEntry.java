package quavero.sendfilesandapps;

public class LogEntry {
	private String name;
	private long size;
	private String path;
	/**
	 * The only field without private access, and the only one with no getter.
	 */
	long mediaId = 0;
	private long dateAdded = 0;
	
	public LogEntry(String name, long size, String path, long mediaId, long dateAdded) {
		this.path = path;
		this.name = name;
		this.size = size;
		this.mediaId = mediaId;
		this.dateAdded = dateAdded;
	}
	public String getName() {
		return name;
	}
	public long getSize() {
		return size;
	}
	public String getPath() {
		return path;
	}
	public long getDateAdded() {
		return dateAdded;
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
