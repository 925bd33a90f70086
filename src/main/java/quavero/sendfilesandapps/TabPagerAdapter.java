/*
 * Feeds a fixed list of fragments to a view pager and names each tab by its position.
 */
package quavero.sendfilesandapps;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public class TabPagerAdapter extends FragmentPagerAdapter {
    List<Fragment> fragments;
    Context context;

    public TabPagerAdapter(FragmentManager fm, List<Fragment> fragments, Context context) {
        super(fm);
        this.fragments = fragments;
        this.context = context;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int index) {
        // Pages come from the given list and are not created here, so that list fixes both the
        // page count and the content of each page.
        return fragments.get(index);
    }

    @Override
    public CharSequence getPageTitle(int index) {
        // Titles depend only on position: 0 apps, 1 images, 2 music, 3 videos, 4 files, and any
        // other index others, so the fragment list must follow this order.
        if (index == 0)
            return context.getResources().getString(R.string.apps);
        else if (index == 1)
            return context.getResources().getString(R.string.images);
        else if (index == 2)
            return context.getResources().getString(R.string.music);
        else if (index == 3)
            return context.getResources().getString(R.string.videos);
        else if (index == 4)
            return context.getResources().getString(R.string.files);
        else
            return context.getResources().getString(R.string.others);
    }
}
