/*
 * Shows a grid of six file-type icons; tapping one swaps the parent fragment's R.id.frame_layout
 * container to the file-list fragment for that type. The replacement is added to the back stack,
 * so Back returns to this grid. The grid position is the only link between an icon and its
 * fragment, so the icon order and the type constants must agree.
 */
package quavero.sendfilesandapps;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

public class OthersFragment2 extends Fragment {

    GridView gridView;
    Context context;
    B_Main2Activity activity;
    /**
     * These are grid positions and must match the order of the drawables in the ids array below.
     */
    final int typePdf = 0, typeDoc = 1, typeText = 2, typeHtml = 3, typeZip = 4, typeApp = 5;


    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Integer[] ids = new Integer[]{R.drawable.pdf_file, R.drawable.doc_file, R.drawable.text_file, R.drawable.html_file, R.drawable.zip_file, R.drawable.android_app};

        FileTypeAdapter fileTypeAdapter = new FileTypeAdapter(context, R.layout.custum_fragment_others_grid_view_item, ids);
        gridView.setAdapter(fileTypeAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The parent fragment's child manager is used, so this fragment works only when it
                // is nested inside another fragment.
                FragmentManager fragmentManager = getParentFragment().getChildFragmentManager();


                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // Adding the transaction to the back stack lets Back undo the replacement and
                // return to the type grid.
                fragmentTransaction.addToBackStack(null);
                if (i == typePdf) {
                    fragmentTransaction.replace(R.id.frame_layout, new PdfFilesFragment2()).commit();
                } else if (i == typeDoc) {
                    fragmentTransaction.replace(R.id.frame_layout, new DocumentFilesFragment()).commit();
                } else if (i == typeText) {
                    fragmentTransaction.replace(R.id.frame_layout, new TxtFilesFragment()).commit();
                } else if (i == typeHtml) {
                    fragmentTransaction.replace(R.id.frame_layout, new FileSelectionFragment2()).commit();
                } else if (i == typeZip) {
                    fragmentTransaction.replace(R.id.frame_layout, new ZipFileListFragment()).commit();
                } else if (i == typeApp) {
                    fragmentTransaction.replace(R.id.frame_layout, new ApkFilesFragment()).commit();
                }
            }
        });
    }

    /**
     * The host must be a B_Main2Activity, otherwise the cast throws ClassCastException.
     */
    @Override
    public void onAttach(Context con) {
        super.onAttach(con);
        context = con;
        activity = (B_Main2Activity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_others, container, false);
        gridView = (GridView) view.findViewById(R.id.others_gridView);
        return view;
    }
}
