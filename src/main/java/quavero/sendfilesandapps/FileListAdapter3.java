/*
 * Adapter that shows File rows: each row gets an icon chosen from the name's suffix, a size line,
 * and a checkbox that is ticked when the file is in the selectedFiles list given at construction.
 * The files list is the same list handed to ArrayAdapter, so addFiles appending to it changes what
 * the adapter shows. Callers must call notifyDataSetChanged afterwards, because addFiles does not.
 * Directories get a folder icon and no checkbox.
 */
package quavero.sendfilesandapps;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;

public class FileListAdapter3 extends ArrayAdapter<File> {
	ArrayList<File> files;
	ArrayList<File> selectedFiles;
	Context context;
	int layoutResId;

	public FileListAdapter3(Context context, int layoutResourceId, ArrayList<File> files, ArrayList<File> selectedFiles) {
		super(context, layoutResourceId, files);
		layoutResId = layoutResourceId;
		this.context = context;
		this.files = files;
		this.selectedFiles = selectedFiles;
	}
	
	/**
	 * Appends to the backing list without notifying; the list view only updates after
	 * notifyDataSetChanged.
	 */
	public void addFiles(Collection<? extends File> collection){
		files.addAll(collection);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		// Recycled rows have their text cleared; new rows are inflated from the layout passed to
		// the constructor.
		if (v != null) {
			TextView tv = (TextView) v.findViewById(R.id.textView1);
			tv.setText("");
		} else {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(layoutResId, parent, false);
		}
		
		ImageView imageView = (ImageView) v.findViewById(R.id.imageView1);
		// Icon and checkbox are reset before filling, because a recycled view still carries the
		// previous row's state.
		imageView.setImageDrawable(new ColorDrawable(Color.BLACK));
		
		CheckBox cb = (CheckBox) v.findViewById(R.id.checkBox1);
		cb.setChecked(false);
		
		// Suffix checks are case-sensitive: "Photo.JPG" gets the generic file icon, not the image
		// one.
		String fileName = files.get(position).getName();
		
		//making icons for file
		if(files.get(position).isFile()){
			cb.setVisibility(View.VISIBLE);
			if(fileName.endsWith(".pdf")){
				imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.pdf_file));
			}
			else if(fileName.endsWith(".xml") || fileName.endsWith(".rtf") || fileName.endsWith(".xls")){
				imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.text_file));
			}
			else if(fileName.endsWith(".txt")){
				imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.text_file));
			}
			else if(fileName.endsWith(".doc") || fileName.endsWith(".docx")){
				imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.doc_file));
			}
			else if(fileName.endsWith(".apk")){
				imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.android_app));
			}
			else if(fileName.endsWith(".html")){
				imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.html_file));
			}
			else if(fileName.endsWith(".jpg") || fileName.endsWith(".png")){
				imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.image));
			}
			else if(fileName.endsWith(".mp4") || fileName.endsWith(".3gp") || fileName.endsWith(".avi")){
				imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.video));
			}
			else if(fileName.endsWith(".mp3") || fileName.endsWith(".amr") || fileName.endsWith(".wav") || fileName.endsWith(".ogg")){
				imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.music));
			}
			else if(fileName.endsWith(".zip") || fileName.endsWith(".rar")){
				imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.zip_file));
			}
			else{
				imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.file));
			}	
			
			// Examples: 1536 bytes gives 1536/1024 = 1, so "1KB"; 2621440 bytes gives 2.5, so
			// "2.5MB". Sizes at or above 1048576000 are divided by that same number and shown with
			// "GB".
			final long size = files.get(position).length();
			String sizeText = "";
			if(size >= 1048576000L)
				sizeText = new DecimalFormat("#.##").format(size/1048576000f) + "GB";
			else if(size >= 1048576)
				sizeText = new DecimalFormat("#.##").format(size/1048576.0) + "MB";
			else if(size >= 1024)
				sizeText = Long.toString(size/1024) + "KB";
			else
				sizeText = Long.toString(size) + " byte";
			fileName += "\n"+sizeText;
			
			// contains compares File objects with equals, which compares paths.
			if(selectedFiles.contains(files.get(position)))
				cb.setChecked(true);

		}
		
		//values for is directory type
		if(files.get(position).isDirectory()){
			// Runs after the file branch. That branch sets the checkbox to VISIBLE, so a row
			// recycled from a directory gets its checkbox back.
			imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.folder));
			cb.setVisibility(View.GONE);
		}
		
		//inserting values to list item
		TextView tv = (TextView) v.findViewById(R.id.textView1);
		tv.setText(fileName);
		
		return v;
	}

}
