/*
 * Binds SharedFile entries to list rows with a fixed music icon, the name and size, and a checkbox
 * ticked when a selected entry has the same path. Each row is filled entirely on the calling
 * thread. No thumbnail queue or worker threads are involved. The handler is stored as passed in.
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

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MusicListAdapter extends ArrayAdapter<SharedFile> {

    int resource;
    Context context;
    List<SharedFile> items;
    Handler handler;
    /**
     * Owned by the caller. Entries are compared by path, so distinct objects for the same file
     * still count as selected.
     */
    volatile ArrayList<SharedFile> selectedItems;

    public MusicListAdapter(Context context, int resource, List<SharedFile> items, int iconResource, Handler handler, ArrayList<SharedFile> selectedItems) {
        super(context, resource, items);

        this.context = context;
        this.resource = resource;
        this.items = items;

        this.handler = handler;

        this.selectedItems = selectedItems;
    }

    /**
     * Linear scan with path equality; an empty selection yields false for every row.
     */
    private boolean isInList(ArrayList<SharedFile> list, SharedFile item) {

        for (SharedFile i : list) {
            if (i.getPath().equals(item.getPath())) {
                return true;
            }
        }

        return false;
    }


    /**
     * Adds to the same list ArrayAdapter was given; no change notification is sent here.
     */
    public void addItems(Collection<? extends SharedFile> is) {
        items.addAll(is);
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        // Clears the previous item's tick and text from a recycled row before it is rebound below.
        if (row != null) {
            final CheckBox c = (CheckBox) row.findViewById(R.id.checkBox1);
            c.setChecked(false);
            final TextView t = (TextView) row.findViewById(R.id.textView1);
            t.setText("");
        } else {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(this.resource, parent, false);
        }

        ((ImageView) row.findViewById(R.id.imageView1)).setImageDrawable(context.getResources().getDrawable(R.drawable.music));

        final TextView t = (TextView) row.findViewById(R.id.textView1);

        String text = "";

        // 1048576 bytes is one MB, shown to one decimal, so 2,621,440 bytes shows as 2.5 MB. Under
        // one MB the size is shown in whole KB.
        if (items.get(position).getSize() / 1048576l >= 1) {
            double size = Math.round(items.get(position).getSize() * 10d / 1048576l) / 10d;
            text = items.get(position).getName() + "\n" + context.getResources().getString(R.string.size) + ":" + Double.toString(size) + " MB";
        }

        // Exactly one of the two size tests holds, because integer division gives either 0 or at
        // least 1. KB is truncated, so 1,048,575 bytes shows as 1023 KB.
        if (items.get(position).getSize() / 1048576l < 1) {
            long size = items.get(position).getSize() / 1024l;
            text = items.get(position).getName() + "\n" + context.getResources().getString(R.string.size) + ":" + Long.toString(size) + " KB";
        }

        t.setText(text);

        final CheckBox c = (CheckBox) row.findViewById(R.id.checkBox1);

        // Only ticks; an unselected row stays unticked because of the reset done for recycled rows
        // above.
        if (isInList(selectedItems, items.get(position))) {
            c.setChecked(true);
        }

        return row;
    }
}
