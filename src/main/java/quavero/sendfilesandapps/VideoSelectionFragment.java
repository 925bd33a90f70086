package quavero.sendfilesandapps;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;

/**
 * Lists the device's videos from MediaStore as a grid or a detailed list. Selection is kept in two
 * places: selectedItems, which is the activity's selectedVideos list and is shared with the
 * adapters, and the activity's static selectedVideos.
 */
public class VideoSelectionFragment extends Fragment implements Refreshable{
	GridView gridView;
	ListView listView;
	EditText searchField;
	ProgressBar progressBar;
	volatile VideoGridAdapter gridAdapter;
	VideoListAdapter listAdapter;
	Context context;
	WiFi_sending_Activity activity;
	volatile ArrayList<SharedFileInfo> selectedItems;
	SharedPreferences prefs;
	boolean sortedByName = false;
	volatile ArrayList<SharedFileInfo> items;
	ArrayList<SharedFileInfo> filteredItems;
	
	//Handler for the UI thread
	Handler handler;
	
	
	//Add the file to the activity's selected video files
	private void selectFile(SharedFileInfo info)
	{
		File f = new File(info.getPath());
			
		// There is no duplicate check here. The click handler only calls this for an unchecked
		// row, and selectAll clears the list before adding.
		WiFi_sending_Activity.selectedVideos.add(f);
		updateSelectedCount();
		

	}
	
