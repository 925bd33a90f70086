/*
 * Lists installed apps so the user can tick the ones whose APK files are to be sent. onAttach
 * binds the fragment to the host activity and its selectedPackages list, and onCreateView finds
 * the views; onActivityCreated then needs both. onActivityCreated builds the label-sorted package
 * list on a worker thread and posts back to the UI thread to install the adapter, the click,
 * long-click and search listeners. Each tick or untick updates selectedPackages and the activity's
 * static selectedApps list together, then rewrites the activity's count button. onResume rebuilds
 * the list through loadPackages whenever the show-system-apps preference has changed since the
 * last load.
 */
package quavero.sendfilesandapps;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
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
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * refresh only redraws the rows, so ticks changed elsewhere in the shared lists show up; it never
 * reloads packages.
 */
public class AppsSelectionFragment extends Fragment implements Refreshable{
	/**
	 * Package names in label order. Built on a worker thread and assigned whole once complete, so the
	 * UI thread sees either the previous list or the finished one.
	 */
	volatile ArrayList<String> packageNames;
	/**
	 * Set in onAttach; every later lifecycle method and worker thread relies on it being non-null.
	 */
	Context context;
	ListView listView;
	/**
	 * Assigned by the first loader thread before it posts to the UI thread, so it stays null until
	 * that load finishes; each caller checks for null first.
	 */
	volatile AppListAdapter adapter;
	WiFi_sending_Activity activity;
	PackageManager packageManager;
	Handler handler;
	EditText searchField;
	/**
	 * Scratch list for the search watcher, cleared and refilled on each text change on the UI
	 * thread.
	 */
	ArrayList<String> filteredPackages;
	ProgressBar progressBar;
	/**
	 * Read by the loader threads and compared against the stored preference in onResume to decide
	 * whether a reload is needed.
	 */
	volatile boolean showSystemApps;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Starts empty so onResume and the select-all dialog see an empty list, not null, while
		// the first load runs.
		packageNames=new ArrayList<String>();
		// Created here on the UI thread, so posts through it run on the main looper, where views
		// may be touched.
		handler=new Handler();
		filteredPackages=new ArrayList<>();
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		final String prefKey=getResources().getString(R.string.SHOW_SYSTEM_APPS_PREF_KEY);	
		// The preference defaults to false, so system apps stay hidden until the user turns them
		// on.
		showSystemApps= sharedPref.getBoolean(prefKey,false);
		packageManager=context.getPackageManager();
		// Search stays disabled until the adapter and the text watcher exist; typing earlier would
		// reach no listener.
		searchField.setEnabled(false);
		new Thread(new Runnable() {		
			@Override
			public void run() {
				
			
				//load the list of packages on which the user can search on
				List<PackageInfo> packages=packageManager.getInstalledPackages(0);
				// Keyed by label, so iteration yields packages in case-sensitive label order:
				// "Zoo" comes before "apple" because uppercase letters sort first.
				TreeMap<String,String> sortedTreeMap=new TreeMap<String, String>();
				for (PackageInfo packageInfo : packages) {
					// With the flag on, every package is kept; otherwise only those whose
					// FLAG_SYSTEM bit is clear.
					if(showSystemApps)
					{
						// Two apps both labelled "Notes" get the keys "Notes" and "Notes ", so the
						// second one sorts right after the first instead of overwriting it.
						String stringKey=packageInfo.applicationInfo.loadLabel(packageManager).toString();
						// keep apps that share a label apart
						while(sortedTreeMap.containsKey(stringKey))
							stringKey=stringKey+" ";
						sortedTreeMap.put(stringKey, packageInfo.packageName);
					}
					else if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
						String stringKey=packageInfo.applicationInfo.loadLabel(packageManager).toString();
						while(sortedTreeMap.containsKey(stringKey))
							stringKey=stringKey+" ";
						sortedTreeMap.put(stringKey, packageInfo.packageName);
					}
				}
				
				ArrayList<String> names=new ArrayList<String>();
				for (Map.Entry<String,String> entry : sortedTreeMap.entrySet()) {
				        // Entries without a package name are dropped.
				        if (entry.getValue() != null) {
				            names.add(entry.getValue());
				        }
				}
				packageNames=names;
				// The adapter gets its own copy, so whatever the search does to the adapter's
				// contents leaves packageNames intact.
				adapter=new AppListAdapter(context,R.layout.custum_list_item_insatalled_app,new ArrayList<String>(packageNames), selectedPackages);				
				// Views may only be changed on the UI thread, so the list setup is posted to the
				// handler.
				handler.post(new Runnable() {				
					@Override
					public void run() {
						listView.setAdapter(adapter);
						
						listView.setOnItemClickListener(new OnItemClickListener() {		
							@Override
							public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
								// The row's check box holds the current state; a click toggles it.
								CheckBox checkBox=(CheckBox)view.findViewById(R.id.checkBox1);
								if(checkBox.isChecked())
								{
									String key = (String) parent.getItemAtPosition(position);
									// selectedPackages and selectedApps are updated together, then
									// the box is unticked.
									selectedPackages.remove(key);
									deselectApp(key);
									checkBox.setChecked(false);
								}
								else
								{
									String key = (String) parent.getItemAtPosition(position);
									selectedPackages.add(key);
									selectApp(key);
									// selectApp removes the key again when the package lookup
									// fails, so the box stays unticked in that case.
									checkBox.setChecked(selectedPackages.contains(key));
								}
								
									
							}
						});
						
						listView.setOnItemLongClickListener(new OnItemLongClickListener() {
							
							@Override
							public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
									long id) {
								try {
									// A long press opens the system app-details screen for the
									// package; any failure to start it is printed and swallowed.
									String packageName = (String) parent.getItemAtPosition(position);
									
									Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
									intent.setData(Uri.parse("package:" + packageName));
									AppsSelectionFragment.this.startActivity(intent);
									
								} catch (Exception e) {
									
									e.printStackTrace();
								}
								// Returning true consumes the long press, so the normal click
								// handler does not toggle the row as well.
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
								// Case-insensitive substring match on the app label, using
								// Locale.ROOT: the query "no" keeps both "Notes" and "Piano".
								filteredPackages.clear();
								String newText=s.toString().toLowerCase(Locale.ROOT);
								
								if(newText.length()>0)
								{
									filteredPackages.clear();
									for(String packageName: packageNames)
									{
										try {
											 
											// Labels are looked up again through PackageManager on
											// every keystroke; a package uninstalled since the
											// load throws NameNotFoundException and is left out.
											ApplicationInfo currentAppInfo=packageManager.getApplicationInfo(packageName, 0);
											String appname=currentAppInfo.loadLabel(packageManager).toString().toLowerCase(Locale.ROOT);
											if(appname.contains(newText))
												filteredPackages.add(packageName);
										} catch (NameNotFoundException e) {
											e.printStackTrace();
										}
									}
									adapter.clear();
									adapter.addPackages(filteredPackages);
									adapter.notifyDataSetChanged();					
								
								}
								else
								{
									// Empty text restores the full list in label order.
									adapter.clear();
									adapter.addPackages(packageNames);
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
	
	/**
	 * The host activity's list, taken in onAttach, so the package ticks live in the activity
	 * rather than in this fragment.
	 */
	volatile ArrayList<String> selectedPackages;
	
	/**
	 * The file sent is the package's sourceDir APK, named after its label, e.g. label "Notes"
	 * gives "Notes.apk". If the lookup fails, nothing is added and the package is unticked, but the
	 * count is still refreshed.
	 */
	private void selectApp(String pkg)
	{
		try {
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(pkg, 0);
			String sourcePath=applicationInfo.sourceDir;		
			File f=new File(sourcePath);
			String apkFileName=applicationInfo.loadLabel(packageManager).toString()+".apk";
			WiFi_sending_Activity.selectedApps.add(new FileItem(f, apkFileName,true));
		} catch (Exception e) {
			e.printStackTrace();
			selectedPackages.remove(pkg);
		}	
		updateSelectedCount();
	}
	
	/**
	 * Sums the five static selection lists: 2 files, 3 apps and 1 image give "(6)" after the
	 * R.string.selected text.
	 */
	private void updateSelectedCount()
	{
		int count=WiFi_sending_Activity.selectedFiles.size()+WiFi_sending_Activity.selectedApps.size()+WiFi_sending_Activity.selectedMusic.size()+WiFi_sending_Activity.selectedImages.size()+WiFi_sending_Activity.selectedVideos.size();
		String buttonText=getResources().getString(R.string.selected)+" ("+Integer.toString(count)+")";
		activity.selectedButton.setText(buttonText);
	}
	
	/**
	 * Finds the selectedApps entry whose file path equals the package's sourceDir; if several
	 * match, only the last one found is removed. A failed lookup removes nothing but still
	 * refreshes the count.
	 */
	private void deselectApp(String pkg)
	{
		try {
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(pkg, 0);
			String sourcePath=applicationInfo.sourceDir;
			FileItem file=null;
			for (FileItem it : WiFi_sending_Activity.selectedApps) {
				if(it.getFile().getAbsolutePath().equals(sourcePath))
					file=it;
			}
			if(file!=null)
				WiFi_sending_Activity.selectedApps.remove(file);
		} catch (Exception e) {
			e.printStackTrace();
		}	
		updateSelectedCount();
	}
	
	/**
	 * Same scan as the first load, but it runs on the caller's thread (the onResume worker) and
	 * refills the existing adapter instead of creating one.
	 */
	private void loadPackages()
	{
		//load the list of packages on which the user can search on
		List<PackageInfo> packages=packageManager.getInstalledPackages(0);
		TreeMap<String,String> sortedTreeMap=new TreeMap<String, String>();
		for (PackageInfo packageInfo : packages) {
			if(showSystemApps)
			{
				String stringKey=packageInfo.applicationInfo.loadLabel(packageManager).toString();
				while(sortedTreeMap.containsKey(stringKey))
					stringKey=stringKey+" ";
				sortedTreeMap.put(stringKey, packageInfo.packageName);
			}
			else if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
				String stringKey=packageInfo.applicationInfo.loadLabel(packageManager).toString();
				while(sortedTreeMap.containsKey(stringKey))
					stringKey=stringKey+" ";
				sortedTreeMap.put(stringKey, packageInfo.packageName);
			}
		}
		ArrayList<String> names=new ArrayList<String>();
		for (Map.Entry<String,String> entry : sortedTreeMap.entrySet()) {
		        if (entry.getValue() != null) {
		            names.add(entry.getValue());
		        }
		}
		packageNames=names;
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The adapter is null while the first load still runs; that load lists the packages itself.
				if(adapter !=null) {
					adapter.clear();
			        adapter.addPackages(packageNames);
			        adapter.notifyDataSetChanged();
				}
		        progressBar.setVisibility(View.INVISIBLE);
		        progressBar.setVisibility(View.INVISIBLE);
		        searchField.setEnabled(true);
			}
		});
		
	}
	
	/**
	 * Rebuilds selectedApps from the full packageNames list, so apps hidden by the current search
	 * are selected too; clearing first keeps entries from being duplicated.
	 */
	private void selectAll()
	{
		WiFi_sending_Activity.selectedApps.clear();
		for (String packageName : packageNames) {
			ApplicationInfo applicationInfo;
			try {
				applicationInfo = packageManager.getApplicationInfo(packageName, 0);
				String sourcePath=applicationInfo.sourceDir;		
				File f=new File(sourcePath);
				String apkFileName=applicationInfo.loadLabel(packageManager).toString()+".apk";
				WiFi_sending_Activity.selectedApps.add(new FileItem(f, apkFileName,true));
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		selectedPackages.clear();
		selectedPackages.addAll(packageNames);	
		updateSelectedCount();
		if(adapter !=null)
			adapter.notifyDataSetChanged();
	}
	/**
	 * Clears both the static app list and selectedPackages, then redraws the rows so every box
	 * shows unticked.
	 */
	private void deselectAll()
	{
		WiFi_sending_Activity.selectedApps.clear();
		updateSelectedCount();
		selectedPackages.clear();
		if(adapter !=null)
			adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context=context;
		// The host must be a WiFi_sending_Activity, or this cast throws ClassCastException.
		activity=(WiFi_sending_Activity)context;
		selectedPackages=activity.selectedPackages;
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v=inflater.inflate(R.layout.wifi_fragment_sending_for_all, container,false);
		listView=(ListView)v.findViewById(R.id.listView1);		
		searchField=(EditText)v.findViewById(R.id.editText1);
		progressBar=(ProgressBar)v.findViewById(R.id.progressBar1);
		ImageButton selectDeselectAll=(ImageButton)v.findViewById(R.id.select_deselect_imageButton);
		// Dialog item 0 selects all apps and item 1 deselects them; cancel just closes it.
		selectDeselectAll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder=new AlertDialog.Builder(context);
				
				
				final Resources res = getResources();
				CharSequence[] values=new String[]{res.getString(R.string.select_all_apps)
				,res.getString(R.string.deselect_all_apps)};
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
	public void onResume() {
		super.onResume();
		
		// Redraws rows in case selections changed while the fragment was paused.
		if(adapter !=null)
			adapter.notifyDataSetChanged();
		
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		final String prefKey=getResources().getString(R.string.SHOW_SYSTEM_APPS_PREF_KEY);		
		boolean showSystemAppsPref= sharedPref.getBoolean(prefKey,false);
		// Reloads only when the preference differs from the value used for the last load.
		if(showSystemAppsPref !=showSystemApps)
		{
			showSystemApps=showSystemAppsPref;
			progressBar.setVisibility(View.VISIBLE);	
			// Emptied before reloading; until loadPackages assigns the new list, search is off and
			// the list shows nothing.
			packageNames.clear();
			filteredPackages.clear();
			searchField.setText("");
			searchField.setEnabled(false);
					
			if(adapter !=null) {
				adapter.clear();
				adapter.notifyDataSetChanged();
			}
			// Querying and labelling packages is slow, so it runs off the UI thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					loadPackages();
				}
			}).start();
		}
	}

	@Override
	public void refresh() {
		if(adapter !=null)
			adapter.notifyDataSetChanged();
	}
	
}
