package quavero.sendfilesandapps;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.StatFs;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Accepts connections on the given ServerSocket until one session is accepted or refused. For each
 * connection it checks the protocol version, asks the user, then saves the files of each category
 * under saveDirectory. Finally it stops the receiving service.
 */
class WifiFileReceiver extends Thread {

    /**
     * The action string is "ah.appsACTION_SENDER_CONNECTED", with no dot between the parts.
     * Listeners must use exactly this value.
     */
    private final String packagePrefix = "ah.apps";
    private final String actionSenderConnected = packagePrefix + "ACTION_SENDER_CONNECTED";

    /**
     * One buffer is shared by every receive method. It caps each read at 8192 bytes.
     */
    private byte[] buf = new byte[8192];
    Socket socket = null;
    /**
     * Set only after a session has been accepted or refused; a version mismatch leaves it false.
     */
    boolean finished = false;

    /**
     * Every notification uses this one id, so each new one replaces the one shown before.
     */
    final int notificationId = 173;

    NotificationManager notificationManager;

    // the request code for the notification's pending intent
    final int pendingRequestCode = 175;

    // the time of the last shown notification, used to
    // limit how often the notification is updated
    long lastNotifyTime = System.currentTimeMillis();

    // the total number of bytes the sender announced,
    // used to compute the progress
    long totalBytes = 0;

    // this variable used to save the total number of
    // bytes transferred
    long bytesTransferred = 0;

    ServerSocket serverSocket;
    private ProtocolMessages protocol;

    // the context of the application
    Context context;

    // the directory where received files are saved
    File saveDirectory;

    // this handler posts on the main thread
    Handler handler;

    // false when this thread is started; true once the
    // user has accepted the receiving
    static volatile boolean accepted = false;

    // true while we are waiting for the user to click
    // the accept or refuse button
    static volatile boolean waitingForUser = true;

    public WifiFileReceiver(Context context, ServerSocket serverSocket, File saveDirectory) {
        // Both flags are static, so values left by an earlier receiver are cleared here. accepted
        // and waitingForUser must be changed only after this constructor has run.
        accepted = false;
        waitingForUser = true;
        this.serverSocket = serverSocket;
        this.context = context;
        this.saveDirectory = saveDirectory; // save the received files here
        protocol = new ProtocolMessages();
        // Posts to the main looper, so toasts can be shown from this background thread.
        handler = new Handler(context.getMainLooper());
    }

