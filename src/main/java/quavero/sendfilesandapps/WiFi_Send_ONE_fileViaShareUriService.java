/*
 * Shares one content Uri over Wi-Fi from a foreground service. onCreate takes a partial wake lock,
 * stores the current hotspot configuration and asks HotspotManager to enable the hotspot with a
 * configuration built from preferences. onStartCommand then opens a listening socket on port 8777
 * and passes it, together with the Uri, to a UriFileServer thread. Only the first start command is
 * acted on, guarded by the started flag. onDestroy stops the server thread, closes the listening
 * socket, puts back the stored hotspot configuration and releases the wake lock.
 */
package quavero.sendfilesandapps;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;
import java.net.ServerSocket;

public class WiFi_Send_ONE_fileViaShareUriService extends Service {
    /**
     * Static and volatile so other components can check for a live instance without binding. It is
     * true from onCreate until the end of onDestroy.
     */
    static volatile boolean isRunning = false;
    /**
     * The multi-file service uses the same port. While one service holds it, the other's
     * ServerSocket constructor throws IOException and that service stops itself.
     */
    final int port = 8777;
    /**
     * Broadcast when enabling the hotspot in onCreate returns false.
     */
    final String hotspotFailedAction = "ah.appsACTION_INITIALIZING_HOT_SPOT_FAILED";
    UriFileServer serverThread;
    PowerManager.WakeLock wakeLock;
    ServerSocket serverSocket;
    boolean started = false;
    boolean hotspotEnabled = false;
    HotspotManager hotspotManager;
    WifiConfiguration hotspotConfig;
    SharedPreferences preferences;

    @Override
    public void onCreate() {
        super.onCreate();
        isRunning = true;
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.
                newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SEND_FILES_TO_BROWSER_SERVER");
        // Acquired without a timeout, so the lock is held until onDestroy releases it.
        wakeLock.acquire();
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        hotspotManager = new HotspotManager(this);
        try {
            // Stored so onDestroy can pass it back to setHotspotConfig. If this call throws, the
            // field stays null and onDestroy only switches the hotspot off.
            hotspotConfig = hotspotManager.getHotspotConfig();
            try {
                // A failure to switch off is only logged, so the enable attempt below still runs.
                hotspotManager.setHotspotEnabled(hotspotConfig, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            WifiConfiguration config;
            // The preference defaults to false, so the open configuration is used unless
            // authentication has been turned on.
            if (preferences.getBoolean(getResources().getString(R.string.ENABLE_ACCESSE_POINT_AUTHENTICATION_PREF_KEY), false))
                config = createSecureConfig(preferences);
            else
                config = createOpenConfig(preferences);
            // The result is kept so that onStartCommand can try again if this attempt failed.
            hotspotEnabled = hotspotManager.setHotspotEnabled(config, true);
            if (!hotspotEnabled)
                sendBroadcast(new Intent(hotspotFailedAction));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onDestroy() {
        // Sets the server thread's cancelled flag, interrupts it and closes its client socket.
        // Closing the socket makes blocking I/O on it throw, which an interrupt alone does not do.
        if (serverThread != null && serverThread.isAlive()) {
            serverThread.cancelled = true;
            serverThread.interrupt();
            try {
                serverThread.clientSocket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            // Closing the listening socket makes an accept call blocked on it throw
            // SocketException.
            if (serverSocket != null)
                serverSocket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // With a stored configuration, this switches the hotspot off and restores that
            // configuration. Without one, it only switches off, passing an empty configuration.
            if (hotspotConfig != null) {
                hotspotManager.setHotspotEnabled(hotspotConfig, false);
                hotspotManager.setHotspotConfig(hotspotConfig);
                hotspotConfig = null;
            } else
                hotspotManager.setHotspotEnabled(new WifiConfiguration(), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        wakeLock.release();
        isRunning = false;
        super.onDestroy();

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the first start command is acted on. Later ones, even with a different Uri, return
        // without changing anything.
        if (!started) {
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            // Without EXTRA_STREAM there is nothing to serve, so the service stops itself and
            // started stays false.
            if (uri == null)
                stopSelf();
            else {

                try {
                    // Throws IOException if the port is taken. The catch below then stops the
                    // service before it goes to the foreground.
                    serverSocket = new ServerSocket(port);
                    serverThread = new UriFileServer(this, serverSocket, uri);
                    serverThread.start();
                    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
                    notificationBuilder.setContentTitle(getResources().getString(R.string.app_name));
                    notificationBuilder.setOngoing(true);
                    notificationBuilder.setTicker(getResources().
                            getString(R.string.ready_for_reciveing_download_requests));
                    notificationBuilder.setContentText(getResources().getString(R.string.server_active));
                    notificationBuilder.setWhen(System.currentTimeMillis());
                    notificationBuilder.setSmallIcon(R.drawable.ic_sending);
                    Intent dialogIntent = new Intent();
                    // Tapping the notification opens the screen whose OK button stops this
                    // service.
                    dialogIntent.setClass(this, WiFi_dialogSend_ONE_UriFileNoteActivity.class);
                    dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    notificationBuilder.setContentIntent(PendingIntent.getActivity
                            (this, 101, dialogIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                    // Running in the foreground with notification id 17 keeps the service and its
                    // server alive while the app is in the background.
                    startForeground(17, notificationBuilder.build());
                    started = true;
                    try {
                        // A second attempt in case enabling in onCreate failed. It is made once at
                        // most, because later start commands are skipped.
                        if (!hotspotEnabled) {
                            WifiConfiguration config;
                            if (preferences.getBoolean(getResources().getString(R.string.ENABLE_ACCESSE_POINT_AUTHENTICATION_PREF_KEY), false))
                                config = createSecureConfig(preferences);
                            else
                                config = createOpenConfig(preferences);
                            hotspotEnabled = hotspotManager.setHotspotEnabled(config, true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    stopSelf();
                }
            }
        }
        // With START_NOT_STICKY the system does not recreate the service after killing it, so
        // sharing has to start again from a new intent.
        return START_NOT_STICKY;
    }

    /**
     * Builds an access point configuration with no key management, so joining needs no passphrase.
     * The SSID comes from the device-name preference, falling back to the device model.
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
     * Like createOpenConfig, but uses WPA-PSK key management and a pre-shared key read from the
     * password preference, with a built-in default when that preference is unset.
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
