/*
 * Lists the videos the media store reports, either as a thumbnail grid or as a detail list, with
 * search, two sort orders, select/deselect all and sharing. A background thread started in
 * onActivityCreated reads name, size, path and date added, sorts them in the order held in
 * activity.sortVideosByName, and publishes the list in one assignment. The UI thread then builds
 * the adapter for the layout chosen by activity.videosAsGridView, attaches listeners to both views
 * and enables search. Only one of gridView and listView is visible at a time; sorting, search and
 * the view switch each refill the visible adapter from videos. Selection is the activity's own
 * selectedVideos list.
 */
package quavero.sendfilesandapps;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;

public class VideoFilesFragment extends Fragment{

	/**
	 * Full loaded list in its current sort order. The loader thread assigns it once filled and
	 * sorted, before any adapter exists, and sorting and search always rebuild the views from it.
	 */
	volatile ArrayList<SharedFileInfo> videos;
	/**
	 * Scratch list reused by each search: cleared, refilled with the matches, sorted, then handed
	 * to the visible adapter.
	 */
	ArrayList<SharedFileInfo> filteredVideos;
	/**
	 * Assigned in onAttach to the very list the activity holds, so selections made here are seen
	 * there.
	 */
	volatile ArrayList<SharedFileInfo> selectedVideos;
	
	GridView gridView;
	volatile VideoGridAdapter gridAdapter;
	
	ListView listView;
	/**
	 * Created the first time the list is shown and reused after each later switch.
	 */
	VideoListAdapter listAdapter;
	
	/**
	 * Tracks the current order of videos. sortByName and sortByDate return at once when the list
	 * is already in their order.
	 */
	boolean sortedByName = false;
	/**
	 * Stores whether videos are shown as a grid or a list.
	 */
	SharedPreferences preferences;
	Handler handler;
	
	//views
	EditText searchBox;
	ProgressBar progressBar;
	
	//activity
	B_Main2Activity activity;
	Context context;
	
	/**
	 * Fragments need a public no-argument constructor so the framework can re-create them.
	 */
	public VideoFilesFragment(){
		
	}
	
	private void onSelectionAdded(){
		notifyActivitySelection();
	}
	
