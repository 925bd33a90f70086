/*
 * Pairs a file path with the row view that should receive that file's icon once it is loaded.
 */
package quavero.sendfilesandapps;

import android.view.View;

public class PendingIcon {
	private View view;
	private String path;
	public PendingIcon(String path, View view) {
		this.path = path;
		this.view = view;
	}
	public String getPath() {
		return path;
	}
	public View getView() {
		return view;
	}
	
}
