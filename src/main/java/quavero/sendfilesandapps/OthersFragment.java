/*
 * Shows a grid of six file-type icons and, when one is tapped, replaces the parent fragment's
 * frame_layout with the fragment for that type. The grid position is the only link between an icon
 * and its fragment, so the order of thumbIds must match the item constants.
 */
package quavero.sendfilesandapps;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

public class OthersFragment extends Fragment
{
    Context context;

    GridView gridView;
    WiFi_sending_Activity activity;

    /**
     * Grid positions, in the same order as thumbIds in onActivityCreated: pdf, doc, text, html,
     * zip, app.
     */
    final int itemPdf = 0, itemDoc = 1, itemText = 2, itemHtml = 3, itemZip = 4, itemApp = 5;



    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        this.context = context;

        // The host must be a WiFi_sending_Activity, or this cast throws ClassCastException.
        activity = (WiFi_sending_Activity) context;
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_others, container, false);

        gridView = (GridView) rootView.findViewById(R.id.others_gridView);

        return rootView;
    }



    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Index 0 here is position itemPdf below, index 5 is itemApp; reordering one without the
        // other opens the wrong fragment.
        final Integer[] thumbIds = new Integer[] {R.drawable.pdf_file, R.drawable.doc_file,
             R.drawable.text_file, R.drawable.html_file, R.drawable.zip_file, R.drawable.android_app};

        FileTypeAdapter adapter = new FileTypeAdapter(context, R.layout.custum_fragment_others_grid_view_item, thumbIds);

        gridView.setAdapter(adapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The transaction goes through the parent fragment's child manager, so this
                // fragment must be nested in another fragment; otherwise getParentFragment returns
                // null and this line throws.
                final FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();

                // Added to the back stack so the replacement can be popped to return to this grid.
                transaction.addToBackStack(null);

                if (position == itemPdf)
                {
                    transaction.replace(R.id.frame_layout, new PdfFilesFragment()).commit();
                }
                else if (position == itemDoc)
                {
                    transaction.replace(R.id.frame_layout, new DocFileListFragment()).commit();
                }
                else if (position == itemText)
                {
                    transaction.replace(R.id.frame_layout, new TextFileListFragment()).commit();
                }
                else if (position == itemHtml)
                {
                    transaction.replace(R.id.frame_layout, new HtmlFilesFragment()).commit();
                }
                else if (position == itemZip)
                {
                    transaction.replace(R.id.frame_layout, new ZipFilesFragment()).commit();
                }
                else if (position == itemApp)
                {
                    transaction.replace(R.id.frame_layout, new FileSelectionFragment()).commit();
                }
            }
        });
    }
}
