/*
 * Shows a list of Job entries as RecyclerView rows with the doctor's name, title, department with
 * specialty, agency name and a circular icon, plus a checkbox for picking doctors. A row's
 * checkbox is checked when a Job with the same id is in addJobs. Clicking the checkbox reports
 * that Job to the hosting DocGroupAddActivity through selectJobAdd or selectJobDel. Both lists are
 * kept by reference, so the caller owns them and its changes show on the next bind. An optional
 * OnItemClickListener receives clicks on whole rows.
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
import net.syvovia.medical.wz.activity.doctor.DocGroupAddActivity;
import net.syvovia.medical.wz.bean.Job;
import net.syvovia.medical.wz.common.myInterface.OnItemClickListener;

public class DocGroupAddAdapter extends RecyclerView.Adapter<DocGroupAddAdapter.MyViewHolder> {
    private Context context;
    /**
     * Layout resource inflated for every row; it must contain all six view ids looked up in
     * MyViewHolder.
     */
    private int resourceId;
    private List<Job> jobs;
    /**
     * Jobs already chosen; only read here, to set each row's check state by matching ids.
     */
    private List<Job> addJobs;
    private OnItemClickListener mOnItemClickListener; //声明点击事件接口

    class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView tvName;
        private TextView tvTitle;
        private TextView tvGoodAt;
        private TextView tvAgency;
        private AppCompatCheckBox selectBox;
        private CircleTextImageView ciDefaultIcon;

        MyViewHolder(View itemView) {
            super(itemView);
            ciDefaultIcon = (CircleTextImageView) itemView.findViewById(R.id.ciDefaultIcon);
            tvName = (TextView) itemView.findViewById(R.id.tv_name);
            tvTitle = (TextView) itemView.findViewById(R.id.tv_title);
            tvGoodAt = (TextView) itemView.findViewById(R.id.tv_goodat);
            tvAgency = (TextView) itemView.findViewById(R.id.tv_agency);
            selectBox = (AppCompatCheckBox) itemView.findViewById(R.id.cb_select);
        }
    }

    public DocGroupAddAdapter(Context context, int resourceId, List<Job> jobs, List<Job> addJobs) {
        this.context = context;
        this.resourceId = resourceId;
        this.jobs = jobs;
        this.addJobs = addJobs;
    }

    /**
     * Must be called before rows bind, because the row click handler is attached only when a
     * listener is present at bind time.
     */
    public void setMonItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View view = LayoutInflater.from(context).inflate(resourceId, viewGroup, false);
        return new MyViewHolder(view);
    }

    @SuppressLint({"SimpleDateFormat", "SetTextI18n"})
    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, int i) {
        final Job j = jobs.get(i);
        // A null entry or an entry with id -1 is shown as a blank row.
        if (j != null && j.getId() != -1) {
            //点击事件
            if (mOnItemClickListener != null){
                holder.itemView.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        // Reads the position when the click happens, not the bound index i, so it
                        // stays correct after items move without a rebind.
                        int pos = holder.getLayoutPosition();
                        mOnItemClickListener.onItemClick(holder.itemView,pos);
                    }
                });
            }

            // Each of the four texts falls back to "暂无" when any object in its getter chain is
            // null.
            String goodAt, depName, title, othInfo;
            if (j.getDoctorInfo() == null || j.getDoctorInfo().getTitle() == null)
                title = "暂无";
            else
                title = j.getDoctorInfo().getTitle();
            if (j.getBranch() == null || j.getBranch().getName() == null)
                depName = "暂无";
            else
                depName = j.getBranch().getName();
            if (j.getDoctorInfo() == null || j.getDoctorInfo().getGoodAt() == null)
                goodAt = "暂无";
            else
                goodAt = j.getDoctorInfo().getGoodAt();
            if (j.getBranch() == null || j.getBranch().getAgency() == null || j.getBranch().getAgency().getName() == null)
                othInfo = "暂无";
            else
                othInfo = j.getBranch().getAgency().getName();
            holder.tvTitle.setText("[" + title + "]");
            // For example, branch "Cardiology" with a null specialty gives "[Cardiology] 暂无".
            holder.tvGoodAt.setText("[" + depName + "] " + goodAt);
            holder.tvName.setText(j.getName());
            holder.tvAgency.setText(othInfo);

            Uri uri;
            // Maps the id onto icons icon_0 to icon_11; for example, id 25 gives 1 and so icon_1.
            int num = j.getId() % 12;
            int imgId = context.getResources().getIdentifier("icon_" + num, "mipmap", context.getPackageName());
            Resources r = context.getResources();
            uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + r.getResourcePackageName(imgId)
                    + "/" + r.getResourceTypeName(imgId) + "/" + r.getResourceEntryName(imgId));
            holder.ciDefaultIcon.setImageURI(uri);

            holder.selectBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The check state is read after the click has toggled it. The context must be
                    // a DocGroupAddActivity, or the cast throws when the box is clicked.
                    if (holder.selectBox.isChecked())
                        ((DocGroupAddActivity)context).selectJobAdd(j);
                    if (!holder.selectBox.isChecked()) {
                        ((DocGroupAddActivity)context).selectJobDel(j);
                    }
                }
            });
            // Reset first because recycled holders keep the previous row's check state. setChecked
            // does not fire the OnClickListener, so restoring state calls neither selectJobAdd nor
            // selectJobDel.
            holder.selectBox.setChecked(false);
            // An empty addJobs leaves the box unchecked, and a duplicate id only sets it true
            // again.
            for (Job job : addJobs) {
                if (j.getId() == job.getId())
                    holder.selectBox.setChecked(true);
            }
        } else {
            // Removes both listeners so that a recycled blank row cannot act on a Job bound to it
            // earlier.
            holder.itemView.setOnClickListener(null);
            holder.selectBox.setOnClickListener(null);
            holder.selectBox.setChecked(false);
            holder.tvTitle.setText("");
            holder.tvGoodAt.setText("");
            holder.tvName.setText("");
            holder.tvAgency.setText("");
            holder.ciDefaultIcon.setImageDrawable(null);
        }
    }

    @Override
    public int getItemCount() {
        // Null and id -1 entries count too, so they take up row positions.
        return jobs.size();
    }
}
