/*
 * Backs a list view with one row per GroupJob entry, inflating a view only when none is handed
 * back for reuse and keeping its child lookups in a MyView stored as the view's tag. Each bind
 * first resets every optional part, then either fills one settings row with a label and value or
 * fills a member's name, bracketed title, department, agency and a default icon chosen from the
 * job id. The adapter does no edits itself: taps are forwarded to methods of the owning activity,
 * which changes the data. The list passed in is stored as is, so the caller's later changes to it
 * are what the next getCount and getView calls read.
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
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.thinkcool.circletextimageview.CircleTextImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import net.syvovia.medical.wz.R;
import net.syvovia.medical.wz.activity.doctor.DocConsulationSetActivity;
import net.syvovia.medical.wz.bean.GroupJob;
import net.syvovia.medical.wz.bean.Job;

/**
 * Shows the settings rows and member doctor rows of one consultation group. The GroupJob id picks
 * the row kind: 0 and below is a fixed settings row, and above 0 is a member. Every click handler
 * casts the context to DocConsulationSetActivity, so the adapter must be built with that activity.
 */
public class DocConsulationSetAdapter extends BaseAdapter {
    /**
     * Serves row inflation and icon resource lookups, and is also the object the click handlers
     * cast to reach the activity.
     */
    private Context context;
    /**
     * One layout serves every row kind, so it must contain all the ids MyView looks up; getView
     * touches each of them on every bind.
     */
    private int resourceId;
    /**
     * Read directly by getCount and getItem with no copy, so its size and order decide the rows.
     */
    private List<GroupJob> datas;

    public DocConsulationSetAdapter(Context context, int resourceId, List<GroupJob> datas) {
        this.context = context;
        this.datas = datas;
        this.resourceId = resourceId;
    }

    /**
     * Holds every child of the shared layout, found once when a row is inflated and then reached
     * through the view's tag. It extends RecyclerView.ViewHolder, which supplies the itemView
     * field used in getView, though this adapter is a BaseAdapter and no RecyclerView takes part
     * in its reuse.
     */
    private class MyView extends RecyclerView.ViewHolder {
        /**
         * llMain takes each row's background colour, docInfo wraps the member details, and llOther
         * is hidden for the nickname and switch rows.
         */
        private LinearLayout llMain, docInfo, llOther;
        private Switch noring;
        private TextView tvButton, tvExit, tvTitle, tvContent, nickname, tvNoring, tvName, tvDocTitle, tvGoodAt;
        /**
         * Shown only on member rows, where its click removes that member from the group.
         */
        private CircleTextImageView ivDel;
        private CircleTextImageView ivDefaultIcon;

        /**
         * An id missing from the layout leaves its field null, and the first setVisibility call on
         * it in getView then throws.
         */
        private MyView(View itemView) {
            super(itemView);
            llMain = (LinearLayout) itemView.findViewById(R.id.ll_main);
            llOther = (LinearLayout) itemView.findViewById(R.id.ll_other);
            ivDefaultIcon = (CircleTextImageView) itemView.findViewById(R.id.ivDefaultIcon);
            ivDel = (CircleTextImageView) itemView.findViewById(R.id.st_add_or_del);
            tvButton = (TextView) itemView.findViewById(R.id.tv_button);
            tvExit = (TextView) itemView.findViewById(R.id.tv_exit);
            tvTitle = (TextView) itemView.findViewById(R.id.tv_title);
            tvContent = (TextView) itemView.findViewById(R.id.tv_content);
            nickname = (TextView) itemView.findViewById(R.id.tv_set_nickname);
            tvNoring = (TextView) itemView.findViewById(R.id.tv_noring);
            noring = (Switch) itemView.findViewById(R.id.noring);
            tvName = (TextView) itemView.findViewById(R.id.adtvusername);
            tvDocTitle = (TextView) itemView.findViewById(R.id.tv_doc_title);
            tvGoodAt = (TextView) itemView.findViewById(R.id.tv_goodat);
            docInfo = (LinearLayout) itemView.findViewById(R.id.ll_doc_info);
        }
    }

    @Override
    public int getCount() {
        // An empty list gives no rows; a null list throws here.
        return datas.size();
    }

    @Override
    public Object getItem(int i) {
        // Throws for a position outside the list, so getView depends on being asked only for
        // positions below getCount.
        return datas.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so an id does not stay with its row when the list
        // changes.
        return i;
    }

