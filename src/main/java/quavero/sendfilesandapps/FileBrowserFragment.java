/*
 * Lists the directories and files of a storage volume so the user can pick items to send. The user
 * can switch volumes with a spinner, filter by name, step up one level, and show or hide hidden
 * entries. onAttach stores the context and host activity and reads the hidden-files preference.
 * onCreateView then wires the views and the hidden-files dialog, and onActivityCreated finds
 * storage roots, lists the first one, builds the adapter and attaches the search and spinner
 * listeners. Every path shares currentDir, currentFiles, hiddenFiles, searchResults, storageRoot
 * and canNavigateUp, and each one refills the adapter from currentFiles or searchResults.
 */
package quavero.sendfilesandapps;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

/**
 * refresh only redraws the adapter's current rows; it does not re-read the directory.
 */
public class FileBrowserFragment extends Fragment implements Refreshable {

	SharedPreferences preferences;
	ArrayList<String> storagePaths;
	Spinner storageSpinner;
	EditText searchEditText;
	File currentDir;
	String storageRoot;
	/**
	 * Full listing of currentDir: directories first, then files, each group sorted by name
	 * ignoring case. The search watcher filters from this list. volatile covers only the
	 * reference, not the list contents.
	 */
	volatile ArrayList<File> currentFiles;
	/**
	 * Created only in onActivityCreated when at least one storage root exists; the search watcher
	 * and navigateUp both clear and reuse it.
	 */
	ArrayList<File> searchResults;
	FileListAdapter adapter;
	RecyclerView recyclerView;
	/**
	 * Used as a stack: navigateUp pops the last saved position to restore the scroll of the parent
	 * directory.
	 */
	LinkedList<Integer> scrollPositions;
	Context context;
	/**
	 * Hidden children of currentDir, collected whether or not they are shown. The dialog can then
	 * add them back to the listing without listing the directory again.
	 */
	ArrayList<File> hiddenFiles = new ArrayList<File>();
	/**
	 * False at the storage root; navigateUp does nothing while it is false and resets it when it
	 * reaches storageRoot.
	 */
	volatile boolean canNavigateUp = false;
	volatile boolean showHiddenFiles = false;

	WiFi_sending_Activity activity;

	/**
	 * Sums the sizes of the five static selection collections on the activity and writes the total
	 * after the label, e.g. 2 files and 1 app give "(3)". Requires activity, set in onAttach.
	 */
	private void updateSelectedCount() {
		final int selectedCount = WiFi_sending_Activity.selectedFiles.size() + WiFi_sending_Activity.selectedApps.size()
				+ WiFi_sending_Activity.selectedImages.size() + WiFi_sending_Activity.selectedVideos.size()
				+ WiFi_sending_Activity.selectedMusic.size();
		activity.selectedButton.setText(this.getResources().getString(R.string.selected) + " (" + Integer.toString(selectedCount) + ")");
	}

