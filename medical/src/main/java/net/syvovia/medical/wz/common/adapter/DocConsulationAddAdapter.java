/*
 * Binds a RecyclerView of doctor jobs, each with a checkbox that marks whether the job is in the
 * current selection held by addJobs. At bind time a row is checked when a job in addJobs has the
 * same id. Checkbox clicks go to the hosting DocConsulationAddActivity through selectJobAdd or
 * selectJobDel, so the context must be that activity. Each bound row shows title, name, branch,
 * skills, agency and a bundled icon.
 */
package net.syvovia.medical.wz.common.adapter;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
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
import net.syvovia.medical.wz.activity.doctor.DocConsulationAddActivity;
import net.syvovia.medical.wz.bean.Job;
import net.syvovia.medical.wz.common.myInterface.OnItemClickListener;

public class DocConsulationAddAdapter extends RecyclerView.Adapter<DocConsulationAddAdapter.MyViewHolder> {
    private Context context;
    private List<Job> jobs;
    /**
     * Only read here, to set each row's checked state; this adapter never adds entries to it or
     * removes them.
     */
    private List<Job> addJobs;
    /**
     * The same layout is inflated for every row and must contain the ids MyViewHolder looks up.
     */
    private int resourceId;
    private OnItemClickListener mOnItemClickListener;

    public DocConsulationAddAdapter(Context context, int resourceId, List<Job> jobs, List<Job> addJobs) {
        this.context = context;
        this.resourceId = resourceId;
        this.jobs = jobs;
        this.addJobs = addJobs;
    }

    /**
     * Takes effect only for rows bound after it is set, since the click listener is attached
     * during binding.
     */
    public void setMonItemClickListener(OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View inflate = LayoutInflater.from(context).inflate(resourceId, parent, false);
        return new MyViewHolder(inflate);
    }

    @SuppressLint({"SimpleDateFormat", "SetTextI18n"})
    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, int position) {
        final Job job = jobs.get(position);
        // A null job, or one with id -1, clears the recycled view and returns before anything is bound.
        if (job == null || job.getId() == -1) {
            holder.tvTitle.setText("");
            holder.tvGoodAt.setText("");
            holder.tvName.setText("");
            holder.tvAgency.setText("");
            holder.ciDefaultIcon.setImageDrawable(null);
            holder.selectBox.setOnClickListener(null);
            holder.selectBox.setChecked(false);
            return;
        }
        if (mOnItemClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int layoutPosition = holder.getLayoutPosition();
                    mOnItemClickListener.onItemClick(holder.itemView, layoutPosition);
                }
            });
        }
        // Each text starts as 暂无 and is replaced only when every getter in its chain returns
        // non-null.
        String title = "暂无";
        if (job.getDoctorInfo() != null && job.getDoctorInfo().getTitle() != null) {
            title = job.getDoctorInfo().getTitle();
        }
        String branchName = "暂无";
        if (job.getBranch() != null && job.getBranch().getName() != null) {
            branchName = job.getBranch().getName();
        }
        String goodAt = "暂无";
        if (job.getDoctorInfo() != null && job.getDoctorInfo().getGoodAt() != null) {
            goodAt = job.getDoctorInfo().getGoodAt();
        }
        String agency = "暂无";
        if (job.getBranch() != null && job.getBranch().getAgency() != null && job.getBranch().getAgency().getName() != null) {
            agency = job.getBranch().getAgency().getName();
        }
        // Example: a null title, branch name 内科 and a null goodAt give tvTitle "[暂无]" and tvGoodAt
        // "[内科] 暂无".
        holder.tvTitle.setText("[" + title + "]");
        holder.tvGoodAt.setText("[" + branchName + "] " + goodAt);
        holder.tvName.setText(job.getName());
        holder.tvAgency.setText(agency);
        //头像
        int icon = job.getId() % 12;
        // Picks the icon_N mipmap with N = job id modulo 12, e.g. id 14 gives icon_2. The
        // android.resource URI built below is what setImageURI takes.
        int resID = context.getResources().getIdentifier("icon_" + icon, "mipmap", context.getPackageName());
        Resources r = context.getResources();
        Uri uri = Uri
                .parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
                        "://" + r.getResourcePackageName(resID)
                        + "/" + r.getResourceTypeName(resID) + "/"
                        + r.getResourceEntryName(resID));
        holder.ciDefaultIcon.setImageURI(uri);
        // Attached before the setChecked calls below. setChecked fires no OnClickListener, so
        // restoring a recycled row's state never calls selectJobAdd or selectJobDel.
        holder.selectBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checkbox has already toggled when onClick runs, so isChecked gives the new
                // state: checked adds the job and unchecked removes it.
                if (holder.selectBox.isChecked()) {
                    ((DocConsulationAddActivity) context).selectJobAdd(job);
                }
                if (!holder.selectBox.isChecked()) {
                    ((DocConsulationAddActivity) context).selectJobDel(job);
                }
            }
        });
        // 复用的条目先清除勾选状态
        holder.selectBox.setChecked(false);
        // Matches by id rather than by object, so a selection built from other Job objects for the
        // same doctors still checks the row. The loop scans all of addJobs on every bind.
        for (Job job1 : addJobs) {
            if (job.getId() == job1.getId()) {
                holder.selectBox.setChecked(true);
            }
        }
    }

    @Override
    public int getItemCount() {
        return jobs.size();
    }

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
