/*
 * Shows branch names as a selectable list in which the row at the shared index clickId gets the
 * listview_select background and every other row listview_unselect. The adapter only reads
 * clickId, so moving the highlight needs the caller to change it and rebind the rows. Clicks go to
 * an optional OnItemClickListener with the clicked row's current position.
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
import net.syvovia.medical.wz.bean.Branch;
import net.syvovia.medical.wz.common.myInterface.OnItemClickListener;

public class UserSearchBranchAdapter extends RecyclerView.Adapter<UserSearchBranchAdapter.MyViewHolder>{
    private int resourceId;
    private List<Branch>  branchs;
    private Context context;
    private OnItemClickListener onItemClickListener;
    /**
     * Static, so one selection index is shared by every instance of this adapter; it starts at 0,
     * highlighting the first row until changed.
     */
    public static int clickId = 0;

    public UserSearchBranchAdapter(Context context, List<Branch> branchList,int resourceId) {
        this.branchs = branchList;
        this.resourceId = resourceId;
        this.context = context;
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
    public void onBindViewHolder(@NonNull final UserSearchBranchAdapter.MyViewHolder holder, int position) {
        Branch branch = branchs.get(position);
        holder.branchName.setText(branch.getName());
        // Both branches set a background, so a recycled row never keeps the previous row's
        // highlight.
        if (position==clickId){
            holder.itemView.setBackground(context.getDrawable(R.drawable.listview_select));
        }
        if (position!=clickId){
            holder.itemView.setBackground(context.getDrawable(R.drawable.listview_unselect));
        }
        // The listener is attached during binding, so it must be set before rows are bound; the
        // position is read at click time.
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
        return this.branchs.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder{

        private TextView branchName;
        MyViewHolder(View view){
            super(view);
            branchName = view.findViewById(R.id.tv_branch_name);
        }
    }
}
