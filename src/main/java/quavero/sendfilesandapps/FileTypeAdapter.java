/*
 * Fills a list of file-type rows, each showing an icon from iconIds and a fixed label chosen by
 * its position. A row is inflated only when the list has none to reuse.
 */
package quavero.sendfilesandapps;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class FileTypeAdapter extends ArrayAdapter<Integer> {
    Context context;
    int layoutResource;
    Integer[] iconIds;

    public FileTypeAdapter(Context context, int layoutResource, Integer[] iconIds) {

        super(context, layoutResource, iconIds);

        this.context = context;
        this.layoutResource = layoutResource;
        this.iconIds = iconIds;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        // A recycled row keeps its inflated views, so only a null row is inflated here. Its icon
        // and label are then overwritten below.
        if (row == null) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(this.layoutResource, parent, false);
        }


        ((ImageView) row.findViewById(R.id.imageView5)).setImageDrawable(context.getResources().getDrawable(iconIds[position]));

        TextView label = (TextView) row.findViewById(R.id.textView10);

        // Labels depend only on position, so iconIds must be ordered pdf, word, text, html, zip,
        // apk. A position past 5 gets no new label and keeps whatever text the row already had.
        switch (position) {
            case 0:
                label.setText("pdf");
                break;
            case 1:
                label.setText("word");
                break;
            case 2:
                label.setText("text");
                break;
            case 3:
                label.setText("html");
                break;
            case 4:
                label.setText("zip");
                break;
            case 5:
                label.setText("apk");
                break;

        }


        return row;
    }
}
