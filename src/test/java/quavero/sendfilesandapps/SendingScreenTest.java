/*
 * Exercises the sending screen through Robolectric: selection across tabs, back navigation, long
 * presses, the Wi-Fi settings item, app listing when labels collide, and media tabs touched while
 * loading. setUp writes a real notes.txt and registers FakeMediaStore under the MediaStore
 * authority, so the text files query returns that path. HeldMediaStore extends it to pause a
 * loader's cursor partway through, so tests can act while lists are half built. The selection
 * lives in static lists on WiFi_sending_Activity, so clearSelection empties them after each test
 * to keep the tests independent. Tabs load on worker threads, so the helpers poll against a
 * deadline while draining the main looper before they read an adapter.
 */
package quavero.sendfilesandapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The sending screen: picking items in the apps tab and the others → text files list (J4),
 * opening a listed file with a long press (J13) and the Wi-Fi settings menu item (J14).
 */
@RunWith(RobolectricTestRunner.class)
public class SendingScreenTest {

    /**
     * MediaStore stand-in: the files table lists the given paths (whatever the selection), the
     * images table the given pictures; every other table is empty.
     */
    public static class FakeMediaStore extends ContentProvider {
        /**
         * Paths returned for any query on the external files table. Tests add to it after the
         * provider is built.
         */
        final List<String> paths = new ArrayList<>();
        /**
         * Real files, so each image row's name, size and absolute path come from disk.
         */
        final List<File> images = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The image columns are taken from the caller's projection, so that branch needs a
            // non-null projection. RowBuilder.add(column, value) leaves out values whose column
            // the projection lacks.
            if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) && projection != null) {
                MatrixCursor cursor = new MatrixCursor(projection);
                for (File image : images) {
                    // The id is the list position plus one, so ids run 1, 2, … in insertion order.
                    // DATE_ADDED is 0 for every row.
                    cursor.newRow().add(MediaStore.Images.Media.DISPLAY_NAME, image.getName())
                            .add(MediaStore.Images.Media.SIZE, image.length())
                            .add(MediaStore.Images.Media.DATA, image.getAbsolutePath())
                            .add(MediaStore.Images.Media._ID, images.indexOf(image) + 1)
                            .add(MediaStore.Images.Media.DATE_ADDED, 0);
                }
                return cursor;
            }
            if (!uri.equals(MediaStore.Files.getContentUri("external"))) {
                // Any other table answers with an empty cursor in the caller's columns, or in no
                // columns when projection is null. Loaders for those tables therefore get an empty
                // list and not null.
                return new MatrixCursor(projection != null ? projection : new String[0]);
            }
            // The files table ignores projection and selection and returns one DATA column, with
            // one row per path.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Files.FileColumns.DATA});
            for (String path : paths) {
                cursor.addRow(new Object[]{path});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes are not supported: insert returns null, and delete and update report zero rows
         * changed.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The real file written in setUp. Tests compare list items and selected files against this
     * File by equals.
     */
    private File notes;
    /**
     * Each test builds the activity itself, so it can first prepare the package manager or the
     * media store.
     */
    private WiFi_sending_Activity activity;

    @Before
    public void setUp() throws IOException {
        // Written with content under the app's external files dir, so the file exists on disk when
        // it is listed, picked or opened.
        notes = new File(app.getExternalFilesDir(null), "notes.txt");
        try (FileOutputStream out = new FileOutputStream(notes)) {
            out.write("hello".getBytes("UTF-8"));
        }
        // Registering under MediaStore.AUTHORITY routes the app's MediaStore queries to this
        // provider.
        FakeMediaStore media = Robolectric.buildContentProvider(FakeMediaStore.class).create(MediaStore.AUTHORITY).get();
        media.paths.add(notes.getAbsolutePath());
        // The read permission is granted so that the screen's permission checks pass.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void clearSelection() {
        // The selections are static and outlive the activity. Without this, a later test would
        // start with items already counted.
        WiFi_sending_Activity.selectedFiles.clear();
        WiFi_sending_Activity.selectedImages.clear();
        WiFi_sending_Activity.selectedVideos.clear();
        WiFi_sending_Activity.selectedMusic.clear();
        WiFi_sending_Activity.selectedApps.clear();
    }

    /** Runs posted work until the list has an adapter; the tabs fill their lists on a worker thread. */
    private static ListAdapter loadedAdapter(ListView list) throws InterruptedException {
        // Polls for up to 20 seconds. The assert that follows turns a timeout into a clear failure
        // message.
        long deadline = System.currentTimeMillis() + 20000;
        while (list.getAdapter() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull("the list did not load", list.getAdapter());
        return list.getAdapter();
    }

    /**
     * Matches adapter items by equals, so a File or a package name string both work. It throws
     * when the item is missing, which lets callers use it as a presence check.
     */
    private static int positionOf(ListAdapter adapter, Object item) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (item.equals(adapter.getItem(i))) {
                return i;
            }
        }
        throw new AssertionError(item + " is not listed");
    }

    /**
     * Waits for the list to load, then clicks using the row view the adapter builds at that
     * position, passing the position again as the id.
     */
    private static void tap(ListView list, Object item) throws InterruptedException {
        ListAdapter adapter = loadedAdapter(list);
        int position = positionOf(adapter, item);
        list.performItemClick(adapter.getView(position, null, list), position, position);
    }

    /** Others tab → the text files tile; returns the list of that tab. */
    private ListView openTextFiles() throws InterruptedException {
        TextFileListFragment texts = showTextFiles();
        loadedAdapter(texts.listView);
        return texts.listView;
    }

    /** Others tab → the text files tile, without waiting for its list to load. */
    private TextFileListFragment showTextFiles() {
        // Index 5 is the others tab in the activity's fragments list. Idle lets the pager attach
        // that page before its child manager is read.
        activity.viewPager.setCurrentItem(5);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment others = activity.fragments.get(5);
        OthersFragment grid = (OthersFragment) others.getChildFragmentManager().findFragmentById(R.id.frame_layout);
        // Clicks the grid at position itemText, the fragment's own index for the text files tile.
        // The child frame then switches to the text list.
        grid.gridView.performItemClick(null, grid.itemText, grid.itemText);
        shadowOf(Looper.getMainLooper()).idle();
        // After idle the frame holds the new child, so this cast fails if the tile did not open a
        // TextFileListFragment.
        return (TextFileListFragment) others.getChildFragmentManager().findFragmentById(R.id.frame_layout);
    }

    private String selectedLabel(int n) {
        // Rebuilds the button text the screen shows. For n = 2 it gives the selected string
        // followed by " (2)".
        return activity.getString(R.string.selected) + " (" + n + ")";
    }

    @Test
    public void picksInTheAppsTabAndTheTextFilesListFillTheSelection() throws Exception {
        // The APK must exist on disk, because the selection is later asserted to hold this very
        // File.
        File apk = new File(app.getExternalFilesDir(null), "base.apk");
        assertTrue(apk.createNewFile());
        PackageInfo notesApp = new PackageInfo();
        notesApp.packageName = "com.example.notes";
        notesApp.applicationInfo = new ApplicationInfo();
        notesApp.applicationInfo.packageName = notesApp.packageName;
        notesApp.applicationInfo.sourceDir = apk.getAbsolutePath();
        notesApp.applicationInfo.nonLocalizedLabel = "Notes";
        // The label is set as nonLocalizedLabel, so the listing shows "Notes" without needing a
        // resource.
        shadowOf(app.getPackageManager()).installPackage(notesApp);
        activity = Robolectric.buildActivity(WiFi_sending_Activity.class).setup().get();

        ListView apps = ((AppsSelectionFragment) activity.fragments.get(0)).listView;
        // Tapping by package name relies on the apps adapter's items being package name strings.
        tap(apps, notesApp.packageName);
        assertEquals(selectedLabel(1), activity.selectedButton.getText().toString());

        // The count rises to 2 because app picks and text file picks add to one total across tabs.
        tap(openTextFiles(), notes);
        assertEquals(selectedLabel(2), activity.selectedButton.getText().toString());
        assertEquals(1, WiFi_sending_Activity.selectedApps.size());
        assertEquals(apk, WiFi_sending_Activity.selectedApps.get(0).getFile());
        // The selected app is named from its label plus .apk, so "Notes" becomes "Notes.apk".
        assertEquals("Notes.apk", WiFi_sending_Activity.selectedApps.get(0).getName());
        assertEquals(1, WiFi_sending_Activity.selectedFiles.size());
        assertEquals(notes, WiFi_sending_Activity.selectedFiles.get(0));

        // A second tap on the ticked app takes it out again.
        tap(apps, notesApp.packageName);
        assertEquals(selectedLabel(1), activity.selectedButton.getText().toString());
        assertTrue(WiFi_sending_Activity.selectedApps.isEmpty());
    }

    private void showTab(int index) {
        // Passing false skips the page animation, so idle settles the new page at once.
        activity.viewPager.setCurrentItem(index, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backReturnsToTheTilesStopsAtTheStorageRootAndLeavingDropsTheSelection() throws Exception {
        activity = Robolectric.buildActivity(WiFi_sending_Activity.class).setup().get();
        tap(openTextFiles(), notes);

        // The first back pops the text list off the others tab's child stack, which shows the
        // tiles again without finishing.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment others = activity.fragments.get(5);
        assertTrue(others.getChildFragmentManager().findFragmentById(R.id.frame_layout) instanceof OthersFragment);
        assertFalse(activity.isFinishing());

        // The second back has nothing left to pop, so it finishes the activity, and leaving clears
        // the static selection.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertTrue(WiFi_sending_Activity.selectedFiles.isEmpty());

        // Files tab: open a folder, visit the apps tab, which drops the files page, and come back.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The root is the directory the files tab opens with. It is checked again after the tab is
        // revisited.
        File root = Environment.getExternalStorageDirectory();
        File documents = new File(root, "Documents");
        assertTrue(documents.mkdirs());
        activity = Robolectric.buildActivity(WiFi_sending_Activity.class).setup().get();
        showTab(4);
        // The files tab's adapter exists only because storage was marked mounted above.
        FileListAdapter adapter = activity.browserFragment.adapter;
        // Builds and binds a row holder for the Documents entry directly, so clicking its layout
        // runs the adapter's own row handler.
        FileListAdapter.FileViewHolder row = adapter.createFileViewHolder(activity.browserFragment.recyclerView, 0);
        adapter.bindFileViewHolder(row, adapter.files.indexOf(documents));
        row.layout.performClick();
        assertEquals(documents, activity.browserFragment.currentDir);
        // Visiting tab 0 and then tab 4 drops the files page, so the browser comes back at the
        // storage root and not in Documents.
        showTab(0);
        showTab(4);
        assertEquals(root, activity.browserFragment.currentDir);

        // At the root, back does not move up a folder. It finishes the activity instead.
        activity.onBackPressed();
        assertEquals(root, activity.browserFragment.currentDir);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void longPressInTheTextFilesListOpensTheFileOrSaysNoAppCanOpenIt() throws Exception {
        activity = Robolectric.buildActivity(WiFi_sending_Activity.class).setup().get();
        ListView list = openTextFiles();
        int position = positionOf(list.getAdapter(), notes);
        View row = list.getAdapter().getView(position, null, list);

        // Calls the long-press listener directly. A true result means the event was consumed.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, row, position, position));
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The view intent carries a file Uri for notes.txt with type text/plain.
        assertEquals(Uri.fromFile(notes), view.getData());
        assertEquals("text/plain", view.getType());
        assertTrue("a long press must not tick the file", WiFi_sending_Activity.selectedFiles.isEmpty());

        // With activity checks on, Robolectric throws when no activity resolves the intent. The
        // second long press therefore takes the no-app path, which shows a toast.
        shadowOf(app).checkActivities(true);
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, position);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.no_sutable_app_for_opening), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wifiSettingsMenuItemOpensTheSystemWifiSettingsOrExplainsItCannot() {
        activity = Robolectric.buildActivity(WiFi_sending_Activity.class).setup().get();

        // clickMenuItem returns true when the item was handled.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.wifi_settings));
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        // As with the long press, an unresolvable intent now takes the failure path, which shows a
        // dialog here and not a toast.
        shadowOf(app).checkActivities(true);
        shadowOf(activity).clickMenuItem(R.id.wifi_settings);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.can_not_open_wifi_settings),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void threeAppsThatShareALabelAreListedWhenTheSettingChangesDuringTheFirstLoad() throws Exception {
        File apk = new File(app.getExternalFilesDir(null), "base.apk");
        assertTrue(apk.createNewFile());
        // All three packages share one APK file and the label "Notes", so any listing keyed by
        // label alone would collapse them.
        for (String name : new String[]{"com.example.notes", "com.example.notes2", "com.example.notes3"}) {
            PackageInfo notesApp = new PackageInfo();
            notesApp.packageName = name;
            notesApp.applicationInfo = new ApplicationInfo();
            notesApp.applicationInfo.packageName = name;
            notesApp.applicationInfo.sourceDir = apk.getAbsolutePath();
            notesApp.applicationInfo.nonLocalizedLabel = "Notes";
            shadowOf(app.getPackageManager()).installPackage(notesApp);
        }
        // Holding the host's package manager lock keeps the loader thread from listing packages
        // until the screen has resumed with the system apps setting changed.
        Field lockField = ShadowPackageManager.class.getDeclaredField("lock");
        // The lock field is private and static, hence setAccessible and get(null).
        lockField.setAccessible(true);
        AppsSelectionFragment apps;
        // Inside this block the activity is set up, the setting flipped and the screen paused and
        // resumed while the first loader is still blocked. The reload therefore overlaps the first
        // load.
        synchronized (lockField.get(null)) {
            ActivityController<WiFi_sending_Activity> controller = Robolectric.buildActivity(WiFi_sending_Activity.class).setup();
            activity = controller.get();
            apps = (AppsSelectionFragment) activity.fragments.get(0);
            // No adapter yet shows that the first load has not finished.
            assertNull(apps.adapter);
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putBoolean(app.getString(R.string.SHOW_SYSTEM_APPS_PREF_KEY), true).commit();
            // Pause and resume give the screen its chance to see the changed setting while the
            // first load is still pending.
            controller.pause().resume();
        }
        // Leaving the synchronized block frees the lock, so the blocked loader can run and fill
        // the list.
        ListAdapter adapter = loadedAdapter(apps.listView); // positionOf fails for an app not listed
        positionOf(adapter, "com.example.notes");
        positionOf(adapter, "com.example.notes2");
        positionOf(adapter, "com.example.notes3");
    }

    @Test
    public void textFilesSelectAllWhileLoadingNeverPicksPartOfTheListAndTheListOutlivesRecreation() throws Exception {
        // Registered under the same authority after the provider from setUp, so the files table
        // now comes from this provider's rows.
        HeldMediaStore media = Robolectric.buildContentProvider(HeldMediaStore.class).create(MediaStore.AUTHORITY).get();
        media.held = new CountDownLatch(1); // only the text files loader is held
        File todo = new File(app.getExternalFilesDir(null), "todo.txt");
        assertTrue(todo.createNewFile());
        // Size 0 is enough here, because this test checks selection counts and not shown sizes.
        media.add(MediaStore.Files.getContentUri("external"), notes.getAbsolutePath(), 0);
        media.add(MediaStore.Files.getContentUri("external"), todo.getAbsolutePath(), 0);
        ActivityController<WiFi_sending_Activity> controller = Robolectric.buildActivity(WiFi_sending_Activity.class).setup();
        activity = controller.get();
        TextFileListFragment texts = showTextFiles();
        try {
            // A count reaching zero means the loader has read its first row and is stuck before
            // its second.
            assertTrue(media.held.await(20, TimeUnit.SECONDS));
            // Select-all while the list is partly built must pick nothing, so the label stays at
            // 0.
            pickFromMenu(texts, R.id.select_deselect_imageButton, 0); // select all
            assertEquals(selectedLabel(0), activity.selectedButton.getText().toString());
        } finally {
            // Released in finally so the loader thread is never left blocked when an assert fails.
            media.release.countDown();
        }

        loadedAdapter(texts.listView);
        pickFromMenu(texts, R.id.select_deselect_imageButton, 0); // select all
        assertEquals(selectedLabel(2), activity.selectedButton.getText().toString());
        assertTrue(WiFi_sending_Activity.selectedFiles.contains(todo));

        // Re-created, the tab keeps the open list above the tiles, with no second tiles entry.
        controller.recreate();
        // Idle lets the re-created activity restore its pages and their child fragments.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment others = null;
        // Finds the others page by type in the new activity's manager, because the old fragments
        // list belongs to the destroyed instance.
        for (Fragment page : controller.get().getSupportFragmentManager().getFragments()) {
            if (page instanceof OthersFrameFragment) {
                others = page;
            }
        }
        assertTrue(others.getChildFragmentManager().findFragmentById(R.id.frame_layout) instanceof TextFileListFragment);
        // Two entries, the tiles and then the text list. Restoring the state must not push the
        // tiles a second time.
        assertEquals(2, others.getChildFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void filesTabWithNoStorageVolumeStillTakesTheHiddenFilesChoice() {
        activity = Robolectric.buildActivity(WiFi_sending_Activity.class).setup().get();
        showTab(4);
        // The adapter stays null when no volume is mounted, which is the case this test covers.
        assertNull("no storage volume is mounted", activity.browserFragment.adapter);
        activity.browserFragment.getView().findViewById(R.id.show_hiden_files_imageButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming keeps the preselected choice. The dialog must then close even though there is
        // no adapter to refresh.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // "Do not show" is preselected
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // textView1 stays visible with no volume. The test only requires that the dialog did not
        // disturb it.
        assertEquals(View.VISIBLE, activity.browserFragment.getView().findViewById(R.id.textView1).getVisibility());
    }

    /**
     * Media store whose tables given rows (images, audio, video or files) list them and hold each
     * loading thread before its second row until release is counted down.
     */
    public static class HeldMediaStore extends FakeMediaStore {
        /**
         * Rows per table Uri, each stored as a path and a size. Tables with no rows fall back to
         * FakeMediaStore.
         */
        final Map<Uri, List<Object[]>> rows = new HashMap<>();
        /**
         * Starts at 3, one count each for the image, audio and video loaders. A test can replace
         * it before loading starts when fewer loaders take part.
         */
        CountDownLatch held = new CountDownLatch(3);
        /**
         * A single countdown releases every held cursor at once.
         */
        final CountDownLatch release = new CountDownLatch(1);

        /**
         * Creates the table's list on first use, so rows can be added in any order of tables.
         */
        void add(Uri table, String path, long size) {
            if (!rows.containsKey(table)) {
                rows.put(table, new ArrayList<Object[]>());
            }
            rows.get(table).add(new Object[]{path, size});
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Tables with no added rows are answered by FakeMediaStore, including its paths and
            // images lists.
            if (!rows.containsKey(uri)) {
                return super.query(uri, projection, selection, args, order);
            }
            // The wait lives in onMove, so it blocks whichever thread moves the cursor, which is
            // the loader and not the test thread.
            MatrixCursor cursor = new MatrixCursor(projection) {
                @Override
                public boolean onMove(int oldPosition, int newPosition) {
                    // Position 1 is the second row. The first row is read freely, and the loader
                    // stops before the next.
                    if (newPosition == 1) {
                        held.countDown();
                        try {
                            // If release never comes, the wait times out after 20 seconds and the
                            // loader carries on.
                            release.await(20, TimeUnit.SECONDS);
                        } catch (InterruptedException e) {
                            // Restores the interrupt flag so the loader's own code can still see
                            // the interruption.
                            Thread.currentThread().interrupt();
                        }
                    }
                    return super.onMove(oldPosition, newPosition);
                }
            };
            // Ids and DATE_ADDED both count from 1 in insertion order. DISPLAY_NAME is the file
            // name part of the path.
            int id = 0;
            for (Object[] row : rows.get(uri)) {
                id++;
                cursor.newRow().add(MediaStore.MediaColumns.DISPLAY_NAME, new File((String) row[0]).getName())
                        .add(MediaStore.MediaColumns.SIZE, row[1]).add(MediaStore.MediaColumns.DATA, row[0])
                        .add(MediaStore.MediaColumns._ID, id).add(MediaStore.MediaColumns.DATE_ADDED, id);
            }
            return cursor;
        }
    }

    /** Opens the menu behind the button of a tab and picks the item at the given index. */
    static void pickFromMenu(Fragment tab, int button, int item) {
        // Relies on the button opening an AlertDialog with a list. The item index is a position in
        // that list.
        tab.getView().findViewById(button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void awaitEnabled(View view) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        // The tests treat a tab's search field as enabled once its list has loaded, so this waits
        // on that state.
        while (!view.isEnabled() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("the tab did not load", view.isEnabled());
    }

    private static String rowText(ListAdapter adapter, int position, ListView list) {
        // Reads the first text view of a freshly built row, where the tests look for the size
        // text.
        return ((TextView) adapter.getView(position, null, list).findViewById(R.id.textView1)).getText().toString();
    }

    @Test
    public void mediaTabsTouchedWhileLoadingActOnTheFinishedListsAndShowSizesWithTheirFraction() throws Exception {
        HeldMediaStore media = Robolectric.buildContentProvider(HeldMediaStore.class).create(MediaStore.AUTHORITY).get();
        String dir = app.getExternalFilesDir(null) + "/";
        // 1992294 bytes over 1048576 is about 1.90, which the details row later shows as 1.9 MB.
        media.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, dir + "DCIM/cat.jpg", 1992294); // 1.9 MB
        media.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, dir + "dog.jpg", 2048);
        media.add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, dir + "a.mp3", 2621440); // 2.5 MB
        media.add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, dir + "b.mp3", 2048);
        media.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, dir + "a.mp4", 4096);
        media.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, dir + "b.mp4", 4096);
        activity = Robolectric.buildActivity(WiFi_sending_Activity.class).setup().get();
        ImagesFragment images = (ImagesFragment) activity.fragments.get(1);
        AudioSelectionFragment music = (AudioSelectionFragment) activity.fragments.get(2);
        VideoSelectionFragment videos = (VideoSelectionFragment) activity.fragments.get(3);
        try {
            // Showing tab 2 gets the loaders going. Once held reaches zero, the image, audio and
            // video loaders have each stopped after one row.
            showTab(2);
            assertTrue(media.held.await(20, TimeUnit.SECONDS));
            // Each loader holds after its first row: no crash, and nothing of a half list is picked.
            images.getView().findViewById(R.id.camera_switch_imageButton2).performClick();
            pickFromMenu(images, R.id.sort_imageButton, 0); // sort by name
            pickFromMenu(images, R.id.sort_imageButton, 2); // select all camera photos
            pickFromMenu(music, R.id.select_deselect_imageButton, 0); // select all
            pickFromMenu(videos, R.id.sort_imageButton, 0); // sort by name
            pickFromMenu(videos, R.id.sort_imageButton, 2); // select all
            // Every pick above happened while the lists were partial, and none of them may count.
            assertEquals(selectedLabel(0), activity.selectedButton.getText().toString());
        } finally {
            media.release.countDown();
        }
        // Waits until each tab has finished loading before the real picks.
        awaitEnabled(images.searchEditText);
        awaitEnabled(music.searchField);
        awaitEnabled(videos.searchField);
        // Select-all on the loaded music list adds both songs, and the videos menu adds both
        // videos. That is 2 + 2 = 4, while the images pick made during loading is not repeated.
        pickFromMenu(music, R.id.select_deselect_imageButton, 0);
        pickFromMenu(videos, R.id.sort_imageButton, 2);
        assertEquals(selectedLabel(4), activity.selectedButton.getText().toString());
        assertEquals(1, images.gridAdapter.getCount()); // the camera switch took: cat.jpg only

        // 2621440 bytes is exactly 2.5 × 1048576, so the first music row ends with ":2.5 MB".
        assertTrue(rowText(music.adapter, 0, music.listView).endsWith(":2.5 MB"));
        // Index 4 switches the images tab to its details list. The only row left after the camera
        // switch is cat.jpg.
        pickFromMenu(images, R.id.sort_imageButton, 4); // details list
        assertTrue(rowText(images.listAdapter, 0, images.listView).contains(":1.9 MB\n"));
    }
}
