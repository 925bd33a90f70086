/*
 * Lists APK files found through MediaStore and lets the user tick them into the static
 * WiFi_sending_Activity.selectedFiles, which the other selection tabs share. Lifecycle order
 * matters: onAttach stores the host activity, onCreateView binds the views, and onActivityCreated
 * starts a background thread that queries, filters and sorts the files. When that thread finishes,
 * it builds the adapter and installs the click, long-click and search handlers on the UI thread.
 * Until then adapter is null, and the search box stays disabled.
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

public class FileSelectionFragment extends Fragment implements Refreshable {
	/**
	 * Written by the loader thread and read on the UI thread. It is replaced in one step with the
	 * finished list, never filled in place.
	 */
	volatile ArrayList<File> allFiles;
	/**
	 * Reused buffer for search results, cleared on every text change. The adapter copies its
	 * elements through addFiles, so clearing it later leaves the shown rows untouched.
	 */
	ArrayList<File> filteredFiles;
	WiFi_sending_Activity activity;
	ListView listView;
	ProgressBar progressBar;
	EditText searchBox;
	/**
	 * Null until loading completes, which is why every use outside the load callback first checks
	 * for null.
	 */
	volatile FileListAdapter2 adapter;
	Context context;

	/**
	 * Totals all five static selection lists, so the button shows the selection count across every
	 * tab, not only this one.
	 */
	private void updateSelectedCount() {
		int selectedCount = WiFi_sending_Activity.selectedFiles.size() + WiFi_sending_Activity.selectedImages.size()
				+ WiFi_sending_Activity.selectedVideos.size() + WiFi_sending_Activity.selectedMusic.size()
				+ WiFi_sending_Activity.selectedApps.size();
		activity.selectedButton.setText(getResources().getString(R.string.selected) + " (" + Integer.toString(selectedCount) + ")");
	}

	private void selectAll() {
		// Walks allFiles rather than the adapter, so files hidden by the current search are
		// selected too. The contains check keeps duplicates out of the list. While loading is
		// still running, allFiles is empty and nothing is selected.
		for (File file : allFiles) {
			if (!WiFi_sending_Activity.selectedFiles.contains(file)) {
				WiFi_sending_Activity.selectedFiles.add(file);
			}
		}
		updateSelectedCount();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	private void deselectAll() {
		// List.remove drops one occurrence per file. selectAll adds each file at most once.
		for (File file : allFiles) {
			WiFi_sending_Activity.selectedFiles.remove(file);
		}
		updateSelectedCount();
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

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Both lists are set to empty lists before the thread starts, so code that runs before
		// loading ends sees empty lists rather than null.
		allFiles = new ArrayList<File>();
		filteredFiles = new ArrayList<File>();
		// Re-enabled only once the text watcher and adapter exist.
		searchBox.setEnabled(false);
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Assigned to allFiles only once it is complete and sorted.
				ArrayList<File> loaded = new ArrayList<File>();
				Uri filesUri = MediaStore.Files.getContentUri("external");
				ContentResolver contentResolver = context.getContentResolver();
				String[] projection = new String[] { MediaStore.Files.FileColumns.DATA };
				final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("apk");
				Cursor cursor = null;
				// If MimeTypeMap has no type for "apk", no query is made and the list stays empty.
				if (mimeType != null) {
					cursor = contentResolver.query(filesUri, projection, MediaStore.Files.FileColumns.MIME_TYPE + "=?",
							new String[] { mimeType }, MediaStore.Files.FileColumns.DISPLAY_NAME);
				}

				if (cursor != null) {
					int dataIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
					while (cursor.moveToNext()) {
						File file = new File(cursor.getString(dataIndex));
						// Rows whose path no longer exists on disk are dropped.
						if (file.exists()) {
							loaded.add(file);
						}
					}
					cursor.close();
				}
				// The sort ignores case, so "apple.apk" comes before "Banana.apk".
				Collections.sort(loaded, new Comparator() {
					public int compareFiles(File file0, File file1) {
						return file0.getName().compareToIgnoreCase(file1.getName());
					}

					@Override
					public int compare(Object arg0, Object arg1) {
						return compareFiles((File) arg0, (File) arg1);
					}
				});
				// The volatile write publishes the complete, sorted list to the UI thread in one
				// step.
				allFiles = loaded;
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// The adapter gets a copy, so the search watcher's adapter.clear() empties
						// only the copy and leaves allFiles intact.
						adapter = new FileListAdapter2(context, R.layout.custum_list_item_insatalled_app, new ArrayList<File>(
								allFiles), R.drawable.android_app);
						listView.setAdapter(adapter);
						listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
								CheckBox checkbox = (CheckBox) v.findViewById(R.id.checkBox1);
								// The item comes from the adapter, so a position in a filtered
								// view maps to the filtered file.
								File file = (File) parent.getItemAtPosition(position);
								// Toggles by the row's checkbox state, which getView keeps in step
								// with selectedFiles.
								if (checkbox.isChecked()) {
									WiFi_sending_Activity.selectedFiles.remove(file);
									checkbox.setChecked(false);
								} else {
									WiFi_sending_Activity.selectedFiles.add(file);
									checkbox.setChecked(true);
								}
								updateSelectedCount();
							}

						});
						listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

							@Override
							public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
								File file = (File) parent.getItemAtPosition(position);
								Intent intent = new Intent(Intent.ACTION_VIEW);
								// Uses the same MIME type the query matched. If no activity
								// handles it, a toast is shown instead.
								intent.setDataAndType(Uri.fromFile(file), mimeType);
								try {
									startActivity(intent);
								} catch (ActivityNotFoundException e) {
									Toast.makeText(context, R.string.no_sutable_app_for_opening, Toast.LENGTH_LONG).show();
								}

								// Returning true consumes the long press, so the click listener
								// does not also toggle the selection.
								return true;
							}
						});
						searchBox.addTextChangedListener(new TextWatcher() {

							@Override
							public void afterTextChanged(Editable arg0) {

								filteredFiles.clear();
								// Both the query and the names are lowercased with Locale.ROOT, so
								// matching does not depend on the device language. Example: "cam"
								// matches both "Camera.apk" and "MyCam.apk".
								final String s = arg0.toString().toLowerCase(Locale.ROOT);
								if (s.length() > 0) {
									for (File file : allFiles) {
										String name = file.getName().toLowerCase(Locale.ROOT);
										if (name.contains(s)) {
											filteredFiles.add(file);
										}
									}

									try {
										// Names that start with the query come first, then
										// case-insensitive name order. Example: for "ra",
										// "Radio.apk" sorts before "Camera.apk", even though C
										// comes before M by name alone.
										Collections.sort(filteredFiles, new Comparator() {
											public int compareByPrefix(File file0, File file1) {
												if (file0.getName().toLowerCase(Locale.ROOT).startsWith(s)
														&& !file1.getName().toLowerCase(Locale.ROOT).startsWith(s)) {
													return -1;
												} else if (!file0.getName().toLowerCase(Locale.ROOT).startsWith(s)
														&& file1.getName().toLowerCase(Locale.ROOT).startsWith(s)) {
													return 1;
												} else {
													return file0.getName().compareToIgnoreCase(file1.getName());
												}

											}

											@Override
											public int compare(Object arg0, Object arg1) {

												return compareByPrefix((File) arg0, (File) arg1);
											}
										});
									} catch (Exception e) {
										e.printStackTrace();
									}
									// Replaces the adapter's contents with the filtered results,
									// and the notify call redraws the list.
									adapter.clear();
									adapter.addFiles(filteredFiles);
									adapter.notifyDataSetChanged();

								} else {
									// An empty query restores the full loaded list.
									adapter.clear();
									adapter.addFiles(allFiles);
									adapter.notifyDataSetChanged();
								}
							}

							@Override
							public void beforeTextChanged(CharSequence s, int start, int count, int after) {
							}

							@Override
							public void onTextChanged(CharSequence s, int start, int before, int count) {

							}
						});
						// Loading is finished: hide the spinner and let the user search.
						progressBar.setVisibility(View.INVISIBLE);
						searchBox.setEnabled(true);
					}
				});

			}
		}).start();

	}

	public void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;
		// The host must be WiFi_sending_Activity; any other host makes this cast throw
		// ClassCastException.
		this.activity = (WiFi_sending_Activity) context;

	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.wifi_fragment_sending_for_all, container, false);
		listView = (ListView) view.findViewById(R.id.listView1);
		searchBox = (EditText) view.findViewById(R.id.editText1);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
		// Offers a dialog whose item positions map to actions: 0 is select all, 1 is deselect all.
		ImageButton selectAllDeselectAll = (ImageButton) view.findViewById(R.id.select_deselect_imageButton);
		selectAllDeselectAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
				final Resources resources = getResources();
				dialogBuilder.setItems(
						new String[] { resources.getString(R.string.select_all), resources.getString(R.string.deselect_all) },
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (which == 0) {
									selectAll();
								} else if (which == 1) {
									deselectAll();
								}
							}

						});
				dialogBuilder.setNegativeButton(R.string.cancel, null);
				dialogBuilder.show();
			}
		});

		return view;
	}

	public void onResume() {
		super.onResume();
		// Redraws ticks so selections changed in other tabs while this one was away are shown.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

}
