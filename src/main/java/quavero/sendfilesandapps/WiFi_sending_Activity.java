/*
 * Holds the current send selection (files, images, videos, music and apps) in static lists that it
 * shares with WiFi_sending_clientService, and shows tab pages for choosing items in a ViewPager.
 * on_next checks that no send is running and that something is selected, then offers send targets:
 * a web browser, another device found by a hotspot scan, or, when the option applies, the hotspot
 * already connected to. For the last target it starts the client service and shows a progress
 * dialog. The service copies the static lists, empties them and broadcasts listClearedAction. This
 * activity's receiver, registered only between onResume and onPause, then runs refreshSelection to
 * clear its own entry lists, update the count on the selected button, refresh the tabs and close
 * the dialog.
 */
package quavero.sendfilesandapps;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.format.Formatter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class WiFi_sending_Activity extends AppCompatActivity {

    /**
     * The shared selection; on_next, onResume and refreshSelection read it, and
     * WiFi_sending_clientService copies each list and clears it in its onCreate.
     */
    static volatile ArrayList<File> selectedFiles = new ArrayList<File>();
    static volatile ArrayList<File> selectedImages = new ArrayList<File>();
    static volatile ArrayList<File> selectedVideos = new ArrayList<File>();
    static volatile ArrayList<File> selectedMusic = new ArrayList<File>();
    static volatile ArrayList<FileItem> selectedApps = new ArrayList<FileItem>();

    ProgressDialog progressDialog;

    TabPagerAdapter pagerAdapter ;
    List<Fragment> fragments;
    Button selectedButton;
    /**
     * Per-activity entry lists beside the static ones: onResume clears each only when its matching
     * static list is empty (selectedPackages with selectedApps, imageEntries with selectedImages,
     * videoEntries with selectedVideos, musicEntries with selectedMusic), while refreshSelection
     * clears all four.
     */
    volatile ArrayList<String> selectedPackages;
    volatile ArrayList<SharedFile> musicEntries;
    volatile ArrayList<LogEntry> imageEntries;
    volatile ArrayList<SharedFileInfo> videoEntries;
    /**
     * The {@link ViewPager} that will host the section contents.
     */
    ViewPager viewPager;
    /**
     * Stays null on API 23 and up when storage permission is missing, which turns off the
     * back-navigation and refresh branches that check it.
     */
    FileBrowserFragment browserFragment;
    SharedPreferences preferences;
    WifiManager wifiManager;
    /**
     * Calls refreshSelection when listClearedAction arrives; it is created in onCreate but
     * registered only in onResume.
     */
    BroadcastReceiver listClearedReceiver;
    /**
     * Used as the case label in onRequestPermissionsResult.
     */
    final int locationRequestCode = 1 ;
    /**
     * Time of the last onPause in milliseconds; onRequestPermissionsResult measures from this
     * moment.
     */
    long lastPauseTime =0;
    /**
     * Must equal the action WiFi_sending_clientService broadcasts after emptying the static lists,
     * or this receiver never fires.
     */
    final String listClearedAction = "quaveroACTION_STATIC_LISTS_CLEARED" ;
    /**
     * Starts false, so by default leaving the activity with back empties every static selected
     * list.
     */
    volatile boolean keepLists = false;
    boolean sortImagesByName = true ;
    /**
     * The two grid flags are loaded from preferences in onCreate and default to true when their
     * keys are absent.
     */
    boolean showImagesAsGrid = true ;
    boolean sortVideosByName = true ;
    boolean showVideosAsGrid = true ;
    boolean showCameraImagesOnly = false;
    boolean sendChosen = false ;


    @Override
    public void onBackPressed() {
        // Tab indexes follow the order fragments are added in onCreate: 4 is the file browser and
        // 5 the others tab. On the browser tab, back climbs out of subfolders first and leaves only
        // from the top folder.
        if(browserFragment!=null && this.viewPager.getCurrentItem() == 4)
            if(browserFragment.canNavigateUp) {
                browserFragment.navigateUp();
                return;
            }
            else {
                // At the top folder the shared selection is emptied unless keepLists is set, and
                // the activity then closes as usual.
                if(!keepLists){
                    selectedFiles.clear();
                    selectedApps.clear();
                    selectedMusic.clear();
                    selectedVideos.clear();
                    selectedImages.clear();
                }
                super.onBackPressed();
            }
        else if (this.viewPager.getCurrentItem() == 5
                && pagerAdapter.getItem(5).getChildFragmentManager().getBackStackEntryCount()>1) {
            // On the others tab, back pops the others frame's own child stack while it holds more
            // than one entry.
            if(!pagerAdapter.getItem(5).getChildFragmentManager().popBackStackImmediate())
                WiFi_sending_Activity.this.finish();
        } else {
            // Leaving from any other tab, or from the others tab's first list, clears the shared
            // selection unless keepLists is set.
            if(!keepLists){
                selectedFiles.clear();
                selectedApps.clear();
                selectedMusic.clear();
                selectedVideos.clear();
                selectedImages.clear();
            }
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wi_fi_sending);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        AdView adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        showImagesAsGrid = preferences.getBoolean(getResources().getString(R.string.SHOW_IMAGES_AS_GRID_VIEW_PREF_KEY), true);
        showVideosAsGrid = preferences.getBoolean(getResources().getString(R.string.SHOW_VIDEOS_AS_GRID_VIEW_PREF_KEY), true);
        selectedButton = (Button) findViewById(R.id.selected_button1);

        // Page order is AppsSelectionFragment at 0, ImagesFragment, AudioSelectionFragment,
        // VideoSelectionFragment, browserFragment at 4 and OthersFrameFragment at 5;
        // onBackPressed, onPageSelected and refreshSelection all depend on indexes 4 and 5.
        fragments = new ArrayList<Fragment>();
        selectedPackages = new ArrayList<String>();
        musicEntries = new ArrayList<SharedFile>();
        imageEntries = new ArrayList<LogEntry>();
        videoEntries = new ArrayList<SharedFileInfo>();
        fragments.add(new AppsSelectionFragment());
        // From API 23 the storage permission is checked at run time and decides which pages are
        // built; below 23 the pages are always built.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED){
                this.browserFragment = new FileBrowserFragment();
                fragments.add(new ImagesFragment());
                fragments.add(new AudioSelectionFragment());
                fragments.add(new VideoSelectionFragment());
                fragments.add(browserFragment);
                fragments.add(new OthersFrameFragment());
            }
            else{
                // Five placeholders keep six pages so the tab positions match the granted case,
                // but browserFragment stays null.
                fragments.add(new NoPermissionFragment());
                fragments.add(new NoPermissionFragment());
                fragments.add(new NoPermissionFragment());
                fragments.add(new NoPermissionFragment());
                fragments.add(new NoPermissionFragment());
            }
        }
        else {
            this.browserFragment = new FileBrowserFragment();
            fragments.add(new ImagesFragment());
            fragments.add(new AudioSelectionFragment());
            fragments.add(new VideoSelectionFragment());
            fragments.add(browserFragment);
            // Below API 11 no others tab is added, so the pager has only five pages and index 5 does
            // not exist.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                fragments.add(new OthersFrameFragment());
        }
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), fragments, this);

        TabLayout tab = (TabLayout) findViewById(R.id.tabs);
        // Set up the ViewPager with the sections adapter.
        viewPager = (ViewPager) findViewById(R.id.viewpager11);
        viewPager.setAdapter(pagerAdapter);
        tab.setupWithViewPager(viewPager);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Choosing the browser tab reloads its list through its adapter; any failure is
                // printed and the page change goes on.
                if(position==4){
                    if(browserFragment!=null) {
                        try {
                            browserFragment.adapter.notifyDataSetChanged();
                        }catch (Exception e){
                                e.printStackTrace();
                        }
                    }
                }
                else if(position==5){
                    // Only the child fragment currently shown in frame_layout is refreshed; the
                    // outer others frame just hosts it.
                    try {

                        Fragment othersFragment = pagerAdapter.getItem(5);
                        Fragment currentFrag = othersFragment.getChildFragmentManager().findFragmentById(R.id.frame_layout);
                        if (currentFrag != null && currentFrag instanceof Refreshable) {
                            ((Refreshable) currentFrag).refresh();
                        }
                    }catch (Exception e){
                            e.printStackTrace();
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Any broadcast, whatever its timing, leads to one full refreshSelection.
        listClearedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshSelection();
            }
        };
        // Created once and reused. It cannot be cancelled, so it stays up until refreshSelection
        // dismisses it, either after the service's broadcast or from onResume once the selection
        // is already empty.
        progressDialog = new ProgressDialog(WiFi_sending_Activity.this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getString(R.string.initializing_sending_service));
    }

    /**
     * The menu, with its Wi-Fi settings item, is inflated only on API 23 and up; on older versions
     * only the default menu is returned.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
            getMenuInflater().inflate(R.menu.wifi_sending_activity_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        boolean handled = false ;
        // The item counts as handled even when no Wi-Fi settings screen exists; the finally sets
        // handled either way.
        if(id == R.id.wifi_settings){
            try {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }catch (ActivityNotFoundException e){
                AlertDialog.Builder builder = new AlertDialog.Builder(WiFi_sending_Activity.this);
                builder.setMessage(R.string.can_not_open_wifi_settings);
                builder.setPositiveButton(R.string.ok, null);
                builder.show();
            }
            finally {
                handled = true ;
            }
        }
        else
            handled = super.onOptionsItemSelected(item);
        return  handled ;
    }

    @Override
    protected void onPause() {
        // Registered in onResume and unregistered here so the pair stays balanced. A broadcast
        // sent while paused is missed, and onResume recomputes the count instead, or refreshes as
        // the broadcast would when the progress dialog waits for it.
        unregisterReceiver(listClearedReceiver);
        super.onPause();
        // The time is taken after the superclass pause; the next permission result is compared
        // with it.
        lastPauseTime = System.currentTimeMillis();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A result that arrives less than a second after the last pause counts as a denial the
        // user was not asked about. For example, paused at 10000 ms and answered at 10400 gives
        // 400 < 1000, so the app-settings dialog appears; answered at 13000 gives 3000, so only
        // the toast shows.
        boolean deniedWithoutPrompt = System.currentTimeMillis()-lastPauseTime < 1000 ;
        switch (requestCode){
            case locationRequestCode :
                // For ACCESS_FINE_LOCATION permission request.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startActivity(new Intent(WiFi_sending_Activity.this, WiFi_start_scaning_for_hotspotsActivity.class));
                else if (deniedWithoutPrompt){
                    // Points to the app's details settings screen, where the permission can be
                    // granted by hand.
                    AlertDialog.Builder builder = new AlertDialog.Builder(WiFi_sending_Activity.this);
                    builder.setMessage("- "+getResources().getString(R.string.to_enable_location_permission));
                    builder.setPositiveButton(R.string.go_to_app_setting, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            startActivity(intent);
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, null);
                    builder.show();
                }

                else {
                    Toast.makeText(WiFi_sending_Activity.this, R.string.permission_denied, Toast.LENGTH_LONG).show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(listClearedAction);
        registerReceiver(listClearedReceiver, intentFilter);
        // An entry list is dropped only when its static list is empty, for example after the
        // service emptied the lists while this activity was paused.
        if(selectedApps.size()==0)
            selectedPackages.clear();
        if(selectedImages.size()==0)
            imageEntries.clear();
        if(selectedVideos.size()==0)
            videoEntries.clear();
        if(selectedMusic.size()==0)
            musicEntries.clear();
        // For example, 2 files, 3 images and 1 app give 6, shown as the selected label followed by
        // (6).
        int selectedCount = selectedFiles.size() + selectedImages.size() + selectedVideos.size() + selectedMusic.size() + selectedApps.size() ;
        selectedButton.setText(getResources().getString(R.string.selected)+" (" + Integer.toString(selectedCount)+ ")");
        if(selectedCount == 0 && progressDialog.isShowing())
            refreshSelection();
    }

    /**
     * Takes the clicked View as an onClick handler does. It goes on only while neither
     * WiFi_send_zip_to_browser_serverService nor the client service is running, and only with at
     * least one selected item; otherwise it shows a warning or a toast.
     */
    public void on_next(View view) {
        final Resources resources = getResources();
        if((!WiFi_send_zip_to_browser_serverService.running) && (!WiFi_sending_clientService.active)) {
            if(selectedFiles.size()>0 || selectedImages.size()>0 || selectedVideos.size()>0 || selectedMusic.size()>0 || selectedApps.size()>0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(WiFi_sending_Activity.this);
                String[] items ;
                // The third choice, the hotspot already connected to, is offered only when manual
                // hotspot scanning is on in preferences and the API is 23 or higher; in every
                // other case the list has two entries and which is never 2.
                if(preferences.getBoolean(getResources().getString(R.string.SCAN_HOTSPOTS_MANUALLY_PREF_KEY), false)) {
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                        // Fetched here when first needed and kept in the field for the third
                        // choice's click handler.
                        if(wifiManager ==null)
                            wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                        WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                        String hotspotOption = resources.getString(R.string.send_to_the_connected_hotspot);
                        // The label ends with the SSID only when Wi-Fi is on, the supplicant state
                        // is COMPLETED and the SSID is known; otherwise it ends with the
                        // no-connection text in upper case.
                        if(!wifiManager.isWifiEnabled() || connectionInfo.getSupplicantState()!= SupplicantState.COMPLETED)
                            hotspotOption += " \"" + getResources().getString(R.string.no_connection_detected).toUpperCase() + "\"";
                        else {
                            String wifiName = connectionInfo.getSSID();
                            if (wifiName!=null && !wifiName.equals(WifiManager.UNKNOWN_SSID))
                                hotspotOption += " " + wifiName ;
                            else
                                hotspotOption += " \"" + getResources().getString(R.string.no_connection_detected).toUpperCase() + "\"";
                        }
                        items = new String[]{resources.getString(R.string.send_to_a_web_browser), resources.getString(R.string.send_to_another_android_device), hotspotOption} ;
                    }
                    else
                        items = new String[]{resources.getString(R.string.send_to_a_web_browser), resources.getString(R.string.send_to_another_android_device)} ;

                }
                else
                    items = new String[]{resources.getString(R.string.send_to_a_web_browser), resources.getString(R.string.send_to_another_android_device)} ;
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendChosen = true;

                        if (which == 0) {
                            Intent intent = new Intent(WiFi_sending_Activity.this, WiFi_send_to_browserActivity.class);
                            startActivity(intent);
                        }
                        else if (which == 1) {
                                // Checked again when the choice is clicked, because the service
                                // can start between opening the dialog and choosing; the force
                                // stop button stops it.
                                if(WiFi_sending_clientService.active){
                                    AlertDialog.Builder builder = new AlertDialog.Builder(WiFi_sending_Activity.this);
                                    builder.setTitle(getResources().getString(R.string.wairning));
                                    builder.setMessage(Html.fromHtml(getResources().getString(R.string.there_is_an_active_sending_process)+"\n <font color=\"#ff0000\">"+getResources().getString(R.string.if_you_want_to_stop_sending_process)+"</font>"));
                                    builder.setPositiveButton(R.string.cancel, null);
                                    builder.setNegativeButton(R.string.force_stop, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            stopService(new Intent(WiFi_sending_Activity.this, WiFi_sending_clientService.class));
                                        }
                                    });
                                    builder.show();
                                }
                                else {
                                    // Below API 23 there is no runtime location permission, so the
                                    // scan activity opens directly; from 23 startHotspotScan
                                    // checks the permission first.
                                    if(Build.VERSION.SDK_INT <Build.VERSION_CODES.M) {
                                        Intent intent = new Intent(WiFi_sending_Activity.this, WiFi_start_scaning_for_hotspotsActivity.class);
                                        startActivity(intent);
                                    }
                                    else {
                                        startHotspotScan();
                                    }
                                }
                        }
                        else if(which == 2){
                            WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                            // Wi-Fi state is read again on click, since it can change while the
                            // dialog is open.
                            if(wifiManager.isWifiEnabled() && connectionInfo.getSupplicantState()== SupplicantState.COMPLETED) {
                                String wifiName = connectionInfo.getSSID();
                                if (wifiName!=null && !wifiName.equals(WifiManager.UNKNOWN_SSID)) {
                                    final Intent intent = new Intent(WiFi_sending_Activity.this, WiFi_sending_clientService.class);
                                    if(wifiManager == null)
                                        wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                                    DhcpInfo info = wifiManager.getDhcpInfo();
                                    if(info!=null) {
                                        String ip = Formatter.formatIpAddress(info.serverAddress);
                                        if (ip == null || ip.equals("0.0.0.0"))
                                            ip = "192.168.43.1";
                                        intent.putExtra("ip", ip);
                                    }
                                    // false means the service's onDestroy leaves Wi-Fi on; R_N
                                    // carries the SSID as the receiver name.
                                    intent.putExtra("OLD_WIFI", false);
                                    intent.putExtra("R_N", wifiName);
                                    startService(intent);
                                    // Stays up until the service's list-cleared broadcast reaches
                                    // refreshSelection.
                                    progressDialog.show();
                                } else
                                    Toast.makeText(WiFi_sending_Activity.this, R.string.no_connection_detected, Toast.LENGTH_LONG).show();
                            }
                            else
                                Toast.makeText(WiFi_sending_Activity.this, R.string.no_connection_detected, Toast.LENGTH_LONG).show();
                        }
                    }
                });
                builder.show();
            }
            else{
                Toast.makeText(WiFi_sending_Activity.this, R.string.please_seleect_one_item, Toast.LENGTH_LONG).show();
            }
        }
        else{
            AlertDialog.Builder builder = new AlertDialog.Builder(WiFi_sending_Activity.this);
            builder.setTitle(resources.getString(R.string.warnning));
            builder.setMessage(resources.getString(R.string.there_is_an_active_sending_process));
            builder.setPositiveButton(R.string.ok, null);
            builder.show();
        }
    }

    /**
     * Opens the hotspot scan activity when fine location is already granted; otherwise it offers
     * three choices: ask for the permission, cancel, or go to Wi-Fi settings.
     */
    private void startHotspotScan() {
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            startActivity(new Intent(WiFi_sending_Activity.this, WiFi_start_scaning_for_hotspotsActivity.class));
        else{
            AlertDialog.Builder builder = new AlertDialog.Builder(WiFi_sending_Activity.this);
            builder.setMessage(R.string.the_app_need_access_corse_location_permission_to_start_scaning);
            builder.setPositiveButton(R.string.allow, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The answer returns through onRequestPermissionsResult under
                    // locationRequestCode, which opens the scan activity on a grant.
                    ActivityCompat.requestPermissions(WiFi_sending_Activity.this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            locationRequestCode);  }
            });
            builder.setNegativeButton(R.string.cancel, null);
            builder.setNeutralButton(R.string.wifi_settings, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Turning on manual scanning makes the next on_next offer the
                    // connected-hotspot choice, so the user can join a hotspot in Wi-Fi settings
                    // and send without a scan.
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean(getResources().getString(R.string.SCAN_HOTSPOTS_MANUALLY_PREF_KEY), true);
                    editor.apply();
                    try {
                        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    }catch (ActivityNotFoundException e){
                        Toast.makeText(WiFi_sending_Activity.this, R.string.can_not_open_wifi_settings, Toast.LENGTH_LONG).show();
                    }
                }
            });
            builder.show();
        }
    }

    /**
     * Unlike onResume, this clears all four entry lists unconditionally, then recounts the static
     * lists.
     */
    private void refreshSelection(){
        selectedPackages.clear();
        imageEntries.clear();
        videoEntries.clear();
        musicEntries.clear();
        int selectedCount = selectedFiles.size() + selectedImages.size() + selectedVideos.size() + selectedMusic.size() + selectedApps.size() ;
        selectedButton.setText(getResources().getString(R.string.selected)+" (" + Integer.toString(selectedCount)+ ")");
        // Fragments that are not Refreshable, such as the placeholders, throw
        // ClassCastException here; it is logged and the loop goes on.
        for(Fragment frag : fragments) {
            try {
                ((Refreshable)frag).refresh();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            // The child fragment shown inside the others frame is not in fragments, so it is
            // refreshed separately here, with any failure only printed.
            Fragment othersFragment = pagerAdapter.getItem(5);
            Fragment currentFrag = othersFragment.getChildFragmentManager().findFragmentById(R.id.frame_layout);
            if (currentFrag != null && currentFrag instanceof Refreshable) {
                ((Refreshable) currentFrag).refresh();
            }
        } catch (Exception e) {
                e.printStackTrace();
        }
        // The dialog is closed last, so it comes down only after the count and tabs are updated.
        if(progressDialog.isShowing())
            progressDialog.dismiss();
    }
}
