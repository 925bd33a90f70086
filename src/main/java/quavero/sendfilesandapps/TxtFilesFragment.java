/*
 * Lists the device's ".txt" files in a searchable, checkable list and records the picks in the
 * activity's shared selectedFiles list. The activity is kept in onAttach and the views and
 * select/deselect dialog are set up in onCreateView. onActivityCreated then starts a worker thread
 * that queries MediaStore by MIME type, drops paths that no longer exist and sorts by name. It
 * publishes the result in txtFiles, then returns to the UI thread to build the adapter, tap,
 * long-press and search handlers. Each selection change calls updateShareCount on the activity.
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

public class TxtFilesFragment extends Fragment implements Refreshable {

    Context context;
    B_Main2Activity activity;
    EditText searchEditText;
    ListView fileListView;
    ProgressBar progressBar;
    /**
     * volatile because txtFiles is written by the loader thread and read on the UI thread. adapter
     * is null until loading ends, so code outside the loader's runnable checks it first.
     */
    volatile FileListAdapter2 adapter;
    volatile ArrayList<File> txtFiles;
    /**
     * Reused buffer for search matches, rebuilt from txtFiles on each edit, UI thread only.
     */
    ArrayList<File> filteredFiles;

    /**
     * Lets the activity recount the shared selection after any change made here.
     */
    private void updateActivityState() {
        activity.updateShareCount();
    }

    /**
     * Covers the whole loaded list, including files the current search hides. Already selected
     * files are skipped so none appears twice. Before loading ends, txtFiles is empty and only the
     * count refresh runs.
     */
    private void selectAll() {
        for (File file : txtFiles) {

            if (!activity.selectedFiles.contains(file)) {
                activity.selectedFiles.add(file);
            }
        }

        updateActivityState();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Removes only this list's files; selections made in other lists are kept.
     */
    private void deselectAll() {
        for (File file : txtFiles) {
            activity.selectedFiles.remove(file);
        }

        updateActivityState();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Redraws the checkboxes from selectedFiles. It does nothing before the adapter exists.
     */
    @Override
    public void refresh() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The list is created on the UI thread before the loader thread starts; the loader replaces
        // it only with its finished, sorted list.
        txtFiles = new ArrayList<File>();
        filteredFiles = new ArrayList<File>();

        // Search is turned on again only after its watcher is attached.
        searchEditText.setEnabled(false);

        // The content query and the exists checks would block the UI, so they run on a separate
        // thread.
        new Thread(new Runnable() {

            @Override
            public void run() {
                ArrayList<File> loaded = new ArrayList<File>();
                Uri uri = MediaStore.Files.getContentUri("external");
                ContentResolver contentResolver = context.getContentResolver();
                String[] projection = {MediaStore.Files.FileColumns.DATA};

                // "txt" is mapped to a MIME type such as "text/plain". A null result skips the
                // query and leaves the list empty. It is final because the long-press handler
                // opens files with it too.
                final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("txt");

                if (mimeType != null) {

                    // Filters rows by MIME type through a bound argument and orders them by
                    // display name, though the list is re-sorted by file name below.
                    Cursor cursor = contentResolver.query(uri, projection,
                            MediaStore.Files.FileColumns.MIME_TYPE + "=?", new String[]{mimeType},
                            MediaStore.MediaColumns.DISPLAY_NAME);
                    if (cursor != null) {
                        // Column index of the file path used to build each File.
                        int index = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);

                        File file;
                        while (cursor.moveToNext()) {
                            file = new File(cursor.getString(index));
                            // Skips indexed entries whose file is gone from disk.
                            if (file.exists()) {
                                loaded.add(file);
                            }
                        }

                        cursor.close();
                    }
                }

                // Orders by name ignoring case, so "notes.txt", "Agenda.txt" becomes "Agenda.txt",
                // "notes.txt".
                Collections.sort(loaded, new Comparator() {

                    public int compareFiles(File object1, File object2) {
                        return object1.getName().compareToIgnoreCase(object2.getName());
                    }

                    @Override
                    public int compare(Object object1, Object object2) {
                        return compareFiles((File) object1, (File) object2);
                    }

                });
                // Published as one reference, after the list is complete and sorted.
                txtFiles = loaded;

                // Adapter, listeners and widgets are set up on the UI thread.
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // A copy is passed because the adapter is cleared and refilled while
                        // searching, and txtFiles must stay the full list for search and select
                        // all.
                        adapter = new FileListAdapter2(context, R.layout.custum_list_item_insatalled_app,
                                new ArrayList<File>(txtFiles), R.drawable.text_file, activity.selectedFiles);
                        fileListView.setAdapter(adapter);

                        // The row's checkbox is treated as the current state: a checked row is
                        // removed from selectedFiles and unchecked, and an unchecked row is added
                        // and checked.
                        fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                                CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox1);
                                File file = (File) adapterView.getItemAtPosition(i);

                                if (checkBox.isChecked()) {
                                    activity.selectedFiles.remove(file);
                                    checkBox.setChecked(false);
                                } else {
                                    activity.selectedFiles.add(file);
                                    checkBox.setChecked(true);
                                }

                                updateActivityState();

                            }

                        });

                        // A long press views the file with the same MIME type. Returning true
                        // consumes the press, so the tap handler does not also toggle the row.
                        fileListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                            @Override
                            public boolean onItemLongClick(AdapterView<?> adapterView, View view,
                                                           int i, long l) {
                                File f = (File) adapterView.getItemAtPosition(i);

                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(Uri.fromFile(f), mimeType);

                                // When no app can open text files, a toast is shown instead.
                                try {
                                    startActivity(intent);
                                } catch (ActivityNotFoundException anfe) {
                                    Toast.makeText(context, R.string.no_sutable_app_for_opening,
                                            Toast.LENGTH_LONG).show();
                                }

                                return true;
                            }

                        });

                        searchEditText.addTextChangedListener(new TextWatcher() {

                            @Override
                            public void onTextChanged(CharSequence sequence, int arg1, int arg2,
                                                      int arg3) {

                            }

                            @Override
                            public void beforeTextChanged(CharSequence sequence, int arg1,
                                                          int arg2, int arg3) {

                            }

                            @Override
                            public void afterTextChanged(Editable editable) {
                                // Starts from an empty result each time the text changes.
                                filteredFiles.clear();
                                // Both sides are lowercased with Locale.ROOT, so "NOTE" matches
                                // "meeting_notes.txt".
                                final String text = editable.toString().toLowerCase(Locale.ROOT);
                                if (text.length() > 0) {

                                    for (File file : txtFiles) {
                                        if (file.getName().toLowerCase(Locale.ROOT)
                                                .contains(text)) {
                                            filteredFiles.add(file);
                                        }
                                    }

                                    try {
                                        // names starting with the search text come first
                                        Collections.sort(filteredFiles, new Comparator() {

                                            // For the text "no", "annotated.txt", "notes.txt" and
                                            // "Nov.txt" become "notes.txt", "Nov.txt",
                                            // "annotated.txt". The first two start with "no" and
                                            // are ordered by name ignoring case, and
                                            // "annotated.txt" only contains it.
                                            public int compareFiles(File object1, File object2) {

                                                boolean firstStartsWithText = object1.getName().toLowerCase(Locale.ROOT)
                                                        .startsWith(text);

                                                boolean secondStartsWithText = object2.getName().toLowerCase(Locale.ROOT)
                                                        .startsWith(text);

                                                int compareResult = 0;

                                                if (firstStartsWithText && !secondStartsWithText) {
                                                    compareResult = -1;
                                                } else if (!firstStartsWithText && secondStartsWithText) {
                                                    compareResult = 1;
                                                } else {
                                                    compareResult = object1.getName()
                                                            .compareToIgnoreCase(object2.getName());
                                                }

                                                return compareResult;

                                            }

                                            @Override
                                            public int compare(Object object1, Object object2) {
                                                return compareFiles((File) object1, (File) object2);
                                            }

                                        });
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // Swaps the shown rows for the matches and redraws the list.
                                    adapter.clear();
                                    adapter.addFiles(filteredFiles);
                                    adapter.notifyDataSetChanged();
                                } else {
                                    // Empty text shows every loaded file again.
                                    adapter.clear();
                                    adapter.addFiles(txtFiles);
                                    adapter.notifyDataSetChanged();
                                }

                            }

                        });

                        // Hides the spinner and allows searching now that the list is ready.
                        progressBar.setVisibility(View.INVISIBLE);
                        searchEditText.setEnabled(true);

                    }

                });

            }

        }).start();

    }

    /**
     * Casting to B_Main2Activity fails with ClassCastException for any other host. context is
     * later used for the resolver, dialogs and toasts.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        activity = (B_Main2Activity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Looks up the views now, since onActivityCreated uses them immediately after.
        View myView = inflater.inflate(R.layout.wifi_fragment_sending_for_all, container, false);
        fileListView = (ListView) myView.findViewById(R.id.listView1);
        searchEditText = (EditText) myView.findViewById(R.id.editText1);
        progressBar = (ProgressBar) myView.findViewById(R.id.progressBar1);

        ImageButton select_d_imageButton = (ImageButton) myView.findViewById(R.id.select_deselect_imageButton);

        // The dialog's index 0 selects all and index 1 deselects all; Cancel changes nothing.
        select_d_imageButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                String[] items = new String[2];

                AlertDialog.Builder items_builder = new AlertDialog.Builder(context);

                Resources resources = getResources();

                items[0] = resources.getString(R.string.select_all);
                items[1] = resources.getString(R.string.deselect_all);

                items_builder.setItems(items, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface diaInterface, int which) {
                        if (which == 0) {
                            selectAll();
                        } else if (which == 1) {
                            deselectAll();
                        }
                    }

                });
                items_builder.setNegativeButton(R.string.cancel, null);
                items_builder.show();
            }

        });

        return myView;
    }

    /**
     * Selection may have changed elsewhere while this fragment was in the background, so the rows
     * are redrawn.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

}
