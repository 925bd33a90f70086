/*
 * Shows a screen that starts WiFi_send_zip_to_browser_serverService and tells the user which
 * hotspot name, optional password and browser address a friend should use to download the selected
 * items as one zip. When any of three sending services reports it is running, the screen only
 * shows a blocking dialog and finishes. Below Android M the service starts and the text is built
 * in onCreate. From M on, onResume does both, but only once the app may write system settings;
 * until then a dialog sends the user to that settings page. Back offers to stop a running service
 * or leave it working in the background.
 */
package quavero.sendfilesandapps;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

public class WiFi_send_to_browserActivity extends AppCompatActivity {
    /**
     * Broadcast action that connectReceiver listens for; the filter is registered in onResume and
     * removed in onPause, so these broadcasts are seen only while the activity is in the
     * foreground.
     */
    final String connectAction ="BROWSER_CONNECT_TO_ZIP_SERVER_ACTION";
    BroadcastReceiver connectReceiver;
    /**
     * Written from the receiver's onReceive; volatile so a read on another thread sees the update.
     */
    volatile boolean connected =false;
    /**
     * Guards the start in onResume, which on Android M and later runs on every return to the
     * screen, including coming back from the settings page, so the service is started once per
     * activity instance.
     */
    boolean serviceStarted =false;
    /**
     * True when onCreate found another sending service running; onResume then skips the permission
     * check and the service start, so the blocking dialog is the only thing shown.
     */
    boolean activeServerBlocked = false;
    @Override
    public void onBackPressed() {
        // Reads the service's static flag, which is set at the start of its onCreate and cleared
        // near the end of its onDestroy; when it is false, back behaves normally.
        if (WiFi_send_zip_to_browser_serverService.running)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.warning);
            builder.setMessage(R.string.do_you_want_to_stop_sending);
            builder.setNegativeButton(R.string.cancel_sending, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Stopping the service runs its onDestroy, which closes the sockets and
                    // restores the earlier hotspot configuration.
                    stopService(new Intent(WiFi_send_to_browserActivity.this,WiFi_send_zip_to_browser_serverService.class));
                    WiFi_send_to_browserActivity.this.finish();
                }
            });
            builder.setPositiveButton(R.string.continue_in_back_ground, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only the activity closes; the foreground service keeps serving the zip.
                    WiFi_send_to_browserActivity.this.finish();
                }
            });
            builder.show();
        } else
            super.onBackPressed();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wi_fi_send_to_browser);
        // Created here but registered only in onResume, which always follows onCreate, so the
        // unregister in onPause always has a registered receiver to remove.
        connectReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                connected = true;
            }
        };
        // Any of the three static flags blocks this screen; setCancelable(false) leaves the OK
        // button, which finishes the activity, as the only way out.
        if (WiFi_Send_files_to_browser_html_Service.isRunning || WiFi_send_zip_to_browser_serverService.running ||
                WiFi_Send_ONE_fileViaShareUriService.isRunning)
        {
            AlertDialog.Builder builder =new AlertDialog.Builder(this );
            builder.setMessage(R.string.there_is_an_active_sending_html_server_process);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    WiFi_send_to_browserActivity.this.finish();
                }
            });
            builder.show();
            activeServerBlocked =true;
        }else {
            // Keeps the display on while the instructions are shown; onResume adds the same flag
            // again on each return.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Before Android M no write-settings permission is checked, so the service starts and
            // the text is built right away; on M and later onResume does both after
            // Settings.System.canWrite passes.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                startService(new Intent(this, WiFi_send_zip_to_browser_serverService.class));

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                TextView textView = (TextView) findViewById(R.id.textView);
                SpannableStringBuilder hotspotInfo = new SpannableStringBuilder(getResources().getString(R.string._ask_your_friend_to_connect_to_your_wifi_hotspot)).append("\n");

                // The device name falls back to Build.MODEL when the preference is unset, the same
                // fallback the service uses for the hotspot SSID, so the name shown matches the
                // network that is set up.
                String hotspotName = getResources().getString(R.string.your_device_hotspot_is) + ": " + preferences.getString(getResources().getString(R.string.WIFI_DEVICE_NAME_PREF_KEY), Build.MODEL) + "\n";
                String hotspotPassword = "";
                int highlightStart, addressStart;
                // highlightStart marks where the name line begins, after the intro and its
                // newline; the spans below run from here to the current end, so they cover the
                // name line and, when authentication is on, the password line too. Example: a
                // 40-character intro plus the newline gives highlightStart 41.
                highlightStart = hotspotInfo.length();
                hotspotInfo.append(hotspotName);
                if (preferences.getBoolean(getResources().getString(R.string.ENABLE_ACCESSE_POINT_AUTHENTICATION_PREF_KEY), false)) {
                    // The fallback is the same literal that the service's createSecureConfig uses,
                    // so the password shown matches the hotspot's when none has been saved.
                    hotspotPassword = preferences.getString(getResources().getString(R.string.WIFI_HOTSPOT_PASSWORD_PREF_KEY), "123456789");
                    hotspotInfo.append(getResources().getString(R.string.your_password_is) + ": " + hotspotPassword + "\n");

                }
                hotspotInfo.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), highlightStart, hotspotInfo.length(), 0);
                hotspotInfo.setSpan(new RelativeSizeSpan(1.1f), highlightStart, hotspotInfo.length(), 0);
                hotspotInfo.append(getResources().getString(R.string.after_connection_ask_your_friend_to_write_the_address));
                hotspotInfo.append("\n");
                // Taken after the instruction line's newline, so only the URL gets the bold
                // italic, 1.1 times larger style.
                addressStart = hotspotInfo.length();
                // The port in this literal must stay equal to the service's port field, or the
                // address shown will not reach the server.
                hotspotInfo.append("http://").append("192.168.43.1").append(":" + "8777");
                hotspotInfo.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), addressStart, hotspotInfo.length(), 0);
                hotspotInfo.setSpan(new RelativeSizeSpan(1.1f), addressStart, hotspotInfo.length(), 0);
                hotspotInfo.append("\n").append(getResources().getString(R.string.the_selected_items_will_be_sent_as_zip));
                textView.setText(hotspotInfo);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume.
        unregisterReceiver(connectReceiver);
    }

    @Override
    protected void onResume() {
        // Set on every resume, including after the blocked path in onCreate, which skips its own
        // addFlags call.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onResume();
        registerReceiver(connectReceiver, new IntentFilter(connectAction));
        // Below Android M onResume only registers the receiver, because onCreate has already
        // started the service and built the text.
        if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.M) {
            if (!activeServerBlocked) {
                // On Android M and later the user must grant writing system settings; each resume
                // checks it again, so returning from the settings page after granting leads
                // straight into this branch.
                if (Settings.System.canWrite(this)) {

                    if (!serviceStarted) {
                        startService(new Intent(this, WiFi_send_zip_to_browser_serverService.class));
                        serviceStarted = true;
                    }
                    // Same text that onCreate builds on older versions; it is rebuilt on each
                    // resume, so preference changes made in the meantime show up.
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    TextView textView = (TextView) findViewById(R.id.textView);
                    SpannableStringBuilder hotspotInfo = new SpannableStringBuilder(getResources().getString(R.string._ask_your_friend_to_connect_to_your_wifi_hotspot)).append("\n");
                    String hotspotName = getResources().getString(R.string.your_device_hotspot_is) + ": " + preferences.getString(getResources().getString(R.string.WIFI_DEVICE_NAME_PREF_KEY), Build.MODEL) + "\n";
                    String hotspotPassword = "";
                    int highlightStart, addressStart;
                    highlightStart = hotspotInfo.length();
                    hotspotInfo.append(hotspotName);
                    if (preferences.getBoolean(getResources().getString(R.string.ENABLE_ACCESSE_POINT_AUTHENTICATION_PREF_KEY), false)) {
                        hotspotPassword = preferences.getString(getResources().getString(R.string.WIFI_HOTSPOT_PASSWORD_PREF_KEY), "123456789");
                        hotspotInfo.append(getResources().getString(R.string.your_password_is) + ": " + hotspotPassword + "\n");

                    }
                    hotspotInfo.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), highlightStart, hotspotInfo.length(), 0);
                    hotspotInfo.setSpan(new RelativeSizeSpan(1.1f), highlightStart, hotspotInfo.length(), 0);
                    hotspotInfo.append(getResources().getString(R.string.after_connection_ask_your_friend_to_write_the_address));
                    hotspotInfo.append("\n");
                    addressStart = hotspotInfo.length();
                    hotspotInfo.append("http://").append("192.168.43.1").append(":" + "8777");
                    hotspotInfo.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), addressStart, hotspotInfo.length(), 0);
                    hotspotInfo.setSpan(new RelativeSizeSpan(1.1f), addressStart, hotspotInfo.length(), 0);
                    hotspotInfo.append("\n").append(getResources().getString(R.string.the_selected_items_will_be_sent_as_zip));
                    textView.setText(hotspotInfo);
                } else {
                    // Shown on each resume while permission is missing; Allow opens the system
                    // page for this package and Cancel finishes the activity.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.you_needs_allow_modify_system_setting_premission);
                    builder.setPositiveButton(R.string.allow, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            // Every exception is caught; only ActivityNotFoundException, thrown
                            // when no activity handles the settings intent, gets a toast, and any
                            // other exception is dropped.
                            try {
                                startActivity(intent);
                            } catch (Exception e) {
                                if (e instanceof ActivityNotFoundException)
                                    Toast.makeText(WiFi_send_to_browserActivity.this, R.string.the_application_can_not_open_modify_system_setting, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            WiFi_send_to_browserActivity.this.finish();
                        }
                    });
                    builder.show();
                }
            }
        }
    }
}
