/*
 * Serves a chosen set of files and directories to an HTTP client as one streamed, uncompressed zip
 * archive, accepting new connections until a full archive has been sent or the thread is
 * interrupted. The constructor starts a helper thread that turns each directory into FileItem
 * entries, and run() waits for that thread before it writes anything. For each accepted connection
 * run() writes a hand-built HTTP header and then stacks a ZipOutputStream over a
 * BufferedOutputStream over a ChunkedOutputStream. sendEntries writes the loose files first and
 * the collected entries second, while a timer closes the socket if no data has moved for 7
 * seconds. The notification methods share lastNotifyTime as a single throttle and the silent flag,
 * which suppresses posting.
 */
package quavero.sendfilesandapps;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Constructing an instance starts directory preparation at once; run() later blocks on the server
 * socket passed in.
 */
class ZipSendingThread extends Thread {
    Context context;
    ServerSocket serverSocket;
    /**
     * Volatile because the timeout timer's thread closes this socket while the sending thread is
     * writing to it.
     */
    volatile Socket clientSocket;
    /**
     * Filled by the preparation thread with names relative to each directory's parent; a FileItem
     * with a null file stands for a directory entry.
     */
    volatile ArrayList<FileItem> entries;
    /**
     * Changed in place by expandDirectories, which removes each directory, so after preparation
     * only non-directories remain here.
     */
    volatile ArrayList<File> files;
    /**
     * Refreshed after every write; the timeout timer measures inactivity against it.
     */
    private volatile long lastActivityTime;
    private final String connectAction = "BROWSER_CONNECT_TO_ZIP_SERVER_ACTION";
    private NotificationManager notificationManager;
    private final int bufferSize = 8192;
    /**
     * One timestamp for all three notification methods, so a notification from one delays the
     * throttled updates of the others.
     */
    private volatile long lastNotifyTime = System.currentTimeMillis(); //milliseconds
    /**
     * When true, notifications are built but not posted, and the throttle timestamp still
     * advances.
     */
    volatile boolean silent = false;
    volatile boolean sending = true;
    /**
     * Volatile, like totalCount, because the timer thread reads both to decide whether any items
     * remain unsent.
     */
    private volatile int sentCount = 0;
    private volatile int totalCount = 0;
    /**
     * run() joins this thread so entries and files are complete before sending starts.
     */
    Thread prepareThread;

