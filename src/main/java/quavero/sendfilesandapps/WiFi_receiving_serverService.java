/*
 * Runs a started service that enables a WiFi hotspot and listens on TCP port 8755 through a
 * receiver thread, which is given a saving directory. onCreate binds the server socket, resolves
 * the saving directory, keeps the current hotspot configuration, and switches the hotspot to a new
 * open or password-protected one. It then starts the receiver thread and takes a partial wake
 * lock. onStartCommand moves the service to the foreground and retries the hotspot if onCreate
 * could not start it. onDestroy stops the receiver thread, closes the socket, writes the kept
 * configuration back and releases the wake lock, while isRunning brackets the whole lifecycle for
 * other code.
 */
package quavero.sendfilesandapps;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiConfiguration;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;

public class WiFi_receiving_serverService extends Service {
    /**
     * Bound to serverPort in onCreate and handed to the receiver thread. onDestroy closes it even
     * when onCreate stopped early, because it is opened before any other step.
     */
    ServerSocket serverSocket;
    /**
     * The configuration the hotspot had before this service replaced it, read in onCreate.
     * onDestroy writes it back and then nulls it. It stays null if onCreate failed before reading
     * it, and onDestroy then takes the blank-configuration branch.
     */
    WifiConfiguration hotspotConfig;
    HotspotManager hotspotManager;
    WifiFileReceiver receiverThread;
    /**
     * Result of the last setHotspotEnabled(..., true) call. When it is false, onStartCommand tries
     * again to enable the hotspot.
     */
    boolean hotspotStarted;
    SharedPreferences preferences;

    /**
     * Static and volatile so other components and threads can read the service state without a
     * reference to it. It is set true at the very start of onCreate and false only at the end of
     * onDestroy, so a start that fails still reads as running until cleanup has finished.
     */
    static volatile boolean isRunning = false;
    /**
     * This class only ever writes false to it, in both onCreate and onDestroy.
     */
    static volatile boolean isStopping = false;
    static volatile boolean senderConnected = false;
    final String actionPrefix = "ah.apps";
    /**
     * Built by plain concatenation with no separator, so the broadcast action is exactly
     * "ah.appsACTION_INITIALIZING_HOT_SPOT_FAILED"; a receiver must match that full string.
     */
    final String hotspotFailedAction = actionPrefix + "ACTION_INITIALIZING_HOT_SPOT_FAILED";
    /**
     * If another socket already holds this port, the ServerSocket constructor throws IOException
     * and onCreate's catch stops the service.
     */
    final int serverPort = 8755;

    /**
     * A partial wake lock keeps the CPU running while the screen is off. It is acquired without a
     * timeout, so only onDestroy releases it.
     */
    PowerManager.WakeLock wakeLock;
    final  int notificationId = 173;
    /**
     * Paired with FLAG_UPDATE_CURRENT, so each onStartCommand replaces the earlier notification
     * PendingIntent instead of adding a new one.
     */
    final int pendingIntentRequestCode = 175;

