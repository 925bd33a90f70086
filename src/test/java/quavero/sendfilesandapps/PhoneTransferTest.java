/*
 * Robolectric tests that run the app's real receiving and sending services against each other over
 * loopback port 8755. Some tests swap one side for a hand-written ServerSocket or Socket that
 * speaks the writeUTF/readLong exchange step by step, which lets the test stall or break it at
 * chosen points. setUp points the saving directory preference at a temporary folder. Selections
 * travel through static lists on WiFi_sending_Activity, and these lists, the senderConnected flag
 * and any started services are reset in tearDown. Results are checked as received bytes, send_log
 * rows, toasts and started intents. Further tests cover the device-name setting, joining a scanned
 * hotspot and the ripple animation.
 */
package quavero.sendfilesandapps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.DhcpInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * Phone-to-phone transfer over loopback: the real receiving service listens on 8755 and the real
 * sending service connects to 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneTransferTest {

    /**
     * Bounds every thread join, polling loop and socket timeout; it is cast to int for
     * setSoTimeout.
     */
    static final long DEADLINE_MS = 20000;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    Application app;
    File saveDir;
    File srcDir;
    /**
     * A non-null controller tells tearDown to destroy that service. Tests that destroy a service
     * themselves set the field to null so it is not destroyed twice.
     */
    ServiceController<WiFi_receiving_serverService> receiver;
    ServiceController<WiFi_sending_clientService> sender;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        saveDir = tmp.newFolder("received");
        srcDir = tmp.newFolder("phone");
        // commit writes synchronously, so the receiving service already sees the path when it is
        // created.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.APP_SAVING_DIRECTORY_PATH_PREF_KEY), saveDir.getAbsolutePath())
                .commit();
        // Robolectric reports no free space unless told; 1,000,000 blocks of 4096 bytes.
        ShadowStatFs.registerStats(saveDir, 1000000, 1000000, 1000000);
    }

    @After
    public void tearDown() throws InterruptedException {
        // Each service thread is joined after destroy so it cannot still hold port 8755 or touch
        // the static lists when the next test starts.
        if (sender != null) {
            sender.destroy();
            if (sender.get().transferThread != null) {
                sender.get().transferThread.join(DEADLINE_MS);
            }
        }
        if (receiver != null) {
            receiver.destroy();
            if (receiver.get().receiverThread != null) {
                receiver.get().receiverThread.join(DEADLINE_MS);
            }
        }
        // The selection lists are static and survive between tests in the same runtime, so each
        // test must start with them empty.
        WiFi_sending_Activity.selectedFiles.clear();
        WiFi_sending_Activity.selectedImages.clear();
        WiFi_sending_Activity.selectedMusic.clear();
        WiFi_sending_Activity.selectedVideos.clear();
        WiFi_sending_Activity.selectedApps.clear();
        WiFi_receiving_serverService.senderConnected = false;
    }

    static File write(File file, int size) throws IOException {
        file.getParentFile().mkdirs();
        byte[] bytes = new byte[size];
        // The generator is seeded with the size, so the content depends only on the size and is
        // the same on every run.
        new Random(size).nextBytes(bytes);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    static void assertSameBytes(File expected, File actual) throws IOException {
        // Checking isFile first gives a readable failure message instead of an exception from
        // readAllBytes.
        assertTrue(actual + " missing", actual.isFile());
        assertArrayEquals(Files.readAllBytes(expected.toPath()), Files.readAllBytes(actual.toPath()));
    }

    static void awaitEnd(Thread thread) throws InterruptedException {
        // join returns after the deadline even if the thread is still alive; the assertion turns a
        // hang into a test failure.
        thread.join(DEADLINE_MS);
        assertFalse(thread.getName() + " still running", thread.isAlive());
    }

    void startReceiver() {
        receiver = Robolectric.buildService(WiFi_receiving_serverService.class).create().startCommand(0, 1);
    }

    void startSender(Intent intent) {
        sender = Robolectric.buildService(WiFi_sending_clientService.class, intent).create().startCommand(0, 1);
    }

    Intent senderIntent() {
        return new Intent(app, WiFi_sending_clientService.class).putExtra("ip", "127.0.0.1").putExtra("R_N", "Receiver");
    }

    /** Waits for the receiver to open its accept dialog and builds that dialog from its intent. */
    WiFi_dialog_accept_receivingActivity awaitAcceptDialog() throws InterruptedException {
        // Polls every 20 ms. getNextStartedActivity removes each intent it returns, so started
        // intents without a "message" extra are skipped and dropped.
        long end = System.currentTimeMillis() + DEADLINE_MS;
        while (System.currentTimeMillis() < end) {
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null && started.hasExtra("message")) {
                assertEquals(WiFi_dialog_accept_receivingActivity.class.getName(), started.getComponent().getClassName());
                return Robolectric.buildActivity(WiFi_dialog_accept_receivingActivity.class, started).setup().get();
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no accept dialog");
    }

    /** Rows of send_log as "name state f_cause", sorted by name. */
    List<String> logRows() {
        LogDatabaseHelper helper = new LogDatabaseHelper(app, 1);
        SQLiteDatabase db = helper.getReadableDatabase();
        List<String> rows = new ArrayList<>();
        // Rows are ordered by the name column, and the expected lists below are written in that
        // order. A null fail cause turns into the text "null" in the concatenation below, as in
        // "notes.txt 1 null".
        try (Cursor c = db.query(helper.sendLogTable, new String[]{helper.nameColumn, helper.stateColumn, helper.failCauseColumn},
                null, null, null, null, helper.nameColumn)) {
            while (c.moveToNext()) {
                rows.add(c.getString(0) + " " + c.getInt(1) + " " + c.getString(2));
            }
        }
        helper.close();
        return rows;
    }

    static void idle() {
        // Runs the main-thread work that is pending, such as broadcast receivers, dialog callbacks
        // and toasts. The assertions that follow need it to have run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Selected → "Send to another Android device" → the scan screen, which joins the tapped
     * hotspot and starts the sending service with the DHCP server (here 127.0.0.1) as ip.
     */
    Intent sendThroughScanScreen() {
        // The scan screen only works with location permission, which Robolectric does not grant on
        // its own.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        WiFi_sending_Activity sending = Robolectric.buildActivity(WiFi_sending_Activity.class).setup().get();
        sending.findViewById(R.id.selected_button1).performClick();
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        // Checks the label of list item 1 before tapping it, so a reordered list fails here and
        // not at a later, less clear step.
        assertEquals(app.getString(R.string.send_to_another_android_device), choice.getListView().getAdapter().getItem(1));
        choice.getListView().performItemClick(null, 1, 1);
        Intent scanIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(WiFi_start_scaning_for_hotspotsActivity.class.getName(), scanIntent.getComponent().getClassName());

        ShadowWifiManager wifi = shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE));
        // Gives the scan screen a single network named "Receiver", the same SSID that is later
        // reported as joined.
        wifi.setScanResults(Collections.singletonList(ShadowScanResult.newInstance("Receiver", "02:00:00:00:00:01", "[ESS]", -40, 2412)));
        WiFi_start_scaning_for_hotspotsActivity scan = Robolectric.buildActivity(WiFi_start_scaning_for_hotspotsActivity.class, scanIntent).setup().get();
        // The scan screen fills resultsList only after the results broadcast is handled on the
        // main looper.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        idle();
        scan.resultsList.performItemClick(null, 0, 0);

        // The joined network: the receiver's hotspot, whose DHCP server is this machine.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Receiver");
        wifi.setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.serverAddress = 0x0100007f; // 127.0.0.1, low byte first
        wifi.setDhcpInfo(dhcp);
        // The COMPLETED supplicant state with SSID "Receiver" connected is what makes the screen
        // start the sending service. The ip extra it passes comes from the DHCP server address set
        // above.
        app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NEW_STATE, (Parcelable) SupplicantState.COMPLETED));
        idle();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(WiFi_sending_clientService.class.getName(), service.getComponent().getClassName());
        assertEquals("127.0.0.1", service.getStringExtra("ip"));
        return service;
    }

    @Test
    public void fileImageAndFolderSentToAnotherPhoneArriveByteEqual() throws Exception {
        // The files have different sizes, so their seeded contents differ and a mix-up between
        // them would be caught.
        File doc = write(new File(srcDir, "notes.txt"), 20000);
        File pic = write(new File(srcDir, "pic.jpg"), 30000);
        File album = new File(srcDir, "Album");
        File a = write(new File(album, "a.bin"), 10000);
        File b = write(new File(album, "sub/b.bin"), 5000);
        // An empty folder checks that directories with no files in them are also recreated on the
        // receiving side.
        new File(album, "empty").mkdirs();
        WiFi_sending_Activity.selectedFiles.add(doc);
        WiFi_sending_Activity.selectedFiles.add(album);
        WiFi_sending_Activity.selectedImages.add(pic);

        startReceiver();
        startSender(sendThroughScanScreen());
        // The dialog's click handlers take a View argument that they do not need here, so null is
        // passed.
        awaitAcceptDialog().on_accept(null);
        awaitEnd(sender.get().transferThread);
        awaitEnd(receiver.get().receiverThread);

        // Files and folders are saved under a subfolder named by R.string.files, and images under
        // one named by R.string.images.
        File files = new File(saveDir, app.getString(R.string.files));
        assertSameBytes(doc, new File(files, "notes.txt"));
        assertSameBytes(pic, new File(saveDir, app.getString(R.string.images) + "/pic.jpg"));
        assertSameBytes(a, new File(files, "Album/a.bin"));
        assertSameBytes(b, new File(files, "Album/sub/b.bin"));
        assertTrue(new File(files, "Album/empty").isDirectory());
        // A folder is logged as one row under its own name, with no rows for the files inside it.
        // State 1 with a null cause marks a completed send.
        assertEquals(Arrays.asList("Album 1 null", "notes.txt 1 null", "pic.jpg 1 null"), logRows());
    }

    @Test
    public void refusingInTheAcceptDialogLeavesTheFolderEmptyAndLogsTheSendAsRefused() throws Exception {
        WiFi_sending_Activity.selectedFiles.add(write(new File(srcDir, "notes.txt"), 1000));
        WiFi_sending_Activity.selectedImages.add(write(new File(srcDir, "pic.jpg"), 1000));
        startReceiver();
        startSender(senderIntent());

        awaitAcceptDialog().on_cancel(null);
        awaitEnd(sender.get().transferThread);
        awaitEnd(receiver.get().receiverThread);

        // Refusal must not create even the category subfolders.
        assertEquals(0, saveDir.list().length);
        assertEquals(Arrays.asList("notes.txt -1 null", "pic.jpg -1 null"), logRows());
        // The toast is posted to the main looper, so it is only visible after idle.
        idle();
        assertEquals(app.getString(R.string.receiving_not_accepted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void forceStopFromTheReceivingNotificationClosesPort8755() throws Exception {
        startReceiver();
        // The foreground notification's content intent is the one that opens the force-stop
        // dialog, just as a tap on the notification would.
        Intent dialogIntent = shadowOf(shadowOf(receiver.get()).getLastForegroundNotification().contentIntent).getSavedIntent();
        Robolectric.buildActivity(WiFi_dialog_force_stopInAppRecievingServiceActivity.class, dialogIntent).setup().get()
                .on_force_stop(null);

        // The stop request is only recorded, so the test destroys the controller itself and joins
        // the thread before probing the port.
        assertEquals(WiFi_receiving_serverService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        receiver.destroy();
        awaitEnd(receiver.get().receiverThread);
        receiver = null;
        // Connecting must be refused; a connection that succeeds means the server socket was left
        // open.
        try (Socket ignored = new Socket("127.0.0.1", 8755)) {
            fail("something still listens on 8755");
        } catch (ConnectException expected) {
        }
    }

    /** Stops the send through its notification's dialog, as the user does, and ends the service. */
    void stopFromTheSendingNotification() {
        Intent dialogIntent = shadowOf(shadowOf(sender.get()).getLastForegroundNotification().contentIntent).getSavedIntent();
        Robolectric.buildActivity(WiFi_dialog_ForceStopInAppSendingServiceActivity.class, dialogIntent).setup().get()
                .on_force_stop(null);
        // The dialog is expected to ask for the sending service to stop; the test then destroys it
        // itself.
        assertEquals(WiFi_sending_clientService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        sender.destroy();
    }

    /**
     * A stop while nothing listens on 8755 ends the connecting sender at once. Then a stand-in
     * receiver on 8755 takes the first file and stalls, so the stop comes in the middle of the
     * send. Either way the unsent items are logged as cancelled.
     */
    @Test
    public void forceStopWhileConnectingOrMidSendLogsTheUnsentItemsAsCancelled() throws Exception {
        WiFi_sending_Activity.selectedFiles.add(write(new File(srcDir, "early.txt"), 3000));
        WiFi_sending_Activity.selectedImages.add(write(new File(srcDir, "early.jpg"), 3000));
        startSender(senderIntent());
        Thread connecting = sender.get().transferThread;
        // The 300 ms pause lets the sender's connect attempts begin before the stop arrives.
        Thread.sleep(300); // nothing listens: the sender keeps trying to connect
        stopFromTheSendingNotification();
        // A join of 5 s rather than DEADLINE_MS checks that the stop ends the connecting sender
        // promptly.
        connecting.join(5000);
        assertFalse("the sender still connects after the stop", connecting.isAlive());
        sender = null;
        // Both unsent items are logged with state -1 and cause s_cancel.
        assertEquals(Arrays.asList("early.jpg -1 s_cancel", "early.txt -1 s_cancel"), logRows());

        WiFi_sending_Activity.selectedFiles.add(write(new File(srcDir, "first.txt"), 3000));
        WiFi_sending_Activity.selectedFiles.add(write(new File(srcDir, "second.txt"), 3000));
        // getParentFile selects the folder Album, not the file inside it.
        WiFi_sending_Activity.selectedFiles.add(write(new File(srcDir, "Album/a.bin"), 3000).getParentFile());
        WiFi_sending_Activity.selectedImages.add(write(new File(srcDir, "pic.jpg"), 3000));
        // The test plays the receiver here, so it decides which replies are sent and when.
        try (ServerSocket fake = new ServerSocket(8755)) {
            fake.setSoTimeout((int) DEADLINE_MS);
            startSender(senderIntent());
            try (Socket s = fake.accept()) {
                s.setSoTimeout((int) DEADLINE_MS);
                DataOutputStream out = new DataOutputStream(s.getOutputStream());
                DataInputStream in = new DataInputStream(s.getInputStream());
                // The receiver speaks first with its version, and the sender echoes its own.
                out.writeUTF("version 1");
                assertEquals("version 1", in.readUTF());
                in.readUTF(); // the request
                out.writeUTF("OK_START_THE_SENDING_PROCESSE");
                in.readLong(); // total bytes
                assertEquals(2, in.readInt());
                // The first file's length comes before its name and bytes.
                assertEquals(3000, in.readLong());
                out.writeUTF("OK_SEND_THE_FILE");
                assertEquals("first.txt", in.readUTF());
                in.readFully(new byte[3000]);
                out.writeUTF("FILE_RECEIVING_COMPLETED_SEND_THE_NEXT_FILE");
                // The second file's length has arrived, but no answer is sent, so the stop lands
                // in the middle of the send.
                assertEquals(3000, in.readLong()); // second.txt waits for an answer that never comes

                stopFromTheSendingNotification();
                awaitEnd(sender.get().transferThread);
                sender = null;
            }
        }
        // The rows from the first half are still in the log. first.txt completed (state 1), and
        // every other item has state -1 with cause s_cancel.
        assertEquals(Arrays.asList("Album -1 s_cancel", "early.jpg -1 s_cancel", "early.txt -1 s_cancel", "first.txt 1 null",
                "pic.jpg -1 s_cancel", "second.txt -1 s_cancel"), logRows());
    }

    @Test
    public void deviceNameFromSettingsIsWhatTheReceiverIsAskedAbout() throws Exception {
        WiFi_landing_Activity landing = Robolectric.buildActivity(WiFi_landing_Activity.class).setup().get();
        // Opens settings through the landing screen's menu item, the way the user reaches it.
        landing.onOptionsItemSelected(new RoboMenuItem(R.id.app_settings));
        Intent settingsIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(AppSettingsActivity.class.getName(), settingsIntent.getComponent().getClassName());
        AppSettingsActivity settings = Robolectric.buildActivity(AppSettingsActivity.class, settingsIntent).setup().get();
        String key = app.getString(R.string.WIFI_DEVICE_NAME_PREF_KEY);

        // "abc" has only three characters; it is rejected with a toast and nothing is stored.
        // "Alpha Phone" is then accepted and stored.
        enterDeviceName(settings, "abc");
        assertEquals(app.getString(R.string.device_name_should_contain_four_char), ShadowToast.getTextOfLatestToast());
        assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString(key, null));
        enterDeviceName(settings, "Alpha Phone");
        assertEquals("Alpha Phone", PreferenceManager.getDefaultSharedPreferences(app).getString(key, null));

        WiFi_sending_Activity.selectedFiles.add(write(new File(srcDir, "notes.txt"), 1000));
        startReceiver();
        startSender(senderIntent());
        WiFi_dialog_accept_receivingActivity dialog = awaitAcceptDialog();
        String shown = ((TextView) dialog.findViewById(R.id.textView5)).getText().toString();
        // The accept dialog's text has to begin with the sender's device name, followed by the
        // want_to_send_you string.
        assertTrue(shown, shown.startsWith("Alpha Phone " + app.getString(R.string.want_to_send_you)));
    }

    static void enterDeviceName(AppSettingsActivity settings, String name) {
        // Clicking the device name row opens an AlertDialog. Its EditText is found by searching
        // the dialog's views rather than by id.
        settings.findViewById(R.id.device_name_textView10).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        findEditText(dialog.getWindow().getDecorView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Searches depth-first and returns the first EditText found, or null if the tree has none.
     */
    static EditText findEditText(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void receiverWithNoRoomRefusesFileAndFolderAndTheSenderLogsThemAsNoMemory() throws Exception {
        // Registers zero free and available blocks, so the receiver sees no room for anything.
        ShadowStatFs.registerStats(saveDir, 1000000, 0, 0);
        WiFi_sending_Activity.selectedFiles.add(write(new File(srcDir, "notes.txt"), 1000));
        WiFi_sending_Activity.selectedFiles.add(write(new File(srcDir, "Album/a.bin"), 1000).getParentFile());
        startReceiver();
        startSender(senderIntent());

        awaitAcceptDialog().on_accept(null);
        awaitEnd(sender.get().transferThread);
        awaitEnd(receiver.get().receiverThread);

        // The files subfolder exists but stays empty: neither the file nor the folder was written.
        assertEquals(0, new File(saveDir, app.getString(R.string.files)).list().length);
        // Both refused items are logged with state -1 and cause "m".
        assertEquals(Arrays.asList("Album -1 m", "notes.txt -1 m"), logRows());
    }

    @Test
    public void versionMismatchStopsTheHandshakeOnBothSides() throws Exception {
        // The receiver answers an unknown version by closing, asks nobody, and accepts again.
        startReceiver();
        // Running the exchange twice shows that the receiver still accepts a new connection after
        // a mismatch.
        for (int attempt = 0; attempt < 2; attempt++) {
            try (Socket s = new Socket("127.0.0.1", 8755)) {
                s.setSoTimeout((int) DEADLINE_MS);
                // The receiver must close after the wrong version, so the next readUTF hits end of
                // stream with an EOFException.
                assertEquals("version 1", new DataInputStream(s.getInputStream()).readUTF());
                new DataOutputStream(s.getOutputStream()).writeUTF("version 2");
                try {
                    new DataInputStream(s.getInputStream()).readUTF();
                    fail("the receiver went on after a version mismatch");
                } catch (EOFException expected) {
                }
            }
        }
        // No activity was started, which means no accept dialog was shown.
        assertNull(shadowOf(app).getNextStartedActivity());
        receiver.destroy();
        awaitEnd(receiver.get().receiverThread);
        receiver = null;

        // The sender answers an unknown version by hanging up without sending its request, and gives up.
        WiFi_sending_Activity.selectedFiles.add(write(new File(srcDir, "notes.txt"), 1000));
        try (ServerSocket fake = new ServerSocket(8755)) {
            fake.setSoTimeout((int) DEADLINE_MS);
            startSender(senderIntent());
            try (Socket s = fake.accept()) {
                s.setSoTimeout((int) DEADLINE_MS);
                // The test plays the receiver and announces version 2. The sender still answers
                // with its own version, then closes the connection, so read returns -1 for end of
                // stream.
                new DataOutputStream(s.getOutputStream()).writeUTF("version 2");
                DataInputStream in = new DataInputStream(s.getInputStream());
                assertEquals("version 1", in.readUTF());
                assertEquals(-1, in.read());
            }
            awaitEnd(sender.get().transferThread);
        }
        sender.destroy();
        sender = null;
        // The unsent file is logged with state -1 and a null cause.
        assertEquals(Arrays.asList("notes.txt -1 null"), logRows());
    }

    /**
     * A picked file that vanishes after its length went out and the receiver said OK cannot be
     * sent: the sender hangs up rather than send the next file's framing where the bytes belong,
     * and logs both files as unsent.
     */
    @Test
    public void fileThatVanishesAfterTheReceiverSaidOkEndsTheSendWithBothFilesUnsent() throws Exception {
        File gone = write(new File(srcDir, "gone.txt"), 3000);
        WiFi_sending_Activity.selectedFiles.add(gone);
        WiFi_sending_Activity.selectedFiles.add(write(new File(srcDir, "next.txt"), 1000));
        try (ServerSocket fake = new ServerSocket(8755)) {
            fake.setSoTimeout((int) DEADLINE_MS);
            startSender(senderIntent());
            try (Socket s = fake.accept()) {
                s.setSoTimeout((int) DEADLINE_MS);
                DataOutputStream out = new DataOutputStream(s.getOutputStream());
                DataInputStream in = new DataInputStream(s.getInputStream());
                out.writeUTF("version 1");
                assertEquals("version 1", in.readUTF());
                in.readUTF(); // the request
                out.writeUTF("OK_START_THE_SENDING_PROCESSE");
                in.readLong(); // total bytes
                assertEquals(2, in.readInt());
                assertEquals(3000, in.readLong());
                // The file is deleted after its length was sent and before the OK, so the sender
                // finds it gone only at the moment its bytes are due.
                assertTrue(gone.delete());
                out.writeUTF("OK_SEND_THE_FILE");
                assertEquals("gone.txt", in.readUTF());
                // The sender closes right after the name, without sending any bytes for the
                // missing file or any framing for next.txt.
                assertEquals(-1, in.read());
            }
            awaitEnd(sender.get().transferThread);
        }
        assertEquals(Arrays.asList("gone.txt -1 null", "next.txt -1 null"), logRows());
    }

    /**
     * The receiver's thread stopped while the accept dialog is open refuses the waiting sender and
     * ends; a receive stopped in the middle of a file is not toasted as completed.
     */
    @Test
    public void receiverStoppedWhileAskingRefusesTheSenderAndStoppedMidFileIsNotShownAsCompleted() throws Exception {
        WiFi_sending_Activity.selectedFiles.add(write(new File(srcDir, "notes.txt"), 1000));
        startReceiver();
        startSender(senderIntent());
        awaitAcceptDialog();
        // The interrupt stops the receiver's thread while the accept dialog is still open.
        receiver.get().receiverThread.interrupt();
        awaitEnd(receiver.get().receiverThread);
        awaitEnd(sender.get().transferThread);
        // The waiting sender is refused, so the file is logged as unsent.
        assertEquals(Arrays.asList("notes.txt -1 null"), logRows());
        receiver.destroy();

        // In the second half the test plays the sender by hand against a new receiver.
        startReceiver();
        try (Socket s = new Socket("127.0.0.1", 8755)) {
            s.setSoTimeout((int) DEADLINE_MS);
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            DataInputStream in = new DataInputStream(s.getInputStream());
            assertEquals("version 1", in.readUTF());
            out.writeUTF("version 1");
            out.writeUTF("1+Sender+want to send to you +1+notes.txt+");
            awaitAcceptDialog().on_accept(null);
            String reply = in.readUTF();
            // While the dialog is open the receiver may send this waiting message more than once;
            // every copy is skipped.
            while (reply.equals("WAIT_FOR_RECEIVING_USER_ACCEPT_OR_REFUSE_RECEIVING")) {
                reply = in.readUTF();
            }
            assertEquals("OK_START_THE_SENDING_PROCESSE", reply);
            // Announces a total of 3000 bytes in one file of 3000 bytes but writes only 1000, so
            // the destroy below cuts the receive off in the middle of the file.
            out.writeLong(3000);
            out.writeInt(1);
            out.writeLong(3000);
            assertEquals("OK_SEND_THE_FILE", in.readUTF());
            out.writeUTF("notes.txt");
            out.write(new byte[1000]);
            receiver.destroy();
            awaitEnd(receiver.get().receiverThread);
        }
        receiver = null;
        idle();
        // A receive cut off in the middle of a file must not show the completion toast.
        assertFalse(ShadowToast.showedToast(app.getString(R.string.receiving_completed)));
    }

    @Test
    public void aHotspotThatCannotStartLeavesClientWifiOn() {
        // SDK 35 has no setWifiApEnabled, so the hotspot cannot start here.
        startReceiver();
        // The hotspot did not start, and client Wi-Fi stays enabled.
        assertFalse(receiver.get().hotspotStarted);
        assertTrue(((WifiManager) receiver.get().getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
    }

    /**
     * The receiving screen's ripples: on a portrait canvas a ripple fades for more than 51 frames
     * before it leaves, and its alpha stays at 0 instead of wrapping back to opaque.
     */
    @Test
    public void aFadedRippleStaysTransparent() {
        WiFiSurfaceView view = new WiFiSurfaceView(app, null);
        // A 100 by 400 canvas is the portrait case. 150 frames run well past the point where the
        // ripple has fully faded.
        WiFiSurfaceView.Ripple ripple = view.new Ripple(new Canvas(Bitmap.createBitmap(100, 400, Bitmap.Config.ARGB_8888)));
        for (int frame = 0; frame < 150; frame++) {
            ripple.draw();
        }
        assertEquals(0, Color.alpha(ripple.paint.getColor()));
    }

    /**
     * A tapped hotspot the user had already saved: addNetwork refuses it and its saved id is used.
     * A pause cancels the join once and keeps the saved network; a later tap joins and sends.
     */
    @Test
    public void aJoinCancelledByAPauseKeepsTheSavedNetworkAndTheNextTapStillStartsTheSend() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<WiFi_start_scaning_for_hotspotsActivity> screen =
                Robolectric.buildActivity(WiFi_start_scaning_for_hotspotsActivity.class).setup();
        WiFi_start_scaning_for_hotspotsActivity scan = screen.get();
        WifiConfiguration saved = new WifiConfiguration();
        saved.SSID = "\"Receiver\"";
        // The network is saved before failures are switched on, so it gets a real id.
        int savedId = scan.wifiManager.addNetwork(saved);
        ShadowWifiManager wifi = shadowOf(scan.wifiManager);
        // From here on addNetwork fails, so the screen has to fall back to the id of the saved
        // network.
        wifi.setAddNetworkFailure();
        wifi.setScanResults(Collections.singletonList(ShadowScanResult.newInstance("Receiver", "02:00:00:00:00:01", "[ESS]", -40, 2412)));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        idle();

        scan.resultsList.performItemClick(null, 0, 0);
        // A pause during the join cancels it with a toast and leaves the saved network in place:
        // exactly one network is still configured.
        screen.pause();
        assertEquals(app.getString(R.string.sending_canceled), ShadowToast.getTextOfLatestToast());
        assertEquals(1, scan.wifiManager.getConfiguredNetworks().size());
        screen.resume();
        // With toasts reset, a second pause with no join in progress must show nothing, which
        // shows the cancel happens only once.
        ShadowToast.reset();
        screen.pause();
        assertEquals(0, ShadowToast.shownToastCount());
        screen.resume();

        scan.resultsList.performItemClick(null, 0, 0);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Receiver");
        wifi.setConnectionInfo(info);
        app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NEW_STATE, (Parcelable) SupplicantState.COMPLETED));
        idle();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(WiFi_sending_clientService.class.getName(), service.getComponent().getClassName());
        // The sending service is started with the saved network's id in the N_ID extra.
        assertEquals(savedId, service.getIntExtra("N_ID", -1));
    }
}
