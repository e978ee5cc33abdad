/*
 * Binds a RecyclerView over a list of GroupJob rows, each shown either as a group (no job, or a
 * GroupJob id of -1) or as a contact (a job whose id is not -1). Both kinds get an avatar, a
 * display name taken from a stored nickname when one exists, a divider and an optional click
 * callback. Contacts may also show a header title. An avatar is either a local file under the
 * app's files directory or an icon_N mipmap chosen by id modulo 12. The id of myJob's user keys
 * every nickname lookup, and myJob also picks the folder for local avatars.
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
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.thinkcool.circletextimageview.CircleTextImageView;

import java.io.File;
import java.util.List;

import net.syvovia.medical.wz.R;
import net.syvovia.medical.wz.bean.Group;
import net.syvovia.medical.wz.bean.GroupJob;
import net.syvovia.medical.wz.bean.Job;
import net.syvovia.medical.wz.bean.coredata.CdNickname;
import net.syvovia.medical.wz.common.FileUtil;
import net.syvovia.medical.wz.common.dao.DaoCdNickName;
import net.syvovia.medical.wz.common.myInterface.OnItemClickListener;

/**
 * Binds group rows and contact rows into one list. The "医生" header depends on the row directly
 * above in the data list.
 */
public class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.MyView> {
    /**
     * Used for inflation, resource lookups, Glide loads and the files directory.
     */
    private Context context;
    /**
     * Layout inflated for every row of either kind; it must contain every view id that MyView
     * looks up.
     */
    private int resourceId;
    /**
     * Only the reference is stored, so later changes to the caller's list appear only after the
     * caller sends a notify call.
     */
    private List<GroupJob> datas;
    /**
     * Its user's id keys every nickname lookup and it is passed to FileUtil for local avatars, so
     * it and its user must be non-null before any row is bound.
     */
    private Job myJob;
    /**
     * Optional: when it is null, binding attaches no click listener.
     */
    private OnItemClickListener mOnItemClickListener;
    /**
     * Set by each bound row: true after a group row, false after a contact row. It is not used
     * to decide the header.
     */
    private boolean isGroup = false;//是否是群组

    public ContactsAdapter(Context context, int resourceId, List<GroupJob> datas, Job myJob) {
        this.context = context;
        this.datas = datas;
        this.myJob = myJob;
        this.resourceId = resourceId;
    }

    /**
     * Must be set before rows are bound, because the listener is attached only inside
     * onBindViewHolder; rows already bound get no click handling until they are bound again.
     */
    public void setOnItemClickListener(OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    @NonNull
    @Override
    public MyView onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View inflate = LayoutInflater.from(context).inflate(resourceId, parent, false);
        return new MyView(inflate);
    }

