/*
 * Shows tag names as a selectable list, highlighting the row at the static clickId with
 * listview_select and giving every other row listview_unselect. The adapter never changes clickId
 * itself, so the caller updates it and rebinds to move the highlight. Clicks are passed to an
 * optional OnItemClickListener with the row's position at the moment of the click.
 */
package net.syvovia.medical.wz.common.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import net.syvovia.medical.wz.R;
import net.syvovia.medical.wz.bean.Job;
import net.syvovia.medical.wz.bean.Tag;
import net.syvovia.medical.wz.common.myInterface.OnItemClickListener;

public class UserSearchTagAdapter extends RecyclerView.Adapter<UserSearchTagAdapter.MyViewHolder>{
    private int resourceId;
    private List<Tag> tags;
    private Context context;
    private Job job;
    private OnItemClickListener onItemClickListener;
    /**
     * Static and separate from UserSearchBranchAdapter.clickId; one value is shared by every
     * instance of this class and starts at 0, the first row.
     */
    public static int clickId = 0;

    public UserSearchTagAdapter(Context context, List<Tag> tagList, int resourceId, Job job) {
        this.tags = tagList;
        this.resourceId = resourceId;
        this.context = context;
        this.job = job;
    }

    public OnItemClickListener getOnItemClickListener() {
        return onItemClickListener;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }


    //创建并返回ViewHolder
    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(resourceId,parent,false);
        final MyViewHolder myViewHolder = new MyViewHolder(view);
        return myViewHolder;
    }


    //绑定RecyclerView内的Item的视图
    @Override
    public void onBindViewHolder(@NonNull final UserSearchTagAdapter.MyViewHolder holder, int position) {
        Tag tag = tags.get(position);
        holder.tagName.setText(tag.getName());
        // Both cases set a background, so a recycled row never keeps a stale highlight.
        if (position==clickId){
            holder.itemView.setBackground(context.getDrawable(R.drawable.listview_select));
        }
        if (position!=clickId){
            holder.itemView.setBackground(context.getDrawable(R.drawable.listview_unselect));
        }
        // The listener is attached during binding, so it must be set before rows are bound to take
        // effect.
        if (onItemClickListener!=null){
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = holder.getLayoutPosition();
                    onItemClickListener.onItemClick(holder.itemView,pos);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return this.tags.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder{

        private TextView tagName;
        MyViewHolder(View view){
            super(view);
            tagName = view.findViewById(R.id.tv_tag_name);
        }
    }
}