    /**
     * Lint warnings about literal and concatenated text are suppressed for the whole method,
     * covering the fixed labels and the bracketed strings built for member rows.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        MyView holder;
        // A null entry is returned without binding any of its parts.
        final GroupJob groupJob = (GroupJob) getItem(i);
        // A null view means nothing can be reused, so the row is inflated and its holder is stored
        // as the tag for later binds.
        if (view == null) {
            // Passing null as the parent means the root layout parameters in the layout file are
            // not applied to the row.
            view = LayoutInflater.from(context).inflate(resourceId, null);
            holder = new MyView(view);
            view.setTag(holder);
        } else {
            // The tag was set when this view was first inflated above, so it holds the holder for
            // the same layout.
            holder = (MyView) view.getTag();
        }
        if (groupJob != null) {
            // A recycled view keeps whatever the last row showed. So every optional part is hidden
            // first, and llOther is shown again because rows -6 and -7 hide it. Each case below
            // then reveals only its own parts.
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
            // Member rows set a listener on the whole row, so without clearing it a settings row
            // reusing that view would still open a member's info.
            holder.itemView.setOnClickListener(null);
            // Setting a null listener does not make a view unclickable again, so clickability is
            // switched off on its own.
            holder.itemView.setClickable(false);
            // Assigned in the rows where the title and the content both open the same action, so
            // one instance serves both views.
            View.OnClickListener listener;
            // Ids -1 to -10 each select one fixed row kind. An id of 0, or a negative id with no
            // case, leaves only the empty llOther area showing.
            if (groupJob.getId() <= 0) {
                switch (groupJob.getId()) {
                    case -1:
                        holder.tvButton.setVisibility(View.VISIBLE);
                        // Only the button carries the click here, so a tap elsewhere on this row
                        // does nothing.
                        holder.tvButton.setText("增加会诊医生");
                        // Each shown row sets its background because a reused view may still carry
                        // the transparent colour of a gap row.
                        holder.llMain.setBackgroundColor(Color.parseColor("#ffffff"));
                        holder.tvButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ((DocConsulationSetActivity)context).add();
                            }
                        });
                        break;
                    case -2:
                        // This row alone gets a transparent background, so it reads as a gap
                        // between the white rows.
                        holder.llMain.setBackgroundColor(Color.parseColor("#00000000"));
                        break;
                    case -3:
                        holder.tvTitle.setVisibility(View.VISIBLE);
                        holder.tvContent.setVisibility(View.VISIBLE);
                        holder.tvTitle.setText("会诊名称");
                        // The group must be non-null for this row, because getName is called on it
                        // directly.
                        holder.tvContent.setText(groupJob.getGroup().getName());
                        holder.llMain.setBackgroundColor(Color.parseColor("#ffffff"));
                        listener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ((DocConsulationSetActivity)context).updateGroupName();
                            }
                        };
                        // Tapping either the label or the current name opens the group-name
                        // action.
                        holder.tvTitle.setOnClickListener(listener);
                        holder.tvContent.setOnClickListener(listener);
                        break;
                    case -4:
                        holder.tvTitle.setVisibility(View.VISIBLE);
                        holder.tvContent.setVisibility(View.VISIBLE);
                        holder.tvTitle.setText("我在会诊中的昵称");
                        // The value shown is the entry's own name, not anything read from its
                        // group.
                        holder.tvContent.setText(groupJob.getName());
                        holder.llMain.setBackgroundColor(Color.parseColor("#ffffff"));
                        listener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ((DocConsulationSetActivity)context).updateMyName();
                            }
                        };
                        holder.tvTitle.setOnClickListener(listener);
                        holder.tvContent.setOnClickListener(listener);
                        break;
                    case -5:
                        holder.tvExit.setVisibility(View.VISIBLE);
                        holder.tvExit.setText("退出群聊并删除记录");
                        holder.llMain.setBackgroundColor(Color.parseColor("#ffffff"));
                        // This text view is the only place in the adapter that reaches the
                        // activity's exit method.
                        holder.tvExit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ((DocConsulationSetActivity)context).exit();
                            }
                        });
                        break;
                    case -6:
                        // This row is the nickname view alone, with none of the title, content,
                        // button or member parts.
                        holder.llOther.setVisibility(View.GONE);
                        holder.llMain.setBackgroundColor(Color.parseColor("#ffffff"));
                        holder.nickname.setVisibility(View.VISIBLE);
                        holder.nickname.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ((DocConsulationSetActivity)context).setNickname();
                            }
                        });
                        break;
                    case -7:
                        holder.llOther.setVisibility(View.GONE);
                        holder.llMain.setBackgroundColor(Color.parseColor("#ffffff"));
                        holder.noring.setVisibility(View.VISIBLE);
                        holder.tvNoring.setVisibility(View.VISIBLE);
                        break;
                    case -8:
                        holder.tvTitle.setVisibility(View.VISIBLE);
                        holder.tvContent.setVisibility(View.VISIBLE);
                        holder.tvTitle.setText("预计会诊时间");
                        // The time is formatted only when one is set, as year-month-day followed
                        // by 24-hour hours:minutes.
                        holder.tvContent.setText("");
                        Date preTime = groupJob.getPredicateTime();
                        if (preTime != null) {
                            // A new formatter is made on each bind, using the device's default
                            // time zone; HH counts hours 0 to 23, so a time of 2:07 in the
                            // afternoon appears as 14:07 after the date.
                            @SuppressLint("SimpleDateFormat") SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                            String dataStr = simpleDateFormat.format(preTime);
                            holder.tvContent.setText(dataStr);
                        }
                        holder.llMain.setBackgroundColor(Color.parseColor("#ffffff"));
                        // Either label calls the activity's showDialog, which handles the change
                        // of time.
                        listener =  new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ((DocConsulationSetActivity)context).showDialog();
                            }
                        };
                        holder.tvTitle.setOnClickListener(listener);
                        holder.tvContent.setOnClickListener(listener);
                        break;
                    case -9:
                        holder.tvTitle.setVisibility(View.VISIBLE);
                        holder.tvContent.setVisibility(View.VISIBLE);
                        holder.tvTitle.setText("病例");
                        holder.tvContent.setText(groupJob.getName());
                        holder.llMain.setBackgroundColor(Color.parseColor("#ffffff"));
                        listener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ((DocConsulationSetActivity)context).updateMyName();
                            }
                        };
                        holder.tvTitle.setOnClickListener(listener);
                        holder.tvContent.setOnClickListener(listener);
                        break;
                    case -10:
                        holder.tvTitle.setVisibility(View.VISIBLE);
                        holder.tvContent.setVisibility(View.VISIBLE);
                        holder.tvTitle.setText("会诊结果");
                        holder.tvContent.setText(groupJob.getName());
                        holder.llMain.setBackgroundColor(Color.parseColor("#ffffff"));
                        listener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ((DocConsulationSetActivity)context).updateMyName();
                            }
                        };
                        holder.tvTitle.setOnClickListener(listener);
                        holder.tvContent.setOnClickListener(listener);
                        break;
                }
            } else {
                // For a member row, a tap anywhere on the row shows that member's job, and only
                // the delete icon removes the member.
                holder.docInfo.setVisibility(View.VISIBLE);
                holder.ivDel.setVisibility(View.VISIBLE);
                holder.ivDefaultIcon.setVisibility(View.VISIBLE);
                holder.tvButton.setVisibility(View.GONE);
                holder.tvTitle.setVisibility(View.GONE);
                holder.tvContent.setVisibility(View.GONE);
                // groupJob is final so each listener keeps the entry it was made for; every bind
                // sets a new one, so a reused view opens the entry bound last.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((DocConsulationSetActivity)context).showInfo(groupJob.getJob());
                    }
                });

                String depName, title, othInfo;
                Job job = groupJob.getJob();
                // Each missing link in the job's doctor-info or branch-to-agency chain falls back
                // to the placeholder text instead of throwing. The job itself must be non-null
                // here.
                if (job.getDoctorInfo() == null || job.getDoctorInfo().getTitle() == null)
                    title = "暂无";
                else
                    title = job.getDoctorInfo().getTitle();
                if (job.getBranch() == null || job.getBranch().getName() == null)
                    depName = "暂无";
                else
                    depName = job.getBranch().getName();
                if (job.getBranch() == null || job.getBranch().getAgency() == null || job.getBranch().getAgency().getName() == null)
                    othInfo = "暂无";
                else
                    othInfo = job.getBranch().getAgency().getName();

                // For example, title A, department B and agency C give "[A]" and "[B] C"; with no
                // branch the second line becomes "[暂无] 暂无".
                holder.tvDocTitle.setText("[" + title + "]");
                holder.tvGoodAt.setText("[" + depName + "] " + othInfo);
                // The name is set as it comes, with no placeholder, unlike the three fields above.
                holder.tvName.setText(job.getName());

                Uri uri;
                // The remainder spreads ids over icon_0 to icon_11. For example, job id 25 gives
                // icon_1 and id 36 gives icon_0. getIdentifier returns 0 when no such mipmap
                // exists, and the name lookups below then throw, so all twelve icons must exist.
                int num = job.getId() % 12;
                int imgId = context.getResources().getIdentifier("icon_" + num, "mipmap", context.getPackageName());
                Resources r = context.getResources();
                uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + r.getResourcePackageName(imgId)
                        + "/" + r.getResourceTypeName(imgId) + "/" + r.getResourceEntryName(imgId));
                holder.ivDefaultIcon.setImageURI(uri);
                holder.llMain.setBackgroundColor(Color.parseColor("#ffffff"));
                // The whole entry, not only its job, is handed to the activity for removal.
                holder.ivDel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((DocConsulationSetActivity) context).removeGroupContact(groupJob);
                    }
                });
            }
        }
        // The returned view is either the one passed in or the one just inflated, and the list may
        // pass it back later for reuse.
        return view;
    }
}
