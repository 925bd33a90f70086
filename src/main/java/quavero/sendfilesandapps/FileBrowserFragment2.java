/*
 * Lists the folders and files on the device's storage volumes so the user can pick files into a
 * selection list it shares with the hosting activity. onAttach gets that list and the show-hidden
 * preference, onCreateView finds the views and sets up the options dialog, and onActivityCreated
 * finds the storage roots, lists the first one and wires the click, long-click, search and spinner
 * listeners. Each listing puts directories before files, each group sorted by name without regard
 * to case. Hidden entries are also kept in hiddenFiles, so the dialog can show or hide them
 * without reading the directory again. navigateUp moves to the parent directory, and the row
 * positions stacked in scrollPositions let it scroll back to the folder the user left.
 */
package quavero.sendfilesandapps;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

public class FileBrowserFragment2 extends Fragment {
	/**
	 * Holds the show-hidden-files flag, which is read in onAttach and in the options dialog and
	 * written when a dialog item is chosen.
	 */
	SharedPreferences prefs;
	Spinner storageSpinner;
	/**
	 * Candidate storage roots, sorted without regard to case; spinner item i lists
	 * storagePaths.get(i).
	 */
	ArrayList<String> storagePaths;
	ListView fileList;
	/**
	 * The full listing of currentDir, directories first. Search filters from it, the hidden-files
	 * dialog edits it in place, and most listings clear and refill it in place rather than
	 * replacing it.
	 */
	volatile ArrayList<File> visibleFiles;
	/**
	 * Matches for the current search text; cleared whenever another directory is listed.
	 */
	ArrayList<File> searchResults;
	Context context;
	EditText searchBox;
	/**
	 * Directory now shown; navigateUp lists its parent.
	 */
	File currentDir;
	FileListAdapter3 adapter;
	/**
	 * Absolute path of the selected volume; navigateUp compares the parent's path with it to tell
	 * when the top level is reached again.
	 */
	String storageRoot;
	/**
	 * Same list object as the activity's selectedFiles, so each add or remove here changes the
	 * activity's list too.
	 */
	ArrayList<File> selectedFiles;
	/**
	 * Stack of the row positions of opened directories in their parent listing: pushed on entering
	 * a directory, popped by navigateUp.
	 */
	LinkedList<Integer> scrollPositions;
	B_Main2Activity activity;
	volatile boolean showHiddenFiles = false;
	/**
	 * Hidden entries of the current listing, gathered whether or not they are shown, so the dialog
	 * can add them later.
	 */
	ArrayList<File> hiddenFiles = new ArrayList<File>();

	/**
	 * Set when a directory is opened; cleared by the initial listing, by a spinner change, and
	 * when navigateUp reaches storageRoot.
	 */
	volatile boolean inSubDirectory = false;

	/**
	 * Called after each change to selectedFiles so the activity can update its share count.
	 */
	private void notifySelectionChanged() {
		activity.updateShareCount();
	}

