/*
 * Shows the device's images from the media store as a grid or a detail list and lets the user pick
 * images to send. Each choice is recorded twice: as a File in the activity's static selectedImages
 * collection and as an entry in selectedItems, the activity-owned list handed to both adapters,
 * and every select or deselect path updates both. onActivityCreated starts a thread that queries
 * and sorts the images, then on the UI thread fills whichever adapter the activity's
 * showImagesAsGrid flag asks for and wires the tap, long-press and search listeners. After that,
 * the sort dialog, the camera switch and the search box refill the visible adapter from allItems,
 * cameraItems or a filtered list, picked by the activity's showCameraImagesOnly flag. onPause
 * stops the adapters' workers, and onResume or refresh start them again.
 */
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
 * refresh, required by Refreshable, does the same adapter redraw and worker restart as onResume
 * but without a lifecycle call.
 */
public class ImagesFragment extends Fragment implements Refreshable
{
    /**
     * allItems holds every image row from the query, and cameraItems holds the subset whose path
     * contains "/DCIM/". The loader thread fills and sorts its own lists and then assigns both here,
     * so the UI thread only reads or reorders complete lists.
     */
    volatile ArrayList<LogEntry> allItems;
    volatile ArrayList<LogEntry> cameraItems;
    /**
     * Set in onAttach to the activity's imageEntries list itself, not a copy, so entries added or
     * removed here are seen by the activity and by both adapters, which are built with this same
     * list.
     */
    volatile ArrayList<LogEntry> selectedItems;
    /**
     * Rebuilt from scratch on every change of the search text; it is only touched on the UI
     * thread, unlike the volatile lists above.
     */
    ArrayList<LogEntry> filteredItems;

    /**
     * Set in onAttach and used to build adapters and dialogs and to get the content resolver.
     */
    Context context;
    /**
     * The hosting activity, cast from the attached context; this fragment reads and flips its
     * showCameraImagesOnly, showImagesAsGrid and sortImagesByName flags and writes its
     * selectedButton label.
     */
    WiFi_sending_Activity activity;
    /**
     * Default shared preferences, where the sort dialog stores whether images should be shown as a
     * grid.
     */
    SharedPreferences preferences;

    GridView gridView;
    ListView listView;
    ProgressBar progressBar;

    /**
     * Records which order allItems and cameraItems are in, so sortByName and sortByDate skip the
     * work when the lists already have the requested order. The loader thread sets it to match
     * activity.sortImagesByName, and it starts false, so a date sort requested before loading
     * finishes does nothing.
     */
    boolean sortedByName = false;

    /**
     * Disabled in onActivityCreated and enabled only once the loaded images are in an adapter and
     * the text watcher is attached.
     */
    EditText searchEditText;

    Handler handler;
    /**
     * Null until the loader's UI callback or showGridView creates it; every method that uses it,
     * or listAdapter, checks for null first.
     */
    volatile ImageGridAdapter gridAdapter;
    ImageListAdapter listAdapter;



    /**
     * Adds the entry's file to the activity's shared image selection and updates the Selected
     * button; the tap listener adds the entry to selectedItems itself just before, keeping both
     * records in step.
     */
    private void selectFile(LogEntry logEntry)
    {
        // Insert file in the selected files list.
        final File file = new File(logEntry.getPath());

        WiFi_sending_Activity.selectedImages.add(file);

        updateSelectedCount();
    }



