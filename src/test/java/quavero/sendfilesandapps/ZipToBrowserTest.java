/*
 * Robolectric tests for sending a selection to a browser as one zip. The selection goes into
 * WiFi_sending_Activity's static lists. The zip service is then either started from the intent the
 * browser screen recorded or built directly, and "/" is fetched over loopback and unzipped in
 * memory. The static lists outlive each test, so @After clears them after it destroys the service
 * and interrupts its thread. Further tests cover the stop dialog, the back-press prompt, and the
 * connect receiver that is registered only while the screen is resumed.
 */
package quavero.sendfilesandapps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

/** J7 and J7a: the selection goes to a browser as one zip on port 8777, and the server stops. */
@RunWith(RobolectricTestRunner.class)
public class ZipToBrowserTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by every test that starts the server; cleared to null by a test that has already
     * destroyed it.
     */
    private ServiceController<WiFi_send_zip_to_browser_serverService> service;

    @After
    public void stopServerAndClearSelection() throws InterruptedException {
        if (service != null) {
            // Read before destroy, so the thread can still be reached to interrupt it.
            ZipSendingThread server = service.get().server;
            service.destroy();
            // After a complete send the thread sleeps 11 s, stops the service and sleeps 49 s
            // more; wake it until it ends, so none of it lands in a later test.
            for (int i = 0; i < 50 && server != null && server.isAlive(); i++) {
                server.interrupt();
                server.join(100);
            }
        }
        // These lists are static, so without clearing them one test's selection would be zipped in
        // the next.
        WiFi_sending_Activity.selectedFiles.clear();
        WiFi_sending_Activity.selectedImages.clear();
        WiFi_sending_Activity.selectedVideos.clear();
        WiFi_sending_Activity.selectedMusic.clear();
        WiFi_sending_Activity.selectedApps.clear();
    }

    private File write(File dir, String name, int size) throws IOException {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        // Creates nested parents such as Album/2019 before writing.
        dir.mkdirs();
        return Files.write(new File(dir, name).toPath(), bytes).toFile();
    }

    /** Builds the service the app started (Robolectric only records startService). */
    private WiFi_send_zip_to_browser_serverService startRecordedService() {
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("no service started", started);
        assertEquals(WiFi_send_zip_to_browser_serverService.class.getName(), started.getComponent().getClassName());
        // Uses the recorded intent, so the service gets exactly what the app sent.
        service = Robolectric.buildService(WiFi_send_zip_to_browser_serverService.class, started).create().startCommand(0, 1);
        return service.get();
    }

    private static Map<String, byte[]> unzip(byte[] zip) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // LinkedHashMap keeps the zip order. A folder entry keeps its trailing "/" and gets an
            // empty body.
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
                entries.put(entry.getName(), bytes.toByteArray());
            }
        }
        return entries;
    }

    @Test
    public void selectionIsDownloadedAsOneZip() throws Exception {
        File doc = write(folder.getRoot(), "report.pdf", 20000);
        File photo = write(folder.getRoot(), "photo.jpg", 3000);
        File apk = write(folder.getRoot(), "base.apk", 1000);
        WiFi_sending_Activity.selectedFiles.add(doc);
        WiFi_sending_Activity.selectedImages.add(photo);
        // The FileItem's name, not base.apk, must become the entry name Calculator.apk.
        WiFi_sending_Activity.selectedApps.add(new FileItem(apk, "Calculator.apk", true));

        // Selected -> "Send to a web browser"
        WiFi_sending_Activity sending = Robolectric.buildActivity(WiFi_sending_Activity.class).setup().get();
        sending.findViewById(R.id.selected_button1).performClick();
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 0 of the choice list is the send-to-browser option.
        choice.getListView().performItemClick(null, 0, 0);
        // Recorded on the sending activity's shadow, not the application's.
        Intent browserScreen = shadowOf(sending).getNextStartedActivity();
        assertEquals(WiFi_send_to_browserActivity.class.getName(), browserScreen.getComponent().getClassName());
        Robolectric.buildActivity(WiFi_send_to_browserActivity.class, browserScreen).setup();
        startRecordedService();

        LoopbackHttp.Response response = LoopbackHttp.get("/");

        assertEquals("application/zip", response.headers.get("content-type"));
        assertTrue(response.headers.get("content-disposition").contains("AllFiles.zip"));
        Map<String, byte[]> zip = unzip(response.body);
        // Three file entries and no folder entries, since nothing selected is a folder.
        assertEquals(3, zip.size());
        assertArrayEquals(Files.readAllBytes(doc.toPath()), zip.get("report.pdf"));
        assertArrayEquals(Files.readAllBytes(photo.toPath()), zip.get("photo.jpg"));
        assertArrayEquals(Files.readAllBytes(apk.toPath()), zip.get("Calculator.apk"));
    }

    @Test
    public void smallSelectionWithFolderArrivesOnTheSecondRequest() throws Exception {
        File album = new File(folder.getRoot(), "Album");
        File inAlbum = write(new File(album, "2019"), "a.jpg", 300);
        // An empty folder, which must still show up as its own entry.
        assertTrue(new File(album, "empty").mkdirs());
        // Two different files with the same name, so the zip has to tell them apart.
        File first = write(folder.newFolder("one"), "a.txt", 100);
        File second = write(folder.newFolder("two"), "a.txt", 200);
        WiFi_sending_Activity.selectedFiles.add(album);
        WiFi_sending_Activity.selectedFiles.add(first);
        WiFi_sending_Activity.selectedFiles.add(second);
        // Started with no intent; the selection reaches the service only through the static lists.
        service = Robolectric.buildService(WiFi_send_zip_to_browser_serverService.class).create().startCommand(0, 1);

        // Under 16 KB in all, the first connection gets the headers and is then cut off.
        try {
            // The files total 300 + 100 + 200 = 600 bytes, well under 16 KB, so this first request
            // must fail with an IOException.
            LoopbackHttp.get("/");
            fail("the first small download should be cut off");
        } catch (IOException cutOff) {
            // expected
        }
        Map<String, byte[]> zip = unzip(LoopbackHttp.get("/").body);

        assertArrayEquals(Files.readAllBytes(first.toPath()), zip.get("a.txt"));
        // The second a.txt in selection order is stored as a_1.txt.
        assertArrayEquals(Files.readAllBytes(second.toPath()), zip.get("a_1.txt"));
        assertArrayEquals(Files.readAllBytes(inAlbum.toPath()), zip.get("Album/2019/a.jpg"));
        // The empty folder appears as "Album/empty/".
        assertTrue(zip.keySet().toString(), zip.containsKey("Album/empty/"));
    }

    @Test
    public void stoppingTheZipServerClosesThePort() throws Exception {
        Robolectric.buildActivity(WiFi_send_to_browserActivity.class).setup();
        startRecordedService();
        assertTrue(LoopbackHttp.listening());

        WiFi_dialog_stop_zip_sending_serviceActivity dialog =
                Robolectric.buildActivity(WiFi_dialog_stop_zip_sending_serviceActivity.class).setup().get();
        // Called with a null view, the way the stop button would be pressed.
        dialog.on_stop(null);

        assertTrue(dialog.isFinishing());
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(WiFi_send_zip_to_browser_serverService.class.getName(), stopped.getComponent().getClassName());
        service.destroy();
        // After destroy, the static running flag must read false.
        assertFalse(WiFi_send_zip_to_browser_serverService.running);
        // A blocked accept keeps the port open until it returns.
        service.get().server.join(5000);
        // Cleared so @After does not destroy the service again.
        service = null;
        assertFalse(LoopbackHttp.listening());
    }

    @Test
    public void backOnTheBrowserScreenOffersToStopSending() throws Exception {
        WiFi_send_to_browserActivity screen = Robolectric.buildActivity(WiFi_send_to_browserActivity.class).setup().get();
        startRecordedService();

        screen.onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(screen.isFinishing());
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(WiFi_send_zip_to_browser_serverService.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    public void browserScreenListensForConnectionsOnlyWhileResumed() {
        ActivityController<WiFi_send_to_browserActivity> screen = Robolectric.buildActivity(WiFi_send_to_browserActivity.class).setup();
        // While paused no connect receiver is registered; after resuming exactly one is.
        screen.pause();
        assertEquals(0, connectReceivers());
        screen.resume();
        assertEquals(1, connectReceivers());
        // The broadcast must reach the resumed screen and set connected.
        app.sendBroadcast(new Intent("BROWSER_CONNECT_TO_ZIP_SERVER_ACTION"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.get().connected);
    }

    @Test
    public void unreadableFilesAreSkippedAndTheZipStillEnds() throws Exception {
        // drop_caches is write-only, even for root; the link puts it inside a chosen folder.
        File locked = new File("/proc/sys/vm/drop_caches");
        // The test relies on a host where this file exists and cannot be read.
        assertTrue(locked.exists() && !locked.canRead());
        File album = new File(folder.getRoot(), "Album");
        File inAlbum = write(album, "a.jpg", 300);
        // Puts a second route to the locked file inside a selected folder.
        Files.createSymbolicLink(new File(album, "locked").toPath(), locked.toPath());
        File doc = write(folder.getRoot(), "report.pdf", 20000);
        WiFi_sending_Activity.selectedFiles.add(locked);
        WiFi_sending_Activity.selectedFiles.add(doc);
        WiFi_sending_Activity.selectedFiles.add(album);
        service = Robolectric.buildService(WiFi_send_zip_to_browser_serverService.class).create().startCommand(0, 1);

        Map<String, byte[]> zip = unzip(LoopbackHttp.get("/").body);

        // Neither the top-level locked file nor the link inside Album appears, while the readable
        // files and the Album/ entry do.
        assertEquals(new HashSet<>(Arrays.asList("report.pdf", "Album/", "Album/a.jpg")), zip.keySet());
        assertArrayEquals(Files.readAllBytes(doc.toPath()), zip.get("report.pdf"));
        assertArrayEquals(Files.readAllBytes(inAlbum.toPath()), zip.get("Album/a.jpg"));
    }

    private int connectReceivers() {
        // Counts every registered receiver whose filter has the connect action.
        int count = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.intentFilter.hasAction("BROWSER_CONNECT_TO_ZIP_SERVER_ACTION")) count++;
        }
        return count;
    }
}
