/*
 * Shows a profile-and-settings list in a RecyclerView, built from one Job. Row 0 is a header with
 * avatar, name, title and agency; every other row is a label/value row, a row with only a label,
 * or a spacer, chosen by position. The layout depends on job.isJobDoctor(): 13 rows for a doctor
 * and 9 otherwise, so getItemCount and the position branches in onBindViewHolder must stay in
 * step. All rows inflate the same layout, and each bind sets the visibility of every view because
 * holders are recycled between header and ordinary rows. Clicks go to an optional listener with
 * the row's layout position.
 */
package net.syvovia.medical.wz.common.adapter;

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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.thinkcool.circletextimageview.CircleTextImageView;

import java.io.File;

import net.syvovia.medical.wz.R;
import net.syvovia.medical.wz.bean.Job;
import net.syvovia.medical.wz.common.FileUtil;
import net.syvovia.medical.wz.common.myInterface.OnItemClickListener;

public class SetAdapter extends RecyclerView.Adapter<SetAdapter.MyHolderView> {

    /**
     * Layout inflated for every row; it must contain every id looked up in MyHolderView, or
     * findViewById returns null and binding fails.
     */
    private int resourceId;
    private Context context;
    /**
     * The only data source; when null the list is empty, since getItemCount returns 0 and
     * onBindViewHolder returns at once.
     */
    private Job job;

    /**
     * Attached to rows only during binding, so rows already bound before setOnItemClickListener
     * get no click handler until they are bound again.
     */
    private OnItemClickListener mOnItemClickListener;


    public SetAdapter(Context context, int resourceId, Job job) {
        this.context = context;
        this.resourceId = resourceId;
        this.job = job;
    }

    @NonNull
    @Override
    public MyHolderView onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row to the parent itself.
        View view = LayoutInflater.from(context).inflate(resourceId, parent, false);