    /**
     * Gives the grid and the list the same tap and long-press behaviour; it is called for both
     * once loading finishes, so later switches between them need no rewiring.
     */
    private void setItemListeners(AbsListView absListView)
    {
        absListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The row's checkbox decides whether this tap selects or deselects, so both item
                // layouts need a view with id grid_view_checkBox2; without it findViewById returns
                // null and isChecked throws a NullPointerException.
                final CheckBox checkBox = (CheckBox) view.findViewById(R.id.grid_view_checkBox2);

                if (checkBox.isChecked())
                {
                    final LogEntry logEntry = (LogEntry) parent.getItemAtPosition(position);

                    // Removes by path, not by object, so an entry with the same path that is a
                    // different object, such as one kept in the activity's list from an earlier
                    // load, is still dropped.
                    removeFromList(selectedItems, logEntry);

                    deselectFile(logEntry);

                    // The checkbox is flipped by hand after both records change, so the row shows
                    // the new state without rebinding the adapter.
                    checkBox.setChecked(false);
                }
                else
                {
                    final LogEntry logEntry = (LogEntry) parent.getItemAtPosition(position);

                    selectedItems.add(logEntry);

                    selectFile(logEntry);

                    checkBox.setChecked(true);
                }
            }
        });

        absListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                final LogEntry logEntry = (LogEntry) parent.getItemAtPosition(position);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(new File(logEntry.getPath())), "image/*");
                startActivity(intent);

                // Returning true consumes the long press, so the tap listener doesn't also toggle
                // the selection.
                return true;
            }
        });
    }


    /**
     * Walks the list with an explicit Iterator so iter.remove can delete during the loop without a
     * ConcurrentModificationException; every entry whose path equals the given one is removed,
     * duplicates included. Each entry must have a non-null path, since equals is called on it.
     */
    private void removeFromList(ArrayList<LogEntry> arrayList, LogEntry logEntry)
    {
        for (Iterator<LogEntry> iter = arrayList.iterator(); iter.hasNext(); ) {
            final LogEntry entry = iter.next();

            if (entry.getPath().equals(logEntry.getPath()))
            {
                iter.remove();
            }
        }
    }

    /**
     * Adds up the apps, files, music, images and videos picked across all tabs, recomputing rather
     * than adjusting by one; with 2 apps and 3 images selected the button reads the selected
     * string followed by " (5)".
     */
    private void updateSelectedCount() 
    {
        final int count = WiFi_sending_Activity.selectedApps.size() + WiFi_sending_Activity.selectedFiles.size() +
                WiFi_sending_Activity.selectedMusic.size() + WiFi_sending_Activity.selectedImages.size()
                + WiFi_sending_Activity.selectedVideos.size();

        final String selectedText = getResources().getString(R.string.selected) + " (" + Integer.toString(count) + ")";

        activity.selectedButton.setText(selectedText);
    }



    /**
     * Builds a fresh File from the path and removes it; this still finds the File stored earlier
     * because File.equals compares path names, not object identity.
     */
    private void deselectFile(LogEntry logEntry)
    {
        final File file = new File(logEntry.getPath());

        WiFi_sending_Activity.selectedImages.remove(file);

        updateSelectedCount();
    }



    /**
     * Re-sorts both lists in place by name, ignoring case, refills whichever adapter is showing
     * from the list the camera flag picks, and turns names on in the grid. Does nothing when
     * sortedByName says the lists are already in name order.
     */
    private void sortByName()
    {
        // Sort list items by name.

        if (!sortedByName)
        {
            // Clearing the query first means the refilled adapter below shows the whole list
            // rather than results that no longer match what is typed; once the watcher is
            // attached, the text change also fires it, which refills the adapter once before the
            // sort does it again.
            try {
                if (searchEditText.getText().toString().length() > 0)
                    searchEditText.setText("");
            }catch (Exception e)
            {e.printStackTrace();}

            // Sorts whichever lists the loader last handed over; before loading finishes these are
            // the empty lists from onActivityCreated.
            Collections.sort(allItems, new Comparator() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    return compareByName((LogEntry) lhs, (LogEntry) rhs);
                }

                int compareByName(LogEntry lhs, LogEntry rhs)
                {
                    // compareToIgnoreCase puts apple.jpg before Banana.png, which a plain
                    // compareTo would reverse because capitals sort before lowercase letters.
                    return lhs.getName().compareToIgnoreCase(rhs.getName());
                }
            });

            Collections.sort(cameraItems, new Comparator() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    return compareByName((LogEntry) lhs, (LogEntry) rhs);
                }

                int compareByName(LogEntry lhs, LogEntry rhs)
                {
                    return lhs.getName().compareToIgnoreCase(rhs.getName());
                }
            });

            // The list adapter is used only when the list is visible and has been created.
            // Otherwise the grid adapter is refilled, once the load has created it.
            if (listView.getVisibility() == View.VISIBLE && listAdapter != null)
            {
                if (activity.showCameraImagesOnly)
                {
                    listAdapter.clear();
                    listAdapter.addItems(cameraItems);
                    listAdapter.notifyDataSetChanged();
                }
                else
                {
                    listAdapter.clear();
                    listAdapter.addItems(allItems);
                    listAdapter.notifyDataSetChanged();
                }
            }
            else if (gridAdapter != null)
            {
                if (activity.showCameraImagesOnly)
                {
                    gridAdapter.clear();
                    // The grid shows file names while sorted by name; sortByDate turns them off
                    // again.
                    gridAdapter.showName = true;
                    gridAdapter.addItems(cameraItems);
                    gridAdapter.notifyDataSetChanged();
                }
                else
                {
                    gridAdapter.clear();
                    gridAdapter.showName = true;
                    gridAdapter.addItems(allItems);
                    gridAdapter.notifyDataSetChanged();
                }
            }

            // Lets a repeated name request return at once and enables sortByDate, which acts only
            // while this is true.
            sortedByName = true;
        }
    }



    /**
     * Mirror of sortByName: re-sorts both lists newest first and hides names in the grid; acts
     * only while sortedByName is true.
     */
    private void sortByDate()
    {
        // Sort list items by date, newest first.

        if (sortedByName)
        {
            try {
                if (searchEditText.getText().toString().length() > 0)
                    searchEditText.setText("");
            }catch (Exception e)
            {e.printStackTrace();}

            Collections.sort(allItems, new Comparator() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    return compareByDate((LogEntry) lhs, (LogEntry) rhs);
                }

                int compareByDate(LogEntry lhs, LogEntry rhs)
                {
                    // Comparing rhs to lhs reverses the natural order: with dates 200 as lhs and
                    // 100 as rhs, 100 compared with 200 gives -1, so the entry dated 200 sorts
                    // first.
                    return Long.valueOf(rhs.getDateAdded()).compareTo(Long.valueOf(lhs.getDateAdded()));
                }
            });

            Collections.sort(cameraItems, new Comparator() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    return compareByDate((LogEntry) lhs, (LogEntry) rhs);
                }

                int compareByDate(LogEntry lhs, LogEntry rhs)
                {
                    return Long.valueOf(rhs.getDateAdded()).compareTo(Long.valueOf(lhs.getDateAdded()));
                }
            });

            if (listView.getVisibility() == View.VISIBLE && listAdapter != null)
            {
                if (activity.showCameraImagesOnly)
                {
                    listAdapter.clear();
                    listAdapter.addItems(cameraItems);
                    listAdapter.notifyDataSetChanged();
                }
                else
                {
                    listAdapter.clear();
                    listAdapter.addItems(allItems);
                    listAdapter.notifyDataSetChanged();
                }
            }
            else if (gridAdapter != null)
            {
                if (activity.showCameraImagesOnly)
                {
                    gridAdapter.clear();
                    gridAdapter.showName = false;
                    gridAdapter.addItems(cameraItems);
                    gridAdapter.notifyDataSetChanged();
                }
                else
                {
                    gridAdapter.clear();
                    gridAdapter.showName = false;
                    gridAdapter.addItems(allItems);
                    gridAdapter.notifyDataSetChanged();
                }
            }

            sortedByName = false;
        }
    }



    /**
     * What gets selected depends on the camera flag. In camera mode it adds only camera images not
     * yet chosen and keeps any other images already picked; otherwise it replaces the whole image
     * selection with every loaded image.
     */
    private void selectAll()
    {
        // Select all files.

        if (activity.showCameraImagesOnly)
        {
            for (LogEntry logEntry : cameraItems)
            {
                final File file = new File(logEntry.getPath());

                // The contains check keeps a repeated Select all from adding the same file and
                // entry twice.
                if (!WiFi_sending_Activity.selectedImages.contains(file))
                {
                    WiFi_sending_Activity.selectedImages.add(file);

                    selectedItems.add(logEntry);
                }
            }
        }
        else
        {
            // Both records are cleared before refilling so that images picked earlier are not
            // added a second time.
            WiFi_sending_Activity.selectedImages.clear();
            selectedItems.clear();

            for (LogEntry logEntry : allItems)
            {
                final File file = new File(logEntry.getPath());

                WiFi_sending_Activity.selectedImages.add(file);

                selectedItems.add(logEntry);
            }
        }

        updateSelectedCount();

        // Both adapters share selectedItems, so each one that exists is told to rebind its rows
        // against the new selection.
        if (gridAdapter != null)
            gridAdapter.notifyDataSetChanged();

        if (listAdapter != null)
            listAdapter.notifyDataSetChanged();
    }



    /**
     * Clears only the image selection; apps, files, music and videos picked on other tabs stay
     * selected and stay in the count.
     */
    private void deselectAll()
    {
        // Deselect all files.

        WiFi_sending_Activity.selectedImages.clear();

        // updateSelectedCount reads only the static collections, so calling it before
        // selectedItems is cleared still shows the right number.
        updateSelectedCount();

        selectedItems.clear();

        if (gridAdapter != null)
            gridAdapter.notifyDataSetChanged();

        if (listAdapter != null)
            listAdapter.notifyDataSetChanged();
    }



    /**
     * Swaps the visible grid for the detail list and does nothing if the grid isn't showing, so
     * choosing it twice changes nothing. The grid adapter is emptied, its workers stopped and its
     * tasks dropped so the hidden grid does no more background work; then the list adapter is
     * built or refilled, started and shown.
     */
    private void showDetailsList()
    {
        if (gridView.getVisibility() == View.VISIBLE)
        {
            gridView.setVisibility(View.INVISIBLE);
            // Detaching the adapter stops the hidden grid from asking it for views.
            gridView.setAdapter(null);

            if (gridAdapter != null)
            {
                gridAdapter.clear();
                gridAdapter.stopWorkers();
                gridAdapter.clearTasks();
            }

            // The first list adapter gets a copy of the current list, so its own clear and
            // addItems work on that copy and leave allItems and cameraItems intact; later switches
            // refill the existing adapter instead.
            if (listAdapter == null)
            {
                if (activity.showCameraImagesOnly)
                    listAdapter = new ImageListAdapter(context, R.layout.custum_list_item_images,
                            new ArrayList<LogEntry>(cameraItems), selectedItems);
                else
                    listAdapter = new ImageListAdapter(context, R.layout.custum_list_item_images,
                            new ArrayList<LogEntry>(allItems), selectedItems);
            }
            else
            {
                if (activity.showCameraImagesOnly)
                {
                    listAdapter.clear();
                    listAdapter.addItems(cameraItems);
                }
                else
                {
                    listAdapter.clear();
                    listAdapter.addItems(allItems);
                }
            }

            listView.setAdapter(listAdapter);
            listAdapter.startWorkers();

            listView.setVisibility(View.VISIBLE);

            // Remembered on the activity so the next load opens the list; the dialog separately
            // saves the choice in preferences.
            activity.showImagesAsGrid = false;
        }
    }



    /**
     * The reverse of showDetailsList: hides the list, stops its workers and drops its tasks, then
     * builds or refills the grid adapter, starts it and shows the grid. Does nothing if the list
     * isn't visible.
     */
    private void showGridView()
    {
        if (listView.getVisibility() == View.VISIBLE)
        {
            listView.setVisibility(View.INVISIBLE);
            listView.setAdapter(null);

            if (listAdapter != null)
            {
                listAdapter.clear();
                listAdapter.stopWorkers();
                listAdapter.clearTasks();
            }

            if (gridAdapter == null)
            {
                // As with the list, a copy of the current list is handed over; the constructor
                // also receives the current sort-by-name flag.
                if (activity.showCameraImagesOnly)
                    gridAdapter = new ImageGridAdapter(context, R.layout.grid_view_item, new ArrayList<LogEntry>(cameraItems),
                            selectedItems, activity.sortImagesByName);
                else
                    gridAdapter = new ImageGridAdapter(context, R.layout.grid_view_item, new ArrayList<LogEntry>(allItems),
                            selectedItems, activity.sortImagesByName);
            }
            else
            {
                if (activity.showCameraImagesOnly)
                {
                    gridAdapter.clear();
                    gridAdapter.addItems(cameraItems);
                }
                else
                {
                    gridAdapter.clear();
                    gridAdapter.addItems(allItems);
                }
            }

            gridView.setAdapter(gridAdapter);
            gridAdapter.startWorkers();

            gridView.setVisibility(View.VISIBLE);

            activity.showImagesAsGrid = true;
        }
    }





    /**
     * Runs before onCreateView, so activity, selectedItems and preferences are ready when the view
     * code reads them. The cast throws ClassCastException if the host isn't a
     * WiFi_sending_Activity.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        this.context = context;

        activity = (WiFi_sending_Activity) context;
        selectedItems = activity.imageEntries;

        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }



    /**
     * Undoes onPause: adapters that hold rows are rebound against the current selection and their
     * workers restarted, while empty or absent adapters are left alone.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        if (gridAdapter != null && !gridAdapter.isEmpty())
        {
            gridAdapter.notifyDataSetChanged();

            gridAdapter.startWorkers();
        }
        
        if (listAdapter != null && !listAdapter.isEmpty())
        {
            listAdapter.notifyDataSetChanged();
            
            listAdapter.startWorkers();
        }
    }



    @Override
    public void refresh()
    {
        if (gridAdapter != null && !gridAdapter.isEmpty())
        {
            gridAdapter.notifyDataSetChanged();

            gridAdapter.startWorkers();
        }
        
        if (listAdapter != null && !listAdapter.isEmpty())
        {
            listAdapter.notifyDataSetChanged();
            
            listAdapter.startWorkers();
        }
    }



    /**
     * Inflates the layout, looks up the grid, list, search box and progress bar, and wires the
     * sort and camera-switch buttons; item listeners and the search watcher are attached only
     * after loading, in onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.wifi_fragment_images_grid_view, container, false);

        gridView = (GridView) rootView.findViewById(R.id.gridView);
        searchEditText = (EditText) rootView.findViewById(R.id.editText);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar1);
        listView = (ListView) rootView.findViewById(R.id.listView);

        ImageButton sortButton = (ImageButton) rootView.findViewById(R.id.sort_imageButton);
        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                // The dialog index is what onClick below acts on, so both arrays must keep this
                // order: 0 name sort, 1 date sort, 2 select all, 3 deselect all, 4 detail list, 5
                // grid. Only the label at index 2 differs, matching selectAll's camera-only
                // behaviour.
                final String[] items;

                if (activity.showCameraImagesOnly)
                    items = new String[] {getResources().getString(R.string.sort_by_name),
                            getResources().getString(R.string.sort_by_date),
                            getResources().getString(R.string.select_all_camera_photos),
                            getResources().getString(R.string.deselect_all_images),
                            getResources().getString(R.string.details_list),
                            getResources().getString(R.string.grid_view)};
                else
                    items = new String[] {getResources().getString(R.string.sort_by_name),
                            getResources().getString(R.string.sort_by_date),
                            getResources().getString(R.string.select_all_images),
                            getResources().getString(R.string.deselect_all_images),
                            getResources().getString(R.string.details_list),
                            getResources().getString(R.string.grid_view)};

                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0)
                        {
                            // The sort runs before the flag changes; the flag is what the next
                            // load and a newly built grid adapter use.
                            sortByName();
                            activity.sortImagesByName = true;
                        }
                        else if (which == 1)
                        {
                            sortByDate();
                            activity.sortImagesByName = false;
                        }
                        else if (which == 2)
                            selectAll();
                        else if (which == 3)
                            deselectAll();
                        else if (which == 4)
                        {
                            showDetailsList();

                            // Saved with apply, which writes in the background, under a key kept
                            // in string resources.
                            SharedPreferences.Editor edit = preferences.edit();
                            edit.putBoolean(getResources().getString(R.string.SHOW_IMAGES_AS_GRID_VIEW_PREF_KEY), false);
                            edit.apply();
                        }
                        else if (which == 5)
                        {
                            showGridView();

                            SharedPreferences.Editor edit = preferences.edit();
                            edit.putBoolean(getResources().getString(R.string.SHOW_IMAGES_AS_GRID_VIEW_PREF_KEY), true);
                            edit.apply();
                        }
                    }
                });

                builder.show();
            }
        });

        // The icon shows the current mode when the view is built and is swapped on each press.
        final ImageButton cameraSwitchButton = (ImageButton) rootView.findViewById(R.id.camera_switch_imageButton2);

        if (activity.showCameraImagesOnly)
        {
            cameraSwitchButton.setImageDrawable(getResources().
                    getDrawable(R.drawable.image_button_camera));
        }
        else
        {
            cameraSwitchButton.setImageDrawable(getResources().
                    getDrawable(R.drawable.image_button_all));
        }

        // Toggles between all images and camera images: refills whichever adapter is showing from
        // the other list, then flips the activity flag and the icon. Before loading finishes no
        // adapter exists, so only the flag and the icon change.
        cameraSwitchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activity.showCameraImagesOnly)
                {
                    if (listView.getVisibility() == View.VISIBLE && listAdapter != null)
                    {
                        listAdapter.clear();
                        listAdapter.addItems(allItems);
                        listAdapter.notifyDataSetChanged();
                    }
                    else if (gridAdapter != null)
                    {
                        gridAdapter.clear();
                        gridAdapter.addItems(allItems);
                        gridAdapter.notifyDataSetChanged();
                    }

                    activity.showCameraImagesOnly = false;

                    cameraSwitchButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.image_button_all));
                }
                else
                {
                    if (listView.getVisibility() == View.VISIBLE && listAdapter != null)
                    {
                        listAdapter.clear();
                        listAdapter.addItems(cameraItems);
                        listAdapter.notifyDataSetChanged();
                    }
                    else if (gridAdapter != null)
                    {
                        gridAdapter.clear();
                        gridAdapter.addItems(cameraItems);
                        gridAdapter.notifyDataSetChanged();
                    }

                    activity.showCameraImagesOnly = true;

                    cameraSwitchButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.image_button_camera));
                }
            }
        });


        return rootView;
    }



    /**
     * The lists are replaced with empty ones first, so UI-thread code never meets null while the
     * loader runs, and the search box stays disabled until results arrive.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        allItems = new ArrayList<>();
        filteredItems = new ArrayList<>();
        cameraItems = new ArrayList<>();

        searchEditText.setEnabled(false);

        handler = new Handler();

        // Load all images in the background, then fill the adapters on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {

                // The media store query runs on this background thread so a large library doesn't
                // hold up the UI.
                final ContentResolver contentResolver = context.getContentResolver();

                final ArrayList<LogEntry> loadedItems = new ArrayList<>(), loadedCameraItems = new ArrayList<>();

                final String[] projection = new String[] {MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.SIZE,
                        MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_ADDED};

                // The provider returns rows by display name; they are re-sorted below into the
                // chosen order anyway.
                final Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        projection, null, null, MediaStore.Images.Media.DISPLAY_NAME);

                // A null cursor leaves both lists empty; the UI step still runs, showing an empty
                // view and hiding the progress bar.
                if (cursor != null)
                {
                    final int nameIndex = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME),
                            sizeIndex = cursor.getColumnIndex(MediaStore.Images.Media.SIZE),
                            dataIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA),
                            idIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID),
                            dateIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED);

                    // Each row becomes one entry; camera rows go into both lists, so the camera
                    // list holds the same entry objects as the full list.
                    while (cursor.moveToNext())
                    {
                        String name = cursor.getString(nameIndex);
                        if (name == null) // Fall back to the file name when the display name is missing.
                        {
                            // Starts as an empty string so getName never returns null; the sort
                            // comparators and the search call methods on the name and would throw
                            // on null.
                            name = "";
                            final File file = new File(cursor.getString(dataIndex));
                            if (file.exists())
                                name = file.getName();
                        }

                        final LogEntry logEntry = new LogEntry(name, cursor.getLong(sizeIndex), cursor.getString(dataIndex),
                                cursor.getLong(idIndex), cursor.getLong(dateIndex));

                        loadedItems.add(logEntry);

                        // Camera images are picked by a case-sensitive path check: a path such as
                        // /storage/emulated/0/DCIM/Camera/IMG_1.jpg counts, while one under
                        // /Pictures/ or a lowercase /dcim/ folder does not.
                        if (logEntry.getPath().contains("/DCIM/"))
                            loadedCameraItems.add(logEntry);
                    }

                    cursor.close();
                }

                // The order comes from the activity flag, and sortedByName is set here to match so
                // the sort dialog knows which order the lists are in.
                if (activity.sortImagesByName)
                {
                    Collections.sort(loadedItems, new Comparator() {
                        @Override
                        public int compare(Object lhs, Object rhs) {
                            return compareByName((LogEntry) lhs, (LogEntry) rhs);
                        }

                        int compareByName(LogEntry lhs, LogEntry rhs)
                        {
                            return lhs.getName().compareToIgnoreCase(rhs.getName());
                        }
                    });

                    Collections.sort(loadedCameraItems, new Comparator() {
                        @Override
                        public int compare(Object lhs, Object rhs) {
                            return compareByName((LogEntry) lhs, (LogEntry) rhs);
                        }

                        int compareByName(LogEntry lhs, LogEntry rhs)
                        {
                            return lhs.getName().compareToIgnoreCase(rhs.getName());
                        }
                    });

                    sortedByName = true;
                }
                else
                {
                    Collections.sort(loadedItems, new Comparator() {
                        @Override
                        public int compare(Object lhs, Object rhs) {
                            return compareByDate((LogEntry) lhs, (LogEntry) rhs);
                        }

                        int compareByDate(LogEntry lhs, LogEntry rhs)
                        {
                            // Same newest-first order as sortByDate; lhs is boxed automatically
                            // for compareTo.
                            return Long.valueOf(rhs.getDateAdded()).compareTo(lhs.getDateAdded());
                        }
                    });

                    Collections.sort(loadedCameraItems, new Comparator() {
                        @Override
                        public int compare(Object lhs, Object rhs) {
                            return compareByDate((LogEntry) lhs, (LogEntry) rhs);
                        }

                        int compareByDate(LogEntry lhs, LogEntry rhs)
                        {
                            return Long.valueOf(rhs.getDateAdded()).compareTo(lhs.getDateAdded());
                        }
                    });

                    sortedByName = false;
                }

                // Handed over whole, so the UI thread sees either the empty lists or the loaded ones.
                allItems = loadedItems;
                cameraItems = loadedCameraItems;

                // View and adapter work must happen on the UI thread, so it is posted there after
                // the lists are assigned.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                            if (activity.showImagesAsGrid) // true means show as a grid view
                            {
                                // An adapter kept by this fragment instance from an earlier view
                                // is refilled rather than rebuilt.
                                if (gridAdapter == null)
                                {
                                    if (activity.showCameraImagesOnly)
                                        gridAdapter = new ImageGridAdapter(context, R.layout.grid_view_item,
                                                new ArrayList<>(cameraItems),
                                                selectedItems, activity.sortImagesByName);
                                    else
                                        gridAdapter = new ImageGridAdapter(context, R.layout.grid_view_item,
                                                new ArrayList<>(allItems), selectedItems,
                                                activity.sortImagesByName);
                                }
                                else
                                {
                                    if (activity.showCameraImagesOnly)
                                    {
                                        gridAdapter.clear();
                                        gridAdapter.addItems(cameraItems);
                                    }
                                    else
                                    {
                                        gridAdapter.clear();
                                        gridAdapter.addItems(allItems);
                                    }
                                }

                                gridView.setAdapter(gridAdapter);
                                gridAdapter.startWorkers();

                                // Exactly one of the two views is left visible; the sort,
                                // camera-switch and search code test visibility to decide which
                                // adapter to refill.
                                listView.setVisibility(View.INVISIBLE);
                                gridView.setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                if (listAdapter == null)
                                {
                                    if (activity.showCameraImagesOnly)
                                        listAdapter = new ImageListAdapter(context, R.layout.custum_list_item_images,
                                                new ArrayList<>(cameraItems),
                                                selectedItems);
                                    else
                                        listAdapter = new ImageListAdapter(context, R.layout.custum_list_item_images,
                                                new ArrayList<>(allItems), selectedItems);
                                }
                                else
                                {
                                    if (activity.showCameraImagesOnly)
                                    {
                                        listAdapter.clear();
                                        listAdapter.addItems(cameraItems);
                                    }
                                    else
                                    {
                                        listAdapter.clear();
                                        listAdapter.addItems(allItems);
                                    }
                                }

                                listView.setAdapter(listAdapter);
                                listAdapter.startWorkers();

                                gridView.setVisibility(View.INVISIBLE);
                                listView.setVisibility(View.VISIBLE);
                            }

                            setItemListeners(gridView);
                            setItemListeners(listView);





                            // Only afterTextChanged does work; the other two callbacks are
                            // required by TextWatcher.
                            searchEditText.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                }

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {

                                }

                                @Override
                                public void afterTextChanged(Editable s) {
                                    // Cleared each time so results never pile up across
                                    // keystrokes.
                                    filteredItems.clear();

                                    // Lowercasing both sides with Locale.ROOT gives a
                                    // case-insensitive match that doesn't change with the device
                                    // language.
                                    final String query = s.toString().toLowerCase(Locale.ROOT);

                                    // An empty query restores the full list for the current camera
                                    // mode.
                                    if (query.length() > 0)
                                    {
                                        if (activity.showCameraImagesOnly)
                                        {
                                            for (LogEntry logEntry : cameraItems)
                                            {
                                                if (logEntry.getName().toLowerCase(Locale.ROOT).contains(query))
                                                    filteredItems.add(logEntry);
                                            }
                                        }
                                        else
                                        {
                                            for (LogEntry logEntry : allItems)
                                            {
                                                if (logEntry.getName().toLowerCase(Locale.ROOT).contains(query))
                                                    filteredItems.add(logEntry);
                                            }
                                        }

                                        try
                                        {
                                            // Names starting with the query come first, then names
                                            // that only contain it, each group ordered by name
                                            // ignoring case. For the query "ca", Cat.jpg,
                                            // bobcat.png and Camel.png end up as Camel.png,
                                            // Cat.jpg, bobcat.png.
                                            Collections.sort(filteredItems, new Comparator() {
                                                @Override
                                                public int compare(Object lhs, Object rhs) {
                                                    return compareByQuery((LogEntry) lhs, (LogEntry) rhs);
                                                }

                                                int compareByQuery(LogEntry lhs, LogEntry rhs)
                                                {
                                                    if (lhs.getName().toLowerCase(Locale.ROOT).startsWith(query) &&
                                                            !rhs.getName().toLowerCase(Locale.ROOT).startsWith(query))
                                                        return -1;
                                                    else if (!lhs.getName().toLowerCase(Locale.ROOT).startsWith(query) &&
                                                            rhs.getName().toLowerCase(Locale.ROOT).startsWith(query))
                                                        return 1;
                                                    else
                                                        return lhs.getName().compareToIgnoreCase(rhs.getName());
                                                }
                                            });
                                        }catch (Exception e){e.printStackTrace();}

                                        // The grid takes the results only while it is visible;
                                        // otherwise the list adapter, if built, takes them.
                                        if (gridAdapter != null && gridView.getVisibility() == View.VISIBLE)
                                        {
                                            gridAdapter.clear();
                                            gridAdapter.addItems(filteredItems);
                                            gridAdapter.notifyDataSetChanged();
                                        }
                                        else
                                            if (listAdapter != null)
                                            {
                                                listAdapter.clear();
                                                listAdapter.addItems(filteredItems);
                                                listAdapter.notifyDataSetChanged();
                                            }
                                    }
                                    else
                                    {
                                        if (gridAdapter != null && gridView.getVisibility() == View.VISIBLE)
                                        {
                                            gridAdapter.clear();
                                            if (activity.showCameraImagesOnly)
                                                gridAdapter.addItems(cameraItems);
                                            else
                                                gridAdapter.addItems(allItems);

                                            gridAdapter.notifyDataSetChanged();
                                        }
                                        else
                                            if (listAdapter != null)
                                            {
                                                listAdapter.clear();

                                                if (activity.showCameraImagesOnly)
                                                    listAdapter.addItems(cameraItems);
                                                else
                                                    listAdapter.addItems(allItems);

                                                listAdapter.notifyDataSetChanged();
                                            }
                                    }
                                }
                            });


                            // Reached only after an adapter holds the loaded images and the
                            // watcher is attached.
                            progressBar.setVisibility(View.INVISIBLE);
                        searchEditText.setEnabled(true);

                    }
                });
            }
        }).start();
    }



    /**
     * Stops both adapters' background work and drops their queued tasks, whether or not they are
     * showing; onResume starts them again.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        if (gridAdapter != null)
        {
            gridAdapter.stopWorkers();
            gridAdapter.clearTasks();
        }
        
        if (listAdapter != null)
        {
            listAdapter.stopWorkers();
            listAdapter.clearTasks();
        }
    }

}
