/*
 * Feeds a GridView of cells from a list of maps, each map giving a resource id under "img", a
 * label under "text" and a count under "badge". getView reuses cells through a holder stored as
 * the view tag, loads the icon with Glide from an android.resource URI and shows the badge only
 * when it is non-zero.
 */
package net.syvovia.medical.wz.common.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;
import java.util.Map;

import net.syvovia.medical.wz.R;

public class GridViewAdapter extends BaseAdapter {
    /**
     * A missing img or badge key makes parseInt fail on "null" with NumberFormatException; a
     * missing text key shows the word null.
     */
    private List<Map<String, Object>> datas;
    private int resourceId;
    private Context context;

    // 创建构造函数
    public GridViewAdapter(Context context, int resourceId, List<Map<String, Object>> datas) {
        this.resourceId = resourceId;
        this.context = context;
        this.datas = datas;
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public Object getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertview, ViewGroup parent) {

        if (convertview == null) { // 因为convertview是缓存的，所以需要判断它是不是空的
            convertview = LayoutInflater.from(context).inflate(resourceId, parent, false);
            // The holder is stored once as the tag, so reused cells skip the view lookups.
            convertview.setTag(new MyViewHolder(convertview));
        }
        Map<String, Object> map = datas.get(position);
        MyViewHolder myViewHolder = (MyViewHolder) convertview.getTag();

        /* Load Icon */
        int iconId = Integer.parseInt(String.valueOf(map.get("img")));
        // img may be an Integer or a numeric String, since it is turned into text before parsing.
        Resources resources = context.getResources();
        Uri iconUri = Uri.parse("android.resource://" + resources.getResourcePackageName(iconId) + '/' +
                resources.getResourceTypeName(iconId) + '/' + resources.getResourceEntryName(iconId));
        // Glide tracks one request per target view, so a reused cell's earlier icon request is
        // replaced by this one.
        Glide.with(context).load(iconUri).fitCenter().diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(myViewHolder.img);

        /* Load Text */
        myViewHolder.text.setText(String.valueOf(map.get("text")));

        int badge = Integer.parseInt(String.valueOf(map.get("badge")));
        // Example: badge 0 hides the label, while badge 7 shows "7".
        if (badge == 0) {
            myViewHolder.badge.setVisibility(View.GONE);
        } else{
            myViewHolder.badge.setVisibility(View.VISIBLE);
            myViewHolder.badge.setText(badge+"");
        }
        return convertview;
    }

    /**
     * Extends RecyclerView.ViewHolder only to hold the three views; here it serves as a plain tag
     * object.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        private ImageView img;
        private TextView text;
        private TextView badge;
        MyViewHolder(View itemView) {
            super(itemView);
            img = (ImageView)itemView.findViewById(R.id.img);
            text = (TextView)itemView.findViewById(R.id.text);
            badge = (TextView)itemView.findViewById(R.id.badge);
        }
    }
}
