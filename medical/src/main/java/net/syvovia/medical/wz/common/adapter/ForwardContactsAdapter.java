/*
 * Lists forward targets that mix chat groups and doctor jobs, each GroupJob row holding a Job or a
 * Group, with a check box per row. Ticking or unticking a box updates checkedRows and reports the
 * GroupJob to the hosting DocForwardActivity through selectJobAdd or selectJobDel, so the activity
 * keeps its own copy of the selection. Job rows show a stored user icon when FileUtil's size check
 * passes, otherwise a built-in avatar from the id; group rows always use a built-in avatar. Names
 * come from a saved non-empty nickname, else from the job or group, and a 医生 header marks the
 * first job row that follows a group row.
 */
package net.syvovia.medical.wz.common.adapter;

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

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.thinkcool.circletextimageview.CircleTextImageView;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.syvovia.medical.wz.R;
import net.syvovia.medical.wz.activity.doctor.DocForwardActivity;
import net.syvovia.medical.wz.bean.Group;
import net.syvovia.medical.wz.bean.GroupJob;
import net.syvovia.medical.wz.bean.Job;
import net.syvovia.medical.wz.bean.coredata.CdNickname;
import net.syvovia.medical.wz.common.FileUtil;
import net.syvovia.medical.wz.common.dao.DaoCdNickName;

/**
 * 转发聊天 - 列表
 */
public class ForwardContactsAdapter extends RecyclerView.Adapter<ForwardContactsAdapter.MyView> {
    /**
     * Rows in display order; the header logic places 医生 once only when job rows follow the group
     * rows.
     */
    private List<GroupJob> datas;
    private Context context;
    /**
     * The signed-in job: its folder name builds icon paths and its user id scopes the nickname
     * lookups.
     */
    private Job myJob;
    private int resourceId;
    /**
     * 用来识别联系人是医生还是群组
     * 只适用于排序为群组优先
     */
    private boolean isGroup = false;
    /**
     * Ticked rows kept across rebinds so recycled check boxes show the right state; membership
     * follows GroupJob's equals and hashCode.
     */
    private Set<GroupJob> checkedRows = new HashSet<>();
    public ForwardContactsAdapter(Context context, int resourceId, List<GroupJob> datas, Job myJob) {
        this.context = context;
        this.datas = datas;
        this.myJob = myJob;
        this.resourceId = resourceId;
    }