    /**
     * The lists passed in are the ones the preparation thread modifies, and it may still be
     * changing them after the constructor returns.
     */
    ZipSendingThread(Context context, ServerSocket serverSocket, ArrayList<FileItem> entries, ArrayList<File> files) {
        this.context = context;
        this.serverSocket = serverSocket;
        this.entries = entries;
        this.files = files;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        //Expand directories in a separate thread
        prepareThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // force=true bypasses the throttle so the status shows at once.
                showNotification(true,
                        context.getResources().getString(R.string.prepareing_directories), 0);
                expandDirectories(ZipSendingThread.this.files);
                showNotification(true,
                        context.getResources().getString(R.string.ready_for_sending), 0);
            }
        }); //end of anonymos runnable class
        prepareThread.start();

        lastActivityTime = System.currentTimeMillis();
    } //end of ZipSendingThread constructor

    /**
     * Reports how many entries have been collected so far, with an indeterminate bar, at most once
     * per second unless forced.
     */
    private void showPreparedNotification(int prepared, boolean force) {
        long currentTime = System.currentTimeMillis();
        // If the clock has moved backwards, the difference would stay negative and block every
        // update; resetting the time means a later call passes normally, for example last=10000
        // and now=4000 resets to 4000, so a call at 5000 passes.
        if (lastNotifyTime > currentTime) lastNotifyTime = currentTime;
        if (currentTime - lastNotifyTime >= 1000 || force) { //Limit notifications to no more than once per second
            NotificationCompat.Builder notBuilder = new NotificationCompat.Builder(context);
            notBuilder.setContentTitle(context.getResources().getString(R.string.app_name));
            notBuilder.setOngoing(true);
            notBuilder.setContentText(Integer.toString(prepared) + " "
                    + context.getResources().getString(R.string.prepared));
            notBuilder.setWhen(System.currentTimeMillis());
            notBuilder.setSmallIcon(R.drawable.ic_sending);
            // max 100, progress 0 and indeterminate true give a spinning bar rather than a
            // percentage.
            notBuilder.setProgress(100, 0, true);

            Intent notificationIntent = new Intent();
            notificationIntent.setClass(context,
                    WiFi_dialog_stop_zip_sending_serviceActivity.class);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // All three notification methods use request code 101 with FLAG_UPDATE_CURRENT, so
            // they reuse and update one PendingIntent that opens the stop dialog activity.
            int requestID = 101;
            PendingIntent contentIntent = PendingIntent.getActivity(context, requestID,
                    notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            notBuilder.setContentIntent(contentIntent);

            // Notification id 7 is shared, so each call replaces the same notification instead of
            // adding another.
            if (!silent) notificationManager.notify(7, notBuilder.build());
            lastNotifyTime = System.currentTimeMillis();
        }
    }

    /**
     * Walks the directory breadth-first, one level at a time; entry names are the directory's own
     * name plus the path below it, so /sdcard/Pics/a/b.jpg becomes Pics/a/b.jpg. Files get
     * entries, and so do empty subdirectories, but non-empty subdirectories get none, since their
     * files' paths already imply them.
     */
    private void collectFiles(File directory) {
        String directoryName = directory.getName();
        File[] dirContent = directory.listFiles();
        ArrayList<File> targetList = new ArrayList<File>();
        // listFiles returns null for an unreadable directory or on I/O error, which is treated
        // like an empty directory.
        if (dirContent != null && dirContent.length > 0) {
            Collections.addAll(targetList, dirContent);
            entries.add(new FileItem(null, directoryName, false));
            ArrayList<File> nextLevelFiles = new ArrayList<File>();
            // Starts true so the first level is processed; the loop ends after a level that
            // contains no directories.
            boolean hasFolders = true;
            while (hasFolders) {
                nextLevelFiles.clear();
                hasFolders = false;
                for (File file : targetList) {
                    if (file.isDirectory()) {
                        hasFolders = true;
                        File[] subDirContent = file.listFiles();
                        // A subdirectory whose listing is null or empty gets its own entry so it
                        // still appears in the archive.
                        if (subDirContent != null && subDirContent.length > 0) {
                            Collections.addAll(nextLevelFiles, subDirContent);
                        }
                        else {
                            // Cutting the parent's absolute path leaves a leading slash:
                            // /sdcard/Pics/a minus /sdcard/Pics is /a, giving Pics/a.
                            String entryName = directoryName + file.getAbsolutePath()
                                    .substring(directory.getAbsolutePath().length());
                            FileItem folder = new FileItem(null, entryName, false);
                            entries.add(folder);
                        }
                    }
                    else {
                        String entryName = directoryName + file.getAbsolutePath()
                                .substring(directory.getAbsolutePath().length());
                        FileItem fileItem = new FileItem(file, entryName, false);
                        entries.add(fileItem);
                    }
                }
                // targetList is refilled from nextLevelFiles before that list is cleared at the
                // top of the next pass, so the next level survives the clear.
                targetList.clear();
                targetList.addAll(nextLevelFiles);
                showPreparedNotification(entries.size(), false);
            }
        }//end if dirContent != null
        else {
            entries.add(new FileItem(null, directoryName, false)); //add empty directory as entry
        }
    } //end collectFiles

    private void showToast(String message) {
        if (message != null) {
            // Copied into a final local so the anonymous Runnable can capture it; the toast is
            // posted to the main looper because a toast must be shown from the main thread.
            final StringBuilder messageBuilder = new StringBuilder(message);
            (new Handler(context.getMainLooper())).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, messageBuilder.toString(), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Removing through the iterator avoids a ConcurrentModificationException; each directory
     * leaves files and reappears as entries in the entries list.
     */
    private void expandDirectories(ArrayList<File> files) {
        Iterator<File> it = files.iterator();
        while(it.hasNext()) {
            File file = it.next();
            if (file.isDirectory()) {
                collectFiles(file);
                it.remove();
            }
        }
    }

    /**
     * Posts an arbitrary status text with an indeterminate bar; with minTimeout 0 every call
     * passes, because the time difference is never negative after the reset.
     */
    private void showNotification(boolean force, String message, int minTimeout) {
        long currentTime = System.currentTimeMillis();
        if (lastNotifyTime > currentTime) lastNotifyTime = currentTime;
        if (currentTime - lastNotifyTime >= minTimeout || force) { //Limit notifications to no more than specified time
            NotificationCompat.Builder notBuilder = new NotificationCompat.Builder(context);
            notBuilder.setContentTitle(context.getResources().getString(R.string.app_name));
            notBuilder.setOngoing(true);
            notBuilder.setContentText(message);
            notBuilder.setWhen(System.currentTimeMillis());
            notBuilder.setSmallIcon(R.drawable.ic_sending);
            notBuilder.setProgress(100, 0, true);

            Intent notificationIntent = new Intent();
            notificationIntent.setClass(context,
                    WiFi_dialog_stop_zip_sending_serviceActivity.class);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            int requestID = 101;
            PendingIntent contentIntent = PendingIntent.getActivity(context, requestID,
                    notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            notBuilder.setContentIntent(contentIntent);

            if (!silent) notificationManager.notify(7, notBuilder.build());
            lastNotifyTime = System.currentTimeMillis();
        }
    }

    /**
     * Same as showNotification but with a determinate bar at the given percent, expected to be 0
     * to 100.
     */
    private void showProgressNotification(boolean force, String message, int minTimeout, int progress) {
        long currentTime = System.currentTimeMillis();
        if (lastNotifyTime > currentTime) lastNotifyTime = currentTime;
        if (currentTime - lastNotifyTime >= minTimeout || force) { //Limit notifications to no more than specified time
            NotificationCompat.Builder notBuilder = new NotificationCompat.Builder(context);
            notBuilder.setContentTitle(context.getResources().getString(R.string.app_name));
            notBuilder.setOngoing(true);
            notBuilder.setContentText(message);
            notBuilder.setWhen(System.currentTimeMillis());
            notBuilder.setSmallIcon(R.drawable.ic_sending);

            notBuilder.setProgress(100, progress, false);

            Intent notificationIntent = new Intent();
            notificationIntent.setClass(context,
                    WiFi_dialog_stop_zip_sending_serviceActivity.class);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            int requestID = 101;
            PendingIntent contentIntent = PendingIntent.getActivity(context, requestID,
                    notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            notBuilder.setContentIntent(contentIntent);

            if (!silent) notificationManager.notify(7, notBuilder.build());
            lastNotifyTime = System.currentTimeMillis();
        }
    }

    /**
     * Returns true only when every counted item was written and the archive was finished; a
     * skipped item lowers totalCount so it does not cause failure. An IOException ends the current
     * loop, but the second loop still starts.
     */
    private boolean sendEntries(ZipOutputStream zipOutputStream, ArrayList<File> filesList,
                                ArrayList<FileItem> entriesList, ChunkedOutputStream chunkedOutputStream) {
        // A socket already closed, as by run()'s small-payload close, fails at once, before the
        // timer starts.
        if (clientSocket.isClosed()) return false;
        boolean allSent = false;
        ZipEntry entry = null;
        BufferedInputStream inputStream = null;
        ArrayList<String> sentFilesNames = new ArrayList<String>();
        // Directory entries count toward the total just as files do.
        totalCount = entriesList.size() + filesList.size();
        sentCount = 0;
        showNotification(true, Integer.toString(sentCount) + "/" + Integer.toString(totalCount)
                + " " + context.getResources().getString(R.string.sent), 0);
        byte[] outBuffer = new byte[bufferSize];
        long totalBytesSent;
        lastActivityTime = System.currentTimeMillis();
        // First check after 7 s and then every 7 s; closing the socket makes the blocked or next
        // write throw IOException, which ends the current loop.
        Timer timeoutTimer = new Timer();
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (System.currentTimeMillis() - lastActivityTime
                        >= 7 * 1000) {
                    // Once every item has been counted as sent, the idle socket is left open.
                    if (sentCount < totalCount) {
                        try {clientSocket.close();} catch (Exception e) {e.printStackTrace();}
                    }
                }
            }
        }, 7 * 1000, 7 * 1000);
        try {
            //Add loose files to zip
            for (File fileEntry : filesList) {
                // A missing or unreadable file is skipped with a toast, and totalCount is lowered
                // so the final sentCount == totalCount test can still pass.
                if (fileEntry.exists() && fileEntry.canRead()) {
                    inputStream = new BufferedInputStream(new FileInputStream(fileEntry));
                } else { //missing or unreadable: skip it, the rest still goes
                    totalCount--;
                    inputStream = null;
                    showToast(context.getResources().getString(fileEntry.exists() ? R.string.can_not_send : R.string.file_not_found)
                            + ": " + fileEntry.getAbsolutePath());
                    continue;
                }
                int bytesRead = 0;
                String fileEntryName = fileEntry.getName();
                String entryBaseName = null;
                String entryExtension = null;
                // Splits at the first dot, so a.tar.gz has base a and extension .tar.gz and
                // duplicates become a_1.tar.gz, a_2.tar.gz; a name without a dot grows instead,
                // README then README_1 then README_1_2.
                if (fileEntryName.contains(".")) {
                    entryBaseName = fileEntryName.substring(0, fileEntryName.indexOf("."));
                    entryExtension = fileEntryName.substring(fileEntryName.indexOf("."));
                }
                int nameSufix = 1;
                while (sentFilesNames.contains(fileEntryName)) {
                    if (entryBaseName != null)
                        fileEntryName = entryBaseName + "_" + Integer.toString(nameSufix) + entryExtension;
                    else fileEntryName = fileEntryName + "_" + Integer.toString(nameSufix);
                    nameSufix++;
                }
                entry = new ZipEntry(fileEntryName);//adding files to zip
                sentFilesNames.add(fileEntryName);
                // The name is recorded before writing so later files with the same name get a
                // suffix.
                zipOutputStream.putNextEntry(entry);
                totalBytesSent = 0;
                long totalFileSize = fileEntry.length();
                while ((bytesRead = inputStream.read(outBuffer)) != -1) {
                    if (bytesRead > 0) {
                        zipOutputStream.write(outBuffer, 0, bytesRead);
                        // Flushing after each buffer pushes data through the buffered and chunked
                        // layers so the client receives it steadily.
                        zipOutputStream.flush();
                        totalBytesSent += bytesRead;
                        showProgressNotification(false,
                                Integer.toString(sentCount) + "/" + Integer.toString(totalCount)
                                        + " " + context.getResources().getString(R.string.sent),
                                2000, (int) (((double) totalBytesSent / (double) totalFileSize) * 100));
                        lastActivityTime = System.currentTimeMillis();
                    }
                } //end while reading file
                zipOutputStream.closeEntry();
                inputStream.close();
                inputStream = null;
                String notificationMessage = Integer.toString(sentCount) + "/"
                        + Integer.toString(totalCount) + " "
                        + context.getResources().getString(R.string.sent);
                // Files over 5,000,000 bytes always get a 100% update, while smaller ones are held
                // to one per second so a run of small files does not flood the notification.
                if (fileEntry.isFile() && fileEntry.length() > 5 * 1000 * 1000)
                    showProgressNotification(true, notificationMessage, 0, 100);
                else
                    showProgressNotification(false, notificationMessage, 1000, 100);
                // Incremented after the message is built, so the message shows the count before
                // this item.
                sentCount++;
            }//end sending loose files
        } catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            // Closes an entry left open when an exception stopped a write partway.
            if (entry != null)
                try {zipOutputStream.closeEntry();} catch (Exception e) {e.printStackTrace();}
            if (inputStream != null)
                try {inputStream.close();} catch (Exception e) {e.printStackTrace();}
        }
        try {
            //Add entries collected from directories to zip
            for (FileItem fileItem : entriesList) {
                File item = fileItem.getFile();
                // Only unreadable regular files are skipped here; a null file marks a directory
                // placeholder.
                if (item != null && item.isFile() && !item.canRead()) { //unreadable file: skip it
                    totalCount--;
                    showToast(context.getResources().getString(R.string.can_not_send)
                            + ": " + item.getAbsolutePath());
                    continue;
                }
                if (item != null && item.isFile()) { //sending regular file
                    inputStream = new BufferedInputStream(new FileInputStream(item));
                    // Duplicate names get suffixes by the same rules as loose files, sharing
                    // sentFilesNames so loose and collected names never collide.
                    String entryFinalName = fileItem.getName();
                    String entryBaseName = null;
                    String entryExtension = null;
                    if (entryFinalName.contains(".")) {
                        entryBaseName = entryFinalName.substring(0, entryFinalName.indexOf("."));
                        entryExtension = entryFinalName.substring(entryFinalName.indexOf("."));
                    }
                    int nameSufix = 1;
                    while (sentFilesNames.contains(entryFinalName)) {
                        if (entryBaseName != null)
                            entryFinalName = entryBaseName + "_" + Integer.toString(nameSufix) + entryExtension;
                        else entryFinalName = entryFinalName + "_" + Integer.toString(nameSufix);
                        nameSufix++;
                    }
                    entry = new ZipEntry(entryFinalName);
                    sentFilesNames.add(entryFinalName);
                    zipOutputStream.putNextEntry(entry);
                    totalBytesSent = 0;
                    long totalFileSize = item.length();
                    int bytesRead = 0;
                    while ((bytesRead = inputStream.read(outBuffer)) != -1) {
                        if (bytesRead > 0) {
                            zipOutputStream.write(outBuffer, 0, bytesRead);
                            zipOutputStream.flush();
                            totalBytesSent += bytesRead;
                            showProgressNotification(false,
                                    Integer.toString(sentCount) + "/" + Integer.toString(totalCount)
                                            + " " + context.getResources().getString(R.string.sent),
                                    2000, (int) (((double) totalBytesSent / (double) totalFileSize) * 100));
                            lastActivityTime = System.currentTimeMillis();
                        }
                    } //end while reading file
                } //end if sending regular file
                else { //sending directory
                    // The trailing slash makes the ZipEntry a directory entry; duplicates become
                    // Pics_1/ and then Pics_1_2/.
                    String entryFinalName = fileItem.getName() + "/";
                    int nameSufix = 1;
                    while (sentFilesNames.contains(entryFinalName)) {
                        entryFinalName = entryFinalName.substring(0, entryFinalName.length() - 1)
                                + "_" + Integer.toString(nameSufix) + "/";
                        nameSufix++;
                    }
                    sentFilesNames.add(entryFinalName);
                    entry = new ZipEntry(entryFinalName);
                    zipOutputStream.putNextEntry(entry);
                    // A directory entry has no data, so activity is refreshed here to keep the
                    // timer from firing.
                    zipOutputStream.flush();
                    lastActivityTime = System.currentTimeMillis();
                }
                zipOutputStream.closeEntry();
                // inputStream is null after a directory entry, hence the check.
                if (inputStream != null) inputStream.close();
                inputStream = null;
                String notificationMessage = Integer.toString(sentCount) + "/"
                        + Integer.toString(totalCount) + " "
                        + context.getResources().getString(R.string.sent);
                if (item != null && item.isFile() && item.length() > 5 * 1000 * 1000)
                    showProgressNotification(true, notificationMessage, 0, 100);
                else
                    showProgressNotification(false, notificationMessage, 1000, 100);
                sentCount++;
            } //end sending
        } catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            if (entry != null)
                try {zipOutputStream.closeEntry();} catch (Exception e) {e.printStackTrace();}
            if (inputStream != null)
                try {inputStream.close();} catch (Exception e) {e.printStackTrace();}
        }

        // Only a complete send finishes the archive: finish writes the central directory,
        // writeLastChunk ends the chunked body and shutdownOutput signals end of stream; a failure
        // in any of these makes the result false.
        if (sentCount == totalCount) {
            allSent = true;
            try {
                zipOutputStream.finish();
                zipOutputStream.flush();
                chunkedOutputStream.writeLastChunk();
                try {clientSocket.shutdownOutput();} catch (Exception e) {e.printStackTrace();}
            }catch (Exception e) {
                e.printStackTrace();
                allSent = false;
            }
            // With nothing left to send, such as every file skipped, the result is success even if
            // finishing failed.
            if (this.totalCount == 0) allSent = true;
        }
        // Reached whether or not the send succeeded, so the timer thread stops after every
        // attempt.
        timeoutTimer.cancel();
        return allSent;
    }

    /**
     * Sums file sizes but stops once the total passes 2 * bufferSize (16384), because the caller
     * only compares against that bound; directory entries add nothing.
     */
    private long entriesSize(ArrayList<FileItem> entries) {
        long totalSize = 0;
        for (FileItem fileItem : entries) {
            File item = fileItem.getFile();
            if (item != null && item.isFile()) {
                totalSize += item.length();
            }
            if (totalSize > bufferSize * 2) break;
        }
        return totalSize;
    }

    /**
     * Same early stop as entriesSize for loose files.
     */
    private long filesSize(ArrayList<File> files) {
        long totalSize = 0;
        for (File file : files) {
            totalSize += file.length();
            if (totalSize > bufferSize * 2) break;
        }
        return totalSize;
    }

    /**
     * Each loop iteration serves one connection; a failed or cut-off send falls through to the
     * finally block and waits for the next connection.
     */
    @Override
    public void run() {
        ZipOutputStream zipOutputStream = null;
        boolean sentSuccess = false;
        boolean connectedBefore = false;
        while(!sentSuccess) {
            // Checked before the blocking accept so an interrupted thread closes the listener and
            // exits.
            if (Thread.currentThread().isInterrupted()) {
                try {
                    serverSocket.close();
                } catch (Exception e) {e.printStackTrace();}
                return;
            }
            clientSocket = null;
            zipOutputStream = null;
            try {
                clientSocket = serverSocket.accept();
                // An interrupt that arrives while accept is blocked is noticed only once accept
                // returns, so that connection is dropped.
                if (Thread.currentThread().isInterrupted()) { //Thread was stopped while waiting for a connection
                    clientSocket.close();
                    try {
                        serverSocket.close();
                    } catch (Exception e) {e.printStackTrace();}
                    return;
                }

                context.sendBroadcast(new Intent(connectAction));
                clientSocket.setSendBufferSize(bufferSize);
                clientSocket.setKeepAlive(true);
                OutputStream outStream = clientSocket.getOutputStream();
                // Chunked transfer is used because the archive's length is not known before it is
                // written.
                outStream.write("HTTP/1.1 200 ok\r\n".getBytes());
                outStream.write("Connection: close\r\n".getBytes());
                outStream.write("Content-Type: application/zip\r\n".getBytes());
                outStream.write("Transfer-Encoding: chunked\r\n".getBytes());
                outStream.write("Content-Disposition: attachment;filename=\"AllFiles.zip\"\r\n".getBytes());
                outStream.write("\r\n".getBytes());
                outStream.flush();
                ChunkedOutputStream chunkedOutputStream = new ChunkedOutputStream(outStream, context);
                BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(chunkedOutputStream);
                zipOutputStream = new ZipOutputStream(bufferedOutputStream);
                // Level 0 stores the data without compression.
                zipOutputStream.setLevel(0); //no compression
                try {
                    // Joining guarantees the collected lists are complete; if preparation has
                    // already finished, there is a one-second pause instead.
                    if (prepareThread.isAlive()) {
                        prepareThread.join();
                    } else {
                        Thread.sleep(1000);
                    }
                    showNotification(true,
                            context.getResources().getString(R.string.ready_for_sending), 0);
                } catch (InterruptedException e) {
                    // Restoring the flag lets the check at the top of the next iteration end the
                    // thread.
                    Thread.currentThread().interrupt();
                    e.printStackTrace();
                }
                // On the first connection, when all the data totals under 16384 bytes, the socket
                // is closed here, so sendEntries fails at once and the loop waits for another
                // connection; connectedBefore limits this to one time.
                if(entriesSize(entries) + filesSize(files) < 2 * bufferSize
                        && !connectedBefore) {
                    try {
                        clientSocket.close();
                        connectedBefore = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } //end if sending little amount
                //send remaining entries
                sentSuccess = sendEntries(zipOutputStream, files, entries, chunkedOutputStream);
                // After success the thread waits 11 s showing the finishing status, stops the
                // service and waits another 49 s before closing the sockets; the return skips the
                // code after the loop, but the finally block still runs.
                if (sentSuccess) {
                    sending = false;
                    showNotification(true, context.getResources().getString(R.string.finishing), 0);
                    try {
                        Thread.sleep(11000); //sleep 11 seconds
                    }catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    showToast(context.getResources().getString(R.string.sending_completed));
                    //Stop service from here
                    Intent sendZipToBrowserServerService = new Intent(context,
                            WiFi_send_zip_to_browser_serverService.class);
                    context.stopService(sendZipToBrowserServerService);
                    try {
                        Thread.sleep(49000); //sleep 49 seconds
                    }catch (InterruptedException e) {e.printStackTrace();}
                    try {
                        if (clientSocket != null) clientSocket.close();
                    } catch (IOException e) {e.printStackTrace();}
                    try {
                        zipOutputStream.close();
                    } catch (Exception e) {e.printStackTrace();}
                    try {
                        serverSocket.close();
                    } catch (IOException e) {e.printStackTrace();}
                    return;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            finally {
                // Closing per connection, on success or failure, means each retry starts with a
                // fresh socket and zip stream.
                try {
                    if (clientSocket != null)
                        clientSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (zipOutputStream != null)
                    try {
                        zipOutputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
            }
        } //end of connection loop
        try {
            serverSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent sendZipToBrowserServerService = new Intent(context,
                WiFi_send_zip_to_browser_serverService.class);
        context.stopService(sendZipToBrowserServerService);
    } //end of run
}
