/*
 * Sends a user's chosen files, apps, images, music, videos and folders to a receiver over one TCP
 * connection on a worker thread, then records every outcome in a local send log. The constructor
 * moves directories out of the file list and starts a FileCollectorThread that fills the folders
 * list in the background. run connects, agrees on version "1" and asks the receiver to accept. It
 * then calls the category senders in a fixed order, with folders last, after the scanner is
 * joined. Each sender removes an item from its list once the item is sent, refused or failed, so
 * afterwards the lists hold only items never reached; saveSendLog logs those as unsent beside the
 * sent and failed ones. Progress shows in one ongoing notification, and messages appear as toasts
 * posted to the main thread.
 */
package quavero.sendfilesandapps;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A Thread can be started only once, and the senders empty the item lists as they go, so each
 * batch of items needs a new instance.
 */
class FileSendThread extends Thread {


    /**
     * The receiver's TCP port; run connects to host on it for every connection attempt.
     */
    final int port = 8755;

    /**
     * Request code for the PendingIntent of all three notifications; with FLAG_UPDATE_CURRENT each
     * build refreshes the same pending intent instead of adding another.
     */
    final int notificationRequestCode = 35;
    /**
     * Shared by notifyProgress, notifyFolderProgress and notifyFinishing, so each post replaces
     * the previous notification rather than adding a second one.
     */
    final int notificationId = 37;


    /**
     * After the constructor this holds only the plain files; directories are moved into the scan
     * and sent by sendFolders.
     */
    ArrayList<File> files;
    ArrayList<FileItem> apps;

    /**
     * Each category list is emptied item by item by its sender; whatever is left when run ends is
     * logged as unsent.
     */
    ArrayList<File> images;
    ArrayList<File> videos;
    ArrayList<File> music;

    String host;
    /**
     * Reassigned on each connection attempt and closed in run's finally block.
     */
    Socket socket = null;

    /**
     * Set once the receiver refuses or the whole batch has gone out; it stops run's reconnect
     * loop.
     */
    boolean finished = false;

    /**
     * Successes collected for saveSendLog. Plain files, images, music and videos all end up here,
     * while sentApps and sentDirectoryNames hold the other kinds.
     */
    ArrayList<File> sentFiles = new ArrayList<>();
    ArrayList<String> sentDirectoryNames = new ArrayList<>();
    ArrayList<FileItem> sentApps = new ArrayList<>();
    /**
     * Names of the items chosen as files, each followed by "+", with directories tagged by the
     * localized folder word; it is appended at the end of the request in run.
     */
    StringBuilder namesSummary;

    /**
     * Items the receiver refused or did not confirm, each with a type letter and a cause letter;
     * saveSendLog writes them with state -1.
     */
    ArrayList<SendLogEntry> failedItems;


    Context context;

    NotificationManager notificationManager;

    /**
     * One 8 KB copy buffer shared by all senders; only this thread reads files into it.
     */
    byte[] buffer = new byte[8192];

    /**
     * Start time of the one-second throttle used by the notify methods.
     */
    long lastNotifyTime = System.currentTimeMillis();

    /**
     * Running count of file bytes written across files, apps, images, music and videos. Folder
     * bytes are not added, so folder progress is shown as indeterminate.
     */
    long bytesSent = 0;
    /**
     * Fixed in the constructor from the non-folder items and sent to the receiver before the first
     * item; it is the divisor of the progress percentage.
     */
    long totalBytes;

    /**
     * Bound to the main looper so showToast can show toasts from this worker thread.
     */
    Handler handler;


    // to check if the device started sending files
    boolean started = false;

    // set when the receiver did not respond in time
    boolean timedOut = false;

    /**
     * Written into the receiver column of every log row.
     */
    final String receiverName;


    ProtocolMessages messages;

    /**
     * Fills folders in the background; run joins it before sendFolders and again before
     * saveSendLog.
     */
    FileCollectorThread folderScanner;


    /**
     * Volatile, so a write from another thread is seen here without locking. run also sets it when
     * it ends with this thread interrupted.
     */
    volatile boolean cancelled = false;

    /**
     * Taken before the directories leave files, so it counts them too; it forms the file part of
     * the total in the receiver request.
     */
    int fileCount = 0;
    /**
     * One inner list of FileItems per chosen directory, filled by folderScanner.
     */
    ArrayList<ArrayList<FileItem>> folders;

    public FileSendThread(Context context, String host, ArrayList<File> files, ArrayList<FileItem> apps,
                          ArrayList<File> images, ArrayList<File> videos, ArrayList<File> music, String receiverName) {
        namesSummary = new StringBuilder();
        this.context = context;
        this.files = files;
        this.apps = apps;
        this.images = images;
        this.videos = videos;
        this.music = music;
        this.host = host;
        handler = new Handler(context.getMainLooper());
        messages = new ProtocolMessages();

        // Counted before the directory removal below, so a choice of two files and one directory
        // gives 3.
        fileCount = this.files.size();

        // Example: a file "a.txt" and a directory "Docs" give "a.txt+Docs <folder word>+".
        for(File file:this.files){
            if(file.isDirectory()){
                namesSummary.append(file.getName()).append(" ").append(context.getResources().getString(R.string.folder)).append("+");
            }else {
                namesSummary.append(file.getName()).append("+");
            }
        }

        ArrayList<File> folders = new ArrayList<>();

        // Removing through the iterator is what allows deleting from files while walking it; a
        // for-each loop would throw ConcurrentModificationException.
        Iterator<File> iterator = this.files.iterator();
        while (iterator.hasNext()){
            File file = iterator.next();
            if(file.isDirectory()){
                folders.add(file);
                iterator.remove();
            }
        }

        // The size only sets the capacity; the list starts empty and the scanner adds to it.
        this.folders = new ArrayList<ArrayList<FileItem>>(folders.size());
        folderScanner = new FileCollectorThread(context,folders,this.folders);

        // Started here so scanning overlaps with connecting and with sending the other categories.
        folderScanner.start();

        // Computed after directories leave files, so folder contents are not part of the total.
        totalBytes = totalSize();

        failedItems = new ArrayList<>();

        this.receiverName = receiverName;
    }


