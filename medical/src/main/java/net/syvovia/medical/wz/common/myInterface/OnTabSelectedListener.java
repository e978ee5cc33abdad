/*
 * Callback that receives the Tab chosen in the bottom navigation bar.
 */
package net.syvovia.medical.wz.common.myInterface;

import net.syvovia.medical.wz.common.widget.Tab;

/**
 * 底部导航栏选中回调
 */
public interface OnTabSelectedListener {
    void onTabSelected(Tab tab);
}
