/*
 * Robolectric tests that drive the share flow into the browser services, then talk to the running
 * server over loopback HTTP through LoopbackHttp. A test either builds the share activity and
 * starts the service it recorded, or starts a service directly with file URIs. startShareService
 * keeps the controller and the service's serverThread in fields, so the @After method can destroy
 * the service and wait for that thread. Shared files hold seeded random bytes in a
 * TemporaryFolder, so downloads are compared with them byte for byte.
 */
package quavero.sendfilesandapps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.robolectric.shadows.ShadowDialog;

/** J8, J8a and J8b: shared files are served to a browser on port 8777. */
@RunWith(RobolectricTestRunner.class)
public class ShareToBrowserTest {

    /**
     * Each test gets a fresh directory, which is removed after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<? extends Service> service;
    /** The service's accept thread: a blocked accept keeps the port open until it returns. */
    private Thread server;

    @Before
    public void grantStorage() {
        // Runs before each test, so the components under test may read the shared files in
        // storage.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void stopServer() throws InterruptedException {
        // The service is destroyed first, then the accept thread gets up to 5 s to end, so a
        // listener on the port does not carry over into the next test.
        if (service != null) service.destroy();
        if (server != null) server.join(5000);
    }

    private File write(String name, int size) throws IOException {
        byte[] bytes = new byte[size];
        // The size is the seed, so files of different sizes get different contents; song.mp3
        // (5000) and note.txt (700) cannot be mistaken for each other.
        new Random(size).nextBytes(bytes);
        return Files.write(new File(folder.getRoot(), name).toPath(), bytes).toFile();
    }

    private static byte[] bytes(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    private WiFi_Send_files_to_browser_html_Service startShareService(Intent intent) {
        ServiceController<WiFi_Send_files_to_browser_html_Service> controller =
                Robolectric.buildService(WiFi_Send_files_to_browser_html_Service.class, intent).create().startCommand(0, 1);
        service = controller;
        server = controller.get().serverThread;
        return controller.get();
    }

    /**
     * Wraps each file as a file: URI in an EXTRA_STREAM list, the same shape a multiple share
     * carries, and starts the service without going through the activity.
     */
    private WiFi_Send_files_to_browser_html_Service shareService(File... files) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (File file : files) uris.add(Uri.fromFile(file));
        return startShareService(new Intent(app, WiFi_Send_files_to_browser_html_Service.class)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
    }

    @Test
    public void twoSharedFilesAreListedAndDownloaded() throws Exception {
        File song = write("song.mp3", 5000);
        File note = write("note.txt", 700);
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(Uri.fromFile(song), Uri.fromFile(note))));
        // Robolectric only records startService, so the test takes the recorded intent and builds
        // the service itself.
        Robolectric.buildActivity(WiFi_receive_share_intentActivity.class, share).setup();
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("the share started no service", started);
        assertEquals(WiFi_Send_files_to_browser_html_Service.class.getName(), started.getComponent().getClassName());
        startShareService(started);

