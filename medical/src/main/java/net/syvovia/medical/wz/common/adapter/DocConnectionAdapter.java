/*
 * Supplies the doctor side's two-tab bottom bar, with recent chats at index 0 and contacts at
 * index 1, each with a normal and a selected icon. Texts and icons are fixed here, while the
 * fragments and FragmentManager come from the constructor. The fragment array is therefore
 * expected to follow the same order and hold two items to match getCount.
 */
package net.syvovia.medical.wz.common.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import net.syvovia.medical.wz.R;

/**
 *
 * 医生端底部导航栏适配器：最近聊天与通讯录
 *
 */

public class DocConnectionAdapter extends BaseAdapter {

    /**
     * Index of the tab marked as having new messages. It starts at 0, and setHasMsgIndex stores
     * any value without a range check.
     */
    private int hasMsgIndex = 0;
    private FragmentManager fragmentManager;
    private Fragment[] fragmentArray;

    public DocConnectionAdapter(FragmentManager fragmentManager, Fragment[] fragmentArray) {
        this.fragmentManager = fragmentManager;
        this.fragmentArray = fragmentArray;
    }

    public void setHasMsgIndex(int hasMsgIndex){
        this.hasMsgIndex = hasMsgIndex;
    }

    @Override
    public int hasMsgIndex() {
        return hasMsgIndex;
    }

    @Override
    public String[] getTextArray() {
        return new String[]{"最近聊天","通讯录"};
    }

    @Override
    public Fragment[] getFragmentArray() {
        return fragmentArray;
    }

    @Override
    public int[] getIconImageArray() {
        return new int[]{R.mipmap.ic_old_message
                ,R.mipmap.ic_addressbook};
    }

    @Override
    public int[] getSelectedIconImageArray() {
        return new int[]{R.mipmap.ic_old_message_onclick
                ,R.mipmap.ic_addressbook_onclick};
    }

    @Override
    public FragmentManager getFragmentManager() {
        return fragmentManager;
    }

    @Override
    public int getCount() {
        return 2;
    }

}
