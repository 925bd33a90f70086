/*
 * Shows a static screen inflated from the no_permission_fragment layout, with no state, listeners
 * or logic of its own.
 */
package quavero.sendfilesandapps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class NoPermissionFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.no_permission_fragment, container, false);
    }
}
