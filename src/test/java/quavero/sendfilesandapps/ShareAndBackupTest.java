/*
 * Tests the share-and-backup screen, B_Main2Activity, always reached through the landing screen's
 * menu so the real starting intent is used. setUp grants storage permissions, marks external
 * storage mounted and installs a user app whose sourceDir points at a real temporary APK with
 * known bytes, so sharing and backup can be checked against real files. openFromLandingMenu keeps
 * the controller, so tests can pause, resume or recreate the screen, and await waits on
 * worker-thread loading. The tests cover one combined share chooser, reloads when labels collide,
 * an empty share, APK backup and its failure, recreation of the others tab, and media tabs touched
 * while loading.
 */
package quavero.sendfilesandapps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J12: the share-or-back-up screen, opened from the landing menu. */
@RunWith(RobolectricTestRunner.class)
public class ShareAndBackupTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Application app;
    private File apk;
    /**
     * Known bytes written as the APK. The backup test compares the copy against them byte for
     * byte.
     */
    private final byte[] apkBytes = "PK\3\4 not really an apk".getBytes();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Marked mounted so the screens treat external storage as available and list its root.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // One user app whose installed APK is a real file.
        apk = temp.newFile("base.apk");
        Files.write(apk.toPath(), apkBytes);
        // Version 1.4 is the version that appears in the backup name Notes_1.4.apk.
        installNotes("com.example.notes", "1.4");
    }

    /** Installs a user app labelled Notes whose APK is the real file apk. */
    private void installNotes(String packageName, String versionName) {
        // Every package installed this way shares the one APK file and the label Notes. flags = 0
        // leaves ApplicationInfo.FLAG_SYSTEM unset, so the app counts as a user app.
        PackageInfo pi = new PackageInfo();
        pi.packageName = packageName;
        pi.versionName = versionName;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pi.packageName;
        pi.applicationInfo.sourceDir = apk.getAbsolutePath();
        pi.applicationInfo.nonLocalizedLabel = "Notes";
        pi.applicationInfo.flags = 0;
        shadowOf(app.getPackageManager()).installPackage(pi);
    }

    /**
     * Kept so tests can pause, resume or recreate the screen after opening it.
     */
    private ActivityController<B_Main2Activity> controller;

    private B_Main2Activity openFromLandingMenu() {
        WiFi_landing_Activity landing = Robolectric.buildActivity(WiFi_landing_Activity.class).setup().get();
        // Calls the landing screen's handler directly with a menu item carrying the
        // share_and_backup id.
        landing.onOptionsItemSelected(new RoboMenuItem(R.id.share_and_backup));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(B_Main2Activity.class.getName(), started.getComponent().getClassName());
        // The screen is built from the captured intent, as the landing menu starts it.
        controller = Robolectric.buildActivity(B_Main2Activity.class, started).setup();
        return controller.get();
    }

    /** Runs posted work until the condition holds; the tabs fill their lists on worker threads. */
    private static void await(Callable<Boolean> condition) throws Exception {
        // Polls for 10 seconds. The last call to condition after the loop reports a timeout as a
        // failure.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < deadline) {
            // Sleeps before idling, so results posted by worker threads are run on the main looper
            // in that pass.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("not loaded in time", condition.call());
    }

    private static void showTab(B_Main2Activity activity, int index) {
        activity.viewPager.setCurrentItem(index, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the apps tab's loader thread and taps the row of the installed package. */
    private AppBackupFragment pickInstalledApp(B_Main2Activity activity) throws Exception {
        final AppBackupFragment apps = (AppBackupFragment) activity.fragments.get(0);
        await(() -> apps.appListView.getAdapter() != null);
        ListView list = apps.appListView;
        // The apps adapter is looked up by package name. A negative result means the app is not
        // listed.
        int pos = apps.adapter.getPosition("com.example.notes");
        assertTrue("app not listed", pos >= 0);
        list.performItemClick(apps.adapter.getView(pos, null, list), pos, pos);
        return apps;
    }

    @Test
    public void sharePicksFromTwoTabsInOneChooserWithThisAppFirst() throws Exception {
        // The document sits in the storage root, where the files tab opens.
        File doc = new File(Environment.getExternalStorageDirectory(), "report.txt");
        Files.write(doc.toPath(), "report".getBytes());
        B_Main2Activity activity = openFromLandingMenu();
        Button share = (Button) activity.findViewById(R.id.share_button2);

        pickInstalledApp(activity);
        // The files tab: tap the file in the storage root.
        activity.viewPager.setCurrentItem(4);
        // Idle lets the files page attach and fill its adapter before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        FileBrowserFragment2 files = activity.filesFragment;
        int pos = files.adapter.getPosition(doc);
        assertTrue("file not listed in " + files.currentDir, pos >= 0);
        files.fileList.performItemClick(files.adapter.getView(pos, null, files.fileList), pos, pos);
        // One app plus one file gives a share count of 2 across the two tabs.
        assertEquals(activity.getString(R.string.share) + " (2)", share.getText().toString());

        share.performClick();

        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        // ArrayList equality compares in order, so the APK, picked first, must come before the
        // document.
        ArrayList<Uri> expected = new ArrayList<>(Arrays.asList(Uri.fromFile(apk), Uri.fromFile(doc)));
        assertEquals(expected, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        // The chooser's first initial intent targets this app's own receive activity with the same
        // stream list, which puts it at the front of the chooser.
        Parcelable[] initial = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        Intent first = (Intent) initial[0];
        assertEquals(WiFi_receive_share_intentActivity.class.getName(), first.getComponent().getClassName());
        assertEquals(expected, first.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        // After sharing the selection is cleared, so the label falls back to (0).
        assertEquals(activity.getString(R.string.share) + " (0)", share.getText().toString());
    }

    @Test
    public void appsThatShareALabelStayAfterAReloadSelectAllAddsEachPictureOnceAndTheFilesTabLeavesFromItsRoot() throws Exception {
        // A second package with the same label Notes, sharing the same APK file.
        installNotes("com.example.notes2", "2.0");
        File root = Environment.getExternalStorageDirectory();
        File documents = new File(root, "Documents");
        assertTrue(documents.mkdirs());
        // Pictures come from this provider's images list. Both files are written to the storage
        // root first so their sizes and paths are real.
        SendingScreenTest.FakeMediaStore media = Robolectric.buildContentProvider(SendingScreenTest.FakeMediaStore.class)
                .create(MediaStore.AUTHORITY).get();
        for (String name : new String[]{"cat.png", "beach.jpg"}) {
            File picture = new File(root, name);
            Files.write(picture.toPath(), name.getBytes());
            media.images.add(picture);
        }
        B_Main2Activity activity = openFromLandingMenu();

        // Apps: turning system apps on reloads the list, which keeps both apps labelled Notes.
        final AppBackupFragment apps = pickInstalledApp(activity);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.SHOW_SYSTEM_APPS_PREF_KEY), true).commit();
        // Pause and resume apply the changed setting, which reloads the app list.
        controller.pause().resume();
        await(() -> !apps.adapter.isEmpty());
        assertTrue(apps.adapter.getPosition("com.example.notes") >= 0);
        assertTrue(apps.adapter.getPosition("com.example.notes2") >= 0);

        // Images: pick cat.png, open a folder in the files tab, and come back through the apps
        // tab, which reloads the pictures and drops the files page.
        showTab(activity, 1);
        final ImagesFragment2 images = (ImagesFragment2) activity.fragments.get(1);
        await(() -> images.searchEditText.isEnabled());
        int cat = 0;
        // The grid order is not fixed by the test, so cat.png is found by name.
        while (!images.gridAdapter.getItem(cat).getName().equals("cat.png")) {
            cat++;
        }
        images.gridView.performItemClick(images.gridAdapter.getView(cat, null, images.gridView), cat, cat);
        assertEquals(1, activity.selectedImages.size());
        showTab(activity, 4);
        FileBrowserFragment2 files = activity.filesFragment;
        int folder = files.adapter.getPosition(documents);
        // Opens the Documents folder, moving currentDir away from the root.
        files.fileList.performItemClick(files.adapter.getView(folder, null, files.fileList), folder, folder);
        assertEquals(documents, files.currentDir);
        // Visiting the apps tab and then the images tab reloads the pictures and drops the files
        // page.
        showTab(activity, 0);
        showTab(activity, 1);
        await(() -> images.searchEditText.isEnabled());

        images.getView().findViewById(R.id.sort_imageButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 3, 3); // Select all
        // Select-all after the reload gives 2, not 3, so cat.png, picked before the reload, is
        // held only once.
        assertEquals(2, activity.selectedImages.size());
        assertEquals(activity.getString(R.string.share) + " (3)", // the picked app and the two pictures
                ((Button) activity.findViewById(R.id.share_button2)).getText().toString());

        showTab(activity, 4);
        // The files tab comes back at the root after the detour through the apps tab.
        assertEquals(root, files.currentDir);
        activity.onBackPressed();
        assertEquals(root, files.currentDir);
        // Back at the root does not move up a folder. It finishes the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareWithNothingPickedOnlyAsksForAPick() {
        B_Main2Activity activity = openFromLandingMenu();
        activity.findViewById(R.id.share_button2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // No intent is started when nothing is picked. The only reaction is the toast checked
        // next.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(activity.getString(R.string.please_seleect_one_item), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backUpCopiesThePickedApkAsLabelVersionAndMarksItGreen() throws Exception {
        B_Main2Activity activity = openFromLandingMenu();
        AppBackupFragment apps = pickInstalledApp(activity);

        apps.getView().findViewById(R.id.back_up_apps_image_button).performClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // The backup writes to a folder in external storage named by a string resource, under
        // label_version.apk.
        menu.getListView().performItemClick(null, 0, 0); // "Back up selected apps"

        File backup = new File(new File(Environment.getExternalStorageDirectory(),
                activity.getString(R.string.backed_up_apps_saving_folder_name)), "Notes_1.4.apk");
        long deadline = System.currentTimeMillis() + 10000;
        // The backup runs off the main thread, so the loop waits for both the file's existence and
        // its full length before reading it.
        while ((!backup.exists() || backup.length() < apkBytes.length) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertArrayEquals(apkBytes, Files.readAllBytes(backup.toPath()));

        // Once the backup list is reloaded, the row shows the app as backed up.
        deadline = System.currentTimeMillis() + 10000;
        // Waits until the reloaded backup names include the new file, then idles so the list can
        // rebind with that state.
        while (!apps.adapter.backupFileNames.contains(backup.getName()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        View row = apps.adapter.getView(apps.adapter.getPosition("com.example.notes"), null, apps.appListView);
        // The row's label turns Color.rgb(15, 130, 15) once the app has a backup.
        assertEquals(Color.rgb(15, 130, 15), ((TextView) row.findViewById(R.id.textView1)).getCurrentTextColor());
    }

    @Test
    public void threeAppsThatShareALabelAreListedAtFirstAndAfterAReload() throws Exception {
        // Three packages with one label, which tests that a label-keyed listing keeps them all.
        installNotes("com.example.notes2", "2.0");
        installNotes("com.example.notes3", "3.0");
        String[] notes = {"com.example.notes", "com.example.notes2", "com.example.notes3"};
        B_Main2Activity activity = openFromLandingMenu();
        final AppBackupFragment apps = (AppBackupFragment) activity.fragments.get(0);
        await(() -> apps.appListView.getAdapter() != null);
        for (String pkg : notes) {
            assertTrue(pkg + " not listed", apps.adapter.getPosition(pkg) >= 0);
        }

        // Turning system apps on reloads the list.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.SHOW_SYSTEM_APPS_PREF_KEY), true).commit();
        // The reload must also keep all three apps.
        controller.pause().resume();
        await(() -> !apps.adapter.isEmpty());
        for (String pkg : notes) {
            assertTrue(pkg + " not listed after the reload", apps.adapter.getPosition(pkg) >= 0);
        }
    }

    @Test
    public void backUpOfAnApkThatCannotBeReadReportsTheError() throws Exception {
        B_Main2Activity activity = openFromLandingMenu();
        AppBackupFragment apps = pickInstalledApp(activity);
        // Deleting the APK after the pick makes the backup's read of sourceDir fail.
        assertTrue(apk.delete());

        apps.getView().findViewById(R.id.back_up_apps_image_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0); // "Back up selected apps"
        // The latest dialog after the menu pick is taken as the progress dialog, so its closing
        // marks the end of the attempt.
        final Dialog progress = ShadowDialog.getLatestDialog();
        await(() -> !progress.isShowing());
        // The error toast must name the APK path that could not be read. The toast text doubles as
        // the failure message.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains(apk.getPath()));
    }

    @Test
    public void theOthersTabKeepsItsOpenListAndOneGridEntryWhenTheScreenIsRecreated() throws Exception {
        B_Main2Activity activity = openFromLandingMenu();
        showTab(activity, 5);
        FragmentManager children = activity.fragments.get(5).getChildFragmentManager();
        OthersFragment2 grid = (OthersFragment2) children.findFragmentById(R.id.frame_layout);
        // typePdf is the grid position of the PDF tile, used as both position and id.
        grid.gridView.performItemClick(null, grid.typePdf, grid.typePdf);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, children.getBackStackEntryCount()); // the grid, then the PDF list

        // Recreation must restore the PDF list without adding the grid a second time.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // Finds the others page by type in the new activity's manager, since the old references
        // belong to the destroyed instance.
        for (Fragment page : controller.get().getSupportFragmentManager().getFragments()) {
            if (page instanceof OthersFrameFragment2) {
                children = page.getChildFragmentManager();
            }
        }
        assertTrue(children.findFragmentById(R.id.frame_layout) instanceof PdfFilesFragment2);
        assertEquals(2, children.getBackStackEntryCount());
    }

    @Test
    public void mediaTabsTouchedWhileLoadingActOnTheFinishedLists() throws Exception {
        SendingScreenTest.HeldMediaStore media = Robolectric.buildContentProvider(SendingScreenTest.HeldMediaStore.class)
                .create(MediaStore.AUTHORITY).get();
        String dir = Environment.getExternalStorageDirectory() + "/";
        // held keeps its default count of 3, since the image, audio and video loaders are all
        // held.
        media.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, dir + "DCIM/cat.jpg", 2048);
        media.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, dir + "dog.jpg", 2048);
        media.add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, dir + "a.mp3", 2048);
        media.add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, dir + "b.mp3", 2048);
        media.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, dir + "a.mp4", 2048);
        media.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, dir + "b.mp4", 2048);
        B_Main2Activity activity = openFromLandingMenu();
        Button share = (Button) activity.findViewById(R.id.share_button2);
        final ImagesFragment2 images = (ImagesFragment2) activity.fragments.get(1);
        final AudioShareFragment music = (AudioShareFragment) activity.fragments.get(2);
        final VideoFilesFragment videos = (VideoFilesFragment) activity.fragments.get(3);
        try {
            showTab(activity, 2);
            assertTrue(media.held.await(20, TimeUnit.SECONDS));
            // Each loader holds after its first row: no crash, and nothing of a half list is picked.
            images.getView().findViewById(R.id.camera_switch_imageButton2).performClick();
            // These menus sit one position later than on the sending screen: sort by name is 1 and
            // select all is 3.
            SendingScreenTest.pickFromMenu(images, R.id.sort_imageButton, 1); // sort by name
            SendingScreenTest.pickFromMenu(images, R.id.sort_imageButton, 3); // select all camera photos
            // On the audio tab, select all sits behind back_up_apps_image_button at index 1.
            SendingScreenTest.pickFromMenu(music, R.id.back_up_apps_image_button, 1); // select all
            SendingScreenTest.pickFromMenu(videos, R.id.sort_imageButton, 1); // sort by name
            SendingScreenTest.pickFromMenu(videos, R.id.sort_imageButton, 3); // select all
            // The share label stays at (0), since no pick made during loading counts.
            assertEquals(activity.getString(R.string.share) + " (0)", share.getText().toString());
        } finally {
            media.release.countDown();
        }
        // All three tabs must report loaded before the picks are repeated.
        await(() -> images.searchEditText.isEnabled() && music.searchBox.isEnabled() && videos.searchBox.isEnabled());
        SendingScreenTest.pickFromMenu(music, R.id.back_up_apps_image_button, 1);
        SendingScreenTest.pickFromMenu(videos, R.id.sort_imageButton, 3);
        // Two songs plus two videos gives 4. The images pick made during loading is not redone.
        assertEquals(activity.getString(R.string.share) + " (4)", share.getText().toString());
        assertEquals(1, images.gridAdapter.getCount()); // the camera switch took: cat.jpg only
    }
}
