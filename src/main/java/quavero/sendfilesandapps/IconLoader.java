/*
 * Background thread that turns queued APK paths into icons and labels and posts them to the main
 * thread for the matching row view. It waits on the queue it shares with ApkListAdapter, takes the
 * newest entry first and reads the archive's package info. The result goes through a main-looper
 * Handler because views may only be touched on that thread. Setting running to false and
 * interrupting the thread ends the loop.
 */
package quavero.sendfilesandapps;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.LinkedList;

class IconLoader extends Thread {
    /**
     * Lock and condition object shared with the producer; code that adds to it must notify it
     * afterwards.
     */
    final LinkedList<PendingIcon> queue;
    volatile boolean running = true;
    Context context;
    Handler handler;
    private PackageManager packageManager;


    IconLoader(LinkedList<PendingIcon> queue, Context context) {
        super();
        this.queue = queue;
        this.context = context;
        this.packageManager = context.getPackageManager();
        this.handler = new Handler(context.getMainLooper());
    }

    public void run() {
        while (running) {
            PendingIcon pendingItem = null;
            synchronized (queue) {
                // Waiting again while the queue is empty and running is still set covers spurious
                // wakeups and interrupts that are not meant as a stop.
                while (queue.size() == 0 && running) {
                    try {
                        queue.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // pollLast takes the most recently queued row first, so rows just bound tend to
                // get icons before rows that were scrolled past.
                if (running)
                    pendingItem = queue.pollLast();
            }

            if (pendingItem != null) {
                try {
                    final String path = pendingItem.getPath();

                    PackageInfo packageInfo = packageManager.getPackageArchiveInfo(path, 0);
                    if (packageInfo != null) {
                        // Pointing both source dirs at the archive lets loadIcon and loadLabel
                        // read resources from a file that is not installed.
                        packageInfo.applicationInfo.sourceDir = path;
                        packageInfo.applicationInfo.publicSourceDir = path;

                        final Drawable icon = packageInfo.applicationInfo.loadIcon(packageManager);
                        String version = packageInfo.versionName;

                        // Replaces the filename-based text from getView with the app label plus a
                        // version line; a null versionName is appended as the text "null".
                        final String label = packageInfo.applicationInfo.loadLabel(packageManager).toString() + '\n'
                                + context.getResources().getString(R.string.version) + ": "
                                + version;

                        // Final copy so the posted Runnable can capture it.
                        final PendingIcon pi = pendingItem;

                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                /* Only update the view if it still shows this path;
                                 * it may have been reused for another item.
                                 */
                                String tag = (String) (pi.getView().getTag());
                                if(pi.getPath().equals(tag)) {
                                    View view = pi.getView();
                                    try {
                                        ImageView imageView = (ImageView) view
                                                .findViewById(R.id.imageView1);

                                        // A null icon or an empty label leaves the placeholder set
                                        // in getView in place.
                                        if (icon != null)
                                            imageView.setImageDrawable(icon);

                                        TextView textView = (TextView) view
                                                .findViewById(R.id.textView1);

                                        if (!label.isEmpty())
                                            textView.setText(label);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    }

                } catch (Exception e) {
                    // A failure on one archive is logged and skipped, so the thread keeps serving
                    // the queue.
                    e.printStackTrace();
                }
            }
        }
    }
}
