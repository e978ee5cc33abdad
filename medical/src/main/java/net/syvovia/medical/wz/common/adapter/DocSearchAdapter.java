/*
 * Shows a list of doctor jobs in a RecyclerView, one row per Job, each row inflated from the
 * layout id given to the constructor. onBindViewHolder fills in the title, branch, specialty, name
 * and agency, using 暂无 for any missing part, and picks a built-in avatar from the job id. A
 * listener set through setMonItemClickListener receives the clicked row view and its current
 * position.
 */
package net.syvovia.medical.wz.common.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.thinkcool.circletextimageview.CircleTextImageView;

import java.util.List;

import net.syvovia.medical.wz.R;
import net.syvovia.medical.wz.bean.Job;
import net.syvovia.medical.wz.common.myInterface.OnItemClickListener;

public class DocSearchAdapter extends RecyclerView.Adapter<DocSearchAdapter.MyViewHolder> {
    private Context context;
    private List<Job> jobs;
    private int resourceId;
    /**
     * Optional; rows bound while this is null get no click handler, so set it before the list is
     * first bound or rebind afterwards.
     */
    private OnItemClickListener mOnItemClickListener;

    public DocSearchAdapter(Context context, int resourceId, List<Job> jobs) {
        this.context = context;
        this.resourceId = resourceId;
        this.jobs = jobs;
    }

    public void setMonItemClickListener(OnItemClickListener mOnItemClickListener){
        this.mOnItemClickListener = mOnItemClickListener;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // Passing the parent with attachToRoot false gives the row the parent's layout params
        // without adding it, since RecyclerView attaches rows itself.
        View view = LayoutInflater.from(context).inflate(resourceId, viewGroup, false);
        return new MyViewHolder(view);
    }

    @SuppressLint({"SimpleDateFormat", "SetTextI18n"})
    @Override
    public void onBindViewHolder(@NonNull MyViewHolder myViewHolder, int i) {
        Job job = jobs.get(i);

        // Null jobs and id -1 return before any view is touched, so a recycled holder keeps what
        // it showed for its previous item.
        if(job == null || job.getId() == -1){
            return;
        }

        /* 添加点击事件 */
        if(mOnItemClickListener != null){
            myViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time rather than taken from i, so it stays
                    // right after items move without a rebind.
                    int layoutPosition = myViewHolder.getLayoutPosition();
                    mOnItemClickListener.onItemClick(myViewHolder.itemView, layoutPosition);
                }
            });
        }

        /* 处理NPE */
        String title = ((job.getDoctorInfo() != null && job.getDoctorInfo().getTitle() != null)? job.getDoctorInfo().getTitle() : "暂无");
        String branch = ((job.getBranch() != null && job.getBranch().getName()!= null)? job.getBranch().getName() : "暂无");
        String goodAt = ((job.getDoctorInfo() != null && job.getDoctorInfo().getGoodAt() != null)? job.getDoctorInfo().getGoodAt() : "暂无");
        String agencyName = ((job.getBranch() != null && job.getBranch().getAgency() != null && job.getBranch().getAgency().getName() != null)? job.getBranch().getAgency().getName() : "暂无");
        // Example: with doctor info null and a branch named B that has no goodAt, the title reads
        // [暂无] and the second line reads [B] 暂无.
        myViewHolder.tvTitle.setText("[" + title + "]");
        myViewHolder.tvGoodAt.setText("[" + branch + "] " + goodAt);
        myViewHolder.tvName.setText(job.getName());
        myViewHolder.tvAgency.setText(agencyName);

        // Chooses one of twelve mipmap avatars by id; e.g. id 27 gives 27 % 12 = 3, so the
        // resource icon_3.
        int idemResourceId = job.getId() % 12;
        /* 默认头像 */
        int resourceID = context.getResources().getIdentifier("icon_"+idemResourceId, "mipmap", context.getPackageName());
        Resources resources = context.getResources();
        Uri defaultIconUri = Uri.parse("android.resource://" + resources.getResourcePackageName(resourceID) + '/' +
                resources.getResourceTypeName(resourceID) + '/' + resources.getResourceEntryName(resourceID));
        myViewHolder.ciDefaultIcon.setImageURI(defaultIconUri);
    }

    @Override
    public int getItemCount() {
        // Null and id -1 entries are counted, so they still take a row.
        return jobs.size();
    }

    /**
     * Caches the five views of one row so binding does not search the layout again.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView tvTitle;
        private TextView tvGoodAt;
        private CircleTextImageView ciDefaultIcon;
        private TextView tvName;
        private TextView tvAgency;
        MyViewHolder(View itemView) {
            super(itemView);
            ciDefaultIcon = (CircleTextImageView)itemView.findViewById(R.id.ciDefaultIcon);
            tvName = (TextView)itemView.findViewById(R.id.tv_name);
            tvTitle = (TextView)itemView.findViewById(R.id.tv_title);
            tvGoodAt = (TextView)itemView.findViewById(R.id.tv_goodat);
            tvAgency = (TextView)itemView.findViewById(R.id.tv_agency);
        }
    }
}
