/*
 * Takes an ACTION_SEND or ACTION_SEND_MULTIPLE share, passes its EXTRA_STREAM Uris to
 * WiFi_Send_files_to_browser_html_Service, and shows the user how a second device can connect and
 * open the page. Below API 23 all of this happens in onCreate. On API 23 and above, onResume
 * checks the storage read permission and the write-settings permission each time it runs. It
 * starts the service when both are granted, forwards the share to
 * WiFi_receive_share_intent_with_historyActivity when storage access is missing, or asks the user
 * to open the write-settings screen. serverBusy, set in onCreate when a send service is already
 * running, makes onResume skip its work, and serviceStarted stops a second start on later resumes.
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
 * This activity used As intent filter to receive files and start file sharing web server
 */
public class WiFi_receive_share_intentActivity extends AppCompatActivity {

    /**
     * The share intent that launched the activity, kept so onResume can read its action, type and
     * extras again on every resume.
     */
    Intent receivedIntent;
    /**
     * Default preferences, read for the hotspot device name, whether access-point authentication
     * is on, and the password printed in the message.
     */
    SharedPreferences prefs;
    HotspotManager hotspotManager;
    /**
     * Copied once from the launching intent in onCreate; a null intentType marks the share
     * unsupported on both the pre-M and the M+ path.
     */
    String action, intentType;
    /**
     * Set when the intent has no type or no EXTRA_STREAM; it decides whether the "files only"
     * dialog or the connection message is shown.
     */
    boolean shareUnsupported = false;
    /**
     * onResume runs on every return to the activity, for example back from the settings screen, so
     * serviceStarted keeps the service from being started twice. serverBusy is set only in
     * onCreate and makes onResume do nothing.
     */
    boolean serviceStarted = false, serverBusy = false;
    final int requestCode = 57;

