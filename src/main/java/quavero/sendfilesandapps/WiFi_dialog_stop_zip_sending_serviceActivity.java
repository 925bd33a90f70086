/*
 * Asks whether to end WiFi_send_zip_to_browser_serverService: stop calls stopService on it and
 * then finishes the activity, while cancel finishes and leaves the service running.
 */
package quavero.sendfilesandapps;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

public class WiFi_dialog_stop_zip_sending_serviceActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wi_fi_dialog_stop_zip_sending_service);
    }


    public void on_cancel(View view) {
        finish();
    }

    public void on_stop(View view) {
        Intent sendService=new Intent(this,WiFi_send_zip_to_browser_serverService.class);
        stopService(sendService);
        finish();
    }
}
