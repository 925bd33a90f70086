/*
 * Shows a searchable, checkable list of the .doc files that the media store reports on external
 * storage, and keeps the activity's shared selection in step with it. onAttach keeps the host
 * activity and context, and onCreateView finds the list, search box and progress bar and wires the
 * select/deselect-all dialog. onActivityCreated then starts a background thread that queries,
 * drops files missing on disk and sorts by name. Only when that thread posts back to the UI thread
 * are the adapter, item listeners and search watcher installed and the search box enabled.
 * Selection lives in activity.selectedFiles, and every change here ends with updateShareCount.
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

public class DocumentFilesFragment extends Fragment implements Refreshable{

	//files
	volatile ArrayList<File> files;
	/**
	 * Scratch list reused by each search: it is cleared, refilled with the matching files, sorted,
	 * then handed to the adapter.
	 */
	ArrayList<File> filteredFiles;
	
	//views
	ListView fileListView;
	EditText searchBox;
	ProgressBar progressBar;
	
	//adapter
	volatile FileListAdapter2 adapter;
	
	//a reference to main activity
	B_Main2Activity activity;
	
	/**
	 * Set in onAttach and read on the loader thread to reach the content resolver.
	 */
	Context context;
	
	/**
	 * Fragments need a public no-argument constructor so the framework can re-create them.
	 */
	public DocumentFilesFragment(){
		
	}
	
	//notify main activity
	private void notifyActivity(){
		activity.updateShareCount();
	}
	
	/**
	 * Works on every loaded file, not only those a search shows, and skips files already selected
	 * so none is listed twice. For example, with 5 loaded and 2 already selected, 3 are added.
	 * Before the loader finishes, files is empty and nothing changes.
	 */
	private void selectAllFiles(){
		for(File file: this.files){
			if(!activity.selectedFiles.contains(file)){
				activity.selectedFiles.add(file);
			}
		}
		
		//notify main activity
		notifyActivity();
		
		//refresh adapter view
		if(adapter!=null){
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Removes only this fragment's files, matched by File.equals on the path, so selections made
	 * elsewhere stay.
	 */
	private void deselectAllFiles(){
		
		for(File file: this.files){
			activity.selectedFiles.remove(file);
		}
		
		//notify main activity
		notifyActivity();
		
		//refresh adapter view
		if(adapter!=null){
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Only redraws rows so check boxes match selectedFiles; before the loader builds the adapter
	 * it does nothing.
	 */
	@Override
	public void refresh() {
		if(adapter!=null){
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Runs after onCreateView, so the views exist. Search stays disabled until the loader has
	 * added its text watcher.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		//create the files array
		this.files = new ArrayList<File>();
		
		//initialize filtered files
		filteredFiles = new ArrayList<File>();

		//disable the search box
		searchBox.setEnabled(false);
		
		//load all the files with the .doc mime type
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Assigned to files only once it is complete and sorted.
				ArrayList<File> loaded = new ArrayList<File>();
				// The "external" Files table covers media and non-media files alike, which is
				// where documents are listed.
				Uri uri = MediaStore.Files.getContentUri("external");
				
				ContentResolver cr = context.getContentResolver();
				String[] projection = {MediaStore.Files.FileColumns.DATA};
				
				String order = MediaStore.Files.FileColumns.DISPLAY_NAME;
				
				// If the platform maps no MIME type to "doc", the query is skipped and the list
				// stays empty. The same type is later used to open a file.
				final String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension("doc");
				
				if(mime!=null){
					Cursor cursor = cr.query(uri, projection, "mime_type=?", new String[]{mime},order);

					if(cursor!=null){
						int indexPath = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
						
						while(cursor.moveToNext()){
							File file = new File(cursor.getString(indexPath));
							// Rows whose file no longer exists on disk are dropped.
							if(file.exists()){
								loaded.add(file);
							}
						}
						cursor.close();
					}
				}
				
				//sort the files
				Collections.sort(loaded, new Comparator<File>() {

					@Override
					public int compare(File o1, File o2) {
						return o1.getName().compareToIgnoreCase(o2.getName());
					}
				});
				files = loaded;
				
        		//show the result
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {	
						// The adapter gets its own copy, so adapter.clear() during a search never
						// empties files.
						adapter = new FileListAdapter2(context, R.layout.custum_list_item_insatalled_app, new ArrayList<File>(files), R.drawable.doc_file, activity.selectedFiles);
						fileListView.setAdapter(adapter);
						//set the list view listeners
						fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
								// The row's check box state decides whether this tap selects or
								// deselects.
								CheckBox checkBox = (CheckBox)view.findViewById(R.id.checkBox1);

								File file = (File) parent.getItemAtPosition(position);
								if(checkBox.isChecked()){//deselect
									activity.selectedFiles.remove(file);
									checkBox.setChecked(false);
								}else{//select
									activity.selectedFiles.add(file);
									checkBox.setChecked(true);
								}
								
								//notify activity
								notifyActivity();
							}
						});
						
						fileListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

							@Override
							public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) {
	    						//get the selected file object
	    						File f = (File)parent.getItemAtPosition(position);
	    						// A long press opens the file in a viewer for its MIME type; if no
	    						// app handles it, a toast is shown.
	    						Intent intent = new Intent(Intent.ACTION_VIEW);
	    						
	    						intent.setDataAndType(Uri.fromFile(f), mime);
	    						try{
	    							startActivity(intent);
	    						}catch(ActivityNotFoundException e){
	    							Toast.makeText(context, R.string.no_sutable_app_for_opening, Toast.LENGTH_LONG).show();
	    						}
	    						
	    						// Returning true consumes the long press, so the click listener
	    						// does not also toggle the selection.
	    						return true;
							}
						});
						
						//search functionality
						searchBox.addTextChangedListener(new TextWatcher() {

							@Override
							public void onTextChanged(CharSequence s, int start, int before, int count) {
								
							}

							@Override
							public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

							@Override
							public void afterTextChanged(Editable s) {
								
								filteredFiles.clear();
								// Locale.ROOT keeps matching independent of the device language.
								final String searchText = s.toString().toLowerCase(Locale.ROOT);
	
					        	if(searchText.length()>0){//search for matching file names
					        		
					        		//get the matching files
					        		for(File file: files){
					        			if(file.getName().toLowerCase(Locale.ROOT).contains(searchText)){
					        				filteredFiles.add(file);
					        			}
					        		}
					        		
									try{
										//sort the files in the filtered list to make the items that start with the search text come first
										Collections.sort(filteredFiles, new Comparator<File>() {
											@Override
											public int compare(File lhs, File rhs) {
												if(lhs.getName().toLowerCase(Locale.ROOT).startsWith(searchText)&&!rhs.getName().toLowerCase(Locale.ROOT).startsWith(searchText)){
													return -1;
												}else if(!lhs.getName().toLowerCase(Locale.ROOT).startsWith(searchText)&&rhs.getName().toLowerCase(Locale.ROOT).startsWith(searchText)){
													return  1;
												}else{
													return lhs.getName().compareToIgnoreCase(rhs.getName()); 
												}
											}
										});
									}catch(Exception e){
										e.printStackTrace();
									}
	
					        		//set the filtered files to list view
									adapter.clear();
									adapter.addFiles(filteredFiles);
									adapter.notifyDataSetChanged();
	
					        		
								}else{//show all files
									
									//set all the files to list view
									adapter.clear();
									// An empty search restores the full sorted list.
									adapter.addFiles(files);
									adapter.notifyDataSetChanged();
	
					        		
								}	
							}
						});
						
						//hide the progress bar
						progressBar.setVisibility(View.INVISIBLE);
						//enable the search box
						searchBox.setEnabled(true);
					}
				});
			}
		}).start();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;
		// Throws ClassCastException if the host is not a B_Main2Activity.
		this.activity = (B_Main2Activity)context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.wifi_fragment_sending_for_all, container, false);

		//extract list view
		fileListView = (ListView)view.findViewById(R.id.listView1);
		searchBox = (EditText)view.findViewById(R.id.editText1);
		progressBar = (ProgressBar)view.findViewById(R.id.progressBar1);
		
		//extract the select deselect button
		ImageButton selectDeselectButton = (ImageButton)view.findViewById(R.id.select_deselect_imageButton);
		
		//set the on click listener
		selectDeselectButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder ad = new AlertDialog.Builder(context);
				Resources res = getResources();
				String[] actions = new String[]{res.getString(R.string.select_all),
												res.getString(R.string.deselect_all),
				};
				
				ad.setItems(actions, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the index into actions, so 0 is select all and 1 is deselect
						// all.
						if(which==0){//select all
							selectAllFiles();
						}else if(which==1){//deselect all
							deselectAllFiles();
						}
					}
				});
				ad.setNegativeButton(R.string.cancel, null);
				ad.show();
			}
		});
		
		return view;
	}

	/**
	 * Redraws on return so selection changes made elsewhere while paused are shown.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if(adapter!=null){
			adapter.notifyDataSetChanged();
		}
	}
	
}
