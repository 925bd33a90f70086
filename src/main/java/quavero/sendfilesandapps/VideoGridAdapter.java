/*
 * Binds video entries to grid cells. Each cell shows either the name or the date added, a
 * placeholder video icon, and a checkbox ticked when a selected entry shares its path. getView
 * queues a VideoThumbnailLoader for each cell on pendingTasks, which is the Runnable queue and
 * lock passed to the two RunnableWorker threads that startWorkers creates. The queue is capped at
 * maxTasks. clearTasks empties it, and stopWorkers ends the workers.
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

public class VideoGridAdapter extends ArrayAdapter<SharedFileInfo> {
    /**
     * With 100 loads queued, adding another first removes the head, so the queue stays at 100.
     */
    final int maxTasks = 100;
    /**
     * Two workers share pendingTasks; each notify wakes at most one of them.
     */
    final int threadCount = 2;
    int layoutResource;
    /**
     * True captions each cell with the entry's name; false captions it with the date added.
     */
    volatile boolean showName = true;
    Context context;
    List<SharedFileInfo> items;
    Handler handler;
    /**
     * Owned by the caller and matched by path, not identity.
     */
    volatile ArrayList<SharedFileInfo> selectedItems;
    SimpleDateFormat dateFormat;
    final LinkedList<Runnable> pendingTasks = new LinkedList<>();
    final ArrayList<RunnableWorker> workers = new ArrayList<>();

    public VideoGridAdapter(Context context, int resource, List<SharedFileInfo> items, ArrayList<SharedFileInfo> selectedItems, boolean showName) {
        super(context, resource, items);

        this.context = context;
        this.layoutResource = resource;
        this.items = items;

        this.handler = new Handler(context.getMainLooper());

        this.selectedItems = selectedItems;

        this.showName = showName;

    }

    /**
     * Linear pass comparing paths with equals; returns false on an empty selection.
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

    public void addItems(Collection<? extends SharedFileInfo> list) {
        items.addAll(list);
    }

    /**
     * Workers are created only when none exist, so calling this again while they run starts no
     * extra threads.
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
     * Sets each worker's running flag to false and interrupts it in case it is waiting, then
     * empties the list so a later startWorkers builds two new ones.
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
        // A recycled cell is unticked here so a tick from its previous item cannot remain.
        if (row != null) {
            final CheckBox c = (CheckBox) row.findViewById(R.id.grid_view_checkBox2);
            c.setChecked(false);
        } else {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(this.layoutResource, parent, false);
        }

        SharedFileInfo item = items.get(position);


        if (showName) {
            try {
                ((TextView) row.findViewById(R.id.gtid_view_textView3)).setText(item.getName());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            // Treated as seconds; multiplying by 1000 gives Date's milliseconds.
            long time = item.getDateAdded();
            // The formatter is built only when a date caption is first needed. Locale.ROOT fixes
            // month names instead of following the device language.
            if (dateFormat == null) {
                dateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.ROOT);
            }
            ((TextView) row.findViewById(R.id.gtid_view_textView3)).setText(dateFormat.format(new Date(time * 1000)));

        }

        ImageView view = (ImageView) row.findViewById(R.id.grid_view_imageView3);
        view.setImageDrawable(context.getResources().getDrawable(R.drawable.video));

        final CheckBox c = (CheckBox) row.findViewById(R.id.grid_view_checkBox2);

        if (isInList(selectedItems, item)) {
            c.setChecked(true);
        }


        // queue the thumbnail load, dropping the oldest pending one when the queue is full
        try {
            String path = items.get(position).getPath();
            // The tag records the path the view now shows. It changes when a recycled cell is
            // rebound to another item.
            view.setTag(new String(path));
            synchronized (pendingTasks) {
                // notify runs before the task is added, but the woken worker waits for this lock,
                // so the new loader is queued before it looks.
                pendingTasks.notify();
                if (pendingTasks.size() >= maxTasks) {
                    pendingTasks.pollFirst();
                }
                pendingTasks.addLast(new VideoThumbnailLoader(context, view, path, new File(items.get(position).getPath())));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return row;
    }


}
