/*
 * Lists Job contacts, each with a check box, for choosing forward targets. The selection is kept
 * as job ids in checkedIds so recycled rows show the right tick, and each toggle is reported to
 * the hosting UserForwardActivity through selectJobAdd or selectJobDel. Rows show a stored user
 * icon when FileUtil's size check passes, otherwise a built-in avatar from the job id, and a saved
 * non-empty nickname, otherwise the job name.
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
import net.syvovia.medical.wz.activity.user.UserForwardActivity;
import net.syvovia.medical.wz.bean.Job;
import net.syvovia.medical.wz.bean.coredata.CdNickname;
import net.syvovia.medical.wz.common.FileUtil;
import net.syvovia.medical.wz.common.dao.DaoCdNickName;

public class ForwardUserContactsAdapter extends RecyclerView.Adapter<ForwardUserContactsAdapter.MyView> {
    private List<Job> datas;
    private Context context;
    private Job myJob;
    private int resourceId;
    /**
     * Keyed by job id rather than by Job object, so two entries with the same id share one tick
     * state.
     */
    private Set<Integer> checkedIds = new HashSet<>();

    public ForwardUserContactsAdapter(Context context, int resourceId, List<Job> datas, Job myJob) {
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
        /* 取出一个User */
        final Job job = datas.get(position);

        /* 数据错误的值直接跳过显示 */
        if (job == null || job.getId() == -1)
            return;

        // Null jobs and id -1 have already returned; the tick is restored here before the listener
        // is attached, since the box may last have shown another job.
        myView.selectBox.setChecked(checkedIds.contains(job.getId()));
        // Rebuilt on each bind to capture this row's job; context must be a UserForwardActivity,
        // or the cast throws on click.
        myView.selectBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(myView.selectBox.isChecked()){
                    checkedIds.add(job.getId());
                    ((UserForwardActivity) context).selectJobAdd(job);
                }
                if(!myView.selectBox.isChecked()){
                    checkedIds.remove(job.getId());
                    ((UserForwardActivity) context).selectJobDel(job);
                }
            }
        });

        /* 处理NPE */
        if (job.getUser() != null && job.getUser().getIconInfo() != null
                && FileUtil.isIconSizeCorrect(myJob, context, job.getUser().getIconInfo())) {
            /* 使用userIcon */
            String userIconPath = FileUtil.getFolderName(myJob) + "/icon/" +
                    Uri.parse(job.getUser().getIconInfo().split("/")[1]).getLastPathSegment();
            // Example: iconInfo "u/p.png" gives "p.png", so the file read is <folder of
            // myJob>/icon/p.png under getFilesDir().
            File file = new File(context.getFilesDir(), userIconPath);
            Glide.with(context).load(Uri.fromFile(file)).fitCenter()
                    .diskCacheStrategy(DiskCacheStrategy.ALL).into(myView.tvDefaultIcon);
            myView.tvDefaultIcon.setText("");
        } else {
            /* 默认头像 */
            int idemResourceId = job.getId() % 12;
            // Avatar index is the id modulo 12; e.g. id 25 gives icon_1.
            int resourceID = context.getResources().getIdentifier("icon_" + idemResourceId, "mipmap", context.getPackageName());
            Resources resources = context.getResources();
            Uri defaultIconUri = Uri.parse("android.resource://" + resources.getResourcePackageName(resourceID) + '/' +
                    resources.getResourceTypeName(resourceID) + '/' + resources.getResourceEntryName(resourceID));
            // Cancels any Glide request still tied to this recycled view, so an earlier user-icon
            // load cannot replace the default avatar after it is set.
            Glide.clear(myView.tvDefaultIcon);
            myView.tvDefaultIcon.setImageURI(defaultIconUri);
        }

        myView.tvFristName.setVisibility(View.GONE);

        // The job id is passed both as the first and the third argument, with 0 as the second.
        CdNickname cdNickname = DaoCdNickName.getCdNickName(job.getId(), 0, job.getId());
        // An empty nickname counts as none, so the job name is shown.
        if (cdNickname != null && !"".equals(cdNickname.getNickname())) {
            myView.tvUsername.setText(cdNickname.getNickname());
        } else {
            myView.tvUsername.setText(job.getName());
        }
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an id does not follow a job when the list changes.
        return position;
    }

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
         * 选择框
         */
        private AppCompatCheckBox selectBox;

        private MyView(View itemView) {
            super(itemView);
            tvUsername = itemView.findViewById(R.id.adtvUsername);
            tvFristName = itemView.findViewById(R.id.tv_fristName);
            tvDefaultIcon = itemView.findViewById(R.id.tvDefaultIcon);
            selectBox = itemView.findViewById(R.id.cb_select);
        }
    }
}
