/*
 * Serves one shared Uri over HTTP from a background thread. run accepts connections on the given
 * server socket, passes each one to sendUri and closes it, looping until a transfer sets finished
 * or the thread is interrupted; it then closes the server socket and stops the share service.
 * File-scheme Uris are streamed straight from disk, and other schemes go through sendFromUri,
 * which reads a name and size and picks sendSizedFile (Content-Length) or sendUnknownSize (chunked
 * encoding). Progress goes to one ongoing notification, throttled by lastNotified and suppressed
 * once cancelled is set.
 */
package quavero.sendfilesandapps;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.app.NotificationCompat;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class UriFileServer extends Thread {
    /**
     * Owned by this thread once it starts: run closes it after the accept loop ends.
     */
    ServerSocket serverSocket;
    /**
     * The connection being served; run closes it after each sendUri call.
     */
    Socket clientSocket;
    /**
     * Set after a complete transfer, or after a 404 for a missing file, so that run stops before
     * accepting another connection.
     */
    boolean finished = false;
    Context context;
    Uri uri;
    NotificationManager notificationManager;
    /**
     * Time of the last posted notification, used to throttle progress updates.
     */
    long lastNotified;


    /**
     * Volatile, so a write from another thread is seen here; it only stops notifications from
     * being posted, and a running transfer carries on.
     */
    volatile boolean cancelled = false;


    UriFileServer(Context context, ServerSocket serverSocket, Uri uri) {
        this.context = context;
        this.serverSocket = serverSocket;
        this.uri = uri;
        notificationManager = (NotificationManager) (context.getSystemService(Context.NOTIFICATION_SERVICE));
        // Starting the clock at construction means the first throttled progress update waits a
        // full interval.
        lastNotified = System.currentTimeMillis();
    }

    /**
     * A Toast must be shown on the main thread, so the message is posted to a Handler on the
     * context's main looper; a null message is dropped.
     */
    private void showToast(String message) {
        if (message != null) {
            final StringBuilder messageBuilder = new StringBuilder(message);

            Handler handler = new Handler(context.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, messageBuilder.toString(), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Sends a 200 response whose Content-Length is the provider's size string exactly as given,
     * then copies the stream in reads of 5120 bytes. If openInputStream returns null, nothing is
     * written and finished stays false, so run goes on to accept another connection.
     */
    private void sendSizedFile(String size, Socket socket, Uri uri, String name) {
        OutputStream outputStream = null;
        BufferedOutputStream bufferedOutputStream = null;
        InputStream inputStream = null;
        BufferedInputStream bufferedInputStream = null;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            outputStream = socket.getOutputStream();
            inputStream = contentResolver.openInputStream(uri);

            if (inputStream != null) {
                String fileExt = "";
                String type = null;
                // The MIME type comes from the text after the last dot: for "report.pdf" the
                // extension "pdf" is looked up in MimeTypeMap, and when the map has no type the
                // extension itself is placed after "application/".
                if (name.contains(".")) {
                    fileExt = name.substring(name.lastIndexOf("."));
                    if (fileExt.startsWith(".")) {
                        if (fileExt.length() > 1) {
                            fileExt = fileExt.substring(1);
                            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                            type = mimeTypeMap.getMimeTypeFromExtension(fileExt);
                        }
                    }
                }

                // The header is written to the raw socket stream and flushed before the buffered
                // wrapper is created, so it goes out ahead of any body bytes.
                outputStream.write("HTTP/1.1 200 ok\r\n".getBytes());
                outputStream.write("Connection: close\r\n".getBytes());

                if (type != null) {
                    outputStream.write(("Content-Type: " + type + "\r\n").getBytes());
                } else {
                    outputStream.write(("Content-Type: application/" + fileExt + "\r\n").getBytes());
                }

                outputStream.write(("Content-Length: " + size + "\r\n").getBytes());
                outputStream.write(("Content-Disposition: attachment;filename=\"" + name + "\"\r\n").getBytes());
                outputStream.write("\r\n".getBytes());
                outputStream.flush();

                bufferedOutputStream = new BufferedOutputStream(outputStream);
                bufferedInputStream = new BufferedInputStream(inputStream);
                byte[] buffer = new byte[5120];
                int read;
                long sentBytes = 0L;
                long totalBytes = 0L;

                // A size that is zero or does not parse leaves totalBytes at 0, which turns off
                // per-read progress and so keeps the percentage below from dividing by zero.
                try {
                    totalBytes = Long.parseLong(size);
                } catch (Exception e) {
                    // a size that is not a number leaves the progress hidden
                }

                while ((read = bufferedInputStream.read(buffer, 0, buffer.length)) != -1) {
                    bufferedOutputStream.write(buffer, 0, read);

                    if (totalBytes != 0L) {
                        sentBytes += read;
                        // Multiplying before dividing keeps precision in long arithmetic:
                        // 2,560,000 of 10,240,000 bytes gives 256,000,000 / 10,240,000 = 25 and
                        // "25% sent". The 1000 ms interval limits this to about one notification
                        // per second.
                        updateNotification(false, Integer.toString((int) (100 * sentBytes / totalBytes)) + "% " + context.getResources().getString(R.string.sent), 1000);
                    }
                }

                bufferedOutputStream.flush();

                // An urgent update skips the throttle, so the finishing message shows at once;
                // finished is set only after the three-second pause.
                updateNotification(true, context.getResources().getString(R.string.finishing), 0);
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                finished = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (bufferedOutputStream != null) {
                try {
                    bufferedOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (bufferedInputStream != null) {
                try {
                    bufferedInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes only a 404 status line, holds the connection for 1.5 seconds, then closes the
     * socket's output stream, which in Java also closes the socket.
     */
    private void sendNotFound(Socket socket) {
        OutputStream outputStream = null;

        try {
            outputStream = socket.getOutputStream();
            outputStream.write("HTTP/1.1 404 ok\r\n".getBytes());
            outputStream.flush();
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Queries the provider with no projection and reads the display name and size from the first
     * row. Each column is read in its own try, so a failure on one still lets the other be read.
     */
    private void sendFromUri(Socket socket, Uri uri) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor c = contentResolver.query(uri, null, null, null, null);
        String name = "", size = null;

        if (c != null && c.moveToNext()) {
            try {
                name = c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                size = c.getString(c.getColumnIndex(MediaStore.MediaColumns.SIZE));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The cursor is closed before streaming begins, so it is not held open during a long
        // transfer.
        if (c != null) {
            c.close();
        }

        // a provider may hold no display name: keep the empty name then, as with no row
        if (name == null) {
            name = "";
        }

        // A null size, from a missing row, a failed read or a null value, chooses chunked
        // encoding; any non-null string goes to sendSizedFile, even one that does not parse as a
        // number.
        if (size != null) {
            sendSizedFile(size, socket, uri, name);
        } else {
            sendUnknownSize(socket, uri, name);
        }
    }

    /**
     * Same header as sendSizedFile, except that Transfer-Encoding: chunked replaces
     * Content-Length, so the client learns where the body ends from the final chunk. Body bytes go
     * through a BufferedOutputStream into ChunkedOutputStream, which writes to the socket.
     */
    private void sendUnknownSize(Socket socket, Uri uri, String name) {
        OutputStream outputStream = null;
        BufferedOutputStream bufferedOutputStream = null;
        InputStream inputStream = null;
        BufferedInputStream bufferedInputStream = null;

        ChunkedOutputStream chunkedOutputStream = null;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            outputStream = socket.getOutputStream();
            inputStream = contentResolver.openInputStream(uri);

            if (inputStream != null) {
                String fileExt = "";
                String type = null;
                if (name.contains(".")) {
                    fileExt = name.substring(name.lastIndexOf("."));
                    if (fileExt.startsWith(".")) {
                        if (fileExt.length() > 1) {
                            fileExt = fileExt.substring(1);
                            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                            type = mimeTypeMap.getMimeTypeFromExtension(fileExt);
                        }
                    }
                }

                outputStream.write("HTTP/1.1 200 ok\r\n".getBytes());
                outputStream.write("Connection: close\r\n".getBytes());

                if (type != null) {

                    outputStream.write(("Content-Type: " + type + "\r\n").getBytes());
                } else {

                    outputStream.write(("Content-Type: application/" + fileExt + "\r\n").getBytes());
                }

                outputStream.write("Transfer-Encoding: chunked\r\n".getBytes());
                outputStream.write(("Content-Disposition: attachment;filename=\"" + name + "\"\r\n").getBytes());
                outputStream.write("\r\n".getBytes());
                outputStream.flush();


                // With no size there is no percentage to show, so one urgent notice reports the
                // unknown size and no per-read updates follow.
                updateNotification(true, context.getResources().getString(R.string.unknown_size), 0);

                chunkedOutputStream = new ChunkedOutputStream(outputStream, context);
                bufferedOutputStream = new BufferedOutputStream(chunkedOutputStream);
                bufferedInputStream = new BufferedInputStream(inputStream);

                byte[] buffer = new byte[5 * 1024];
                int read;

                while ((read = bufferedInputStream.read(buffer, 0, buffer.length)) != -1) {
                    bufferedOutputStream.write(buffer, 0, read);
                }

                // The buffer must be flushed into the chunked stream before writeLastChunk, so
                // that all data comes ahead of the closing chunk.
                bufferedOutputStream.flush();

                chunkedOutputStream.writeLastChunk();
                try {
                    // Waits five seconds before setting finished, which ends the accept loop in
                    // run.
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                finished = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The chunked stream is closed first, and its close catches any Exception rather than
            // only IOException.
            if (chunkedOutputStream != null) {
                try {
                    chunkedOutputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (bufferedOutputStream != null) {
                try {
                    bufferedOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (bufferedInputStream != null) {
                try {
                    bufferedInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Posts the message unless fewer than updateInterval ms have passed since the last post and
     * urgent is false. With a 1000 ms interval and a last post at 5000, a call at 5600 is skipped
     * and a call at 6000 posts. If the clock has moved back before lastNotified, that time is
     * reset to now, so throttling waits one interval instead of stalling until the old time comes
     * round again.
     */
    private void updateNotification(boolean urgent, String message, int updateInterval) {
        long currentMillis = System.currentTimeMillis();

        if (System.currentTimeMillis() - lastNotified < 0) {
            lastNotified = System.currentTimeMillis();
        }

        if (currentMillis - lastNotified >= updateInterval || urgent) {
            Intent i = new Intent();
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
            mBuilder.setContentTitle(context.getResources().getString(R.string.app_name));
            // Ongoing keeps the notification from being swiped away, and the progress bar is
            // indeterminate, so any percentage appears only in the text.
            mBuilder.setOngoing(true);
            mBuilder.setContentText(message);
            mBuilder.setWhen(System.currentTimeMillis());
            mBuilder.setSmallIcon(R.drawable.ic_sending);

            mBuilder.setProgress(100, 0, true);

            i.setClass(context, WiFi_dialogSend_ONE_UriFileNoteActivity.class);

            // NEW_TASK is needed to start an activity from a non-activity context, such as a
            // service.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // FLAG_UPDATE_CURRENT reuses the same PendingIntent on every post instead of making a
            // new one.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 101, i, PendingIntent.FLAG_UPDATE_CURRENT);

            mBuilder.setContentIntent(contentIntent);

            if (!cancelled) {
                // A fixed id makes each post replace the previous notification instead of adding
                // another.
                notificationManager.notify(17, mBuilder.build());
            }

            // The time is recorded even when cancelled held back the post, so throttling continues
            // as normal.
            lastNotified = System.currentTimeMillis();
        }
    }

    @Override
    public void run() {
        // With a null uri nothing is served and only the service stop below runs.
        if (uri != null) {
            while (!Thread.currentThread().isInterrupted()) {
                // finished is checked before each accept, so no further connection is taken after
                // a completed transfer; interruption is only noticed here too, at the top of the
                // loop.
                if (finished) {
                    break;
                }

                try {
                    // Blocks until a client connects; a failed accept is logged and the loop tries
                    // again.
                    clientSocket = serverSocket.accept();
                } catch (IOException e) {
                    e.printStackTrace();
                    continue;
                }

                try {
                    sendUri(clientSocket);
                } finally {
                    if (clientSocket != null) {
                        try {
                            clientSocket.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            try {
                serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Stops the share service on every way out of run, including when uri is null.
        context.stopService(new Intent(context, WiFi_Send_ONE_fileViaShareUriService.class));
    }

    /**
     * Answers one request on clientSocket with the file behind uri. FileSender calls this for each
     * download of the share server.
     */
    void sendUri(Socket clientSocket) {
                    // A "file" scheme is read from disk by path; any other scheme, or a null
                    // scheme, goes through the content resolver.
                    String scheme = uri.getScheme();

                    if (scheme != null && scheme.equals(ContentResolver.SCHEME_FILE)) {
                        showToast("file scheme");
                        OutputStream outputStream = null;
                        BufferedInputStream bufferedInputStream = null;
                        BufferedOutputStream bufferedOutputStream = null;

                        try {
                            String path = uri.getPath();
                            showToast(path);
                            showToast(path);
                            File f = new File(path);
                            // The download name is the last segment of the path.
                            String name = f.getName();
                            String fileExt = "";
                            String type = null;

                            if (name.contains(".")) {
                                fileExt = name.substring(name.lastIndexOf("."));
                                if (fileExt.startsWith(".")) {
                                    if (fileExt.length() > 1) {
                                        fileExt = fileExt.substring(1);
                                        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                                        type = mimeTypeMap.getMimeTypeFromExtension(fileExt);
                                    }
                                }
                            }

                            // A missing or unreadable file gets a 404 and also sets finished, so
                            // the server stops after that reply.
                            if (!f.exists() || !f.canRead()) {
                                showToast("file not fond");
                                sendNotFound(clientSocket);
                                finished = true;
                            } else {
                                FileInputStream fileInputStream = new FileInputStream(f);
                                bufferedInputStream = new BufferedInputStream(fileInputStream);

                                try {
                                    outputStream = clientSocket.getOutputStream();
                                    outputStream.write("HTTP/1.1 200 ok\r\n".getBytes());
                                    outputStream.write("Connection: close\r\n".getBytes());

                                    if (type != null) {
                                        outputStream.write(("Content-Type: " + type + "\r\n").getBytes());
                                    } else {
                                        outputStream.write(("Content-Type: application/" + fileExt + "\r\n").getBytes());
                                    }

                                    // Content-Length is the file's length when the header is
                                    // written, and the same value is used as the total for
                                    // progress.
                                    outputStream.write(("Content-Length: " + Long.toString(f.length()) + "\r\n").getBytes());
                                    outputStream.write(("Content-Disposition: attachment;filename=\"" + name + "\"\r\n").getBytes());

                                    outputStream.write("\r\n".getBytes());
                                    outputStream.flush();

                                    showToast("header flushed");

                                    long totalBytes = f.length();
                                    long sentBytesLong = 0L;


                                    bufferedOutputStream = new BufferedOutputStream(outputStream);

                                    byte[] buffer = new byte[5120];
                                    int read;

                                    showToast("before while");

                                    while ((read = bufferedInputStream.read(buffer, 0, buffer.length)) != -1) {
                                        bufferedOutputStream.write(buffer, 0, read);
                                        sentBytesLong += read;

                                        // Gives the same percentage as in sendSizedFile, e.g.
                                        // 512,000 of 2,048,000 bytes shows "25% sent", at most
                                        // once per 1000 ms.
                                        updateNotification(false, Integer.toString((int) (100 * sentBytesLong / totalBytes)) + "% " + context.getResources().getString(R.string.sent), 1000);
                                    }


                                    showToast("after while");
                                    bufferedOutputStream.flush();

                                    showToast("after flush");
                                    updateNotification(true, context.getResources().getString(R.string.finishing), 0);
                                    try {
                                        Thread.sleep(3000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }

                                    // Set only after the body is flushed and the pause is over, so
                                    // an exception anywhere before this leaves finished false and
                                    // run accepts another connection.
                                    finished = true;
                                } catch (Exception ex) {
                                    ex.printStackTrace();

                                    showToast(ex.toString());
                                } finally {
                                    if (outputStream != null) {
                                        try {
                                            outputStream.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    if (bufferedOutputStream != null) {
                                        try {
                                            bufferedOutputStream.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    if (bufferedInputStream != null) {
                                        try {
                                            bufferedInputStream.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            // Also catches a failure to open the file itself, since the
                            // FileInputStream is created outside the inner try.
                            ex.printStackTrace();
                            showToast(ex.toString());
                        }
                    } else {
                        // any other scheme is read through the content resolver
                        sendFromUri(clientSocket, uri);
                        // Shown once sendFromUri returns, including when it has only logged an I/O
                        // failure.
                        showToast("content resolver send");
                    }
    }
}
