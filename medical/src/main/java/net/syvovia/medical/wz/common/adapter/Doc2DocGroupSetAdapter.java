/*
 * Builds one row of the group settings list for each GroupJob in the given list, choosing what the
 * row shows from the item's id. getView reuses a single inflated layout for every row type: it
 * first resets visibility and click state, then shows a member card, an action button, an editable
 * title and content pair, or a nickname or mute row. Every click handler forwards to a method of
 * the hosting activity (show info, remove, add, rename, exit, set nickname), and the adapter
 * itself never changes datas. The list is kept by reference, so changes the caller makes to it are
 * what the next getView call sees.
 */
package net.syvovia.medical.wz.common.adapter;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.thinkcool.circletextimageview.CircleTextImageView;

import java.util.List;

import net.syvovia.medical.wz.R;
import net.syvovia.medical.wz.activity.doctor.Doc2DocGroupSetActivity;
import net.syvovia.medical.wz.bean.GroupJob;
import net.syvovia.medical.wz.bean.Job;

/**
 * A ListView adapter for the group settings screen. Positive ids are member rows, and ids -1 to -7
 * mark fixed setting rows. The click handlers cast context, so it must be a
 * Doc2DocGroupSetActivity or the click throws ClassCastException.
 */
public class Doc2DocGroupSetAdapter extends android.widget.BaseAdapter {
    /**
     * Used to inflate rows, to resolve icon resources, and as the target that every click handler
     * casts and calls.
     */
    private Context context;
    private List<GroupJob> datas;
    /**
     * The layout inflated for every row type, so it must contain every view id that MyView looks
     * up. Otherwise findViewById returns null and the first setVisibility call on that view throws
     * NullPointerException.
     */
    private int resourceId;

    public Doc2DocGroupSetAdapter(Context context, int resourceId, List<GroupJob> datas) {
        this.context = context;
        this.datas = datas;
        this.resourceId = resourceId;
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public Object getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they do not stay with an item when the list changes.
        return position;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MyView holder;
        // A null entry skips all binding. The view is returned as last bound, or blank if it was
        // just inflated.
        final GroupJob item = (GroupJob) getItem(position);
        if (convertView == null) {
            // The holder is stored in the view's tag so that a recycled convertView can get it
            // back without looking up its views again.
            convertView = LayoutInflater.from(context).inflate(resourceId, null);
            holder = new MyView(convertView);
            convertView.setTag(holder);
        } else {
            holder = (MyView) convertView.getTag();
        }
        // Recycled views keep the visibility from their previous row, so every optional part is
        // hidden first and each row type then shows only its own parts.
        if (item != null) {
            holder.noring.setVisibility(View.GONE);
            holder.tvNoring.setVisibility(View.GONE);
            holder.nickname.setVisibility(View.GONE);
            holder.llOther.setVisibility(View.VISIBLE);
            holder.tvExit.setVisibility(View.GONE);
            holder.tvButton.setVisibility(View.GONE);
            holder.tvTitle.setVisibility(View.GONE);
            holder.tvContent.setVisibility(View.GONE);
            holder.docInfo.setVisibility(View.GONE);
            holder.ivDel.setVisibility(View.GONE);
            holder.ivDefaultIcon.setVisibility(View.GONE);
            // Setting an OnClickListener makes a view clickable, so both the listener and the
            // clickable flag are cleared. Without this, a recycled member row would still open
            // member info after being rebound as a setting row.
            holder.itemView.setOnClickListener(null);
            holder.itemView.setClickable(false);
            // A positive id means a group member. Title, branch and agency fall back to "暂无" when
            // missing.
            if (item.getId() > 0) {
                holder.docInfo.setVisibility(View.VISIBLE);
                holder.ivDel.setVisibility(View.VISIBLE);
                holder.ivDefaultIcon.setVisibility(View.VISIBLE);
                holder.tvButton.setVisibility(View.GONE);
                holder.tvTitle.setVisibility(View.GONE);
                holder.tvContent.setVisibility(View.GONE);
                // item is captured when the row is bound. When the view is recycled, getView binds
                // again and replaces this listener.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((Doc2DocGroupSetActivity) context).showInfo(item.getJob());
                    }
                });
                // A positive id assumes getJob() is non-null, because getDoctorInfo() is called on
                // it without a check.
                Job job = item.getJob();
                String title = "暂无";
                if (job.getDoctorInfo() != null && job.getDoctorInfo().getTitle() != null) {
                    title = job.getDoctorInfo().getTitle();
                }
                String branch = "暂无";
                if (job.getBranch() != null && job.getBranch().getName() != null) {
                    branch = job.getBranch().getName();
                }
                String agent = "暂无";
                if (job.getBranch() != null && job.getBranch().getAgency() != null && job.getBranch().getAgency().getName() != null) {
                    agent = job.getBranch().getAgency().getName();
                }
                // For example, a job with no doctor info and no branch shows "[暂无]" and "[暂无] 暂无".
                // A missing branch also blanks the agency, because the agency is read through the
                // branch.
                holder.tvDocTitle.setText("[" + title + "]");
                holder.tvGoodAt.setText("[" + branch + "] " + agent);

