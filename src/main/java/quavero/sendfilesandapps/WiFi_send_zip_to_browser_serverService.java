/*
 * Runs as a started foreground service that serves the user's selected files and apps through
 * ZipSendingThread on a fixed port, while switching the device hotspot to a name and security
 * setting taken from preferences. onCreate moves the selections out of WiFi_sending_Activity's
 * static lists, opens the listening socket, starts the thread and replaces the hotspot
 * configuration, keeping the old one. onStartCommand runs after it, posts the ongoing notification
 * and retries the hotspot if it did not start. onDestroy stops the thread and sockets and puts the
 * saved configuration back, while the static running flag tells activities that a session is
 * active.
 */
package quavero.sendfilesandapps;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiConfiguration;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;

public class WiFi_send_zip_to_browser_serverService extends Service {
    /**
     * Must match the port in the address the activity shows to the user.
     */
    final int port = 8777;
    ServerSocket serverSocket;
    ArrayList<File> filesToSend;
    ArrayList<FileItem> appsToSend;
    ZipSendingThread server;
    /**
     * Sent once onCreate has emptied the static selection lists.
     */
    final String listClearedAction="quaveroACTION_STATIC_LISTS_CLEARED";
    /**
     * Set at the start of onCreate and cleared near the end of onDestroy; the activity reads it to
     * block a second session and to decide what back does.
     */
    static volatile boolean running = false;

    PowerManager.WakeLock wakeLock;
    HotspotManager hotspotManager;
    SharedPreferences preferences;
    /**
     * Configuration read before this service changed the hotspot; onDestroy restores it and then
     * sets the field back to null.
     */
    WifiConfiguration hotspotConfig;

    /**
     * Broadcast only when the enable call in onCreate returns false; the retry in onStartCommand
     * sends nothing.
     */
    final String hotspotFailedAction="ah.appsACTION_INITIALIZING_HOT_SPOT_FAILED";