	/**
	 * Takes AbsListView so the same listeners serve both the grid and the list. Both item layouts
	 * must therefore contain R.id.grid_view_checkBox2, because the tapped row is searched for it.
	 */
	private void setItemListeners(AbsListView listView){
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				CheckBox checkBox = (CheckBox)view.findViewById(R.id.grid_view_checkBox2);

				if(checkBox.isChecked()){//deselect	
					SharedFileInfo video = (SharedFileInfo)parent.getItemAtPosition(position);
					// Deselection matches by path, so an entry created from a different
					// SharedFileInfo object for the same file is still removed.
					removeMatchingVideo(selectedVideos, video);
					onSelectionRemoved();
					checkBox.setChecked(false);
				}else{//select
					SharedFileInfo video = (SharedFileInfo)parent.getItemAtPosition(position);
					selectedVideos.add(video);
					onSelectionAdded();
					checkBox.setChecked(true);
				}
			}
		});
		
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) {
				// Opens the video in an external player with the generic video type. Returning
				// true stops the tap from also toggling selection.
				SharedFileInfo video = (SharedFileInfo)parent.getItemAtPosition(position);
				File f = new File(video.getPath());
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW);

				intent.setDataAndType(Uri.fromFile(f), "video/*");
				startActivity(intent);

				return true;
			}
		});
	}
	
	/**
	 * Removes every entry with the same path; for example, if the path appears twice, both are
	 * removed. The iterator's remove avoids a ConcurrentModificationException while the loop is
	 * running.
	 */
	private void removeMatchingVideo(ArrayList<SharedFileInfo> list, SharedFileInfo video){
		Iterator<SharedFileInfo> itr = list.iterator();

		//iterate through the list
		while(itr.hasNext()){
			SharedFileInfo file = itr.next();
			if(file.getPath().equals(video.getPath())){
				itr.remove();//remove the file object
			}
		}
	}
	
	private void onSelectionRemoved(){
		notifyActivitySelection();
	}
	
	private void notifyActivitySelection(){
		activity.updateShareCount();
	}
	
	/**
	 * Clearing the search first fires afterTextChanged, which refills the adapter with the full
	 * list. The sort and refill below then replace it in the new order.
	 */
	private void sortByName(){
		if(sortedByName==false){
			
			//clear the search box
			try{
				if(searchBox.getText().toString().length()>0){
					searchBox.setText("");
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			
			//sort the videos
			Collections.sort(videos, new Comparator<SharedFileInfo>() {

				@Override
				public int compare(SharedFileInfo lhs, SharedFileInfo rhs) {
					return lhs.getName().compareToIgnoreCase(rhs.getName());
				}
			});
			
			// The list is refilled if it is showing; otherwise the grid is. The grid shows names
			// under name order.
			if(listView.getVisibility()==View.VISIBLE&&listAdapter!=null){
				listAdapter.clear();
				listAdapter.addItems(videos);
				listAdapter.notifyDataSetChanged();
			}else if(gridAdapter!=null){
				gridAdapter.clear();
				gridAdapter.showName = true;
				gridAdapter.addItems(videos);
				gridAdapter.notifyDataSetChanged();
			}
			
			sortedByName = true;
		}
	}
	
	/**
	 * Sorts newest first: rhs is compared to lhs. For dates 100 and 200, the video added at 200
	 * comes first.
	 */
	private void sortByDate(){
		if(sortedByName == true){
			
			//clear the search box
			try{
				if(searchBox.getText().toString().length()>0){
					searchBox.setText("");
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			
			//sort the videos
			Collections.sort(videos, new Comparator<SharedFileInfo>() {

				@Override
				public int compare(SharedFileInfo lhs, SharedFileInfo rhs) {
					return Long.valueOf(rhs.getDateAdded()).compareTo(lhs.getDateAdded());
				}
			});
			
			if(listView.getVisibility()==View.VISIBLE&&listAdapter!=null){
				listAdapter.clear();
				listAdapter.addItems(videos);
				listAdapter.notifyDataSetChanged();
			}else if(gridAdapter!=null){
				gridAdapter.clear();
				// In date order, the grid hides names under thumbnails.
				gridAdapter.showName = false;
				gridAdapter.addItems(videos);
				gridAdapter.notifyDataSetChanged();
			}
			
			sortedByName = false;
		}
	}
	
	/**
	 * Clearing before addAll avoids duplicates. Every loaded video is selected, not only those a
	 * search shows. Both adapters are refreshed because either may exist.
	 */
	private void selectAllVideos(){
		selectedVideos.clear();
		selectedVideos.addAll(videos);
		notifyActivitySelection();
		if(gridAdapter != null){
			gridAdapter.notifyDataSetChanged();
		}
		if(listAdapter != null){
			listAdapter.notifyDataSetChanged();
		}
	}
	
	private void deselectAllVideos(){
		selectedVideos.clear();
		notifyActivitySelection();
		if(gridAdapter != null){
			gridAdapter.notifyDataSetChanged();
		}
		if(listAdapter != null){
			listAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Acts only while the grid is showing. The grid adapter is detached and emptied, its workers
	 * are stopped and its pending tasks dropped. The list then gets the full videos list, and any
	 * search text is not reapplied.
	 */
	private void showListView(){
		
		if(gridView.getVisibility()==View.VISIBLE){//check for grid view visibility
			gridView.setVisibility(View.INVISIBLE);
			gridView.setAdapter(null);
			if(gridAdapter!=null){
				gridAdapter.clear();
				gridAdapter.stopWorkers();
				gridAdapter.clearTasks();
			}
						
			//create a new list adapter
			if(listAdapter==null){
				listAdapter = new VideoListAdapter(context, R.layout.custum_list_item_images, new ArrayList<SharedFileInfo>(videos), selectedVideos);
			}else{
				listAdapter.clear();
				listAdapter.addItems(videos);
			}
			listView.setAdapter(listAdapter);
			listAdapter.startWorkers();
			
			listView.setVisibility(View.VISIBLE);
			// A later load reads this to pick the layout.
			activity.videosAsGridView = false;
		}
		
	}
	
	/**
	 * Mirror of showListView: acts only while the list is showing, shuts down the list adapter and
	 * fills the grid with the full list.
	 */
	private void showGridView(){
		
		if(listView.getVisibility()==View.VISIBLE){//check for list view visibility
			listView.setVisibility(View.INVISIBLE);
			listView.setAdapter(null);
			if(listAdapter!=null){
				listAdapter.clear();
				listAdapter.stopWorkers();
				listAdapter.clearTasks();
			}
						
			//create a new grid adapter
			if(gridAdapter==null){
				gridAdapter = new VideoGridAdapter(context, R.layout.grid_view_item, new ArrayList<SharedFileInfo>(videos), selectedVideos,activity.sortVideosByName);
			}else{
				gridAdapter.clear();
				// A reused grid takes the current order's name flag, as a new one does.
				gridAdapter.showName = activity.sortVideosByName;
				gridAdapter.addItems(videos);
			}
			gridView.setAdapter(gridAdapter);
			gridAdapter.startWorkers();
			
			gridView.setVisibility(View.VISIBLE);
			activity.videosAsGridView = true;
		}
	}
	
	/**
	 * Builds a file URI for each selected video and clears the selection before opening the
	 * chooser. updateShareCount then reports the emptied selection. With nothing selected, only a
	 * toast is shown.
	 */
	private void shareSelectedVideos(){
		
		if(selectedVideos.size()>0){
				ArrayList<Uri>videoUris = new ArrayList<Uri>();
				
				//add uris to list
				for(SharedFileInfo video: selectedVideos){
					videoUris.add(Uri.fromFile(new File(video.getPath())));
				}
				
				selectedVideos.clear();
			Intent sendIntent = new Intent();
				 sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
				 sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, videoUris);
				 sendIntent.setType("video/*");
				 // Grants the receiving app read access to the shared URIs.
				 sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				 startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_via)));
				 
				 //update share count
				 activity.updateShareCount();
		}else{
			Toast.makeText(context, R.string.no_selected_videos, Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		//initialize the videos
		videos = new ArrayList<SharedFileInfo>();
		filteredVideos = new ArrayList<SharedFileInfo>();

		//get the preference manager
		PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		
		//disable the search box
		searchBox.setEnabled(false);
		
		//handler
		handler = new Handler();
		
		//load the videos
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				// Runs off the UI thread, so the media store query does not block the screen.
				ContentResolver cr = context.getContentResolver();
				ArrayList<SharedFileInfo> loadedVideos = new ArrayList<SharedFileInfo>();

				String[] projection = {
						MediaStore.Video.VideoColumns.DISPLAY_NAME,
						MediaStore.Video.VideoColumns.SIZE,
						MediaStore.Video.VideoColumns.DATA,
						MediaStore.Video.VideoColumns.DATE_ADDED,
				};
				
				String order = MediaStore.Video.VideoColumns.DISPLAY_NAME;

				Uri videosUri = android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				
				// The query's DISPLAY_NAME order is replaced by the sort below.
				Cursor cursor = cr.query(videosUri, projection, null,null, order);

				if(cursor!=null){

					int indexName = cursor.getColumnIndex(MediaStore.Video.VideoColumns.DISPLAY_NAME);
					int indexSize = cursor.getColumnIndex(MediaStore.Video.VideoColumns.SIZE);
					int indexPath = cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA);
					int indexDateAdded = cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATE_ADDED);

					//handle names of the videos
					while(cursor.moveToNext()){
						
						String name = cursor.getString(indexName);
						
						// A null display name falls back to the file name, or to "" if the file is
						// gone. This keeps getName non-null for sorting and search.
						if(name==null){//check for null
							name = "";
							File file = new File(cursor.getString(indexPath));
							if(file.exists()){
								name = file.getName();
							}
						}
						
						loadedVideos.add(new SharedFileInfo(name,cursor.getLong(indexSize),cursor.getString(indexPath),cursor.getLong(indexDateAdded)));
					}
					cursor.close();
				}
				
				// activity.sortVideosByName picks the initial order with the same comparators as
				// sortByName and sortByDate. sortedByName must be set to match, or the next sort
				// request may be skipped.
				if(activity.sortVideosByName){
					//sort the videos
					Collections.sort(loadedVideos, new Comparator<SharedFileInfo>() {

						@Override
						public int compare(SharedFileInfo lhs, SharedFileInfo rhs) {
							return lhs.getName().compareToIgnoreCase(rhs.getName());
						}
					});
					sortedByName = true;
				}else{
					//sort the videos
					Collections.sort(loadedVideos, new Comparator<SharedFileInfo>() {

						@Override
						public int compare(SharedFileInfo lhs, SharedFileInfo rhs) {
							return Long.valueOf(rhs.getDateAdded()).compareTo(lhs.getDateAdded());
						}
					});
					sortedByName = false;
				}
				
				// Handed over whole, so the UI thread sees either the empty list or the loaded one.
				videos = loadedVideos;
				
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// Each adapter gets its own copy of videos, so clearing it never empties
						// the full list.
						if(activity.videosAsGridView){
							//create the grid adapter
							if(gridAdapter==null){
								gridAdapter = new VideoGridAdapter(context, R.layout.grid_view_item, new ArrayList<SharedFileInfo>(videos), selectedVideos,activity.sortVideosByName);
							}else{
								gridAdapter.clear();
								gridAdapter.addItems(videos);
							}
							gridView.setAdapter(gridAdapter);
							gridAdapter.startWorkers();
							
							listView.setVisibility(View.INVISIBLE);
							gridView.setVisibility(View.VISIBLE);
							
						}else{
							//create the list adapter
							if(listAdapter==null){
								listAdapter = new VideoListAdapter(context, R.layout.custum_list_item_images, new ArrayList<SharedFileInfo>(videos), selectedVideos);
							}else{
								listAdapter.clear();
								listAdapter.addItems(videos);
							}
							listView.setAdapter(listAdapter);
							listAdapter.startWorkers();
							
							gridView.setVisibility(View.INVISIBLE);
							listView.setVisibility(View.VISIBLE);
						}
						
						//set the grid view and list view listeners
						setItemListeners(gridView);
						setItemListeners(listView);
						
						//add search functionality
						searchBox.addTextChangedListener(new TextWatcher() {

							@Override
							public void onTextChanged(CharSequence s, int start, int before, int count) {
								
							}

							@Override
							public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

							@Override
							public void afterTextChanged(Editable s) {
								filteredVideos.clear();
								final String searchText = s.toString().toLowerCase(Locale.ROOT);
								 
					        	if(searchText.length()>0){//search for matching file names
					        		
					        		//get the matching files
					        		for(SharedFileInfo video: videos){
					        			if(video.getName().toLowerCase(Locale.ROOT).contains(searchText)){
					        				filteredVideos.add(video);
					        			}
					        		}
					        		
									try{
										//sort the files in the filtered list to make the items that start with the search text come first
										Collections.sort(filteredVideos, new Comparator<SharedFileInfo>() {
	
											@Override
											public int compare(SharedFileInfo lhs, SharedFileInfo rhs) {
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
					        		
					        		//set the filtered files to list/grid view
					        		if(gridAdapter!=null&&gridView.getVisibility()==View.VISIBLE){//set the filtered files to grid view
										gridAdapter.clear();
										gridAdapter.addItems(filteredVideos);
										gridAdapter.notifyDataSetChanged();
					        		}else if(listAdapter!=null){//set the filtered files to list view
										listAdapter.clear();
										listAdapter.addItems(filteredVideos);
										listAdapter.notifyDataSetChanged();
					        		}
					        		
								}else{//show the original files
									
									if(gridAdapter!=null&&gridView.getVisibility()==View.VISIBLE){//set all the videos to the grid view
										gridAdapter.clear();
										gridAdapter.addItems(videos);
										gridAdapter.notifyDataSetChanged();
									}else if(listAdapter!=null){//set all the videos to the list view
										listAdapter.clear();
										listAdapter.addItems(videos);
										listAdapter.notifyDataSetChanged();
									}
					        		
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
		this.activity = (B_Main2Activity)context;
		this.selectedVideos = this.activity.selectedVideos;
		// The application context keeps the preferences tied to the app rather than to this
		// activity.
		preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.wifi_fragment_videos_grid_list_view, container, false);
		
		//extract views
		gridView = (GridView)view.findViewById(R.id.gridView);
		searchBox = (EditText)view.findViewById(R.id.editText);
		progressBar = (ProgressBar)view.findViewById(R.id.progressBar1);
		listView = (ListView)view.findViewById(R.id.listView);
		
		//extract sort button
		ImageButton sort = (ImageButton)view.findViewById(R.id.sort_imageButton);

		sort.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder ad = new AlertDialog.Builder(context);
				Resources res = getResources();
				String[] actions = new String[]{
						res.getString(R.string.share_selected_videos),
						res.getString(R.string.sort_by_name),
						res.getString(R.string.sort_by_date),
						res.getString(R.string.select_all_videos),
						res.getString(R.string.deselect_all_videos),
						res.getString(R.string.details_list),
						res.getString(R.string.grid_view),
						};
				
				ad.setItems(actions, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the index into actions, in the order they are listed above.
						if(which==0){//check for share selected videos
							shareSelectedVideos();
						}else if(which==1){//check for sort by name
							sortByName();
							// sortVideosByName follows the chosen sort order, and the next load
							// reads it to pick the initial sort.
							activity.sortVideosByName = true;
						}else if(which==2){//check for sort by date
							sortByDate();
							activity.sortVideosByName = false;
						}else if(which==3){//check for select all 
							selectAllVideos();
						}else if(which==4){//check for deselect all
							deselectAllVideos();
						}else if(which==5){//check for listview
							showListView();
							
							//update the preference
							SharedPreferences.Editor editor = preferences.edit();
							// false here means videos open in list form next time.
							editor.putBoolean(getResources().getString(R.string.SHOW_VIDEOS_AS_GRID_VIEW_PREF_KEY), false);
							editor.apply();
						}else if(which==6){//check for grid view
							showGridView();
							
							//update the preference
							SharedPreferences.Editor editor = preferences.edit();
							editor.putBoolean(getResources().getString(R.string.SHOW_VIDEOS_AS_GRID_VIEW_PREF_KEY), true);
							editor.apply();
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
	 * Stops the adapters' workers and drops queued tasks while the fragment is not in front.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if(gridAdapter!=null){
			gridAdapter.stopWorkers();
			gridAdapter.clearTasks();
		}	
		if(listAdapter!=null){
			listAdapter.stopWorkers();
			listAdapter.clearTasks();
		}
	}

	/**
	 * Restarts only adapters that hold items. A hidden adapter emptied by a view switch stays
	 * stopped.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if(gridAdapter!=null&&!gridAdapter.isEmpty()){
			gridAdapter.notifyDataSetChanged();
			gridAdapter.startWorkers();
		}
		if(listAdapter!=null&&!listAdapter.isEmpty()){
			listAdapter.notifyDataSetChanged();
			listAdapter.startWorkers();
		}
	}
	
}
