/*
 * Builds a searchable list of audio files and keeps two selections in step: selectedItems, shared
 * with the host activity, and the activity's static selectedMusic file list. onActivityCreated
 * queries MediaStore on a worker thread, sorts the result by name, then on the UI thread creates
 * the adapter and attaches the click, long-click and search listeners. onResume calls loadAudio on
 * a new thread when the show-system-audio preference has changed, refilling the existing adapter.
 * Every change to either selection ends in updateSelectedCount, which rewrites the activity's
 * count button from all five static selection lists.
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
import android.provider.MediaStore.Audio;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.CheckBox;
import android.widget.EditText;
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
 * Lists audio files from MediaStore: external storage always, internal storage only when the
 * show-system-audio preference is on. Checked items go to selectedItems (the host activity's list)
 * and WiFi_sending_Activity.selectedMusic.
 */
public class AudioSelectionFragment extends Fragment implements Refreshable{
	/**
	 * Set in onAttach and used by the loader threads for the content resolver, so it must be set
	 * before onActivityCreated.
	 */
	Context context;
	ListView listView;
	WiFi_sending_Activity activity;
	/**
	 * All loaded items, sorted by name ignoring case. A loader thread assigns the list once it is
	 * complete; the UI thread reads it.
	 */
	volatile ArrayList<SharedFile> audioItems;
	/**
	 * Created on the UI thread once the first load finishes; null until then, so each caller
	 * checks for null first.
	 */
	volatile MusicListAdapter adapter;
	/**
	 * The activity's musicEntries list; ticking adds to it, and unticking removes entries by path.
	 */
	volatile ArrayList<SharedFile> selectedItems;
	EditText searchField;
	/**
	 * Read by loader threads and compared with the stored preference in onResume.
	 */
	volatile boolean showSystemAudio;
	/**
	 * Scratch list for the search watcher, cleared and refilled on every text change.
	 */
	ArrayList<SharedFile> filteredItems;
	ProgressBar progressBar;
	/**
	 * Created in onActivityCreated on the UI thread and handed to the adapter.
	 */
	Handler handler;
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context=context;
		activity=(WiFi_sending_Activity)context;
		// Binding to the activity's list means audio ticks stay in the activity rather than in
		// this fragment.
		selectedItems=activity.musicEntries;		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v=inflater.inflate(R.layout.wifi_fragment_sending_for_all, container,false);
		listView=(ListView)v.findViewById(R.id.listView1);
		searchField=(EditText)v.findViewById(R.id.editText1);
		progressBar=(ProgressBar)v.findViewById(R.id.progressBar1);
		ImageButton selectDeselectAll=(ImageButton)v.findViewById(R.id.select_deselect_imageButton);
		selectDeselectAll.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder=new AlertDialog.Builder(context);
				final Resources res = getResources();
				// Dialog item 0 selects every loaded audio file and item 1 clears the selection;
				// cancel just closes it.
				CharSequence[] values=new String[]{res.getString(R.string.select_all_audios)
				,res.getString(R.string.deselect_all_audios)};
				builder.setItems(values, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(which==0)
							selectAll();
						else if(which==1)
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
	public void onActivityCreated(Bundle savedInstanceState) {		
		super.onActivityCreated(savedInstanceState);
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		final String prefKey=getResources().getString(R.string.SHOW_SYSTEM_AUDIO_PREF_KEY);		
		// The preference defaults to false, so internal-storage audio stays hidden until enabled.
		showSystemAudio= sharedPref.getBoolean(prefKey,false);
		audioItems=new ArrayList<>();
		filteredItems=new ArrayList<>();
		// Search stays disabled until the adapter and the text watcher are attached.
		searchField.setEnabled(false);
		handler=new Handler();
		new Thread(new Runnable() {		
			@Override
			public void run() {
				ContentResolver contentResolver = context.getContentResolver();
				ArrayList<SharedFile> loadedItems=new ArrayList<>();
				// Only display name, size and file path are read; the path later identifies an
				// item for selection and removal.
				String[] cursor_cols = { Audio.Media.DISPLAY_NAME,
						Audio.Media.SIZE, Audio.Media.DATA };
				Uri external_audio_uri=MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;				
				// The provider's name order is replaced by the case-insensitive sort below.
				String orderBy = Audio.Media.DISPLAY_NAME; 
				Cursor audioCursor = contentResolver.query(external_audio_uri, cursor_cols, 
						null, null, orderBy);				
				// A null cursor (the query failed) just yields no external items.
				if(audioCursor !=null)
				{		
					int nameColumn=audioCursor.getColumnIndex(Audio.Media.DISPLAY_NAME);
					int sizeColumn=audioCursor.getColumnIndex(Audio.Media.SIZE);
					int pathColumn=audioCursor.getColumnIndex(Audio.Media.DATA);
					while(audioCursor.moveToNext())
				        {
							String audioName=audioCursor.getString(nameColumn);
							// With no display name, the file's own name is used if the file
							// exists, otherwise an empty name.
							if(audioName==null)
							{
								String path=audioCursor.getString(pathColumn);
								File f=new File(path);
								if(f.exists())
								{
									audioName=f.getName();
								}
								else
								{
									audioName="";
								}
							}
							loadedItems.add(new SharedFile(audioName, 
		                			audioCursor.getLong(sizeColumn), 
		                			audioCursor.getString(pathColumn)));
					    }
				        audioCursor.close();
				}
				// Internal-storage items are appended after external ones; the sort then
				// interleaves the two.
				if(showSystemAudio)
				{
					Uri internal_audio_uri=MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
					Cursor systemAudioCursor=contentResolver.query(internal_audio_uri, cursor_cols, null, null, orderBy);
					if(systemAudioCursor!=null)
					{		
						int nameColumn=systemAudioCursor.getColumnIndex(Audio.Media.DISPLAY_NAME);
						int sizeColumn=systemAudioCursor.getColumnIndex(Audio.Media.SIZE);
						int pathColumn=systemAudioCursor.getColumnIndex(Audio.Media.DATA);
						while(systemAudioCursor.moveToNext())
				        {
							String audioName=systemAudioCursor.getString(nameColumn);
							if(audioName==null)
							{
								String path=systemAudioCursor.getString(pathColumn);
								File f=new File(path);
								if(f.exists())
								{
									audioName=f.getName();
								}
								else
								{
									audioName="";
								}
							}
							loadedItems.add(new SharedFile(audioName, 
		                			systemAudioCursor.getLong(sizeColumn), 
		                			systemAudioCursor.getString(pathColumn)));
					    
				        }
				        systemAudioCursor.close();
				    }
				}
					
				// Case-insensitive name order: "beat.mp3" sorts before "Chime.ogg", though 'C'
				// precedes 'b' in plain String order.
				Collections.sort(loadedItems,new Comparator<SharedFile>() {
					public int compareByName(SharedFile o1, SharedFile o2) {			
						String s1=o1.getName();
						String s2=o2.getName();
						return s1.compareToIgnoreCase(s2);
					}
					@Override
					public int compare(SharedFile lhs, SharedFile rhs) {
						return compareByName(lhs, rhs);
					}
				});
				// Handed over whole, so the UI thread sees either the empty list or the loaded one.
				audioItems=loadedItems;
				// The adapter and listeners must be created on the UI thread.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The adapter gets its own copy of audioItems, so clearing and refilling
						// it during search leaves audioItems intact.
						adapter=new MusicListAdapter(context, R.layout.custum_list_item_insatalled_app, new ArrayList<SharedFile>(audioItems), R.drawable.music, handler, selectedItems);						
						listView.setAdapter(adapter);					
						listView.setOnItemClickListener(new OnItemClickListener() {	
							@Override
							public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
								CheckBox checkBox=(CheckBox)view.findViewById(R.id.checkBox1);
								// The row's check box holds the current state; a click toggles it
								// and updates both selections.
								if(checkBox.isChecked())
								{
									SharedFile selectedItem = (SharedFile) parent.getItemAtPosition(position);
									// Removal from selectedItems matches by path, not identity, so
									// an entry added from an earlier load is also removed.
									removeMatching(selectedItems,selectedItem);
									removeFromSelection(selectedItem);
									checkBox.setChecked(false);
								}
								else
								{						
									SharedFile selectedItem = (SharedFile) parent.getItemAtPosition(position);
									selectedItems.add(selectedItem);
									addToSelection(selectedItem);
									checkBox.setChecked(true);
								}
								
									
							}
						});
						
						listView.setOnItemLongClickListener(new OnItemLongClickListener() {
							
							@Override
							public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
									long id) {
								SharedFile selectedItem = (SharedFile) parent.getItemAtPosition(position);
								Intent intent=new Intent(Intent.ACTION_VIEW);
								Uri uri=Uri.fromFile(new File(selectedItem.getPath()));
								intent.setDataAndType(uri,"audio/*");
								AudioSelectionFragment.this.startActivity(intent);
								return true;
							}
						});
						searchField.addTextChangedListener(new TextWatcher() {
							
							@Override
							public void onTextChanged(CharSequence s, int start, int before, int count) {
								
							}
							
							@Override
							public void beforeTextChanged(CharSequence s, int start, int count, int after) {
								
							}
							
							@Override
							public void afterTextChanged(Editable s) {
								// Case-insensitive substring filter on the item name using
								// Locale.ROOT.
								filteredItems.clear();
								String newText=s.toString().toLowerCase(Locale.ROOT);
								if(newText.length()>0)
								{
									for (SharedFile sharedFile : audioItems) {
										String itemName=sharedFile.getName().toLowerCase(Locale.ROOT);
										if(itemName.contains(newText))
										{
											filteredItems.add(sharedFile);
										}
									}
								
									final String query=newText;
									try {
										// Prefix matches come first, then the rest by name
										// ignoring case: for query "ra", "Radio.mp3" precedes
										// "Aura.mp3" though 'A' sorts before 'R'.
										Collections.sort(filteredItems,new Comparator<SharedFile>() {
											public int compareByRelevance(SharedFile o1, SharedFile o2) {
											
												if(o1.getName().toLowerCase(Locale.ROOT).startsWith(query) && ! o2.getName().toLowerCase(Locale.ROOT).startsWith(query))	
													return -1;
												else if(! o1.getName().toLowerCase(Locale.ROOT).startsWith(query) && o2.getName().toLowerCase(Locale.ROOT).startsWith(query))
													return 1;
												else
												{
													String s1=o1.getName();
													String s2=o2.getName();
													return s1.compareToIgnoreCase(s2);
												}
					
											}
											@Override
											public int compare(SharedFile lhs, SharedFile rhs) {
												return compareByRelevance(lhs, rhs);
											}
										});
									} catch (Exception e) {
										e.printStackTrace();
									}
									adapter.clear();
									adapter.addItems(filteredItems);
									adapter.notifyDataSetChanged();
									
											
								
								}				
								else
								{
									// Empty text restores the full sorted list.
									adapter.clear();
									adapter.addItems(audioItems);
									adapter.notifyDataSetChanged();
								}							
								
							}
						});
						// Loading is done: hide the spinner and allow searching.
						progressBar.setVisibility(View.INVISIBLE);
						searchField.setEnabled(true);
					}
				});
			}
		}).start();
		
	}

	@Override
	public void onResume() {
		super.onResume();
		// Redraws rows in case selections changed while the fragment was paused.
		if(adapter !=null)
			adapter.notifyDataSetChanged();
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		final String prefKey=getResources().getString(R.string.SHOW_SYSTEM_AUDIO_PREF_KEY);		
		boolean pref_show_system_audio= sharedPref.getBoolean(prefKey,false);
		// Reloads only when the preference differs from the value used for the last load.
		if(pref_show_system_audio !=showSystemAudio)
		{
			showSystemAudio=pref_show_system_audio;
			// Empties the current list in place; until loadAudio assigns the new list, search is
			// off and select-all finds nothing to select.
			audioItems.clear();
			filteredItems.clear();
			searchField.setText("");
			searchField.setEnabled(false);
			progressBar.setVisibility(View.VISIBLE);			
			if(adapter !=null)
			{
				adapter.clear();
				adapter.notifyDataSetChanged();
			}
			new Thread(new Runnable() {
				@Override
				public void run() {
					loadAudio();
				}
			}).start();
		}
	}
	
	/**
	 * Same query and sort as the first load, but it runs on the caller's thread (the onResume
	 * worker) and refills the existing adapter instead of creating one.
	 */
	private void loadAudio()
	{
		ContentResolver contentResolver = context.getContentResolver();
		ArrayList<SharedFile> loadedItems=new ArrayList<>();
		String[] cursor_cols = { Audio.Media.DISPLAY_NAME,
				Audio.Media.SIZE, Audio.Media.DATA };
		Uri external_audio_uri=MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;				
		String orderBy = Audio.Media.DISPLAY_NAME; 
		Cursor audioCursor = contentResolver.query(external_audio_uri, cursor_cols, 
				null, null, orderBy);				
		// A null cursor yields no external items; the internal query still runs if enabled.
		if(audioCursor !=null)
		{		
			int nameColumn=audioCursor.getColumnIndex(Audio.Media.DISPLAY_NAME);
			int sizeColumn=audioCursor.getColumnIndex(Audio.Media.SIZE);
			int pathColumn=audioCursor.getColumnIndex(Audio.Media.DATA);
			while(audioCursor.moveToNext())
		        {
					String audioName=audioCursor.getString(nameColumn);
					if(audioName==null)
					{
						String path=audioCursor.getString(pathColumn);
						File f=new File(path);
						if(f.exists())
						{
							audioName=f.getName();
						}
						else
						{
							audioName="";
						}
					}
					loadedItems.add(new SharedFile(audioName, 
                			audioCursor.getLong(sizeColumn), 
                			audioCursor.getString(pathColumn)));
			    }
		        audioCursor.close();
		}
		if(showSystemAudio)
		{
			Uri internal_audio_uri=MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
			Cursor systemAudioCursor=contentResolver.query(internal_audio_uri, cursor_cols, null, null, orderBy);
			if(systemAudioCursor!=null)
			{		
				int nameColumn=systemAudioCursor.getColumnIndex(Audio.Media.DISPLAY_NAME);
				int sizeColumn=systemAudioCursor.getColumnIndex(Audio.Media.SIZE);
				int pathColumn=systemAudioCursor.getColumnIndex(Audio.Media.DATA);
				while(systemAudioCursor.moveToNext())
		        {
					String audioName=systemAudioCursor.getString(nameColumn);
					if(audioName==null)
					{
						String path=systemAudioCursor.getString(pathColumn);
						File f=new File(path);
						if(f.exists())
						{
							audioName=f.getName();
						}
						else
						{
							audioName="";
						}
					}
					
					loadedItems.add(new SharedFile(audioName, 
                			systemAudioCursor.getLong(sizeColumn), 
                			systemAudioCursor.getString(pathColumn)));
			    
		        }
		        systemAudioCursor.close();
		    }
		}
			
		Collections.sort(loadedItems,new Comparator<SharedFile>() {
			public int compareByName(SharedFile o1, SharedFile o2) {			
				String s1=o1.getName();
				String s2=o2.getName();
				return s1.compareToIgnoreCase(s2);
			}
			@Override
			public int compare(SharedFile lhs, SharedFile rhs) {
				return compareByName(lhs, rhs);
			}
		});
		// Handed over whole, so the UI thread sees either the old list or the loaded one.
		audioItems=loadedItems;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The adapter is null while the first load is still running; that load builds its
				// adapter from audioItems itself.
				if(adapter !=null)
				{
					adapter.clear();
					adapter.addItems(audioItems);
					adapter.notifyDataSetChanged();
				}
				progressBar.setVisibility(View.INVISIBLE);
				searchField.setEnabled(true);
			}
		});
		
	}
	
	/**
	 * A File is built from the item's path and added to the static list used for sending.
	 */
	private void addToSelection(SharedFile selectedItem)
	{
		File file_to_add=new File(selectedItem.getPath());
		WiFi_sending_Activity.selectedMusic.add(file_to_add);
		updateSelectedCount();
	}
	
	/**
	 * Removes every entry whose path equals the given item's path, so duplicates of the same file
	 * go too.
	 */
	private void removeMatching(ArrayList<SharedFile> items,SharedFile item_to_remove)
	{
		for (Iterator<SharedFile> iterator = items.iterator(); iterator.hasNext();) {
			SharedFile selectedSharedFile = iterator.next();
			if(selectedSharedFile.getPath().equals(item_to_remove.getPath()))
				iterator.remove();					
		}
	}
	
	/**
	 * List.remove drops the first File equal to this path, since File equality compares paths.
	 */
	private void removeFromSelection(SharedFile selectedItem)
	{
		File file_to_remove=new File(selectedItem.getPath());
		WiFi_sending_Activity.selectedMusic.remove(file_to_remove);
		updateSelectedCount();
	}
	
	/**
	 * Sums the five static selection lists: 4 songs and 1 video give "(5)" after the
	 * R.string.selected text.
	 */
	private void updateSelectedCount()
	{
		int n=WiFi_sending_Activity.selectedFiles.size()+WiFi_sending_Activity.selectedMusic.size()+WiFi_sending_Activity.selectedImages.size()+WiFi_sending_Activity.selectedVideos.size()+WiFi_sending_Activity.selectedApps.size();
		String selectedText=getResources().getString(R.string.selected)+" ("+Integer.toString(n)+")";
		activity.selectedButton.setText(selectedText);
	}
	

	
	/**
	 * Selects every loaded item, including any hidden by the current search; clearing first keeps
	 * entries from being duplicated.
	 */
	private void selectAll()
	{
		WiFi_sending_Activity.selectedMusic.clear();
		for (SharedFile item : audioItems) {
			File file_to_add=new File(item.getPath());
			WiFi_sending_Activity.selectedMusic.add(file_to_add);
		}
		selectedItems.clear();
		selectedItems.addAll(audioItems);	
		updateSelectedCount();
		if(adapter !=null)
			adapter.notifyDataSetChanged();
	}
	/**
	 * Clears both the static music list and selectedItems, then redraws so every box shows
	 * unticked.
	 */
	private void deselectAll()
	{
		WiFi_sending_Activity.selectedMusic.clear();
		updateSelectedCount();
		selectedItems.clear();
		if(adapter !=null)
			adapter.notifyDataSetChanged();
	}

	@Override
	public void refresh() {
		if(adapter !=null)
			adapter.notifyDataSetChanged();
	}

	
}
