/*
 * Shows a fixed four-row profile card for one Job in a RecyclerView. Row 0 is a header with avatar
 * and name. Rows 1–3 are label/value pairs chosen by job.isJobDoctor(): doctors get title, expert
 * flag and specialty, while other users get username, ID card number and phone. The avatar is
 * loaded by Glide from a downloaded icon file when FileUtil.isIconSizeCorrect accepts it,
 * otherwise from a bundled mipmap picked by the job id. Each bind with a non-null job sets the
 * visibility of every header and row widget, since recycled holders move between header and row
 * roles.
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

public class InfoAdapter extends RecyclerView.Adapter<InfoAdapter.MyHolderView> {
    private Context context;
    /**
     * Layout inflated for every row; it carries both the header widgets and the label/value
     * widgets.
     */
    private int resourceId;
    /**
     * When null, onBindViewHolder returns at once and rows stay as inflated.
     */
    private Job job;

    public InfoAdapter(Context context, int resourceId, Job job) {
        this.context = context;
        this.resourceId = resourceId;
        this.job = job;
    }

    @NonNull
    @Override
    public MyHolderView onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(context).inflate(resourceId, parent, false);

        return new MyHolderView(view);
    }

    /**
     * Read at bind time, so it must be set before rows bind for them to get a click handler.
     */
    private OnItemClickListener mOnItemClickListener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }
    /**
     * Branches first on doctor or user, then on position; row 0 fills the header and rows 1–3 set
     * one label and one value.
     */
    @Override
    public void onBindViewHolder(@NonNull final MyHolderView holder, int position) {
        if (job == null) {
            return;
        }

        if (mOnItemClickListener != null) {
            // 为ItemView设置监听器
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the holder's layout position at click time, not the position bound
                    // earlier.
                    int position = holder.getLayoutPosition();
                    // 回调
                    mOnItemClickListener.onItemClick(holder.itemView, position);
                }

            });
        }
        // The header container is hidden by default and shown only for row 0 in either branch.
        holder.frist.setVisibility(View.GONE);

        if (job.isJobDoctor()) { // 如果当前身份为医生

            // The doctor header shows title and agency as well as icon and name.
            if (position == 0) {
                holder.icon.setVisibility(View.VISIBLE);
                holder.name.setVisibility(View.VISIBLE);
                holder.title.setVisibility(View.VISIBLE);
                holder.agency.setVisibility(View.VISIBLE);
                holder.profile.setVisibility(View.GONE);
                holder.value.setVisibility(View.GONE);
                holder.hide.setVisibility(View.GONE);
                holder.frist.setVisibility(View.VISIBLE);

                String iconInfo = null;
                if(job.getUser()!=null){
                    iconInfo = job.getUser().getIconInfo();
                }

                // True only when the user has icon info and FileUtil accepts it; every other case
                // falls through to the bundled icon.
                boolean isExist=false;
                if(iconInfo!=null){
                    isExist=FileUtil.isIconSizeCorrect(job,context,iconInfo);
                }

                if(isExist) {

                    String folderName = FileUtil.getFolderName(job);

                    // Takes the piece after the first '/' in the icon info; for "u/p.png" the file
                    // is filesDir/folder/icon/p.png.
                    String destination = folderName  + "/icon/"  + Uri.parse(iconInfo.split("/")[1]).getLastPathSegment();


                    File file = new File(context.getFilesDir(), destination);

                    // Clips the loaded image to the view's outline.
                    holder.icon.setClipToOutline(true);

                    Glide.with(context)
                            .load(Uri.fromFile(file))
                            .fitCenter()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(holder.icon);
                }
                if(!isExist) {

                    // Example: id 27 gives 27 % 12 = 3, so the mipmap named icon_3 is looked up by
                    // name.
                    int iconnumber = job.getId() % 12;
                    int drawableId = context.getResources().getIdentifier("icon_" + iconnumber, "mipmap",
                            context.getPackageName());
                    Resources resources = context.getResources();

                    Uri uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + resources.getResourcePackageName(drawableId) + "/" + resources.getResourceTypeName(drawableId) + "/" + resources.getResourceEntryName(drawableId));//将Drawable转Uri

                    holder.icon.setImageURI(uri);

                }

                holder.name.setText(job.getName());

                // Title and agency are set only when present; otherwise the view keeps whatever
                // text it already held.
                if (job.getDoctorInfo() != null) {
                    if (job.getDoctorInfo().getTitle() != null) {
                        holder.title.setText(job.getDoctorInfo().getTitle());
                    }
                }

                if (job.getBranch() != null) {
                    if (job.getBranch().getJobInfo() != null) {
                        holder.agency.setText(job.getBranch().getJobInfo());
                    }
                }
            } else {
                holder.icon.setVisibility(View.GONE);
                holder.name.setVisibility(View.GONE);
                holder.title.setVisibility(View.GONE);
                holder.agency.setVisibility(View.GONE);
                holder.profile.setVisibility(View.VISIBLE);
                holder.value.setVisibility(View.VISIBLE);
                holder.hide.setVisibility(View.GONE);

                // Row labels are "title" for row 1, "expert" for row 2 and "specialty" for row 3,
                // shown in Chinese.
                if (position == 1) {
                    holder.profile.setText("职称");
                    if (job.getDoctorInfo() != null) {
                        if (job.getDoctorInfo().getTitle() != null) {
                            holder.value.setText(job.getDoctorInfo().getTitle());
                        }
                    }
                } else if (position == 2) {
                    holder.profile.setText("专家");
                    // Shows "yes" only when both hold; hasExpert() runs first, so getDoctorInfo()
                    // is not dereferenced when it is false.
                    if (job.hasExpert() && job.getDoctorInfo().isDoctorExpert()) {
                        holder.value.setText("是");
                    } else {
                        holder.value.setText("否");
                    }
                } else if (position == 3) {
                    holder.profile.setText("擅长");
                    if (job.getDoctorInfo() != null) {
                        if (job.getDoctorInfo().getGoodAt() != null) {
                            holder.value.setText(job.getDoctorInfo().getGoodAt());
                        }
                    }
                }
            }
        } else {

            // The user header hides title and agency; their text is still set below but stays
            // invisible.
            if (position == 0) {
                holder.icon.setVisibility(View.VISIBLE);
                holder.name.setVisibility(View.VISIBLE);
                holder.title.setVisibility(View.GONE);
                holder.agency.setVisibility(View.GONE);
                holder.profile.setVisibility(View.GONE);
                holder.value.setVisibility(View.GONE);
                holder.hide.setVisibility(View.GONE);
                holder.frist.setVisibility(View.VISIBLE);

                String iconInfo = null;
                if(job.getUser()!=null){
                    iconInfo = job.getUser().getIconInfo();
                }

                boolean isExist=false;
                if(iconInfo!=null){
                    isExist=FileUtil.isIconSizeCorrect(job,context,iconInfo);
                }

                if(isExist) {

                    String folderName = FileUtil.getFolderName(job);

                    String destination = folderName  + "/icon/"  + Uri.parse(iconInfo.split("/")[1]).getLastPathSegment();


                    File file = new File(context.getFilesDir(), destination);

                    holder.icon.setClipToOutline(true);

                    Glide.with(context)
                            .load(Uri.fromFile(file))
                            .fitCenter()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(holder.icon);
                }

                if(!isExist) {

                    // Example: id 27 gives 27 % 5 = 2, so the mipmap ic_icon_user_1_2 is used.
                    int iconnumber = job.getId() % 5;
                    int drawableId = context.getResources().getIdentifier("ic_icon_user_1_" + iconnumber, "mipmap",
                            context.getPackageName());
                    Resources resources = context.getResources();

                    Uri uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + resources.getResourcePackageName(drawableId) + "/" + resources.getResourceTypeName(drawableId) + "/" + resources.getResourceEntryName(drawableId));

                    holder.icon.setImageURI(uri);
                }
                holder.name.setText(job.getName());

                if (job.getDoctorInfo() != null) {
                    if (job.getDoctorInfo().getTitle() != null) {
                        holder.title.setText(job.getDoctorInfo().getTitle());
                    }
                }

                if (job.getBranch() != null) {
                    if (job.getBranch().getJobInfo() != null) {
                        holder.agency.setText(job.getBranch().getJobInfo());
                    }
                }
            } else {
                holder.icon.setVisibility(View.GONE);
                holder.name.setVisibility(View.GONE);
                holder.title.setVisibility(View.GONE);
                holder.agency.setVisibility(View.GONE);
                holder.profile.setVisibility(View.VISIBLE);
                holder.value.setVisibility(View.VISIBLE);
                holder.hide.setVisibility(View.GONE);

                // Row labels are "username", "ID card" and "phone" in Chinese; each value is set
                // only when the user and field are non-null.
                if (position == 1) {
                    holder.profile.setText("用户名");
                    if (job.getUser() != null) {
                        if (job.getUser().getName() != null) {
                            holder.value.setText(job.getUser().getName());
                        }
                    }
                } else if (position == 2) {
                    holder.profile.setText("身份证");
                    if (job.getUser() != null) {
                        if (job.getUser().getIdentity() != null) {
                            holder.value.setText(job.getUser().getIdentity());
                        }
                    }
                } else if (position == 3) {
                    holder.profile.setText("手机");
                    if (job.getUser() != null) {
                        if (job.getUser().getPhone() != null) {
                            holder.value.setText(job.getUser().getPhone());
                        }
                    }
                }
            }

        }
    }

    /**
     * Always four rows whatever the job holds; with a null job they are left unbound.
     */
    @Override
    public int getItemCount() {
        return 4;
    }

    /**
     * Caches every widget of the shared layout so each bind can toggle header and row parts
     * without new lookups.
     */
    class MyHolderView extends RecyclerView.ViewHolder {
        CircleTextImageView icon;
        TextView name;
        TextView title;
        TextView agency;
        TextView profile;
        TextView value;
        TextView hide;
        LinearLayout frist;

        private MyHolderView(@NonNull View itemView) {
            super(itemView);

            icon = (CircleTextImageView) itemView.findViewById(R.id.ci_icon);
            name = (TextView) itemView.findViewById(R.id.tv_name);
            title = (TextView) itemView.findViewById(R.id.tv_title);
            agency = (TextView) itemView.findViewById(R.id.tv_agency);
            profile = (TextView) itemView.findViewById(R.id.tv_profile);
            value = (TextView) itemView.findViewById(R.id.tv_value);
            hide = (TextView) itemView.findViewById(R.id.tv_hide);
            frist = (LinearLayout) itemView.findViewById(R.id.ll_frist);
        }

    }


}