                holder.tvName.setText(job.getName());
                //头像
                int icon = job.getId() % 12;
                int resID = context.getResources().getIdentifier("icon_" + icon, "mipmap", context.getPackageName());
                Resources r = context.getResources();
                Uri uri = Uri
                        .parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
                                "://" + r.getResourcePackageName(resID)
                                + "/" + r.getResourceTypeName(resID) + "/"
                                + r.getResourceEntryName(resID));
                holder.ivDefaultIcon.setImageURI(uri);
                // Every row type except 0, unknown ids, -6 and -7 sets its own background. A
                // recycled -2 spacer would otherwise stay transparent. Rows that set no background
                // keep whatever the previous row left.
                holder.llMain.setBackgroundColor(Color.parseColor("#ffffff"));

                // The whole GroupJob is passed on, not just its job. The listener is never
                // cleared, but other row types hide ivDel, and a GONE view receives no clicks.
                holder.ivDel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((Doc2DocGroupSetActivity) context).removeGroupContact(item);
                    }
                });
            } else {
                // An id of 0, or a negative id not listed here, shows only the empty llOther with
                // every child hidden.
                switch (item.getId()) {
                    // -1 is the add-contact row, and only tvButton is shown.
                    case -1:
                        holder.tvButton.setVisibility(View.VISIBLE);
                        holder.tvButton.setText("增加联系人");
                        holder.llMain.setBackgroundColor(Color.parseColor("#ffffff"));
                        // The tvButton listener is set only in this case. Other rows hide
                        // tvButton, so a leftover listener cannot fire.
                        holder.tvButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ((Doc2DocGroupSetActivity) context).add();
                            }
                        });
                        break;
                    case -2:
                        // -2 is a spacer row. Its transparent background and hidden children leave
                        // only a gap.
                        holder.llMain.setBackgroundColor(Color.parseColor("#00000000"));
                        break;
                    case -3:
                        // -3 and -4 share the title and content pair. Tapping either text runs the
                        // same update, so the whole pair acts as one control.
                        holder.tvTitle.setVisibility(View.VISIBLE);
                        holder.tvContent.setVisibility(View.VISIBLE);
                        holder.tvTitle.setText("群名");
                        // -3 requires getGroup() to be non-null, otherwise getName() fails.
                        holder.tvContent.setText(item.getGroup().getName());
                        holder.llMain.setBackgroundColor(Color.parseColor("#ffffff"));
                        holder.tvTitle.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ((Doc2DocGroupSetActivity) context).updateGroupName();
                            }
                        });
                        holder.tvContent.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ((Doc2DocGroupSetActivity) context).updateGroupName();
                            }
                        });
                        break;
                    case -4:
                        holder.tvTitle.setVisibility(View.VISIBLE);
                        holder.tvContent.setVisibility(View.VISIBLE);
                        holder.tvTitle.setText("昵称");
                        // -4 shows the GroupJob's own name field, not the group name that -3
                        // shows.
                        holder.tvContent.setText(item.getName());
                        holder.llMain.setBackgroundColor(Color.parseColor("#ffffff"));
                        holder.tvTitle.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ((Doc2DocGroupSetActivity) context).updateMyName();
                            }
                        });
                        holder.tvContent.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ((Doc2DocGroupSetActivity) context).updateMyName();
                            }
                        });
                        break;
                    case -5:
                        // -5 shows only the exit text. Its handler calls exit() on the activity
                        // directly, with no confirmation in this adapter.
                        holder.tvExit.setVisibility(View.VISIBLE);
                        holder.tvExit.setText("退出群聊并删除记录");
                        holder.llMain.setBackgroundColor(Color.parseColor("#ffffff"));
                        holder.tvExit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ((Doc2DocGroupSetActivity) context).exit();
                            }
                        });
                        break;
                    case -6:
                        // -6 and -7 hide llOther completely and show only their own views.
                        holder.llOther.setVisibility(View.GONE);
                        // The nickname view is shown only for -6, and its listener is set only
                        // here.
                        holder.nickname.setVisibility(View.VISIBLE);
                        holder.nickname.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ((Doc2DocGroupSetActivity) context).setNickname();
                            }
                        });
                        break;
                    // -7 gets no listener, and its switch is never set or read here. A recycled
                    // switch therefore keeps whatever checked state it last had.
                    case -7:
                        holder.llOther.setVisibility(View.GONE);
                        holder.noring.setVisibility(View.VISIBLE);
                        holder.tvNoring.setVisibility(View.VISIBLE);
                        break;
                }
            }
        }
        // The same convertView is returned whether it was inflated here or recycled, and its tag
        // still holds the holder.
        return convertView;
    }

    /**
     * Used only as a holder kept in the view tag. RecyclerView never manages it.
     */
    private class MyView extends RecyclerView.ViewHolder {
        /**
         * Its background is recolored for each row type, white or transparent, and that recoloring
         * is how spacer rows look empty.
         */
        LinearLayout llMain;
        //docInfo
        CircleTextImageView ivDefaultIcon; //医生的默认头像
        CircleTextImageView ivDel;  /* 增加&删除左侧的按钮 */
        //增加联系人
        TextView tvButton;
        //退出
        TextView tvExit;
        //群名、昵称
        TextView tvTitle;
        TextView tvContent;
        //设置昵称
        TextView nickname;
        //信息免打扰
        TextView tvNoring;
        /**
         * The adapter only shows or hides this switch. Its checked state is left to whoever reads
         * it outside getView.
         */
        Switch noring;

        //只有name
        TextView tvName;
        //除name
        LinearLayout llOther;
        TextView tvDocTitle;   //医生职称
        TextView tvGoodAt;  //医生擅长
        LinearLayout docInfo; //整体

        /**
         * Views are looked up once per inflated row. Recycled rows get this holder back from the
         * tag instead of searching again.
         */
        private MyView(View view) {
            super(view);
            llMain = view.findViewById(R.id.ll_main);
            llOther = view.findViewById(R.id.ll_other);
            ivDefaultIcon = view.findViewById(R.id.ivDefaultIcon);
            ivDel = view.findViewById(R.id.st_add_or_del);
            tvButton = view.findViewById(R.id.tv_button);
            tvExit = view.findViewById(R.id.tv_exit);
            tvTitle = view.findViewById(R.id.tv_title);
            tvContent = view.findViewById(R.id.tv_content);
            nickname = view.findViewById(R.id.tv_set_nickname);
            tvNoring = view.findViewById(R.id.tv_noring);
            noring = view.findViewById(R.id.noring);
            tvName = view.findViewById(R.id.adtvusername);
            tvDocTitle = view.findViewById(R.id.tv_doc_title);
            tvGoodAt = view.findViewById(R.id.tv_goodat);
            docInfo = view.findViewById(R.id.ll_doc_info);
        }
    }
}
