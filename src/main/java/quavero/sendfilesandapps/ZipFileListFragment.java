/*
 * Tab that lists every zip file the media store knows of. The user can tick files into the
 * activity's shared selection, open one with a long press, and filter by name. onAttach keeps the
 * context and activity, and onCreateView finds the list, search box and progress bar.
 * onActivityCreated then starts a background thread that queries, checks and sorts the files; back
 * on the UI thread it builds the adapter, wires the listeners and enables search. Selection lives
 * in the activity's selectedFiles, so refresh and onResume only redraw rows to match it.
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

public class ZipFileListFragment extends Fragment implements Refreshable {
    Context context;
    B_Main2Activity activity;
    /**
     * Built and sorted on a background thread, then assigned whole; volatile publishes the new
     * list reference across threads.
     */
    volatile ArrayList<File> allFiles;
    /**
     * Reused for each search and holds only the current matches; the full set stays in allFiles.
     */
    ArrayList<File> filteredFiles;
    /**
     * Null until the background load finishes, which is why selectAll, deselectAll, refresh and
     * onResume check it first.
     */
    volatile FileListAdapter2 adapter;
    ListView listView;
    EditText searchBox;
    ProgressBar progressBar;

    private void updateSelectedCount() {
        activity.updateShareCount();
    }

    private void selectAll() {
        // Works over allFiles, not the filtered view, so select all picks every zip file even
        // while a search is active; the contains check keeps a file from being added twice.
        for (File f : allFiles)
            if (!activity.selectedFiles.contains(f))
                activity.selectedFiles.add(f);

        updateSelectedCount();
        // Redraw so the checkboxes match the new selection.
        if (adapter != null)
            adapter.notifyDataSetChanged();

    }
    private void deselectAll() {
        // Also ignores the current filter and drops every listed file from the shared selection.
        for (File f : allFiles)
            activity.selectedFiles.remove(f);

        updateSelectedCount();
        if (adapter != null)
            adapter.notifyDataSetChanged();

    }

    /**
     * Redraws rows so their checkboxes show selection changes made outside this tab; nothing is
     * reloaded.
     */
    @Override
    public void refresh() {
        if (adapter != null)
            adapter.notifyDataSetChanged();

    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Starts empty so code that reads these lists finds an empty list, not null, while the
        // load runs.
        allFiles = new ArrayList<File>();
        filteredFiles = new ArrayList<File>();
        // Search stays off until the load thread has built the adapter, because the text listener
        // uses it.
        searchBox.setEnabled(false);

        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<File> loaded = new ArrayList<File>();
                // Queries the "external" volume of the media-store files table for rows whose MIME
                // type is the one the platform maps to the zip extension, reading only the DATA
                // path column.
                Uri mediaUri = MediaStore.Files.getContentUri("external");
                ContentResolver cr = context.getContentResolver();

                String[] fields = new String[1];
                fields[0] = MediaStore.Files.FileColumns.DATA;

                String mimeType = MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension("zip");

                // If the platform has no MIME type for zip, nothing is queried and the tab shows
                // an empty list.
                if (mimeType != null) {
                    Cursor c = cr.query(mediaUri, fields,
                            MediaStore.Files.FileColumns.MIME_TYPE + "=?",
                            new String[]{mimeType},
                            android.provider.MediaStore.Files.FileColumns.DISPLAY_NAME);
                    if (c != null) {

                        int dataIndex = c.getColumnIndex(MediaStore.Files.FileColumns.DATA);

                        while (c.moveToNext()) {
                            File f = new File(c.getString(dataIndex));
                            // Skips rows whose file is gone from storage, so stale media-store
                            // entries are not listed.
                            if (f.exists())
                                loaded.add(f);
                        }

                        c.close();
                    }
                }

                // Sort files
                Collections.sort(loaded, new Comparator<File>() {

                    private int compareByName(File f1, File f2) {
                        return f1.getName().compareToIgnoreCase(f2.getName());
                    }

                    // Case-insensitive name order, e.g. "alpha.zip", "Beta.zip", "gamma.zip",
                    // which replaces the query's display-name order.
                    @Override
                    public int compare(File arg0, File arg1) {
                        return compareByName(arg0, arg1);
                    }
                });
                // Assigned only after sorting, so other threads never see a half-built list.
                allFiles = loaded;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The adapter gets a copy, so clearing it during a search leaves allFiles
                        // intact.
                        adapter = new FileListAdapter2(context,
                                R.layout.custum_list_item_insatalled_app,
                                new ArrayList<File>(allFiles),
                                R.drawable.zip_file, activity.selectedFiles);

                        listView.setAdapter(adapter);

                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> arg0, View arg1,
                                                    int arg2, long arg3) {

                                // A tap anywhere on the row flips both the checkbox and the shared
                                // selection, keeping the two in step.
                                CheckBox cb = (CheckBox) arg1
                                        .findViewById(R.id.checkBox1);
                                // getItemAtPosition reads from the adapter, so the position maps
                                // to the right file even when the list is filtered.
                                File f = (File) arg0.getItemAtPosition(arg2);

                                if (cb.isChecked()) {
                                    activity.selectedFiles.remove(f);
                                    cb.setChecked(false);
                                } else {
                                    activity.selectedFiles.add(f);
                                    cb.setChecked(true);
                                }

                                updateSelectedCount();
                            }
                        });

                        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                            @Override
                            public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
                                                           int arg2, long arg3) {
                                File f = (File) arg0.getItemAtPosition(arg2);

                                Intent i = new Intent(Intent.ACTION_VIEW);
                                // Uses the zip MIME type from the query so the system offers apps
                                // that can open zip files.
                                i.setDataAndType(Uri.fromFile(f), mimeType);
                                try {
                                    startActivity(i);
                                } catch (ActivityNotFoundException e) {
                                    // Shown when no installed app can view this file.
                                    Toast.makeText(context, R.string.no_sutable_app_for_opening, Toast.LENGTH_LONG).show();
                                }

                                // Returning true consumes the long press, so it does not also
                                // count as a click.
                                return true;
                            }
                        });

                        searchBox.addTextChangedListener(new TextWatcher() {

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {

                            }

                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count,
                                                          int after) {
                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                filteredFiles.clear();
                                // Locale.ROOT keeps lowercasing the same whatever the device
                                // language.
                                final String query = s.toString().toLowerCase(Locale.ROOT);

                                // An empty query shows the full list again.
                                if (query.length() > 0) {
                                    for (File f : allFiles)
                                        if (f.getName().toLowerCase(Locale.ROOT)
                                                .contains(query))
                                            filteredFiles.add(f);

                                    try {
                                        Collections.sort(filteredFiles, new Comparator<File>() {

                                            @Override
                                            public int compare(File arg0, File arg1) {
                                                // Names starting with the query come first, then the
                                                // rest, and each group sorts case-insensitively.
                                                // Example for "ba": backup.zip, bar.zip, then
                                                // abacus.zip.
                                                if (arg0.getName().toLowerCase(Locale.ROOT).startsWith(query)
                                                        && !arg1.getName().toLowerCase(Locale.ROOT).startsWith(query))
                                                    return -1;
                                                else if (!arg0.getName().toLowerCase(Locale.ROOT).startsWith(query)
                                                        && arg1.getName().toLowerCase(Locale.ROOT).startsWith(query))
                                                    return 1;
                                                else
                                                    return arg0.getName().compareToIgnoreCase(arg1.getName());
                                            }

                                        });
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // Clears the adapter, refills it with the matches and redraws.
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

                        // Loading is done, so the spinner is hidden and search is allowed.
                        progressBar.setVisibility(View.INVISIBLE);
                        searchBox.setEnabled(true);
                    }
                });
            }
        }).start();

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // The cast requires the host to be B_Main2Activity; any other host throws
        // ClassCastException here.
        this.activity = (B_Main2Activity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Only finds the views; loading waits for onActivityCreated, which needs these fields set.
        View v = inflater.inflate(R.layout.wifi_fragment_sending_for_all,
                container, false);

        listView = (ListView) v.findViewById(R.id.listView1);
        searchBox = (EditText) v.findViewById(R.id.editText1);
        progressBar = (ProgressBar) v
                .findViewById(R.id.progressBar1);

        ImageButton select_deselect_imageButton = (ImageButton) v.findViewById(R.id.select_deselect_imageButton);

        // Set listener
        select_deselect_imageButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder ab = new AlertDialog.Builder(context);

                Resources res = getResources();
                ab.setItems(new String[]{res.getString(R.string.select_all),
                        res.getString(R.string.deselect_all)}, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index in the two-item list: 0 is select all, 1 is deselect
                        // all.
                        if (which == 0) {
                            selectAll();
                        } else if (which == 1) {
                            deselectAll();
                        }
                    }
                });

                // Cancel only dismisses the dialog.
                ab.setNegativeButton(R.string.cancel, null);

                // finally show the dialog :)
                ab.show();
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraw on return, since the shared selection may have changed while this tab was hidden.
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }
}
