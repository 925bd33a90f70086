/*
 * Entry screen for Wi-Fi transfers: the send button leads to WiFi_sending_Activity and the receive
 * button to WiFi_start_hotspotActivity, on API 23 and newer only after a storage permission check.
 * Sending checks read access and receiving checks write access; each check starts the target at
 * once when granted, otherwise asks the system directly or first shows a rationale dialog, and the
 * answer returns through onRequestPermissionsResult, which picks the follow-up dialog. A denial
 * that arrives within a second of the last pause is treated as permanent, and the dialogs then
 * offer the app settings page. When receiving continues without write access, the app's external
 * files directory is stored in the default shared preferences. An interstitial ad is loaded on
 * creation and shown on back if ready.
 */
package quavero.sendfilesandapps;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;

public class WiFi_landing_Activity extends AppCompatActivity {

    // Permissions

    final int readPermissionRequestCode = 7;
    /**
     * Request codes for the read and write permission requests; onRequestPermissionsResult
     * switches on them, which compiles because final fields set to constant values are
     * compile-time constants usable as case labels.
     */
    final int writePermissionRequestCode = 17;
    /**
     * Wall-clock time of the most recent onPause in milliseconds; it stays 0 until the first
     * pause, so a result with no earlier pause never counts as a permanent denial.
     */
    long lastPauseTime = 0;


    // Ads

    InterstitialAd interstitialAd;


     /**
      * Default shared preferences, assigned in onCreate; the continue-anyway buttons write the
      * saving directory path into it.
      */
     SharedPreferences preferences;

    /**
     * Returns the absolute path of the last non-null entry of getExternalFilesDirs(null), or null
     * when the array is null or holds only nulls; with two directories listed, the second one
     * wins. Needs API 19, and both callers are reached only on API 19 and above.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private String getExternalStoragePath(){
        File[] fileList= getExternalFilesDirs(null);
        String path=null;
        if (fileList!=null){
            for (File file :
                    fileList) {
                if (file!=null){
                    path=file.getAbsolutePath();
                }
            }
        }
        return path;

    }
    private void showReadPermissionDialog(boolean permanentlyDenied){

        // Permanent denial: the system will not prompt again, so the dialog offers the app details
        // page in Settings, cancel, or opening the sending screen without the permission.
        if (permanentlyDenied){

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setNeutralButton(R.string.continue_any_way, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(WiFi_landing_Activity.this,WiFi_sending_Activity.class);
                    startActivity(intent);
                }
            });
            builder.setMessage(getResources().getString(R.string.the_app_need_storage_permission_go_settings));

            builder.setNegativeButton(R.string.cancel,null);
            builder.setPositiveButton(R.string.go_to_app_setting, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The package: URI selects this app's own details page rather than the general
                    // settings list.
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:" +getPackageName()));
                    startActivity(intent);
                }
            });
            builder.show();
        }else{


            // Ordinary denial: OK only closes the dialog, leaving the user on this screen to tap
            // send again, while continue opens the sending screen anyway.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.the_application_need_storage_permission_because));

            builder.setPositiveButton(R.string.ok,null);
            builder.setNeutralButton(R.string.continue_any_way, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(WiFi_landing_Activity.this,WiFi_sending_Activity.class);
                    startActivity(intent);
                }
            });

            builder.show();
        }

    }





    /**
     * Opens WiFi_sending_Activity straight away when read access is held; otherwise it shows a
     * rationale dialog when the system says one is due (after an earlier denial) or requests the
     * permission directly, and the answer arrives in onRequestPermissionsResult under
     * readPermissionRequestCode.
     */
    private void checkReadStoragePermission(){
        int hasPermission =  ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);

        if (hasPermission ==PackageManager.PERMISSION_GRANTED){
            // start activity
            Intent intent = new Intent(this,WiFi_sending_Activity.class);
            startActivity(intent);



        }else{

            // show permission request




            if(ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.READ_EXTERNAL_STORAGE)){
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getResources().getString(R.string.the_application_need_storage_permission_because));


