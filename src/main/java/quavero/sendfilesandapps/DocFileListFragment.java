/*
 * Lists the device's files with the .doc extension and lets the user mark them for sending.
 * onActivityCreated starts a background thread that asks MediaStore for files of the MIME type
 * mapped to "doc", keeps only rows whose paths still exist, sorts them by name and then posts to
 * the UI thread. That UI step builds the adapter and wires the click, long-click and search
 * handlers. Selections go into static collections on WiFi_sending_Activity, and each change
 * rewrites the host's selected button with the total across all those collections.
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

/**
 * Implements Refreshable, whose refresh() here only asks the adapter to rebind its rows.
 */
public class DocFileListFragment extends Fragment implements Refreshable {
	/**
	 * allFiles is built on the loader thread and handed over whole, once sorted, to the UI thread.
	 */
	volatile ArrayList<File> allFiles;
	/**
	 * Scratch list for the search box: cleared and refilled on every text change, then handed to
	 * the adapter.
	 */
	ArrayList<File> filteredFiles;
	Context context;
	/**
	 * Stays null until the UI-thread runnable posted by the loader creates it, so every use
	 * outside that runnable checks for null first.
	 */
	volatile FileListAdapter2 adapter;
	ListView listView;
	EditText searchBox;
	ProgressBar progressBar;
	/**
	 * Same object as context, cast to the host type in onAttach; used for runOnUiThread and to
	 * reach selectedButton.
	 */
	WiFi_sending_Activity activity;

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		context = activity;
		// Throws ClassCastException if the fragment is attached to any other host, since later
		// code depends on selectedButton and the static selections.
		this.activity = (WiFi_sending_Activity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The list, search box and progress bar are kept in fields because onActivityCreated and
		// its loader callback fill them in later.
		View v = inflater.inflate(R.layout.wifi_fragment_sending_for_all,
				container, false);
		listView = (ListView) v.findViewById(R.id.listView1);
		searchBox = (EditText) v.findViewById(R.id.editText1);
		progressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
		((ImageButton) v.findViewById(R.id.select_deselect_imageButton))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								context);
						Resources res = getResources();
						CharSequence[] values = new CharSequence[] {
								res.getString(R.string.select_all),
								res.getString(R.string.deselect_all) };
						builder.setItems(values,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										// Index 0 is "select all" and index 1 is "deselect all",
										// matching the order of values above.
										if (which == 0) {
											selectAll();
										} else if (which == 1) {
											deselectAll();
										}

									}
								});
						builder.setNegativeButton(R.string.cancel, null);

						builder.show();
					}
				});

		return v;
	}

	/**
	 * Adds each loaded file that is not yet present, so pressing select-all twice does not
	 * duplicate entries. While loading is still running, allFiles is empty and nothing changes.
	 */
	private void selectAll() {
		for (File f : allFiles) {
			if (!WiFi_sending_Activity.selectedFiles.contains(f)) {
				WiFi_sending_Activity.selectedFiles.add(f);
			}
		}
		updateSelectedCount();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}

	}

	/**
	 * Removes only this list's files, so images, videos, music, apps and files selected in other
	 * lists stay selected.
	 */
	private void deselectAll() {
		for (File f : allFiles) {
			WiFi_sending_Activity.selectedFiles.remove(f);

		}
		updateSelectedCount();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Sums all five static selections. For example, 2 files, 3 images, 0 videos, 1 music and 0
	 * apps set the button to the selected label followed by " (6)".
	 */
	private void updateSelectedCount() {
		int totalSelected = WiFi_sending_Activity.selectedFiles.size()
				+ WiFi_sending_Activity.selectedImages.size()
				+ WiFi_sending_Activity.selectedVideos.size()
				+ WiFi_sending_Activity.selectedMusic.size()
				+ WiFi_sending_Activity.selectedApps.size();
		String selected = getResources().getString(R.string.selected) + " ("
				+ Integer.toString(totalSelected) + ")";
		activity.selectedButton.setText(selected);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Runs after onCreateView, so searchBox and listView already exist here.
		super.onActivityCreated(savedInstanceState);

		// Starts empty so that selectAll and deselectAll have a list to iterate before the thread
		// delivers.
		allFiles = new ArrayList<File>();
		filteredFiles = new ArrayList<File>();
		// Search stays off until the loaded list is shown and its watcher is attached.
		searchBox.setEnabled(false);

		new Thread(new Runnable() {

			@Override
			public void run() {
				// Assigned to allFiles only once it is complete and sorted.
				ArrayList<File> loaded = new ArrayList<File>();
				Uri uri = MediaStore.Files.getContentUri("external");
				ContentResolver cr = context.getContentResolver();
				String[] projection = { MediaStore.Files.FileColumns.DATA };
				// Null when the platform has no mapping for "doc". The query is then skipped and
				// an empty list is shown. The same type is reused for the long-press view intent.
				String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension("doc");

				if (type != null) {
					// Filters on the mime_type column with one argument. The provider's
					// display-name order is replaced by the sort below.
					Cursor c = cr.query(
							uri,
							projection,
							"mime_type=?",
							new String[] { type },
							android.provider.MediaStore.Files.FileColumns.DISPLAY_NAME);

					if (c != null) {
						int dataColumn = c
								.getColumnIndex(android.provider.MediaStore.Files.FileColumns.DATA);

						while (c.moveToNext()) {

							File f = new File(c.getString(dataColumn));
							// Skips media-store rows whose file is no longer on disk.
							if (f.exists()) {
								loaded.add(f);
							}

						}
						c.close();
					}
				}

				// Case-insensitive name order, for example "b.doc" and "A.doc" become "A.doc",
				// "b.doc".
				Collections.sort(loaded, new Comparator<File>() {
					public int compareByName(File file1, File file2) {
						return file1.getName().compareToIgnoreCase(
								file2.getName());
					}

					@Override
					public int compare(File file1, File file2) {
						return compareByName(file1, file2);
					}
				});
				// A single volatile write publishes the finished list, so readers see either the
				// empty list or the complete sorted one.
				allFiles = loaded;

				// Views may only be touched on the UI thread, so adapter creation and listener
				// wiring are posted there.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The adapter receives a copy, so the list it holds is not the same object
						// as allFiles, which the search watcher still reads after calling
						// adapter.clear().
						adapter = new FileListAdapter2(context,
								R.layout.custum_list_item_insatalled_app,
								new ArrayList<File>(allFiles),
								R.drawable.doc_file);
						listView.setAdapter(adapter);
						listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								CheckBox checkBox = (CheckBox) view
										.findViewById(R.id.checkBox1);
								File f = (File) parent
										.getItemAtPosition(position);
								// The row's checkbox state decides the toggle, and both the static
								// selection and the checkbox are updated directly.
								if (checkBox.isChecked()) {
									WiFi_sending_Activity.selectedFiles.remove(f);
									checkBox.setChecked(false);
								} else {
									WiFi_sending_Activity.selectedFiles.add(f);
									checkBox.setChecked(true);
								}
								updateSelectedCount();
							}

						});
						listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

							@Override
							public boolean onItemLongClick(AdapterView<?> parent,
									View view, int position, long id) {
								File f = (File) parent
										.getItemAtPosition(position);

								// Opens the file in an external viewer with the MIME type found by
								// the loader. Returning true consumes the long press, so the click
								// toggle does not also run.
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setDataAndType(Uri.fromFile(f), type);
								try {
									startActivity(intent);
								} catch (ActivityNotFoundException e) {
									Toast.makeText(
											context,
											R.string.no_sutable_app_for_opening,
											Toast.LENGTH_LONG).show();
								}
								return true;
							}
						});
						searchBox
								.addTextChangedListener(new TextWatcher() {

									@Override
									public void onTextChanged(
											CharSequence s, int start,
											int before, int count) {

									}

									@Override
									public void beforeTextChanged(
											CharSequence s, int start,
											int count, int after) {

									}

									@Override
									public void afterTextChanged(Editable s) {
										// Both sides are lowercased with Locale.ROOT so matching
										// does not depend on the device language. An empty query
										// puts the full allFiles list back into the adapter.
										filteredFiles.clear();
										final String query = s.toString()
												.toLowerCase(Locale.ROOT);
										if (query.length() > 0) {
											for (File f : allFiles) {
												if (f.getName()
														.toLowerCase(
																Locale.ROOT)
														.contains(query)) {
													filteredFiles.add(f);
												}
											}
											// For query "re" with matches "Area.doc", "Report.doc"
											// and "readme.doc", the order is "readme.doc", then
											// "Report.doc" (both prefix matches, ordered by name),
											// then "Area.doc".
											try {
												// Names starting with the query come first
												java.util.Collections
														.sort(filteredFiles,
																new Comparator<File>() {
																	public int compareByQuery(
																			File file1,
																			File file2) {
																		if (file1
																				.getName()
																				.toLowerCase(
																						Locale.ROOT)
																				.startsWith(
																						query)
																				&& !file2
																						.getName()
																						.toLowerCase(
																								Locale.ROOT)
																						.startsWith(
																								query)) {
																			return -1;
																		} else if (!file1
																				.getName()
																				.toLowerCase(
																						Locale.ROOT)
																				.startsWith(
																						query)
																				&& file2
																						.getName()
																						.toLowerCase(
																								Locale.ROOT)
																						.startsWith(
																								query)) {
																			return 1;
																		} else {
																			// Both names start with the query or neither does,
																			// so they fall back to case-insensitive name order.
																			return file1
																					.getName()
																					.compareToIgnoreCase(
																							file2.getName());
																		}
																	}

																	@Override
																	public int compare(
																			File file1,
																			File file2) {
																		return compareByQuery(
																				file1,
																				file2);
																	}
																});
											} catch (Exception e) {
												e.printStackTrace();
											}
											adapter.clear();
											adapter.addFiles(filteredFiles);
											adapter.notifyDataSetChanged();
										} else {
											adapter.clear();
											adapter.addFiles(allFiles);
											adapter.notifyDataSetChanged();
										}
									}
								});
						// Hides the spinner and enables search once the adapter and all listeners
						// are in place.
						progressBar.setVisibility(View.INVISIBLE);
						searchBox.setEnabled(true);

					}
				});
			}
		}).start();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebinds rows on return to the fragment. The adapter is null if loading has not finished.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void refresh() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

}