    /**
     * Adds File.length over the plain files, music, images, videos and app files. File.length
     * gives 0 for a missing file, so a vanished item adds nothing.
     */
    private long totalSize() {
        long size = 0;

        for (File f : this.files) {
            size += f.length();
        }


        for (File f : this.music) {
            size += f.length();
        }

        for (File f : this.images) {
            size += f.length();
        }

        for (File f : this.videos) {
            size += f.length();
        }


        for (FileItem fileItem : this.apps) {
            size += fileItem.getFile().length();
        }


        return size;
    }

    /**
     * Estimate sent before a folder: the lengths of its entries that are regular files, plus 1000
     * per entry whether or not the entry has a file. Example: entries of 500 bytes, 1500 bytes and
     * one with no file give 2000 + 3 × 1000 = 5000.
     */
    private long folderSize(ArrayList<FileItem> folder) {
        long size = 0;
        for (FileItem item : folder) {
            File f = item.getFile();
            if (f != null && f.isFile()) {
                size += f.length();
            }
        }

        size = size + folder.size() * 1000;
        return size;

    }


    /**
     * Drops one leading slash, then keeps what comes before the next slash. Example:
     * "/DCIM/Camera/a.jpg" gives "DCIM", while "a.jpg" has no slash and is returned whole.
     */
    private String topLevelName(String name) {
        StringBuilder topLevel = new StringBuilder(name);
        if (topLevel.toString().startsWith("/")) {
            topLevel = new StringBuilder(topLevel.substring(1));
        }
        if (topLevel.toString().contains("/")) {
            topLevel = new StringBuilder(topLevel.substring(0, topLevel.indexOf("/")));
        }
        return topLevel.toString();
    }

    /**
     * Sends the plain files in list order. The count goes first, even when it is 0, so the
     * receiver knows how many exchanges follow. For each file the length goes out and a reply is
     * awaited; on "OK_SEND_THE_FILE" the name and raw bytes follow, and a second reply confirms
     * them. Every outcome removes the file from files, so after an IOException only the files not
     * yet reached remain for saveSendLog.
     */
    private void sendFiles(DataOutputStream dos, BufferedOutputStream bos, DataInputStream dis) throws IOException {

        String progressState = context.getResources().getString(R.string.sending_files);

        dos.writeInt(files.size());
        dos.flush();

        Iterator<File> iterator = files.iterator();
        while (iterator.hasNext()) {
            File file = iterator.next();

            FileInputStream fis;
            try {

                // The receiver decides from the length alone whether it has room, before any name
                // or data is sent.
                dos.writeLong(file.length());
                dos.flush();

                String reply = dis.readUTF();
                if (reply.equals("OK_SEND_THE_FILE")) {


                    // send the file name first
                    String fileName = file.getName();
                    dos.writeUTF(fileName);
                    dos.flush();


                    // The file is opened only after its name has been sent.
                    fis = new FileInputStream(file);
                    BufferedInputStream bis = new BufferedInputStream(fis);
                    try {
                        int b;
                        while ((b = bis.read(buffer)) != -1) {
                            bos.write(buffer, 0, b);
                            bytesSent += b;
                            notifyProgress(false, bytesSent, fileName, progressState);
                        }
                    } finally {
                        // Closing in finally frees the file handle even when a socket write fails
                        // mid-copy.
                        bis.close();
                    }
                    // Pushes the last buffered bytes out before waiting for the confirmation;
                    // otherwise the tail could sit in the buffer while both sides wait.
                    bos.flush();

                    reply = dis.readUTF();

                    // Any other reply counts as a failure with cause "u": the bytes went out, but
                    // the file is logged as failed and no toast is shown.
                    if (reply.equals("FILE_RECEIVING_COMPLETED_SEND_THE_NEXT_FILE")) {
                        showToast(file.getName() + " " + context.getResources().getString(R.string.sent));
                        sentFiles.add(file);
                        iterator.remove();
                    } else {
                        failedItems.add(new SendLogEntry("f", file.getName(), file.getAbsolutePath(), "u"));
                        iterator.remove();
                    }
                } else if (reply.equals("NO_MEMORY_DO_NOT_SEND_THE_FILE")) {
                    // Cause "m" marks a refusal for lack of space; the loop goes on to the next
                    // file.
                    showToast(context.getResources().getString(R.string.can_not_send) + " " + file.getName() + " " + context.getResources().getString(R.string.the_receiving_device_has_no_memory));
                    failedItems.add(new SendLogEntry("f", file.getName(), file.getAbsolutePath(), "m"));
                    iterator.remove();
                } else {
                    // Any other first reply skips the file with cause "u".
                    showToast(context.getResources().getString(R.string.sending) + " " + file.getName() + " " + context.getResources().getString(R.string.failed));
                    failedItems.add(new SendLogEntry("f", file.getName(), file.getAbsolutePath(), "u"));
                    iterator.remove();
                }

            } catch (FileNotFoundException ex) {
                // The length and name may already be out, and the receiver then waits for this
                // file's bytes: the session cannot go on, so the run ends and logs what is unsent.
                ex.printStackTrace();
                throw ex;
            }
        }
    }