    /**
     * Builds a configuration with no key management, so no password is set; the SSID comes from
     * the device-name preference or Build.MODEL, the same name the activity displays.
     */
    private WifiConfiguration createOpenConfig(SharedPreferences preferences) {
        String name = preferences.getString(getResources().getString(R.string.WIFI_DEVICE_NAME_PREF_KEY), Build.MODEL);

        WifiConfiguration config = new WifiConfiguration();
        config.SSID = name;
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
     * Same as createOpenConfig except for WPA_PSK key management and a pre-shared key from the
     * password preference, which uses the same fallback the activity displays.
     */
    private WifiConfiguration createSecureConfig(SharedPreferences preferences) {
        String name = preferences.getString(getResources().getString(R.string.WIFI_DEVICE_NAME_PREF_KEY), Build.MODEL);

        WifiConfiguration config = new WifiConfiguration();
        config.SSID = name;
        config.status = WifiConfiguration.Status.DISABLED;
        config.priority = 40;
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        //set password.
        config.preSharedKey = preferences.getString(getResources().getString(R.string.WIFI_HOTSPOT_PASSWORD_PREF_KEY), "123456789");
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
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onCreate() {
        // Set before anything that can fail, so the activity sees an active session even if socket
        // setup then stops the service.
        running =true;
        super.onCreate();
        PowerManager powerManager =(PowerManager)getSystemService(POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off while clients download; it
        // is released in onDestroy.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"SEND_FILES_TO_BROWSER_SERVER");
        wakeLock.acquire();
	    // Each static list is copied into this service's list before it is cleared, so the
	    // selection belongs to this session alone; clearing first would lose the items. Files,
	    // images, videos and music end up in one list of files, and apps go into their own list.
	    filesToSend =new ArrayList<>(WiFi_sending_Activity.selectedFiles);
        WiFi_sending_Activity.selectedFiles.clear();
        filesToSend.addAll(WiFi_sending_Activity.selectedImages);
        WiFi_sending_Activity.selectedImages.clear();
        filesToSend.addAll(WiFi_sending_Activity.selectedVideos);
        WiFi_sending_Activity.selectedVideos.clear();
        filesToSend.addAll(WiFi_sending_Activity.selectedMusic);
        WiFi_sending_Activity.selectedMusic.clear();

        appsToSend=new ArrayList<>(WiFi_sending_Activity.selectedApps);
        WiFi_sending_Activity.selectedApps.clear();
        sendBroadcast(new Intent(listClearedAction));
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        hotspotManager = new HotspotManager(this);
        try {
            // Binding the port can throw IOException, for example when another socket already
            // holds it; the outer catch then stops the service, and onDestroy's separate try
            // blocks absorb the errors caused by the fields left unset.
            serverSocket = new ServerSocket(port);
            // The thread gets the socket and both lists and starts serving before the hotspot is
            // changed.
            server = new ZipSendingThread(this,serverSocket, appsToSend, filesToSend);
            server.start();
            try {
                // Kept so onDestroy can restore the previous setup; the disable call has its own
                // try, so a failure there does not stop the new configuration from being applied.
                hotspotConfig = hotspotManager.getHotspotConfig();
                try {
                    //Disable the hotspot
                    hotspotManager.setHotspotEnabled(hotspotConfig, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                //Enable the hotspot with the new configuration.
                WifiConfiguration newConfig;
                // The preference the activity reads to decide whether to show a password also
                // picks the secure or the open configuration here.
                if (preferences.getBoolean(getResources().getString(R.string.ENABLE_ACCESSE_POINT_AUTHENTICATION_PREF_KEY), false))
                    newConfig = createSecureConfig(preferences);
                else
                    newConfig = createOpenConfig(preferences);
                // The result is stored so onStartCommand can retry; a false result sends the
                // failure broadcast, but an exception only prints its trace and leaves
                // hotspotStarted false.
                hotspotStarted = hotspotManager.setHotspotEnabled(newConfig, true);
                if (!hotspotStarted)
                    sendBroadcast(new Intent(hotspotFailedAction));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
            stopSelf();
        }
    }


    @Override
    public void onDestroy() {
        Toast.makeText(this,"service stopped",Toast.LENGTH_LONG).show();

        // The thread's silent flag is set before it is interrupted, and the interrupt is sent only
        // while the thread reports sending.
        if (server!=null)
        {
            server.silent=true;
            try {
                if (server.sending)
                    server.interrupt();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            // Closing the listening socket frees the port, so a later session can bind it again.
            serverSocket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
	        // When a transfer is in progress, the open client connection is closed too.
	        if (server!=null &&server.sending)
                server.clientSocket.close();
        }catch (Exception e)
        {e.printStackTrace();}

        try {
            //Restore the old configuration .
            if (hotspotConfig != null) {
                hotspotManager.setHotspotEnabled(hotspotConfig, false);
                hotspotManager.setHotspotConfig(hotspotConfig);
                hotspotConfig = null;
            } else {
                hotspotManager.setHotspotEnabled(new WifiConfiguration(), false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cleared at the end of cleanup, just before the wake lock is released.
        running = false;
        wakeLock.release();
        super.onDestroy();
    }
    /**
     * Field initializers run during construction, so this starts false even though it is declared
     * after onCreate; onCreate sets it from the enable result, and onStartCommand retries while it
     * is false.
     */
    boolean hotspotStarted =false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Builds the ongoing notification that startForeground needs; its indeterminate progress
        // bar and text show that the server is starting.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
        notificationBuilder.setContentTitle(getResources().getString(R.string.app_name));

        notificationBuilder.setOngoing(true);
        notificationBuilder.setTicker(getResources().getString(R.string.initializing_sending_server));
        notificationBuilder.setContentText(getResources().getString(R.string.initializing_sending_server));
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setSmallIcon(R.drawable.ic_sending);
        notificationBuilder.setProgress(100,0,true);
        Intent dialogIntent =new Intent();
        // Tapping the notification opens the stop dialog activity; FLAG_ACTIVITY_NEW_TASK is
        // needed to start an activity from a service context, and FLAG_UPDATE_CURRENT makes a
        // PendingIntent that already exists for request code 101 take the new intent's extras.
        dialogIntent.setClass(this,WiFi_dialog_stop_zip_sending_serviceActivity.class);
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationBuilder.setContentIntent(PendingIntent.getActivity(this,101,dialogIntent,PendingIntent.FLAG_UPDATE_CURRENT));
        startForeground(7,notificationBuilder.build());

        try {
            // onCreate always runs before the first onStartCommand, so on the first start this is
            // a second attempt, made only when the first returned false or threw; later start
            // requests skip it once the hotspot is up.
            if (!hotspotStarted) {
                WifiConfiguration newConfig;
                if (preferences.getBoolean(getResources().getString(R.string.ENABLE_ACCESSE_POINT_AUTHENTICATION_PREF_KEY), false))
                    newConfig = createSecureConfig(preferences);
                else
                    newConfig = createOpenConfig(preferences);
                hotspotStarted = hotspotManager.setHotspotEnabled(newConfig, true);
            }
        }catch (Exception e)
        {e.printStackTrace();}
        // The system does not recreate the service after killing it, so a session is never
        // restarted with the static lists that onCreate already emptied.
        return START_NOT_STICKY;
    }

}
