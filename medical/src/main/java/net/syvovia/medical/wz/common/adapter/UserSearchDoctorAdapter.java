/*
 * Binds a list of Job records, each shown as a doctor card with name, title, specialty, a ring
 * icon and an avatar. For the avatar, onBindViewHolder reads a stored JSON string for the row's id
 * through DaoCdInfo, asks FileUtil whether the matching local icon file is usable, and loads it
 * with Glide; otherwise it loads one of twelve bundled mipmap icons picked from the id. The Job
 * passed to the constructor is kept apart from the rows and only decides the local folder used for
 * icon files.
 */
package net.syvovia.medical.wz.common.adapter;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.thinkcool.circletextimageview.CircleTextImageView;

import java.io.File;
import java.util.List;

import net.syvovia.medical.wz.R;
import net.syvovia.medical.wz.bean.Job;
import net.syvovia.medical.wz.bean.coredata.CdInfo;
import net.syvovia.medical.wz.common.FileUtil;
import net.syvovia.medical.wz.common.dao.DaoCdInfo;
import net.syvovia.medical.wz.common.myInterface.OnItemClickListener;

public class UserSearchDoctorAdapter extends RecyclerView.Adapter<UserSearchDoctorAdapter.MyViewHolder>{
    private int resourceId;
    private List<Job> jobs;
    private Context context;
    /**
     * Constructor-supplied Job, distinct from the per-row Job of the same name in
     * onBindViewHolder; it is passed to FileUtil to locate icon files.
     */
    private Job job;
    private OnItemClickListener mOnItemClickListener;

    public UserSearchDoctorAdapter(Context context, int resourceId, List<Job> jobs, Job job) {
        this.context = context;
        this.resourceId = resourceId;
        this.jobs = jobs;
        this.job = job;
    }

    public void setMonItemClickListener(OnItemClickListener listener){
        this.mOnItemClickListener = listener;
    }

    //创建并返回ViewHolder
    @NonNull
    @Override
    public UserSearchDoctorAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(resourceId,parent,false);
        return new UserSearchDoctorAdapter.MyViewHolder(view);
    }


    //绑定RecyclerView内的Item的视图
    @SuppressLint({"SimpleDateFormat", "SetTextI18n"})
    @Override
    public void onBindViewHolder(@NonNull UserSearchDoctorAdapter.MyViewHolder holder, int position) {
        // This local shadows the field, so inside this method job is the row and this.job is the
        // constructor's.
        Job job = jobs.get(position);
        if (job!=null){
            if (mOnItemClickListener !=null){
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int pos = holder.getLayoutPosition();
                        mOnItemClickListener.onItemClick(holder.itemView,pos);
                    }
                });
            }
//            以下为处理响铃图标的显示情况
            if (job.canAdvisory()){
                holder.ivRing.setVisibility(View.GONE);
            }
            if (!job.canAdvisory()){
                holder.ivRing.setVisibility(View.VISIBLE);
            }

            // Placeholder text is written first and then overwritten when a title exists, so a
            // recycled card never keeps another doctor's title; the specialty line below follows
            // the same pattern.
            holder.tvTitle.setText("暂无");
            if (job.getDoctorInfo()!=null&&job.getDoctorInfo().getTitle()!=null){
                holder.tvTitle.setText(job.getDoctorInfo().getTitle());
            }

            holder.tvGoodAt.setText("擅长:"+"暂无");
            if (job.getDoctorInfo()!=null&&job.getDoctorInfo().getGoodAt()!=null){
                holder.tvGoodAt.setText("擅长:"+job.getDoctorInfo().getGoodAt());
            }

            holder.tvName.setText(job.getName());

//            以下为处理用户头像显示情况
            String jsonString = null;
            // With no stored record, jsonString stays null and the bundled icon is used.
            CdInfo cdInfo = DaoCdInfo.getCdInfo(0, job.getId());
            if (cdInfo != null) {
                jsonString = cdInfo.getJsonString();
            }
            boolean existLocalImage = false;
            if (jsonString!=null){
                existLocalImage = FileUtil.isIconSizeCorrect(this.job,context,jsonString);
            }
            //本地文件存在使用本地文件的，否则使用默认的
            if (existLocalImage){
                // Path under the app's files directory: the folder for this.job, then icon, then
                // the last path segment of the second '/'-separated piece of jsonString; e.g.
                // "x/y.png" yields <folder>/icon/y.png.
                String fileName = FileUtil.getFolderName(this.job)+"/icon/"+ Uri.parse(jsonString.split("/")[1]).getLastPathSegment();
                File file = new File(context.getFilesDir(),fileName);
                // Clips the avatar to its outline; only the local-file path sets this.
                holder.ciDefaultIcon.setClipToOutline(true);
                Glide.with(context).load(Uri.fromFile(file)).fitCenter().diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.ciDefaultIcon);
            }
            if (!existLocalImage){
                // Maps the id to icon_0 through icon_11 for non-negative ids, e.g. id 25 gives
                // icon_1; Java's remainder keeps the sign of a negative id.
                int number = job.getId()%12;
                int id = context.getResources().getIdentifier("icon_"+number, "mipmap", context.getPackageName());
                Resources r = context.getResources();
                Uri uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
                        "://"+ r.getResourcePackageName(id)
                        + "/" + r.getResourceTypeName(id) + "/" + r.getResourceEntryName(id) );
                // DiskCacheStrategy.ALL keeps both the source and the resized image in Glide's
                // disk cache.
                Glide.with(context).load(uri).fitCenter().diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.ciDefaultIcon);
            }


        }
    }

    @Override
    public int getItemCount() {
        return this.jobs.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder{

        private TextView tvTitle,tvGoodAt,tvName;
        private ImageView ivRing;
        private CircleTextImageView ciDefaultIcon;
        MyViewHolder(View view){
            super(view);
            ciDefaultIcon = view.findViewById(R.id.ciDefaultIcon);
            tvName = view.findViewById(R.id.tv_name);
            tvTitle = view.findViewById(R.id.tv_title);
            tvGoodAt = view.findViewById(R.id.tv_goodat);
            ivRing = view.findViewById(R.id.iv_ring);
        }
    }
}
