/*
 * Lists the APK files known to the media store and lets the user tick them into the host
 * activity's shared selectedFiles list, with a search box that narrows the list. onAttach keeps
 * the context and host, and onCreateView wires the select/deselect-all dialog. onActivityCreated
 * starts a background thread that queries and sorts the files, then posts to the UI thread to
 * build the adapter and install the click, long-click and search listeners. Those exist only after
 * the posted runnable runs, so refresh, onResume, selectAll and deselectAll check adapter for
 * null. Each selection change ends in updateSelectedCount, which asks the host to refresh its
 * share count.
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

public class ApkFilesFragment extends Fragment implements Refreshable{
	
	
	ListView listView;
	EditText searchBox;
	volatile FileListAdapter2 adapter;
	ProgressBar progressBar;
	Context context;
	B_Main2Activity activity;
	/**
	 * Filled by the background thread and read by the search and select handlers; the adapter gets
	 * a copy, so clearing the adapter never empties this list.
	 */
	volatile ArrayList<File> allFiles;
	/**
	 * Scratch list reused by every search edit; it is cleared before each filter pass.
	 */
	ArrayList<File> filteredFiles;
	
	
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;
		// The host must be a B_Main2Activity; any other host makes this cast throw
		// ClassCastException.
		activity = (B_Main2Activity) context;
		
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
						// `which` is the index into options, so 0 is select all and 1 is deselect
						// all; the cancel button has no listener and just closes the dialog.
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
		
		// New lists on each activity creation, so a recreated fragment reloads from the media
		// store instead of keeping old entries.
		allFiles = new ArrayList<File>();
		filteredFiles = new ArrayList<File>();
		
		// Search stays off until the UI runnable installs its listener and creates the adapter,
		// because the filter code dereferences adapter.
		searchBox.setEnabled(false);
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				Uri contentUri = MediaStore.Files.getContentUri("external");
		    	ContentResolver cr = context.getContentResolver();
		    	
		    	// collect every apk file known to the media store
		    	String[] columns = new String[]{MediaStore.Files.FileColumns.DATA};
		    	// If MimeTypeMap knows no type for "apk", no query runs, but the UI runnable still
		    	// runs and shows an empty list. The same type is reused when a long press opens a
		    	// file.
		    	final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("apk");
		    	if(mimeType != null){
			    	// Fetches only the file path column of rows with that MIME type; the
			    	// display-name order is replaced by the sort below.
			    	Cursor cursor = cr.query(contentUri, columns, MediaStore.Files.FileColumns.MIME_TYPE+"=?", new String[]{mimeType}, MediaStore.Files.FileColumns.DISPLAY_NAME);
			    	if(cursor!=null){
			    		int dataColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
			    		while(cursor.moveToNext()){
			    			File f = new File(cursor.getString(dataColumn));
			    			// Media store rows whose file no longer exists on disk are skipped.
			    			if(f.exists())
			    				allFiles.add(f);
			    		}
			    		cursor.close();
			    	}
		    	}
		    	
		    	
		    	// Case-insensitive name order: "beta.apk" comes before "Gamma.apk", though a plain
		    	// compareTo would put "G" first.
		    	Collections.sort(allFiles, new Comparator<File>() {
					@Override
					public int compare(File lhs, File rhs) {
						return lhs.getName().compareToIgnoreCase(rhs.getName());
					}
				});
		    	
		    	// Adapter and listener setup touch views, so they must run on the main thread.
		    	activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						
						adapter = new FileListAdapter2(context,R.layout.custum_list_item_insatalled_app, new ArrayList<File>(allFiles), R.drawable.android_app, activity.selectedFiles);
						listView.setAdapter(adapter);
						
						listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								
								CheckBox cb = (CheckBox) view.findViewById(R.id.checkBox1);
								File item = (File) parent.getItemAtPosition(position);
								
								// The checkbox state decides the toggle: a ticked row is removed
								// from the shared selection, an unticked one is added.
								if(cb.isChecked()){
									activity.selectedFiles.remove(item);
									cb.setChecked(false);
								} else{
									activity.selectedFiles.add(item);
									cb.setChecked(true);
								}
								
								updateSelectedCount();
							}
						});
						
						listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
							@Override
							public boolean onItemLongClick(AdapterView<?> parent,
									View view, int position, long id) {
								// A long press opens the file with ACTION_VIEW and the APK MIME
								// type, showing a toast if no app handles it. Returning true
								// consumes the event, so the tap toggle does not also fire.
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
								// Example: typing "Ma" becomes "ma"; "gamma.apk" and "MapTool.apk"
								// both contain it, and the sort below puts "MapTool.apk" first
								// because it starts with "ma".
								filteredFiles.clear();
								final String s = arg0.toString().toLowerCase(Locale.ROOT);
								

								if(s.length() > 0){
									for(File f: allFiles){
										if(f.getName().toLowerCase(Locale.ROOT).contains(s)){
											filteredFiles.add(f);
										}
									}
									// If the sort throws, the stack trace is printed and the
									// matches are shown in their unsorted order.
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
									// Empty search text restores every loaded file.
									adapter.clear();
									adapter.addFiles(allFiles);
									adapter.notifyDataSetChanged();
								}
								
								
							}
						});
						progressBar.setVisibility(View.INVISIBLE);
						searchBox.setEnabled(true);
					}
				});
			}
		}).start();
	}
	
	@Override
	public void refresh() {
		// Only redraws rows, so checkboxes pick up selection changes made elsewhere.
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
		// Works on all loaded files, not just the filtered ones. The contains check means repeated
		// select-all adds no duplicates.
		for(File f: allFiles)
			if(!activity.selectedFiles.contains(f))
				activity.selectedFiles.add(f);
		updateSelectedCount();
		if(adapter != null)
		adapter.notifyDataSetChanged();
	}

	private void deselectAll(){
		// Removes only this fragment's files, so selections made in other lists stay.
		for(File f: allFiles)
			activity.selectedFiles.remove(f);
		updateSelectedCount();
		if(adapter != null)
		adapter.notifyDataSetChanged();
	}
	
	private void updateSelectedCount(){
			activity.updateShareCount();
	}
}
