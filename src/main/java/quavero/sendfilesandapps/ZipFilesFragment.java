/*
 * Lists the zip files known to the media store, so the user can tick them into the static
 * selectedFiles list on WiFi_sending_Activity, and filters them by a search box. onAttach keeps
 * the context and host, and onCreateView wires the select/deselect-all dialog. onActivityCreated
 * queries and sorts on a background thread, then posts to the UI thread to build the adapter and
 * listeners. refresh, onResume, selectAll and deselectAll run before that only as no-op redraws,
 * guarded by the adapter null check. updateSelectedCount writes the total of five static selection
 * lists onto the host's selectedButton.
 */
package quavero.sendfilesandapps;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class ZipFilesFragment extends Fragment implements Refreshable{
	
	
	ListView listView;
	EditText searchBox;
	/**
	 * Created only inside the posted UI runnable, so it stays null until loading finishes.
	 */
	volatile FileListAdapter2 adapter;
	ProgressBar progressBar;
	Context context;
	/**
	 * The host must be a WiFi_sending_Activity; the cast fails for any other host.
	 */
	WiFi_sending_Activity activity;
	volatile ArrayList<File> allFiles;
	ArrayList<File> filteredFiles;
	
	
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;
		activity = (WiFi_sending_Activity) context;
		
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.wifi_fragment_sending_for_all, container, false);
		listView = (ListView) v.findViewById(R.id.listView1);
		searchBox = (EditText) v.findViewById(R.id.editText1);
		progressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
		
		
		ImageButton select_deselect_imageButton = (ImageButton) v.findViewById(R.id.select_deselect_imageButton);
		select_deselect_imageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				final Resources r = getResources();
				CharSequence[] options = new CharSequence[] {r.getString(R.string.select_all),r.getString(R.string.deselect_all)};
				builder.setItems(options, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 0 and 1 follow the order of the options array; cancel only closes the
						// dialog.
						if(which == 0)
							selectAll();
						else if(which == 1)
							deselectAll();
					}
				});
				builder.setNegativeButton(R.string.cancel, null);
				builder.show();
			}
		});
		return v;
	}
	
	
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Reset on each activity creation so a recreated fragment reloads rather than keeping
		// stale entries.
		allFiles = new ArrayList<File>();
		filteredFiles = new ArrayList<File>();
		
		// Enabled again only after the adapter and search listener exist, since the filter code
		// dereferences adapter.
		searchBox.setEnabled(false);
		
		// The media store query runs off the UI thread; allFiles is replaced only by the finished,
		// sorted list, so select all never walks a list that is still growing.
		new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<File> loaded = new ArrayList<File>();
				Uri contentUri = MediaStore.Files.getContentUri("external");
		    	ContentResolver cr = context.getContentResolver();
		    	
		    	// collect every zip file known to the media store
		    	String[] columns = new String[]{MediaStore.Files.FileColumns.DATA};
		    	// If MimeTypeMap has no type for "zip", no query runs and an empty list is shown.
		    	// The type is also used to open a file on long press.
		    	final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("zip");
		    	if(mimeType != null){
			    	// Asks only for the path column of rows with that MIME type; the order is
			    	// redone by the name sort below.
			    	Cursor cursor = cr.query(contentUri, columns, MediaStore.Files.FileColumns.MIME_TYPE+"=?", new String[]{mimeType}, MediaStore.Files.FileColumns.DISPLAY_NAME);
			    	if(cursor!=null){
			    		int dataColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
			    		while(cursor.moveToNext()){
			    			File f = new File(cursor.getString(dataColumn));
			    			// Skips rows whose file has been deleted from disk.
			    			if(f.exists())
			    				loaded.add(f);
			    		}
			    		cursor.close();
			    	}
		    	}
		    	
		    	
		    	// Case-insensitive name sort, e.g. "alpha.zip" before "Beta.zip".
		    	Collections.sort(loaded, new Comparator<File>() {
					@Override
					public int compare(File lhs, File rhs) {
						return lhs.getName().compareToIgnoreCase(rhs.getName());
					}
				});
		    	// A single volatile write of a complete list: a thread reading allFiles afterwards
		    	// sees the whole sorted content.
		    	allFiles = loaded;
		    	
		    	activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						
						// The adapter gets a copy of allFiles and the zip icon, so clearing it
						// never empties allFiles; no selection list is passed here.
						adapter = new FileListAdapter2(context,R.layout.custum_list_item_insatalled_app, new ArrayList<File>(allFiles), R.drawable.zip_file);
						listView.setAdapter(adapter);
						
						listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								
								CheckBox cb = (CheckBox) view.findViewById(R.id.checkBox1);
								File item = (File) parent.getItemAtPosition(position);
								
								// The row's checkbox state decides whether the file leaves or
								// joins the static selection list.
								if(cb.isChecked()){
									WiFi_sending_Activity.selectedFiles.remove(item);
									cb.setChecked(false);
								} else{
									WiFi_sending_Activity.selectedFiles.add(item);
									cb.setChecked(true);
								}
								
								updateSelectedCount();
							}
						});
						
						listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
							@Override
							public boolean onItemLongClick(AdapterView<?> parent,
									View view, int position, long id) {
								// A long press opens the file with the zip MIME type, or shows a
								// toast if no app handles it; returning true stops the tap toggle
								// from also firing.
								File f = (File) parent.getItemAtPosition(position);
								
								Intent open_intent = new Intent(Intent.ACTION_VIEW);
								open_intent.setDataAndType(Uri.fromFile(f), mimeType);
								try {
									startActivity(open_intent);
								}
								catch(ActivityNotFoundException e){
						    		Toast.makeText(context, R.string.no_sutable_app_for_opening, Toast.LENGTH_LONG).show();
						    	}
								return true;
							}
						});
						
						searchBox.addTextChangedListener(new TextWatcher() {
							@Override
							public void onTextChanged(CharSequence arg0, int arg1,
													  int arg2, int arg3) {
							}
							@Override
							public void beforeTextChanged(CharSequence arg0, int arg1,
														  int arg2, int arg3) {
							}
							@Override
							public void afterTextChanged(Editable arg0) {
								// Example: "Ba" becomes "ba"; "Baz.zip" and "abacus.zip" both
								// contain it, and "Baz.zip" sorts first because it starts with
								// "ba".
								filteredFiles.clear();
								final String s = arg0.toString().toLowerCase(Locale.ROOT);
								

								if(s.length() > 0){
									for(File f: allFiles){
										if(f.getName().toLowerCase(Locale.ROOT).contains(s)){
											filteredFiles.add(f);
										}
									}
									// If the sort throws, the trace is printed and the matches
									// stay in their unsorted order.
									try {
										// names starting with the search text come first
										Collections.sort(filteredFiles, new Comparator<File>() {
											@Override
											public int compare(File lhs, File rhs) {
												if(lhs.getName().toLowerCase(Locale.ROOT).startsWith(s) && !rhs.getName().toLowerCase(Locale.ROOT).startsWith(s))
													return -1;
												else if(!lhs.getName().toLowerCase(Locale.ROOT).startsWith(s) && rhs.getName().toLowerCase(Locale.ROOT).startsWith(s))
													return 1;
												else
													return lhs.getName().compareToIgnoreCase(rhs.getName());
											}
										});
									} catch (Exception e) {
										e.printStackTrace();
									}
									adapter.clear();
									adapter.addFiles(filteredFiles);
									adapter.notifyDataSetChanged();
								}
								else{
									// Empty text brings back the full sorted list.
									adapter.clear();
									adapter.addFiles(allFiles);
									adapter.notifyDataSetChanged();
								}
							}
						});
						// Loading is done: hide the spinner and allow searching.
						progressBar.setVisibility(View.INVISIBLE);
						searchBox.setEnabled(true);
					}
				});
			}
		}).start();
	}
	
	@Override
	public void refresh() {
		// Redraw only, so checkboxes follow selection changes made elsewhere.
		if(adapter != null)
			adapter.notifyDataSetChanged();
	}
	@Override
	public void onResume() {
		super.onResume();
		if(adapter!=null)
			adapter.notifyDataSetChanged();
		
	}
	
	
	private void selectAll(){
		// Adds each loaded file not already selected, whatever the current filter, so repeated
		// calls add no duplicates.
		for(File f: allFiles)
			if(!WiFi_sending_Activity.selectedFiles.contains(f))
				WiFi_sending_Activity.selectedFiles.add(f);
		updateSelectedCount();
		if(adapter != null)
		adapter.notifyDataSetChanged();
	}

	private void deselectAll(){
		// Removes only files loaded here; entries added by other lists stay selected.
		for(File f: allFiles)
			WiFi_sending_Activity.selectedFiles.remove(f);
		updateSelectedCount();
		if(adapter != null)
		adapter.notifyDataSetChanged();
	}
	
	private void updateSelectedCount(){
		Resources r = getResources();
		// Sums all five static lists; e.g. 2 files, 3 images, 0 videos, 1 track and 0 apps gives
		// "6", and the button shows the selected string followed by " (6)".
		String count = Integer.toString(WiFi_sending_Activity.selectedFiles.size() + WiFi_sending_Activity.selectedImages.size() + WiFi_sending_Activity.selectedVideos.size() + WiFi_sending_Activity.selectedMusic.size() + WiFi_sending_Activity.selectedApps.size());
		activity.selectedButton.setText(r.getString(R.string.selected)+" ("+count+")");
	}
}
