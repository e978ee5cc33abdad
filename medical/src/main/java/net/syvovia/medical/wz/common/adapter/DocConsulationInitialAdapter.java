/*
 * A RecyclerView adapter that shows each Job as a doctor card with a title, branch and specialty,
 * agency, a generated avatar and a selection checkbox. Each bind either fills the row from its Job
 * or, for placeholder entries, blanks it and detaches its handlers. Row clicks go to an optional
 * OnItemClickListener. Checkbox clicks call selectJobAdd or selectJobDel on the hosting activity,
 * which keeps the actual selection.
 */
package net.syvovia.medical.wz.common.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.thinkcool.circletextimageview.CircleTextImageView;

import java.util.List;

import net.syvovia.medical.wz.R;
import net.syvovia.medical.wz.activity.doctor.DocConsulationInitialActivity;
import net.syvovia.medical.wz.bean.Job;
import net.syvovia.medical.wz.common.myInterface.OnItemClickListener;

/**
 * @Description Doc 发起新的会诊列表项 Adapter
 */
public class DocConsulationInitialAdapter extends RecyclerView.Adapter<DocConsulationInitialAdapter.MyViewHolder> {
    /**
     * Stored as passed in, not copied, and read on every bind and count, so later changes to the
     * list only show after a notify call.
     */
    private List<Job> jobs;
    /**
     * The inflated layout must contain the six view ids that MyViewHolder looks up.
     */
    private int resourceId;
    private Context context;
    private OnItemClickListener mOnItemClickListener;

    /**
     * context must be a DocConsulationInitialActivity: the checkbox handler casts it to report
     * selection changes.
     */
    public DocConsulationInitialAdapter(Context context, int resourceId, List<Job> jobs) {
        this.context = context;
        this.resourceId = resourceId;
        this.jobs = jobs;
    }

    /**
     * Only rows bound after this call get the row click handler, because binding attaches it only
     * when a listener is already set.
     */
    public void setMonItemClickListener(OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(resourceId, parent, false);
        return new MyViewHolder(view);
    }

    @SuppressLint({"SimpleDateFormat", "SetTextI18n"})
    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, int position) {
        final Job job = jobs.get(position);

        // Rows with a null job or id -1 have their recycled view cleared.
        if (job != null && job.getId() != -1) {
            if (mOnItemClickListener != null) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read when the click happens rather than captured at bind
                        // time, so a row that has moved since binding reports where it is now.
                        int pos = holder.getLayoutPosition();
                        mOnItemClickListener.onItemClick(holder.itemView, pos);
                    }
                });
            }

            // Any missing doctor, branch or agency field is shown as "暂无" instead of left blank.
            String title = job.getDoctorInfo() != null && job.getDoctorInfo().getTitle() != null ? job.getDoctorInfo().getTitle() : "暂无";
            String branchName = job.getBranch() != null && job.getBranch().getName() != null ? job.getBranch().getName() : "暂无";
            String goodAt = job.getDoctorInfo() != null && job.getDoctorInfo().getGoodAt() != null ? job.getDoctorInfo().getGoodAt() : "暂无";
            String agencyName = job.getBranch() != null && job.getBranch().getAgency() != null && job.getBranch().getAgency().getName() != null ? job.getBranch().getAgency().getName() : "暂无";

            holder.tvTitle.setText("[" + title + "]");
            holder.tvGoodAt.setText("[" + branchName + "]" + " " + goodAt);
            holder.tvName.setText(job.getName());
            holder.tvAgency.setText(agencyName);


            // Same avatar scheme as the index list: id modulo 12 picks icon_0..icon_11.
            int imgName = job.getId() % 12;
            int resId = context.getResources().getIdentifier("icon_" + imgName, "mipmap", context.getPackageName());
            Resources resource = context.getResources();
            Uri uri = Uri.parse("android.resource://" + resource.getResourcePackageName(resId) +
                    "/" + resource.getResourceTypeName(resId) + "/" + resource.getResourceEntryName(resId));
            holder.ciDefaultIcon.setImageURI(uri);

            // Every bound row starts checked, whatever the activity's current selection holds.
            holder.selectBox.setChecked(true);
            // A new listener is set on every bind, so a recycled holder always reports the Job it
            // is showing now, not an earlier one.
            holder.selectBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The checkbox has already toggled when the click arrives, so checked means
                    // just selected (add) and unchecked means just cleared (remove).
                    if (holder.selectBox.isChecked()) {
                        ((DocConsulationInitialActivity)context).selectJobAdd(job);
                    }
                    // Both checks read the state after the toggle, so exactly one of add or remove
                    // runs for each click.
                    if (!holder.selectBox.isChecked()) {
                        ((DocConsulationInitialActivity)context).selectJobDel(job);
                    }
                }
            });
        } else {
            // A recycled holder may still carry handlers from a real row. Clearing them stops
            // clicks on a placeholder from reaching the listener or the activity with an old Job.
            holder.itemView.setOnClickListener(null);
            holder.selectBox.setOnClickListener(null);
            holder.selectBox.setChecked(false);
            holder.tvName.setText("");
            holder.tvTitle.setText("");
            holder.tvGoodAt.setText("");
            holder.tvAgency.setText("");
            holder.ciDefaultIcon.setImageDrawable(null);
        }
    }

    @Override
    public int getItemCount() {
        // Placeholder entries count as rows too, so they take up space but show blank.
        return jobs.size();
    }

    /**
     * A non-static inner class that finds each child view once, when the view is inflated, so
     * binding does not have to search for them again.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        private CircleTextImageView ciDefaultIcon;
        private TextView tvName;
        private TextView tvTitle;
        private TextView tvGoodAt;
        private TextView tvAgency;
        private AppCompatCheckBox selectBox;

        MyViewHolder(View itemView) {
            super(itemView);
            ciDefaultIcon = itemView.findViewById(R.id.ciDefaultIcon);
            tvName = itemView.findViewById(R.id.tv_name);
            tvTitle = itemView.findViewById(R.id.tv_title);
            tvGoodAt = itemView.findViewById(R.id.tv_goodat);
            tvAgency = itemView.findViewById(R.id.tv_agency);
            selectBox = itemView.findViewById(R.id.cb_select);
        }
    }
}
