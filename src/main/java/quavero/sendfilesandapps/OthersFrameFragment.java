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

/**
 * Host whose layout provides the frame that child fragments are placed into. It starts with
 * OthersFragment.
 */
public class OthersFrameFragment extends Fragment {
	
	Context context;
	WiFi_sending_Activity activity;
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
	
	@Override
	public void onAttach(final Context con) {
		super.onAttach(con);
			this.context = con;
			activity = (WiFi_sending_Activity) this.context;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       
       
        // The initial replace is on the child back stack, so the activity's Back pops only while
        // the stack holds more than this entry. A re-created fragment gets its children and stack
        // back from the saved state, so the grid is added only the first time.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = this.getChildFragmentManager().beginTransaction();
            transaction.addToBackStack(null);
            transaction.replace(R.id.frame_layout, new OthersFragment()).commit();
        }
	   }
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {

		return inflater.inflate(R.layout.wifi_fragment_others_frame,container, false);
	}

}
