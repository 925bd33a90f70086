/*
 * Screen for the receiving side of a Wi-Fi transfer: each resume shows the save directory,
 * registers a receiver for two broadcast actions and, when the start mode allows, starts
 * WiFi_receiving_serverService. On API 23+ checkWriteSettingsAndStart picks among automatic start,
 * manual start with a hint dialog, or a dialog asking for the modify-system-settings permission.
 * The automaticStart flag mirrors a preference that the dialogs rewrite, and
 * wifiSurfaceView.drawing is toggled together with the hotspot icon. The receiver is registered in
 * onResume and unregistered in onPause, so the two must stay paired; a sender-connected broadcast
 * closes the screen, and back press stops the server.
 */
package quavero.sendfilesandapps;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class WiFi_start_hotspotActivity extends AppCompatActivity {

    /**
     * The actions are plain concatenations, e.g. "ah.apps" + "ACTION_SENDER_CONNECTED" gives
     * "ah.appsACTION_SENDER_CONNECTED", so a broadcaster must use exactly these strings for the
     * filter in onResume to match.
     */
    final String actionPrefix="ah.apps",senderConnectedAction= actionPrefix + "ACTION_SENDER_CONNECTED",
            hotspotFailedAction= actionPrefix + "ACTION_INITIALIZING_HOT_SPOT_FAILED";
    SharedPreferences preferences;
    HotspotManager hotspotManager;
    BroadcastReceiver statusReceiver;
    /**
     * Overwritten from the preference in onCreate and onResume; it becomes false only after the
     * user picks manual start in the permission dialog.
     */
    boolean  automaticStart=true;
   Handler handler;
    /**
     * Its drawing flag is set true whenever the hotspot-on icon is shown and false with the
     * hotspot-off icon.
     */
    WiFiSurfaceView wifiSurfaceView;

    /**This method is used to show device name and password (if authentication is enabled)
     * */
    private void showDeviceInfo(){
        // Falls back to Build.MODEL when no device name has been stored.
        String message=getResources().getString(R.string.your_device_name_is)+": "+preferences.getString(getResources().getString(R.string.WIFI_DEVICE_NAME_PREF_KEY), android.os.Build.MODEL);
        // The password line is added only when authentication is enabled, which defaults to off; a
        // fixed fallback is used if no password was saved.
        if(preferences.getBoolean(getResources().getString(R.string.ENABLE_ACCESSE_POINT_AUTHENTICATION_PREF_KEY),false)){
            message+="\n"+getResources().getString(R.string.your_password_is)+": "+preferences.getString(getResources().getString(R.string.WIFI_HOTSPOT_PASSWORD_PREF_KEY),"123456789");
        }

        ((TextView)findViewById(R.id.textView6)).setText(message);
        ((LinearLayout)findViewById(R.id.info_lay_out)).setVisibility(View.VISIBLE);  // show info bar
    }

   /**this method is used to check {@link  Settings.System#canWrite(Context)}.
    * if allowed hotspot will be starting automatically.
    * it only will be called on Android Api >= 23(Marshmallow) */
    @TargetApi(Build.VERSION_CODES.M)
    private void checkWriteSettingsAndStart(){

// Three outcomes: permission granted starts automatically whatever the mode; manual mode without
// permission starts the server and checks the hotspot; automatic mode without permission shows the
// permission dialog and starts nothing.
if(!automaticStart||Settings.System.canWrite(this)){ // if automatic start is disabled or WRITE SYSTEM SETTING Permission is granted
    if(Settings.System.canWrite(this)) {
        ((ImageView) findViewById(R.id.hotspot_imageView5)).setImageDrawable(getResources().getDrawable(R.drawable.hotspot_on));
        wifiSurfaceView.drawing = true;
        showDeviceInfo();
        startService(new Intent(this, WiFi_receiving_serverService.class));
        // Storing true switches a user who was in manual mode back to automatic mode once the
        // permission has been granted.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(getResources().getString(R.string.AUTOMIC_HOTSPOT_START_PREF_KEY), true);
        editor.apply();
    }else {
        // the user starts the hotspot manually:
        startService(new Intent(WiFi_start_hotspotActivity.this, WiFi_receiving_serverService.class));
        if(!hotspotManager.isHotspotEnabled()) {  // if hotspot is not enabled
            wifiSurfaceView.drawing = false;
            ((ImageView)findViewById(R.id.hotspot_imageView5)).setImageDrawable(getResources().getDrawable(R.drawable.hotspot_off));
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.please_make_sure_that_you_have_start_hotspo);
            builder.setPositiveButton(R.string.ok,null);
            builder.setNeutralButton(R.string.wireless_settings, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try{
                        // The wireless settings screen may not exist on every device, hence the
                        // caught ActivityNotFoundException and toast.
                        startActivity(new Intent("android.settings.WIRELESS_SETTINGS"));  // direct to network settings
                    }catch(ActivityNotFoundException e){
                        Toast.makeText(WiFi_start_hotspotActivity.this,R.string.directing_to_network_setting_failed,Toast.LENGTH_LONG).show();
                    }
                }
            });
            builder.show();

        }else{
            ((ImageView)findViewById(R.id.hotspot_imageView5)).setImageDrawable(getResources().getDrawable(R.drawable.hotspot_on));
            wifiSurfaceView.drawing=true;
        }
    }
    }else{  // if app has no permission to {@link Settings.System#canWrite(Context) }

        // Both buttons leave for a settings screen; on return onResume runs again and calls this
        // method with the updated preference and permission.
        final AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setMessage(R.string.the_application_needs_modify_system_setting_premission_to);
      builder.setNeutralButton(R.string.i_will_start_wifi_hotspot_manually, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
              try {
                  // The preference is saved as false before leaving, so the next onResume reads
                  // automaticStart false and takes the manual branch instead of showing this
                  // dialog again.
                  SharedPreferences.Editor editor=preferences.edit();
                  editor.putBoolean(getResources().getString(R.string.AUTOMIC_HOTSPOT_START_PREF_KEY),false);
                  editor.apply();
                  startActivity(new Intent("android.settings.WIRELESS_SETTINGS"));
              } catch (ActivityNotFoundException e) {
                  Toast.makeText(WiFi_start_hotspotActivity.this, R.string.directing_to_network_setting_failed, Toast.LENGTH_LONG).show();
              }
          }
      });
        builder.setPositiveButton(R.string.allow, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The package: URI opens the permission page for this app rather than the general
                // list.
                intent.setData(Uri.parse("package:" + getPackageName()));
                try {
                    startActivity(intent);
                }catch(Exception e){
                    // Only ActivityNotFoundException gives a toast; any other exception from
                    // startActivity is caught without feedback.
                    if(e instanceof ActivityNotFoundException){
                        Toast.makeText(WiFi_start_hotspotActivity.this, R.string.the_application_can_not_open_modify_system_setting,Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        builder.show();
    }

    }

    public void onBackPressed(){
       try{
           // stopService is skipped while the service's static isStopping flag is set; any
           // exception is printed and the back navigation still proceeds.
           if(!WiFi_receiving_serverService.isStopping)
           stopService(new Intent(this,WiFi_receiving_serverService.class)); // stop server
       } catch(Exception e){
           e.printStackTrace();
       }
        super.onBackPressed();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wi_fi_start_hotspot);

        handler=new Handler();

        // Preferences and the surface view are fetched here because onResume, which always
        // follows, uses both.
        preferences= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        wifiSurfaceView=(WiFiSurfaceView)findViewById(R.id.wifi_surface_view);

        automaticStart=preferences.getBoolean(getResources().getString(R.string.AUTOMIC_HOTSPOT_START_PREF_KEY),true);

        hotspotManager=new HotspotManager(this);

    }
/**this method is inflating options menu. it will be only used on Api >= 23 */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
  // The menu is only inflated on API 23+, because its items concern the write-settings permission,
  // which older versions do not have.
  if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
      getMenuInflater().inflate(R.menu.start_hotspot_activity_menu, menu);
  }
        return super.onCreateOptionsMenu(menu);
    }

    /**callback for options items*/
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Items handled here return true; any other item is passed to the superclass.
        boolean result=true;
        int itemId=item.getItemId();

        if(itemId==R.id.wireless_settings_menu_id){
            try {
                startActivity(new Intent("android.settings.WIRELESS_SETTINGS"));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, R.string.directing_to_network_setting_failed, Toast.LENGTH_LONG).show();
            }
        }else if(itemId==R.id.automatic_hotspot){
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
                // When the permission is already granted this only shows a toast; the automatic
                // start itself happens in checkWriteSettingsAndStart on the next resume.
                if (Settings.System.canWrite(this)) {
                    Toast.makeText(this, R.string.automatic_hotspot_starting_is_already_enabled, Toast.LENGTH_LONG).show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.you_needs_allow_modify_system_setting_premission);
                    builder.setPositiveButton(R.string.allow, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            try {
                                startActivity(intent);
                            } catch (Exception e) {
                                if (e instanceof ActivityNotFoundException) {
                                    Toast.makeText(WiFi_start_hotspotActivity.this, R.string.the_application_can_not_open_modify_system_setting, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    });
                    builder.setNegativeButton(R.string.cancel,null);
                    builder.show();
                }
            }
        }else {
            result=super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onPause() {
        // statusReceiver is registered on every onResume, and onPause only follows a resume, so it
        // is non-null here.
        unregisterReceiver(statusReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Re-read because the dialogs may have changed the preference while the user was in a
        // settings screen.
        automaticStart=preferences.getBoolean(getResources().getString(R.string.AUTOMIC_HOTSPOT_START_PREF_KEY),true);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // keep screen on

    // show saving directory
    String wifiSavingPath=new File(Environment.getExternalStorageDirectory(),getResources().getString(R.string.wifi_receiving_directory)).getAbsolutePath();
        // When no directory was chosen, the default is the receiving folder under external
        // storage.
        String savingPath=preferences.getString(getResources().getString(R.string.APP_SAVING_DIRECTORY_PATH_PREF_KEY),wifiSavingPath);
        ((TextView)findViewById(R.id.path_textView7)).setText(getResources().getString(R.string.the_received_files_will_be_saved_to)+":\n"+savingPath);
        // create status receiver to get when the connection succeeded or the hotspot failed
        if(statusReceiver==null) {
            statusReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (action.equals(senderConnectedAction)) {
                        Toast.makeText(WiFi_start_hotspotActivity.this, R.string.connection_done, Toast.LENGTH_LONG).show();

                        // A sender connection ends this screen; the server service is not stopped
                        // here, unlike on back press.
                        finish();//close activity
                    } else if (action.equals(hotspotFailedAction)) {
                        try {
                            // The failure dialog appears only in automatic mode; in manual mode
                            // the hotspot is the user's own job.
                            if (automaticStart) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(WiFi_start_hotspotActivity.this);
                                builder.setMessage(R.string.initializing_hotspot_failed);

                                builder.setPositiveButton(R.string.wireless_settings, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        try {
                                            startActivity(new Intent("android.settings.WIRELESS_SETTINGS"));
                                        } catch (ActivityNotFoundException e) {
                                            Toast.makeText(WiFi_start_hotspotActivity.this, R.string.directing_to_network_setting_failed, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                                builder.show();
                            }
                        } catch (Exception e) {

                            // Any exception while building or showing the dialog is printed and
                            // shown as a toast instead of ending the receiver call.
                            e.printStackTrace();
                            Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
                        }
                    }

                }
            };
        }

        IntentFilter receiverFilter = new IntentFilter();
        receiverFilter.addAction(senderConnectedAction);
        receiverFilter.addAction(hotspotFailedAction);
        registerReceiver(statusReceiver, receiverFilter);

        // start hotspot depending on the Android version
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            // On API 23+ starting depends on the write-settings permission and the stored mode.
            checkWriteSettingsAndStart();
        }else{ // if android version is less than M (Marshmallow)!.
            // Below API 23 no permission check is made, so the server always starts and the device
            // info is shown.
            startService(new Intent(this, WiFi_receiving_serverService.class));  // start server
            ((ImageView)findViewById(R.id.hotspot_imageView5)).setImageDrawable(getResources().getDrawable(R.drawable.hotspot_on));
            wifiSurfaceView.drawing=true;
            showDeviceInfo();
        }
    }

    /**
     * Takes a View so it has the form of a click handler; it hides the info bar that
     * showDeviceInfo made visible.
     */
    public void on_close_info_bar(View view){
        ((LinearLayout)findViewById(R.id.info_lay_out)).setVisibility(View.GONE);
    }
}