	//Set the click listeners: short click selects/deselects, long click plays the video
	private void setItemClickListeners(AbsListView adapterView){
		
		//To handle short click to select/unselect item
		adapterView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// The same listener is set on both the grid and the list, so both item layouts
				// must contain this checkbox id. The checkbox state decides whether the click
				// selects or deselects.
				CheckBox checkBox = (CheckBox) view.findViewById(R.id.grid_view_checkBox2); 

				//If the item is already selected then deselect it
				if (checkBox.isChecked())
				{
					// The position refers to the adapter being shown, which may hold the filtered
					// list, so the item is looked up through the parent.
					SharedFileInfo item = (SharedFileInfo) parent.getItemAtPosition(position);
					// Items are matched by path, not by identity, so an entry built by an earlier
					// load with the same path is removed too.
					removeItem(selectedItems,item);
					deselectFile(item);
					checkBox.setChecked(false);
				}
				else //Else select it
				{
					SharedFileInfo item = (SharedFileInfo) parent.getItemAtPosition(position);
	   				selectedItems.add(item);
	   				selectFile(item);
	   				checkBox.setChecked(true);
				}
			}
		});
		
		//To handle long click to view videos only
		adapterView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
					long id) {
				//Get the clicked item
				SharedFileInfo item = (SharedFileInfo) parent.getItemAtPosition(position);
				
				//View The Video
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.fromFile(new File(item.getPath())), "video/*");
				
				startActivity(i);
				// Returning true consumes the long click, so the short click handler does not also
				// toggle selection.
				return true;
			}
		});
	}
	
	/**
	 * Removes every entry whose path equals f's path. The iterator is used so removal during the
	 * loop does not throw ConcurrentModificationException.
	 */
	private void removeItem(ArrayList<SharedFileInfo> list,SharedFileInfo f)
	{
		Iterator<SharedFileInfo> it = list.iterator();
		while(it.hasNext())
		{
			SharedFileInfo sf = it.next();
			if (sf.getPath().equals(f.getPath()))
			{
				it.remove();
			}
		}
	}
	

	/**
	 * Counts selections across every category, not only videos. For example, 2 apps and 3 videos
	 * give the selected string followed by " (5)".
	 */
	private void updateSelectedCount() {
		int noOfSelectedFiles = WiFi_sending_Activity.selectedApps.size()
				+ WiFi_sending_Activity.selectedImages.size() + WiFi_sending_Activity.selectedVideos.size()
				+ WiFi_sending_Activity.selectedMusic.size() + WiFi_sending_Activity.selectedFiles.size();
		String selectedText = getResources().getString(R.string.selected)
						+ " (" + Integer.toString(noOfSelectedFiles) + ")";
				
		//Update the text
		activity.selectedButton.setText(selectedText);
	}
	
	//Remove the file from the activity's selected video files
	private void deselectFile(SharedFileInfo info)
	{
		
		//Get the file object
		File f = new File(info.getPath());
		
		// File.equals compares paths, so a new File built from the same path removes the entry
		// added by selectFile. Only the first match is removed.
		WiFi_sending_Activity.selectedVideos.remove(f);
				
		updateSelectedCount();
	}
	/**
	 * Does nothing if the items are already sorted by name. The search text is cleared first so
	 * the adapter is refilled with the whole sorted list, not with a stale filter result.
	 */
	private void sortByName() {

		if (sortedByName == false) {

			try {
			if (searchField.getText().toString().length() > 0)
				searchField.setText("");
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			Collections.sort(items, new Comparator<SharedFileInfo>() {

				public int compareNames(SharedFileInfo lhs,
						SharedFileInfo rhs) {
					
					return lhs.getName().compareToIgnoreCase(rhs.getName());
				}

				@Override
				public int compare(SharedFileInfo lhs,
						SharedFileInfo rhs) {
					
					return compareNames(lhs, rhs);
				}
			});
			
			//Update the adapter
			if (listView.getVisibility() == View.VISIBLE && listAdapter != null)
			{
				listAdapter.clear();
				listAdapter.addItems(items);
				listAdapter.notifyDataSetChanged();
			}
			else if (gridAdapter != null)
			{
				gridAdapter.clear();
				// The grid shows names only in name order.
				gridAdapter.showName = true;
				gridAdapter.addItems(items);
				gridAdapter.notifyDataSetChanged();
			}

			sortedByName = true;
		}
	}

	/**
	 * Sorts newest first, because rhs is compared to lhs. Does nothing if the items are already in
	 * date order.
	 */
	private void sortByDate() {

		if (sortedByName == true) {

			try {
			if (searchField.getText().toString().length() > 0)
				searchField.setText("");
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			Collections.sort(items, new Comparator<SharedFileInfo>() {

				public int compareDates(SharedFileInfo lhs,SharedFileInfo rhs) {
					
					// Comparing boxed Longs avoids the overflow a subtraction of two longs could
					// cause.
					return ((Long) rhs.getDateAdded())
							.compareTo(((Long) lhs.getDateAdded()));
					
				}

				@Override
				public int compare(SharedFileInfo lhs,SharedFileInfo rhs) {
					
					return compareDates(lhs, rhs);
				}
			});

			//Update the adapter
			if (listView.getVisibility() == View.VISIBLE && listAdapter != null)
			{
				listAdapter.clear();
				listAdapter.addItems(items);
				listAdapter.notifyDataSetChanged();
			}
			else if (gridAdapter != null)
			{
				gridAdapter.clear();
				gridAdapter.showName = false;
				gridAdapter.addItems(items);
				gridAdapter.notifyDataSetChanged();
			}

			sortedByName = false;
		}

	}
	
	/**
	 * Selects the whole items list, including videos hidden by the current search filter.
	 */
	private void selectAll()
	{
		WiFi_sending_Activity.selectedVideos.clear();
		
		for(SharedFileInfo f:items)
		{
			File file = new File(f.getPath());
			WiFi_sending_Activity.selectedVideos.add(file);
		}
			
		//Replace the current list with a new copy
		selectedItems.clear();
		// The list is refilled in place rather than replaced, because the activity and the
		// adapters hold this same list object.
		selectedItems.addAll(items);
		updateSelectedCount();

		//Refresh the gridview
		if (gridAdapter != null)
				gridAdapter.notifyDataSetChanged();
		
		if (listAdapter != null)
			listAdapter.notifyDataSetChanged();
	}
	
	private void deselectAll()
	{
		WiFi_sending_Activity.selectedVideos.clear();			
		
		updateSelectedCount();
		
		//Clear selected items
		selectedItems.clear();
		
		//Refresh the gridview
				if (gridAdapter != null)
						gridAdapter.notifyDataSetChanged();
				
				if (listAdapter != null)
					listAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Acts only when the grid is visible. The grid adapter is emptied and its workers are stopped
	 * so thumbnails are not loaded for a hidden view.
	 */
	private void showListView()
	{
		//Switch from grid view to list view
		if (gridView.getVisibility() == View.VISIBLE)
		{
			//Hide the grid view
			gridView.setVisibility(View.INVISIBLE);
			
			//Remove adapter to set it to null
			gridView.setAdapter(null);
			
			//Remove items from the adapter which is now not in use
			if (gridAdapter != null)
			{
				gridAdapter.clear();
				
				//Stop its workers and threads
				gridAdapter.stopWorkers();
				gridAdapter.clearTasks();
			}
			
			if (listAdapter == null)
			{
				// The adapter gets a copy of items, so clearing the adapter later does not empty
				// items itself.
				listAdapter = new VideoListAdapter(context, R.layout.custum_list_item_images, new ArrayList<SharedFileInfo>(items), selectedItems);
			}
			else
			{
				//Clear the adapter
				listAdapter.clear();
				
				//Add the items
				listAdapter.addItems(items);
			}
			
			//Update the listview
			listView.setAdapter(listAdapter);
			
			//Start loading image thumbnails
			listAdapter.startWorkers();
			
			//Show the listview
			listView.setVisibility(View.VISIBLE);
			
			// Records the mode so the next load opens in the same view.
			activity.showVideosAsGrid = false;
		}

	}
	
	private void showGridView()
	{
		//Switch from list view to grid view
		if (listView.getVisibility() == View.VISIBLE)
		{
			//Hide the list view
			listView.setVisibility(View.INVISIBLE);
			
			//Remove adapter to set it to null
			listView.setAdapter(null);
			
			//Remove items from the adapter which is now not in use
			if (listAdapter != null)
			{
				listAdapter.clear();
				
				//Stop its workers and threads
				listAdapter.stopWorkers();
				listAdapter.clearTasks();
			}
			
			if (gridAdapter == null)
			{
				gridAdapter = new VideoGridAdapter(context, R.layout.grid_view_item, new ArrayList<SharedFileInfo>(items), selectedItems, activity.sortVideosByName);
			}
			else
			{
				// Clear the adapter
				gridAdapter.clear();
				// A reused grid takes the current order's name flag, as a new one does.
				gridAdapter.showName = activity.sortVideosByName;
				
				//Add the items
				gridAdapter.addItems(items);
			}
			
			//Update the gridview
			gridView.setAdapter(gridAdapter);
			
			//Start loading image thumbnails
			gridAdapter.startWorkers();
			
			//Show the grid view
			gridView.setVisibility(View.VISIBLE);
			
			activity.showVideosAsGrid = true;
		}
	}
	

	/**
	 * Only non-empty adapters are refreshed, and their thumbnail workers restarted.
	 */
	@Override
	public void refresh() {
		
		if (gridAdapter != null && !gridAdapter.isEmpty())
		{
			//Notify the adapter to reload the thumbnails for new items
			gridAdapter.notifyDataSetChanged();
			
			//Restart the workers
			gridAdapter.startWorkers();
		}
		
		if (listAdapter != null && !listAdapter.isEmpty())
		{
			//Notify the adapter to reload the thumbnails for new items
			listAdapter.notifyDataSetChanged();
			
			//Restart the workers
			listAdapter.startWorkers();
		}
	}
	/**
	 * Loads the video list on a background thread and builds the adapters on the UI thread. The
	 * search field stays disabled until loading ends, so filtering never runs over a half-filled
	 * list.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		items = new ArrayList<>();
		filteredItems = new ArrayList<>();
		
		//Get the prefs
		PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		
		//Disable the search field while loading the videos
		searchField.setEnabled(false);
		
		//Create a handler for the main thread
		handler = new Handler();
		
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {

				//Get the content resolver from the context
				ContentResolver cr = context.getContentResolver();
				ArrayList<SharedFileInfo> loadedItems = new ArrayList<>();

				//Get the uri of the items
				Uri uri = android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				
				//Select the fields that needs to be retrieved
				String[] projection = {android.provider.MediaStore.Video.Media.DISPLAY_NAME,android.provider.MediaStore.Video.Media.SIZE,android.provider.MediaStore.Video.Media.DATA,MediaStore.Video.Media.DATE_ADDED};

				//Start the query
				Cursor cur = cr.query(uri, projection, null, null, MediaStore.Video.Media.DISPLAY_NAME);
				
				//Check if we got any results
				if (cur != null) {

					//Get the field indexes in the result
					int nameColumn = cur.getColumnIndex(android.provider.MediaStore.Video.Media.DISPLAY_NAME);
					int sizeColumn = cur.getColumnIndex(android.provider.MediaStore.Video.Media.SIZE);
					int pathColumn = cur.getColumnIndex(android.provider.MediaStore.Video.Media.DATA);
					int dateColumn = cur.getColumnIndex(MediaStore.Video.Media.DATE_ADDED);
					
					//Read every row of the result
					while (cur.moveToNext()) {
						
						//Get data about the file
						String name = cur.getString(nameColumn);
						
						//If I didn't get the display name column of the video then use file name if it exists instead
						if (name == null)
						{
							// The name is never left null, because the sorting and filtering call
							// methods on it. It stays empty when the file is missing.
							name = "";
							
							File f = new File(cur.getString(pathColumn));
							
							if (f.exists())
								name =f.getName();
						}
						long size = cur.getLong(sizeColumn);
						String path = cur.getString(pathColumn);
						// MediaStore's DATE_ADDED is in seconds since the epoch, not milliseconds.
						long date = cur.getLong(dateColumn);
						
						//Create an item for the video
						SharedFileInfo file = new SharedFileInfo(name, size, path,date);
						
						loadedItems.add(file);
					}
					
					//Close the cursor and release its resources
					cur.close();
					
				}
			
				//Sort the files
				if (activity.sortVideosByName == true)
				{
					//Sort the list
					Collections.sort(loadedItems,new Comparator<SharedFileInfo>() {

							@Override
							public int compare(SharedFileInfo lhs,SharedFileInfo rhs) {
								
								return lhs.getName().compareToIgnoreCase(rhs.getName());
							}
					});
							
							sortedByName = true;
				}
				else
				{
					//Sort the list
					Collections.sort(loadedItems,new Comparator<SharedFileInfo>() {

							@Override
							public int compare(SharedFileInfo lhs,SharedFileInfo rhs) {

								return ((Long)rhs.getDateAdded()).compareTo((Long)lhs.getDateAdded());
								
							}
					});

								sortedByName = false;
				}
				
				// Handed over whole, so the UI thread sees either the empty list or the loaded one.
				items = loadedItems;
				
				// Views and adapters may only be touched on the main thread.
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						
						//Create a new gridView adapter
							
						if (activity.showVideosAsGrid)
						{

							if (gridAdapter ==  null)
							{
							gridAdapter = new VideoGridAdapter(context, R.layout.grid_view_item, new ArrayList<SharedFileInfo>(items), selectedItems, activity.sortVideosByName);
							}
							else
							{
								// Clear the adapter
								gridAdapter.clear();
								
								//Add the items
								gridAdapter.addItems(items);
							}
							
							//Update the gridview
							gridView.setAdapter(gridAdapter);
							
							//Start loading image thumbnails
							gridAdapter.startWorkers();
							
							//Hide the ListView
							listView.setVisibility(View.INVISIBLE);
							
							//Show the gridView
							gridView.setVisibility(View.VISIBLE);
						}
						else
						{
							if (listAdapter == null)
							{
								listAdapter = new VideoListAdapter(context, R.layout.custum_list_item_images, new ArrayList<SharedFileInfo>(items), selectedItems);
							}
							else
							{
								//Clear the adapter
								listAdapter.clear();
								
								//Add the items
								listAdapter.addItems(items);
							}
							
							//Update the listview
							listView.setAdapter(listAdapter);
							
							//Start loading image thumbnails
							listAdapter.startWorkers();
							
							//Hide the gridView
							gridView.setVisibility(View.INVISIBLE);
							
							//Show the listview
							listView.setVisibility(View.VISIBLE);
						}
						
						//Add the on click listener to gridView
						setItemClickListeners(gridView);
						
						//Add the on click listener to listView
						setItemClickListeners(listView);
						
						//Add text change listener to EditText in order to filter items while typing
						searchField.addTextChangedListener(new TextWatcher() {
							
							@Override
							public void onTextChanged(CharSequence s, int start, int before, int count) {
								
							}
							
							@Override
							public void beforeTextChanged(CharSequence s, int start, int count, int after) {
								
							}

							@Override
							public void afterTextChanged(Editable s) {
								
								//Filter items and recreate or show them in the adapter
								filteredItems.clear();
								
								// Lowercasing with Locale.ROOT keeps matching independent of the
								// device language.
								String searchText = s.toString().toLowerCase(Locale.ROOT);
								
								if (searchText.length() > 0)
								{
									
									// The filter always runs over the full items list, not over
									// the adapter's current contents.
									for(SharedFileInfo item:items)
									{
										if (item.getName().toLowerCase(Locale.ROOT).contains(searchText))
										{
											filteredItems.add(item);
										}
									}

									
									try {
									//Sort the items by starting name
									Collections.sort(filteredItems, new Comparator<SharedFileInfo>() {

										
										// Names starting with the search text come first, then the
										// rest in alphabetical order. For example, for "ca",
										// "cat.mp4" sorts before "big cat.mp4".
										public int compareByPrefix(SharedFileInfo lhs,SharedFileInfo rhs) {
											
											if (lhs.getName().toLowerCase(Locale.ROOT).startsWith(searchText) && !rhs.getName().toLowerCase(Locale.ROOT).startsWith(searchText))
											{
												return -1;
											}
											else if (!lhs.getName().toLowerCase(Locale.ROOT).startsWith(searchText) && rhs.getName().toLowerCase(Locale.ROOT).startsWith(searchText))
											{
												return 1;
											}
											else
												return lhs.getName().compareToIgnoreCase(rhs.getName());
											
										}
										
										@Override
										public int compare(SharedFileInfo lhs,
												SharedFileInfo rhs) {
											
											return compareByPrefix(lhs, rhs);
										}
									});
									}catch(Exception e)
									{
										e.printStackTrace();
									}
									
									// The filtered result goes to the grid only while the grid is
									// visible; otherwise it goes to the list.
									if (gridAdapter != null && gridView.getVisibility() == View.VISIBLE)
									{
										gridAdapter.clear();
										gridAdapter.addItems(filteredItems);
										gridAdapter.notifyDataSetChanged();
									}
									else if (listAdapter != null)
									{
										listAdapter.clear();
										listAdapter.addItems(filteredItems);
										listAdapter.notifyDataSetChanged();
									}

								}
								else //Show all items because there is no filter
								{
									// Empty text restores every item in the current sort order.
									if (gridAdapter != null && gridView.getVisibility() == View.VISIBLE)
									{
										gridAdapter.clear();
										gridAdapter.addItems(items);
										gridAdapter.notifyDataSetChanged();
									}
									else if (listAdapter != null)
									{
										listAdapter.clear();
										listAdapter.addItems(items);
										listAdapter.notifyDataSetChanged();
									}
								}
								
							}
						});
			
						//Show that we have finished loading the videos
						progressBar.setVisibility(View.INVISIBLE);
							
						//Enable the search view
						searchField.setEnabled(true);

					}
				});
				
			}
		});
			
		
		thread.start();
		
	}
	
	
	
	/**
	 * The host must be WiFi_sending_Activity, or the cast throws ClassCastException. Sharing its
	 * videoEntries list keeps the selection when the fragment is recreated.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		
		this.context = context;
		activity = (WiFi_sending_Activity) context;
		selectedItems = activity.videoEntries;
		
		//Get the prefs
		prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.wifi_fragment_videos_grid_list_view, container, false);

		// Get the GridView
		gridView = (GridView) view.findViewById(R.id.gridView);
		
		// Get the search field
		searchField = (EditText) view.findViewById(R.id.editText);
		
		// Get the progress bar
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);

		// Get the listView
		listView = (ListView) view.findViewById(R.id.listView);
		
		//Get the sort image button
		ImageButton sortImageButton = (ImageButton) view.findViewById(R.id.sort_imageButton);
		sortImageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				//Create an alert dialog for sorting options
				AlertDialog.Builder adb = new AlertDialog.Builder(context);
				
				//Create an array of the options
				String[] sortOptions = new String[] {getResources().getString(R.string.sort_by_name),getResources().getString(R.string.sort_by_date),getResources().getString(R.string.select_all_videos)
						,getResources().getString(R.string.deselect_all_videos),getResources().getString(R.string.details_list),getResources().getString(R.string.grid_view)};
				
			
				// The indices follow the order of sortOptions, from 0 (by name) to 5 (grid).
				// Reordering the array means changing these branches too.
				adb.setItems(sortOptions, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
							if (which == 0) //Sort by name option
							{
								sortByName();
								activity.sortVideosByName = true;
							}
							else if (which == 1) //Sort by date option
							{
								sortByDate();
								activity.sortVideosByName = false;
							}
							else if (which == 2) //Select all videos
							{
								selectAll();
							}
							else if (which == 3) //Deselect all videos
							{
								deselectAll();
							}
							else if (which == 4) //Switch to detailed list view
							{
								showListView();
								
								//Save preference
								
								SharedPreferences.Editor se = prefs.edit();
								// Stores the view mode in the default preferences under this key.
								se.putBoolean(getResources().getString(R.string.SHOW_VIDEOS_AS_GRID_VIEW_PREF_KEY), false);
								se.apply();
							}
							else if (which == 5) //Go back to to grid view
							{
								showGridView();
								
								//Save preference
								
								SharedPreferences.Editor se = prefs.edit();
								se.putBoolean(getResources().getString(R.string.SHOW_VIDEOS_AS_GRID_VIEW_PREF_KEY), true);
								se.apply();
							}
					}
				});
				
				//Show the alert dialog
				adb.show();
			}
		});
		return view;

	}

	
	/**
	 * Thumbnail workers are stopped while paused and restarted in onResume.
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		//Stop workers and threads
		if (gridAdapter != null)
			gridAdapter.stopWorkers();
		
		if (listAdapter != null)
			listAdapter.stopWorkers();
	}
	
	@Override
	public void onResume() {
		super.onResume();

		//Reload the content if the activity flagged a change
		if (gridAdapter != null && !gridAdapter.isEmpty())
		{
			// The flag is cleared here, so the list adapter below only sees it when the grid
			// adapter is null or empty.
			if (activity.sendChosen)
			{
				gridAdapter.notifyDataSetChanged();
				activity.sendChosen = false;
			}
			
			//Begin or resume the workers
			gridAdapter.startWorkers();
		}
		
		if (listAdapter != null && !listAdapter.isEmpty())
		{
			if (activity.sendChosen)
			{
				listAdapter.notifyDataSetChanged();
				activity.sendChosen = false;
			}
			
			//Begin or resume the workers
			listAdapter.startWorkers();
		}
	}
	

}
