/*
 * Scans for nearby Wi-Fi networks, lists them, joins the one the user taps, and then starts
 * WiFi_sending_clientService for the connection. onCreate turns Wi-Fi on, or switches it off and
 * on again, builds the list and creates the scan and finish receivers. onResume registers those
 * receivers and starts a scan, and onPause unregisters them. A tap builds an open or WPA
 * configuration, adds it or falls back to a saved entry with the same SSID, and starts the join
 * while a connect receiver waits for the supplicant. When the join completes on the tapped SSID,
 * the network id, server IP, earlier Wi-Fi state and SSID go to the service and the screen
 * finishes; leaving the screen before that undoes the join.
 */
package quavero.sendfilesandapps;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.format.Formatter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class WiFi_start_scaning_for_hotspotsActivity extends AppCompatActivity {

    WifiManager wifiManager;
    /**
     * The adapter shares this list object, so scanReceiver clears and refills it in place instead
     * of assigning a new list; onBackPressed empties it.
     */
    volatile List<ScanResult> scanResults;
    WifiNetworkAdapter adapter;
    ListView resultsList;
    BroadcastReceiver scanReceiver;
    IntentFilter scanFilter;
    BroadcastReceiver finishReceiver;
    BroadcastReceiver connectReceiver;
    /**
     * Set in onCreate when Wi-Fi had to be switched on. onPause turns Wi-Fi off again after a
     * cancelled join, and the service receives this value as OLD_WIFI.
     */
    boolean wifiWasOff = false;
    /**
     * Id of the network being joined, taken from addNetwork or from a saved config with the same
     * SSID; -1 means neither worked. It is sent to the service as N_ID and removed in onPause.
     */
    int networkId ;
    /**
     * True when networkId came from addNetwork, not from a network that was already saved.
     */
    boolean networkAdded = false;
    /**
     * Set once a join has started. While connected is still false, onPause cancels the join, removes
     * the network if this screen added it, reverts Wi-Fi and clears this flag.
     */
    boolean pendingConnection = false;
    /**
     * Set just before finish, so the onPause that follows skips the cancel branch and leaves the
     * new connection in place.
     */
    boolean connected= false;

    /**
     * Builds a config with no key management. The SSID is wrapped in double quotes, as
     * WifiConfiguration expects for text SSIDs, so MyHotspot becomes "MyHotspot". The BSSID ties
     * the config to the scanned access point.
     */
    private WifiConfiguration createOpenConfig(final ScanResult result){
        WifiConfiguration newConfig = new WifiConfiguration();
        newConfig.SSID = "\"" + result.SSID + "\"";
        newConfig.BSSID = result.BSSID;
        newConfig.status = WifiConfiguration.Status.DISABLED;
        newConfig.priority = 40;
        newConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        newConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        newConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        newConfig.allowedAuthAlgorithms.clear();
        newConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        newConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        newConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        newConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
        newConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        newConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        return newConfig;
    }

    /**
     * Uses the same protocol and cipher sets as createOpenConfig but with WPA_PSK. The password is
     * quoted so that preSharedKey is read as a text passphrase and not as a hex key.
     */
    private WifiConfiguration createWpaConfig(final ScanResult result, final String password){
        WifiConfiguration newConfig = new WifiConfiguration();
        newConfig.SSID = "\"" + result.SSID + "\"";
        newConfig.BSSID = result.BSSID;
        newConfig.status = WifiConfiguration.Status.DISABLED;
        newConfig.priority = 40;
        newConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        newConfig.preSharedKey = "\""+ password +"\"";
        newConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        newConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        newConfig.allowedAuthAlgorithms.clear();
        newConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        newConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        newConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        newConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
        newConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        newConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        return newConfig;
    }


    /**
     * Registers at most one supplicant-state receiver; the null check stops repeated taps from
     * registering duplicates, and onPause clears the field so a later join registers again.
     */
    private void registerConnectReceiver(){
        if( connectReceiver== null){
            connectReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();

                    if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
                        SupplicantState state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                        // COMPLETED can arrive for whatever network the device ends up on, so the
                        // SSID is compared below with the tapped result before the service starts.
                        if (state == SupplicantState.COMPLETED) {
                            Toast.makeText(WiFi_start_scaning_for_hotspotsActivity.this, "connection done", Toast.LENGTH_SHORT).show();
                            WifiInfo info = wifiManager.getConnectionInfo();
                            if (info != null) {
                                final ScanResult result = adapter.getConnectedResult();
                                if (result != null) {
                                    String ssid = info.getSSID();
                                    // getSSID returns the name in quotes when it decodes as UTF-8,
                                    // so "Net" becomes Net, which can then be compared with the
                                    // unquoted ScanResult.SSID.
                                    if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
                                        ssid = ssid.substring(1, ssid.length() - 1);
                                    }
                                    if (ssid.equals(result.SSID)) {
                                        Intent serviceIntent = new Intent(WiFi_start_scaning_for_hotspotsActivity.this, WiFi_sending_clientService.class);
                                        serviceIntent.putExtra("N_ID", networkId);
                                        // server ip of the connected hotspot network
                                        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
                                        if (dhcpInfo != null) {
                                            String ip = Formatter.formatIpAddress(dhcpInfo.serverAddress);
                                            if (ip == null || ip.equals("0.0.0.0")) {
                                                ip = "192.168.43.1";
                                            }
                                            serviceIntent.putExtra("ip", ip);
                                        }
                                        serviceIntent.putExtra("OLD_WIFI", wifiWasOff);
                                        serviceIntent.putExtra("R_N", result.SSID);
                                        startService(serviceIntent);
                                        // connected must be true before finish runs, or the
                                        // onPause that finish triggers would disconnect and remove
                                        // the network the service was just given.
                                        connected = true;
                                        finish();
                                    }
                                }
                            }
                        } else {
                            // Other states are ignored unless they carry a supplicant error, such
                            // as a failed authentication after a wrong password. The row highlight
                            // is then cleared, but pendingConnection stays set, so onPause still
                            // undoes the join.
                            if (intent.hasExtra(WifiManager.EXTRA_SUPPLICANT_ERROR)) {
                                Toast.makeText(WiFi_start_scaning_for_hotspotsActivity.this, R.string.connection_error, Toast.LENGTH_SHORT).show();
                                adapter.setConnectedResult(null);
                                adapter.notifyDataSetChanged();
                            }
                        }


                    }
                }
            };
            registerReceiver(connectReceiver, new IntentFilter(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION));
        }
    }


    /**
     * Runs only on Marshmallow and later, and only when location mode is off, because scan results
     * are not delivered there without location. The positive button opens location settings.
     */
    private void showLocationDialog(){
        int mode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        if (mode == Settings.Secure.LOCATION_MODE_OFF) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.in_marshmallow_devices_you_must_enable_loc_service));
            builder.setPositiveButton(R.string.enable, new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
            });
            // Stores a preference asking for hotspots to be scanned by hand, then opens the system
            // Wi-Fi settings and closes this screen. If no settings screen can be started, the
            // screen stays open and shows a toast.
            builder.setNeutralButton(R.string.wifi_settings, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean(getResources().getString(R.string.SCAN_HOTSPOTS_MANUALLY_PREF_KEY), true);
                    editor.apply();
                    try {
                        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                        finish();
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(WiFi_start_scaning_for_hotspotsActivity.this, R.string.can_not_open_wifi_settings, Toast.LENGTH_LONG).show();
                    }
                }
            });
            builder.show();
        }
    }

    @Override
    public void onBackPressed(){

        // Empties the shared list before the screen goes back, so the adapter is left holding no
        // results.
        scanResults.clear();
        super.onBackPressed();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wi_fi_start_scaning_for_hotspots);

        wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        // If Wi-Fi was off it is turned on and the fact is kept in wifiWasOff. If it was on,
        // switching it off and on again drops any current connection before scanning starts.
        if(!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
            wifiWasOff= true;
        }
        else{
            wifiManager.setWifiEnabled(false);
            wifiManager.setWifiEnabled(true);
        }

        scanResults = new ArrayList<ScanResult>();
        // The adapter wraps this same list, which is why every refresh must change the list's
        // contents rather than replace the field.
        adapter = new WifiNetworkAdapter(this, R.layout.wifi_hotspot_scan_result_list_item, scanResults);
        resultsList = (ListView) findViewById(R.id.listView);
        resultsList.setAdapter(adapter);

        resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                final ScanResult result = (ScanResult) parent.getItemAtPosition(pos);

                // Any capabilities string containing WPA, such as [WPA2-PSK-CCMP], gets a password
                // dialog. Everything else, WEP included, is joined as an open network.
                if(result.capabilities.contains("WPA")){
                    final EditText input = new EditText(WiFi_start_scaning_for_hotspotsActivity.this);
                    input.setHint(R.string.enter_password);
                    AlertDialog.Builder builder = new AlertDialog.Builder(WiFi_start_scaning_for_hotspotsActivity.this);
                    builder.setView(input);
                    builder.setNegativeButton(R.string.cancel, null);
                    builder.setTitle(R.string.enter_password);

                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            WifiConfiguration newConfig = createWpaConfig(result, input.getText().toString());
                            networkId = wifiManager.addNetwork(newConfig);
                            // addNetwork returns -1 on failure. networkAdded then stays false, so
                            // onPause will not remove a saved network this screen did not create.
                            networkAdded = networkId != -1;
                            if (networkId == -1) {
                                // Fallback that reuses a saved network whose quoted SSID matches;
                                // when several match, the last one wins. The catch skips saved
                                // entries whose SSID is null.
                                List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
                                for (WifiConfiguration config : configs) {
                                    try {
                                        if (config.SSID.equals(newConfig.SSID)) {
                                            networkId = config.networkId;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            if (networkId == -1) {
                                Toast.makeText(WiFi_start_scaning_for_hotspotsActivity.this,R.string.failed, Toast.LENGTH_SHORT).show();
                            }
                            else{
                                // The order matters. pendingConnection is set first so onPause can
                                // undo the join, the current link is dropped, and the receiver is
                                // registered before enableNetwork so no state change is missed.
                                // Passing true to enableNetwork disables other networks so the
                                // device picks this one.
                                pendingConnection = true;
                                wifiManager.disconnect();
                                registerConnectReceiver();
                                wifiManager.enableNetwork(networkId, true);
                                wifiManager.reconnect();
                                // Records the tapped result so the adapter can highlight its row
                                // and the connect receiver can compare its SSID.
                                adapter.setConnectedResult(result);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });
                    builder.setCancelable(false);
                    builder.show();
                }
                else {
                    // Open networks go through the same add, lookup and join steps as the WPA
                    // branch, without a password dialog.
                    WifiConfiguration newConfig = createOpenConfig(result);
                    networkId = wifiManager.addNetwork(newConfig);
                    networkAdded = networkId != -1;
                    if(networkId == -1){
                        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
                        for(WifiConfiguration config:configs){
                            try {
                                if (config.SSID.equals(newConfig.SSID)) {
                                    networkId = config.networkId;
                                }
                            }
                            catch(Exception e){
                                e.printStackTrace();
                            }
                        }
                    }
                    if(networkId == -1){
                        Toast.makeText(WiFi_start_scaning_for_hotspotsActivity.this,"failed", Toast.LENGTH_SHORT).show();
                    }
                    else {

                        pendingConnection = true;
                        wifiManager.disconnect();
                        registerConnectReceiver();
                        wifiManager.enableNetwork(networkId, true);
                        wifiManager.reconnect();
                        adapter.setConnectedResult(result);
                        adapter.notifyDataSetChanged();

                    }
                }
            }
        });


        // Replaces the list contents with each new batch of results. It only receives broadcasts
        // between onResume and onPause.
        scanReceiver= new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if(action!= null && action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)){
                    scanResults.clear();
                    scanResults.addAll(wifiManager.getScanResults());
                    adapter.notifyDataSetChanged();

                }

            }
        };
        scanFilter = new IntentFilter();
        scanFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);

        // Closes the screen when the quaveroACTION_STATIC_LISTS_CLEARED broadcast, registered for
        // in onResume, arrives.
        finishReceiver= new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
    }


    @Override
    protected void onPause() {
        // The try/catch covers a connect receiver that has already been unregistered. The field is
        // cleared so that the next join registers a receiver again.
        if(connectReceiver!= null){
            try{
                unregisterReceiver(connectReceiver);
            }
            catch(Exception e){
                e.printStackTrace();
            }
            connectReceiver = null;
        }
        super.onPause();
        // scanReceiver and finishReceiver are registered in every onResume, so every pause
        // unregisters both to keep registrations paired.
        unregisterReceiver(scanReceiver);
        // This runs whenever the screen leaves the foreground, including opening settings from the
        // location dialog. An unfinished join is cancelled once: a network this screen added is
        // removed and saved, one the user had saved stays. Wi-Fi is switched off if removal failed
        // or if this screen had turned it on.
        if(pendingConnection){
            if(!connected) {
                pendingConnection = false;
                wifiManager.disconnect();
                boolean success = true;
                if (networkAdded) {
                    // removeNetwork returns false if the entry could not be removed, and that
                    // result decides below whether Wi-Fi is forced off.
                    success = wifiManager.removeNetwork(networkId);
                    wifiManager.saveConfiguration();
                }
                if (!success) {
                    wifiManager.setWifiEnabled(false);
                } else if (wifiWasOff) {
                    wifiManager.setWifiEnabled(false);
                }
                Toast.makeText(this,R.string.sending_canceled,Toast.LENGTH_LONG).show();
            }
        }
        unregisterReceiver(finishReceiver);
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Pairs with the unregister in onPause; a scan result broadcast that arrives while paused
        // is not received.
        registerReceiver(scanReceiver, scanFilter);
        // When Wi-Fi is not yet reported as enabled, for example just after onCreate turned it on,
        // the scan is started after 5 seconds instead of at once.
        if(wifiManager.isWifiEnabled()) {
            wifiManager.startScan();
        }
        else{
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    wifiManager.startScan();
                }
            }, 5 * 1000);
        }
        IntentFilter filter= new IntentFilter();
        filter.addAction("quaveroACTION_STATIC_LISTS_CLEARED");
        registerReceiver(finishReceiver,filter);
        // Checked on every resume, so coming back from settings with location still off shows the
        // dialog again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            showLocationDialog();
        }
    }

    /**
     * View click handler that asks for a new scan; the results come in through scanReceiver. Any
     * exception from startScan is caught and logged, so a failed request leaves the screen open.
     */
    public void on_refresh(View v){
        try {
            wifiManager.startScan();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
