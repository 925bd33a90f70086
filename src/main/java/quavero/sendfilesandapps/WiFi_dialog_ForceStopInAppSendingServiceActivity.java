/*
 * Confirmation screen for WiFi_sending_clientService: force stop calls stopService on it and
 * closes the screen, while cancel closes the screen and leaves the service running.
 */
package quavero.sendfilesandapps;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

public class WiFi_dialog_ForceStopInAppSendingServiceActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wi_fi_dialog__force_stop_in_app_sending_service);
    }

    public void on_cancel(View view) {
        finish();
    }

    public void on_force_stop(View view) {
        stopService(new Intent(WiFi_dialog_ForceStopInAppSendingServiceActivity.this,
                WiFi_sending_clientService.class));
       finish();
    }
}
