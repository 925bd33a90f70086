/*
 * Lists the device's images from the media store in either a thumbnail grid or a detail list, lets
 * the user tick images, and shares the ticked ones through a system chooser. onAttach must run
 * first: it takes the host activity and its shared selectedImages list, which onCreateView and
 * every later step read. onActivityCreated starts a worker thread that queries the media store,
 * marks paths containing "/DCIM/" as camera images, sorts both lists and hands them to the UI
 * thread. The UI thread then builds the adapter for the remembered view, wires the click and
 * search listeners and enables searching. The view mode, camera filter and sort order live in
 * fields of the activity, so they are shared with it.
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

public class ImagesFragment2 extends Fragment {

    /**
     * Both lists are filled and sorted on a worker thread in onActivityCreated, assigned here once
     * complete, and read on the UI thread. Adapters get their own copy or have items added from these lists.
     */
    volatile ArrayList<LogEntry> allImages;
    volatile ArrayList<LogEntry> cameraImages;
    /**
     * Same object as the activity's selectedImages, assigned in onAttach; every adapter is given
     * this same reference, so the list is only ever cleared or changed in place, never replaced.
     */
    volatile ArrayList<LogEntry> selectedImages;
    /**
     * Reused across keystrokes: each afterTextChanged clears it and refills it with the matches
     * from whichever source list the camera filter selects.
     */
    ArrayList<LogEntry> searchResults;
    GridView gridView;
    ListView listView;
    /**
     * Stays null until showGridView or the load callback creates it, which is why every use is
     * guarded by a null check; once created it is reused and only refilled.
     */
    volatile ImageGridAdapter gridAdapter;
    ImageListAdapter listAdapter;
    EditText searchEditText;
    ProgressBar progressBar;

    Handler handler;

    Context context;
    B_Main2Activity activity;
    /**
     * Used only to store the grid/list choice under SHOW_IMAGES_AS_GRID_VIEW_PREF_KEY when the
     * user switches view from the menu.
     */
    SharedPreferences preferences;

    // true when the image lists are sorted by name, false when sorted by date
    boolean sortedByName = false;


    /**
     * Called after a tap adds an entry, so the activity's share count follows the selection.
     */
    private void refreshActivity() {
        activity.updateShareCount();
    }

    /**
     * Does nothing when the lists are already in name order. Clearing the search first makes the
     * search watcher show the full list again, so the refill below never starts from a filtered
     * subset. Both source lists are sorted in place with a case-insensitive comparison, and only
     * the adapter on screen is refilled from the list the camera filter selects.
     */
    private void sortByName() {
        if (!sortedByName) {

            //turn off search
            try {
                if (searchEditText.getText().toString().length() > 0) {
                    searchEditText.setText("");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            // Both lists are sorted, not just the one on screen, so toggling the camera filter
            // later shows the other list already in name order.
            Collections.sort(allImages, new Comparator<LogEntry>() {
                public int compare(LogEntry m1, LogEntry m2) {
                    return m1.getName().compareToIgnoreCase(m2.getName());
                }
            });

            Collections.sort(cameraImages, new Comparator<LogEntry>() {
                public int compare(LogEntry m1, LogEntry m2) {
                    return m1.getName().compareToIgnoreCase(m2.getName());
                }
            });

            // The list adapter is refilled only while the list is on screen; otherwise the grid is
            // refilled. A hidden adapter picks up the new order from the sorted lists when
            // showListView or showGridView switches to it.
            if (listView.getVisibility() == View.VISIBLE && listAdapter != null) {
                if (activity.cameraImagesOnly) {
                    listAdapter.clear();
                    listAdapter.addItems(cameraImages);
                    listAdapter.notifyDataSetChanged();
                } else {
                    listAdapter.clear();
                    listAdapter.addItems(allImages);
                    listAdapter.notifyDataSetChanged();
                }

            } else if (gridAdapter != null) {
                if (activity.cameraImagesOnly) {
                    gridAdapter.clear();
                    // The grid adapter's showName flag follows the sort: true after sorting by
                    // name, false after sortByDate.
                    gridAdapter.showName = true;
                    gridAdapter.addItems(cameraImages);
                    gridAdapter.notifyDataSetChanged();
                } else {
                    gridAdapter.clear();
                    gridAdapter.showName = true;
                    gridAdapter.addItems(allImages);
                    gridAdapter.notifyDataSetChanged();
                }

            }


            // Records the order of allImages and cameraImages so a repeated menu choice skips the
            // sort; activity.imagesSortedByName is set separately by the menu handler.
            sortedByName = true;
        }
    }

    /**
     * Mirror of sortByName that puts the newest images first and does nothing unless the lists are
     * currently in name order.
     */
    private void sortByDate() {
        if (sortedByName) {


            //turn off search
            try {
                if (searchEditText.getText().toString().length() > 0) {
                    searchEditText.setText("");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Collections.sort(allImages, new Comparator<LogEntry>() {
                public int compare(LogEntry m1, LogEntry m2) {
                    // The operands are swapped (m2 against m1) to get descending order: for dates
                    // 100 and 200, compare(entry100, entry200) returns 200.compareTo(100), a
                    // positive value, so the entry dated 200 is placed first.
                    Long l1 = m2.getDateAdded();
                    Long l2 = m1.getDateAdded();
                    return l1.compareTo(l2);
                }
            });

            Collections.sort(cameraImages, new Comparator<LogEntry>() {
                public int compare(LogEntry m1, LogEntry m2) {
                    Long l1 = m2.getDateAdded();
                    Long l2 = m1.getDateAdded();
                    return l1.compareTo(l2);
                }
            });

            if (listView.getVisibility() == View.VISIBLE && listAdapter != null) {
                if (activity.cameraImagesOnly) {
                    listAdapter.clear();
                    listAdapter.addItems(cameraImages);
                    listAdapter.notifyDataSetChanged();
                } else {
                    listAdapter.clear();
                    listAdapter.addItems(allImages);
                    listAdapter.notifyDataSetChanged();
                }
            } else if (gridAdapter != null) {
                if (activity.cameraImagesOnly) {
                    gridAdapter.clear();
                    gridAdapter.showName = false;
                    gridAdapter.addItems(cameraImages);
                    gridAdapter.notifyDataSetChanged();
                } else {
                    gridAdapter.clear();
                    gridAdapter.showName = false;
                    gridAdapter.addItems(allImages);
                    gridAdapter.notifyDataSetChanged();
                }
            }


            sortedByName = false;

        }

    }

    /**
     * Called once for the grid and once for the list, so both views respond to taps after a
     * switch. A tap toggles selection, with the row's check box deciding whether the entry is
     * added or removed; a long press opens the image in a viewer.
     */
    private void setupItemListeners(final AbsListView v) {
        v.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Both the grid and the list item layouts must contain R.id.grid_view_checkBox2,
                // since the same lookup serves both views; the box's current state is what decides
                // between removal and addition.
                CheckBox cb = (CheckBox) view.findViewById(R.id.grid_view_checkBox2);
                if (cb.isChecked()) {

                    LogEntry entry = (LogEntry) parent.getItemAtPosition(position);
                    // Matching is by path rather than by object, so any entry with the same path
                    // is removed even if it is a different LogEntry instance.
                    removeMatchingItem(selectedImages, entry);
                    refreshActivityAfterRemoval();
                    cb.setChecked(false);
                } else {
                    LogEntry entry = (LogEntry) parent.getItemAtPosition(position);
                    // No duplicate check here: an unchecked box is taken to mean the entry is not
                    // in the selection.
                    selectedImages.add(entry);
                    refreshActivity();
                    cb.setChecked(true);
                }
            }
        });

        v.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                LogEntry entry = (LogEntry) parent.getItemAtPosition(position);
                // Builds a file Uri from the entry's path and asks the system to show it as any
                // image type; returning true consumes the long press.
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                File file = new File(entry.getPath());
                Uri uri = Uri.fromFile(file);
                intent.setDataAndType(uri, "image/*");
                startActivity(intent);
                return true;
            }
        });
    }

    /**
     * Removes every entry whose path equals the given entry's path, not just the first one.
     * Iterator.remove is used so removing while walking the list does not throw
     * ConcurrentModificationException.
     */
    private void removeMatchingItem(ArrayList<LogEntry> original, LogEntry entryToRemove) {
        Iterator<LogEntry> iterator = original.iterator();

        while (iterator.hasNext()) {
            if (iterator.next().getPath().equals(entryToRemove.getPath())) {
                iterator.remove();
            }
        }
    }

    private void refreshActivityAfterRemoval() {
        activity.updateShareCount();
    }

    /**
     * Adds every entry of the list chosen by the camera filter that is not yet selected. Entries
     * already selected from the other list stay selected. contains relies on LogEntry equality, so
     * duplicates are skipped only as far as LogEntry.equals recognises them.
     */
    private void selectAllItems() {

        if (activity.cameraImagesOnly) {

            for (LogEntry entry : cameraImages) {
                if (!selectedImages.contains(entry)) {//if not in list add it
                    selectedImages.add(entry);
                }

            }

        } else {
            for (LogEntry entry : allImages) {
                if (!selectedImages.contains(entry)) {//if not in list add it
                    selectedImages.add(entry);
                }

            }
        }

        // Both adapters are notified because both hold the shared selection, and the views must
        // redraw their check states.
        activity.updateShareCount();
        if (gridAdapter != null) {
            gridAdapter.notifyDataSetChanged();
        }

        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Clears the shared list in place, so the references held by the activity and the adapters
     * stay valid.
     */
    private void deselectAllItems() {
        selectedImages.clear();
        activity.updateShareCount();
        if (gridAdapter != null) {

            gridAdapter.notifyDataSetChanged();
        }

        if (listAdapter != null) {

            listAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Acts only while the grid is showing. It detaches and empties the grid adapter and stops its
     * workers, then creates the list adapter or refills it from the list the camera filter
     * selects. The adapter is attached before its workers start, and the mode is written back to
     * activity.imagesAsGridView.
     */
    private void showListView() {
        if (gridView.getVisibility() == View.VISIBLE) {
            gridView.setVisibility(View.INVISIBLE);
            gridView.setAdapter(null);
            if (gridAdapter != null) {
                gridAdapter.clear();
                gridAdapter.stopWorkers();
                gridAdapter.clearTasks();
            }
            if (listAdapter == null) {
                if (activity.cameraImagesOnly) {
                    // The adapter is given a fresh copy, so it never holds allImages or
                    // cameraImages themselves.
                    listAdapter = new ImageListAdapter(context, R.layout.custum_list_item_images, new ArrayList<LogEntry>(cameraImages), selectedImages);
                } else {
                    listAdapter = new ImageListAdapter(context, R.layout.custum_list_item_images, new ArrayList<LogEntry>(allImages), selectedImages);
                }

            } else {
                if (activity.cameraImagesOnly) {
                    listAdapter.clear();
                    listAdapter.addItems(cameraImages);
                } else {
                    listAdapter.clear();
                    listAdapter.addItems(allImages);
                }

            }

            listView.setAdapter(listAdapter);
            listAdapter.startWorkers();
            listView.setVisibility(View.VISIBLE);
            activity.imagesAsGridView = false;
        }

    }

    /**
     * Mirror of showListView for the grid. A newly created grid adapter gets
     * activity.imagesSortedByName as its fifth argument.
     */
    private void showGridView() {
        if (listView.getVisibility() == View.VISIBLE) {
            listView.setVisibility(View.INVISIBLE);
            listView.setAdapter(null);
            if (listAdapter != null) {
                listAdapter.clear();
                listAdapter.stopWorkers();
                listAdapter.clearTasks();
            }
            if (gridAdapter == null) {
                if (activity.cameraImagesOnly) {
                    gridAdapter = new ImageGridAdapter(context, R.layout.grid_view_item, new ArrayList<LogEntry>(cameraImages), selectedImages, activity.imagesSortedByName);
                } else {
                    gridAdapter = new ImageGridAdapter(context, R.layout.grid_view_item, new ArrayList<LogEntry>(allImages), selectedImages, activity.imagesSortedByName);
                }

            } else {
                if (activity.cameraImagesOnly) {
                    gridAdapter.clear();
                    gridAdapter.addItems(cameraImages);
                } else {
                    gridAdapter.clear();
                    gridAdapter.addItems(allImages);
                }

            }
            gridView.setAdapter(gridAdapter);
            gridAdapter.startWorkers();
            gridView.setVisibility(View.VISIBLE);
            activity.imagesAsGridView = true;
        }

    }

    /**
     * Turns each selected path into a file Uri and opens a chooser for a multi-image send. The
     * selection is cleared before the chooser starts, whether or not the user completes the share,
     * and the activity count is refreshed afterwards. With nothing selected, only a toast is
     * shown.
     */
    private void shareSelectedItems() {
        if (selectedImages.size() > 0) {
            ArrayList<Uri> uris = new ArrayList<>();

            for (LogEntry entry : selectedImages) {
                Uri fileUri = Uri.fromFile(new File(entry.getPath()));
                uris.add(fileUri);
            }

            selectedImages.clear();

            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND_MULTIPLE);
            share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            share.setType("image/*");
            // Grants read permission on the attached Uris to the app that receives the intent.
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);// let the receiving app read the files
            startActivity(Intent.createChooser(share, getResources().getString(R.string.share_via)));

            activity.updateShareCount();
        } else {
            Toast.makeText(context, R.string.no_selected_images, Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The fields start as empty lists, so any code that runs before the load finishes finds
        // empty lists rather than null.
        allImages = new ArrayList<LogEntry>();
        searchResults = new ArrayList<>();
        cameraImages = new ArrayList<>();
        PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

        // Searching stays disabled until the load callback enables it at its end, so no search can
        // run against the empty lists.
        searchEditText.setEnabled(false);
        handler = new Handler();
        // The media store query and the sorting run on this worker thread; views are only touched
        // in the runOnUiThread block below.
        Thread t = new Thread(new Runnable() {
            public void run() {

                ContentResolver cr = context.getContentResolver();
                ArrayList<LogEntry> loadedImages = new ArrayList<LogEntry>(), loadedCameraImages = new ArrayList<LogEntry>();
                String[] projection = new String[]{MediaStore.Images.Media.DISPLAY_NAME,
                        MediaStore.Images.Media.SIZE,
                        MediaStore.Images.Media.DATA,
                        MediaStore.Images.Media._ID,
                        MediaStore.Images.Media.DATE_ADDED};

                // The provider orders the rows by display name, but the lists are sorted again
                // below according to the saved preference.
                Cursor cur = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        projection,
                        null,
                        null,
                        MediaStore.Images.Media.DISPLAY_NAME);

                if (cur != null) {
                    // All five columns are in the projection, so getColumnIndex finds each of
                    // them.
                    int displayNameColumn = cur.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
                    int sizeColumn = cur.getColumnIndex(MediaStore.Images.Media.SIZE);
                    int dataColumn = cur.getColumnIndex(MediaStore.Images.Media.DATA);
                    int idColumn = cur.getColumnIndex(MediaStore.Images.Media._ID);
                    int dateColumn = cur.getColumnIndex(MediaStore.Images.Media.DATE_ADDED);//date_added

                    while (cur.moveToNext()) {
                        String name = cur.getString(displayNameColumn);
                        // When the display name is missing, the file name from the DATA path is
                        // used instead, or an empty string if that file does not exist.
                        if (name == null) {
                            name = "";
                            File file = new File(cur.getString(dataColumn));
                            if (file.exists()) {
                                name = file.getName();
                            }
                        }
                        LogEntry image = new LogEntry(name, cur.getLong(sizeColumn), cur.getString(dataColumn), cur.getLong(idColumn), cur.getLong(dateColumn));
                        loadedImages.add(image);

                        // The same LogEntry object is put into both lists when its path contains
                        // "/DCIM/", so camera images also appear in allImages.
                        if (image.getPath().contains("/DCIM/")) {
                            loadedCameraImages.add(image);
                        }
                    }

                    // The cursor is closed once every row has been read; a null cursor leaves both
                    // lists empty.
                    cur.close();
                }

                // The initial order follows activity.imagesSortedByName, and sortedByName is set
                // to match so that later menu sorts know the current order.
                if (activity.imagesSortedByName) {
                    Collections.sort(loadedImages, new Comparator<LogEntry>() {
                        public int compare(LogEntry m1, LogEntry m2) {
                            return m1.getName().compareToIgnoreCase(m2.getName());
                        }
                    });
                    Collections.sort(loadedCameraImages, new Comparator<LogEntry>() {
                        public int compare(LogEntry m1, LogEntry m2) {
                            return m1.getName().compareToIgnoreCase(m2.getName());
                        }
                    });
                    sortedByName = true;
                } else {
                    Collections.sort(loadedImages, new Comparator<LogEntry>() {
                        public int compare(LogEntry m1, LogEntry m2) {
                            Long l1 = m2.getDateAdded();
                            Long l2 = m1.getDateAdded();
                            return l1.compareTo(l2);
                        }
                    });
                    Collections.sort(loadedCameraImages, new Comparator<LogEntry>() {
                        public int compare(LogEntry m1, LogEntry m2) {
                            Long l1 = m2.getDateAdded();
                            Long l2 = m1.getDateAdded();
                            return l1.compareTo(l2);
                        }
                    });
                    sortedByName = false;
                }
                // Handed over whole, so the UI thread sees either the empty lists or the loaded ones.
                allImages = loadedImages;
                cameraImages = loadedCameraImages;
                // Back on the UI thread, the view remembered in activity.imagesAsGridView is shown
                // with its adapter created or refilled, and the other view is hidden.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (activity.imagesAsGridView) {
                            if (gridAdapter == null) {
                                if (activity.cameraImagesOnly) {
                                    gridAdapter = new ImageGridAdapter(context, R.layout.grid_view_item, new ArrayList<LogEntry>(cameraImages), selectedImages, activity.imagesSortedByName);
                                } else {
                                    gridAdapter = new ImageGridAdapter(context, R.layout.grid_view_item, new ArrayList<LogEntry>(allImages), selectedImages, activity.imagesSortedByName);
                                }

                            } else {
                                if (activity.cameraImagesOnly) {
                                    gridAdapter.clear();
                                    gridAdapter.addItems(cameraImages);
                                } else {
                                    gridAdapter.clear();
                                    gridAdapter.addItems(allImages);
                                }

                            }
                            gridView.setAdapter(gridAdapter);
                            gridAdapter.startWorkers();
                            listView.setVisibility(View.INVISIBLE);
                            gridView.setVisibility(View.VISIBLE);
                        } else {
                            if (listAdapter == null) {
                                if (activity.cameraImagesOnly) {
                                    listAdapter = new ImageListAdapter(context, R.layout.custum_list_item_images, new ArrayList<LogEntry>(cameraImages), selectedImages);
                                } else {
                                    listAdapter = new ImageListAdapter(context, R.layout.custum_list_item_images, new ArrayList<LogEntry>(allImages), selectedImages);
                                }

                            } else {
                                if (activity.cameraImagesOnly) {
                                    listAdapter.clear();
                                    listAdapter.addItems(cameraImages);
                                } else {
                                    listAdapter.clear();
                                    listAdapter.addItems(allImages);
                                }

                            }


                            listView.setAdapter(listAdapter);
                            listAdapter.startWorkers();
                            gridView.setVisibility(View.INVISIBLE);
                            listView.setVisibility(View.VISIBLE);
                        }


                        // Listeners are set on both views now, so switching views later needs no
                        // further wiring.
                        setupItemListeners(gridView);
                        setupItemListeners(listView);

                        // The watcher is added only after the lists are loaded, so searches always
                        // run against loaded data.
                        searchEditText.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {


                            }

                            @Override
                            public void afterTextChanged(Editable s) {

                                // Matching is a case-insensitive substring test. Locale.ROOT keeps
                                // the lowercasing the same on every device locale.
                                searchResults.clear();
                                final String query = s.toString().toLowerCase(Locale.ROOT);
                                if (query.length() > 0) {
                                    if (activity.cameraImagesOnly) {
                                        for (LogEntry e : cameraImages) {
                                            if (e.getName().toLowerCase(Locale.ROOT).contains(query)) {
                                                searchResults.add(e);
                                            }
                                        }
                                    } else {
                                        for (LogEntry e : allImages) {
                                            if (e.getName().toLowerCase(Locale.ROOT).contains(query)) {
                                                searchResults.add(e);
                                            }
                                        }
                                    }


                                    try {
                                        // Names that start with the query come before those that
                                        // only contain it, and each group is ordered by name
                                        // ignoring case. For the query "ca", "cat.jpg",
                                        // "bobcat.png" and "Car.png" become "Car.png", "cat.jpg",
                                        // "bobcat.png".
                                        Collections.sort(searchResults, new Comparator<LogEntry>() {
                                            public int compare(LogEntry m1, LogEntry m2) {
                                                return m1.getName().toLowerCase(Locale.ROOT).startsWith(query) && !m2.getName().toLowerCase(Locale.ROOT).startsWith(query)
                                                        ? -1 : !m1.getName().toLowerCase(Locale.ROOT).startsWith(query) && m2.getName().toLowerCase(Locale.ROOT).startsWith(query)
                                                        ? 1 : m1.getName().compareToIgnoreCase(m2.getName());
                                            }
                                        });
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // notify adapter
                                    if (gridAdapter != null && gridView.getVisibility() == View.VISIBLE) {
                                        gridAdapter.clear();
                                        gridAdapter.addItems(searchResults);
                                        gridAdapter.notifyDataSetChanged();
                                    } else if (listAdapter != null) {
                                        listAdapter.clear();
                                        listAdapter.addItems(searchResults);
                                        listAdapter.notifyDataSetChanged();
                                    }

                                } else {

                                    // An empty query restores the full list for the current camera
                                    // filter. That list is still in its last sorted order because
                                    // sorting changes the source lists in place.
                                    if (gridAdapter != null && gridView.getVisibility() == View.VISIBLE) {
                                        gridAdapter.clear();
                                        if (activity.cameraImagesOnly) {
                                            gridAdapter.addItems(cameraImages);
                                        } else {
                                            gridAdapter.addItems(allImages);
                                        }

                                        gridAdapter.notifyDataSetChanged();
                                    } else if (listAdapter != null) {
                                        listAdapter.clear();
                                        if (activity.cameraImagesOnly) {
                                            listAdapter.addItems(cameraImages);
                                        } else {
                                            listAdapter.addItems(allImages);
                                        }

                                        listAdapter.notifyDataSetChanged();
                                    }
                                }
                            }

                        });
                        // Loading is finished here: the progress bar is hidden and searching is
                        // enabled.
                        progressBar.setVisibility(View.INVISIBLE);
                        searchEditText.setEnabled(true);

                    }
                });


            }
        });

        t.start();

    }

    /**
     * The host must be a B_Main2Activity, otherwise the cast throws ClassCastException. The
     * selection reference taken here is shared with the activity for the whole attachment.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        activity = (B_Main2Activity) context;

        selectedImages = activity.selectedImages;
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

    }

    /**
     * Binds the views and wires the menu and camera-filter buttons. activity, set in onAttach, is
     * already read here to choose the filter icon.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.wifi_fragment_images_grid_view, container, false);

        gridView = (GridView) v.findViewById(R.id.gridView);
        searchEditText = (EditText) v.findViewById(R.id.editText);
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
        listView = (ListView) v.findViewById(R.id.listView);
        ImageButton imageButton = (ImageButton) v.findViewById(R.id.sort_imageButton);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                String[] items;
                Resources r = getResources();
                if (activity.cameraImagesOnly) {
                    // Both arrays have seven items in the same order, and only item 3's text
                    // differs. The dialog handler maps positions 0 to 6 onto these items, so the
                    // two must change together.
                    items = new String[]{r.getString(R.string.share_selected_images_only), r.getString(R.string.sort_by_name), r.getString(R.string.sort_by_date), r.getString(R.string.select_all_camera_photos),
                            r.getString(R.string.deselect_all_images), r.getString(R.string.details_list), r.getString(R.string.grid_view)};
                } else {
                    items = new String[]{r.getString(R.string.share_selected_images_only), r.getString(R.string.sort_by_name), r.getString(R.string.sort_by_date), r.getString(R.string.select_all_images),
                            r.getString(R.string.deselect_all_images), r.getString(R.string.details_list), r.getString(R.string.grid_view)};
                }


                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            shareSelectedItems();
                        } else if (which == 1) {
                            sortByName();
                            // The activity's flag is set after sorting, so a later reload or a new
                            // grid adapter uses the order now on screen.
                            activity.imagesSortedByName = true;
                        } else if (which == 2) {
                            sortByDate();
                            activity.imagesSortedByName = false;
                        } else if (which == 3) {
                            selectAllItems();
                        } else if (which == 4) {
                            deselectAllItems();
                        } else if (which == 5) {
                            showListView();
                            // The chosen view mode is saved in the default shared preferences.
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putBoolean(getResources().getString(R.string.SHOW_IMAGES_AS_GRID_VIEW_PREF_KEY), false);
                            editor.apply();
                        } else if (which == 6) {
                            showGridView();
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putBoolean(getResources().getString(R.string.SHOW_IMAGES_AS_GRID_VIEW_PREF_KEY), true);
                            editor.apply();
                        }

                    }
                });
                builder.setNegativeButton(R.string.cancel, null);

                builder.show();
            }
        });

        final ImageButton btn = (ImageButton) v.findViewById(R.id.camera_switch_imageButton2);

        // The icon reflects the current filter as soon as the view is created.
        if (activity.cameraImagesOnly) {
            btn.setImageDrawable(getResources().getDrawable(R.drawable.image_button_camera));
        } else {
            btn.setImageDrawable(getResources().getDrawable(R.drawable.image_button_all));
        }

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swaps the visible adapter to the other source list and flips
                // activity.cameraImagesOnly. Only the adapter on screen is refilled; a hidden one
                // is refilled when the view is switched.
                if (activity.cameraImagesOnly) {
                    if (listView.getVisibility() == View.VISIBLE && listAdapter != null) {
                        listAdapter.clear();
                        listAdapter.addItems(allImages);
                        listAdapter.notifyDataSetChanged();
                    } else if (gridAdapter != null) {
                        gridAdapter.clear();
                        gridAdapter.addItems(allImages);
                        gridAdapter.notifyDataSetChanged();
                    }


                    activity.cameraImagesOnly = false;
                    ((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.image_button_all));
                } else {
                    if (listView.getVisibility() == View.VISIBLE && listAdapter != null) {
                        listAdapter.clear();
                        listAdapter.addItems(cameraImages);
                        listAdapter.notifyDataSetChanged();
                    } else if (gridAdapter != null) {
                        gridAdapter.clear();
                        gridAdapter.addItems(cameraImages);
                        gridAdapter.notifyDataSetChanged();
                    }

                    activity.cameraImagesOnly = true;
                    ((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.image_button_camera));
                }
            }
        });


        return v;
    }

    /**
     * Both adapters stop their workers and drop pending tasks while the fragment is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (gridAdapter != null) {
            gridAdapter.stopWorkers();
            gridAdapter.clearTasks();
        }
        if (listAdapter != null) {
            listAdapter.stopWorkers();
            listAdapter.clearTasks();
        }
    }

    /**
     * Only adapters that hold items are refreshed and restart their workers; an adapter that is
     * still empty stays idle.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (gridAdapter != null) {
            if (!gridAdapter.isEmpty()) {
                gridAdapter.notifyDataSetChanged();
                gridAdapter.startWorkers();
            }
        }
        if (listAdapter != null) {
            if (!listAdapter.isEmpty()) {
                listAdapter.notifyDataSetChanged();
                listAdapter.startWorkers();
            }


        }
    }
}