    // update the notification
    private void notifyProgress(boolean forceUpdate, long bytesRead, String fileName, String progressState) {

        // If the clock moved back, the throttle start is pulled back to now, so updates do not
        // stall until the clock catches up.
        if (lastNotifyTime > System.currentTimeMillis()) {
            lastNotifyTime = System.currentTimeMillis();
        }
        // At most one post per second unless forceUpdate is set; every caller here passes false.
        if (System.currentTimeMillis() - lastNotifyTime > 1000 || forceUpdate) {


            if (notificationManager == null) {
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            }

            NotificationCompat.Builder Builder = new NotificationCompat.Builder(context);

            String title = context.getResources().getString(R.string.app_name);

            Builder.setContentInfo(progressState);
            Builder.setContentTitle(title);
            Builder.setOngoing(true);
            Builder.setContentText(context.getResources().getString(R.string.sending) + " " + fileName);
            Builder.setWhen(System.currentTimeMillis());
            Builder.setSmallIcon(R.drawable.ic_sending);
            // Percentage of totalBytes sent so far: 5,000,000 of 20,000,000 bytes gives 25. The
            // multiplication happens in long before the division, so large counts keep their
            // precision.
            Builder.setProgress(100, (int) ((100 * bytesRead) / totalBytes), false);

            // Tapping the notification opens WiFi_dialog_ForceStopInAppSendingServiceActivity in a
            // new task.
            Intent service_killer_activity = new Intent();
            service_killer_activity.setClass(context, WiFi_dialog_ForceStopInAppSendingServiceActivity.class);
            service_killer_activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            PendingIntent cancelSendingServiceIntent = PendingIntent.getActivity(context, notificationRequestCode, service_killer_activity, PendingIntent.FLAG_UPDATE_CURRENT);

            Builder.setContentIntent(cancelSendingServiceIntent);

            // Nothing is posted once this thread is interrupted, so a stopped send does not bring
            // back an ongoing notification.
            if (!Thread.currentThread().isInterrupted()) {
                notificationManager.notify(notificationId, Builder.build());
            }

            // Reset only after a post, so skipped calls keep counting from the last update that
            // was shown.
            lastNotifyTime = System.currentTimeMillis();

        }
    }

    //update the notification
    private void notifyFolderProgress(boolean forceUpdate, String entryName) {

        // Same guard against a clock that moved back as in notifyProgress.
        if (lastNotifyTime > System.currentTimeMillis()) {
            lastNotifyTime = System.currentTimeMillis();
        }
        // A null name posts nothing and leaves the throttle time untouched.
        if (entryName == null)
            return;
        if (System.currentTimeMillis() - lastNotifyTime > 1000 || forceUpdate) {


            if (notificationManager == null) {
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            }

            NotificationCompat.Builder Builder = new NotificationCompat.Builder(context);

            String title = context.getResources().getString(R.string.app_name);

            Builder.setContentInfo(context.getResources().getString(R.string.sending_folders));
            Builder.setContentTitle(title);
            Builder.setOngoing(true);
            String notificationText = context.getResources().getString(R.string.sending) + " " + entryName;

            // Long paths are shortened to their first and last parts. Taking the prefix as
            // "Sending", the text "Sending DCIM/Camera/2020/a.jpg" splits into four parts and
            // becomes "Sending DCIM/.../a.jpg"; text with only two parts stays as it is.
            if (notificationText.length() > 25 && notificationText.contains("/")) {
                try {
                    String[] pathParts = notificationText.split("/");
                    if (pathParts.length > 2) {
                        notificationText = pathParts[0] + "/" + "..." + "/" + pathParts[pathParts.length - 1];
                    }
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }
            }

            Builder.setContentText(notificationText);
            Builder.setWhen(System.currentTimeMillis());
            Builder.setSmallIcon(R.drawable.ic_sending);
            // Indeterminate, since folder bytes are not counted in bytesSent.
            Builder.setProgress(100, 0, true);

            Intent service_killer_activity = new Intent();
            service_killer_activity.setClass(context, WiFi_dialog_ForceStopInAppSendingServiceActivity.class);
            service_killer_activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            PendingIntent cancelSendingServiceIntent = PendingIntent.getActivity(context, notificationRequestCode, service_killer_activity, PendingIntent.FLAG_UPDATE_CURRENT);

            Builder.setContentIntent(cancelSendingServiceIntent);

            if (!Thread.currentThread().isInterrupted()) {
                notificationManager.notify(notificationId, Builder.build());
            }

            lastNotifyTime = System.currentTimeMillis();

        }
    }

    //notify when all files are sent and just finishing.
    private void notifyFinishing() {

        // Posts without the throttle, replacing the last progress notification under the same id.
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        NotificationCompat.Builder Builder = new NotificationCompat.Builder(context);

        String title = context.getResources().getString(R.string.app_name);


        Builder.setContentTitle(title);
        Builder.setOngoing(true);
        Builder.setContentText(context.getResources().getString(R.string.finishing));
        Builder.setWhen(System.currentTimeMillis());
        Builder.setSmallIcon(R.drawable.ic_sending);
        // No byte count applies at this stage, so the bar is indeterminate.
        Builder.setProgress(100, 0, true);

        Intent service_killer_activity = new Intent();
        service_killer_activity.setClass(context, WiFi_dialog_ForceStopInAppSendingServiceActivity.class);
        service_killer_activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent cancelSendingServiceIntent = PendingIntent.getActivity(context, notificationRequestCode, service_killer_activity, PendingIntent.FLAG_UPDATE_CURRENT);

        Builder.setContentIntent(cancelSendingServiceIntent);

        if (!Thread.currentThread().isInterrupted()) {
            notificationManager.notify(notificationId, Builder.build());
        }

        lastNotifyTime = System.currentTimeMillis();

    }

