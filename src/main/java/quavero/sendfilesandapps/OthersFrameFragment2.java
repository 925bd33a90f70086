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
 * Container that shows OthersFragment2 inside R.id.frame_layout through its child fragment
 * manager.
 */
public class OthersFrameFragment2 extends Fragment {

	Context context;
	B_Main2Activity activity;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		context = activity;
		this.activity = (B_Main2Activity) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The transaction goes on the child back stack, so the activity's Back pops only while the
		// stack holds more than this entry. A re-created fragment gets its children and stack back
		// from the saved state, so the grid is added only the first time.
		if (savedInstanceState == null) {
			FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.replace(R.id.frame_layout, new OthersFragment2()).commit();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.wifi_fragment_others_frame, container, false);
	}

}
