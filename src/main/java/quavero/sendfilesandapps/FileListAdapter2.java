/*
 * Binds a list of files to rows, each showing a fixed icon, the file name and its absolute path,
 * and a tick when the file is in the selection list. The selection is either one the caller passes
 * in or the static WiFi_sending_Activity.selectedFiles. Ticks are recomputed on every bind, so
 * calling notifyDataSetChanged after the selection changes redraws them.
 */
package quavero.sendfilesandapps;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileListAdapter2 extends ArrayAdapter<File> {
	Context context;
	List<File> files;
	int layoutResId;
	int imageResId;
	ArrayList<File> selectedFiles;

	public FileListAdapter2(Context context, int layout, ArrayList<File> files, int imageResId,
			ArrayList<File> selectedFiles) {
		super(context, layout, files);
		this.context = context;
		this.files = files;
		this.layoutResId = layout;
		this.imageResId = imageResId;
		this.selectedFiles =selectedFiles;
	}

	/**
	 * Shares the static selectedFiles list, so ticks reflect selections made anywhere.
	 */
	public FileListAdapter2(Context context, int layout, List<File> files, int imageResId) {
		super(context, layout, files);
		this.context = context;
		this.files = files;
		this.layoutResId = layout;
		this.imageResId = imageResId;
		this.selectedFiles =WiFi_sending_Activity.selectedFiles;
	}

	/**
	 * Appends to the same list given to the ArrayAdapter constructor, which is the adapter's
	 * backing list. The caller must call notifyDataSetChanged afterwards for the rows to update.
	 */
	public void addFiles(ArrayList<File> files) {
		this.files.addAll(files);

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The icon is set only when a row is inflated, because every row uses the same drawable
		// and recycled rows keep it.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(layoutResId, parent, false);
			ImageView iconImageView = (ImageView) convertView.findViewById(R.id.imageView1);
			iconImageView.setImageDrawable(context.getResources().getDrawable(imageResId));
		}
		File file = files.get(position);
		String nameAndPath = file.getName() + "\n" + context.getResources().getString(R.string.path) + ": "
				+ file.getAbsolutePath();
		TextView textView = (TextView) convertView.findViewById(R.id.textView1);
		textView.setText(nameAndPath);
		CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkBox1);
		// Both branches are needed because a recycled row still carries the previous file's tick.
		// File.equals compares paths, so a different File object with the same path still counts
		// as selected.
		if (this.selectedFiles.contains(file)) {
			checkBox.setChecked(true);
		} else {
			checkBox.setChecked(false);
		}

		return convertView;
	}
}
