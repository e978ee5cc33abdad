/*
 * Serves a fixed list of ready-made Views as ViewPager pages, using each View itself as the page
 * key so isViewFromObject is a plain identity check.
 */
package net.syvovia.medical.wz.common.adapter;

import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class ViewPagerAdapter extends PagerAdapter{

    private List<View> mViewList;
    public ViewPagerAdapter(List<View> views){
        mViewList = views;
    }

    @Override
    public int getCount() {
        return mViewList.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @Override
    @NonNull
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // If adding fails, for example when the view already has a parent, the stack trace is
        // printed and a fresh Object is returned that matches no view.
        try {
            container.addView(mViewList.get(position));
            return mViewList.get(position);

        }catch (Exception e){
            e.printStackTrace();
        }
        return new Object();
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Removes by position from the list rather than through the object argument.
        container.removeView(mViewList.get(position));
    }

}
