/*
 * Robolectric tests that drive the sending screen's Selected button through its choice dialog to
 * the connected-hotspot entry. One test runs a real transfer. A receiving service listens locally,
 * a sending service is built from the Intent the screen started, and after both threads end the
 * saved bytes are compared. The other tests check that the dialog's third entry depends on a pick,
 * the manual-scan preference and a Wi-Fi connection, and that the progress dialog closes on return
 * when the selection was taken while the screen was away. Static fields of the screens and the
 * receiver are shared across tests, so tearDown destroys the services and resets those fields.
 */
package quavero.sendfilesandapps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * J6: with manual scanning on, Selected → "Send to the connected hotspot" starts the sending
 * service towards the DHCP server of the joined network; here that is 127.0.0.1, where a receiving
 * service listens on 8755.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectedHotspotSendTest {

    /**
     * Context used for preferences, folders and the shadow records of started services.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Both controllers are held in fields so tearDown can destroy whatever a test built, even when
     * an assertion fails midway.
     */
    private ServiceController<WiFi_receiving_serverService> receiver;
    private ServiceController<WiFi_sending_clientService> sender;

    @After
    public void tearDown() {
        // Each is null in a test that never built that service.
        if (sender != null) {
            sender.destroy();
        }
        if (receiver != null) {
            receiver.destroy();
        }
        // These fields are static and outlive a test. Setting them back gives the next test an
        // empty selection, no connected sender and a receiver waiting for the user again.
        WiFi_sending_Activity.selectedFiles.clear();
        WiFi_receiving_serverService.senderConnected = false;
        WifiFileReceiver.accepted = false;
        WifiFileReceiver.waitingForUser = true;
    }

    /**
     * The phone has joined the receiver's hotspot, whose DHCP server is this machine. Robolectric
     * keeps Wi-Fi state per WifiManager, and each context has its own, so this sets the screen's.
     */
    private WifiInfo joinHotspot(Context screen) {
        // The WifiManager must come from the screen's context. Setting state on the application's
        // manager would leave the screen's view of Wi-Fi unchanged.
        WifiManager wifi = (WifiManager) screen.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Receiver");
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        // Read byte by byte from the lowest: 0x7f = 127, 0x00, 0x00, 0x01, which gives 127.0.0.1.
        dhcp.serverAddress = 0x0100007f; // 127.0.0.1, lowest byte first
        shadowOf(wifi).setDhcpInfo(dhcp);
        return info;
    }

    @Test
    public void pickedFileArrivesAtTheConnectedHotspot() throws Exception {
        File saving = new File(app.getExternalFilesDir(null), "received");
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.APP_SAVING_DIRECTORY_PATH_PREF_KEY), saving.getAbsolutePath())
                .putBoolean(app.getString(R.string.SCAN_HOTSPOTS_MANUALLY_PREF_KEY), true)
                .commit();
        // Registers the saving folder with 1000 total, free and available blocks, so a free-space
        // check on that path sees room.
        ShadowStatFs.registerStats(saving, 1000, 1000, 1000);
        File report = new File(app.getExternalFilesDir(null), "report.txt");
        byte[] content = "quarterly report".getBytes(StandardCharsets.UTF_8);
        Files.write(report.toPath(), content);

        // Creating and starting the service opens its server socket. The next assertion fails with
        // a readable message when that socket could not be opened.
        receiver = Robolectric.buildService(WiFi_receiving_serverService.class).create().startCommand(0, 1);
        assertNotNull("port 8755 is taken", receiver.get().serverSocket);
        // Marks the transfer as already accepted, so the receiver does not wait for a user prompt
        // that no one answers in a test.
        WifiFileReceiver.accepted = true;
        WifiFileReceiver.waitingForUser = false;

        // The selection is a static list and is filled before the screen is built, so the screen's
        // count reflects it from setup onwards.
        WiFi_sending_Activity.selectedFiles.add(report);
        WiFi_sending_Activity activity = Robolectric.buildActivity(WiFi_sending_Activity.class).setup().get();
        WifiInfo joined = joinHotspot(activity);
        activity.selectedButton.performClick();
        // Idling the main looper runs the work the click posted, such as showing the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = choices.getListView();
        // There are three entries only because manual scanning is on. The third is labelled with
        // the joined network's SSID.
        assertEquals(3, items.getCount());
        assertEquals(activity.getString(R.string.send_to_the_connected_hotspot) + " " + joined.getSSID(), items.getItemAtPosition(2));
        // Clicks position 2, the connected-hotspot entry, using a row view obtained from the
        // dialog's own adapter.
        items.performItemClick(items.getAdapter().getView(2, null, items), 2, 2);
        shadowOf(Looper.getMainLooper()).idle();

        // Robolectric only records service starts. The test builds the service from the recorded
        // Intent so the ip and R_N extras reach it exactly as the screen set them.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(WiFi_sending_clientService.class.getName(), start.getComponent().getClassName());
        assertEquals("127.0.0.1", start.getStringExtra("ip"));
        assertEquals(joined.getSSID(), start.getStringExtra("R_N"));
        sender = Robolectric.buildService(WiFi_sending_clientService.class, start).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The service took the selection; the screen shows it is empty again.
        assertEquals(activity.getString(R.string.selected) + " (0)", activity.selectedButton.getText().toString());
        assertFalse(activity.progressDialog.isShowing());

        // Joins with a 20-second limit so a stalled transfer fails the isAlive assertion instead
        // of hanging the test run.
        receiver.get().receiverThread.join(20000);
        sender.get().transferThread.join(20000);
        assertFalse("the transfer did not end", receiver.get().receiverThread.isAlive());
        // The receiver stores plain files under a subfolder, named by R.string.files, inside the
        // saving folder.
        File arrived = new File(new File(saving, app.getString(R.string.files)), report.getName());
        assertTrue(arrived + " is missing", arrived.isFile());
        assertArrayEquals(content, Files.readAllBytes(arrived.toPath()));
    }

    @Test
    public void nextNeedsAPickAndOffersTheConnectedHotspotOnlyWithManualScanningAndAConnection() {
        WiFi_sending_Activity activity = Robolectric.buildActivity(WiFi_sending_Activity.class).setup().get();
        activity.selectedButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.please_seleect_one_item), ShadowToast.getTextOfLatestToast());

        WiFi_sending_Activity.selectedFiles.add(new File(app.getExternalFilesDir(null), "a.txt"));
        activity.selectedButton.performClick();
        assertEquals(2, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());

        // Manual scanning on, but Wi-Fi is not connected to anything.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.SCAN_HOTSPOTS_MANUALLY_PREF_KEY), true).commit();
        activity.selectedButton.performClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(3, items.getCount());
        // With no connection, the third entry ends with the no-connection text, uppercased and in
        // quotes, in place of an SSID.
        assertTrue(items.getItemAtPosition(2).toString().endsWith(
                "\"" + activity.getString(R.string.no_connection_detected).toUpperCase() + "\""));
        items.performItemClick(items.getAdapter().getView(2, null, items), 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.no_connection_detected), ShadowToast.getTextOfLatestToast());
        // Choosing that entry starts no service and leaves the one selected file in place.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(1, WiFi_sending_Activity.selectedFiles.size());
    }

    /** The screen is away while the service takes the selection, so its broadcast is missed. */
    @Test
    public void progressDialogGoesOnReturnWhenTheServiceTookTheSelectionMeanwhile() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.SCAN_HOTSPOTS_MANUALLY_PREF_KEY), true).commit();
        WiFi_sending_Activity.selectedFiles.add(new File(app.getExternalFilesDir(null), "a.txt"));
        ActivityController<WiFi_sending_Activity> screen = Robolectric.buildActivity(WiFi_sending_Activity.class).setup();
        WiFi_sending_Activity activity = screen.get();
        joinHotspot(activity);
        activity.selectedButton.performClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(items.getAdapter().getView(2, null, items), 2, 2);
        assertTrue(activity.progressDialog.isShowing());

        // Pausing before the service is created means the screen is not listening when the service
        // takes the selection.
        screen.pause();
        sender = Robolectric.buildService(WiFi_sending_clientService.class, shadowOf(app).getNextStartedService()).create();
        shadowOf(Looper.getMainLooper()).idle();
        // On resume the screen must notice the emptied selection by itself, closing the dialog and
        // showing a count of zero.
        screen.resume();
        assertFalse(activity.progressDialog.isShowing());
        assertEquals(activity.getString(R.string.selected) + " (0)", activity.selectedButton.getText().toString());
    }
}
