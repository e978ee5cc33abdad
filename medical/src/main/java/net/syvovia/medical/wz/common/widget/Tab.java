/*
 * Builds one bottom-bar item entirely in code. A vertical column, with a 24dp icon above a 12sp
 * label, fills the FrameLayout, and a small red oval is laid over it near the icon. The overridden
 * setSelected swaps the icon resource and the label color, while showBadge shows or hides the dot
 * on its own. getIndex lets a click handler map the view back to its position.
 */
package net.syvovia.medical.wz.common.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.syvovia.medical.wz.common.util.Common;

/**
 * 底部导航栏的一项：图标、名称和新消息红点
 */
public class Tab extends FrameLayout {

    private static final int COLOR_NORMAL = Color.parseColor("#999999");
    private static final int COLOR_SELECTED = Color.parseColor("#1E88E5");

    private final int index;
    private final int iconRes;
    private final int selectedIconRes;
    private final ImageView ivIcon;
    private final TextView tvText;
    private final ImageView ivBadge;

    /**
     * @param index           在导航栏中的位置
     * @param text            名称
     * @param iconRes         未选中时的图标
     * @param selectedIconRes 选中时的图标
     */
    public Tab(Context context, int index, String text, int iconRes, int selectedIconRes) {
        super(context);
        this.index = index;
        this.iconRes = iconRes;
        this.selectedIconRes = selectedIconRes;

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        ivIcon = new ImageView(context);
        int iconSize = Common.dpToPx(context, 24);
        content.addView(ivIcon, new LinearLayout.LayoutParams(iconSize, iconSize));
        tvText = new TextView(context);
        tvText.setText(text);
        tvText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        tvText.setGravity(Gravity.CENTER);
        content.addView(tvText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // 红点在图标右上角
        ivBadge = new ImageView(context);
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(Color.RED);
        ivBadge.setImageDrawable(dot);
        int dotSize = Common.dpToPx(context, 8);
        // With CENTER_HORIZONTAL, leftMargin 14dp moves the 8dp dot right of the tab's centre, so
        // it spans +10dp to +18dp and straddles the right edge of the 24dp icon (±12dp). topMargin
        // puts it 4dp below the tab's top.
        LayoutParams badgeParams = new LayoutParams(dotSize, dotSize, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        badgeParams.leftMargin = Common.dpToPx(context, 14);
        badgeParams.topMargin = Common.dpToPx(context, 4);
        addView(ivBadge, badgeParams);
        ivBadge.setVisibility(GONE);

        // This call must come after ivIcon and tvText are assigned, because the override uses
        // them. It gives the unselected icon and the gray label at the start.
        setSelected(false);
    }

    public int getIndex() {
        return index;
    }

    /**
     * 切换选中状态的图标和文字颜色
     */
    @Override
    public void setSelected(boolean selected) {
        // super records the view's selected state and passes it down to the child views; the two
        // lines after it pick the resources by hand.
        super.setSelected(selected);
        ivIcon.setImageResource(selected ? selectedIconRes : iconRes);
        tvText.setTextColor(selected ? COLOR_SELECTED : COLOR_NORMAL);
    }

    /**
     * 显示或隐藏新消息红点
     */
    public void showBadge(boolean show) {
        ivBadge.setVisibility(show ? VISIBLE : GONE);
    }
}
