/*
 * Runs a Wi-Fi send as a started foreground service. onCreate marks it active, takes a partial
 * wake lock, copies each static selected list of WiFi_sending_Activity into its own list, empties
 * the static lists and broadcasts the list-cleared action so the activity refreshes. The first
 * onStartCommand reads the receiver address, receiver name and Wi-Fi flag from the intent, starts
 * a FileSendThread over the copies and posts an ongoing notification. onDestroy stops the thread,
 * switches Wi-Fi off if asked and releases the wake lock.
 */
package quavero.sendfilesandapps;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;

/**
 * Foreground service that sends the selection captured at creation to a receiver over Wi-Fi, using
 * a FileSendThread.
 */
public class WiFi_sending_clientService extends Service {


    /**
     * WiFi_sending_Activity reads this to refuse a new send; it is true from onCreate until
     * onDestroy.
     */
    static volatile boolean active = false ;
    ArrayList<File> files;
    ArrayList<File> music;
    ArrayList<File> videos;
    ArrayList<File> images;
    ArrayList<FileItem> apps;
    PowerManager.WakeLock wakeLock ;
    final int notificationId =37;
    final int pendingIntentRequestCode = 35 ;
    final String listClearedAction = "quaveroACTION_STATIC_LISTS_CLEARED";
    FileSendThread transferThread ;
    /**
     * Makes onStartCommand act only once, so a repeated start neither rereads extras nor posts the
     * notification again.
     */
    boolean serviceStarted = false;
    /**
     * Set from the OLD_WIFI extra; when true, onDestroy switches Wi-Fi off.
     */
    boolean restoreWifi = false;
    public WiFi_sending_clientService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        active = true;
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WIFI_SENDING_SERVICE");
        wakeLock.acquire();
        // Each list is copied before it is cleared, so the send keeps its own items while the
        // activity starts over with an empty selection.
        files = new ArrayList<File>(WiFi_sending_Activity.selectedFiles);
        WiFi_sending_Activity.selectedFiles.clear();
        music = new ArrayList<File>(WiFi_sending_Activity.selectedMusic);
        WiFi_sending_Activity.selectedMusic.clear();
        videos = new ArrayList<File>(WiFi_sending_Activity.selectedVideos);
        WiFi_sending_Activity.selectedVideos.clear();
        images = new ArrayList<File>(WiFi_sending_Activity.selectedImages);
        WiFi_sending_Activity.selectedImages.clear();
        apps = new ArrayList<FileItem>(WiFi_sending_Activity.selectedApps);
        WiFi_sending_Activity.selectedApps.clear();
        sendBroadcast(new Intent(listClearedAction));
    }

    @Override
    public void onDestroy() {
        active = false;
        if(this.transferThread!=null){
            try {
                transferThread.interrupt();
            }catch(Exception e){e.printStackTrace();}
            try {
                // The socket is closed as well as the thread interrupted, because blocking socket
                // I/O does not stop on interrupt; each step has its own try so one failure does
                // not skip the rest.
                transferThread.socket.close();
            }catch(Exception e){e.printStackTrace();}
            try {
                this.transferThread.folderScanner.interrupt();
            }catch(Exception e){e.printStackTrace();}
        }
        if(restoreWifi){
            WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            wifiManager.setWifiEnabled(false);
        }
        if(wakeLock!=null && wakeLock.isHeld())
            wakeLock.release();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(!this.serviceStarted) {
            this.restoreWifi = intent.getBooleanExtra("OLD_WIFI", false);
            String ip = intent.getStringExtra("ip");
            if(ip ==null || ip.equals("0.0.0.0"))
                ip = "192.168.43.1";
            String receiverName = intent.getStringExtra("R_N");
            if(receiverName==null)
                receiverName = "";
            if(transferThread ==null) {
                transferThread = new FileSendThread(this, ip, files, apps, images, videos, music, receiverName);
                transferThread.start();
            }
            this.serviceStarted = true;
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setContentTitle(getResources().getString(R.string.app_name));
            builder.setOngoing(true);
            builder.setTicker(getResources().getString(R.string.initializing_sending_service));
            builder.setContentText(getResources().getString(R.string.trying_to_connect_to_the_receiver));
            builder.setWhen(System.currentTimeMillis());
            builder.setSmallIcon(R.drawable.ic_sending);
            // An indeterminate bar with a maximum of 100 animates while the connection is tried.
            builder.setProgress(100, 0, true);
            final Intent dialogIntent = new Intent();
            dialogIntent.setClass(this, WiFi_dialog_ForceStopInAppSendingServiceActivity.class);
            dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Tapping the notification opens the force-stop dialog activity; FLAG_UPDATE_CURRENT
            // reuses any pending intent that already has this request code.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, pendingIntentRequestCode, dialogIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);
            startForeground(notificationId, builder.build());
        }
        // Not sticky: if the process is killed, the service is not recreated.
        return Service.START_NOT_STICKY;
    }
}
