/*
 * Lists the device's audio files from the media store, lets the user filter them by name and tick
 * them, and shares the ticked ones through a system chooser. onAttach takes the hosting activity
 * and its selection list, onCreateView binds the list, search box, spinner and menu button, and
 * onActivityCreated starts a background thread that queries the media store and installs the
 * adapter and listeners on the UI thread. The selection list is the same object the activity
 * holds, so every tick, untick or share changes the activity's list and is followed by a call to
 * its updateShareCount. onResume reloads through loadAudios when the system-audio preference has
 * changed.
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
import java.util.Iterator;
import java.util.Locale;

public class AudioShareFragment extends Fragment {
	/**
	 * Every loaded audio, sorted by name; replaced whole by the loader thread, and the list the
	 * search filter reads from.
	 */
	volatile ArrayList<SharedFile> allAudios;
	/**
	 * Matches for the current search text; cleared and refilled on each text change, and only
	 * touched on the UI thread.
	 */
	ArrayList<SharedFile> filteredAudios;
	/**
	 * Same list object as the activity's selectedAudios, assigned in onAttach, so changes here are
	 * seen by the activity.
	 */
	volatile ArrayList<SharedFile> selectedAudios;
	volatile MusicListAdapter adapter;
	Context context;
	B_Main2Activity activity;
	/**
	 * Whether internal-storage audio is listed as well; read from preferences and compared again
	 * on each resume.
	 */
	volatile boolean showSystemAudio;
	ListView listView;
	EditText searchBox;
	ProgressBar progressBar;
	/**
	 * Created in onActivityCreated on the UI thread and passed to the adapter.
	 */
	Handler handler;

	/**
	 * Runs on a worker thread: queries external audio, plus internal audio when showSystemAudio is
	 * set, sorts the merged result and pushes it into the existing adapter on the UI thread.
	 */
	private void loadAudios() {
		ContentResolver cr = context.getContentResolver();
		ArrayList<SharedFile> loadedAudios = new ArrayList<>();

		String[] projection = { MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.Audio.AudioColumns.SIZE, MediaStore.MediaColumns.DATA };
		String sortOrder = MediaStore.Audio.AudioColumns.DISPLAY_NAME;
		Cursor audios = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null, sortOrder);

		if (audios != null) {
			int nameColumnIndex = audios.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
			int sizeColumnIndex = audios.getColumnIndex(MediaStore.Audio.AudioColumns.SIZE);
			int dataColumnIndex = audios.getColumnIndex(MediaStore.MediaColumns.DATA);
			while (audios.moveToNext()) {
				String name = audios.getString(nameColumnIndex);
				// With no display name, falls back to the file name from the path only if that
				// file exists, e.g. "/sdcard/Music/a.mp3" gives "a.mp3", otherwise "".
				if (name == null) {
					name = "";
					File f = new File(audios.getString(dataColumnIndex));
					if (f.exists()) {
						name = f.getName();
					}
				}
				SharedFile audio = new SharedFile(name, audios.getLong(sizeColumnIndex), audios.getString(dataColumnIndex));
				loadedAudios.add(audio);
			}
			audios.close();
		}
		// Internal rows are appended after external ones; the final sort merges the two sources by
		// name.
		if (showSystemAudio) {
			audios = cr.query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, projection, null, null, sortOrder);
			if (audios != null) {
				int nameColumnIndex = audios.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
				int sizeColumnIndex = audios.getColumnIndex(MediaStore.Audio.AudioColumns.SIZE);
				int dataColumnIndex = audios.getColumnIndex(MediaStore.MediaColumns.DATA);
				while (audios.moveToNext()) {
					String name = audios.getString(nameColumnIndex);
					if (name == null) {
						name = "";
						File f = new File(audios.getString(dataColumnIndex));
						if (f.exists()) {
							name = f.getName();
						}
					}
					SharedFile audio = new SharedFile(name, audios.getLong(sizeColumnIndex), audios.getString(dataColumnIndex));
					loadedAudios.add(audio);
				}
				audios.close();
			}
		}
		// Case-insensitive, so "beta" sorts before "Charlie" although 'C' has a smaller code than
		// 'b'.
		Collections.sort(loadedAudios, new Comparator<SharedFile>() {
			public int compare(SharedFile a1, SharedFile a2) {
				return a1.getName().compareToIgnoreCase(a2.getName());
			}
		});

		// Handed over whole, so the UI thread sees either the old list or the loaded one.
		allAudios = loadedAudios;

		// Adapter and views may only be touched on the UI thread; the spinner is hidden and search
		// re-enabled even when no adapter exists yet.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (adapter != null) {
					adapter.clear();
					adapter.addItems(allAudios);
					adapter.notifyDataSetChanged();
				}
				progressBar.setVisibility(View.INVISIBLE);
				searchBox.setEnabled(true);
			}
		});
	}

	/**
	 * Matches by path rather than identity, and removes every entry with that path, so a path
	 * ticked twice is fully cleared.
	 */
	private void removeAudioByPath(ArrayList<SharedFile> audios, SharedFile audio) {
		Iterator<SharedFile> iterator = audios.iterator();
		while (iterator.hasNext()) {
			SharedFile entry = iterator.next();
			if (entry.getPath().equals(audio.getPath())) {
				iterator.remove();
			}
		}
	}

	/**
	 * Copies the full list, not the filtered one, so hidden rows are selected too; the adapter
	 * redraw updates the visible checkboxes.
	 */
	private void selectAll() {
		selectedAudios.clear();
		selectedAudios.addAll(allAudios);
		refreshActivity();
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	private void deselectAll() {
		selectedAudios.clear();
		refreshActivity();
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	private void notifySelectionAdded() {
		refreshActivity();
	}

	private void notifySelectionRemoved() {
		refreshActivity();
	}

	/**
	 * Each selection change funnels here so the activity can recount the shared list.
	 */
	private void refreshActivity() {
		activity.updateShareCount();
	}

	/**
	 * Builds file URIs from the stored paths and sends them all in one ACTION_SEND_MULTIPLE
	 * intent; with nothing selected it only shows a toast.
	 */
	private void shareSelected() {
		if (selectedAudios.size() > 0) {
			ArrayList<Uri> fileUris = new ArrayList<>();
			for (SharedFile sharedAudio : selectedAudios) {
				fileUris.add(Uri.fromFile(new File(sharedAudio.getPath())));
			}
			// The selection is emptied once the URIs are built, before the chooser opens, and the
			// count is refreshed afterwards.
			selectedAudios.clear();
			Intent sharingIntent = new Intent();
			sharingIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
			sharingIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
			sharingIntent.setType("audio/*");
			sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_via)));
			activity.updateShareCount();
		} else
			Toast.makeText(context, R.string.no_selected_audios, Toast.LENGTH_LONG).show();
	}

	/**
	 * Reads the preference, disables search until loading ends, then loads on a new thread, doing
	 * the same work as loadAudios but also creating the adapter and wiring the click, long-click
	 * and search listeners once the data is in.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		showSystemAudio = sp.getBoolean(getResources().getString(R.string.SHOW_SYSTEM_AUDIO_PREF_KEY), false);
		allAudios = new ArrayList<>();
		filteredAudios = new ArrayList<>();
		// Search stays off until the loader thread has installed the adapter, since
		// afterTextChanged uses it without a null check.
		searchBox.setEnabled(false);
		handler = new Handler();

		new Thread(new Runnable() {
			@Override
			public void run() {
				ContentResolver cr = context.getContentResolver();
				ArrayList<SharedFile> loadedAudios = new ArrayList<>();

				String[] projection = { MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.Audio.AudioColumns.SIZE, MediaStore.MediaColumns.DATA };
				String sortOrder = MediaStore.Audio.AudioColumns.DISPLAY_NAME;
				Cursor audios = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null, sortOrder);

				if (audios != null) {
					int nameColumnIndex = audios.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
					int sizeColumnIndex = audios.getColumnIndex(MediaStore.Audio.AudioColumns.SIZE);
					int dataColumnIndex = audios.getColumnIndex(MediaStore.MediaColumns.DATA);
					while (audios.moveToNext()) {
						String name = audios.getString(nameColumnIndex);
						if (name == null) {
							name = "";
							File f = new File(audios.getString(dataColumnIndex));
							if (f.exists()) {
								name = f.getName();
							}
						}
						SharedFile audio = new SharedFile(name, audios.getLong(sizeColumnIndex), audios.getString(dataColumnIndex));
						loadedAudios.add(audio);
					}
					audios.close();
				}
				if (showSystemAudio) {
					audios = cr.query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, projection, null, null, sortOrder);
					if (audios != null) {
						int nameColumnIndex = audios.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
						int sizeColumnIndex = audios.getColumnIndex(MediaStore.Audio.AudioColumns.SIZE);
						int dataColumnIndex = audios.getColumnIndex(MediaStore.MediaColumns.DATA);
						while (audios.moveToNext()) {
							String name = audios.getString(nameColumnIndex);
							if (name == null) {
								name = "";
								File f = new File(audios.getString(dataColumnIndex));
								if (f.exists()) {
									name = f.getName();
								}
							}
							SharedFile audio = new SharedFile(name, audios.getLong(sizeColumnIndex), audios.getString(dataColumnIndex));
							loadedAudios.add(audio);
						}
						audios.close();
					}
				}
				Collections.sort(loadedAudios, new Comparator<SharedFile>() {
					public int compare(SharedFile a1, SharedFile a2) {
						return a1.getName().compareToIgnoreCase(a2.getName());
					}
				});

				// Handed over whole, so the UI thread sees either the empty list or the loaded one.
				allAudios = loadedAudios;
				activity.runOnUiThread(new Runnable() {
					public void run() {
						// The adapter gets its own copy of allAudios, so later clears of allAudios
						// in onResume do not empty the adapter's backing data directly.
						adapter = new MusicListAdapter(context, R.layout.custum_list_item_insatalled_app, new ArrayList<SharedFile>(allAudios),R.drawable.music, handler, selectedAudios);
						listView.setAdapter(adapter);
						listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
								CheckBox cb = (CheckBox) v.findViewById(R.id.checkBox1);
								// The row's checkbox state decides whether this click removes the
								// item from the selection or adds it; adding does not check for an
								// existing entry.
								if (cb.isChecked()) {
									SharedFile audio = (SharedFile) p.getItemAtPosition(pos);
									removeAudioByPath(selectedAudios, audio);
									notifySelectionRemoved();
									cb.setChecked(false);
								} else {
									SharedFile audio = (SharedFile) p.getItemAtPosition(pos);
									selectedAudios.add(audio);
									notifySelectionAdded();
									cb.setChecked(true);
								}
							}
						});
						// A long press opens the file in an audio viewer; returning true marks the
						// press as consumed.
						listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
							@Override
							public boolean onItemLongClick(AdapterView<?> p, View v, int pos, long id) {
								SharedFile audio = (SharedFile) p.getItemAtPosition(pos);
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setDataAndType(Uri.fromFile(new File(audio.getPath())), "audio/*");
								startActivity(intent);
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
								// Rebuilds the filter on every edit: a non-empty lowercase query
								// keeps names containing it, and an empty one restores the full
								// list.
								filteredAudios.clear();
								final String searchText = s.toString().toLowerCase(Locale.ROOT);
								if (searchText.length() > 0) {
									for (SharedFile audio : allAudios) {
										if (audio.getName().toLowerCase(Locale.ROOT).contains(searchText))
											filteredAudios.add(audio);
									}
									// Prefix matches rank first, then case-insensitive order; for
									// "ro" and names "Intro", "Rock", "robot", all three match and
									// sort as "robot", "Rock", "Intro". A sort failure is printed
									// and the unsorted matches are still shown.
									try {
										// names starting with the search text come first
										Collections.sort(filteredAudios, new Comparator<SharedFile>() {
											public int compare(SharedFile a1, SharedFile a2) {
												if (a1.getName().toLowerCase(Locale.ROOT).startsWith(searchText) && !a2.getName().toLowerCase(Locale.ROOT).startsWith(searchText)) {
													return -1;
												} else if (!a1.getName().toLowerCase(Locale.ROOT).startsWith(searchText) && a2.getName().toLowerCase(Locale.ROOT).startsWith(searchText)) {
													return 1;
												} else {
													return a1.getName().compareToIgnoreCase(a2.getName());
												}
											}
										});
									} catch (Exception e) {
										e.printStackTrace();
									}
									adapter.clear();
									adapter.addItems(filteredAudios);
									adapter.notifyDataSetChanged();
								} else {
									adapter.clear();
									adapter.addItems(allAudios);
									adapter.notifyDataSetChanged();
								}
							}
						});
						progressBar.setVisibility(View.INVISIBLE);
						searchBox.setEnabled(true);
					}
				});
			}
		}).start();

	}

	/**
	 * Runs before the view and activity callbacks, so context, activity and the shared selection
	 * are set before any other method uses them.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;
		// The host must be a B_Main2Activity, or this cast throws.
		activity = (B_Main2Activity) context;
		this.selectedAudios = activity.selectedAudios;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflates the b_fragment_apps layout and keeps the list, search box and spinner for the
		// loader callbacks.
		View view = inflater.inflate(R.layout.b_fragment_apps, container, false);
		listView = (ListView) view.findViewById(R.id.listView1);
		searchBox = (EditText) view.findViewById(R.id.editText1);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
		ImageButton ib = (ImageButton) view.findViewById(R.id.back_up_apps_image_button);
		ib.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View p1) {
				Resources res = getResources();
				// Order here fixes the dialog indices handled below: 0 shares, 1 selects all, 2
				// deselects all.
				final String[] menuItemsTexts = {res.getString(R.string.share_selecte_audios_only), res.getString(R.string.select_all_audios), res.getString(R.string.deselect_all_audios)};
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setNegativeButton(R.string.cancel, null);
				builder.setItems(menuItemsTexts, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface p1, int p2) {
						switch (p2) {
							case 0:
								shareSelected();
								break;
							case 1:
								selectAll();
								break;
							case 2:
								deselectAll();
								break;
						}
					}
				});
				builder.setNegativeButton(R.string.cancel, null);
				builder.show();
			}
		});
		return view;
	}

	/**
	 * Redraws rows against the current shared selection, then reloads only if the system-audio
	 * preference differs from the value last used.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (adapter != null)
			adapter.notifyDataSetChanged();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		boolean newShowSystemAudios = sp.getBoolean(getResources().getString(R.string.SHOW_SYSTEM_AUDIO_PREF_KEY), false);
		if (newShowSystemAudios != showSystemAudio) {
			showSystemAudio = newShowSystemAudios;
			// Clears stored lists, search text and adapter and shows the spinner, so the view
			// stays empty and search stays off until loadAudios refills it.
			allAudios.clear();
			filteredAudios.clear();
			searchBox.setText("");
			searchBox.setEnabled(false);
			progressBar.setVisibility(View.VISIBLE);
			if (adapter != null) {
				adapter.clear();
				adapter.notifyDataSetChanged();
			}
			// Media store queries run off the UI thread; loadAudios posts its result back itself.
			new Thread(new Runnable() {
				@Override
				public void run() {
					loadAudios();
				}
			}).start();
		}
	}
}