	@Override
	public void refresh() {
		if (this.adapter != null) {
			this.adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Both selection hooks recount all collections rather than adjusting by one, so the label
	 * stays correct whatever changed.
	 */
	protected void onSelectionAdded() {
		updateSelectedCount();
	}

	protected void onSelectionRemoved() {
		updateSelectedCount();
	}

	/**
	 * Replaces the listing with the parent of currentDir and returns true. It returns false,
	 * changing nothing, when canNavigateUp is false.
	 */
	public boolean navigateUp() {
		if (this.canNavigateUp) {
			// Clearing the text fires the search watcher, which refills the adapter from the old
			// listing; the clears below then empty it again.
			this.searchEditText.setText("");
			File parent = this.currentDir.getParentFile();
			// currentDir moves to the parent before listing, so if listFiles returns null the
			// adapter stays empty but the method still returns true.
			this.currentDir = new File(parent.getAbsolutePath());
			this.adapter.clear();
			this.searchResults.clear();
			this.currentFiles.clear();
			this.hiddenFiles.clear();

			final File[] children = parent.listFiles();
			if (children != null) {

				final ArrayList<File> listAllFiles = new ArrayList<File>();
				final ArrayList<File> listAllDirs = new ArrayList<File>();

				// With hidden files shown, hidden entries go into both the listing and
				// hiddenFiles; otherwise they go only into hiddenFiles. Entries that are neither
				// file nor directory are dropped in both branches.
				if (this.showHiddenFiles) {
					for (final File f : children) {
						if (f.isDirectory()) {
							listAllDirs.add(f);
							if (f.isHidden()) {
								this.hiddenFiles.add(f);
							}
						} else if (f.isFile()) {
							listAllFiles.add(f);
							if (f.isHidden()) {
								this.hiddenFiles.add(f);
							}
						}
					}
				}

				else {
					for (final File f : children) {
						if (f.isDirectory()) {
							if (f.isHidden()) {
								this.hiddenFiles.add(f);
							} else {
								listAllDirs.add(f);
							}
						} else if (f.isFile()) {
							if (f.isHidden()) {
								this.hiddenFiles.add(f);
							} else {
								listAllFiles.add(f);
							}
						}
					}
				}

				// Case-insensitive name order, e.g. "b.txt", "A.txt" becomes "A.txt", "b.txt";
				// directories are sorted the same way below.
				Collections.sort(listAllFiles, new Comparator() {

					@Override
					public int compare(Object lhs, Object rhs) {
						return compareFiles((File) lhs, (File) rhs);
					}

					public int compareFiles(File lhs, File rhs) {
						return lhs.getName().compareToIgnoreCase(rhs.getName());
					}

				});

				Collections.sort(listAllDirs, new Comparator() {

					@Override
					public int compare(Object lhs, Object rhs) {
						return compareFiles((File) lhs, (File) rhs);
					}

					public int compareFiles(File lhs, File rhs) {
						return lhs.getName().compareToIgnoreCase(rhs.getName());
					}

				});

				// Directories are added before files, so folders stay at the top of the list.
				this.currentFiles = new ArrayList<File>();
				this.currentFiles.addAll(listAllDirs);
				this.currentFiles.addAll(listAllFiles);
				this.adapter.addFiles(this.currentFiles);
				this.adapter.notifyDataSetChanged();
				try {
					// Restores the most recently saved position (last in, first out); with none
					// saved, the list goes back to the top.
					if (this.scrollPositions.size() > 0) {
						recyclerView.scrollToPosition(this.scrollPositions.pollLast());
					} else {
						recyclerView.smoothScrollToPosition(0);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// back at the storage root, no further level to go up
				if (parent.getAbsolutePath().equals(this.storageRoot)) {
					this.canNavigateUp = false;
				}
			}
			// true means the step up was taken, even when the parent could not be listed.
			return true;
		}
		return false;
	}

	/**
	 * Builds storagePaths from the best source available, then sets up the initial listing and
	 * listeners. Needs context from onAttach and the views from onCreateView.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.storagePaths = new ArrayList<String>();

		// Candidate volumes are the children of /storage, or of /mnt when /storage does not exist.
		File storageDirs = new File("/storage");
		if (!storageDirs.exists()) {
			storageDirs = new File("/mnt");
		}
		// Keeps only existing, writable, non-hidden directories as volume candidates.
		File[] sdcards = storageDirs.listFiles(new FileFilter() {

			@Override
			public boolean accept(File pathname) {
				if (pathname.isDirectory() && pathname.exists() && pathname.canWrite() && !pathname.isHidden()) {
					return true;
				}
				return false;
			}
		});

		if (sdcards != null) {
			// More than one candidate: each is taken as a root. Exactly one: it is replaced by the
			// primary external storage directory, and only if that is mounted. If it is not
			// mounted, storagePaths stays empty.
			if (sdcards.length > 1) {
				for (File f : sdcards) {
					this.storagePaths.add(f.getAbsolutePath());
				}
			} else if (sdcards.length == 1) {
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					this.storagePaths.clear();
					this.storagePaths.add(Environment.getExternalStorageDirectory().getAbsolutePath());
				}
			} else if (sdcards.length == 0) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					// Each app-specific external directory is cut at "/Android/data" to get its
					// volume root. For example, "X/Android/data/..." becomes "X".
					final File[] androidFiles = context.getExternalFilesDirs(null);
					final ArrayList<String> androidMountPaths = new ArrayList<String>();

					if (androidFiles != null) {
						for (final File f : androidFiles) {
							if (f != null) {
								final String path = f.getAbsolutePath();
								if (path.contains("/Android/data")) {
									androidMountPaths.add(path.substring(0, path.indexOf("/Android/data")));
								}
							}
						}
					}

					// Only two or more derived roots are used. With one or none, the primary
					// external storage is used if mounted.
					if (androidMountPaths.size() > 1) {
						this.storagePaths.clear();
						this.storagePaths.addAll(androidMountPaths);
					} else if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
						this.storagePaths.clear();
						this.storagePaths.add(Environment.getExternalStorageDirectory().getAbsolutePath());
					}
				} else if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					this.storagePaths.clear();
					this.storagePaths.add(Environment.getExternalStorageDirectory().getAbsolutePath());
				}
			}
		}
		// A null result from listFiles (unreadable or missing directory) gets the same fallback as
		// an empty one.
		if (sdcards == null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				final File[] androidFiles = context.getExternalFilesDirs(null);
				final ArrayList<String> androidMountPaths = new ArrayList<String>();

				if (androidFiles != null) {
					for (final File f : androidFiles) {
						if (f != null) {
							final String path = f.getAbsolutePath();
							if (path.contains("/Android/data")) {
								androidMountPaths.add(path.substring(0, path.indexOf("/Android/data")));
							}
						}
					}
				}

				if (androidMountPaths.size() > 1) {
					this.storagePaths.clear();
					this.storagePaths.addAll(androidMountPaths);
				} else if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					this.storagePaths.clear();
					this.storagePaths.add(Environment.getExternalStorageDirectory().getAbsolutePath());
				}
			} else if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				this.storagePaths.clear();
				this.storagePaths.add(Environment.getExternalStorageDirectory().getAbsolutePath());
			}
		}

		// With no storage found, only the info text is shown. No adapter or listeners are created,
		// which is why refresh and onResume check the adapter for null. The listing is empty, so
		// the hidden-files dialog has nothing to filter.
		if (this.storagePaths.isEmpty()) {
			final TextView infoTv = (TextView) getView().findViewById(R.id.textView1);
			infoTv.setVisibility(View.VISIBLE);
			this.currentFiles = new ArrayList<File>();
		} else {

			// sort
			Collections.sort(this.storagePaths, String.CASE_INSENSITIVE_ORDER);

			// create spinner
			final String[] spinnerOptions = new String[this.storagePaths.size()];
			for (int i = 0; i < spinnerOptions.length; i++) {
				// Labels are the sdcard string plus a 1-based index, so index 0 shows as "<sdcard>
				// 1".
				spinnerOptions[i] = this.getResources().getString(R.string.sdcard) + " " + Integer.toString(i + 1);
			}
			// With one volume there is nothing to choose, so the spinner is hidden.
			if (spinnerOptions.length == 1) {
				this.storageSpinner.setVisibility(View.GONE);
			}
			if (spinnerOptions.length > 1) {
				final ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, spinnerOptions);
				this.storageSpinner.setAdapter(spinnerAdapter);
				this.storageSpinner.setSelection(0);
				this.storageSpinner.setVisibility(View.VISIBLE);
			}

			// create search results array
			this.searchResults = new ArrayList<File>();

			// list files
			final File firstDir = new File(this.storagePaths.get(0));
			this.currentDir = new File(firstDir.getAbsolutePath());
			this.storageRoot = new String(firstDir.getAbsolutePath());
			this.canNavigateUp = false;
			final File[] children = firstDir.listFiles();

			final ArrayList<File> listAllFiles = new ArrayList<File>();
			final ArrayList<File> listAllDirs = new ArrayList<File>();

			// Emptied before relisting so hiddenFiles holds only the entries of the directory now
			// shown.
			this.hiddenFiles.clear();
			if (children != null) {

				if (this.showHiddenFiles) {
					for (final File f : children) {
						if (f.isDirectory()) {
							listAllDirs.add(f);
							if (f.isHidden()) {
								this.hiddenFiles.add(f);
							}
						} else if (f.isFile()) {
							listAllFiles.add(f);
							if (f.isHidden()) {
								this.hiddenFiles.add(f);
							}
						}
					}
				}
				else {
					for (final File f : children) {
						if (f.isDirectory()) {
							if (f.isHidden()) {
								this.hiddenFiles.add(f);
							} else {
								listAllDirs.add(f);
							}
						} else if (f.isFile()) {
							if (f.isHidden()) {
								this.hiddenFiles.add(f);
							} else {
								listAllFiles.add(f);
							}
						}
					}
				}

				Collections.sort(listAllFiles, new Comparator() {

					@Override
					public int compare(Object lhs, Object rhs) {
						return compareFiles((File) lhs, (File) rhs);
					}

					public int compareFiles(File lhs, File rhs) {
						return lhs.getName().compareToIgnoreCase(rhs.getName());
					}

				});

				Collections.sort(listAllDirs, new Comparator() {

					@Override
					public int compare(Object lhs, Object rhs) {
						return compareFiles((File) lhs, (File) rhs);
					}

					public int compareFiles(File lhs, File rhs) {
						return lhs.getName().compareToIgnoreCase(rhs.getName());
					}

				});

				this.currentFiles = new ArrayList<File>();
				this.currentFiles.addAll(listAllDirs);
				this.currentFiles.addAll(listAllFiles);
			} else {
				// An unreadable root yields an empty listing rather than null, so later loops over
				// currentFiles still work.
				this.currentFiles = new ArrayList<File>();
			}

			// The adapter starts with its own copy of the listing rather than the currentFiles
			// list itself.
			this.adapter = new FileListAdapter(context, new ArrayList<File>(this.currentFiles), this, this.recyclerView);
			this.recyclerView.setAdapter(this.adapter);
			// screenWidthDp needs API 13. A 600dp-wide screen gets two columns and a 411dp one
			// gets one column; older platforms always get one.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				final int currentScreenDpW = this.getResources().getConfiguration().screenWidthDp;
				if (currentScreenDpW >= 560) {
					this.recyclerView.setLayoutManager(new GridLayoutManager(context, 2));
				} else {
					this.recyclerView.setLayoutManager(new GridLayoutManager(context, 1));
				}
			} else {
				this.recyclerView.setLayoutManager(new GridLayoutManager(context, 1));
			}

			this.searchEditText.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					// Filters only the entries of the current directory; subdirectories are not
					// searched.
					FileBrowserFragment.this.searchResults.clear();
					// Locale.ROOT keeps lowercasing independent of the device language, so
					// matching does not change with the locale.
					final String query = s.toString().toLowerCase(Locale.ROOT);

					if (query.length() > 0) {
						for (final File f : FileBrowserFragment.this.currentFiles) {
							if (f.getName().toLowerCase(Locale.ROOT).contains(query)) {
								FileBrowserFragment.this.searchResults.add(f);
							}
						}

						try {
							// names starting with the query come first
							Collections.sort(FileBrowserFragment.this.searchResults, new Comparator() {

								@Override
								public int compare(Object lhs, Object rhs) {
									return compareFiles((File) lhs, (File) rhs);
								}

								public int compareFiles(File lhs, File rhs) {
									if (lhs.getName().toLowerCase(Locale.ROOT).startsWith(query)) {
										if (rhs.getName().toLowerCase(Locale.ROOT).startsWith(query)) {
											return lhs.getName().compareToIgnoreCase(rhs.getName());
										} else {
											return -1;
										}
									} else {
										if (rhs.getName().toLowerCase(Locale.ROOT).startsWith(query)) {
											return 1;
										} else {
											return lhs.getName().compareToIgnoreCase(rhs.getName());
										}
									}
								}

							});
						} catch (Exception e) {
							e.printStackTrace();
						}

						// The adapter shows only the matches while the query is non-empty, and the
						// view scrolls to the top.
						FileBrowserFragment.this.adapter.clear();
						FileBrowserFragment.this.adapter.addFiles(FileBrowserFragment.this.searchResults);
						FileBrowserFragment.this.adapter.notifyDataSetChanged();
						try {
							recyclerView.smoothScrollToPosition(0);
						} catch (Exception e) {
							e.printStackTrace();
						}

					} else {
						// An empty query restores the full listing of the current directory.
						FileBrowserFragment.this.adapter.clear();
						FileBrowserFragment.this.adapter.addFiles(FileBrowserFragment.this.currentFiles);
						FileBrowserFragment.this.adapter.notifyDataSetChanged();
					}

				}
			});

			// Switching volumes makes the chosen path the new root, lists it, and disables
			// navigateUp until the user goes deeper.
			this.storageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					final String selectedPath = FileBrowserFragment.this.storagePaths.get(position);

					FileBrowserFragment.this.searchResults.clear();
					// This fires the search watcher, which briefly refills the adapter from the
					// old listing before the new listing replaces it below.
					FileBrowserFragment.this.searchEditText.setText("");
					final File theDir = new File(selectedPath);
					FileBrowserFragment.this.currentDir = new File(theDir.getAbsolutePath());
					FileBrowserFragment.this.storageRoot = new String(theDir.getAbsolutePath());
					final File[] childs = theDir.listFiles();

					final ArrayList<File> listFiles = new ArrayList<File>();
					final ArrayList<File> listDirs = new ArrayList<File>();

					FileBrowserFragment.this.hiddenFiles.clear();

					if (childs != null) {

						if (FileBrowserFragment.this.showHiddenFiles) {
							for (final File f : childs) {
								if (f.isDirectory()) {
									listDirs.add(f);
									if (f.isHidden()) {
										FileBrowserFragment.this.hiddenFiles.add(f);
									}
								} else if (f.isFile()) {
									listFiles.add(f);
									if (f.isHidden()) {
										FileBrowserFragment.this.hiddenFiles.add(f);
									}
								}
							}
						}
						else {
							for (final File f : childs) {
								if (f.isDirectory()) {
									if (f.isHidden()) {
										FileBrowserFragment.this.hiddenFiles.add(f);
									} else {
										listDirs.add(f);
									}
								} else if (f.isFile()) {
									if (f.isHidden()) {
										FileBrowserFragment.this.hiddenFiles.add(f);
									} else {
										listFiles.add(f);
									}
								}
							}
						}
					}

					Collections.sort(listFiles, new Comparator() {

						@Override
						public int compare(Object lhs, Object rhs) {
							return compareFiles((File) lhs, (File) rhs);
						}

						public int compareFiles(File lhs, File rhs) {
							return lhs.getName().compareToIgnoreCase(rhs.getName());
						}

					});

					Collections.sort(listDirs, new Comparator() {

						@Override
						public int compare(Object lhs, Object rhs) {
							return compareFiles((File) lhs, (File) rhs);
						}

						public int compareFiles(File lhs, File rhs) {
							return lhs.getName().compareToIgnoreCase(rhs.getName());
						}

					});

					// The list is cleared and refilled in place, so the currentFiles reference
					// stays the same, unlike navigateUp, which assigns a new list.
					FileBrowserFragment.this.currentFiles.clear();
					FileBrowserFragment.this.currentFiles.addAll(listDirs);
					FileBrowserFragment.this.currentFiles.addAll(listFiles);

					FileBrowserFragment.this.adapter.clear();
					FileBrowserFragment.this.adapter.addFiles(FileBrowserFragment.this.currentFiles);
					FileBrowserFragment.this.adapter.notifyDataSetChanged();
					try {
						recyclerView.smoothScrollToPosition(0);
					} catch (Exception e) {
						e.printStackTrace();
					}

					FileBrowserFragment.this.canNavigateUp = false;
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}

			});
		}
	}

	/**
	 * The cast requires the host to be WiFi_sending_Activity; any other host throws
	 * ClassCastException. The preference is read here so the first listing already follows it.
	 */
	@Override
	public void onAttach(final Context con) {
		super.onAttach(con);
		this.context = con;
		activity = (WiFi_sending_Activity) this.context;
		preferences = PreferenceManager.getDefaultSharedPreferences(con.getApplicationContext());
		this.showHiddenFiles = preferences.getBoolean(this.getResources().getString(R.string.SHOW_HIDDEN_FILES_PREF_KEY), false);
	}

	/**
	 * Only inflates and wires views; the listing itself is built later in onActivityCreated.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final View rootview = inflater.inflate(R.layout.wifi_fragment_files, container, false);
		// Created fresh for each new view, so saved scroll positions do not outlive the view.
		this.scrollPositions = new LinkedList<Integer>();

		this.storageSpinner = (Spinner) rootview.findViewById(R.id.spinner1);
		this.searchEditText = (EditText) rootview.findViewById(R.id.editText2);
		this.searchEditText.clearFocus();
		this.recyclerView = (RecyclerView) rootview.findViewById(R.id.recyclerView);
		
		
		final ImageButton showHidenFilesButton = (ImageButton) rootview.findViewById(R.id.show_hiden_files_imageButton);

		showHidenFilesButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final Resources resources = FileBrowserFragment.this.getResources();
				int activeItem = 0;
				// Item 0 means show and item 1 means hide; the stored preference picks which one
				// starts checked.
				if (preferences.getBoolean(resources.getString(R.string.SHOW_HIDDEN_FILES_PREF_KEY), false)) {
					activeItem = 0;
				} else {
					activeItem = 1;
				}
				AlertDialog.Builder dlg = new AlertDialog.Builder(FileBrowserFragment.this.context);
				final String[] items = { resources.getString(R.string.show_hiden_files), resources.getString(R.string._donot_show_hiden_files) };
				// Tapping a choice saves the preference and updates the flag at once. The listing
				// changes only when OK is pressed, so closing the dialog another way leaves the
				// old listing until the next directory load.
				dlg.setSingleChoiceItems(items, activeItem, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						final SharedPreferences.Editor edit = preferences.edit();
						if (which == 0) {
							edit.putBoolean(FileBrowserFragment.this.getResources().getString(R.string.SHOW_HIDDEN_FILES_PREF_KEY), true);
							FileBrowserFragment.this.showHiddenFiles = true;
						} else {
							edit.putBoolean(FileBrowserFragment.this.getResources().getString(R.string.SHOW_HIDDEN_FILES_PREF_KEY), false);
							FileBrowserFragment.this.showHiddenFiles = false;
						}

						edit.apply();

					}
				});

				dlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// When showing, each hidden entry not already listed is added back;
						// contains compares File objects by path.
						if (FileBrowserFragment.this.showHiddenFiles) {
							boolean hasChanged = false;
							for (final File f : FileBrowserFragment.this.hiddenFiles) {
								if (!FileBrowserFragment.this.currentFiles.contains(f)) {
									FileBrowserFragment.this.currentFiles.add(f);
									hasChanged = true;
								}
							}

							if (hasChanged) {
								// directories first, then by name
								Collections.sort(FileBrowserFragment.this.currentFiles, new Comparator() {

									@Override
									public int compare(Object lhs, Object rhs) {
										return compareFiles((File) lhs, (File) rhs);
									}

									public int compareFiles(File lhs, File rhs) {
										if (lhs.isDirectory()) {
											if (rhs.isDirectory()) {
												return lhs.getName().compareToIgnoreCase(rhs.getName());
											} else {
												return -1;
											}
										} else {
											if (rhs.isDirectory()) {
												return 1;
											} else {
												return lhs.getName().compareToIgnoreCase(rhs.getName());
											}
										}
									}

								});

								FileBrowserFragment.this.adapter.clear();
								FileBrowserFragment.this.adapter.addFiles(FileBrowserFragment.this.currentFiles);
								FileBrowserFragment.this.adapter.notifyDataSetChanged();
							}
						} else {
							boolean hasChanged = false;
							// Iterator.remove drops entries while looping without a
							// ConcurrentModificationException. Removed entries remain in
							// hiddenFiles for later re-showing.
							final Iterator<File> iter = FileBrowserFragment.this.currentFiles.iterator();
							while (iter.hasNext()) {
								final File f = iter.next();
								if (f.isHidden()) {
									iter.remove();
									hasChanged = true;
								}
							}
							// The adapter is rebuilt only when something changed, in either
							// branch.
							if (hasChanged) {
								FileBrowserFragment.this.adapter.clear();
								FileBrowserFragment.this.adapter.addFiles(FileBrowserFragment.this.currentFiles);
								FileBrowserFragment.this.adapter.notifyDataSetChanged();
							}

						}

					}
				});

				dlg.show();
			}
		});

		return rootview;
	}

	/**
	 * Redraws the existing rows when the fragment returns to the foreground. The adapter is null
	 * when no storage was found.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (this.adapter != null) {
			this.adapter.notifyDataSetChanged();
		}
	}

}
