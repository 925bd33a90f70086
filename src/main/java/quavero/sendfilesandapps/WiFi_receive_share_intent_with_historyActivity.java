/*
 * Completes a share forwarded by WiFi_receive_share_intentActivity, whose EXTRA_STREAM is always
 * an ArrayList of Uris. It asks for READ_EXTERNAL_STORAGE at runtime and for the write-settings
 * permission, then starts WiFi_Send_files_to_browser_html_Service with the intent's extras.
 * onCreate only prepares views and fields, and sets serverBusy when a send service is already
 * running. onResume does the checks and the start on every API level, and
 * onRequestPermissionsResult continues after the storage prompt is answered. Both share
 * serviceStarted, so at most one start happens per activity instance. The connection instructions
 * appear once write-settings is granted.
 */
package quavero.sendfilesandapps;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

/**
 * This activity used As Helper Activity for WiFi_receive_share_intentActivity Class
 */
public class WiFi_receive_share_intent_with_historyActivity extends AppCompatActivity {

    /**
     * Holds the forwarded intent; its EXTRA_STREAM is the Uri list for both single and multiple
     * shares, so only getParcelableArrayListExtra is needed.
     */
    Intent receivedIntent;
    SharedPreferences prefs;
    HotspotManager hotspotManager;
    /**
     * serviceStarted is set by whichever of onResume or onRequestPermissionsResult starts the
     * service first, and both check it. serverBusy from onCreate blocks both.
     */
    boolean serviceStarted = false, serverBusy = false;
    /**
     * Passed to requestPermissions. The switch in onRequestPermissionsResult matches the literal
     * 57 because its parameter of the same name hides this field, so the two values must be
     * changed together.
     */
    final int requestCode = 57;

