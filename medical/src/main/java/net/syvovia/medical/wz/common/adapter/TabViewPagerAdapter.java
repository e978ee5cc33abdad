/*
 * A FragmentPagerAdapter over a fixed array of fragments, where each array index is a page. update
 * pushes a message list into the page at a given index when that page is an OldMessageFragment.
 */
package net.syvovia.medical.wz.common.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

import net.syvovia.medical.wz.bean.Msg;
import net.syvovia.medical.wz.common.fragment.OldMessageFragment;

public class TabViewPagerAdapter extends FragmentPagerAdapter {

    private Fragment[] fragmentArray;
    private FragmentManager mFragmentManager;

    public FragmentManager getmFragmentManager() {
        return mFragmentManager;
    }

    public void setmFragmentManager(FragmentManager mFragmentManager) {
        this.mFragmentManager = mFragmentManager;
    }

    public TabViewPagerAdapter(FragmentManager fm, Fragment[] fragmentArray) {
        super(fm);
        this.fragmentArray = fragmentArray;
        this.mFragmentManager = fm;
    }

    public void update(int position, List<Msg> list) {
        // position must be a valid index into fragmentArray; an empty slot is ignored.
        Fragment fragment = fragmentArray[position];
        if (fragment == null) return;

        if (fragment instanceof OldMessageFragment) {
            ((OldMessageFragment) fragment).update(list);
        }
        // Called even for pages that are not OldMessageFragment. With the default getItemPosition,
        // existing fragments stay in place, so new content comes from the fragment's own update.
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the same instance every time; FragmentPagerAdapter calls this only when the
        // manager holds no fragment for that position yet.
        return fragmentArray[position];
    }

    @Override
    public int getCount() {
        return fragmentArray.length;
    }
}
