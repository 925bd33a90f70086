/*
 * Shows a searchable, checkable list of the device's files whose MIME type matches extension, and
 * keeps the picks in the activity's shared selectedFiles list. onAttach keeps the context and
 * activity, onCreateView finds the views and wires the select/deselect dialog, and
 * onActivityCreated starts a worker thread. That thread queries MediaStore, keeps the files that
 * still exist, sorts them by name and publishes them in files. It then builds the adapter and all
 * list and search listeners on the UI thread. Every selection change ends in updateShareCount on
 * the activity, and the adapter is redrawn so its checkboxes follow selectedFiles.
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

public class PdfFilesFragment2 extends Fragment implements Refreshable {
    Context context;
    B_Main2Activity activity;

    EditText searchEditText;
    ListView fileListView;
    ProgressBar progressBar;

    /**
     * Both are volatile because files is reassigned on the loader thread and read on the UI
     * thread. adapter stays null until the loader's UI runnable creates it, which is why every use
     * outside that runnable checks for null first.
     */
    volatile FileListAdapter2 adapter;
    volatile ArrayList<File> files;
    // FileSelectionFragment2, the html list, reuses this list with its own type and icon.
    String extension = "pdf";
    /**
     * Drawable id handed to FileListAdapter2 together with the loaded files.
     */
    int iconId = R.drawable.pdf_file;
    /**
     * Scratch list for search results. It is cleared and refilled on each text change and is only
     * touched on the UI thread.
     */
    ArrayList<File> filteredFiles;

    /**
     * Called after every change to selectedFiles so the activity can recount what will be shared.
     */
    private void updateActivityState() {
        activity.updateShareCount();
    }

    /**
     * Works on files, the full loaded list, so files hidden by the current search are selected
     * too. The contains check keeps a file from being added twice when it is already selected.
     * Before loading finishes, files is the empty list from onActivityCreated, so nothing is added
     * but the count is still refreshed.
     */
    private void selectAll() {
        for (File file : files) {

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
     * Removes only this fragment's files from the shared list, so files selected in other lists
     * stay selected.
     */
    private void deselectAll() {
        for (File file : files) {
            activity.selectedFiles.remove(file);
        }

        updateActivityState();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Redraws the rows so their checkboxes match selectedFiles after another screen changed it.
     * This does nothing until the loader has created the adapter.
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
        // Both lists are created here on the UI thread before the loader starts, so select all
        // finds a list even before the loader replaces files with the full one.
        files = new ArrayList<File>();
        filteredFiles = new ArrayList<File>();

        // Typing stays off until the text watcher exists; it is turned back on once the loader has
        // installed the watcher.
        searchEditText.setEnabled(false);

        // The MediaStore query and file checks run off the UI thread. Only the final step posts
        // back to it.
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Assigned to files only once it is complete and sorted.
                ArrayList<File> loaded = new ArrayList<File>();
                Uri uri = MediaStore.Files.getContentUri("external");
                ContentResolver contentResolver = context.getContentResolver();
                String[] projection = new String[]{MediaStore.Files.FileColumns.DATA};

                // Maps the extension to a MIME type, for example "pdf" to "application/pdf". An
                // unknown extension gives null, so the query is skipped and the list loads empty.
                // The value is final because the long-click handler also uses it.
                final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

                if (mimeType != null) {

                    // Binds the MIME type as the selection argument and asks for rows ordered by
                    // display name. The result is re-sorted below by file name anyway.
                    Cursor cursor = contentResolver.query(uri, projection,
                            MediaStore.Files.FileColumns.MIME_TYPE + "=?", new String[]{mimeType},
                            MediaStore.MediaColumns.DISPLAY_NAME);
                    if (cursor != null) {
                        // The DATA column holds the file path each File is built from.
                        int index = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);

                        File file;
                        while (cursor.moveToNext()) {
                            file = new File(cursor.getString(index));
                            // Index rows can point to files that were deleted since indexing, so
                            // only paths that exist on disk are kept.
                            if (file.exists()) {
                                loaded.add(file);
                            }
                        }

                        cursor.close();
                    }
                }

                // Case-insensitive name order, for example "b.pdf", "A.pdf" becomes "A.pdf",
                // "b.pdf". The raw Comparator casts each Object to File.
                Collections.sort(loaded, new Comparator() {

                    public int compareFiles(File object1, File object2) {
                        return object1.getName().compareToIgnoreCase(object2.getName());
                    }

                    @Override
                    public int compare(Object object1, Object object2) {
                        return compareFiles((File) object1, (File) object2);
                    }

                });
                // A single reference write, so readers see either the old empty list or the
                // complete sorted one.
                files = loaded;

                // Views may only be touched on the UI thread, so the adapter and listeners are set
                // up here.
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // The adapter gets a copy, so clearing the adapter while filtering never
                        // empties files, which stays the full list for search and select all.
                        adapter = new FileListAdapter2(context, R.layout.custum_list_item_insatalled_app,
                                new ArrayList<File>(files), iconId, activity.selectedFiles);
                        fileListView.setAdapter(adapter);
                        // Reads the tapped row's checkbox as the current state, then updates
                        // selectedFiles and the checkbox together so they stay in step.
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

                        // A long press opens the file in a viewer for the same MIME type.
                        // Returning true consumes the press, so the tap listener does not also
                        // toggle the selection.
                        fileListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                            @Override
                            public boolean onItemLongClick(AdapterView<?> adapterView, View view,
                                                           int i, long l) {
                                File f = (File) adapterView.getItemAtPosition(i);

                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(Uri.fromFile(f), mimeType);

                                // When no installed app handles the type, a toast is shown instead
                                // of letting the exception escape.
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
                                // Cleared first so results from the previous text do not pile up.
                                filteredFiles.clear();
                                // The text and each name are lowercased with Locale.ROOT, so
                                // matching ignores case; for example "Rep" matches
                                // "annual_report.pdf".
                                final String text = editable.toString().toLowerCase(Locale.ROOT);
                                if (text.length() > 0) {

                                    for (File file : files) {
                                        if (file.getName().toLowerCase(Locale.ROOT)
                                                .contains(text)) {
                                            filteredFiles.add(file);
                                        }
                                    }

                                    try {
                                        // names starting with the search text come first
                                        Collections.sort(filteredFiles, new Comparator() {

                                            // For the text "re", the names "area.pdf",
                                            // "report.pdf" and "Recipe.pdf" sort to "Recipe.pdf",
                                            // "report.pdf", "area.pdf". The first two start with
                                            // "re" and are then ordered by name ignoring case, and
                                            // "area.pdf" only contains it.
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

                                    // Replaces the adapter's rows with the matches and redraws the
                                    // list.
                                    adapter.clear();
                                    adapter.addFiles(filteredFiles);
                                    adapter.notifyDataSetChanged();
                                } else {
                                    // Empty text brings back every loaded file in name order.
                                    adapter.clear();
                                    adapter.addFiles(files);
                                    adapter.notifyDataSetChanged();
                                }

                            }

                        });

                        // Loading is finished, so the spinner is hidden and search is enabled.
                        progressBar.setVisibility(View.INVISIBLE);
                        searchEditText.setEnabled(true);

                    }

                });

            }

        }).start();

    }

    /**
     * The hosting activity must be a B_Main2Activity, otherwise the cast throws
     * ClassCastException. Both references are set here, before the loader uses context for the
     * resolver and activity for selectedFiles.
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
        // The views must be looked up here because onActivityCreated, which runs after this, uses
        // them at once.
        View myView = inflater.inflate(R.layout.wifi_fragment_sending_for_all, container, false);
        fileListView = (ListView) myView.findViewById(R.id.listView1);
        searchEditText = (EditText) myView.findViewById(R.id.editText1);
        progressBar = (ProgressBar) myView.findViewById(R.id.progressBar1);

        ImageButton select_d_imageButton = (ImageButton) myView.findViewById(R.id.select_deselect_imageButton);

        // Offers two choices: index 0 selects all and index 1 deselects all. Cancel closes the
        // dialog without changing anything.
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
     * Redraws the rows on return, since the selection may have changed while this fragment was not
     * showing.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

}