    /**
     * Same exchange as sendFiles for the music list. A sent track goes into sentFiles and is
     * logged with type "f", while failures keep type "m".
     */
    private void sendMusic(DataOutputStream dos, BufferedOutputStream bos, DataInputStream dis) throws IOException {
        String progressState = context.getResources().getString(R.string.sending_music);
        dos.writeInt(music.size());
        dos.flush();

        Iterator<File> iterator = music.iterator();

        while (iterator.hasNext()) {
            File file = iterator.next();
            FileInputStream fis;
            try {

                dos.writeLong(file.length());
                dos.flush();

                String reply = dis.readUTF();
                if (reply.equals("OK_SEND_THE_FILE")) {

                    String fileName = file.getName();
                    dos.writeUTF(fileName);
                    dos.flush();

                    fis = new FileInputStream(file);
                    BufferedInputStream bis = new BufferedInputStream(fis);
                    try {
                        int b;
                        while ((b = bis.read(buffer)) != -1) {
                            bos.write(buffer, 0, b);
                            bytesSent += b;
                            notifyProgress(false, bytesSent, file.getName(), progressState);
                        }
                    } finally {
                        bis.close();
                    }
                    bos.flush();

                    reply = dis.readUTF();

                    if (reply.equals("FILE_RECEIVING_COMPLETED_SEND_THE_NEXT_FILE")) {
                        showToast(file.getName() + " " + context.getResources().getString(R.string.sent));
                        sentFiles.add(file);
                        iterator.remove();
                    } else {
                        failedItems.add(new SendLogEntry("m", file.getName(), file.getAbsolutePath(), "u"));
                        iterator.remove();
                    }
                } else if (reply.equals("NO_MEMORY_DO_NOT_SEND_THE_FILE")) {
                    showToast(context.getResources().getString(R.string.can_not_send) + " " + file.getName() + " " + context.getResources().getString(R.string.the_receiving_device_has_no_memory));
                    failedItems.add(new SendLogEntry("m", file.getName(), file.getAbsolutePath(), "m"));
                    iterator.remove();
                } else {
                    showToast(context.getResources().getString(R.string.sending) + " " + file.getName() + " " + context.getResources().getString(R.string.failed));
                    failedItems.add(new SendLogEntry("m", file.getName(), file.getAbsolutePath(), "u"));
                    iterator.remove();
                }
            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
                throw ex;
            }
        }

    }