        byte[] listing = LoopbackHttp.get("/").body;
        // The listing starts with the big-endian UTF-16 byte order mark FE FF, which lets the
        // "UTF-16" decoding below read it.
        assertEquals((byte) 0xFE, listing[0]);
        assertEquals((byte) 0xFF, listing[1]);
        String page = new String(listing, "UTF-16");
        // Links are named by list position, so the first URI is file0 and the second is file1.
        assertTrue(page, page.contains("<a href=\"file0\">song.mp3</a>"));
        assertTrue(page, page.contains("<a href=\"file1\">note.txt</a>"));
        LoopbackHttp.Response download = LoopbackHttp.get("/file1");
        // Header names are looked up in lower case; 700 is the size note.txt was written with.
        assertEquals("700", download.headers.get("content-length"));
        assertArrayEquals(bytes(note), download.body);
        // The files are fetched in reverse order, which shows that each index is served on its
        // own.
        assertArrayEquals(bytes(song), LoopbackHttp.get("/file0").body);
    }

    @Test
    public void stopFromTheShareScreenWhileThePageIsHeldEndsTheServer() throws Exception {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(write("note.txt", 700)));
        WiFi_receive_share_intentActivity screen =
                Robolectric.buildActivity(WiFi_receive_share_intentActivity.class, share).setup().get();
        startShareService(shadowOf(app).getNextStartedService());

        try (Socket page = LoopbackHttp.send("/")) {
            // Reading the whole reply first makes sure the server has accepted and answered before
            // the stop is asked for.
            LoopbackHttp.read(page.getInputStream()); // the server now holds the page open for 3 s
            // Back opens a confirmation dialog, and its negative button is the stop choice.
            screen.onBackPressed();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            List<String> stopped = new ArrayList<>();
            // Takes every recorded stop, not only the first, before looking for the share service.
            for (Intent stop; (stop = shadowOf(app).getNextStoppedService()) != null; ) {
                stopped.add(stop.getComponent().getClassName());
            }
            assertTrue(stopped.toString(), stopped.contains(WiFi_Send_files_to_browser_html_Service.class.getName()));
            // A recorded stop does not destroy the service under Robolectric, so the test destroys
            // it and clears the field. It then requires the accept thread to end within 5 s while
            // the page socket is still open.
            service.destroy();
            service = null;
            server.join(5000);
            assertFalse("the accept loop outlives the stop", server.isAlive());
        }
    }

    @Test
    public void textOnlyShareIsRefused() {
        // Carries text only, with no EXTRA_STREAM.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello");
        Robolectric.buildActivity(WiFi_receive_share_intentActivity.class, share).setup();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.the_applicction_is_sutable_for_files_sharing_only), message.getText().toString());
        // The refusal must come without any recorded service start.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void noteDialogCountsLiveDownloadsAndStopsTheServer() throws Exception {
        File clip = write("clip.mp4", 4000);
        shareService(clip);
        ActivityController<WiFi_dialogSend_HTML_filesToBrowserNoteActivity> controller =
                Robolectric.buildActivity(WiFi_dialogSend_HTML_filesToBrowserNoteActivity.class).setup();
        WiFi_dialogSend_HTML_filesToBrowserNoteActivity dialog = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.no_active_downloads_save), dialog.stateText.getText().toString());
        assertEquals(app.getString(R.string.stop_service), dialog.forceCloseButton.getText().toString());

        // A finished download's sender stays alive for 3 s, so it still counts.
        assertArrayEquals(bytes(clip), LoopbackHttp.get("/file0").body);
        // Pausing and resuming makes the dialog show the count again after the download.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("There are 1 active downloads", dialog.stateText.getText().toString());
        assertEquals(View.VISIBLE, dialog.waitButton.getVisibility());

        dialog.waitButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isFinishing());
        // Waits up to 20 s for the accept thread to end after the dialog has closed.
        server.join(20000);
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertNotNull("the server did not stop the service", stopped);
        assertEquals(WiFi_Send_files_to_browser_html_Service.class.getName(), stopped.getComponent().getClassName());
        // Nothing may still be accepting on the port.
        assertFalse(LoopbackHttp.listening());
    }

    @Test
    public void fourthDownloadGetsTheBusyPageAndAnUnknownPathNoReply() throws Exception {
        File photo = write("photo.png", 2000);
        shareService(photo);

        // A null status means no status line came back for an unknown path.
        assertNull(LoopbackHttp.get("/favicon.ico").status);
        // Three downloads in a row each leave a sender alive for 3 s, so a fourth within that
        // window gets the busy page instead of the file.
        for (int i = 0; i < 3; i++) {
            assertArrayEquals(bytes(photo), LoopbackHttp.get("/file0").body);
        }
        String page = new String(LoopbackHttp.get("/file0").body, "UTF-16");
        assertTrue(page, page.contains(app.getString(R.string.server_busy)));
    }

    @Test
    public void oneSharedFileIsServedOnceThenTheServiceStops() throws Exception {
        File doc = write("letter.pdf", 3000);
        ServiceController<WiFi_Send_ONE_fileViaShareUriService> controller = Robolectric.buildService(
                WiFi_Send_ONE_fileViaShareUriService.class,
                new Intent(app, WiFi_Send_ONE_fileViaShareUriService.class).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(doc)));
        service = controller;
        server = controller.create().startCommand(0, 1).get().serverThread;

        LoopbackHttp.Response download = LoopbackHttp.get("/");

        assertEquals("application/pdf", download.headers.get("content-type"));
        assertArrayEquals(bytes(doc), download.body);
        server.join(20000);
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertNotNull("the server did not stop the service", stopped);
        assertEquals(WiFi_Send_ONE_fileViaShareUriService.class.getName(), stopped.getComponent().getClassName());
        assertFalse(LoopbackHttp.listening());
    }

    /** Serves one file, with its size but no display name. */
    public static class NamelessProvider extends ContentProvider {
        /**
         * Static, so the test can set the file before the provider is registered; query and
         * openFile read it on every call.
         */
        static File file;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            // The DISPLAY_NAME column is null and SIZE is the file's length, so the only thing
            // missing is the name.
            cursor.addRow(new Object[]{null, file.length()});
            return cursor;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void sharedItemWithoutADisplayNameIsListedAndDownloaded() throws Exception {
        NamelessProvider.file = write("scan", 3000);
        Robolectric.setupContentProvider(NamelessProvider.class, "nameless");
        startShareService(new Intent(app, WiFi_Send_files_to_browser_html_Service.class).putParcelableArrayListExtra(
                Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(Uri.parse("content://nameless/scan")))));

        String page = new String(LoopbackHttp.get("/").body, "UTF-16");
        // With no display name, the entry is listed as "file " followed by its index.
        assertTrue(page, page.contains("<a href=\"file0\">file 0</a>"));
        assertArrayEquals(bytes(NamelessProvider.file), LoopbackHttp.get("/file0").body);
    }
}