    // shows a "finishing" notification
    private void showFinishingNotification() {

        // Shows a full bar once all categories are done. It uses the same id and PendingIntent
        // request code as the progress notifications, so it replaces them.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentTitle(context.getResources().getString(R.string.app_name));
        builder.setOngoing(true); // unremoveable
        builder.setContentText(context.getResources().getString(R.string.finishing));
        builder.setWhen(System.currentTimeMillis());
        builder.setSmallIcon(R.drawable.ic_receiving);

        // setting the progress bar on maximum position
        builder.setProgress(100, 100, false);

        // All three notifications open the same Activity. The shared request code with
        // FLAG_UPDATE_CURRENT updates one PendingIntent instead of creating new ones.
        Intent intent = new Intent(); // we go to the Activity that make the decision
        intent.setClass(context, WiFi_dialog_force_stopInAppRecievingServiceActivity.class);

        // the Activity is started from a service, so it needs a new task
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // the pendingIndent!
        PendingIntent pendingIntent = PendingIntent.getActivity(context, pendingRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        // creating the notification
        if (notificationManager == null) notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // shows the notification if not interrupted
        if (!Thread.currentThread().isInterrupted()) notificationManager.notify(notificationId, builder.build());

        // setting the lastNotifyTime to the current time
        lastNotifyTime = System.currentTimeMillis();
    }

    // returns the given file if it lies inside the base directory,
    // otherwise an IOException is thrown
    private File fileInside(File base, File file) throws IOException {
        // Throws rather than returning null, so every caller stops the whole transfer on a name
        // outside base.
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // Canonical paths resolve ".." parts and symbolic links before the check, so a sent name
        // such as "../x" under base "/s/files" becomes "/s/x" and is rejected. Adding the
        // separator keeps a sibling such as "/s/files2" from passing as a prefix match. The base
        // itself is accepted.
        if (!filePath.equals(basePath) && !filePath.startsWith(basePath + File.separator))
            throw new IOException("Invalid file name: " + file.getPath());
        return file;
    }

    // receives files
    private void receiveFiles(DataInputStream dis, BufferedInputStream bis, DataOutputStream dos) throws IOException {
        // Receives the "files" category into its own subfolder. Each entry follows the per-file
        // size/OK/name/bytes/completion exchange.
        File fileToReceive;
        FileOutputStream fos;
        BufferedOutputStream bos;

        long fileSize;

        int length; // buffer length

        // we know which is the last byte to receive by using this variable
        long receivedLength;

        // the full signature of the file next to the name "/" if the file in a
        // folder, its value for example "files/file.txt"
        String fullFileName;

        // the text of the current sending category, shown in the notification
        String sendingCategory = context.getResources().getString(R.string.sending_files);

        // the save directory
        File saveIn = new File(saveDirectory, context.getResources().getString(R.string.files));
        // The category folder is created even when the count read below is zero.
        if (!saveIn.exists()) saveIn.mkdirs();

        // total files
        int filesCount = dis.readInt();

        for (int i = 0; i < filesCount; i++) {
            fileSize = dis.readLong(); // read the file size

            // the free space
            long freeSpace;

            // first we make a instance of StatFs (android.os.StatFs)
            StatFs memoryStatus = new StatFs(saveDirectory.getAbsolutePath());

            // check api level 18 and higher for methods getAvailableBlocksLong() and getBlockSizeLong () which
            // are present in the api level 18 only
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                long blockSize = memoryStatus.getBlockSizeLong();
                long availableBlocksLong = memoryStatus.getAvailableBlocksLong();

                // the free space = Block size * Available blocks
                freeSpace = availableBlocksLong * blockSize;
            } else {
                // api levels below 18 only have getBlockSize() and getAvailableBlocks()
                long blockSize = memoryStatus.getBlockSize();
                // The int results are widened to long before multiplying, so large volumes do not
                // overflow. For example, 2,000,000 blocks * 4096 bytes = 8,192,000,000, which is
                // beyond the int range.
                long availableBlocks = memoryStatus.getAvailableBlocks();

                // the free space = Block size * Available blocks (for api less than 18)
                freeSpace = availableBlocks * blockSize;
            }

            // sender need to know if the receiver has enough memory to save the file
            if (freeSpace > fileSize) {
                dos.writeUTF(protocol.OK_SEND_THE_FILE);
                dos.flush();

                // the name with the full signature for the current file
                fullFileName = dis.readUTF();

                // Only saveIn is created, so the name must not need new folders, or the
                // FileOutputStream constructor throws. A rejected name raises an IOException that
                // ends the whole connection.
                fileToReceive = fileInside(saveIn, new File(saveIn, fullFileName));

                // A file that already exists with the same name is truncated and overwritten.
                fos = new FileOutputStream(fileToReceive);
                bos = new BufferedOutputStream(fos);

                receivedLength = 0;
                try {
                    // If the stream ends first, the loop stops with fewer than fileSize bytes written,
                    // and the completion message below is still sent.
                    while (receivedLength < fileSize) { // we determine the last byte to receive
                        // calculate the lenght
                        length = (int) Math.min(fileSize - receivedLength, buf.length);

                        // read() may return fewer bytes than asked for, so only the returned count is
                        // written and counted. The request is capped at the bytes still due, so the
                        // next file's size is never read into this file. For example, a 20000-byte
                        // file arrives in reads of at most 8192, 8192 and 3616 bytes.
                        if ((length = bis.read(buf, 0, length)) == -1)
                            break; // end of stream
                        else {
                            bos.write(buf, 0, length);
                            receivedLength += length;

                            // increase the bytesTransferred
                            bytesTransferred += length;

                            // show notification
                            showProgressNotification(false, fullFileName, sendingCategory);
                        }
                    }
                    bos.flush();
                } finally {
                    // closing the stream, also when the transfer fails
                    bos.close();
                }

                // informs the sender to send the next file if there any files with this category left
                dos.writeUTF(protocol.FILE_RECEIVING_COMPLETED_SEND_THE_NEXT_FILE);
                dos.flush();
            } else {
                dos.writeUTF(protocol.NO_MEMORY_DO_NOT_SEND_THE_FILE);
                dos.flush();
            }
        }
    }

