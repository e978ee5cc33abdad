package net.syvovia.medical.wz.common.myInterface;

import android.view.View;

/**
 * 列表项点击回调
 */
public interface OnItemClickListener {
    /**
     * @param view     被点击的项
     * @param position 项的位置
     */
    void onItemClick(View view, int position);
}