    /**
     * Back asks for a choice only while one of the two checked send services reports running;
     * otherwise the default back handling closes the activity.
     */
    @Override
    public void onBackPressed() {
        if (WiFi_Send_files_to_browser_html_Service.isRunning || WiFi_Send_ONE_fileViaShareUriService.isRunning) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.warning);
            builder.setMessage(R.string.do_you_want_to_stop_sending);
            builder.setNegativeButton(R.string.stop_service, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Stop service
                    Intent stopIntent = new Intent(WiFi_receive_share_intentActivity.this, WiFi_Send_ONE_fileViaShareUriService.class);
                    // Both services are stopped whichever one is running; stopService on a service
                    // that is not running has no effect.
                    stopService(stopIntent);
                    Intent stopIntent2 = new Intent(WiFi_receive_share_intentActivity.this, WiFi_Send_files_to_browser_html_Service.class);
                    stopService(stopIntent2);
                    WiFi_receive_share_intentActivity.this.finish();
                }
            });
            // Finishing without stopping anything leaves the running service serving after the
            // activity closes.
            builder.setPositiveButton(R.string.continue_in_back_ground, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    WiFi_receive_share_intentActivity.this.finish();
                }
            });
            builder.show();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Sets up the layout, ad banner, preferences and intent fields first, because both the busy
     * check and onResume depend on them. Then it either refuses the share because a server is
     * active or, below API 23, handles it at once.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wi_fi_receive_share_intent);
        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        hotspotManager = new HotspotManager(WiFi_receive_share_intentActivity.this);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        receivedIntent = getIntent();
        action = receivedIntent.getAction();
        intentType = receivedIntent.getType();
        // prevent screen from being turned off
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // check for active server
        if (WiFi_Send_files_to_browser_html_Service.isRunning || WiFi_send_zip_to_browser_serverService.running
                || WiFi_Send_ONE_fileViaShareUriService.isRunning) {
                // Any of the three static running flags means a server is already active. The
                // dialog cannot be cancelled, so OK, which finishes the activity, is the only way
                // out.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.there_is_an_active_sending_html_server_process);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        WiFi_receive_share_intentActivity.this.finish();
                    }
                });
                builder.show();
                //stop any thing else
                serverBusy = true;
                // onResume runs right after onCreate even after this return; serverBusy, set just
                // above, is what keeps it from starting a second server.
                return;
        }

        // run service api < 23
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

            // Below API 23 both permissions are granted at install time, so nothing needs to be
            // checked before starting the service. A share with no MIME type is rejected before
            // its extras are read.
            if (intentType != null) {

                if (action.equals(Intent.ACTION_SEND)) {
                    // The single Uri is wrapped in a one-element list so the service reads
                    // EXTRA_STREAM as an ArrayList for both kinds of share.
                    final Uri receivedUri = receivedIntent.getParcelableExtra(Intent.EXTRA_STREAM);
                    if (receivedUri != null) {
                        ArrayList<Uri> uris = new ArrayList<Uri>();
                        uris.add(receivedUri);
                        Intent sendIntent = new Intent(WiFi_receive_share_intentActivity.this, WiFi_Send_files_to_browser_html_Service.class);
                        sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                        startService(sendIntent);
                    } else {
                        shareUnsupported = true;
                    }
                } else if (action.equals(Intent.ACTION_SEND_MULTIPLE) ) {
                    // Receiving multi Uris
                    final ArrayList<Uri> receivedUris = receivedIntent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    // For a multiple share, EXTRA_STREAM is already an ArrayList, so all the
                    // intent's extras are copied unchanged into the service intent.
                    if (receivedUris != null) {
                        Intent sendIntent = new Intent(WiFi_receive_share_intentActivity.this, WiFi_Send_files_to_browser_html_Service.class);
                        sendIntent.putExtras(receivedIntent);
                        startService(sendIntent);
                    } else {
                        shareUnsupported = true;
                    }
                }

            } else {
                shareUnsupported = true;
            }
            // build alert dialog
            if(shareUnsupported){
                    // Cannot be cancelled, so the share ends only through OK, which finishes the
                    // activity.
                    AlertDialog.Builder builder = new AlertDialog.Builder(WiFi_receive_share_intentActivity.this);
                    builder.setMessage(R.string.the_applicction_is_sutable_for_files_sharing_only);
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            WiFi_receive_share_intentActivity.this.finish();
                        }
                    });
                    builder.show();
            } else {
                // The message has three parts: the intro line; the hotspot name and optional
                // password in bold italic at 1.1 times size; and the address label followed by the
                // emphasised server URL.
                final TextView textViewMessage = (TextView) findViewById(R.id.textView);
                SpannableStringBuilder finalMessage = new SpannableStringBuilder(getResources().getString(R.string._ask_your_friend_to_connect_to_your_wifi_hotspot)).append("\n");
                // device name
                SpannableStringBuilder deviceName = new SpannableStringBuilder(getResources().getString(R.string.your_device_hotspot_is)).append(": ")
                        .append(prefs.getString(getResources().getString(R.string.WIFI_DEVICE_NAME_PREF_KEY), Build.MODEL)).append("\n");
                // start marks where the emphasised block begins, right after the intro and its
                // newline. For example, a 20-character intro gives start 21, and the spans run
                // from 21 to the end of the name and password lines.
                int start = finalMessage.length();
                finalMessage.append(deviceName);

                // The password line is added only when the authentication preference is on, which
                // defaults to false. A fixed default string is shown if no password has been
                // saved.
                if (prefs.getBoolean(getResources().getString(R.string.ENABLE_ACCESSE_POINT_AUTHENTICATION_PREF_KEY), false)) {
                    SpannableStringBuilder passwordLine = new SpannableStringBuilder(
                            getResources().getString(R.string.your_password_is) + ": " + prefs.getString(getResources().getString(R.string.WIFI_HOTSPOT_PASSWORD_PREF_KEY), "123456789"))
                            .append("\n");
                    finalMessage.append(passwordLine);
                }

                // Both spans use flags 0 and cover start through the current length, so the name
                // line and any password line share the same emphasis.
                finalMessage.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), start, finalMessage.length(), 0);
                finalMessage.setSpan(new RelativeSizeSpan(1.1f), start, finalMessage.length(), 0);

                SpannableStringBuilder last = new SpannableStringBuilder(getResources().getString(R.string.after_connection_ask_your_friend_to_write_the_address)).append(":");
                finalMessage.append(last).append("\n");
                // start is moved to the current end so the second pair of spans covers only the
                // URL appended next, not the label before it.
                start = finalMessage.length();
                // The scheme, host and port are fixed literals here, not read from preferences or
                // from the service.
                finalMessage.append("http://").append("192.168.43.1").append(":8777");
                finalMessage.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), start, finalMessage.length(), 0);
                finalMessage.setSpan(new RelativeSizeSpan(1.1f), start, finalMessage.length(), 0);
                textViewMessage.setText(finalMessage);
            }
        }
    }

    /**
     * The runtime-permission path for API 23 and above. It runs on every resume, so returning from
     * the settings screen rechecks both permissions and can then start the service.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // api 23 and above needs runtime permissions, so the work is done here
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !serverBusy) {
            // Storage read is a runtime permission, while write-settings is a special permission
            // that only Settings.System.canWrite reports. The service starts only when both are
            // held.
            int readStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            boolean canWriteSetting = Settings.System.canWrite(this);

            // run service if permission granted
            if (canWriteSetting && readStoragePermission == PackageManager.PERMISSION_GRANTED) {

                // run service
                if (intentType != null) {

                    // Same single-Uri wrapping as in onCreate, with serviceStarted guarding the
                    // start because this method can run many times.
                    if (action.equals(Intent.ACTION_SEND)) {
                        final Uri receivedUri = receivedIntent.getParcelableExtra(Intent.EXTRA_STREAM);
                        if (receivedUri != null) {
                            if (!serviceStarted) {
                                ArrayList<Uri> uris = new ArrayList<Uri>();
                                uris.add(receivedUri);
                                Intent sendIntent = new Intent(WiFi_receive_share_intentActivity.this, WiFi_Send_files_to_browser_html_Service.class);
                                sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                                startService(sendIntent);
                                serviceStarted = true;
                            }
                        } else {
                            shareUnsupported = true;
                        }
                    } else if (action.equals(Intent.ACTION_SEND_MULTIPLE)) {
                        // Receiving multi Uris
                        final ArrayList<Uri> receivedUris = receivedIntent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                        if (receivedUris != null) {
                            // serviceStarted is set right after the start, so later resumes skip
                            // this block even though the intent still carries its Uris.
                            if (!serviceStarted) {
                                Intent sendIntent = new Intent(WiFi_receive_share_intentActivity.this, WiFi_Send_files_to_browser_html_Service.class);
                                sendIntent.putExtras(receivedIntent);
                                startService(sendIntent);
                                serviceStarted = true;
                            }
                        } else {
                            shareUnsupported = true;
                        }
                    }

                } else {
                    // A missing MIME type is treated the same as a missing stream: unsupported.
                    shareUnsupported = true;
                }
            }

            // storage permission missing: hand over to the helper activity which requests it
            if (readStoragePermission != PackageManager.PERMISSION_GRANTED) {

                // The shared Uris go to the helper as an ArrayList in both branches, so the helper
                // reads one extra shape only. Finishing right after keeps this activity from
                // handling the same share again. If EXTRA_STREAM is absent nothing is forwarded,
                // the share is marked unsupported and the write-settings check below still runs.
                if (action.equals(Intent.ACTION_SEND)) {
                    final Uri receivedUri = receivedIntent.getParcelableExtra(Intent.EXTRA_STREAM);
                    if (receivedUri != null) {
                        ArrayList<Uri> uris = new ArrayList<Uri>();
                        uris.add(receivedUri);
                        Intent sendIntent = new Intent(WiFi_receive_share_intentActivity.this, WiFi_receive_share_intent_with_historyActivity.class);
                        sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                        startActivity(sendIntent);
                        finish();
                        return;
                    }
                } else if (action.equals(Intent.ACTION_SEND_MULTIPLE) ) {
                    // Receiving multi Uris
                    final ArrayList<Uri> receivedUris = receivedIntent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    if (receivedUris != null) {
                        Intent sendIntent = new Intent(WiFi_receive_share_intentActivity.this, WiFi_receive_share_intent_with_historyActivity.class);
                        sendIntent.putExtras(receivedIntent);
                        startActivity(sendIntent);
                        finish();
                        return;
                    }
                }
                shareUnsupported = true;
            }

            // check write setting permission
            if (!Settings.System.canWrite(this)) {
                // Allow opens the system write-settings screen for this package. When the user
                // comes back, onResume runs again and rechecks both permissions.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.you_needs_allow_modify_system_setting_premission);
                builder.setPositiveButton(R.string.allow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent myIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        myIntent.setData(Uri.parse("package:" + getPackageName()));
                        // If no activity can show that screen, a toast says so and the activity
                        // stays open with this dialog closed.
                        try {
                            startActivity(myIntent);
                        } catch (Exception exc) {
                            if (exc instanceof ActivityNotFoundException) {
                                Toast.makeText(WiFi_receive_share_intentActivity.this, R.string.the_application_can_not_open_modify_system_setting, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        WiFi_receive_share_intentActivity.this.finish();
                    }
                });
                builder.show();
                // Returning keeps the connection message from showing until a later resume finds
                // write-settings granted.
                return;
            }

            // build alert dialog
            if(shareUnsupported){
                    // Same non-cancellable dialog as the pre-M path; OK finishes the activity.
                    AlertDialog.Builder builder = new AlertDialog.Builder(WiFi_receive_share_intentActivity.this);
                    builder.setMessage(R.string.the_applicction_is_sutable_for_files_sharing_only);
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            WiFi_receive_share_intentActivity.this.finish();
                        }
                    });
                    builder.show();
            } else {
                // Same three-part message as in onCreate, built again on each resume that reaches
                // this point with a supported share.
                final TextView textViewMessage = (TextView) findViewById(R.id.textView);
                SpannableStringBuilder finalMessage = new SpannableStringBuilder(getResources().getString(R.string._ask_your_friend_to_connect_to_your_wifi_hotspot)).append("\n");
                // device name
                SpannableStringBuilder deviceName = new SpannableStringBuilder(getResources().getString(R.string.your_device_hotspot_is)).append(": ")
                        .append(prefs.getString(getResources().getString(R.string.WIFI_DEVICE_NAME_PREF_KEY), Build.MODEL)).append("\n");
                // Same offset logic: the emphasis starts after the intro line and its newline.
                int start = finalMessage.length();
                finalMessage.append(deviceName);

                // The password line again depends on the authentication preference, which defaults
                // to off.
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
                // start moves to the end of the label so only the URL gets the second pair of
                // spans.
                start = finalMessage.length();
                finalMessage.append("http://").append("192.168.43.1").append(":8777");
                finalMessage.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), start, finalMessage.length(), 0);
                finalMessage.setSpan(new RelativeSizeSpan(1.1f), start, finalMessage.length(), 0);
                textViewMessage.setText(finalMessage);
            }
        }
    }

}
