/*
 * Runs the main share screen. It holds a ViewPager of tabs, a share button showing how many items
 * are selected, a banner ad and an interstitial ad. On Marshmallow and later, without storage read
 * permission, five NoPermissionFragment placeholders fill every tab after the first, so the tab
 * count stays the same. The five package-visible selection lists are the shared state:
 * updateShareCount sums them, and on_Share turns them into file URIs, clears them and opens a
 * multi-item share chooser. Back presses depend on the current tab index, so the fragment order
 * built in onCreate must stay as it is.
 */
package quavero.sendfilesandapps;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class B_Main2Activity extends AppCompatActivity {

    //fragments
    List<Fragment> fragments;
    ViewPager viewPager;
    TabPagerAdapter pagerAdapter;
    FileBrowserFragment2 filesFragment;
    //views
    Button shareButton;
    //selected paths
    volatile ArrayList<String> selectedPackages = new ArrayList<String>();
    volatile ArrayList<LogEntry> selectedImages = new ArrayList<LogEntry>();
    volatile ArrayList<SharedFileInfo> selectedVideos = new ArrayList<SharedFileInfo>();
    volatile ArrayList<File> selectedFiles = new ArrayList<File>();
    volatile ArrayList<SharedFile> selectedAudios = new ArrayList<SharedFile>();
    //utilities
    SharedPreferences preferences;
    //grid view display flags
    boolean audiosAsGridView = true;
    boolean imagesAsGridView = true;
    boolean sortVideosByName = true;
    boolean videosAsGridView = true;
    boolean imagesSortedByName = true;
    boolean cameraImagesOnly;
    //ads
    boolean adsLoaded = false;
    InterstitialAd interstitialAd;

    /**
     * Called once from onCreate; showInterstitialAd has nothing to show until this request
     * finishes loading.
     */
    private void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);

    }

    /**
     * Does nothing when no ad is ready, so leaving the screen never waits on the network.
     */
    private void showInterstitialAd() {
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    /**
     * Adds up all five lists; for example, 2 apps and 3 images give the share string followed by "
     * (5)".
     */
    public void updateShareCount() {
        int shareCount = selectedPackages.size() + selectedImages.size() + selectedVideos.size() + selectedFiles.size() + selectedAudios.size();
        String shareText = getResources().getString(R.string.share) + " (" + Integer.toString(shareCount) + ")";
        shareButton.setText(shareText);
    }

    /**
     * Tab indexes follow the order in which onCreate adds fragments: 4 is the file browser and 5
     * is the tab that hosts child fragments. The file browser goes up one directory while inside a
     * subdirectory, and shows the interstitial only when leaving from its top level.
     */
    @Override
    public void onBackPressed() {
        //on files fragment
        if (viewPager.getCurrentItem() == 4 && filesFragment != null) {
            if (filesFragment.inSubDirectory) {
                filesFragment.navigateUp();
            } else {
                showInterstitialAd();
                super.onBackPressed();
            }
        } else if (viewPager.getCurrentItem() == 5) {//on the tab that hosts child fragments
            Fragment hostFragment = pagerAdapter.getItem(5);
            // More than one back-stack entry means a child can be popped. With one or none, or if
            // the pop fails, the activity finishes without the interstitial shown on the other
            // tabs.
            if (hostFragment.getChildFragmentManager().getBackStackEntryCount() > 1) {
                if (!hostFragment.getChildFragmentManager().popBackStackImmediate()) {
                    this.finish();
                }
            } else {
                this.finish();
            }
        } else {
            showInterstitialAd();
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_b__main2);
        //ads
        interstitialAd = new InterstitialAd(this);
        String admobInterstisalID = "YOUR_AD_UNIT_ID";
        interstitialAd.setAdUnitId(admobInterstisalID);
        // Create an ad request.
        loadInterstitialAd();
        //
        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        // Start loading the ad in the background.
        mAdView.loadAd(adRequest);
        //
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        //restore view as grid
        imagesAsGridView = preferences.getBoolean(getResources().getString(R.string.SHOW_IMAGES_AS_GRID_VIEW_PREF_KEY), true);
        videosAsGridView = preferences.getBoolean(getResources().getString(R.string.SHOW_VIDEOS_AS_GRID_VIEW_PREF_KEY), true);


        shareButton = (Button) findViewById(R.id.share_button2);
        fragments = new ArrayList<>();
        //home fragment
        fragments.add(new AppBackupFragment());
        // On Marshmallow and later the tabs are chosen from the permission state at creation. Both
        // branches give six fragments, so the tab indexes used for back handling and page
        // selection stay valid.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE);
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                //storage permission granted, so add all fragments
                filesFragment = new FileBrowserFragment2();
                fragments.add(new ImagesFragment2());
                fragments.add(new AudioShareFragment());
                fragments.add(new VideoFilesFragment());
                fragments.add(filesFragment);
                fragments.add(new OthersFrameFragment2());
            } else {
                //if not then block all other tabs
                fragments.add(new NoPermissionFragment());
                fragments.add(new NoPermissionFragment());
                fragments.add(new NoPermissionFragment());
                fragments.add(new NoPermissionFragment());
                fragments.add(new NoPermissionFragment());
            }
        } else {
            // Before Marshmallow, storage read permission is granted at install, so the real
            // fragments are always used.
            filesFragment = new FileBrowserFragment2();
            fragments.add(new ImagesFragment2());
            fragments.add(new AudioShareFragment());
            fragments.add(new VideoFilesFragment());
            fragments.add(filesFragment);
            // Before Honeycomb the sixth tab is left out, so index 5 doesn't exist there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                fragments.add(new OthersFrameFragment2());
            }

        }


        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), fragments, this);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        viewPager = (ViewPager) findViewById(R.id.viewpager11);
        viewPager.setAdapter(pagerAdapter);
        // Runs after setAdapter so the tabs are built from the adapter's pages.
        tabLayout.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                //files fragment
                if (position == 4) {
                    // filesFragment or its adapter may not exist yet, so failures are caught and
                    // only logged.
                    if (B_Main2Activity.this.filesFragment != null) {
                        try {
                            B_Main2Activity.this.filesFragment.adapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                //refresh the active child fragment of the host tab
                else if (position == 5) {
                    try {
                        // Refreshes only the fragment currently shown in the host tab's
                        // frame_layout, and only if it implements Refreshable.
                        Fragment activeFragment = pagerAdapter.getItem(5).getChildFragmentManager().findFragmentById(R.id.frame_layout);
                        if (activeFragment != null && activeFragment instanceof Refreshable) {
                            ((Refreshable) activeFragment).refresh();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    public void on_Share(View view) {

        int allSelectedItems = selectedPackages.size() + selectedImages.size() + selectedVideos.size() + selectedFiles.size() + selectedAudios.size();
        if (allSelectedItems > 0) {

            ArrayList<Uri> uris = new ArrayList<Uri>();
            final PackageManager pm = getPackageManager();
            for (String packageName : selectedPackages) {

                try {
                    ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
                    String source = ai.sourceDir;
                    Uri uri = Uri.fromFile(new File(source));
                    uris.add(uri);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
            selectedPackages.clear();


            for (LogEntry item : selectedImages) {
                Uri uri = Uri.fromFile(new File(item.getPath()));
                uris.add(uri);
            }
            selectedImages.clear();
            for (SharedFile item : selectedAudios) {
                Uri uri = Uri.fromFile(new File(item.getPath()));
                uris.add(uri);
            }
            selectedAudios.clear();
            for (SharedFileInfo item : selectedVideos) {
                Uri uri = Uri.fromFile(new File(item.getPath()));
                uris.add(uri);
            }
            selectedVideos.clear();
            for (File item : selectedFiles) {
                Uri uri = Uri.fromFile(item);
                uris.add(uri);
            }
            selectedFiles.clear();
            //
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            // A generic type is used because one share can mix APK files, media and any other
            // files.
            intent.setType("*/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(intent, getResources().getString(R.string.share_via));
            //ensure that we have this app on the share via dialog
            Intent initialIntent = new Intent(this, WiFi_receive_share_intentActivity.class);
            initialIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            initialIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            initialIntent.setType("*/*");
            // The initial intent carries the same URI list and type as the main intent, so picking
            // this app's entry receives the same items as any other target.
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{initialIntent});
            startActivity(chooser);
            //
            this.updateShareCount();

        } else {
            Toast.makeText(this, R.string.please_seleect_one_item, Toast.LENGTH_LONG).show();
        }
    }

}