    /**
     * Builds a hotspot configuration with no password (KeyMgmt.NONE). The SSID is read from the
     * device-name preference and falls back to Build.MODEL. It differs from
     * createSecuredHotspotConfig only in key management and the missing preSharedKey; the protocol
     * and cipher bits are identical.
     */
    private WifiConfiguration createOpenHotspotConfig(SharedPreferences preferences) {
        WifiConfiguration hotspotConfig = new WifiConfiguration();
        hotspotConfig.SSID =preferences.getString(getResources().getString(R.string.WIFI_DEVICE_NAME_PREF_KEY), Build.MODEL);
        hotspotConfig.status = WifiConfiguration.Status.DISABLED;
        hotspotConfig.priority = 40;

        hotspotConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        hotspotConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN); // For WPA2
        hotspotConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA); // for WPA
        hotspotConfig.allowedAuthAlgorithms.clear();
        hotspotConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        hotspotConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        hotspotConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        hotspotConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
        hotspotConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        hotspotConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        return hotspotConfig;
    }
    /**
     * Same as the open variant, but uses WPA_PSK with the key taken from the password preference,
     * falling back to a fixed default when that preference is unset.
     */
    private WifiConfiguration createSecuredHotspotConfig(SharedPreferences preferences) {
        WifiConfiguration hotspotConfig = new WifiConfiguration();
        hotspotConfig.SSID =preferences.getString(getResources().getString(R.string.WIFI_DEVICE_NAME_PREF_KEY), Build.MODEL);
        hotspotConfig.status = WifiConfiguration.Status.DISABLED;
        hotspotConfig.priority = 40;
        hotspotConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        hotspotConfig.preSharedKey = preferences.getString(getResources().getString(R.string.WIFI_HOTSPOT_PASSWORD_PREF_KEY), "123456789");
        hotspotConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN); // For WPA2
        hotspotConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA); // for WPA
        hotspotConfig.allowedAuthAlgorithms.clear();
        hotspotConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        hotspotConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        hotspotConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        hotspotConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
        hotspotConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        hotspotConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        return hotspotConfig;
    }

    public WiFi_receiving_serverService() {
    }

    /**
     * Only started use is supported; a bindService call gets this UnsupportedOperationException.
     */
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        isRunning = true;
        isStopping = false;
        try {
            // The socket is bound first, so a port conflict jumps straight to the catch before the
            // hotspot, the thread or the wake lock are touched.
            serverSocket = new ServerSocket(serverPort);
            String defaultSavingPath = new File(Environment.getExternalStorageDirectory(), getResources().getString(R.string.wifi_receiving_directory)).getAbsolutePath();
            preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // The stored preference path overrides the default. The default is the
            // receiving-directory name resource placed under external storage.
            File savingDirectory = new File(preferences.getString(getResources().getString(R.string.APP_SAVING_DIRECTORY_PATH_PREF_KEY), defaultSavingPath));
           if (!savingDirectory.exists())
           {
               // mkdir creates only the last path component and reports failure through its
               // result, which is ignored here. If the parent is missing, the isDirectory check
               // below fails and the service stops.
               savingDirectory.mkdir();
           }
            if (savingDirectory.isDirectory()) {
                hotspotManager = new HotspotManager(this);
                // Read before anything is changed, so onDestroy can put the user's own hotspot
                // settings back.
                hotspotConfig = hotspotManager.getHotspotConfig();
                try {
                    // Turns the current hotspot off before the new configuration is applied. A
                    // failure here is only logged, so enabling the new configuration is still
                    // attempted.
                    hotspotManager.setHotspotEnabled(hotspotConfig, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                WifiConfiguration newHotspotConfig = null;
                // Defaults to false, so the hotspot is open unless the user has turned
                // authentication on.
                boolean AuthEnabled = preferences .getBoolean(getResources().getString(R.string.ENABLE_ACCESSE_POINT_AUTHENTICATION_PREF_KEY), false);
                if (AuthEnabled)
                {
                    newHotspotConfig = createSecuredHotspotConfig(preferences);
                }else
                    {
                    newHotspotConfig = createOpenHotspotConfig(preferences);
                }
                // A failed start does not stop the service. The broadcast reports it, the receiver
                // thread still starts, and onStartCommand, which runs after onCreate, retries.
                hotspotStarted = hotspotManager.setHotspotEnabled(newHotspotConfig, true);
                if (!hotspotStarted)
                {
                    sendBroadcast(new Intent(hotspotFailedAction));
                }
                receiverThread = new WifiFileReceiver(this, serverSocket, savingDirectory);
                receiverThread.start();
                PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WIFI_SENDING_SERVICE");
                wakeLock.acquire();
                Toast.makeText(this, R.string.receiving_service_started, Toast.LENGTH_LONG).show();

            } else {
                // The socket is already bound at this point; the onDestroy that follows stopSelf
                // closes it.
                stopSelf();
                Toast.makeText(this, R.string.receiving_can_not_start_saving_location_doesnot_exit, Toast.LENGTH_LONG).show();

            }
        } catch (IOException e) {
            // Reached mainly when binding the port fails. hotspotManager stays null here, which
            // onStartCommand checks for.
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
            stopSelf();
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // The receiver thread is interrupted first, so that its loop sees the stop before the
        // sockets close under it.
        if (receiverThread != null && receiverThread.isAlive() ) {
            receiverThread.interrupt();
            try {
                // closing the transfer socket unblocks the receiver thread
                receiverThread.socket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Closed after the interrupt, so that any accept() blocked on this socket throws and the
        // receiver thread leaves.
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            if (hotspotConfig != null) {
                // Disables the hotspot, then stores the kept configuration back. Nulling it
                // afterwards keeps a second pass from applying it again.
                hotspotManager.setHotspotEnabled(hotspotConfig, false);
                hotspotManager.setHotspotConfig(hotspotConfig);
                hotspotConfig = null;
            } else {
                // No configuration was kept, so the hotspot is simply switched off using an empty
                // configuration.
                hotspotManager.setHotspotEnabled(new WifiConfiguration(), false);
            }
        } catch (Exception e) {
            // Failures are only logged, so the wake lock release and the flag reset below still
            // run.
            e.printStackTrace();
        }

        // The lock exists only if onCreate reached the wake lock step, and isHeld guards against
        // releasing it twice.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        // The flags are cleared last, so other code sees the service as running until every
        // resource above is released.
        isStopping = false;
        isRunning= false;
        super.onDestroy();
    }

    /**
     * Runs after onCreate on every startService call. It shows an ongoing notification whose tap
     * opens the force-stop dialog activity, and START_NOT_STICKY means the system does not
     * recreate the service if it kills it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
        notificationBuilder.setContentTitle(getResources().getString(R.string.app_name));
        notificationBuilder.setOngoing(true);
        notificationBuilder.setTicker(getResources().getString(R.string.initializing_receiving_service));
        notificationBuilder.setContentText(getResources().getString(R.string.waiting_for_sender_connection));
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setSmallIcon(R.drawable.ic_receiving);
        // When the indeterminate flag is true, the max and progress values are ignored and an
        // animated bar is shown.
        notificationBuilder.setProgress(100, 0, true);
        Intent dialogIntent = new Intent();
        dialogIntent.setClass(this, WiFi_dialog_force_stopInAppRecievingServiceActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationBuilder.setContentIntent(PendingIntent.getActivity(this, pendingIntentRequestCode, dialogIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        // Runs before the hotspot retry, so the notification is up even when the retry fails.
        startForeground(notificationId, notificationBuilder.build());

        // hotspotManager is null when onCreate failed and the service is stopping
        if (!hotspotStarted && hotspotManager != null) {
            WifiConfiguration newHotspotConfig = null;
            // Reads the same authentication preference as onCreate, so the retry picks the open or
            // secured configuration the same way.
            boolean AuthEnabled = preferences .getBoolean(getResources().getString(R.string.ENABLE_ACCESSE_POINT_AUTHENTICATION_PREF_KEY), false);
            if (AuthEnabled)
            {
                newHotspotConfig = createSecuredHotspotConfig(preferences);
            }else
            {
                newHotspotConfig = createOpenHotspotConfig(preferences);
            }
            hotspotStarted = hotspotManager.setHotspotEnabled(newHotspotConfig, true);
        }

        return  Service.START_NOT_STICKY;

    }
}
