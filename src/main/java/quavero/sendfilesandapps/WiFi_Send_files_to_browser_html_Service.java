/*
 * Serves a list of content Uris over Wi-Fi from a foreground service. onCreate stores the current
 * hotspot configuration and enables the hotspot with one built from preferences. The first start
 * command opens port 8777, starts a WifiFileServer thread with the Uris, and registers a receiver
 * for two broadcast actions. One action is answered with the server's live download count, which
 * the note activity displays; the other stops new connections while current downloads continue.
 * onDestroy unregisters the receiver, closes the listening socket and every client socket, and
 * restores the stored hotspot configuration.
 */
package quavero.sendfilesandapps;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;

public class WiFi_Send_files_to_browser_html_Service extends Service {
    final int port = 8777;
    /**
     * These action names must match the note activity's strings exactly, because the two sides
     * communicate only through these broadcasts.
     */
    final String actionPrefix = "quavero";
    final String liveDownloadsAction = actionPrefix + "ACTION_NUMBER_OF_LIVE_DOWNLOADS";
    final String stateRequestAction = actionPrefix + "ACTION_SERVICE_STATE_REQUEST";
    final String stopServerAction = actionPrefix + "ACTION_STOP_SERVER";
    BroadcastReceiver stateReceiver;
    WifiFileServer serverThread;
    ServerSocket serverSocket;
    /**
     * Set only after every setup step has succeeded. While it is true, further start commands skip
     * setup.
     */
    boolean running = false;
    boolean hotspotEnabled = false;
    /**
     * Static and volatile so other components can check it without binding. It is true from
     * onCreate until the end of onDestroy.
     */
    volatile static boolean isRunning = false;
    HotspotManager hotspotManager;
    WifiConfiguration hotspotConfig;
    SharedPreferences preferences;

