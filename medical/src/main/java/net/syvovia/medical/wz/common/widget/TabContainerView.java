package net.syvovia.medical.wz.common.widget;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import net.syvovia.medical.wz.R;
import net.syvovia.medical.wz.common.adapter.BaseAdapter;
import net.syvovia.medical.wz.common.myInterface.OnTabSelectedListener;
import net.syvovia.medical.wz.common.util.Common;

/**
 * 底部导航栏容器
 * <p>
 * The upper part (id tab_content) shows the fragment of the selected tab; the bottom bar holds
 * one {@link Tab} per entry of the adapter's arrays. The tab at the adapter's hasMsgIndex() shows
 * a red dot. Setting a new adapter keeps the selected position when it still exists.
 */
public class TabContainerView extends LinearLayout {

    private final FrameLayout contentView;
    private final LinearLayout tabBar;
    private final List<Tab> tabs = new ArrayList<>();
    private BaseAdapter adapter;
    private FragmentManager fragmentManager;
    private OnTabSelectedListener onTabSelectedListener;
    private int currentIndex = 0;

    public TabContainerView(Context context) {
        this(context, null);
    }

    public TabContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        contentView = new FrameLayout(context);
        contentView.setId(R.id.tab_content);
        addView(contentView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        View divider = new View(context);
        divider.setBackgroundColor(Color.parseColor("#DDDDDD"));
        addView(divider, new LayoutParams(LayoutParams.MATCH_PARENT, 1));

        tabBar = new LinearLayout(context);
        tabBar.setOrientation(HORIZONTAL);
        tabBar.setBackgroundColor(Color.WHITE);
        addView(tabBar, new LayoutParams(LayoutParams.MATCH_PARENT, Common.dpToPx(context, 56)));
    }

    public void setOnTabSelectedListener(OnTabSelectedListener onTabSelectedListener) {
        this.onTabSelectedListener = onTabSelectedListener;
    }

    /**
     * 按适配器建立导航项并显示选中项的 Fragment
     *
     * @param adapter         导航栏适配器
     * @param context         所在的 Activity
     * @param fragmentManager 所在 Activity 的 FragmentManager
     */
    public void setAdapter(BaseAdapter adapter, Context context, FragmentManager fragmentManager) {
        this.adapter = adapter;
        this.fragmentManager = fragmentManager != null ? fragmentManager : adapter.getFragmentManager();
        tabBar.removeAllViews();
        tabs.clear();
        String[] texts = adapter.getTextArray();
        int[] icons = adapter.getIconImageArray();
        int[] selectedIcons = adapter.getSelectedIconImageArray();
        for (int i = 0; i < adapter.getCount(); i++) {
            final Tab tab = new Tab(context, i, texts[i], icons[i], selectedIcons[i]);
            tab.showBadge(i == adapter.hasMsgIndex());
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setCurrentItem(tab.getIndex());
                }
            });
            tabBar.addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            tabs.add(tab);
        }
        if (currentIndex >= tabs.size())
            currentIndex = 0;
        if (!tabs.isEmpty())
            setCurrentItem(currentIndex);
    }

    /**
     * 选中第 index 项：切换图标并换上它的 Fragment
     */
    public void setCurrentItem(int index) {
        if (adapter == null || index < 0 || index >= tabs.size())
            return;
        currentIndex = index;
        for (Tab tab : tabs) {
            tab.setSelected(tab.getIndex() == index);
        }
        Fragment fragment = adapter.getFragmentArray()[index];
        if (fragment != null && fragmentManager != null && !fragmentManager.isDestroyed()) {
            // 可能在 Handler 回调中调用，此时状态可能已保存
            if (fragment == fragmentManager.findFragmentById(R.id.tab_content)) {
                // The fragment shown already (one shared instance) is rebuilt to draw its new data.
                fragmentManager.beginTransaction().detach(fragment).attach(fragment).commitAllowingStateLoss();
            } else {
                fragmentManager.beginTransaction()
                        .replace(R.id.tab_content, fragment)
                        .commitAllowingStateLoss();
            }
        }
        if (onTabSelectedListener != null) {
            onTabSelectedListener.onTabSelected(tabs.get(index));
        }
    }
}
