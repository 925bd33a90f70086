/*
 * Asks whether to end the running WiFi_receiving_serverService: force stop calls stopService on it
 * and then finishes the screen, while cancel finishes without touching the service.
 */
package quavero.sendfilesandapps;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

public class WiFi_dialog_force_stopInAppRecievingServiceActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wi_fi_dialog_force_stop_in_app_recieving_service);
    }


    public void on_cancel(View view) {
        finish();
    }

    public void on_force_stop(View view) {
        stopService(new Intent(this,WiFi_receiving_serverService.class));
        finish();
    }
}
