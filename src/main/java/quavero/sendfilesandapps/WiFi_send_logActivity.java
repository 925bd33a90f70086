/*
 * Shows the send log. A background thread reads every row of the send log table into TransferInfo
 * objects, colours runs of equal timestamps, and hands the finished list to a ResultAdapter on the
 * UI thread. Tapping an entry asks for confirmation, deletes that row on a worker thread, then
 * removes it from the list. A long press opens the logged file with a viewer picked by its
 * extension, and the menu deletes every row. The items list is replaced once by the loader and
 * afterwards changed only on the UI thread, each change followed by notifyDataSetChanged.
 */
package quavero.sendfilesandapps;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public class WiFi_send_logActivity extends AppCompatActivity {
    ListView listView;
    LogDatabaseHelper dbHelper;
    ResultAdapter adapter;
    /**
     * One formatter is created in onCreate and passed to every TransferInfo. It uses day, full
     * month name, year and a 12-hour clock with an AM/PM marker.
     */
    SimpleDateFormat dateFormat;
    /**
     * Volatile so the UI thread sees the list reference the loader thread assigns. It starts as an
     * empty list, so a delete-all that finishes before loading clears nothing visible. The adapter
     * is built from this same list object.
     */
    volatile ArrayList<TransferInfo> items = new ArrayList<>();
    ProgressBar progressBar;
    /**
     * Runs once per onCreate on a plain thread that is not tied to the activity lifecycle.
     */
    Runnable loadRunnable;

    /**
     * Matches on getRowId(), which the loader fills with the row's idColumn. Only the first match is removed, so at most one entry leaves the list per call.
     */
    private void removeMatchingItem(TransferInfo tested, ArrayList<TransferInfo> arrayList) {
        Iterator<TransferInfo> iter = arrayList.iterator();
        while (iter.hasNext()) {
            TransferInfo i = iter.next();
            // Compares row ids, not list positions, because positions can shift between a tap and
            // the delete callback that follows it.
            if (tested.getRowId() == i.getRowId()) {
                iter.remove();
                return;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wi_fi_send_log);
        listView = (ListView) findViewById(R.id.listView2);
        dateFormat = new SimpleDateFormat("dd-MMMM-yyyy hh:mm a", Locale.ROOT);
        progressBar = (ProgressBar) findViewById(R.id.progressBar2);
        // onPause closes this helper; the loader and delete threads reopen the database on demand
        // through getReadableDatabase or getWritableDatabase.
        dbHelper = new LogDatabaseHelper(this, 1);
        loadRunnable = new Runnable() {
            @Override
            public void run() {
                // Filled here and handed over whole once complete, so the UI thread never sees it
                // half filled.
                ArrayList<TransferInfo> loadedItems = new ArrayList<>();
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                // Sorting by timeColumn descending puts the newest rows first. It also keeps rows
                // with equal timestamps next to each other, which the highlighting pass below
                // relies on.
                Cursor cursor = db.query(dbHelper.sendLogTable, null, null
                        , null, null, null, dbHelper.timeColumn + " DESC");
                // Indexes are looked up once before the loop and reused for every row.
                int NAME_col = cursor.getColumnIndex(dbHelper.nameColumn);
                int STATE_col = cursor.getColumnIndex(dbHelper.stateColumn);
                int FAILURE_CAUSE_col = cursor.getColumnIndex(dbHelper.failCauseColumn);
                int RECEIVER_col = cursor.getColumnIndex(dbHelper.receiverColumn);
                int TIME_col = cursor.getColumnIndex(dbHelper.timeColumn);
                int TYPE_col = cursor.getColumnIndex(dbHelper.typeColumn);
                int ID_col = cursor.getColumnIndex(dbHelper.idColumn);
                int PATH_col = cursor.getColumnIndex(dbHelper.pathColumn);
                while (cursor.moveToNext()) {
                    String name = cursor.getString(NAME_col);
                    // Created outside the try, so a row whose reads fail is still added to the
                    // list with whatever fields were set before the failure.
                    TransferInfo info = new TransferInfo(WiFi_send_logActivity.this, name, dateFormat);
                    try {
                        // Unlike the optional columns below, the state read has no guard of its
                        // own. A failure here skips every later setter for this row, but the row
                        // is still added.
                        info.setState(cursor.getInt(STATE_col));
                        // Each optional column is read inside its own try, so a failed read leaves
                        // only that field at null, or 0 for the time, and the rest of the row
                        // still loads.
                        String kind = null;
                        try {
                            kind = cursor.getString(TYPE_col);
                        } catch (Exception t) {
                            t.printStackTrace();
                        }
                        info.setKind(kind);
                        String receiver = null;
                        try {
                            receiver = cursor.getString(RECEIVER_col);
                        } catch (Exception t) {
                            t.printStackTrace();
                        }
                        info.setReceiver(receiver);
                        String failureCause = null;
                        try {
                            failureCause = cursor.getString(FAILURE_CAUSE_col);
                        } catch (Exception t) {
                            t.printStackTrace();
                        }
                        info.setFailureCode(failureCause);
                        String path = null;
                        try {
                            path = cursor.getString(PATH_col);
                        } catch (Exception t) {
                            t.printStackTrace();
                        }
                        info.setPath(path);
                        long timeInMilliSeconds = 0;
                        try {
                            timeInMilliSeconds = cursor.getLong(TIME_col);
                        } catch (Exception t) {
                            t.printStackTrace();
                        }
                        info.setTimestamp(timeInMilliSeconds);
                        // Delete and removeMatchingItem both read the row id back through getRowId.
                        info.setRowId(cursor.getInt(ID_col));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    loadedItems.add(info);
                }
                // The cursor and database are closed before the UI hand-off; everything after this
                // works only on the in-memory list.
                cursor.close();

                db.close();

                // Two translucent colours (alpha 50 of 255) that alternate per group of equal
                // timestamps. Example for timestamps 5,5,4,3,3: the first two items keep the first
                // item's own colour, 4 becomes green because that colour is not the green one, and
                // 3 and 3 both become blue.
                int evenHighlightColor = Color.argb(50, 0, 255, 0);
                int oddHighlightColor = Color.argb(50, 0, 50, 255);
                long oldTimeStamp = 0;
                int oldHighlightColor = 0;
                int arrayIndex = 0;
                for (TransferInfo item : loadedItems) {
                    // The first item only seeds the comparison and keeps its current colour;
                    // arrayIndex serves only to tell the first iteration apart.
                    if (arrayIndex == 0) {
                        oldHighlightColor = item.getHighlightColor();
                        oldTimeStamp = item.getTimestamp();
                        arrayIndex++;
                    } else {

                        // A new timestamp flips to the other colour. An equal timestamp copies the
                        // previous item's colour, so a group stays one colour.
                        if (oldTimeStamp != item.getTimestamp()) {
                            oldTimeStamp = item.getTimestamp();
                            if (oldHighlightColor == evenHighlightColor) {
                                item.setHighlightColor(oddHighlightColor);
                            } else {
                                item.setHighlightColor(evenHighlightColor);
                            }

                        } else {
                            item.setHighlightColor(oldHighlightColor);

                        }
                        oldHighlightColor = item.getHighlightColor();
                        arrayIndex++;
                    }
                }
                // Published only once fully built and coloured, as a single volatile write.
                items = loadedItems;
                WiFi_send_logActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The adapter and both listeners are set up only after loading, so taps
                        // before then do nothing.
                        adapter = new ResultAdapter(WiFi_send_logActivity.this, R.layout.wifi_send_log_list_item, items);

                        listView.setAdapter(adapter);
                        progressBar.setVisibility(View.INVISIBLE);
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // Held as a final local so the worker thread and its UI callback
                                // act on the tapped entry even if the list changes in between.
                                final TransferInfo item = (TransferInfo) parent.getItemAtPosition(position);
                                AlertDialog.Builder alert = new AlertDialog.Builder(WiFi_send_logActivity.this);
                                alert.setMessage(R.string.do_you_want_to_delete);
                                alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                                                    // The where clause is built by concatenation, for
                                                    // example id 12 gives "<idColumn>=12". A count of 0
                                                    // means no row matched and leads to the error toast.
                                                    if (db.delete(dbHelper.sendLogTable, dbHelper.idColumn + "=" + item.getRowId(), null) > 0) {
                                                        WiFi_send_logActivity.this.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                Toast.makeText(WiFi_send_logActivity.this, R.string.deleted, Toast.LENGTH_LONG).show();
                                                                // The in-memory list is changed only after the
                                                                // database delete succeeded, and on the UI thread,
                                                                // where the adapter reads it.
                                                                removeMatchingItem(item, items);
                                                                adapter.notifyDataSetChanged();
                                                            }
                                                        });

                                                    } else {
                                                        WiFi_send_logActivity.this.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                Toast.makeText(WiFi_send_logActivity.this, R.string.deleting_error, Toast.LENGTH_LONG).show();

                                                            }
                                                        });

                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    // Copied into a final string so the UI-thread
                                                    // Runnable can show it.
                                                    final String error = e.toString();
                                                    WiFi_send_logActivity.this.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Toast.makeText(WiFi_send_logActivity.this, error, Toast.LENGTH_LONG).show();
                                                        }
                                                    });


                                                }
                                            }
                                        }).start();
                                    }
                                });
                                alert.setNegativeButton(R.string.cancel, null);
                                alert.show();
                            }
                        });
                        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                            @Override
                            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                                TransferInfo item = (TransferInfo) parent.getItemAtPosition(position);
                                String kind = item.getKind();
                                if (kind != null) {
                                    // Entries whose kind is exactly "a" are never opened, and a
                                    // null kind or path also does nothing.
                                    if (!kind.equals("a")) {
                                        String path = item.getPath();
                                        if (path != null) {
                                            File file = new File(path);
                                            // Only an existing regular file is opened; a directory
                                            // or a deleted file is silently ignored.
                                            if (file.isFile() && file.exists()) {
                                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                                String fileName = file.getName();
                                                // Example: "photo.jpg" gives lastIndexOf 5, so the
                                                // index is 6 and the extension is "jpg". With no dot
                                                // the index is 0, and with a trailing dot, as in
                                                // "file.", it equals the length; both are rejected
                                                // by the check below.
                                                int extensionIndex = fileName.lastIndexOf('.') + 1;
                                                if (extensionIndex>0 && extensionIndex<fileName.length()) {
                                                    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(extensionIndex));
                                                    if (mimeType != null) {
                                                        intent.setDataAndType(Uri.fromFile(file), mimeType);
                                                        try {
                                                            // If no activity handles the intent, startActivity
                                                            // throws and the same no-app toast is shown.
                                                            startActivity(intent);
                                                        } catch (Exception e) {
                                                            Toast.makeText(WiFi_send_logActivity.this, R.string.no_sutable_app_for_opening, Toast.LENGTH_LONG).show();
                                                        }
                                                    } else {
                                                        Toast.makeText(WiFi_send_logActivity.this, R.string.no_sutable_app_for_opening, Toast.LENGTH_LONG).show();
                                                    }
                                                } else {
                                                    Toast.makeText(WiFi_send_logActivity.this, R.string.no_sutable_app_for_opening, Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        }
                                    }

                                }

                                // Returning true consumes the long press, so the tap listener does
                                // not also open the delete dialog.
                                return true;
                            }
                        });
                    }
                });


            }
        };
        new Thread(loadRunnable).start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.sending_log_activity_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        if (itemId == R.id.menu_delete_all) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setMessage(R.string.do_you_want_to_delete_all_items);
            alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                SQLiteDatabase db = dbHelper.getWritableDatabase();
                                // "1" is a where clause that is true for every row, so all rows
                                // are removed and their count is returned. An already empty table
                                // returns 0 and shows the deleting_error toast.
                                if (db.delete(dbHelper.sendLogTable, "1" , null) > 0) {
                                    WiFi_send_logActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            items.clear();
                                            // A delete-all can finish before the loader has posted
                                            // the adapter, so the adapter may still be null.
                                            if (adapter != null)
                                                adapter.notifyDataSetChanged();
                                            Toast.makeText(WiFi_send_logActivity.this, R.string.deleted, Toast.LENGTH_LONG).show();

                                        }
                                    });

                                } else {
                                    WiFi_send_logActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(WiFi_send_logActivity.this, R.string.deleting_error, Toast.LENGTH_LONG).show();

                                        }
                                    });

                                }
                            } catch (Exception e) {
                                // Unlike the single-row delete, a failure here is only logged and
                                // no toast is shown.
                                e.printStackTrace();

                            }
                        }
                    }).start();
                }
            });
            alert.setNegativeButton(R.string.cancel, null);
            alert.show();
            // Reports the delete-all item as handled so the superclass does not also process it.
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closed on every pause once the list has loaded; until then the loader closes it when done.
        // Later getReadableDatabase or getWritableDatabase calls reopen it, but the list itself is
        // loaded only once per onCreate.
        if (adapter != null)
            dbHelper.close();
    }
}