    @Override
    public void onCreate() {
        super.onCreate();
        isRunning = true;
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        hotspotManager = new HotspotManager(this);
        // Unlike the single-file service, this call is outside any try, so an exception here fails
        // onCreate.
        hotspotConfig = hotspotManager.getHotspotConfig();
        try {
            hotspotManager.setHotspotEnabled(hotspotConfig, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        WifiConfiguration config;
        if (preferences.getBoolean(getResources().getString(R.string.ENABLE_ACCESSE_POINT_AUTHENTICATION_PREF_KEY), false))
            config = createSecureConfig(preferences);
        else
            config = createOpenConfig(preferences);
        // The result decides whether onStartCommand tries again.
        hotspotEnabled = hotspotManager.setHotspotEnabled(config, true);
    }

    @Override
    public void onDestroy() {
        running = false;
        try {
            // The receiver exists only if setup got as far as creating it. It is still null here
            // when no Uris arrived or the socket could not be opened.
            if (stateReceiver != null)
                unregisterReceiver(stateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (serverSocket != null)
                serverSocket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (serverThread != null) {
                serverThread.interrupt();
                // Iterates the clients while holding the list's monitor. Closing each sender's
                // socket makes any blocking I/O on it throw, which ends that download.
                synchronized (serverThread.clients) {
                    for (FileSender sender : serverThread.clients) {
                        try {
                            sender.socket.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // After switching off, this restores the stored configuration. If none was stored, it
            // only switches the hotspot off.
            if (hotspotConfig != null) {
                hotspotManager.setHotspotEnabled(hotspotConfig, false);
                hotspotManager.setHotspotConfig(hotspotConfig);
                hotspotConfig = null;
            } else
                hotspotManager.setHotspotEnabled(new WifiConfiguration(), false);

        } catch (Exception e) {
            e.printStackTrace();
        }
        isRunning = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (!running) {
            ArrayList<Uri> uris;
            // The Uris arrive as an ArrayList extra under EXTRA_STREAM.
            uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            // With no Uris there is nothing to serve, and returning here also skips the hotspot
            // retry below.
            if (uris == null) {
                stopSelf();
                return START_NOT_STICKY;
            } else {
                try {
                    // If another holder already has the port, this throws IOException, which the
                    // catch below handles.
                    serverSocket = new ServerSocket(port);
                    serverThread = new WifiFileServer(
                            WiFi_Send_files_to_browser_html_Service.this, serverSocket, uris);
                    serverThread.start();
                    stateReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            String action = intent.getAction();
                            if (action != null) {
                                if (action.equals(stateRequestAction)) {
                                    // The count returned by refresh is sent back under the
                                    // N_LIVE_D extra, which the activity reads.
                                    int n = serverThread.refresh();
                                    Intent downloadsActive = new Intent(liveDownloadsAction);
                                    downloadsActive.putExtra("N_LIVE_D", n);
                                    context.sendBroadcast(downloadsActive);

                                } else if (action.equals(stopServerAction)) {
                                    // A stop request clears the server's running flag and closes
                                    // the listening socket, which ends new connections. Client
                                    // sockets are left open, so current downloads continue and the
                                    // service keeps running.
                                    if (serverThread != null) {
                                        serverThread.running = false;
                                    }
                                    if (serverSocket != null) {
                                        try {
                                            serverSocket.close();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                    };
                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction(stateRequestAction);
                    intentFilter.addAction(stopServerAction);
                    // Registered only after the server thread has started, so a state request
                    // always finds serverThread set.
                    registerReceiver(stateReceiver, intentFilter);
                    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
                    notificationBuilder.setContentTitle(getResources().getString(R.string.app_name));
                    notificationBuilder.setOngoing(true);
                    notificationBuilder.setTicker(getResources().
                            getString(R.string.ready_for_reciveing_download_requests));
                    notificationBuilder.setContentText(getResources().getString(R.string.server_active));
                    notificationBuilder.setWhen(System.currentTimeMillis());
                    notificationBuilder.setSmallIcon(R.drawable.ic_sending);
                    Intent dialogIntent = new Intent();
                    dialogIntent.setClass(this, WiFi_dialogSend_HTML_filesToBrowserNoteActivity.class);
                    dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    notificationBuilder.setContentIntent(PendingIntent.
                            getActivity(this, 101, dialogIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                    // Runs in the foreground with id 37, distinct from the single-file service's
                    // 17.
                    startForeground(37, notificationBuilder.build());
                    // Left false on failure; in that case the catch shows the exception text in a
                    // toast and stops the service.
                    running = true;
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
                    stopSelf();
                }
            }
        }
        // Runs on every start command that brings Uris, not only the first, so the hotspot is
        // retried until an attempt succeeds.
        if (!hotspotEnabled) {
            WifiConfiguration config;
            if (preferences.getBoolean(getResources().getString(R.string.ENABLE_ACCESSE_POINT_AUTHENTICATION_PREF_KEY), false))
                config = createSecureConfig(preferences);
            else
                config = createOpenConfig(preferences);
            hotspotEnabled = hotspotManager.setHotspotEnabled(config, true);
        }
        return START_NOT_STICKY;
    }

    /**
     * The same open configuration as in the single-file service: no passphrase, and an SSID from
     * the device-name preference or else the device model.
     */
    private WifiConfiguration createOpenConfig(SharedPreferences preferences) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = preferences.getString(getResources().
                getString(R.string.WIFI_DEVICE_NAME_PREF_KEY), Build.MODEL);
        config.status = WifiConfiguration.Status.DISABLED;
        config.priority = 40;
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        config.allowedAuthAlgorithms.clear();
        config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        return config;
    }

    /**
     * The WPA-PSK variant. The key is the password preference, or a built-in default when that
     * preference is unset.
     */
    private WifiConfiguration createSecureConfig(SharedPreferences preferences) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = preferences.getString(getResources().
                getString(R.string.WIFI_DEVICE_NAME_PREF_KEY), Build.MODEL);
        config.status = WifiConfiguration.Status.DISABLED;
        config.priority = 40;
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        config.preSharedKey = preferences.getString(getResources().
                getString(R.string.WIFI_HOTSPOT_PASSWORD_PREF_KEY), "123456789");
        config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        config.allowedAuthAlgorithms.clear();
        config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        return config;
    }
}
