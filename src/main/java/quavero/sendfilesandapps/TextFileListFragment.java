/*
 * Lists the device's files with the .txt extension for selection and sending. It loads them the
 * same way as the document list. A thread started in onActivityCreated queries MediaStore by the
 * MIME type mapped to "txt", drops paths missing on disk, sorts by name and posts to the UI
 * thread. There the adapter, the tap, long-press and search handlers are created. Tapping a row
 * changes the static selectedFiles collection on WiFi_sending_Activity, and each change refreshes
 * the host button with the combined count of all its selection collections.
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
 * Being Refreshable lets the host call refresh(), which here just notifies the adapter.
 */
public class TextFileListFragment extends Fragment implements
		Refreshable {
	/**
	 * allFiles is built on the loader thread and handed over whole, once sorted, to the UI thread.
	 */
	volatile ArrayList<File> allFiles;
	/**
	 * Reused for every search: cleared, refilled with matches and passed to the adapter.
	 */
	ArrayList<File> filteredFiles;
	Context context;
	/**
	 * Created only inside the runnable posted by the loader thread. Code that can run earlier
	 * tests it against null.
	 */
	volatile FileListAdapter2 adapter;
	ListView listView;
	EditText searchBox;
	ProgressBar progressBar;
	/**
	 * Holds the host typed as WiFi_sending_Activity, set in onAttach alongside context.
	 */
	WiFi_sending_Activity activity;

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		context = activity;
		// The cast fails with ClassCastException for any other host type.
		this.activity = (WiFi_sending_Activity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.wifi_fragment_sending_for_all,
				container, false);
		// These views are filled in later by onActivityCreated and the loader callback, so they
		// are kept in fields.
		listView = (ListView) v.findViewById(R.id.listView1);
		searchBox = (EditText) v.findViewById(R.id.editText1);
		progressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
		((ImageButton)v.findViewById(R.id.select_deselect_imageButton)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				Resources res = getResources();
				CharSequence[] values = new CharSequence[]{
						res.getString(R.string.select_all),
						res.getString(R.string.deselect_all)
				};
				builder.setItems(values, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The dialog items are select-all at index 0 and deselect-all at index 1.
						if(which==0){
							selectAll();
						}
						else if(which==1){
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
	 * The contains check prevents duplicates. Before the loader finishes, the list is empty and
	 * this is a no-op apart from the count refresh.
	 */
	private void selectAll(){
		for(File f:allFiles){
			if(!WiFi_sending_Activity.selectedFiles.contains(f)){
				WiFi_sending_Activity.selectedFiles.add(f);
			}
		}
		updateSelectedCount();
		if(adapter!=null){
			adapter.notifyDataSetChanged();
		}
		
	}
	/**
	 * Only this fragment's files are removed. Selections of other media types and other lists are
	 * untouched.
	 */
	private void deselectAll(){
		for(File f:allFiles){
			WiFi_sending_Activity.selectedFiles.remove(f);
			
		}
		updateSelectedCount();
		if(adapter!=null){
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * For example, 4 files plus 1 app and nothing else gives the selected label with " (5)"
	 * appended.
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
		super.onActivityCreated(savedInstanceState);

		// An empty list is in place until the loader thread replaces it.
		allFiles = new ArrayList<File>();
		filteredFiles = new ArrayList<File>();
		// Disabled until the list is shown, because the text watcher is only attached in the UI
		// callback.
		searchBox.setEnabled(false);

		new Thread(new Runnable() {

			@Override
			public void run() {
				// Assigned to allFiles only once it is complete and sorted.
				ArrayList<File> loaded = new ArrayList<File>();
				Uri uri = MediaStore.Files.getContentUri("external");
				ContentResolver cr = context.getContentResolver();
				String[] projection = { MediaStore.Files.FileColumns.DATA };
				// If no MIME type is known for "txt", no query runs and the list stays empty. The
				// value is also captured for the long-press intent.
				String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension("txt");
				if (type != null) {
					// Rows are restricted to that single MIME type. Their display-name order is
					// overridden by the sort that follows.
					Cursor c = cr.query(uri, projection, "mime_type=?",
							new String[] { type },
							android.provider.MediaStore.Files.FileColumns.DISPLAY_NAME);

					if (c != null) {
						int dataColumn = c
								.getColumnIndex(android.provider.MediaStore.Files.FileColumns.DATA);
						while (c.moveToNext()) {

							File f = new File(c.getString(dataColumn));
							// Media-store entries can outlive their files, so only paths that
							// still exist are kept.
							if (f.exists()) {
								loaded.add(f);
							}

						}
						c.close();
					}
				}
				// Orders by file name ignoring case, e.g. "notes.txt", "Log.txt" becomes
				// "Log.txt", "notes.txt".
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
				// Assigned only after sorting, so the volatile field never exposes a partly filled
				// list.
				allFiles = loaded;

				// List and view setup must happen on the UI thread.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The adapter gets its own copy, so clearing and refilling it during
						// search leaves allFiles available as the source for later queries.
						adapter = new FileListAdapter2(
								context,
								R.layout.custum_list_item_insatalled_app,
								new ArrayList<File>(allFiles), R.drawable.text_file);
						listView.setAdapter(adapter);
						listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								CheckBox checkBox = (CheckBox) view
										.findViewById(R.id.checkBox1);
								File f = (File) parent
										.getItemAtPosition(position);
								// Toggles by the visible checkbox state, updating the static
								// selection and the checkbox together.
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
								File f = (File) parent.getItemAtPosition(position);
								
								// Long press opens the file in a viewer for its text MIME type. If
								// no app can handle it, a toast is shown. Returning true stops the
								// tap handler from also firing.
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setDataAndType(Uri.fromFile(f), type);
							    
								try {
								    startActivity(intent);
								} catch (ActivityNotFoundException e) {
								    Toast.makeText(context, R.string.no_sutable_app_for_opening, Toast.LENGTH_LONG)
								            .show();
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
										// Matching is a case-insensitive substring test using
										// Locale.ROOT. Clearing the box restores every loaded
										// file.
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
											// For query "lo" with matches "Hello.txt" and
											// "log.txt", the order is "log.txt" (prefix match)
											// before "Hello.txt".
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
																			// When both or neither name starts with the query,
																			// plain case-insensitive name order decides.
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
						// Loading is done: the spinner is hidden and search is enabled.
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
		// Rows are rebound on resume once the adapter exists.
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