                builder.setPositiveButton(R.string.allow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Asking again from the rationale dialog routes through the same result
                        // handler as a direct request.
                        ActivityCompat.requestPermissions(WiFi_landing_Activity.this,new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},readPermissionRequestCode);
                    }
                });
                builder.setNeutralButton(R.string.continue_any_way, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(WiFi_landing_Activity.this,WiFi_sending_Activity.class);
                        startActivity(intent);
                    }
                });
                builder.show();
            }else {
                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},readPermissionRequestCode);
            }

        }


    }
    /**
     * Called after write access was refused. With an external files directory, both variants offer
     * to continue by saving into that directory; without one, a permanent denial offers only
     * Settings or cancel and an ordinary denial just shows a toast, so the hotspot screen cannot
     * be reached from here.
     */
    private void showWritePermissionDialog(boolean permanentlyDenied){
        // Captured by the anonymous listeners below, so it must stay effectively final.
        String storagePath= getExternalStoragePath();
        if(storagePath !=null){
            if (permanentlyDenied){

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // The fallback directory is appended to the message so the user sees where files
                // would be saved if they continue.
                builder.setMessage(getResources().getString(R.string.the_app_need_write_storage_permission_go_settings) +storagePath);

                builder.setNegativeButton(R.string.cancel,null);
                builder.setPositiveButton(R.string.go_to_app_setting, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.parse("package:" +getPackageName()));
                        startActivity(intent);
                    }
                });
                builder.setNeutralButton(R.string.continue_any_way, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stores the fallback directory under the saving-path key before the
                        // hotspot screen starts, so the path is already saved when that screen
                        // opens.
                        SharedPreferences.Editor editor=preferences.edit();
                        editor.putString(getResources().getString(R.string.APP_SAVING_DIRECTORY_PATH_PREF_KEY),storagePath);
                        editor.apply();

                        Intent intent = new Intent(WiFi_landing_Activity.this,WiFi_start_hotspotActivity.class);
                        startActivity(intent);
                    }
                });
                builder.show();
            }else{


                String message =getResources().getString(R.string.the_application_need_write_storage_permission_because)+storagePath;

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(message);
                builder.setPositiveButton(R.string.ok,null);
                builder.setNeutralButton(R.string.continue_any_way, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences.Editor editor=preferences.edit();
                        editor.putString(getResources().getString(R.string.APP_SAVING_DIRECTORY_PATH_PREF_KEY),storagePath);
                        editor.apply();

                        Intent intent = new Intent(WiFi_landing_Activity.this,WiFi_start_hotspotActivity.class);
                        startActivity(intent);
                    }
                });

                builder.show();
            }
        }else {
            // No external files directory exists here, so continuing without the permission is not
            // offered at all.
            if (permanentlyDenied) {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getResources().getString(R.string.the_app_need_write_storage_permission_go_settings_only));

                builder.setNegativeButton(R.string.cancel, null);
                builder.setPositiveButton(R.string.go_to_app_setting, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivity(intent);
                    }
                });
                builder.show();
            } else {

                Toast.makeText(this, R.string.permission_denied, Toast.LENGTH_LONG).show();
            }

        }
    }
    /**
     * Works like checkReadStoragePermission for write access, adding the external-files fallback;
     * requests return under writePermissionRequestCode.
     */
    private void checkWriteStoragePermission(){
        /*
        On API 19 and higher ask for write permission; if the user continues
        without it, the app's own external files directory is saved in the
        shared preferences and used when receiving.
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){

            // Looked up before the permission check because the rationale branch chooses its
            // dialog by whether this is null.
            String externalPath = getExternalStoragePath();



            int hasPermission =  ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (hasPermission ==PackageManager.PERMISSION_GRANTED){

                Intent intent = new Intent(this,WiFi_start_hotspotActivity.class);
                startActivity(intent);



            }else{


                if(ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                    if (externalPath==null ){
                        // permission was denied before and there is no external files directory,
                        // so the only option is to ask for permission again


                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage(getResources().getString(R.string.the_application_need_write_storage_permission_rational));


                        builder.setPositiveButton(R.string.allow, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(WiFi_landing_Activity.this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},writePermissionRequestCode);
                            }
                        });
                        builder.setNegativeButton(R.string.cancel,null);

                        builder.show();
                    }else {
                        // permission was denied before but an external files directory exists,
                        // so offer to continue and save into it

                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        // The path goes on its own line after the explanation so the user sees the
                        // fallback location before choosing.
                        String message = getResources().getString(R.string.the_application_need_write_storage_permission_because)+"\n"+externalPath;
                        builder.setNeutralButton(R.string.continue_any_way, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SharedPreferences.Editor editor=preferences.edit();
                                editor.putString(getResources().getString(R.string.APP_SAVING_DIRECTORY_PATH_PREF_KEY),externalPath);
                                editor.apply();

                                Intent intent = new Intent(WiFi_landing_Activity.this,WiFi_start_hotspotActivity.class);
                                startActivity(intent);
                            }
                        });
                        builder.setMessage(message);
                        builder.setPositiveButton(R.string.allow, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(WiFi_landing_Activity.this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},writePermissionRequestCode);
                            }
                        });
                        builder.show();

                    }

                }else {

                    // First request, or the system reports no rationale is due: ask directly and
                    // let onRequestPermissionsResult decide what to show on denial.
                    ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},writePermissionRequestCode);
                }


            }
        }else {
            // below API 19 no write permission check is done here
            Intent intent = new Intent(this,WiFi_start_hotspotActivity.class);
            startActivity(intent);
        }




    }


    private void loadInterstitialAd(){
        AdRequest request = new AdRequest.Builder().build();

        interstitialAd.loadAd(request);

    }
    /**
     * Shows the ad only if loading has finished, so a back press before the ad is ready simply
     * skips it.
     */
    private void showInterstitialAd(){
        if (interstitialAd.isLoaded()){
            interstitialAd.show();
        }
    }
    @Override
    public void onBackPressed() {
        // The ad is shown before the normal back handling finishes the activity.
        showInterstitialAd();
        super.onBackPressed();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wi_fi_landing);

        setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
        //noinspection ConstantConditions
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The ad object is created and loading starts here, so it has the whole visit to this
        // screen to load before a back press.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        loadInterstitialAd();



        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());


        // The info text is replaced on API 23 and newer, the same versions on which on_send and
        // on_receive run runtime permission checks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            TextView infoTextView= (TextView)findViewById(R.id.info_textView12);
            infoTextView.setText(R.string.wifi_landing_activity_info_m);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.wifi_langing_activity_menu,menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each known item opens its screen and then still falls through to the superclass call
        // below; any other id, such as the home button enabled in onCreate, is left entirely to
        // the superclass.
        switch (item.getItemId()){

            case R.id.sending_log:
                Intent intent= new Intent(this,WiFi_send_logActivity.class);
                startActivity(intent);

                break;
            case R.id.share_and_backup:
                startActivity(new Intent(this, B_Main2Activity.class));
                break;
            case R.id.app_settings:
                startActivity(new Intent(this, AppSettingsActivity.class));
                break;
            case R.id.terms:
                startActivity(new Intent(this, display_termsActivity.class));
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Recorded on every pause, including the one caused by the system permission dialog, and
        // compared in onRequestPermissionsResult.
        lastPauseTime = System.currentTimeMillis();
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Example: a pause at 10000 ms and a result at 10400 ms give 400 < 1000, so a denial
        // counts as permanent; a result at 12000 ms gives 2000 and counts as ordinary. The flag
        // only matters when access was refused.
        boolean permanentlyDenied = false;
        if (System.currentTimeMillis() - lastPauseTime < 1000){

            permanentlyDenied= true;
        }
        switch (requestCode){


            case readPermissionRequestCode:
                // Only one permission is requested per code, so index 0 holds its result; an empty
                // array, as on an interrupted request, is handled as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(this, WiFi_sending_Activity.class);
                    startActivity(intent);
                } else {
                    showReadPermissionDialog(permanentlyDenied);

                }

                break;
            case writePermissionRequestCode:
                // A granted write permission opens the hotspot screen without storing a fallback
                // path.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(this, WiFi_start_hotspotActivity.class);
                    startActivity(intent);
                } else {


                    showWritePermissionDialog(permanentlyDenied);
                }


                break;
            default:
                // Codes not issued by this activity go to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        }
    }




    public void on_receive(View view) {

        // A receiving service already flagged as running blocks a new receive; the warning lets
        // the user keep it or stop it with stopService, after which receive must be tapped again
        // to continue.
        if (WiFi_receiving_serverService.isRunning){

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.wairning));
            builder.setMessage(Html.fromHtml(getResources().getString(R.string.there_is_an_active_teceiving_process)+"\n <font color=\"#ff0000\">"+getResources().getString(R.string.if_you_want_to_stop_receiving_operation)+"</font>"));
            builder.setPositiveButton(R.string.cancel,null);
            // Cancel sits on the positive button and the force-stop action on the negative one.
            builder.setNegativeButton(R.string.force_stop, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent receivingService=new Intent(WiFi_landing_Activity.this,WiFi_receiving_serverService.class);
                    stopService(receivingService);
                }
            });
            builder.show();

        }else {
            // Runtime permissions only exist from API 23, so older versions open the hotspot
            // screen directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                checkWriteStoragePermission();
            }else {
                Intent intent = new Intent(this,WiFi_start_hotspotActivity.class);
                startActivity(intent);
            }
        }

    }

    /**
     * Same split as on_receive: API 23 and newer go through the read permission check, older
     * versions open the sending screen directly.
     */
    public void on_send(View view) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            checkReadStoragePermission();

        }else {
            Intent intent = new Intent(this,WiFi_sending_Activity.class);
            startActivity(intent);
        }

    }
}
