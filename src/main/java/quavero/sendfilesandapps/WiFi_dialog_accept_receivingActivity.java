/*
 * Shows an incoming transfer request built from the "message" intent extra and stores the user's
 * answer in static flags of WifiFileReceiver. onCreate drops one trailing "+", splits at the first
 * "+" into a protocol code and a body, and formats the body only when the code is "1"; any other
 * message leaves the text view empty. Accept, cancel and back all clear waitingForUser, and only
 * accept sets accepted to true.
 */
package quavero.sendfilesandapps;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

public class WiFi_dialog_accept_receivingActivity extends AppCompatActivity {




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wi_fi_dialog_accept_receiving);
        String message = getIntent().getStringExtra("message");
        if (message!=null){
            StringBuilder builder = new StringBuilder();


            if (message.endsWith("+"))
                message=message.substring(0,message.length()-1);

            try {

                if (message.contains("+")){
                    String protocol = message.substring(0,message.indexOf("+"));
                    String body = message.substring(message.indexOf("+")+1);

                    if (protocol.equals("1")){
                        builder.append(formatMessage(body));
                    }
                }
            }catch ( Exception e){
                e.printStackTrace();
            }

            ((TextView)findViewById(R.id.textView5)).setText(builder);

        }


    }

    /**
     * Walks the "+" fields in order: field 0 is printed with a space, field 1 is replaced by the
     * want_to_send_you string, field 2 is followed by the items string, and each later field
     * becomes a "- " line. Example: "Ann+x+2+a.jpg+b.png" gives "Ann <want_to_send_you> 2
     * <items>:\n- a.jpg\n- b.png".
     */
    private  String formatMessage(String message ){
        StringBuilder builder = new StringBuilder();
        int count = 0;


        while (message.contains("+")){
            if (count == 0 ){
                builder.append(message.substring(0,message.indexOf("+"))).append(" ");

            }else if (count == 1){
                builder.append(getResources().getString(R.string.want_to_send_you)).append(" ");
            }else if (count == 2){
                builder.append(message.substring(0,message.indexOf("+")))
                        .append(" ").append(getResources().getString(
                        R.string.items))
                        .append(":\n");
            }else {
                builder.append("- ").append(message.substring(0,message.indexOf("+")))
                        .append("\n");
            }

            message=message.substring(message.indexOf("+")+1);
            count++;
        }


        builder.append("- ").append(message);
        return builder.toString();
    }

    public void on_accept(View view) {
        // accepted is written before waitingForUser is cleared.
        WifiFileReceiver.accepted =true;
        WifiFileReceiver.waitingForUser=false;
        finish();
    }

    public void on_cancel(View view) {
        WifiFileReceiver.accepted =false;
        WifiFileReceiver.waitingForUser=false;
        finish();
    }





    @Override
    public void onBackPressed() {

        WifiFileReceiver.accepted =false;
        WifiFileReceiver.waitingForUser=false;
        super.onBackPressed();
    }
}
