package quavero.sendfilesandapps;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows one icon and label per file type. The label comes from the position, so iconIds must be
 * ordered pdf, word, text, html, zip, apk.
 */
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
        if (row == null) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService("layout_inflater");
            row = inflater.inflate(this.layoutResource, parent, false);
        }


        ((ImageView) row.findViewById(R.id.imageView5)).setImageDrawable(context.getResources().getDrawable(iconIds[position]));

        TextView t = (TextView) row.findViewById(R.id.textView10);

        // Positions past 5 get no label here and keep whatever text the layout or the recycled row
        // already held.
        switch (position) {
            case 0:
                t.setText("pdf");
                break;
            case 1:
                t.setText("word");
                break;
            case 2:
                t.setText("text");
                break;
            case 3:
                t.setText("html");
                break;
            case 4:
                t.setText("zip");
                break;
            case 5:
                t.setText("apk");
                break;

        }


        return row;
    }
}
