/*
 * Binds image entries to list rows. Each row shows a placeholder image, a text block with name,
 * size and date added, and a checkbox that is ticked when the entry's path matches a selected one.
 * getView queues one ThumbnailLoader per row on pendingTasks, which is the queue handed to the
 * single ThumbnailWorker that startWorkers creates. clearTasks drops loads not yet taken, and
 * stopWorkers ends the worker so a later start builds a fresh one.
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class ImageListAdapter extends ArrayAdapter<LogEntry> {

    int layoutResource;
    Context context;
    List<LogEntry> items;
    Handler handler;
    /**
     * Owned by the caller. Selection is decided by matching paths, not object identity.
     */
    volatile ArrayList<LogEntry> selectedItems;


    SimpleDateFormat dateFormat;

    final int threadCount = 1;
    final LinkedList<ThumbnailLoader> pendingTasks = new LinkedList<>();
    final ArrayList<ThumbnailWorker> workers = new ArrayList<>();

    public ImageListAdapter(Context context, int resource, List<LogEntry> items, ArrayList<LogEntry> selectedItems) {
        super(context, resource, items);

        this.context = context;
        this.layoutResource = resource;
        this.items = items;

        this.handler = new Handler(context.getMainLooper());

        this.selectedItems = selectedItems;

        // Built once here because every row shows a date. Locale.ROOT fixes month names instead of
        // following the device language.
        dateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.ROOT);
    }

    /**
     * Compares paths with equals in a linear pass over the selection, returning false when the
     * selection is empty.
     */
    private boolean isInList(ArrayList<LogEntry> list, LogEntry item) {

        for (LogEntry i : list) {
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
     * Appends to the list the adapter was built with; no change notification is sent here.
     */
    public void addItems(Collection<? extends LogEntry> list) {
        items.addAll(list);
    }

    /**
     * Guarded by the size check, so only one set of workers exists however often it is called.
     */
    public synchronized void startWorkers() {
        synchronized (workers) {
            if (workers.size() == 0) {
                for (int i = 0; i < threadCount; i++) {
                    ThumbnailWorker w = new ThumbnailWorker(pendingTasks, context);
                    w.start();
                    workers.add(w);
                }
            }
        }
    }

    /**
     * Clears each worker's running flag and interrupts it in case it is waiting, then empties the
     * list so startWorkers can create new ones.
     */
    public synchronized void stopWorkers() {
        synchronized (workers) {
            for (ThumbnailWorker t : workers) {
                t.running = false;
                t.interrupt();
            }
            workers.clear();
        }
    }


    @Override
    public View getView(int position, View row, ViewGroup parent) {
        // A recycled row is cleared of its old tick and text before rebinding, so nothing from its
        // previous item shows through.
        if (row != null) {
            final CheckBox c = (CheckBox) row.findViewById(R.id.grid_view_checkBox2);
            c.setChecked(false);
            final TextView t = (TextView) row.findViewById(R.id.textView1);
            t.setText("");
        } else {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(this.layoutResource, parent, false);
        }

        LogEntry item = items.get(position);

        ImageView view = (ImageView) row.findViewById(R.id.imageView1);

        view.setImageDrawable(context.getResources().getDrawable(R.drawable.image));

        final TextView t = (TextView) row.findViewById(R.id.textView1);

        String text = "";

        // At least 1048576 bytes shows in MB rounded to one decimal. For example, 1,572,864 bytes
        // becomes 15 tenths, shown as 1.5 MB.
        if (item.getSize() / 1048576l >= 1) {
            double size = Math.round(item.getSize() * 10d / 1048576l) / 10d;
            text = item.getName() + "\n" + context.getResources().getString(R.string.size) + ":" + Double.toString(size) + " MB";
        }

        // The two tests are complementary, so exactly one assigns text. KB is truncated: 1,048,575
        // bytes gives 1023 KB.
        if (item.getSize() / 1048576l < 1) {
            long size = item.getSize() / 1024l;
            text = item.getName() + "\n" + context.getResources().getString(R.string.size) + ":" + Long.toString(size) + " KB";
        }

        // Dates are stored in seconds; the 1000L literal makes the multiply long, giving Date's
        // milliseconds.
        text += ("\n" + context.getResources().getString(R.string.date) + ": " + dateFormat.format(new Date(item.getDateAdded() * 1000L)));

        t.setText(text);

        final CheckBox c = (CheckBox) row.findViewById(R.id.grid_view_checkBox2);

        if (isInList(selectedItems, item)) {
            c.setChecked(true);
        }


        // queue the thumbnail load for the worker threads
        try {
            String path = item.getPath();
            // The tag records which path the view now shows. It changes when a recycled row is
            // rebound to another item.
            view.setTag(new String(path));
            synchronized (pendingTasks) {
                // Although notify precedes addLast, the woken worker cannot hold the lock until
                // this block ends, so the new loader is already queued.
                pendingTasks.notify();
                pendingTasks.addLast(new ThumbnailLoader(context, view, path, item.mediaId));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return row;
    }


}