    @NonNull
    @Override
    public MyView onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(resourceId, parent, false);
        return new MyView(view);
    }
    
    @Override
    public void onBindViewHolder(@NonNull MyView myView, int position) {
        final GroupJob groupJob = datas.get(position);
        // Holds the row one position above this one, or null for the first row; the header checks
        // further down use it.
        GroupJob nextGroupJob = null;
        if (position != 0){
            nextGroupJob = datas.get(position - 1);
        }

        // Job rows need a Job and an id other than -1; any other row with a Group takes the second
        // branch, and a row with neither is left as last bound.
        if (groupJob != null && groupJob.getJob() != null && groupJob.getId() != -1){
            // The check box is recycled, so its state must come from checkedRows before the new
            // listener is attached, not from the row it last showed.
            myView.selectBox.setChecked(checkedRows.contains(groupJob));
            // The listener is rebuilt on each bind so it captures this row's groupJob; context
            // must be a DocForwardActivity, or the cast throws on the first click.
            myView.selectBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // isChecked already shows the new state when onClick runs, so true means the
                    // user has just ticked the box.
                    if(myView.selectBox.isChecked()){
                        checkedRows.add(groupJob);
                        ((DocForwardActivity) context).selectJobAdd(groupJob);
                    }
                    if(!myView.selectBox.isChecked()){
                        checkedRows.remove(groupJob);
                        ((DocForwardActivity) context).selectJobDel(groupJob);
                    }
                }
            });
            Job job = groupJob.getJob();
            /* 数据错误的值直接跳过显示 */
            if(job == null || job.getId() == -1){
                return;
            }

            /* 处理NPE */
            if (job.getUser() != null && job.getUser().getIconInfo() != null
                    && FileUtil.isIconSizeCorrect(myJob, context, job.getUser().getIconInfo())) {
                /* 使用userIcon */
                String userIconPath = FileUtil.getFolderName(myJob) + "/icon/" +
                        Uri.parse(job.getUser().getIconInfo().split("/")[1]).getLastPathSegment();
                // The path uses the second '/'-separated part of iconInfo; e.g. "u/p.png" gives
                // "p.png", so the file read is <folder>/icon/p.png under getFilesDir(). An
                // iconInfo with no '/' throws ArrayIndexOutOfBoundsException.
                File file = new File(context.getFilesDir(), userIconPath);
                Glide.with(context).load(Uri.fromFile(file)).fitCenter()
                        .diskCacheStrategy(DiskCacheStrategy.ALL).into(myView.tvDefaultIcon);
                // Empties the view's text so only the loaded picture shows.
                myView.tvDefaultIcon.setText("");
            } else {
                /* 默认头像 */
                int idemResourceId = job.getId() % 12;
                // Avatar index is the id modulo 12; e.g. id 30 gives icon_6.
                int resourceID = context.getResources().getIdentifier("icon_" + idemResourceId, "mipmap", context.getPackageName());
                Resources resources = context.getResources();
                Uri defaultIconUri = Uri.parse("android.resource://" + resources.getResourcePackageName(resourceID) + '/' +
                        resources.getResourceTypeName(resourceID) + '/' + resources.getResourceEntryName(resourceID));
                Glide.with(context).load(defaultIconUri).into(myView.tvDefaultIcon);
                myView.tvDefaultIcon.setImageURI(defaultIconUri);
            }

            // Divider and header visibility are set several times here; later steps override
            // earlier ones, so the two checks on nextGroupJob below decide the final state.
            if (position != 0){
                myView.tvLine.setVisibility(View.VISIBLE);
            }

            if (position == 0) {
                myView.tvLine.setVisibility(View.GONE);
            }
            myView.tvFristName.setVisibility(View.GONE);
            if (position == 0) {
                myView.tvTitle.setVisibility(View.GONE);
                myView.tvLine.setVisibility(View.GONE);
            }
            // Shows the "医生" header on the first job row directly below a group row. The kind of
            // the row above is read from nextGroupJob.
            if (nextGroupJob != null && nextGroupJob.getJob() == null) {
                myView.tvTitle.setText("医生");
                myView.tvTitle.setVisibility(View.VISIBLE);
                myView.tvLine.setVisibility(View.VISIBLE);
            }
            // Every other job row, the first row included, hides the header and shows the divider.
            if (nextGroupJob == null || nextGroupJob.getJob() != null) {
                myView.tvTitle.setVisibility(View.GONE);
                myView.tvLine.setVisibility(View.VISIBLE);
            }
            // The second argument is 0 for job rows and 1 for group rows, and the lookup is scoped
            // by the signed-in user's id.
            CdNickname cdNickname = DaoCdNickName.getCdNickName(job.getId(), 0, myJob.getUser().getId());
            // An empty nickname counts as none, so the job name is shown instead.
            if (cdNickname != null && !"".equals(cdNickname.getNickname())) {
                myView.tvUsername.setText(cdNickname.getNickname());
                // Records the kind of this row.
                isGroup = false;
            } else {
                myView.tvUsername.setText(job.getName());
                isGroup = false;
            }
        } else if (groupJob != null && groupJob.getGroup() != null) {
            myView.selectBox.setChecked(checkedRows.contains(groupJob));
            myView.selectBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(myView.selectBox.isChecked()){
                        checkedRows.add(groupJob);
                        ((DocForwardActivity) context).selectJobAdd(groupJob);
                    }
                    if(!myView.selectBox.isChecked()){
                        checkedRows.remove(groupJob);
                        ((DocForwardActivity) context).selectJobDel(groupJob);
                    }
                }
            });
            Group group = groupJob.getGroup();
            if (position != 0){
                myView.tvLine.setVisibility(View.VISIBLE);
            }

            if (position == 0) {
                myView.tvLine.setVisibility(View.GONE);
            }
            myView.tvFristName.setVisibility(View.GONE);
            // Group rows never show the 医生 header.
            myView.tvTitle.setVisibility(View.GONE);
            // Groups use the same twelve avatars keyed by group id; e.g. group id 13 gives icon_1.
            int idemResourceId = group.getId() % 12;
            int resourceID = context.getResources().getIdentifier("icon_" + idemResourceId, "mipmap", context.getPackageName());
            Resources resources = context.getResources();
            Uri defaultIconUri = Uri.parse("android.resource://" + resources.getResourcePackageName(resourceID) + '/' +
                    resources.getResourceTypeName(resourceID) + '/' + resources.getResourceEntryName(resourceID));
            Glide.with(context).load(defaultIconUri).into(myView.tvDefaultIcon);
            myView.tvDefaultIcon.setImageURI(defaultIconUri);
            // Same lookup as for job rows, with 1 as the second argument and the group id.
            CdNickname cdNickname = DaoCdNickName.getCdNickName(group.getId(), 1, myJob.getUser().getId());
            if (cdNickname != null && !"".equals(cdNickname.getNickname())) {
                myView.tvUsername.setText(cdNickname.getNickname());
                // Marks this row as a group.
                isGroup = true;
            } else {
                myView.tvUsername.setText(group.getName());
                isGroup = true;
            }
        }
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an id does not stay with a GroupJob when the list changes.
        return position;
    }

    /**
     * tvFristName is hidden on every bind in this adapter; the other views are filled per row
     * kind.
     */
    class MyView extends RecyclerView.ViewHolder {
        /**
         * 用户姓名
         */
        TextView tvUsername;
        /**
         * 名称首位
         */
        TextView tvFristName;
        /**
         * 个人头像
         */
        CircleTextImageView tvDefaultIcon;
        /**
         * 职称描述
         */
        TextView tvTitle;
        /**
         * 线
         */
        TextView tvLine;
        /**
         * 选择框
         */
        private AppCompatCheckBox selectBox;

        private MyView(View itemView) {
            super(itemView);
            tvUsername = itemView.findViewById(R.id.adtvUsername);
            tvFristName = itemView.findViewById(R.id.tv_fristName);
            tvDefaultIcon = itemView.findViewById(R.id.tvDefaultIcon);
            tvTitle = itemView.findViewById(R.id.adtvTitle);
            tvLine = itemView.findViewById(R.id.tv_line);
            selectBox = itemView.findViewById(R.id.cb_select);
        }
    }
}
