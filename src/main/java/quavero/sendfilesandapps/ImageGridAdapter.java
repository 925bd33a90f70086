/*
 * Binds image entries to grid cells. Each cell shows either the name or the date added, a
 * placeholder image, and a checkbox that is ticked when the entry's path matches a selected entry.
 * Thumbnails are loaded off the main thread: getView appends a ThumbnailLoader to pendingTasks,
 * and startWorkers builds the single ThumbnailWorker with that same queue. The queue also serves
 * as the lock. clearTasks drops queued loads, and stopWorkers ends the worker.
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

public class ImageGridAdapter extends ArrayAdapter<LogEntry> {
    int layoutResource;
    /**
     * Chooses the caption: true shows the entry's name, false shows its date added.
     */
    volatile boolean showName = true;
    Context context;
    List<LogEntry> items;
    Handler handler;
    /**
     * Owned by the caller. Entries are matched against it by path, so separate objects for the
     * same file count as selected.
     */
    volatile ArrayList<LogEntry> selectedItems;
    SimpleDateFormat dateFormat;
    final int threadCount = 1;
    final LinkedList<ThumbnailLoader> pendingTasks = new LinkedList<>();
    final ArrayList<ThumbnailWorker> workers = new ArrayList<>();

    public ImageGridAdapter(Context context, int resource, List<LogEntry> items, ArrayList<LogEntry> selectedItems, boolean showName) {
        super(context, resource, items);

        this.context = context;
        this.layoutResource = resource;
        this.items = items;
        this.handler = new Handler(context.getMainLooper());
        this.selectedItems = selectedItems;
        this.showName = showName;

    }

    /**
     * Linear scan comparing paths with equals, so each cell costs one pass over the selection. An
     * empty selection returns false.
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

    public void addItems(Collection<? extends LogEntry> list) {
        items.addAll(list);
    }

    /**
     * The size check makes repeat calls harmless: workers are created only when none exist.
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
     * Clears the running flag and interrupts each worker in case it is waiting. Emptying the list
     * lets a later startWorkers build new ones.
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
        // A recycled cell may still carry its previous item's tick, so the checkbox is cleared
        // here and re-ticked below only if this item is selected.
        if (row != null) {
            final CheckBox c = (CheckBox) row.findViewById(R.id.grid_view_checkBox2);
            c.setChecked(false);
        } else {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(this.layoutResource, parent, false);
        }

        LogEntry item = items.get(position);


        if (showName) {
            try {
                ((TextView) row.findViewById(R.id.gtid_view_textView3)).setText(item.getName());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            // getDateAdded is treated as seconds; multiplying by 1000 gives the milliseconds Date
            // expects.
            long time = item.getDateAdded();
            // Built lazily, only once a date caption is first needed. Locale.ROOT fixes the month
            // names instead of following the device language.
            if (dateFormat == null) {
                dateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.ROOT);
            }
            ((TextView) row.findViewById(R.id.gtid_view_textView3)).
                    setText(dateFormat.format(new Date(time * 1000)));
        }

        ImageView view = (ImageView) row.findViewById(R.id.grid_view_imageView3);
        view.setImageDrawable(context.getResources().getDrawable(R.drawable.image));


        final CheckBox c = (CheckBox) row.findViewById(R.id.grid_view_checkBox2);

        if (isInList(selectedItems, item)) {
            c.setChecked(true);
        }


        // queue the thumbnail load for the worker threads
        try {
            String path = item.getPath();
            // The tag marks which path the view now shows. It changes when a recycled view is
            // rebound to another item.
            view.setTag(new String(path));
            synchronized (pendingTasks) {
                // notify comes before addLast, but a woken worker cannot reacquire the lock until
                // this block exits, so it still sees the new loader.
                pendingTasks.notify();
                pendingTasks.addLast(new ThumbnailLoader(context, view, path, item.mediaId));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return row;
    }


}