    /**
     * Toasts need a looper thread, so the message is posted to the main-thread handler and shown
     * there later; the call returns at once.
     */
    private void showToast(final String message) {
        final StringBuilder builder = new StringBuilder(message);
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, builder, Toast.LENGTH_LONG).show();
            }
        });
    }

    // SQLlite database logging of sending events
    private void saveSendLog() {
        // Writes one send_log row per item, all with the same time. Rows come in this order:
        // leftovers still in the lists (state -1), then failedItems, then the sent items (state
        // 1). It relies on the senders having emptied the lists as they went, and on the scanner
        // having been joined, since it reads folders.
        SQLiteDatabase db = null;
        LogDatabaseHelper dbHelper = null;
        // One timestamp for every row of this run, so its rows share a time value.
        long time = System.currentTimeMillis();
        try {
            dbHelper = new LogDatabaseHelper(context, 1);
            db = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();

            // Items still here were never reached, for example after a refusal, a dropped
            // connection or a cancel.
            if (files.size() > 0) {
                for (File f : files) {
                    values.put("name", f.getName());
                    values.put("path", f.getAbsolutePath());
                    values.put("receiver", receiverName);
                    values.put("state", -1);
                    values.put("time", time);
                    values.put("type", "f");

                    // A cancel wins over a time-out when both are set; with neither set, the row
                    // gets no f_cause at all.
                    if (cancelled) {
                        values.put("f_cause", "s_cancel");
                    } else if (timedOut) {
                        values.put("f_cause", "t_out");
                    }

                    // Each insert has its own try, so one failing row does not stop the rest.
                    try {
                        db.insert("send_log", null, values);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Clearing matters because rows do not all put the same keys; a leftover
                    // f_cause or path would otherwise carry into the next row.
                    values.clear();
                }
            }

            if (apps.size() > 0) {
                for (FileItem file : apps) {
                    values.put("name", file.getName());
                    // App rows log the FileItem's name but the path of its underlying file.
                    values.put("path", file.getFile().getAbsolutePath());
                    values.put("receiver", receiverName);
                    values.put("state", -1);
                    values.put("time", time);
                    values.put("type", "a");

                    if (cancelled) {
                        values.put("f_cause", "s_cancel");
                    } else if (timedOut) {
                        values.put("f_cause", "t_out");
                    }

                    try {
                        db.insert("send_log", null, values);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    values.clear();
                }
            }

            if (images.size() > 0) {
                for (File f : images) {
                    values.put("name", f.getName());
                    values.put("path", f.getAbsolutePath());
                    values.put("receiver", receiverName);
                    values.put("state", -1);
                    values.put("time", time);
                    values.put("type", "i");

                    if (cancelled) {
                        values.put("f_cause", "s_cancel");
                    } else if (timedOut) {
                        values.put("f_cause", "t_out");
                    }

                    try {
                        db.insert("send_log", null, values);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    values.clear();
                }
            }

            if (music.size() > 0) {
                for (File f : music) {
                    values.put("name", f.getName());
                    values.put("path", f.getAbsolutePath());
                    values.put("receiver", receiverName);
                    values.put("state", -1);
                    values.put("time", time);
                    values.put("type", "m");

                    if (cancelled) {
                        values.put("f_cause", "s_cancel");
                    } else if (timedOut) {
                        values.put("f_cause", "t_out");
                    }

                    try {
                        db.insert("send_log", null, values);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    values.clear();
                }
            }


            if (videos.size() > 0) {
                for (File f : videos) {
                    values.put("name", f.getName());
                    values.put("path", f.getAbsolutePath());
                    values.put("receiver", receiverName);
                    values.put("state", -1);
                    values.put("time", time);
                    values.put("type", "v");

                    if (cancelled) {
                        values.put("f_cause", "s_cancel");
                    } else if (timedOut) {
                        values.put("f_cause", "t_out");
                    }

                    try {
                        db.insert("send_log", null, values);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    values.clear();
                }
            }

            // Folder rows carry the top-level name of the first entry and no path. Empty folder
            // lists are skipped because they have no entry to take a name from.
            if (folders.size() > 0) {
                for (ArrayList<FileItem> folder : folders) {
                    if (folder.size() > 0) {
                        String name = topLevelName(folder.get(0).getName());
                        values.put("name", name);
                        values.put("receiver", receiverName);
                        values.put("state", -1);
                        values.put("time", time);
                        values.put("type", "d");

                        if (cancelled) {
                            values.put("f_cause", "s_cancel");
                        } else if (timedOut) {
                            values.put("f_cause", "t_out");
                        }

                        try {
                            db.insert("send_log", null, values);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        values.clear();

                    }
                }
            }


            // Each failure keeps its own type and cause letters; folder failures carry a null
            // path.
            for (SendLogEntry entry : failedItems) {
                values.put("name", entry.getName());
                values.put("path", entry.getPath());
                values.put("receiver", receiverName);
                values.put("state", -1);
                values.put("time", time);
                values.put("type", entry.getType());
                values.put("f_cause", entry.getFailureCause());

                try {
                    db.insert("send_log", null, values);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                values.clear();
            }


            // Sent rows get state 1 and no f_cause; rows from sentFiles get type "f".
            for (File f : sentFiles) {
                values.put("name", f.getName());
                values.put("path", f.getAbsolutePath());
                values.put("receiver", receiverName);
                values.put("state", 1);
                values.put("time", time);
                values.put("type", "f");

                try {
                    db.insert("send_log", null, values);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                values.clear();
            }

            // Sent apps are logged as in the unsent pass, with state 1 and no f_cause.
            for (FileItem file : sentApps) {
                values.put("name", file.getName());
                values.put("path", file.getFile().getAbsolutePath());
                values.put("receiver", receiverName);
                values.put("state", 1);
                values.put("time", time);
                values.put("type", "a");

                try {
                    db.insert("send_log", null, values);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                values.clear();
            }

            // Sent folder rows carry only the name, like the unsent folder rows above.
            for (String f : sentDirectoryNames) {
                values.put("name", f);
                values.put("receiver", receiverName);
                values.put("state", 1);
                values.put("time", time);
                values.put("type", "d");

                try {
                    db.insert("send_log", null, values);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                values.clear();
            }


        } catch (Exception exdb) {
            // A failure to open the database ends logging; rows already inserted stay.
            exdb.printStackTrace();
        } finally {

            // The database is closed before its helper, and each close has its own try so one
            // failure does not skip the other.
            if (db != null) {
                try {
                    db.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (dbHelper != null) {
                try {
                    dbHelper.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Same exchange as sendFiles for the video list; sent videos go into sentFiles, and failures
     * are logged with type "v".
     */
    private void sendVideos(DataOutputStream dos, BufferedOutputStream bos, DataInputStream dis) throws IOException {
        String progressState = context.getResources().getString(R.string.sending_videos);
        dos.writeInt(videos.size());
        dos.flush();

        Iterator<File> iterator = videos.iterator();

        while (iterator.hasNext()) {
            File file = iterator.next();
            FileInputStream fis;
            try {

                dos.writeLong(file.length());
                dos.flush();

                String reply = dis.readUTF();
                if (reply.equals("OK_SEND_THE_FILE")) {

                    String fileName = file.getName();
                    dos.writeUTF(fileName);
                    dos.flush();

                    fis = new FileInputStream(file);
                    BufferedInputStream bis = new BufferedInputStream(fis);
                    try {
                        int b;
                        while ((b = bis.read(buffer)) != -1) {
                            bos.write(buffer, 0, b);
                            bytesSent += b;
                            notifyProgress(false, bytesSent, file.getName(), progressState);
                        }
                    } finally {
                        bis.close();
                    }
                    bos.flush();

                    reply = dis.readUTF();

                    if (reply.equals("FILE_RECEIVING_COMPLETED_SEND_THE_NEXT_FILE")) {
                        showToast(file.getName() + " " + context.getResources().getString(R.string.sent));
                        sentFiles.add(file);
                        iterator.remove();
                    } else {
                        failedItems.add(new SendLogEntry("v", file.getName(), file.getAbsolutePath(), "u"));
                        iterator.remove();
                    }
                } else if (reply.equals("NO_MEMORY_DO_NOT_SEND_THE_FILE")) {
                    showToast(context.getResources().getString(R.string.can_not_send) + " " + file.getName() + " " + context.getResources().getString(R.string.the_receiving_device_has_no_memory));
                    failedItems.add(new SendLogEntry("v", file.getName(), file.getAbsolutePath(), "m"));
                    iterator.remove();
                } else {
                    showToast(context.getResources().getString(R.string.sending) + " " + file.getName() + " " + context.getResources().getString(R.string.failed));
                    failedItems.add(new SendLogEntry("v", file.getName(), file.getAbsolutePath(), "u"));
                    iterator.remove();
                }
            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
                throw ex;
            }
        }

    }

    /**
     * Same exchange as sendFiles for the image list; sent images go into sentFiles, and failures
     * are logged with type "i".
     */
    private void sendImages(DataOutputStream dos, BufferedOutputStream bos, DataInputStream dis) throws IOException {
        String progressState = context.getResources().getString(R.string.sending_images);
        dos.writeInt(images.size());
        dos.flush();

        Iterator<File> iterator = images.iterator();

        while (iterator.hasNext()) {
            File file = iterator.next();
            FileInputStream fis;
            try {

                dos.writeLong(file.length());
                dos.flush();

                String reply = dis.readUTF();
                if (reply.equals("OK_SEND_THE_FILE")) {

                    String fileName = file.getName();

                    dos.writeUTF(fileName);
                    dos.flush();


                    fis = new FileInputStream(file);
                    BufferedInputStream bis = new BufferedInputStream(fis);
                    try {
                        int b;
                        while ((b = bis.read(buffer)) != -1) {
                            bos.write(buffer, 0, b);
                            bytesSent += b;
                            notifyProgress(false, bytesSent, file.getName(), progressState);
                        }
                    } finally {
                        bis.close();
                    }
                    bos.flush();

                    reply = dis.readUTF();

                    if (reply.equals("FILE_RECEIVING_COMPLETED_SEND_THE_NEXT_FILE")) {
                        showToast(file.getName() + " " + context.getResources().getString(R.string.sent));
                        sentFiles.add(file);
                        iterator.remove();
                    } else {
                        failedItems.add(new SendLogEntry("i", file.getName(), file.getAbsolutePath(), "u"));
                        iterator.remove();
                    }
                } else if (reply.equals("NO_MEMORY_DO_NOT_SEND_THE_FILE")) {
                    showToast(context.getResources().getString(R.string.can_not_send) + " " + file.getName() + " " + context.getResources().getString(R.string.the_receiving_device_has_no_memory));
                    failedItems.add(new SendLogEntry("i", file.getName(), file.getAbsolutePath(), "m"));
                    iterator.remove();
                } else {
                    showToast(context.getResources().getString(R.string.sending) + " " + file.getName() + " " + context.getResources().getString(R.string.failed));
                    failedItems.add(new SendLogEntry("i", file.getName(), file.getAbsolutePath(), "u"));
                    iterator.remove();
                }
            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
                throw ex;
            }
        }

    }

    /**
     * Same exchange as sendFiles for apps, except that the name on the wire is the FileItem's name
     * rather than the file's own name, and a sent app goes into sentApps and is logged with type
     * "a".
     */
    private void sendApps(DataOutputStream dos, BufferedOutputStream bos, DataInputStream dis) throws IOException {
        String progressState = context.getResources().getString(R.string.sending_apps);
        dos.writeInt(apps.size());
        dos.flush();

        Iterator<FileItem> iterator = apps.iterator();

        while (iterator.hasNext()) {

            FileInputStream fis;
            try {
                // Here next() sits inside the try, unlike in the other senders; the catch sees
                // only FileNotFoundException, so the flow is the same.
                FileItem item = iterator.next();
                dos.writeLong(item.getFile().length());
                dos.flush();

                String reply = dis.readUTF();
                if (reply.equals("OK_SEND_THE_FILE")) {

                    // send the file name first
                    dos.writeUTF(item.getName());
                    dos.flush();

                    fis = new FileInputStream(item.getFile());
                    BufferedInputStream bis = new BufferedInputStream(fis);
                    try {
                        int b;
                        while ((b = bis.read(buffer)) != -1) {
                            bos.write(buffer, 0, b);
                            bytesSent += b;
                            notifyProgress(false, bytesSent, item.getName(), progressState);
                        }
                    } finally {
                        bis.close();
                    }
                    bos.flush();

                    reply = dis.readUTF();

                    if (reply.equals("FILE_RECEIVING_COMPLETED_SEND_THE_NEXT_FILE")) {
                        showToast(item.getName() + " " + context.getResources().getString(R.string.sent));
                        sentApps.add(item);
                        iterator.remove();
                    } else {
                        failedItems.add(new SendLogEntry("a", item.getName(), item.getFile().getAbsolutePath(), "u"));
                        iterator.remove();
                    }
                } else if (reply.equals("NO_MEMORY_DO_NOT_SEND_THE_FILE")) {
                    showToast(context.getResources().getString(R.string.can_not_send) + " " + item.getName() + " " + context.getResources().getString(R.string.the_receiving_device_has_no_memory));
                    failedItems.add(new SendLogEntry("a", item.getName(), item.getFile().getAbsolutePath(), "m"));
                    iterator.remove();
                } else {
                    showToast(context.getResources().getString(R.string.sending) + " " + item.getName() + " " + context.getResources().getString(R.string.failed));
                    failedItems.add(new SendLogEntry("a", item.getName(), item.getFile().getAbsolutePath(), "u"));
                    iterator.remove();
                }
            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
                throw ex;
            }


        }
    }

    /**
     * Sends each scanned folder as one exchange. After the folder count it sends the estimate from
     * folderSize. On "OK_SEND_THE_DIRECTORY" it sends the entry count, then for each entry a
     * length, the entry name and the raw bytes; -7 takes the place of the length for an entry
     * without a file. One reply confirms the whole folder.
     */
    private void sendFolders(DataOutputStream dos, BufferedOutputStream bos, DataInputStream dis) throws IOException {

        dos.writeInt(folders.size());
        dos.flush();

        Iterator<ArrayList<FileItem>> iterator = this.folders.iterator();

        while (iterator.hasNext()) {
            ArrayList<FileItem> folder = iterator.next();
            long folderSize = folderSize(folder);
            // Reads the first entry, so each folder list must hold at least one entry by this
            // point.
            String dirToSendName = topLevelName(folder.get(0).getName());

            dos.writeLong(folderSize);
            dos.flush();

            String reply = dis.readUTF();
            if (reply.equals("OK_SEND_THE_DIRECTORY")) {
                Iterator<FileItem> i = folder.iterator();
                dos.writeInt(folder.size());
                dos.flush();
                while (i.hasNext()) {
                    FileItem item = i.next();
                    String entryName = item.getName();
                    if (entryName.startsWith("/")) entryName = entryName.substring(1);
                    // The leading slash is dropped for display only; the name on the wire keeps
                    // it.
                    notifyFolderProgress(false, entryName);
                    if (item.getFile() != null) {
                        FileInputStream fis;
                        File file = item.getFile();
                        // The length and name go before the bytes, so the receiver knows how much
                        // to read for this entry.
                        dos.writeLong(file.length());
                        dos.writeUTF(item.getName());
                        dos.flush();


                        fis = new FileInputStream(file);
                        BufferedInputStream bis = new BufferedInputStream(fis);
                        try {
                            int b;
                            while ((b = bis.read(buffer)) != -1) {
                                bos.write(buffer, 0, b);

                            }
                        } finally {
                            bis.close();
                        }
                    } else {
                        // For an entry without a file only the name follows this value; no bytes
                        // are sent.
                        dos.writeLong(-7);
                        dos.writeUTF(item.getName());
                        dos.flush();
                    }

                    // Entries are removed as they go out, so after a dropped connection the folder
                    // keeps only its unsent entries.
                    i.remove();
                }

                // Because dos wraps bos, each entry's header flush also pushes out the previous
                // entry's bytes; this flush pushes the last entry's bytes before the reply is
                // read.
                bos.flush();
                reply = dis.readUTF();

                if (reply.equals("DIRECTORY_RECEIVING_COMPLETED_SEND_THE_NEXT_DIRECTORY")) {
                    showToast(dirToSendName + " " + context.getResources().getString(R.string.sent));
                    sentDirectoryNames.add(dirToSendName);
                } else {
                    // A folder that was fully sent but not confirmed is logged as failed with
                    // cause "u".
                    failedItems.add(new SendLogEntry("d", dirToSendName, null, "u"));
                }

                iterator.remove();

            } else if (reply.equals("NO_MEMORY_DO_NOT_SEND_THE_DIRECTORY")) {
                showToast(context.getResources().getString(R.string.can_not_send) + " " + dirToSendName + " " + context.getResources().getString(R.string.the_receiving_device_has_no_memory));
                failedItems.add(new SendLogEntry("d", dirToSendName, null, "m"));
                iterator.remove();
            } else {
                showToast(context.getResources().getString(R.string.sending) + " " + dirToSendName + " " + context.getResources().getString(R.string.failed));
                failedItems.add(new SendLogEntry("d", dirToSendName, null, "u"));
                iterator.remove();
            }

        }
    }

    @Override
    public void run() {


        // Each pass makes one connection and one exchange. Passes repeat when the receiver's reply
        // to the request is not recognized, or when a read times out before sending began. They
        // stop once finished is set, the thread is interrupted, or one of the breaks below is
        // taken.
        while (!finished && !Thread.currentThread().isInterrupted()) {
            DataOutputStream dos = null;
            DataInputStream dis = null;
            BufferedOutputStream bos = null;
            try {

                long startConnectTime = System.currentTimeMillis();
                boolean retry = true;
                // Retries at once after each failed attempt, for up to 60 seconds from the first
                // try. On time-out the break leaves retry true, which ends the run below.
                while (retry && !Thread.currentThread().isInterrupted()) {
                    try {
                        socket = new Socket(host, port);
                        retry = false;
                    } catch (Exception ex) {
                        if (System.currentTimeMillis() - startConnectTime > 60000) {
                            timedOut = true;
                            showToast(context.getResources().getString(R.string.no_receiver_response_sending_canceled));
                            break;
                        } else {
                            retry = true;
                        }
                        // If the clock moved back, the start time is pulled back to now, so the
                        // 60-second limit still applies.
                        if (startConnectTime > System.currentTimeMillis())
                            startConnectTime = System.currentTimeMillis();
                    }
                }

                // the receiver could not be reached in time, or the send was stopped: give up
                if (retry) {
                    break;
                }

                // During the handshake and the wait for acceptance, each read gives up after 30
                // seconds.
                socket.setSoTimeout(30000);

                bos = new BufferedOutputStream(socket.getOutputStream());
                // dos writes through bos, so the senders can mix typed fields on dos with raw
                // bytes on bos in one ordered stream.
                dos = new DataOutputStream(bos);

                // The receiver must answer with "version " followed by "1"; any other answer ends
                // the run.
                dos.writeUTF("version " + "1");
                dos.flush();

                dis = new DataInputStream(socket.getInputStream());

                String response = dis.readUTF();

                if (response.contains("version ")) {
                    String receiverVersionString = response.substring("version ".length());
                    if (!receiverVersionString.equals("1")) {
                        // A receiver of another version never takes this request, so reconnecting
                        // cannot help: give up as on an unknown response.
                        showToast(context.getResources().getString(R.string.unknown_receiver_response));
                        break;
                    }
                } else {
                    showToast(context.getResources().getString(R.string.unknown_receiver_response));
                    break;
                }

                // Counts directories through fileCount, plus the apps, images, videos and music.
                int totalFiles = fileCount + apps.size() + images.size() + videos.size() + music.size();

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                // Falls back to the device model when no name was saved.
                String deviceName = sharedPreferences.getString(context.getResources().getString(R.string.WIFI_DEVICE_NAME_PREF_KEY), Build.MODEL);

                StringBuilder namesBuilder = new StringBuilder();

                namesBuilder.append("+");

                for (FileItem file : apps) {
                    namesBuilder.append(file.getName()).append("+");
                }

                for (File file : images) {
                    namesBuilder.append(file.getName()).append("+");
                }

                for (File file : videos) {
                    namesBuilder.append(file.getName()).append("+");
                }

                for (File file : music) {
                    namesBuilder.append(file.getName()).append("+");
                }

                namesBuilder.append(namesSummary);

                // Example: device "Tab" with one app "x.apk" and one file "a.txt" gives
                // "1+Tab+want to send to you +2+x.apk+a.txt+".
                String dataToSend = "1+" +
                        deviceName +
                        "+want to send to you +" +
                        Integer.toString(totalFiles) +
                        namesBuilder;

                dos.writeUTF(dataToSend);
                dos.flush();

                response = dis.readUTF();

                // The receiver repeats the wait reply until its user decides; each read still has
                // the 30-second limit.
                while (true) {
                    if (response.equals("WAIT_FOR_RECEIVING_USER_ACCEPT_OR_REFUSE_RECEIVING")) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ex) {
                            // On interrupt the flag is restored and the loop is left; the outer
                            // loop then ends on the flag.
                            ex.printStackTrace();
                            Thread.currentThread().interrupt();
                            break;
                        }
                        response = dis.readUTF();
                    } else if (response.equals("I_REFUSE_RECEIVING")) {
                        // A refusal sets finished, so no reconnect follows; the items stay in
                        // their lists and are logged as unsent.
                        showToast(context.getResources().getString(R.string.receiving_not_accepted));
                        finished = true;
                        break;
                    } else if (response.equals("OK_START_THE_SENDING_PROCESSE")) {

                        // A longer read limit once sending starts, covering the receiver's work
                        // between replies.
                        socket.setSoTimeout(120000);

                        // The whole non-folder total, sent before the first category.
                        dos.writeLong(totalBytes);
                        dos.flush();

                        // From here on a read timeout ends the run instead of leading to a
                        // reconnect.
                        started = true;

                        // The order must match what the receiver reads: files, apps, images,
                        // music, videos, then folders.
                        sendFiles(dos, bos, dis);

                        sendApps(dos, bos, dis);
                        sendImages(dos, bos, dis);
                        sendMusic(dos, bos, dis);//send audio files
                        sendVideos(dos, bos, dis);//send video files
                        // Folders may still be scanning. The wait happens only now, after the
                        // other categories, so scanning overlaps with sending.
                        if (folderScanner != null && folderScanner.isAlive()) {
                            folderScanner.reportProgress = true;

                            try {
                                folderScanner.join();
                            } catch (InterruptedException ignored) {
                                ignored.printStackTrace();
                                // The restored flag makes the check below skip sendFolders, and
                                // the scanner is told to stop.
                                Thread.currentThread().interrupt();
                                folderScanner.reportProgress = false;
                                try {
                                    folderScanner.interrupt();
                                } catch (Exception ignored2) {
                                    ignored2.printStackTrace();
                                }
                            }

                        }
                        if (!Thread.currentThread().isInterrupted()) {
                            sendFolders(dos, bos, dis);
                        }//send folders
                        dos.flush();
                        bos.flush();

                        notifyFinishing();
                        // Set only after every category has gone out, so the outer loop does not
                        // reconnect.
                        finished = true;

                        break;
                    } else {
                        // Any other reply leaves finished unset, so the outer loop opens a new
                        // connection and sends the request again.
                        break;
                    }
                }


            } catch (SocketTimeoutException ex) {

                // A timeout before sending began is absorbed and the outer loop reconnects; once
                // sending has begun, the run ends and timedOut is set for the log.
                if (started) {
                    showToast(context.getResources().getString(R.string.no_receiver_response_sending_error));
                    timedOut = true;
                    break;
                }
            } catch (IOException ex) {
                // Any other I/O failure, including a file that could not be opened, ends the run
                // without a toast; items left in the lists are logged as unsent.
                ex.printStackTrace();
                break;
            } finally {

                // The socket is closed first and each stream after it, each in its own try so one
                // failure does not skip the rest.
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
                if (bos != null) {
                    try {
                        bos.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
                if (dos != null) {
                    try {
                        dos.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
                if (dis != null) {
                    try {
                        dis.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }

        }
        // Makes saveSendLog mark every unsent row with "s_cancel". Clearing the flag lets the join
        // below wait.
        if (Thread.interrupted()) {
            cancelled = true;
        }
        // A run that ended early may leave the scanner still adding to folders; saveSendLog reads
        // them once it is done. A stopped send does not wait for the rest of the scan.
        if (cancelled) {
            folderScanner.interrupt();
        }
        try {
            // If this wait is itself interrupted, logging goes ahead anyway.
            folderScanner.join();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        saveSendLog();
        // Stops the service named WiFi_sending_clientService once the log has been written.
        context.stopService(new Intent(context, WiFi_sending_clientService.class));

    }


}