	/**
	 * Needs context and selectedFiles from onAttach and the views from onCreateView, so it must
	 * run after both.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstance) {
		super.onActivityCreated(savedInstance);
		storagePaths = new ArrayList<String>();
		// Storage roots are looked for under /storage, or under /mnt when /storage is absent; only
		// subfolders that exist, are writable and are not hidden count.
		File externalStorageRoot = new File("/storage");
		if (!externalStorageRoot.exists()) {
			externalStorageRoot = new File("/mnt");
		}
		File[] externalStorageDirs = null;
		externalStorageDirs = externalStorageRoot.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				if (pathname.isDirectory() && pathname.exists() && pathname.canWrite() && !pathname.isHidden()) {
					return true;
				}
				return false;
			}
		});

		// More than one such folder: all become roots. Exactly one: replaced by the primary
		// external storage folder if it is mounted, else none. None: on KitKat and later, roots
		// are taken from the app's own external folders.
		if (externalStorageDirs != null) {
			if (externalStorageDirs.length > 1) {
				for (File f : externalStorageDirs) {
					storagePaths.add(f.getAbsolutePath());
				}
			} else if (externalStorageDirs.length == 1) {
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					storagePaths.clear();
					storagePaths.add(Environment.getExternalStorageDirectory().getAbsolutePath());
				}
			} else if (externalStorageDirs.length == 0) {
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
					File[] allStorage = context.getExternalFilesDirs(null);
					ArrayList<String> storages = new ArrayList<String>();
					if (allStorage != null) {
						for (File f : allStorage) {
							if (f != null) {
								String path = f.getAbsolutePath();
								// Each app folder is cut back to its volume root, e.g.
								// "/storage/emulated/0/Android/data/pkg/files" gives
								// "/storage/emulated/0"; paths without "/Android/data" are
								// dropped.
								if (path.contains("/Android/data")) {
									path = path.substring(0, path.indexOf("/Android/data"));
									storages.add(path);
								}
							}
						}
					}
					// The derived list is used only when it holds two or more volumes; one or none
					// falls back to the primary external storage folder.
					if (storages.size() > 1) {
						storagePaths.clear();
						storagePaths.addAll(storages);
					} else if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
						storagePaths.clear();
						storagePaths.add(Environment.getExternalStorageDirectory().getAbsolutePath());
					}
				} else {
					if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
						storagePaths.clear();
						storagePaths.add(Environment.getExternalStorageDirectory().getAbsolutePath());
					}
				}
			}
		}

		// listFiles returns null when the folder cannot be read; this repeats the same choice of
		// roots for that case.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT && externalStorageDirs == null) {
			File[] allStorage = context.getExternalFilesDirs(null);
			ArrayList<String> storages = new ArrayList<String>();
			if (allStorage != null) {
				for (File f : allStorage) {
					if (f != null) {
						String path = f.getAbsolutePath();
						if (path.contains("/Android/data")) {
							path = path.substring(0, path.indexOf("/Android/data"));
							storages.add(path);
						}
					}
				}
			}
			if (storages.size() > 1) {
				storagePaths.clear();
				storagePaths.addAll(storages);
			} else if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				storagePaths.clear();
				storagePaths.add(Environment.getExternalStorageDirectory().getAbsolutePath());
			}
		} else if (externalStorageDirs == null) {
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				storagePaths.clear();
				storagePaths.add(Environment.getExternalStorageDirectory().getAbsolutePath());
			}
		}

		// No usable storage: show the message and return before any listener is set. adapter stays
		// null, which onResume checks; the listing is empty for the hidden-files dialog.
		if (storagePaths.isEmpty()) {
			TextView noStorageView = (TextView) getView().findViewById(R.id.textView1);
			noStorageView.setVisibility(ListView.VISIBLE);
			visibleFiles = new ArrayList<File>();
			return;
		} else {
			// Sorting fixes the spinner order and which root is listed first. Labels are the
			// sdcard string plus i + 1, so three roots get labels ending in 1, 2 and 3 in sorted
			// path order.
			Collections.sort(storagePaths, String.CASE_INSENSITIVE_ORDER);

			String[] storageShortNames = new String[storagePaths.size()];
			for (int i = 0; i < storageShortNames.length; i++) {
				storageShortNames[i] = getResources().getString(R.string.sdcard) + " " + Integer.toString((i + 1));
			}
			// With a single root the spinner is hidden and given no adapter.
			if (storageShortNames.length == 1) {
				storageSpinner.setVisibility(Spinner.GONE);
			}
			if (storageShortNames.length > 1) {
				ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item,
						storageShortNames);
				storageSpinner.setAdapter(spinnerAdapter);
				storageSpinner.setSelection(0);
				storageSpinner.setVisibility(Spinner.VISIBLE);
			}

			searchResults = new ArrayList<File>();
			File initDir = new File(storagePaths.get(0));
			// currentDir and storageRoot start out as the same path; only currentDir changes as
			// the user opens directories.
			currentDir = new File(initDir.getAbsolutePath());
			storageRoot = new String(initDir.getAbsolutePath());
			inSubDirectory = false;
			File[] files = initDir.listFiles();
			ArrayList<File> regularFiles = new ArrayList<File>();
			ArrayList<File> dirList = new ArrayList<File>();
			// Cleared first so hiddenFiles holds only entries of this directory.
			hiddenFiles.clear();
			if (files != null) {
				// When shown, hidden entries go both into the listing and into hiddenFiles;
				// otherwise only into hiddenFiles. Entries that are neither file nor directory are
				// skipped.
				if (showHiddenFiles) {
					for (File file : files) {
						if (file.isDirectory()) {
							dirList.add(file);
							if (file.isHidden()) {
								hiddenFiles.add(file);
							}
						} else {
							if (file.isFile()) {
								regularFiles.add(file);
								if (file.isHidden()) {
									hiddenFiles.add(file);
								}
							}
						}
					}

				} else {
					for (File file : files) {
						if (file.isDirectory()) {
							if (file.isHidden()) {
								hiddenFiles.add(file);
							} else {
								dirList.add(file);
							}
						} else {
							if (file.isFile()) {
								if (file.isHidden()) {
									hiddenFiles.add(file);
								} else {
									regularFiles.add(file);
								}
							}
						}
					}
				}
			}

			// Name order ignoring case; because directories and files are sorted apart, dir "z"
			// with files "b" and "A.txt" lists as "z", "A.txt", "b".
			Comparator<File> fileComparator = new Comparator<File>() {

				@Override
				public int compare(File file1, File file2) {
					return file1.getName().compareToIgnoreCase(file2.getName());
				}
			};

			Collections.sort(regularFiles, fileComparator);
			Collections.sort(dirList, fileComparator);
			visibleFiles = new ArrayList<File>();
			visibleFiles.addAll(dirList);
			visibleFiles.addAll(regularFiles);
			// The adapter gets its own copy of the listing, so visibleFiles is a separate list
			// from the one the adapter holds.
			adapter = new FileListAdapter3(getActivity(), R.layout.custum_list_item_insatalled_app, new ArrayList<File>(visibleFiles), selectedFiles);

			fileList.setAdapter(adapter);

			// ON CLICK
			fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					// The item comes from the adapter, which may hold search results rather than
					// the full listing.
					File clickedFile = (File) adapterView.getItemAtPosition(position);
					CheckBox isSelectedCheckBox = (CheckBox) view.findViewById(R.id.checkBox1);

					// The row's checkbox decides: an unchecked file is selected; a checked file
					// falls through to the last branch and is removed.
					if (clickedFile.isFile() && !isSelectedCheckBox.isChecked()) {
						selectedFiles.add(clickedFile);
						notifySelectionChanged();
						isSelectedCheckBox.setChecked(true);
					} else {
						if (clickedFile.isDirectory()) {
							// Clearing the text runs the watcher's empty-query branch on the old
							// listing; the adapter.clear below replaces that.
							searchBox.setText("");
							FileListAdapter3 adapter = (FileListAdapter3) adapterView.getAdapter();
							currentDir = new File(clickedFile.getAbsolutePath());
							// The row in the full listing, not in search results, is the one to
							// return to.
							int listingPosition = visibleFiles.indexOf(clickedFile);
							// The lists are cleared in place, so the watcher and the dialog keep
							// working on the same visibleFiles object.
							adapter.clear();
							searchResults.clear();
							visibleFiles.clear();
							hiddenFiles.clear();
							// An unreadable directory gives null and an empty list; no scroll
							// position is pushed, but inSubDirectory is still set.
							File[] files = clickedFile.listFiles();
							if (files != null) {
								ArrayList<File> regularFiles = new ArrayList<File>();
								ArrayList<File> dirList = new ArrayList<File>();
								if (showHiddenFiles) {
									for (File file : files) {
										if (file.isDirectory()) {
											dirList.add(file);
											if (file.isHidden()) {
												hiddenFiles.add(file);
											}
										} else {
											if (file.isFile()) {
												regularFiles.add(file);
												if (file.isHidden()) {
													hiddenFiles.add(file);
												}
											}
										}
									}
								} else {
									for (File file : files) {
										if (file.isDirectory()) {
											if (file.isHidden()) {
												hiddenFiles.add(file);
											} else {
												dirList.add(file);
											}
										} else {
											if (file.isFile()) {
												if (file.isHidden()) {
													hiddenFiles.add(file);
												} else {
													regularFiles.add(file);
												}
											}
										}
									}
								}

								Comparator<File> fileComparator = new Comparator<File>() {
									@Override
									public int compare(File arg0, File arg1) {
										return arg0.getName().compareToIgnoreCase(arg1.getName());
									}
								};

								Collections.sort(regularFiles, fileComparator);
								Collections.sort(dirList, fileComparator);

								visibleFiles.addAll(dirList);
								visibleFiles.addAll(regularFiles);
								adapter.addFiles(visibleFiles);
								adapter.notifyDataSetChanged();
								try {
									// Opening the 12th row of the full listing pushes 11, which
									// navigateUp scrolls back to.
									scrollPositions.addLast(listingPosition);
									fileList.smoothScrollToPosition(0);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							inSubDirectory = true;

						} else {
							// remove file from selectedfilelist
							try {
								// remove(Object) takes out the first File equal to this one, that
								// is with the same path.
								selectedFiles.remove(clickedFile);
								isSelectedCheckBox.setChecked(false);
								notifySelectionChanged();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			});

			// Long-pressing a file asks another app to show it, using a MIME type guessed from the
			// extension; long-pressing a directory does nothing.
			fileList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
					try {
						File clickedFile = (File) adapterView.getItemAtPosition(position);
						if (clickedFile.isFile()) {
							Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW);
							String fileName = clickedFile.getName();

							// Extension after the last dot, lowercased for the MIME lookup, e.g.
							// "a.tar.GZ" gives "gz". No dot gives -1 + 1 = 0 and a trailing dot
							// gives the name length; both are rejected.
							int indexOfDot = fileName.lastIndexOf('.');
							indexOfDot += 1; // to skip the dot itself
							if (indexOfDot > 0 && indexOfDot < fileName.length()) {
								String fileExt = fileName.substring(indexOfDot).toLowerCase(Locale.ROOT);
								// Returns null for an unknown extension, which gets the same toast
								// as having no app.
								String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExt);
								if (mimeType != null) {
									myIntent.setDataAndType(Uri.fromFile(clickedFile), mimeType);
									try {
										// If startActivity throws, for instance because no app
										// handles the type, the user gets a toast instead.
										startActivity(myIntent);
									} catch (Exception e) {
										Toast.makeText(getActivity(), R.string.no_sutable_app_for_opening, Toast.LENGTH_LONG).show();
									}
								} else {
									Toast.makeText(getActivity(), R.string.no_sutable_app_for_opening, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(getActivity(), R.string.no_sutable_app_for_opening, Toast.LENGTH_LONG).show();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// true if the callback consumed the long click, false
					// otherwise
					return true;
				}
			});

			searchBox.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					// Only names in the current directory's listing are searched, not its
					// subfolders; the query is lowercased with the root locale.
					searchResults.clear();
					final String query = s.toString().toLowerCase(Locale.ROOT);
					if (query.length() > 0) {
						for (File file : visibleFiles) {
							if (file.getName().toLowerCase(Locale.ROOT).contains(query)) {
								searchResults.add(file);
							}
						}

						Comparator<File> fileComparator = new Comparator<File>() {
							@Override
							public int compare(File lhs, File rhs) {

								// Names starting with the query come first, then name order
								// ignoring case. Query "re" over "are", "report", "Readme" gives
								// "Readme", "report", "are". Directories are no longer grouped
								// first.
								if (lhs.getName().toLowerCase(Locale.ROOT).startsWith(query)
										&& !rhs.getName().toLowerCase(Locale.ROOT).startsWith(query)) {
									return -1;
								} else if (!lhs.getName().toLowerCase(Locale.ROOT).startsWith(query)
										&& rhs.getName().toLowerCase(Locale.ROOT).startsWith(query)) {
									return 1;
								} else {
									return lhs.getName().compareToIgnoreCase(rhs.getName());
								}

							}
						};
						try {
							Collections.sort(searchResults, fileComparator);
						} catch (Exception e) {
							e.printStackTrace();
						}

						adapter.clear();
						adapter.addFiles(searchResults);
						adapter.notifyDataSetChanged();

						try {
							fileList.smoothScrollToPosition(0);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						// An empty query puts the full listing back.
						adapter.clear();
						adapter.addFiles(visibleFiles);
						adapter.notifyDataSetChanged();
					}
				}
			});

			// Choosing a volume lists its root and returns to the top level; the position indexes
			// storagePaths in the same sorted order as the labels.
			storageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					String root = storagePaths.get(position);

					searchResults.clear();
					// This runs the watcher's empty-query branch before the new listing replaces
					// the adapter's contents.
					searchBox.setText("");

					File rootDir = new File(root);

					currentDir = new File(rootDir.getAbsolutePath());
					storageRoot = new String(rootDir.getAbsolutePath());
					File[] files = rootDir.listFiles();
					ArrayList<File> regularFiles = new ArrayList<File>();
					ArrayList<File> dirList = new ArrayList<File>();

					hiddenFiles.clear();
					if (files != null) {
						if (showHiddenFiles) {
							for (File file : files) {
								if (file.isDirectory()) {
									dirList.add(file);
									if (file.isHidden()) {
										hiddenFiles.add(file);
									}
								} else {
									if (file.isFile()) {
										regularFiles.add(file);
										if (file.isHidden()) {
											hiddenFiles.add(file);
										}
									}
								}
							}
						} else {
							for (File file : files) {
								if (file.isDirectory()) {
									if (file.isHidden()) {
										hiddenFiles.add(file);
									} else {
										dirList.add(file);
									}
								} else {
									if (file.isFile()) {
										if (file.isHidden()) {
											hiddenFiles.add(file);
										} else {
											regularFiles.add(file);
										}
									}
								}
							}
						}
					}

					Comparator<File> fileComparator = new Comparator<File>() {
						@Override
						public int compare(File lhs, File rhs) {
							return lhs.getName().compareToIgnoreCase(rhs.getName());
						}
					};

					Collections.sort(regularFiles, fileComparator);
					Collections.sort(dirList, fileComparator);
					// Cleared in place, as when opening a directory.
					visibleFiles.clear();
					visibleFiles.addAll(dirList);
					visibleFiles.addAll(regularFiles);

					adapter.clear();
					adapter.addFiles(visibleFiles);
					adapter.notifyDataSetChanged();

					try {
						fileList.smoothScrollToPosition(0);
					} catch (Exception e) {
						e.printStackTrace();
					}

					inSubDirectory = false;
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
		}
	}

	/**
	 * The host must be a B_Main2Activity, or the cast throws ClassCastException. The preference is
	 * read here, before any listing is built.
	 */
	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		context = activity;
		this.activity = (B_Main2Activity) activity;
		this.selectedFiles = this.activity.selectedFiles;
		prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		showHiddenFiles = prefs.getBoolean(getResources().getString(R.string.SHOW_HIDDEN_FILES_PREF_KEY), false);

	}

	/**
	 * Inflates the layout, finds the views and sets up the options button that shows or hides
	 * hidden entries.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.b_fragment_files, container, false);
		// A fresh stack for each new view, so scroll positions do not carry over.
		scrollPositions = new LinkedList<Integer>();

		storageSpinner = (Spinner) rootView.findViewById(R.id.spinner1);
		fileList = (ListView) rootView.findViewById(R.id.listView1);
		searchBox = (EditText) rootView.findViewById(R.id.editText1);
		searchBox.clearFocus();
		ImageButton optionsMenu=(ImageButton)rootView.findViewById(R.id.back_up_apps_image_button);
		optionsMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Resources resources=getResources();
				// Item 0 means show hidden entries and item 1 means hide them, matching the order
				// of the two strings.
				int selection=prefs.getBoolean(resources.getString(R.string.SHOW_HIDDEN_FILES_PREF_KEY),false)?0:1;
				AlertDialog.Builder builder=new AlertDialog.Builder(context);
				builder.setSingleChoiceItems(new String[]{resources.getString(R.string.show_hiden_files),resources.getString(R.string._donot_show_hiden_files)},selection,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Picking an item saves the preference and the flag at once. The listing
						// changes only when OK is pressed, so closing the dialog without OK keeps
						// the new setting but the old listing.
						SharedPreferences.Editor editor=prefs.edit();
						if(which==0){
							editor.putBoolean(getResources().getString(R.string.SHOW_HIDDEN_FILES_PREF_KEY),true);
							showHiddenFiles=true;
						}else{
							editor.putBoolean(getResources().getString(R.string.SHOW_HIDDEN_FILES_PREF_KEY),false);
							showHiddenFiles=false;
						}
						editor.apply();
					}
				});

				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Adds each hidden entry not already listed, then sorts again with
						// directories first, since the added entries were appended at the end.
						if(showHiddenFiles){
							boolean isAdded=false;
							for(File file:hiddenFiles){
								if(!visibleFiles.contains(file)){
									visibleFiles.add(file);
									isAdded=true;
								}
							}
							if(isAdded){
								Comparator<File> fileComparator = new Comparator<File>() {
									@Override
									public int compare(File arg0, File arg1) {
										if(arg0.isDirectory()&&!arg1.isDirectory()){
											return -1;
										}else if(!arg0.isDirectory()&&arg1.isDirectory()){
											return 1;
										}else{
											return arg0.getName().compareToIgnoreCase(arg1.getName());
										}
									}
								};

								Collections.sort(visibleFiles, fileComparator);
								// The adapter is refilled from the full listing, which replaces
								// any search results on screen.
								adapter.clear();
								adapter.addFiles(visibleFiles);
								adapter.notifyDataSetChanged();
							}
						}else{
							// The iterator's remove avoids ConcurrentModificationException while
							// looping; hiddenFiles keeps the entries so they can be shown again.
							Iterator<File> iterator=visibleFiles.iterator();
							boolean isChanged=false;
							while (iterator.hasNext()){
								File file=iterator.next();
								if(file.isHidden()){
									iterator.remove();
									isChanged=true;
								}
							}
							if(isChanged){
								adapter.clear();
								adapter.addFiles(visibleFiles);
								adapter.notifyDataSetChanged();
							}
						}
					}
				});

				builder.show();
			}
		});
		return rootView;
	}

	/**
	 * Returns true when it has moved up a level, and false at the top level so the caller can do
	 * its own Back handling.
	 */
	public boolean navigateUp() {
		if (inSubDirectory) {
			// Runs the watcher's empty-query branch before the parent is listed.
			searchBox.setText("");
			File parent = currentDir.getParentFile();
			currentDir = new File(parent.getAbsolutePath());

			adapter.clear();
			searchResults.clear();
			visibleFiles.clear();
			hiddenFiles.clear();

			File[] files = parent.listFiles();
			if (files != null) {
				ArrayList<File> regularFiles = new ArrayList<File>();
				ArrayList<File> dirList = new ArrayList<File>();
				if (showHiddenFiles) {
					for (File file : files) {
						if (file.isDirectory()) {
							dirList.add(file);
							if (file.isHidden()) {
								hiddenFiles.add(file);
							}
						} else {
							if (file.isFile()) {
								regularFiles.add(file);
								if (file.isHidden()) {
									hiddenFiles.add(file);
								}
							}
						}
					}
				} else {
					for (File file : files) {
						if (file.isDirectory()) {
							if (file.isHidden()) {
								hiddenFiles.add(file);
							} else {
								dirList.add(file);
							}
						} else {
							if (file.isFile()) {
								if (file.isHidden()) {
									hiddenFiles.add(file);
								} else {
									regularFiles.add(file);
								}
							}
						}
					}
				}

				Comparator<File> fileComparator = new Comparator<File>() {
					@Override
					public int compare(File arg0, File arg1) {
						return arg0.getName().compareToIgnoreCase(arg1.getName());
					}
				};

				Collections.sort(regularFiles, fileComparator);
				Collections.sort(dirList, fileComparator);

				// Here visibleFiles becomes a new list object; the watcher and dialog read the
				// field each time, so they see it.
				visibleFiles = new ArrayList<File>();
				visibleFiles.addAll(dirList);
				visibleFiles.addAll(regularFiles);
				adapter.addFiles(visibleFiles);
				adapter.notifyDataSetChanged();
				try {
					// Scrolls back to the row of the directory just left; with an empty stack it
					// goes to the top.
					if (scrollPositions.size() > 0) {
						fileList.smoothScrollToPosition(scrollPositions.pollLast());
					} else {
						fileList.smoothScrollToPosition(0);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Exact path match: with root "/storage/emulated/0", going up from ".../0/DCIM"
				// clears the flag. If the parent cannot be read, currentDir has still moved but
				// the flag stays set.
				if (parent.getAbsolutePath().equals(storageRoot)) {
					inSubDirectory = false;
				}
			}
			// Reports the Back press as handled even when the parent could not be listed.
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// adapter is null when no storage was found, since onActivityCreated returns before
		// creating it.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
}
