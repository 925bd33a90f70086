/*
 * Tests the landing screen's storage-permission flow. The screen's requests are answered through
 * Robolectric's shadow, then the test checks the next started screen or the dialog shown. The
 * answer helper both records the grant and calls onRequestPermissionsResult, because the test
 * itself must deliver the result. Each start is read with getNextStartedActivity, which takes
 * intents from a queue in the order they were started.
 */
package quavero.sendfilesandapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;

/**
 * J2: Send and Receive on the landing screen ask for the storage permission; a grant opens the
 * next screen, a denial shows the code's dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class LandingPermissionTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The system answers the last request of the landing screen with the given result. */
    private PermissionsRequest answer(WiFi_landing_Activity activity, String permission, boolean grant) {
        // Takes the screen's most recent request and checks that it asks for the expected
        // permission first, so a request for the wrong permission fails here.
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(permission, request.requestedPermissions[0]);
        // On a grant, the application also records the permission, so later permission checks by
        // the code see it. A denial leaves it ungranted.
        if (grant) {
            shadowOf(app).grantPermissions(permission);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // Runs the work posted by the result handler, such as showing a dialog or starting the
        // next screen.
        shadowOf(Looper.getMainLooper()).idle();
        return request;
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private void assertNextScreen(Class<?> screen) {
        // Each call consumes one started intent, so consecutive checks see consecutive starts.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
    }

    @Test
    public void grantOnSendOpensTheSendingScreenAndGrantOnReceiveStartsTheReceiver() {
        WiFi_landing_Activity landing = Robolectric.buildActivity(WiFi_landing_Activity.class).setup().get();

        // on_send is called with a null view, as the tests do for each button handler.
        landing.on_send(null);
        assertEquals(landing.readPermissionRequestCode, answer(landing, Manifest.permission.READ_EXTERNAL_STORAGE, true).requestCode);
        assertNextScreen(WiFi_sending_Activity.class);

        landing.on_receive(null);
        assertEquals(landing.writePermissionRequestCode, answer(landing, Manifest.permission.WRITE_EXTERNAL_STORAGE, true).requestCode);
        // This Intent is kept and used to build the hotspot screen, as the system would after the
        // start.
        Intent hotspotScreen = shadowOf(app).getNextStartedActivity();
        assertEquals(WiFi_start_hotspotActivity.class.getName(), hotspotScreen.getComponent().getClassName());

        // The hotspot screen starts the receiving service once it may change system settings.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        // Setup runs the screen's lifecycle. With WRITE_SETTINGS already granted, it goes on to
        // start the receiving service.
        Robolectric.buildActivity(WiFi_start_hotspotActivity.class, hotspotScreen).setup();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(WiFi_receiving_serverService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void readDenialShowsTheRationaleThenAQuickDenialPointsToTheAppSettings() {
        // The controller is kept so the screen can later be paused and resumed.
        ActivityController<WiFi_landing_Activity> controller = Robolectric.buildActivity(WiFi_landing_Activity.class).setup();
        WiFi_landing_Activity landing = controller.get();

        // A denial the user made in the system prompt: explain, and allow going on without it.
        landing.on_send(null);
        answer(landing, Manifest.permission.READ_EXTERNAL_STORAGE, false);
        AlertDialog rationale = latestDialog();
        assertEquals(landing.getString(R.string.the_application_need_storage_permission_because), message(rationale));
        rationale.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNextScreen(WiFi_sending_Activity.class);

        // A denial arriving within a second of the pause is taken as "don't ask again".
        landing.on_send(null);
        // The pause and resume make the screen lose and regain focus, as the system prompt does.
        // The denial then arrives at once, with no user delay.
        controller.pause().resume();
        answer(landing, Manifest.permission.READ_EXTERNAL_STORAGE, false);
        AlertDialog permanent = latestDialog();
        assertEquals(landing.getString(R.string.the_app_need_storage_permission_go_settings), message(permanent));
        // The positive button opens the app's details page in system settings, addressed by a
        // package: URI with this package's name.
        permanent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }

    @Test
    public void writeDenialOffersTheAppFolderAsSavingFolder() {
        WiFi_landing_Activity landing = Robolectric.buildActivity(WiFi_landing_Activity.class).setup().get();
        // The app's own external files folder, which the denial dialog offers as the saving
        // folder.
        String appFolder = app.getExternalFilesDir(null).getAbsolutePath();

        landing.on_receive(null);
        answer(landing, Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        AlertDialog rationale = latestDialog();
        // The rationale text ends with the offered folder's path.
        assertTrue(message(rationale), message(rationale).endsWith(appFolder));
        // Accepting with the neutral button saves that folder as the saving-directory preference
        // and continues to the hotspot screen.
        rationale.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(appFolder, PreferenceManager.getDefaultSharedPreferences(app)
                .getString(app.getString(R.string.APP_SAVING_DIRECTORY_PATH_PREF_KEY), null));
        assertNextScreen(WiFi_start_hotspotActivity.class);
    }
}
