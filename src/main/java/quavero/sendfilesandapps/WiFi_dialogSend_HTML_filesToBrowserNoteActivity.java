/*
 * Screen for the multi-file service that reports how many downloads are in progress and offers
 * ways to stop. On resume it registers a receiver and broadcasts a state request. The service
 * answers with the live download count, and the receiver hides the checking indicator, shows the
 * count and reveals the buttons. One button broadcasts the stop-server action and closes the
 * screen, letting downloads finish; the other stops the service and ends the process.
 */
package quavero.sendfilesandapps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

public class WiFi_dialogSend_HTML_filesToBrowserNoteActivity extends AppCompatActivity {

    /**
     * Must match the service's action strings, because the service answers only these.
     */
    final String actionPrefix = "quavero";
    final String liveDownloadsAction = actionPrefix + "ACTION_NUMBER_OF_LIVE_DOWNLOADS";
    final String stateRequestAction = actionPrefix + "ACTION_SERVICE_STATE_REQUEST";
    final String stopServerAction = actionPrefix + "ACTION_STOP_SERVER";
    TextView stateText, checkingText;
    ProgressBar progressBar;
    BroadcastReceiver liveDownloadsReceiver;
    Button waitButton, forceCloseButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wi_fi_dialog_send__html_files_to_browser_note);
        stateText = (TextView) findViewById(R.id.state_textView2);
        checkingText = (TextView) findViewById(R.id.checking_textView3);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        waitButton = (Button) findViewById(R.id.wait_button);
        forceCloseButton = (Button) findViewById(R.id.force_close_button2);
        liveDownloadsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Resources resources = getResources();
                progressBar.setVisibility(View.INVISIBLE);
                checkingText.setVisibility(View.INVISIBLE);
                // Defaults to 0 when the extra is missing, which is then shown as no active
                // downloads.
                int n = intent.getIntExtra("N_LIVE_D", 0);
                String state;
                // When downloads are running, the wait button appears. When there are none, the
                // force-close button is relabelled to stop the service.
                if (n > 0) {
                    state = resources.getString(R.string.there_are) + " " +
                            Integer.toString(n) + " " + getResources().getString(R.string.active_downloads);
                    waitButton.setVisibility(View.VISIBLE);
                } else {
                    state = resources.getString(R.string.no_active_downloads_save);
                    forceCloseButton.setText(R.string.stop_service);
                }
                stateText.setText(state);
                forceCloseButton.setVisibility(View.VISIBLE);
            }
        };
    }

    @Override
    protected void onPause() {
        // Unregistered here because onResume registers it again each time; the two calls must stay
        // paired.
        unregisterReceiver(liveDownloadsReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(liveDownloadsAction);
        // The receiver is registered before the request is sent, so a reply cannot arrive before
        // anything is listening.
        registerReceiver(liveDownloadsReceiver, intentFilter);
        sendBroadcast(new Intent(stateRequestAction));
    }

    public void on_force_close(View view) {
        stopService(new Intent(WiFi_dialogSend_HTML_filesToBrowserNoteActivity.this,
                WiFi_Send_files_to_browser_html_Service.class));
        progressBar.setVisibility(View.VISIBLE);
        // The handler is created on the main thread, so System.exit runs there 1.5 s later and
        // ends the whole process. The progress bar stays visible in the meantime.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                System.exit(0);
            }
        }, 1500);
    }

    public void on_stop_server_and_wait_all_downloads_end(View view) {
        // The service's receiver stops accepting new connections but keeps the service and current
        // downloads alive.
        sendBroadcast(new Intent(stopServerAction));
        finish();
    }
}
