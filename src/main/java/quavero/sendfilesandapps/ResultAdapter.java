/*
 * Renders TransferInfo items as rows with a success or failure icon, the item's description and
 * its highlight colour as the row background. Rows are inflated only when none is given to reuse,
 * and every view is set again on each call, so nothing from a recycled row stays visible.
 */
package quavero.sendfilesandapps;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class ResultAdapter extends ArrayAdapter<TransferInfo> {
    Context context;
    int resourceId;
    List<TransferInfo> items;

    public ResultAdapter(Context context, int resourceId, List<TransferInfo> objects) {
        super(context, resourceId, objects);

        this.context = context;
        this.resourceId = resourceId;
        this.items = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(resourceId, parent, false);
        }

        // The view ids are looked up on every call, because convertView may be a reused row or a
        // newly inflated one.
        ImageView imageView = (ImageView) (convertView.findViewById(R.id.imageView3));

        TransferInfo item = items.get(position);

        // State 1 selects the success icon; every other state value shows the failure icon.
        if (item.getState() == 1) {
            imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.success));
        } else {
            imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.failed));
        }

        TextView textView = (TextView) (convertView.findViewById(R.id.textView3));
        textView.setText(item.buildDescription());

        LinearLayout linearLayout = (LinearLayout) (convertView.findViewById(R.id.back_lay));

        // The colour comes from the item itself, so each row can be tinted differently.
        linearLayout.setBackgroundColor(item.getHighlightColor());

        return convertView;
    }
}
