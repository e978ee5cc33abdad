/*
 * Declares the data a bottom navigation bar reads: parallel per-item arrays of texts, fragments,
 * normal icon ids and selected icon ids, plus the item count, the host FragmentManager and the
 * index of the item that shows new messages.
 */
package net.syvovia.medical.wz.common.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 *
 * 底部导航栏适配器的基类：构建适配器的骨架
 *
 */

public abstract class BaseAdapter {
    public abstract int hasMsgIndex(); //显示新信息的项

    public abstract String[] getTextArray(); //项名称

    public abstract Fragment[] getFragmentArray(); //项对应的Fragment

    public abstract int[] getIconImageArray(); //项未被选中的图标

    public abstract int[] getSelectedIconImageArray(); //项被选中时的图标

    public abstract FragmentManager getFragmentManager(); //适配器所在的Activity的FragmentManager

    public abstract int getCount(); //显示的项的总数量
}
