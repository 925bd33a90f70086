/*
 * Lists the HTML files the device media database knows of, lets the user tick them into the shared
 * selection held in static collections on WiFi_sending_Activity, and filters the list by name.
 * onAttach stores the host, onCreateView finds the views and wires the select/deselect dialog, and
 * onActivityCreated starts a worker thread that queries MediaStore, keeps paths that still exist,
 * sorts them and publishes them as files. The worker then hands off to the UI thread, which builds
 * the adapter and attaches the click, long-click and search listeners, so none of them act until
 * loading ends.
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

public class HtmlFilesFragment extends Fragment implements Refreshable {
    /**
     * Set in onAttach; context and activity are the same object, the second typed so
     * selectedButton can be reached.
     */
    Context context;
    WiFi_sending_Activity activity;
    ListView listView;
    EditText searchBox;
    ProgressBar progressBar;
    /**
     * Volatile because the worker thread replaces it and the UI thread reads it; it starts empty,
     * so select all before loading changes nothing.
     */
    volatile ArrayList<File> files;
    /**
     * Reused by every search: cleared and refilled on each text change, never replaced.
     */
    ArrayList<File> filteredFiles;
    /**
     * Null until the worker's UI runnable creates it, which is why callers check for null first.
     */
    volatile FileListAdapter2 adapter;

    /**
     * Sums all five static selection collections, so the label counts picks from every tab; e.g. 2
     * files and 1 app give the selected string followed by " (3)".
     */
    private void updateSelectedCount() {
        int selectedFilesCount = WiFi_sending_Activity.selectedFiles.size() + WiFi_sending_Activity.selectedApps.size() + WiFi_sending_Activity.selectedImages.size() + WiFi_sending_Activity.selectedVideos.size() + WiFi_sending_Activity.selectedMusic.size();
        String selectedText = getResources().getString(R.string.selected) + " (" + Integer.toString(selectedFilesCount) + ")";
        activity.selectedButton.setText(selectedText);
    }


    private void selectAll() {
        for (File file : files) {
            // The contains check keeps a file already picked, here or in another tab, from being
            // added a second time.
            if (!WiFi_sending_Activity.selectedFiles.contains(file))
                WiFi_sending_Activity.selectedFiles.add(file);
        }

        updateSelectedCount();

        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Removes only the files this fragment lists, so PDFs or other items picked in other tabs stay
     * selected.
     */
    private void deselectAll() {
        for (File file : files) {
            WiFi_sending_Activity.selectedFiles.remove(file);
        }

        updateSelectedCount();

        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public void refresh() {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Both lists must exist before the thread starts, since select all may run before the
        // thread hands over the full files list, and the search listener reuses filteredFiles.
        files = new ArrayList<File>();
        filteredFiles = new ArrayList<File>();

        // Kept disabled until the search listener and adapter exist; the UI runnable re-enables
        // it.
        searchBox.setEnabled(false);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Assigned to files only once it is complete and sorted.
                ArrayList<File> loaded = new ArrayList<File>();

                // reading media database to know about which files are on device
                Uri mediaUri = MediaStore.Files.getContentUri("external");
                ContentResolver cr = context.getContentResolver();
                String[] projection = {MediaStore.MediaColumns.DATA};
                // If the platform has no MIME mapping for the extension this is null, no query
                // runs and the list stays empty.
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("html");
                if (mimeType != null) {
                    // Matches the MIME_TYPE column, returns only the DATA path and orders by
                    // display name, though the list is re-sorted below.
                    Cursor cursor = cr.query(mediaUri, projection, MediaStore.Files.FileColumns.MIME_TYPE + "=?",
                            new String[]{mimeType}, MediaStore.MediaColumns.DISPLAY_NAME);
                    if (cursor != null) {
                        int pathColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                        File file;

                        while (cursor.moveToNext()) {
                            file = new File(cursor.getString(pathColumn));
                            // The media database can still list deleted files, so each path is
                            // checked on disk before it is kept.
                            if (file.exists()) {
                                loaded.add(file);
                            }
                        }
                        cursor.close();
                    }
                }

                // sorting arraylist by file name
                Collections.sort(loaded, new Comparator() {
                    // Ignoring case puts "a.html" before "B.html", where a plain compareTo would
                    // put the capital first.
                    public int compareByName(File x, File y) {
                        return x.getName().compareToIgnoreCase(y.getName());
                    }

                    @Override
                    public int compare(Object lhs, Object rhs) {
                        return compareByName((File) lhs, (File) rhs);
                    }
                });
                // Published as one assignment of the complete list, so the UI thread never sees it
                // half filled.
                files = loaded;

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Gets a copy of files because search clears and refills the adapter; the
                        // copy keeps files intact for restoring the full list.
                        adapter = new FileListAdapter2(context, R.layout.custum_list_item_insatalled_app,
                                new ArrayList<File>(files), R.drawable.html_file);
                        listView.setAdapter(adapter);

                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox1);
                                File file = (File) parent.getItemAtPosition(position);
                                // The row's checkbox decides the toggle: checked removes the file
                                // from the shared selection, unchecked adds it, then the box is
                                // flipped to match.
                                if (checkBox.isChecked()) {
                                    WiFi_sending_Activity.selectedFiles.remove(file);
                                    checkBox.setChecked(false);
                                } else {
                                    WiFi_sending_Activity.selectedFiles.add(file);
                                    checkBox.setChecked(true);
                                }
                                updateSelectedCount();
                            }
                        });

                        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                            @Override
                            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                                File file = (File) parent.getItemAtPosition(position);
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                // Uses the MIME type the query matched, so only apps registered
                                // for that type are offered.
                                intent.setDataAndType(Uri.fromFile(file), mimeType);
                                try {
                                    startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    // Shown when no installed app can view the file, instead of
                                    // letting the exception end the app.
                                    Toast.makeText(context, R.string.no_sutable_app_for_opening, Toast.LENGTH_LONG).show();
                                }
                                // Returning true consumes the long press, so the row is not
                                // toggled as well.
                                return true;
                            }
                        });


                        searchBox.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {

                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                filteredFiles.clear();
                                // Locale.ROOT keeps lower-casing the same in every device
                                // language, matching the lower-cased names below.
                                final String query = s.toString().toLowerCase(Locale.ROOT);

                                if (query.length() > 0) {
                                    for (File file : files) {
                                        if (file.getName().toLowerCase(Locale.ROOT).contains(query)) {
                                            filteredFiles.add(file);
                                        }
                                    }

                                    // sorting array list: names starting with the query come first
                                    try {
                                        // For query "rep": Report.html, Annual report.html and
                                        // myrep.html all match; Report.html starts with it and
                                        // goes first, the others fall to name order.
                                        Collections.sort(filteredFiles, new Comparator() {
                                            public int compareByQuery(Object x, Object y) {
                                                String xStr = ((File) x).getName().toLowerCase(Locale.ROOT);
                                                String yStr = ((File) y).getName().toLowerCase(Locale.ROOT);
                                                // Only one side starting with the query decides;
                                                // when both or neither do, case-insensitive name
                                                // order breaks the tie.
                                                if ((xStr.startsWith(query)) && (!yStr.startsWith(query))) {
                                                    return -1;
                                                } else if ((!xStr.startsWith(query)) && (yStr.startsWith(query))) {
                                                    return 1;
                                                } else {
                                                    return ((File) x).getName().compareToIgnoreCase(((File) y).getName());
                                                }
                                            }

                                            @Override
                                            public int compare(Object x, Object y) {
                                                return compareByQuery(x, y);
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
                                    // An empty query refills the adapter from files, giving back
                                    // the full sorted list.
                                    adapter.addFiles(files);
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
     * Runs before onCreateView and onActivityCreated, so both fields are set before the worker
     * uses them; the cast requires the host to be WiFi_sending_Activity.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;
        activity = (WiFi_sending_Activity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.wifi_fragment_sending_for_all, container, false);
        listView = (ListView) rootView.findViewById(R.id.listView1);
        searchBox = (EditText) rootView.findViewById(R.id.editText1);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar1);


        // select/deselect button click listener
        ImageButton selectDeselectBtn = (ImageButton) rootView.findViewById(R.id.select_deselect_imageButton);
        // Opens a two-item dialog: item 0 selects and item 1 deselects every file in this list.
        selectDeselectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                Resources res = getResources();
                final String[] items = {res.getString(R.string.select_all), res.getString(R.string.deselect_all)};
                alertDialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0)
                            selectAll();
                        else if (which == 1)
                            deselectAll();
                    }
                });

                // A null listener only closes the dialog, leaving the selection unchanged.
                alertDialogBuilder.setNegativeButton(R.string.cancel, null);
                alertDialogBuilder.show();
            }
        });

        return rootView;
    }


    /**
     * Redraws the rows on return, since the shared selection may have changed meanwhile.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (adapter != null)
            adapter.notifyDataSetChanged();
    }
}
