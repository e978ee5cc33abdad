/*
 * Fills a GridView of emoji, where each String in the list is a drawable resource name that
 * getView resolves through getIdentifier and shows in the cell's ImageView.
 */
package net.syvovia.medical.wz.common.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.List;

import net.syvovia.medical.wz.R;

public class EmojiAdapter extends ArrayAdapter<String> {
    public EmojiAdapter(Context context, int textViewResourceId, List<String> objects) {
        super(context, textViewResourceId, objects);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // A recycled cell is reused; a new one is inflated from viewpager_frist_emoji, not from
        // the id passed to the constructor.
        if (convertView == null) {
            convertView = View.inflate(getContext(), R.layout.viewpager_frist_emoji, null);
        }

        // 得到GridView中的ImageView
        ImageView image = (ImageView) convertView.findViewById(R.id.image);
        // 按资源名查找drawable的资源ID
        String key = getItem(position);
        int resourceId = getContext().getResources().getIdentifier(key, "drawable", getContext().getPackageName());
        image.setImageResource(resourceId);
        return convertView;
    }
}
