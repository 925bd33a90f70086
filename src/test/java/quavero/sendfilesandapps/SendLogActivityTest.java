/*
 * Drives the send-log screen end to end under Robolectric. Rows are written straight into the log
 * table through LogDatabaseHelper, and the landing screen's menu item must start the log activity,
 * which is then built from the captured intent. The list loads and deletes off the main thread, so
 * each check after an action waits in idleUntil, which sleeps and then drains the main looper. The
 * single test checks newest-first order by the time column, then a single delete confirmed through
 * the latest AlertDialog, then delete-all, comparing both the shown names and the table's row
 * count.
 */
package quavero.sendfilesandapps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SendLogActivityTest {

    Application app = RuntimeEnvironment.getApplication();
    /**
     * Built with version 1. The same helper writes the seed rows and later counts what the screen
     * left in the table.
     */
    LogDatabaseHelper helper = new LogDatabaseHelper(app, 1);

    /**
     * Every seeded row has the same receiver, state 1 and type "f". Only the name, the path built
     * from it and the time differ, and time is the value the ordering check varies.
     */
    void insertRow(String name, long time) {
        ContentValues values = new ContentValues();
        values.put(helper.nameColumn, name);
        values.put(helper.pathColumn, "/sdcard/" + name);
        values.put(helper.receiverColumn, "Receiver");
        values.put(helper.stateColumn, 1);
        values.put(helper.timeColumn, time);
        values.put(helper.typeColumn, "f");
        helper.getWritableDatabase().insert(helper.sendLogTable, null, values);
    }

    long rowCount() {
        SQLiteDatabase db = helper.getReadableDatabase();
        // Counts rows in the table itself, so the asserts see what was really deleted and not only
        // what the adapter shows.
        return DatabaseUtils.queryNumEntries(db, helper.sendLogTable);
    }

    /** The list loads and deletes on background threads; this runs the main looper until done. */
    static void idleUntil(Callable<Boolean> done) throws Exception {
        // Gives the background work 20 seconds. Past that the loop throws instead of hanging the
        // test run.
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            // Sleeping first gives the worker thread time to finish and post its result. Idle then
            // runs that posted work on the main looper before the condition is checked again.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The first line of each row as the list shows it: the file name. */
    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView text = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.textView3);
            // Keeps only the text before the first newline, so the other lines of a row play no
            // part in the comparison.
            names.add(text.getText().toString().split("\n")[0]);
        }
        return names;
    }

    /**
     * Assumes the action just taken opened an AlertDialog, and presses that dialog's positive
     * button.
     */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void logListsTheRowsOfASendNewestFirstAndDeletesOneOrAll() throws Exception {
        insertRow("old.txt", 1000);
        insertRow("new.txt", 3000);
        insertRow("mid.txt", 2000);
        // The helper is closed after seeding. rowCount later reopens it through
        // getReadableDatabase.
        helper.close();

        WiFi_landing_Activity landing = Robolectric.buildActivity(WiFi_landing_Activity.class).setup().get();
        landing.onOptionsItemSelected(new RoboMenuItem(R.id.sending_log));
        // The menu item only starts an activity. Its intent is captured here and used to build the
        // log screen, so the screen is reached the way the landing menu starts it.
        Intent logIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(WiFi_send_logActivity.class.getName(), logIntent.getComponent().getClassName());
        final WiFi_send_logActivity log = Robolectric.buildActivity(WiFi_send_logActivity.class, logIntent).setup().get();
        idleUntil(() -> log.listView.getAdapter() != null);
        // The rows were inserted with times 1000, 3000 and 2000, so newest first gives new, mid,
        // old, whatever the insertion order.
        assertEquals(Arrays.asList("new.txt", "mid.txt", "old.txt"), names(log.listView));

        // Position 1 is mid.txt in the order just checked. Nothing is removed until the dialog is
        // confirmed on the next line.
        log.listView.performItemClick(null, 1, 1);
        confirm();
        idleUntil(() -> log.listView.getAdapter().getCount() == 2);
        assertEquals(Arrays.asList("new.txt", "old.txt"), names(log.listView));
        assertEquals(2, rowCount());

        // Delete-all also goes through a confirmation dialog. The wait ends only once the adapter
        // is empty, and then the table must be empty too.
        shadowOf(log).clickMenuItem(R.id.menu_delete_all);
        confirm();
        idleUntil(() -> log.listView.getAdapter().getCount() == 0);
        assertEquals(0, rowCount());
    }
}