    // shows a toast with the given text
    // on the main thread
    private void showToast(final String text) {
        // The toast is built on the main thread through the handler, because this method runs on
        // the receiver thread.
        final StringBuilder builder = new StringBuilder(text);
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, builder, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Shows a file or folder name with an indeterminate bar. A null name shows nothing.
     */
    private void showFileNotification(boolean forceShow, String fileName) {
        // if the system clock went back, reset lastNotifyTime
        // so that notifications keep being shown
        if (lastNotifyTime > System.currentTimeMillis())
            lastNotifyTime = System.currentTimeMillis();

        // nothing is shown for a null file name
        if (fileName != null && (System.currentTimeMillis() - lastNotifyTime > 1000 || forceShow)) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

            builder.setContentTitle(context.getResources().getString(R.string.app_name)); // set the title
            builder.setOngoing(true); // unremoveable

            // shorten the name if the length > 25 characters
            if (fileName.length() > 25) {
                // If the filename contains "/", we split
                // from "/" and place ".../" instead of the folder
                // that is located in the past directory
                // (if exist), and then we place the filename fully
                // i.e. "C:/.../filename.txt"
                if (fileName.contains("/"))
                    try {
                        // Keeps the first and last parts of the path: "a/b/c/file.txt" becomes
                        // "a/.../file.txt". A name with only two parts, such as
                        // "folder/longname.txt", is left whole.
                        String[] strings = fileName.split("/");
                        if (strings.length > 2)
                            fileName = strings[0] + "/.../" + strings[strings.length - 1];
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
            }

            // the file name
            builder.setContentText(fileName); // fileName is a file or folder (in Windows it called directory)

            builder.setWhen(System.currentTimeMillis());
            builder.setSmallIcon(R.drawable.ic_receiving);

            // the category, here always the folders category
            builder.setContentInfo(context.getResources().getString(R.string.sending_folders));

            // set the max number to show an indeterminate progress bar
            builder.setProgress(100, 0, true);

            Intent intent = new Intent(); // we go to the Activity that make the decision
            intent.setClass(context, WiFi_dialog_force_stopInAppRecievingServiceActivity.class);

            // the Activity is started from a service, so it needs a new task
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // the pendingIndent!
            PendingIntent pendingIntent = PendingIntent.getActivity(context, pendingRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);

            // creating the notification
            if (notificationManager == null) {
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            }

            // shows the notification if not interrupted
            if (!Thread.currentThread().isInterrupted()) notificationManager.notify(notificationId, builder.build());

            // setting the lastNotifyTime to the current time
            lastNotifyTime = System.currentTimeMillis();
        }
    }

    // shows a notification that shows the progress in the file transfer
    private void showProgressNotification(boolean forceShow, String fileName, String category) {
        // if the system clock went back, reset lastNotifyTime
        // so that notifications keep being shown
        if (lastNotifyTime > System.currentTimeMillis())
            lastNotifyTime = System.currentTimeMillis();

        // Limits updates to about one per second unless forceShow is set. The percentage is
        // bytesTransferred * 100 / totalBytes: for example, 3,000,000 of 12,000,000 bytes shows
        // 25. Directory entries do not add to bytesTransferred, so the bar does not move while
        // directories arrive.
        if (System.currentTimeMillis() - lastNotifyTime > 1000 || forceShow) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

            builder.setContentTitle(context.getResources().getString(R.string.app_name)); // set the title
            builder.setOngoing(true); // unremoveable

            // the file name
            builder.setContentText(fileName); // fileName is a file or folder (in Windows it called directory)
            builder.setWhen(System.currentTimeMillis());

            // small icon
            builder.setSmallIcon(R.drawable.ic_receiving);

            // the category of this file, as example "SENDING APPS"
            builder.setContentInfo(category);

            // set the progress
            builder.setProgress(100, (int) ((bytesTransferred * 100) / (totalBytes)), false);

            Intent intent = new Intent(); // we go to the Activity that make the decision
            intent.setClass(context, WiFi_dialog_force_stopInAppRecievingServiceActivity.class);

            // the Activity is started from a service, so it needs a new task
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // the pendingIndent!
            PendingIntent pendingIntent = PendingIntent.getActivity(context, pendingRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);

            // creating the notification
            if (notificationManager == null) {
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            }
            // shows the notification if not interrupted
            if (!Thread.currentThread().isInterrupted()) notificationManager.notify(notificationId, builder.build());

            // setting the lastNotifyTime to the current time
            lastNotifyTime = System.currentTimeMillis();
        }
    }