        return new MyHolderView(view);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull final MyHolderView holder, int position) {

        if (job == null)
            return;

        if (mOnItemClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the position when the click happens, not the bound position, so it
                    // stays right if rows move without being bound again.
                    int layoutPosition = holder.getLayoutPosition();
                    mOnItemClickListener.onItemClick(holder.itemView, layoutPosition);
                }
            });
        }

        // Reset on every bind because a recycled holder may have been the header; only row 0 turns
        // it back on.
        holder.frist.setVisibility(View.GONE);

        if (job.isJobDoctor()) {
            if (position == 0) {
                holder.icon.setVisibility(View.VISIBLE);
                holder.name.setVisibility(View.VISIBLE);
                holder.title.setVisibility(View.VISIBLE);
                holder.agency.setVisibility(View.VISIBLE);
                holder.ivIcon.setVisibility(View.VISIBLE);
                holder.profile.setVisibility(View.GONE);
                holder.value.setVisibility(View.GONE);
                holder.ivGo.setVisibility(View.GONE);
                holder.hide.setVisibility(View.GONE);

                holder.frist.setVisibility(View.VISIBLE);

                // The avatar comes from a local file only when the user has icon info and
                // FileUtil.isIconSizeCorrect accepts it; otherwise a bundled default is used.
                String iconURI = null;

                if (job.getUser() != null)
                    iconURI = job.getUser().getIconInfo();

                boolean isIconSizeCorrect = false;
                if (iconURI != null)
                    isIconSizeCorrect = FileUtil.isIconSizeCorrect(job, context, iconURI);

                if (isIconSizeCorrect) {
                    String firstName = FileUtil.getFolderName(job);
                    // Takes the second '/'-separated part of iconURI, then its last path segment.
                    // For example "a/b.png" gives "b.png" and the file "<folder>/icon/b.png" under
                    // getFilesDir(). iconURI must contain a '/', or index 1 throws.
                    String secondName = Uri.parse(iconURI.split("/")[1]).getLastPathSegment();
                    String path = firstName + "/icon/" + secondName;

                    File file = new File(context.getFilesDir(), path);
                    // Clips the drawn image to the view's outline before Glide loads it;
                    // DiskCacheStrategy.ALL caches both the source and the resized image.
                    holder.icon.setClipToOutline(true);
                    Glide.with(context)
                            .load(Uri.fromFile(file))
                            .fitCenter()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(holder.icon);
                }


                if (!isIconSizeCorrect) {
                    // Fall back to a bundled default avatar chosen by job id
                    int iconId = job.getId() % 12;
                    int id = context.getResources().getIdentifier("icon_" + iconId, "mipmap", context.getPackageName());

                    Resources resources = context.getResources();

                    Uri uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
                            "://" + resources.getResourcePackageName(id)
                            + '/' + resources.getResourceTypeName(id)
                            + '/' + resources.getResourceEntryName(id));

                    holder.icon.setImageURI(uri);
                }

                holder.name.setText(job.getName());

                if (job.getDoctorInfo() != null && job.getDoctorInfo().getTitle() != null) {
                    holder.title.setText(job.getDoctorInfo().getTitle());
                }

                if (job.getBranch() != null && job.getBranch().getJobInfo() != null) {
                    holder.agency.setText(job.getBranch().getJobInfo());
                }

            } else {
                // Ordinary rows: hide the header views and show label, value and arrow. The arrow
                // icon and value text are reset because position 2 and the value rows change them.
                holder.icon.setVisibility(View.GONE);
                holder.name.setVisibility(View.GONE);
                holder.title.setVisibility(View.GONE);
                holder.agency.setVisibility(View.GONE);
                holder.ivIcon.setVisibility(View.GONE);
                holder.profile.setVisibility(View.VISIBLE);
                holder.value.setVisibility(View.VISIBLE);
                holder.ivGo.setVisibility(View.VISIBLE);
                holder.hide.setVisibility(View.GONE);
                holder.ivGo.setImageResource(R.drawable.ic_submit);
                holder.value.setText("");


                // Doctor rows: 1–3 show doctor fields, 5–7 show user fields, 8, 10 and 12 show
                // only a label, and 4, 9 and 11 are spacers. Rows 0 to 12 give 13 rows, matching
                // getItemCount.
                if (position == 1) {
                    holder.profile.setText("职称");
                    if (job.getDoctorInfo() != null && job.getDoctorInfo().getTitle() != null)
                        holder.value.setText(job.getDoctorInfo().getTitle());
                } else if (position == 2) {
                    holder.profile.setText("专家");

                    // The blue arrow appears only when the job has an expert and the doctor info
                    // is marked as expert; in every other case it is the default arrow.
                    if (job.hasExpert() && job.getDoctorInfo().isDoctorExpert())
                        holder.ivGo.setImageResource(R.drawable.ic_submit_blue);
                    else
                        holder.ivGo.setImageResource(R.drawable.ic_submit);
                } else if (position == 3) {
                    holder.profile.setText("擅长");
                    if (job.getDoctorInfo() != null && job.getDoctorInfo().getGoodAt() != null)
                        holder.value.setText(job.getDoctorInfo().getGoodAt());
                } else if (position == 4 || position == 9 || position == 11) {
                    // Spacer row: only the hide view is visible.
                    holder.profile.setVisibility(View.GONE);
                    holder.value.setVisibility(View.GONE);
                    holder.ivGo.setVisibility(View.GONE);
                    holder.hide.setVisibility(View.VISIBLE);
                } else if (position == 5) {
                    holder.profile.setText("用户名");
                    if (job.getUser() != null && job.getUser().getUsername() != null)
                        holder.value.setText(job.getUser().getUsername());
                } else if (position == 6) {
                    holder.profile.setText("身份证");
                    if (job.getUser() != null && job.getUser().getIdentity() != null)
                        holder.value.setText(job.getUser().getIdentity());
                } else if (position == 7) {
                    holder.profile.setText("手机");
                    if (job.getUser() != null && job.getUser().getPhone() != null)
                        holder.value.setText(job.getUser().getPhone());
                } else if (position == 8) {
                    holder.profile.setText("修改密码");
                } else if (position == 10) {
                    holder.profile.setText("安全退出");
                } else if (position == 12) {
                    holder.profile.setText("关于软件");
                }
            }
        } else {

            // Non-doctor header: shows avatar and name, with title and agency hidden.
            if (position == 0) {
                holder.icon.setVisibility(View.VISIBLE);
                holder.name.setVisibility(View.VISIBLE);
                holder.title.setVisibility(View.GONE);
                holder.agency.setVisibility(View.GONE);
                holder.ivIcon.setVisibility(View.VISIBLE);
                holder.profile.setVisibility(View.GONE);
                holder.value.setVisibility(View.GONE);
                holder.ivGo.setVisibility(View.GONE);
                holder.hide.setVisibility(View.GONE);

                holder.frist.setVisibility(View.VISIBLE);

                String iconURI = null;

                if (job.getUser() != null)
                    iconURI = job.getUser().getIconInfo();

                boolean isIconSizeCorrect = false;
                if (iconURI != null)
                    isIconSizeCorrect = FileUtil.isIconSizeCorrect(job, context, iconURI);

                if (isIconSizeCorrect) {
                    String firstName = FileUtil.getFolderName(job);
                    String secondName = Uri.parse(iconURI.split("/")[1]).getLastPathSegment();
                    String path = firstName + "/icon/" + secondName;

                    File file = new File(context.getFilesDir(), path);
                    holder.icon.setClipToOutline(true);
                    Glide.with(context)
                            .load(Uri.fromFile(file))
                            .fitCenter()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(holder.icon);
                }

                if (!isIconSizeCorrect) {

                    // For example, id 7 gives 7 % 5 = 2, so the entry is ic_icon_user_1_2. The
                    // same lookup rules apply as in the doctor branch.
                    int iconId = job.getId() % 5;
                    int id = context.getResources().getIdentifier("ic_icon_user_1_" + iconId, "mipmap", context.getPackageName());

                    Resources resources = context.getResources();

                    Uri uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
                            "://" + resources.getResourcePackageName(id)
                            + '/' + resources.getResourceTypeName(id)
                            + '/' + resources.getResourceEntryName(id));

                    holder.icon.setImageURI(uri);
                }

                holder.name.setText(job.getName());

                if (job.getDoctorInfo() != null && job.getDoctorInfo().getTitle() != null)
                    holder.title.setText(job.getDoctorInfo().getTitle());

                if (job.getBranch() != null)
                    if (job.getBranch().getJobInfo() != null)
                        holder.agency.setText(job.getBranch().getJobInfo());


            } else {
                // Non-doctor rows: 1–3 show user fields, 4, 6 and 8 show only a label, and 5 and 7
                // are spacers. Rows 0 to 8 give 9 rows.
                holder.icon.setVisibility(View.GONE);
                holder.name.setVisibility(View.GONE);
                holder.title.setVisibility(View.GONE);
                holder.agency.setVisibility(View.GONE);
                holder.ivIcon.setVisibility(View.GONE);
                holder.profile.setVisibility(View.VISIBLE);
                holder.value.setVisibility(View.VISIBLE);
                holder.ivGo.setVisibility(View.VISIBLE);
                holder.hide.setVisibility(View.GONE);
                holder.value.setText("");

                if (position == 1) {
                    holder.profile.setText("用户名");
                    // Uses the user's getName(), while the doctor branch shows getUsername() in
                    // its matching row.
                    if (job.getUser() != null && job.getUser().getName() != null)
                        holder.value.setText(job.getUser().getName());
                } else if (position == 2) {
                    holder.profile.setText("身份证");
                    if (job.getUser() != null && job.getUser().getIdentity() != null)
                        holder.value.setText(job.getUser().getIdentity());
                } else if (position == 3) {
                    holder.profile.setText("手机");
                    if (job.getUser() != null && job.getUser().getPhone() != null)
                        holder.value.setText(job.getUser().getPhone());
                } else if (position == 5 || position == 7) {
                    holder.profile.setVisibility(View.GONE);
                    holder.value.setVisibility(View.GONE);
                    holder.ivGo.setVisibility(View.GONE);
                    holder.hide.setVisibility(View.VISIBLE);
                } else if (position == 4) {
                    holder.profile.setText("修改密码");
                } else if (position == 6) {
                    holder.profile.setText("安全退出");
                } else if (position == 8) {
                    holder.profile.setText("关于软件");
                }

            }

        }

    }

    @Override
    public int getItemCount() {
        // The counts must match the highest position handled in each branch of onBindViewHolder,
        // plus one.
        if (job == null) {
            return 0;
        }
        if (job.isJobDoctor()) {
            return 13;
        } else {
            return 9;
        }
    }

    /**
     * Holds the views of one inflated row; binding switches them between header, label/value and
     * spacer modes.
     */
    class MyHolderView extends RecyclerView.ViewHolder {
        CircleTextImageView icon;
        TextView name;
        TextView title;
        TextView agency;
        ImageView ivIcon;

        TextView profile;
        TextView value;
        ImageView ivGo;

        TextView hide;

        LinearLayout frist;

        private MyHolderView(View itemView) {
            super(itemView);

            icon = itemView.findViewById(R.id.ci_icon);
            name = itemView.findViewById(R.id.tv_name);
            title = itemView.findViewById(R.id.tv_title);
            agency = itemView.findViewById(R.id.tv_agency);
            ivIcon = itemView.findViewById(R.id.iv_go_icon);
            profile = itemView.findViewById(R.id.tv_profile);
            value = itemView.findViewById(R.id.tv_value);
            ivGo = itemView.findViewById(R.id.iv_go);
            hide = itemView.findViewById(R.id.tv_hide);

            frist = itemView.findViewById(R.id.ll_frist);
        }
    }

}
