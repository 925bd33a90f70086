/*
 * Lists APK file names from one directory, turning a numeric trailing "_<number>" in each name
 * into a version line, and hands each row view to a background IconLoader through the shared
 * pendingItems queue. getView tags the row with the file's absolute path and queues a PendingIcon
 * for that path. The loader thread later reads the archive and posts the icon and label back,
 * checking the tag so that a recycled row is not overwritten. startIconLoader must run before
 * queued rows get icons, and stopIconLoader ends that thread.
 */
package quavero.sendfilesandapps;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class ApkListAdapter extends ArrayAdapter<String> {

    /**
     * Shared with IconLoader as both the work queue and the lock; every access in these classes is
     * inside synchronized(pendingItems).
     */
    final LinkedList<PendingIcon> pendingItems = new LinkedList<PendingIcon>();
    IconLoader iconLoader = null;
    Context context;
    int layoutId;
    List<String> names;
    File directory;
    PackageManager packageManager;
    Handler handler;

    public ApkListAdapter(Context context, int layoutId, List<String> objects, File directory) {
        super(context, layoutId, objects);
        this.context = context;
        this.layoutId = layoutId;
        this.names = objects;
        this.directory = directory;

        packageManager = context.getPackageManager();
        handler = new Handler(context.getMainLooper());
    }

    void stopIconLoader() {
        if (iconLoader != null) {
            try {
                // Clearing running before interrupting wakes a loader blocked in wait, so its loop
                // sees the flag and exits.
                iconLoader.running = false;
                iconLoader.interrupt();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void addNames(Collection<? extends String> values) {
        // Adds to the same list the ArrayAdapter was built on, bypassing the adapter, so callers
        // must call notifyDataSetChanged for the list to redraw.
        this.names.addAll(values);
    }

    /**
     * Replaces any live loader with a new thread over the same queue, so rows queued before the
     * restart still get icons.
     */
    void startIconLoader() {
        if (iconLoader != null)
            if (iconLoader.isAlive())
                stopIconLoader();
        iconLoader = new IconLoader(pendingItems, context);
        iconLoader.start();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = null;
        // A recycled row still shows the previous item's text and icon, so both are reset before
        // the new name and the background icon arrive.
        if (convertView != null) {
            v = convertView;
            TextView textView = (TextView) v.findViewById(R.id.textView1);
            textView.setText("");

            ImageView imageView = (ImageView) v.findViewById(R.id.imageView1);
            imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.android_app));
        } else {
            LayoutInflater infalInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = infalInflater.inflate(layoutId, parent, false);
        }

        String path = new File(directory, names.get(position)).getAbsolutePath();

        // Extract version
        try {
            String name = names.get(position);
            // Example: "app_1.2.apk" becomes "app_1.2"; a name without ".apk" makes substring
            // throw, and the outer catch leaves the text empty or as inflated.
            name = name.substring(0, name.lastIndexOf(".apk"));

            int index = name.lastIndexOf('_');
            if (index >= 0) {
                String version = name.substring(index + 1);
                // Validate
                try {
                    // Only a numeric suffix counts as a version: "1.2" parses, giving "app" plus a
                    // version line with 1.2; "1.2.3" or "beta" throws, and the name keeps its
                    // underscore part.
                    Double.parseDouble(version);

                    name = name.substring(0, index) + "\n" + context.getResources().getString(R.string.version) + ": " + version;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            ((TextView) v.findViewById(R.id.textView1)).setText(name);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        v.setTag(path);

        // notify runs before addLast, but the woken loader cannot resume until this block releases
        // the lock, and by then the item is queued.
        synchronized (pendingItems) {
            pendingItems.notify();
            pendingItems.addLast(new PendingIcon(path, v));
        }

        return v;
    }
}