    // receives images
    private void receiveImages(DataInputStream dis, BufferedInputStream bis, DataOutputStream dos) throws IOException {
        // Same exchange as receiveFiles, saved under the images folder.
        FileOutputStream fos;
        BufferedOutputStream bos;
        File imageToReceive;

        long fileSize;

        int length; // buffer length

        // we know which is the last byte to receive by using this variable
        long receivedLength;

        // the full signature of the file next to the name "/" if the file in a
        // folder, its value for example "files/file.txt"
        String fullFileName;

        // the text of the current sending category, shown in the notification
        String sendingCategory = context.getResources().getString(R.string.sending_images);

        // the save directory
        File saveIn = new File(saveDirectory, context.getResources().getString(R.string.images));
        if (!saveIn.exists()) saveIn.mkdirs();

        // total images
        int imagesCount = dis.readInt();

        for (int i = 0; i < imagesCount; i++) {
            fileSize = dis.readLong(); // read the file size

            // the free space
            long freeSpace;

            // first we make a instance of StatFs (android.os.StatFs)
            StatFs memoryStatus = new StatFs(saveDirectory.getAbsolutePath());

            // check api level 18 and higher for methods getAvailableBlocksLong() and getBlockSizeLong () which
            // are present in the api level 18 only
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                long blockSize = memoryStatus.getBlockSizeLong();
                long availableBlocksLong = memoryStatus.getAvailableBlocksLong();

                // the free space = Block size * Available blocks
                freeSpace = availableBlocksLong * blockSize;
            } else {
                // api levels below 18 only have getBlockSize() and getAvailableBlocks()
                long blockSize = memoryStatus.getBlockSize();
                long availableBlocks = memoryStatus.getAvailableBlocks();

                // the free space = Block size * Available blocks (for api less than 18)
                freeSpace = availableBlocks * blockSize;
            }

            // sender need to know if the receiver has enough memory to save the file
            if (freeSpace > fileSize) {
                dos.writeUTF(protocol.OK_SEND_THE_FILE);
                dos.flush();

                // the name with the full signature for the current file
                fullFileName = dis.readUTF();

                imageToReceive = fileInside(saveIn, new File(saveIn, fullFileName));

                fos = new FileOutputStream(imageToReceive);
                bos = new BufferedOutputStream(fos);

                receivedLength = 0;
                try {
                    while (receivedLength < fileSize) { // we determine the last byte to receive
                        // calculate the lenght
                        length = (int) Math.min(fileSize - receivedLength, buf.length);

                        if ((length = bis.read(buf, 0, length)) == -1)
                            break; // end of stream
                        else {
                            bos.write(buf, 0, length);
                            receivedLength += length;

                            // increase the bytesTransferred
                            bytesTransferred += length;

                            // show notification
                            showProgressNotification(false, fullFileName, sendingCategory);
                        }
                    }
                    bos.flush();
                } finally {
                    // closing the stream, also when the transfer fails
                    bos.close();
                }

                // informs the sender to send the next file if there any files with this category left
                dos.writeUTF(protocol.FILE_RECEIVING_COMPLETED_SEND_THE_NEXT_FILE);
                dos.flush();
            } else {
                dos.writeUTF(protocol.NO_MEMORY_DO_NOT_SEND_THE_FILE);
                dos.flush();
            }
        }
    }

    // receives music
    private void receiveMusic(DataInputStream dis, BufferedInputStream bis, DataOutputStream dos) throws IOException {
        // Same exchange as receiveFiles, saved under the music folder.
        FileOutputStream fos;
        BufferedOutputStream bos;
        File musicToReceive;

        long fileSize;

        int length; // buffer length

        // we know which is the last byte to receive by using this variable
        long receivedLength;

        // the full signature of the file next to the name "/" if the file in a
        // folder, its value for example "files/file.txt"
        String fullFileName;

        // the text of the current sending category, shown in the notification
        String sendingCategory = context.getResources().getString(R.string.sending_music);

        // the save directory
        File saveIn = new File(saveDirectory, context.getResources().getString(R.string.music));
        if (!saveIn.exists()) saveIn.mkdirs();

        // total music files
        int musicCount = dis.readInt();

        for (int i = 0; i < musicCount; i++) {
            fileSize = dis.readLong(); // read the file size

            // the free space
            long freeSpace;

            // first we make a instance of StatFs (android.os.StatFs)
            StatFs memoryStatus = new StatFs(saveDirectory.getAbsolutePath());

            // check api level 18 and higher for methods getAvailableBlocksLong() and getBlockSizeLong () which
            // are present in the api level 18 only
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                long blockSize = memoryStatus.getBlockSizeLong();
                long availableBlocksLong = memoryStatus.getAvailableBlocksLong();

                // the free space = Block size * Available blocks
                freeSpace = availableBlocksLong * blockSize;
            } else {
                // api levels below 18 only have getBlockSize() and getAvailableBlocks()
                long blockSize = memoryStatus.getBlockSize();
                long availableBlocks = memoryStatus.getAvailableBlocks();

                // the free space = Block size * Available blocks (for api less than 18)
                freeSpace = availableBlocks * blockSize;
            }

            // sender need to know if the receiver has enough memory to save the file
            if (freeSpace > fileSize) {
                dos.writeUTF(protocol.OK_SEND_THE_FILE);
                dos.flush();

                // the name with the full signature for the current file
                fullFileName = dis.readUTF();

                musicToReceive = fileInside(saveIn, new File(saveIn, fullFileName));

                fos = new FileOutputStream(musicToReceive);
                bos = new BufferedOutputStream(fos);

                receivedLength = 0;
                try {
                    while (receivedLength < fileSize) { // we determine the last byte to receive
                        // calculate the lenght
                        length = (int) Math.min(fileSize - receivedLength, buf.length);

                        if ((length = bis.read(buf, 0, length)) == -1)
                            break; // end of stream
                        else {
                            bos.write(buf, 0, length);
                            receivedLength += length;

                            // increase the bytesTransferred
                            bytesTransferred += length;

                            // show notification
                            showProgressNotification(false, fullFileName, sendingCategory);
                        }
                    }
                    bos.flush();
                } finally {
                    // closing the stream, also when the transfer fails
                    bos.close();
                }

                // informs the sender to send the next file if there any files with this category left
                dos.writeUTF(protocol.FILE_RECEIVING_COMPLETED_SEND_THE_NEXT_FILE);
                dos.flush();
            } else {
                dos.writeUTF(protocol.NO_MEMORY_DO_NOT_SEND_THE_FILE);
                dos.flush();
            }
        }
    }

    // receives videos
    private void receiveVideos(DataInputStream dis, BufferedInputStream bis, DataOutputStream dos) throws IOException {
        // Same exchange as receiveFiles, saved under the videos folder.
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        File videoToReceive;

        long fileSize;

        int length; // buffer length

        // we know which is the last byte to receive by using this variable
        long receivedLength;

        // the full signature of the file next to the name "/" if the file
        // in a folder, its value for example "files/file.txt"
        String fullFileName;

        // the text of the current sending category, shown in the notification
        String sendingCategory = context.getResources().getString(R.string.sending_videos);

        // the save directory
        File saveIn = new File(saveDirectory, context.getResources().getString(R.string.videos));
        if (!saveIn.exists()) saveIn.mkdirs();

        // total videos
        int videosCount = dis.readInt();

        for (int i = 0; i < videosCount; i++) {
            fileSize = dis.readLong(); // read the file size

            // the free space
            long freeSpace;

            // first we make a instance of StatFs (android.os.StatFs)
            StatFs memoryStatus = new StatFs(saveDirectory.getAbsolutePath());

            // check api level 18 and higher for methods getAvailableBlocksLong() and getBlockSizeLong () which
            // are present in the api level 18 only
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                long blockSize = memoryStatus.getBlockSizeLong();
                long availableBlocksLong = memoryStatus.getAvailableBlocksLong();

                // the free space = Block size * Available blocks
                freeSpace = availableBlocksLong * blockSize;
            } else {
                // api levels below 18 only have getBlockSize() and getAvailableBlocks()
                long blockSize = memoryStatus.getBlockSize();
                long availableBlocks = memoryStatus.getAvailableBlocks();

                // the free space = Block size * Available blocks (for api less than 18)
                freeSpace = availableBlocks * blockSize;
            }

            // sender need to know if the receiver has enough memory to save the file
            if (freeSpace > fileSize) {
                dos.writeUTF(protocol.OK_SEND_THE_FILE);
                dos.flush();

                // the name with the full signature for the current file
                fullFileName = dis.readUTF();

                videoToReceive = fileInside(saveIn, new File(saveIn, fullFileName));

                fos = new FileOutputStream(videoToReceive);
                bos = new BufferedOutputStream(fos);

                receivedLength = 0;
                try {
                    while (receivedLength < fileSize) { // we determine the last byte to receive
                        // calculate the lenght
                        length = (int) Math.min(fileSize - receivedLength, buf.length);

                        if ((length = bis.read(buf, 0, length)) == -1)
                            break; // end of stream
                        else {
                            bos.write(buf, 0, length);
                            receivedLength += length;

                            // increase the bytesTransferred
                            bytesTransferred += length;

                            // show notification
                            showProgressNotification(false, fullFileName, sendingCategory);
                        }
                    }
                    bos.flush();
                } finally {
                    // closing the stream, also when the transfer fails
                    bos.close();
                }

                // informs the sender to send the next file if there any files with this category left
                dos.writeUTF(protocol.FILE_RECEIVING_COMPLETED_SEND_THE_NEXT_FILE);
                dos.flush();
            } else {
                dos.writeUTF(protocol.NO_MEMORY_DO_NOT_SEND_THE_FILE);
                dos.flush();
            }
        }
    }

    // receives apps
    private void receiveApps(DataInputStream dis, BufferedInputStream bis, DataOutputStream dos) throws IOException {

        // Same exchange as receiveFiles, saved under the apps folder.
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        File fileToReceive;

        long fileSize;

        int length; // buffer length

        // we know which is the last byte to receive by using this variable
        long receivedLength;

        // the full signature of the file next to the name "/" if the file
        // in a folder, its value for example "files/file.txt"
        String fullFileName;

        // the text of the current sending category, shown in the notification
        String sendingCategory = context.getResources().getString(R.string.sending_apps);

        // the save directory
        File saveIn = new File(saveDirectory, context.getResources().getString(R.string.apps));
        if (!saveIn.exists()) saveIn.mkdirs();

        // total apps
        int appsCount = dis.readInt();

        for (int i = 0; i < appsCount; i++) {
            fileSize = dis.readLong(); // read the file size

            // the free space
            long freeSpace;

            // first we make a instance of StatFs (android.os.StatFs)
            StatFs memoryStatus = new StatFs(saveDirectory.getAbsolutePath());

            // check api level 18 and higher for methods getAvailableBlocksLong() and getBlockSizeLong () which
            // are present in the api level 18 only
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                long blockSize = memoryStatus.getBlockSizeLong();
                long availableBlocksLong = memoryStatus.getAvailableBlocksLong();

                // the free space = Block size * Available blocks
                freeSpace = availableBlocksLong * blockSize;
            } else {
                // api levels below 18 only have getBlockSize() and getAvailableBlocks()
                long blockSize = memoryStatus.getBlockSize();
                long availableBlocks = memoryStatus.getAvailableBlocks();

                // the free space = Block size * Available blocks (for api less than 18)
                freeSpace = availableBlocks * blockSize;
            }

            // sender need to know if the receiver has enough memory to save the file
            if (freeSpace > fileSize) {
                dos.writeUTF(protocol.OK_SEND_THE_FILE);
                dos.flush();

                // the name with the full signature for the current file
                fullFileName = dis.readUTF();

                fileToReceive = fileInside(saveIn, new File(saveIn, fullFileName));

                fos = new FileOutputStream(fileToReceive);
                bos = new BufferedOutputStream(fos);

                receivedLength = 0;
                try {
                    while (receivedLength < fileSize) { // we determine the last byte to receive
                        // calculate the lenght
                        length = (int) Math.min(fileSize - receivedLength, buf.length);

                        if ((length = bis.read(buf, 0, length)) == -1)
                            break; // end of stream
                        else {
                            bos.write(buf, 0, length);
                            receivedLength += length;

                            // increase the bytesTransferred
                            bytesTransferred += length;

                            // show notification
                            showProgressNotification(false, fullFileName, sendingCategory);
                        }
                    }
                    bos.flush();
                } finally {
                    // closing the stream, also when the transfer fails
                    bos.close();
                }

                // informs the sender to send the next file if there any files with this category left
                dos.writeUTF(protocol.FILE_RECEIVING_COMPLETED_SEND_THE_NEXT_FILE);
                dos.flush();
            } else {
                dos.writeUTF(protocol.NO_MEMORY_DO_NOT_SEND_THE_FILE);
                dos.flush();
            }
        }
    }

    // receives directories (in windows it called folders)
    private void receiveDirectories(DataInputStream dis, BufferedInputStream bis, DataOutputStream dos) throws IOException {

        // Receives whole directories into the same files folder used by receiveFiles. Each
        // directory is one space check followed by a count of entries, which are folders or files.
        // Entry progress is shown with an indeterminate bar only.
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        File directoryToReceive;

        long fileSize;

        int length; // buffer length

        // we know which is the last byte to receive by using this variable
        long receivedLength;

        // the entry path relative to the save directory, as sent by
        // the sender, for example "/folder1/folder2/file.txt"
        String fullDirectoryName;

        // the entry path inside the save directory
        String savePath;

        // the save directory
        File saveIn = new File(saveDirectory, context.getResources().getString(R.string.files));

        // total directories (windows call them folders)
        int directoriesCount = dis.readInt();

        // Each directory answers OK or NO_MEMORY before any of its entries is read.
        for (int i = 0; i < directoriesCount; i++) {
            fileSize = dis.readLong(); // read the file size

            // the free space
            long freeSpace;

            // first we make a instance of StatFs (android.os.StatFs)
            StatFs memoryStatus = new StatFs(saveDirectory.getAbsolutePath());

            // check api level 18 and higher for methods getAvailableBlocksLong() and getBlockSizeLong () which
            // are present in the api level 18 only
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                long blockSize = memoryStatus.getBlockSizeLong();
                long availableBlocksLong = memoryStatus.getAvailableBlocksLong();

                // the free space = Block size * Available blocks
                freeSpace = availableBlocksLong * blockSize;
            } else {
                // api levels below 18 only have getBlockSize() and getAvailableBlocks()
                long blockSize = memoryStatus.getBlockSize();
                long availableBlocks = memoryStatus.getAvailableBlocks();

                // the free space = Block size * Available blocks (for api less than 18)
                freeSpace = availableBlocks * blockSize;
            }

            // converting in bytes to mega bytes
            long freeSpaceMB = freeSpace / (1000 * 1000);

            // converting in bytes to mega bytes
            long fileSizeMB = fileSize / (1000 * 1000);

            // sender need to know if the receiver has enough memory to save the file
            if (freeSpace > fileSize) {
                // Free space is checked once, against the total size the sender gives for the
                // whole directory. The entries inside it are not checked one by one.
                dos.writeUTF(protocol.OK_SEND_THE_DIRECTORY);
                dos.flush();

                // total entries in this directory
                int filesCount = dis.readInt();

                // read every entry of this directory
                for (int j = 0; j < filesCount; j++) {
                    // A size of -7 means the entry is a folder: only its name follows, and no
                    // bytes. Any other value is a file size, followed by the name and then that
                    // many bytes.
                    fileSize = dis.readLong(); // read the file size

                    // a size of -7 marks a directory entry
                    if (fileSize == -7) {
                        fullDirectoryName = dis.readUTF(); // reads the directory name

                        // complete the full directory name with the save directory
                        savePath = saveIn.getAbsolutePath() + fullDirectoryName;

                        // The sent path is appended without a separator, so it must begin with
                        // "/". For example, "/s/files" + "/a/b" gives "/s/files/a/b", while "a/b"
                        // would give "/s/filesa/b", which fileInside rejects. saveIn itself is
                        // only created here through mkdirs().
                        directoryToReceive = fileInside(saveIn, new File(savePath));
                        directoryToReceive.mkdirs(); // make it

                        // remove the first character, this character is "/" in this case
                        if (fullDirectoryName.startsWith("/"))
                            fullDirectoryName = fullDirectoryName.substring(1);

                        // The leading "/" is dropped before the notification only; savePath above
                        // still uses it.
                        showFileNotification(false, fullDirectoryName);

                    } else {
                        fullDirectoryName = dis.readUTF(); // the name with the full signature for the current file

                        // complete the full directory name with the save directory
                        savePath = saveIn.getAbsolutePath() + fullDirectoryName;

                        directoryToReceive = fileInside(saveIn, new File(savePath));

                        // makes all directories that not created before (if found)
                        if (savePath.contains("/")) {
                            // gets the last position of the '/' character,
                            // and then copying all string before this character
                            String dirs = savePath.substring(0, savePath.lastIndexOf("/"));

                            // Parent folders are created before the FileOutputStream is opened.
                            // savePath is absolute, so it always contains "/".
                            File dirsFile = new File(dirs);
                            dirsFile.mkdirs();
                        }

                        // remove the first character, this character is "/" in this case
                        if (fullDirectoryName.startsWith("/"))
                            fullDirectoryName = fullDirectoryName.substring(1);

                        showFileNotification(false, fullDirectoryName);

                        // if the current file has content
                        if (fileSize != 0) {
                            // -------------receiving file and writing their contents--------------

                            fos = new FileOutputStream(directoryToReceive);
                            bos = new BufferedOutputStream(fos);

                            receivedLength = 0;
                            try {
                                while (receivedLength < fileSize) { // we determine the last byte to receive
                                    // calculate the length
                                    length = (int) Math.min(fileSize - receivedLength, buf.length);

                                    if ((length = bis.read(buf, 0, length)) == -1) {
                                        break; // end of stream
                                    } else {
                                        bos.write(buf, 0, length);
                                        receivedLength += length;
                                    }
                                }
                                bos.flush();
                            } finally {
                                // closing the stream, also when the transfer fails
                                bos.close();
                            }
                            // -------------------------------------------------------------------

                        } else { // just create this file with no content
                            // A zero-size entry sends no bytes, so nothing is read and only an
                            // empty file is created. createNewFile() leaves a file that already
                            // exists unchanged.
                            try {
                                directoryToReceive.createNewFile();
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }

                    }
                }
                // informs the sender to send the next directory if there any files with this category left
                dos.writeUTF(protocol.DIRECTORY_RECEIVING_COMPLETED_SEND_THE_NEXT_DIRECTORY);
                // Sent once per directory, after all of its entries.
                dos.flush();

            } else {
                dos.writeUTF(protocol.NO_MEMORY_DO_NOT_SEND_THE_DIRECTORY);
                dos.flush();
            }
        }
    }

    @Override
    public void run() {
        // One pass per accepted connection: handshake, user decision, then the transfer.
        while (!Thread.currentThread().isInterrupted() && !finished) {
            DataOutputStream dos = null;
            DataInputStream dis = null;
            BufferedInputStream bis = null;

            try {
                // Blocks until a sender connects. The socket is kept in a field so the finally
                // block can close it.
                socket = serverSocket.accept();

                bis = new BufferedInputStream(socket.getInputStream());
                dis = new DataInputStream(bis);

                dos = new DataOutputStream(socket.getOutputStream());

                // Handshake: this side sends "version " plus its own version first, then reads the
                // sender's string. On a mismatch nothing more is sent, the finally block closes
                // the socket, and the loop accepts the next connection without setting finished.
                dos.writeUTF(new StringBuilder().append("version ").append(protocol.main_version).toString());
                dos.flush();

                // reads the sender version
                String senderVersion = dis.readUTF();

                // compare now
                if (senderVersion.contains("version ")) {
                    // substring() assumes "version " is at the start. If it appears later in the
                    // string, the leftover leading text makes the comparison below fail.
                    String version = senderVersion.substring("version ".length());

                    // check version
                    if (version.equals(protocol.main_version)) {

                        // Set on the service class as soon as the versions match, before the user
                        // has decided.
                        WiFi_receiving_serverService.senderConnected = true;

                        // Read the sender name
                        String senderInfo = dis.readUTF();

                        // broadcast intent notifying that the sender sent his request
                        context.sendBroadcast(new Intent(actionSenderConnected));

                        Intent acceptDialogIntent = new Intent(context, WiFi_dialog_accept_receivingActivity.class);
                        // we go to the Activity that make the decision; it is
                        // started from a service, so it needs a new task
                        acceptDialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // The sender's info, read just above, is passed to the accept Activity
                        // under the "message" key.
                        acceptDialogIntent.putExtra("message", senderInfo);
                        context.startActivity(acceptDialogIntent);


                        // Blocks this thread until another component sets waitingForUser to false,
                        // or until the thread is interrupted; then, unless accepted, the sender is
                        // refused.
                        // Every 100 ms a WAIT message goes to the sender, so it keeps reading
                        // messages until the decision arrives.
                        while (waitingForUser) {
                            // this to make the thread wait 100 ms for better performance
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e1) {
                                // restore the interrupted flag, which is cleared
                                // when InterruptedException is thrown
                                Thread.currentThread().interrupt();
                                e1.printStackTrace();
                                break;
                            }

                            // informs the sender to wait for the user to accept or refuse receiving
                            dos.writeUTF(protocol.WAIT_FOR_RECEIVING_USER_ACCEPT_OR_REFUSE_RECEIVING);
                            dos.flush();
                        }
                        // init for the next receiving
                        waitingForUser = true;

                        // here the user had made the decision! So now accepted value will be
                        // true if the user accepted the receiving, otherwise it will be false
                        if (accepted) {
                            // informs the sender to start sending the files
                            dos.writeUTF(protocol.OK_START_THE_SENDING_PROCESSE);
                            dos.flush();

                            // read the total size of the files the sender will send it
                            totalBytes = dis.readLong();

                            // The categories are read in this fixed order: files, apps, images,
                            // music, videos, then directories. Each starts with an int count, so
                            // the sender must use the same order and send a count, even zero, for
                            // every category.
                            receiveFiles(dis, bis, dos);
                            receiveApps(dis, bis, dos);
                            receiveImages(dis, bis, dos);
                            receiveMusic(dis, bis, dos);
                            receiveVideos(dis, bis, dos);

                            // This two-minute read timeout is only set before the directories. A
                            // timeout raises an IOException that ends this connection through the
                            // catch below.
                            socket.setSoTimeout(120 * 1000); // timeout on 2minute
                            showFileNotification(true, context.getResources().getString(R.string.waiting_for_folders_sending));
                            receiveDirectories(dis, bis, dos);

                            showFinishingNotification();

                            // Ends the accept loop after one accepted session.
                            finished = true;
                        } else {
                            dos.writeUTF(protocol.I_REFUSE_RECEIVING);
                            dos.flush();

                            // A refused session also ends the loop and stops the service.
                            finished = true; // stops app
                        }
                    }
                }

            } catch (IOException e) {
                // Any IOException ends this connection: a bad name, a timeout, a closed stream or
                // a failed accept. The loop then accepts again unless finished is set or the
                // thread is interrupted.
                e.printStackTrace();

                // no toast when the thread was interrupted
                if (!Thread.currentThread().isInterrupted()) {
                    showToast(e.toString());
                }
            } finally {
                // Closing the socket also ends its streams. The stream closes that follow only
                // release their wrappers.
                try {
                    if (socket != null)
                        socket.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }

                try {
                    if (bis != null)
                        bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    if (dis != null)
                        dis.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }

                try {
                    if (dos != null)
                        dos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }

        // The server socket is owned by this thread and is closed once the loop ends, so no
        // further connection is accepted.
        try {
            serverSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // accepted is static, so it reflects the last decision made through that flag; finished
        // tells whether that session also got to its end rather than being cut off or stopped.
        if (accepted && finished)
            showToast(context.getResources().getString(R.string.receiving_completed));

        // stop the receiving service
        Intent stopService = new Intent(context, WiFi_receiving_serverService.class);
        // The thread stops its own service when it ends, whatever the outcome.
        context.stopService(stopService);
    }

}