    @Override
    public void onBackPressed() {
        // Same back behaviour as the main activity: a stop-or-continue choice only while one of
        // the two checked services runs.
        if (WiFi_Send_files_to_browser_html_Service.isRunning || WiFi_Send_ONE_fileViaShareUriService.isRunning) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.warning);
            builder.setMessage(R.string.do_you_want_to_stop_sending);
            builder.setNegativeButton(R.string.stop_service, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Stop service
                    Intent stopIntent = new Intent(WiFi_receive_share_intent_with_historyActivity.this, WiFi_Send_ONE_fileViaShareUriService.class);
                    // Both services are stopped whichever one is active.
                    stopService(stopIntent);
                    Intent stopIntent2 = new Intent(WiFi_receive_share_intent_with_historyActivity.this, WiFi_Send_files_to_browser_html_Service.class);
                    stopService(stopIntent2);
                    WiFi_receive_share_intent_with_historyActivity.this.finish();
                }
            });
            builder.setPositiveButton(R.string.continue_in_back_ground, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    WiFi_receive_share_intent_with_historyActivity.this.finish();
                }
            });
            builder.show();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Nothing is started here; all share handling waits for onResume, which always follows
     * onCreate.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wi_fi_receive_share_intent);
        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        hotspotManager = new HotspotManager(WiFi_receive_share_intent_with_historyActivity.this);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        receivedIntent = getIntent();
        // prevent screen from being turned off
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // check for active server
        if (WiFi_Send_files_to_browser_html_Service.isRunning || WiFi_send_zip_to_browser_serverService.running
                || WiFi_Send_ONE_fileViaShareUriService.isRunning) {
                // The same three-flag busy check as the main activity, with a dialog that cannot
                // be cancelled and ends in finish.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.there_is_an_active_sending_html_server_process);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        WiFi_receive_share_intent_with_historyActivity.this.finish();
                    }
                });
                builder.show();
                //stop any thing else
                serverBusy = true;
                // serverBusy makes both onResume and the permission callback skip their work.
                return;
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the storage request this class makes is handled; other codes go to the default
        // implementation.
        switch (requestCode) {
            // The case label must equal the requestCode field, which is passed when asking for
            // storage access.
            case 57: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !serverBusy) {

                        // check write setting permission
                        if (!Settings.System.canWrite(this)) {

                            // Storage is now granted but write-settings is not, so this shows the
                            // same prompt as onResume and does not start the service. After the
                            // user returns from settings, onResume starts it.
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setMessage(R.string.you_needs_allow_modify_system_setting_premission);
                            builder.setPositiveButton(R.string.allow, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent myIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    myIntent.setData(Uri.parse("package:" + getPackageName()));
                                    try {
                                        startActivity(myIntent);
                                    } catch (Exception exc) {
                                        if (exc instanceof ActivityNotFoundException) {
                                            Toast.makeText(WiFi_receive_share_intent_with_historyActivity.this, R.string.the_application_can_not_open_modify_system_setting, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            });
                            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    WiFi_receive_share_intent_with_historyActivity.this.finish();
                                }
                            });
                            builder.show();
                            // Returning here leaves serviceStarted false, so a later onResume can
                            // still start the service.
                            return;

                        } else {

                            // run service
                            if (receivedIntent.getParcelableArrayListExtra(Intent.EXTRA_STREAM) != null && !serviceStarted) {
                                Intent sendIntent = new Intent(WiFi_receive_share_intent_with_historyActivity.this, WiFi_Send_files_to_browser_html_Service.class);
                                // All extras are copied, so the service gets the same EXTRA_STREAM
                                // list the main activity forwarded.
                                sendIntent.putExtras(receivedIntent);
                                startService(sendIntent);
                                serviceStarted = true;
                            }

                        }
                    }

                } else {

                    // do nothing and finish the activity
                    Toast.makeText(WiFi_receive_share_intent_with_historyActivity.this, R.string.permission_denied, Toast.LENGTH_LONG).show();
                    // A denied or cancelled request (empty results) ends the activity after the
                    // toast, and no service is started.
                    finish();
                }
                return;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // api 23 and above needs runtime permissions and below 23 both are granted at install,
        // so the work is done here for every version
        if (!serverBusy) {
            // Below API 23 both permissions are treated as granted. For example, on API 22 the
            // service starts straight away, no prompt appears, and the message is shown.
            int readStoragePermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? PackageManager.PERMISSION_GRANTED
                    : ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            // Short-circuiting skips canWrite on versions where the call does not exist.
            boolean canWriteSetting = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);

            // run service if permission granted
            if (canWriteSetting && readStoragePermission == PackageManager.PERMISSION_GRANTED) {

                // run service
                if (receivedIntent.getParcelableArrayListExtra(Intent.EXTRA_STREAM) != null && !serviceStarted) {
                    Intent sendIntent = new Intent(WiFi_receive_share_intent_with_historyActivity.this, WiFi_Send_files_to_browser_html_Service.class);
                    sendIntent.putExtras(receivedIntent);
                    startService(sendIntent);
                    serviceStarted = true;
                }
            }

            // request for storage permission
            if (readStoragePermission != PackageManager.PERMISSION_GRANTED) {

                // when the permission is allowed or denied onRequestPermissionsResult will handle it
                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    // Show an explanation to the user, then request the permission again.
                    AlertDialog.Builder myBuilder = new AlertDialog.Builder(WiFi_receive_share_intent_with_historyActivity.this);
                    myBuilder.setMessage(getResources().getString(R.string.the_application_need_storage_permission_because_for_receive_share_intent));

                    myBuilder.setPositiveButton(R.string.allow, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Inside the listener, requestCode refers to the field, so this
                            // request matches the case in onRequestPermissionsResult.
                            ActivityCompat.requestPermissions(WiFi_receive_share_intent_with_historyActivity.this,
                                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                    requestCode);
                        }
                    });

                    myBuilder.show();


                } else {

                    // No explanation needed, we can request the permission.
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            requestCode);

                }

            }

            // check write setting permission
            if (!canWriteSetting) {

                // Allow opens the write-settings screen for this package, and Cancel finishes the
                // activity. Returning from settings triggers onResume and a fresh check.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.you_needs_allow_modify_system_setting_premission);
                builder.setPositiveButton(R.string.allow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent myIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        myIntent.setData(Uri.parse("package:" + getPackageName()));
                        try {
                            // If no activity can show that screen, only a toast appears and the
                            // activity stays open.
                            startActivity(myIntent);
                        } catch (Exception exc) {
                            if (exc instanceof ActivityNotFoundException) {
                                Toast.makeText(WiFi_receive_share_intent_with_historyActivity.this, R.string.the_application_can_not_open_modify_system_setting, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        WiFi_receive_share_intent_with_historyActivity.this.finish();
                    }
                });
                builder.show();
                // Returning keeps the connection message hidden until write-settings is granted.
                return;
            } else {

                // Shown whenever write-settings is granted, including while a storage request is
                // still waiting for an answer.
                final TextView textViewMessage = (TextView) findViewById(R.id.textView);
                SpannableStringBuilder finalMessage = new SpannableStringBuilder(getResources().getString(R.string._ask_your_friend_to_connect_to_your_wifi_hotspot)).append("\n");
                // device name
                SpannableStringBuilder deviceName = new SpannableStringBuilder(getResources().getString(R.string.your_device_hotspot_is)).append(": ")
                        .append(prefs.getString(getResources().getString(R.string.WIFI_DEVICE_NAME_PREF_KEY), Build.MODEL)).append("\n");
                // Marks where the emphasised block of device name and optional password begins,
                // right after the intro line and its newline.
                int start = finalMessage.length();
                finalMessage.append(deviceName);

                // The password line appears only when the authentication preference is on;
                // otherwise only the name is emphasised.
                if (prefs.getBoolean(getResources().getString(R.string.ENABLE_ACCESSE_POINT_AUTHENTICATION_PREF_KEY), false)) {
                    SpannableStringBuilder passwordLine = new SpannableStringBuilder(
                            getResources().getString(R.string.your_password_is) + ": " + prefs.getString(getResources().getString(R.string.WIFI_HOTSPOT_PASSWORD_PREF_KEY), "123456789"))
                            .append("\n");
                    finalMessage.append(passwordLine);
                }

                finalMessage.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), start, finalMessage.length(), 0);
                finalMessage.setSpan(new RelativeSizeSpan(1.1f), start, finalMessage.length(), 0);

                SpannableStringBuilder last = new SpannableStringBuilder(getResources().getString(R.string.after_connection_ask_your_friend_to_write_the_address));
                finalMessage.append(last).append("\n");
                // Moving start to the current end limits the second pair of spans to the URL
                // appended next.
                start = finalMessage.length();
                finalMessage.append("http://").append("192.168.43.1").append(":8777");
                finalMessage.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), start, finalMessage.length(), 0);
                finalMessage.setSpan(new RelativeSizeSpan(1.1f), start, finalMessage.length(), 0);
                textViewMessage.setText(finalMessage);
            }
        }
    }

}