    @Override
    public void onBindViewHolder(@NonNull final MyView holder, int position) {
        // groupJob1 is the row just above, or null for the first row; only the header decision
        // uses it.
        final GroupJob groupJob = datas.get(position);
        GroupJob groupJob1;
        if (position != 0) {
            groupJob1 = datas.get(position - 1);
        } else {
            groupJob1 = null;
        }
        // A null entry, a null job or a GroupJob id of -1 makes this a group row. If that entry
        // has no group either, nothing is bound and the recycled view keeps what it last showed.
        if (groupJob == null || groupJob.getJob() == null || groupJob.getId() == -1) {
            if (groupJob != null && groupJob.getGroup() != null) {
                final Group group = groupJob.getGroup();
                if (mOnItemClickListener != null) {
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Reads the position at click time rather than the bound position, so
                            // the reported index stays correct after the list shifts without a
                            // rebind.
                            int layoutPosition = holder.getLayoutPosition();
                            mOnItemClickListener.onItemClick(holder.itemView, layoutPosition);
                        }
                    });
                }
                // The divider is hidden on the first row and shown on every other group row.
                if(position != 0){
                    holder.tvLine.setVisibility(View.VISIBLE);
                }
                if (position == 0) {
                    holder.tvLine.setVisibility(View.GONE);
                }
                holder.tvFristName.setVisibility(View.GONE); // 姓的首字母
                holder.tvTitle.setVisibility(View.GONE);
                //头像
                int icon = group.getId() % 12;
                // Example: group id 25 gives 25 % 12 = 1, so the lookup is for the mipmap named
                // icon_1. getIdentifier returns 0 when no such resource exists.
                int resID = context.getResources().getIdentifier("icon_" + icon, "mipmap", context.getPackageName());
                Resources r = context.getResources();
                Uri uri = Uri
                        .parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
                                "://" + r.getResourcePackageName(resID)
                                + "/" + r.getResourceTypeName(resID) + "/"
                                + r.getResourceEntryName(resID));
                // Cancels any Glide load still aimed at this recycled view, so a contact's local
                // avatar requested earlier cannot land on top of the group icon.
                Glide.clear(holder.tvDefaultIcon);
                holder.tvDefaultIcon.setImageURI(uri);
                // The second argument is 1 for groups and 0 for contacts. A nickname that is null
                // or empty falls back to the group's own name.
                CdNickname cdNickName = DaoCdNickName.getCdNickName(group.getId(), 1, myJob.getUser().getId());
                if (cdNickName != null && !"".equals(cdNickName.getNickname())) {
                    holder.tvUsername.setText(cdNickName.getNickname());
                    isGroup = true;
                } else {
                    holder.tvUsername.setText(group.getName());
                    isGroup = true;
                }
            }
            // Returns for every group row and empty row, so the contact code below only sees
            // entries with a non-null job.
            return;
        }
        final Job job = groupJob.getJob();
        // A job with id -1 binds nothing.
        if (job != null && job.getId() != -1) {
            if (mOnItemClickListener != null) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int layoutPosition = holder.getLayoutPosition();
                        mOnItemClickListener.onItemClick(holder.itemView, layoutPosition);
                    }
                });
            }
            //头像
            if (job.getUser() != null && job.getUser().getIconInfo() != null && FileUtil.isIconSizeCorrect(myJob, context, job.getUser().getIconInfo())) {
                // This branch runs only when the user has iconInfo and FileUtil.isIconSizeCorrect
                // accepts it. The file is read from folder/icon/name under getFilesDir().
                String sailfishDirectory = FileUtil.getFolderName(myJob);
                // Expects iconInfo to contain at least one '/'. The second '/'-separated piece is
                // parsed as a URI and its last path segment kept, e.g. "12/photo.jpg" gives
                // "photo.jpg".
                String localImagePath = Uri.parse(job.getUser().getIconInfo().split("/")[1]).getLastPathSegment();
                String localPhotoFilePath = sailfishDirectory + "/icon/" + localImagePath;
                File saveFileName = new File(context.getFilesDir(), localPhotoFilePath);
                Uri localUri = Uri.fromFile(saveFileName);
                // DiskCacheStrategy.ALL lets Glide keep both the source image and the resized
                // image on disk.
                Glide.with(context)
                        .load(localUri)
                        .fitCenter()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(holder.tvDefaultIcon);
                // Clears any text the CircleTextImageView may hold, so only the image shows.
                holder.tvDefaultIcon.setText("");
            } else {
                // Uses the same modulo-12 choice as group rows but keys it by job id, so a group
                // and a contact with equal ids share an icon.
                int icon = job.getId() % 12;
                int resID = context.getResources().getIdentifier("icon_" + icon, "mipmap", context.getPackageName());
                Resources r = context.getResources();
                Uri uri = Uri
                        .parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
                                "://" + r.getResourcePackageName(resID)
                                + "/" + r.getResourceTypeName(resID) + "/"
                                + r.getResourceEntryName(resID));
                // For the same reason as on group rows: stops a pending local-avatar load from
                // replacing the bundled icon.
                Glide.clear(holder.tvDefaultIcon);
                holder.tvDefaultIcon.setImageURI(uri);
            }
            if(position != 0){
                holder.tvLine.setVisibility(View.VISIBLE);
            }
            if (position == 0) {
                holder.tvLine.setVisibility(View.GONE);
            }
            // The initial-letter view is hidden on every kind of row.
            holder.tvFristName.setVisibility(View.GONE); // 姓的首字母
            // The header block below sets tvTitle and tvLine again on every contact row, so that
            // block decides what is finally shown.
            if (position == 0) {
                holder.tvTitle.setVisibility(View.GONE);
                holder.tvLine.setVisibility(View.GONE);
            }
            // Shows the "医生" header only when the row above has no job, which marks the first
            // contact after the groups.
            boolean aboveIsGroup = groupJob1 != null && groupJob1.getJob() == null;
            // Example: with rows [group A, group B, doctor C, doctor D], C has B above it (job
            // null) and gets the title; D has C above it and gets none.
            if (aboveIsGroup) {
                holder.tvTitle.setText("医生");
                holder.tvTitle.setVisibility(View.VISIBLE);
                holder.tvLine.setVisibility(View.VISIBLE);
            }
            if (!aboveIsGroup) {
                holder.tvTitle.setVisibility(View.GONE);
                holder.tvLine.setVisibility(View.VISIBLE);
            }
            // Passes 0 for contacts. A null or empty nickname falls back to the job's name.
            CdNickname cdNickName = DaoCdNickName.getCdNickName(job.getId(), 0, myJob.getUser().getId());
            if (cdNickName != null && !"".equals(cdNickName.getNickname())) {
                holder.tvUsername.setText(cdNickName.getNickname());
                isGroup = false;
            } else {
                holder.tvUsername.setText(job.getName());
                isGroup = false;
            }
        }
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }

    /**
     * Returns the position itself, so the id follows the slot rather than the entry placed in it.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Every row kind shares this holder and layout. Holders are reused across kinds, so each bind
     * sets the visibility of the title, divider and initial views itself.
     */
    class MyView extends RecyclerView.ViewHolder {
        TextView tvUsername;
        TextView tvFristName;
        CircleTextImageView tvDefaultIcon;
        TextView tvTitle;
        TextView tvLine;

        /**
         * The ids must exist in the layout given as resourceId; a missing id leaves its field
         * null.
         */
        private MyView(View convertView) {
            super(convertView);
            tvUsername = (TextView) convertView.findViewById(R.id.adtvUsername);
            tvFristName = convertView.findViewById(R.id.tv_fristName);
            tvDefaultIcon = convertView.findViewById(R.id.tvDefaultIcon);
            tvTitle = convertView.findViewById(R.id.adtvTitle);
            tvLine = convertView.findViewById(R.id.tv_line);
        }
    }
}
