package quavero.sendfilesandapps;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Feeds Wi-Fi scan results to a list view, one row per network showing its SSID. The row whose
 * SSID equals the stored connected result gets a second line with the "connecting" string.
 */
public class WifiNetworkAdapter extends ArrayAdapter<ScanResult> {

    Context context;
    List<ScanResult> scanResults;
    int layoutResourceId;
    /**
     * Null means no row gets the extra line.
     */
    ScanResult connectedResult = null;

    public WifiNetworkAdapter(Context context, int layoutId, List<ScanResult> data){
        super(context,layoutId,data);
        this.context=context;
        this.scanResults=data;
        this.layoutResourceId=layoutId;
    }

    public ScanResult getConnectedResult() {
        return connectedResult;
    }

    public void setConnectedResult(ScanResult connectedResult) {
        this.connectedResult = connectedResult;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row view is reused; otherwise one is inflated from the layout passed to the
        // constructor, which must contain R.id.textView.
        if (convertView==null) {
            LayoutInflater inflater =
                    (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(layoutResourceId, parent, false);
        }
        TextView textView = convertView.findViewById(R.id.textView);
        String text = scanResults.get(position).SSID;
        // Matching is by SSID text, not object identity, so every scan result sharing that SSID
        // gets the extra line.
        if (connectedResult != null && connectedResult.SSID.equals(scanResults.get(position).SSID)){
            text = text + "\n" + context.getResources().getString(R.string.connecting);
        }

        textView.setText(text);

        return convertView;

    }
}
