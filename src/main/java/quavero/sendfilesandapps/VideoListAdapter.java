/*
 * Binds video entries to list rows. Each row shows a placeholder video icon, a text block with
 * name, size and date added, and a checkbox ticked when a selected entry has the same path.
 * getView appends a VideoThumbnailLoader per row to pendingTasks, which is the Runnable queue and
 * lock given to the two RunnableWorker threads created by startWorkers. No cap is applied to this
 * queue. clearTasks empties it, and stopWorkers ends the workers.
 */
package quavero.sendfilesandapps;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class VideoListAdapter extends ArrayAdapter<SharedFileInfo> {
    int layoutResource;
    Context context;
    List<SharedFileInfo> items;
    Handler handler;
    /**
     * Owned by the caller; rows are matched against it by path rather than by object identity.
     */
    volatile ArrayList<SharedFileInfo> selectedItems;

    SimpleDateFormat dateFormat;

    final LinkedList<Runnable> pendingTasks = new LinkedList<>();
    /**
     * Two workers share pendingTasks; each notify wakes at most one of them.
     */
    final int threadCount = 2;
    final ArrayList<RunnableWorker> workers = new ArrayList<>();

    public VideoListAdapter(Context context, int resource, List<SharedFileInfo> items, ArrayList<SharedFileInfo> selectedItems) {
        super(context, resource, items);

        this.context = context;
        this.layoutResource = resource;
        this.items = items;

        this.handler = new Handler(context.getMainLooper());

        this.selectedItems = selectedItems;

        // Built once because every row shows a date. Locale.ROOT keeps month names fixed whatever
        // the device language.
        dateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.ROOT);
    }

    /**
     * Linear scan with path equality; an empty selection returns false.
     */
    private boolean isInList(ArrayList<SharedFileInfo> list, SharedFileInfo item) {

        for (SharedFileInfo i : list) {
            if (i.getPath().equals(item.getPath())) {
                return true;
            }
        }

        return false;
    }

    public void clearTasks() {
        synchronized (pendingTasks) {
            pendingTasks.clear();
        }
    }

    /**
     * Appends to the list ArrayAdapter holds; no change notification is sent here.
     */
    public void addItems(Collection<? extends SharedFileInfo> is) {
        items.addAll(is);
    }

    /**
     * The size check limits workers to one set of two threads, however often this is called.
     */
    public synchronized void startWorkers() {
        synchronized (workers) {
            if (workers.size() == 0) {
                for (int i = 0; i < threadCount; i++) {
                    RunnableWorker w = new RunnableWorker(pendingTasks, context);
                    w.start();
                    workers.add(w);
                }
            }
        }
    }

    /**
     * Clears each worker's running flag and interrupts it in case it is waiting. Emptying the list
     * lets startWorkers create fresh threads later.
     */
    public synchronized void stopWorkers() {
        synchronized (workers) {
            for (RunnableWorker t : workers) {
                t.running = false;
                t.interrupt();
            }
            workers.clear();
        }
    }


    @Override
    public View getView(int position, View row, ViewGroup parent) {
        // Resets the tick and text left by a recycled row's previous item before rebinding.
        if (row != null) {
            final CheckBox c = (CheckBox) row.findViewById(R.id.grid_view_checkBox2);
            c.setChecked(false);
            final TextView t = (TextView) row.findViewById(R.id.textView1);
            t.setText("");
        } else {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(this.layoutResource, parent, false);
        }

        SharedFileInfo item = items.get(position);

        ImageView view = (ImageView) row.findViewById(R.id.imageView1);

        view.setImageDrawable(context.getResources().getDrawable(R.drawable.video));

        final TextView t = (TextView) row.findViewById(R.id.textView1);

        String text = "";

        // Shown in MB to one decimal, so 2,621,440 bytes shows as 2.5 MB. Under one MB the size is
        // shown in whole KB.
        if (items.get(position).getSize() / 1048576l >= 1) {
            double size = Math.round(items.get(position).getSize() * 10d / 1048576l) / 10d;
            text = items.get(position).getName() + "\n" + context.getResources().getString(R.string.size) + ":" + Double.toString(size) + " MB";
        }

        // Exactly one of the two size tests holds, since the integer quotient is either 0 or at
        // least 1.
        if (items.get(position).getSize() / 1048576l < 1) {
            long size = items.get(position).getSize() / 1024l;
            text = items.get(position).getName() + "\n" + context.getResources().getString(R.string.size) + ":" + Long.toString(size) + " KB";
        }

        // getDateAdded is in seconds here; multiplying by 1000 gives Date's milliseconds.
        text += ("\n" + context.getResources().getString(R.string.date) + ": " + dateFormat.format(new Date(items.get(position).getDateAdded() * 1000L)));

        t.setText(text);

        final CheckBox c = (CheckBox) row.findViewById(R.id.grid_view_checkBox2);

        if (isInList(selectedItems, items.get(position))) {
            c.setChecked(true);
        }

        if (isInList(selectedItems, items.get(position))) {
            c.setChecked(true);
        }

        // queue the thumbnail load for the worker threads
        try {
            String path = item.getPath();
            // The tag records which path the view now shows. It changes when a recycled row is
            // rebound to another item.
            view.setTag(new String(path));
            synchronized (pendingTasks) {
                // notify precedes addLast, but a woken worker needs this lock first, so it finds
                // the new loader.
                pendingTasks.notify();
                // The loader receives both the path string and a File built from the same path.
                pendingTasks.addLast(new VideoThumbnailLoader(context, view, path, new File(item.getPath())));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return row;
    }


}
