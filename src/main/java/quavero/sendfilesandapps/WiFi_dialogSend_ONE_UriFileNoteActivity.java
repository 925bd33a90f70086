/*
 * Confirmation screen for the single-file sharing service: OK stops the service, whose onDestroy
 * undoes the hotspot and server setup, and cancel only closes the screen.
 */
package quavero.sendfilesandapps;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

public class WiFi_dialogSend_ONE_UriFileNoteActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wi_fi_dialog_send__one__uri_file_note);
    }

    public void on_cancel(View view) {
        finish();
    }

    public void on_ok(View view) {
        stopService(new Intent(WiFi_dialogSend_ONE_UriFileNoteActivity.this,
                WiFi_Send_ONE_fileViaShareUriService.class));
        finish();
    }
}
