/*
 * Feeds a RecyclerView list of conversation rows built from Msg objects, each row showing a name,
 * one or two avatars, a preview of the message content, a time and a new-or-old marker. The
 * message list, row layout id, the adapter's own Job and a count of leading new rows are fixed at
 * construction, while the click listener is added later through setMonItemClickListener.
 * onCreateViewHolder inflates the row layout and MyViewHolder caches its views once;
 * onBindViewHolder then fills them on every bind. Avatars come from local files that pass
 * FileUtil.isIconSizeCorrect, or else from a mipmap icon picked from a job id. The preview text is
 * built from the attachment flag, the group flag, the sender and the send status.
 */
package net.syvovia.medical.wz.common.adapter;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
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
import net.syvovia.medical.wz.bean.Msg;
import net.syvovia.medical.wz.bean.coredata.CdInfo;
import net.syvovia.medical.wz.common.FileUtil;
import net.syvovia.medical.wz.common.dao.DaoCdInfo;
import net.syvovia.medical.wz.common.myInterface.OnItemClickListener;
import net.syvovia.medical.wz.common.util.Common;
import net.syvovia.medical.wz.common.util.EmojiUtils;

public class OldMessageFragmentAdapter extends RecyclerView.Adapter<OldMessageFragmentAdapter.MyViewHolder> {
    /**
     * One Msg per position; the constructor keeps the caller's list itself, so getItemCount and
     * binding read whatever that list holds at the time.
     */
    private List<Msg> datas;
    private Context context;
    /**
     * Layout inflated for every row; it must contain the seven view ids looked up in MyViewHolder.
     */
    private int resourceId;
    /**
     * The adapter's own job: its user icon fills the first group avatar, its folder name locates
     * icon files, and its id is compared with sender ids to spot own messages in group previews.
     */
    private Job job;
    /**
     * Rows at positions below this count get the new-message marker; with 3, positions 0, 1 and 2
     * do, and with 0 no row does.
     */
    private int newMessagesCount;
    /**
     * Stays null until setMonItemClickListener is called; onBindViewHolder attaches a click
     * handler only when it is set.
     */
    private OnItemClickListener mOnItemClickListener;

    public OldMessageFragmentAdapter(Context context, int resourceId, List<Msg> datas, Job job, int newMessagesCount) {
        this.context = context;
        this.resourceId = resourceId;
        this.datas = datas;
        this.job = job;
        this.newMessagesCount = newMessagesCount;
    }

    /**
     * Only rows bound after this call get a handler; rows already on screen have none until they
     * are bound again.
     */
    public void setMonItemClickListener(OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false applies the parent's layout params to the row
        // root while leaving the attaching to RecyclerView.
        View view = LayoutInflater.from(context).inflate(resourceId, parent, false);
        return new MyViewHolder(view);
    }

    @SuppressLint({"SimpleDateFormat", "SetTextI18n"})
    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, int position) {
        // A null entry skips all binding, so the row's views keep whatever a previous binding put
        // there.
        Msg msg = datas.get(position);
        if (msg != null) {
            if (mOnItemClickListener != null) {
                // A new handler is set on every bind, replacing the one a recycled row carried.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read when the click happens rather than captured at bind
                        // time, so it follows the row if items have moved since.
                        int pos = holder.getLayoutPosition();
                        mOnItemClickListener.onItemClick(holder.itemView, pos);
                    }
                });
            }
            String name = null;
            // Shadows the job field: here job is the message's received job when that has a name,
            // otherwise its sending job, while this.job stays the adapter's own.
            Job job = null;
            if (msg.getJobReceived() != null && msg.getJobReceived().getName() != null) {
                job = msg.getJobReceived();
            } else {
                job = msg.getJobSend();
            }
            // With neither job present no avatar is set and name stays null, which clears the
            // username text below.
            if (job != null) {
                //判断是否群聊
                if (msg.isGroupMsg()) {
                    // Group rows show avatars 2 and 3 and hide the single one; setting all three
                    // each time stops a recycled row from keeping the other layout.
                    holder.tvDefaultIcon2.setVisibility(CircleTextImageView.VISIBLE);
                    holder.tvDefaultIcon3.setVisibility(CircleTextImageView.VISIBLE);
                    holder.tvDefaultIcon.setVisibility(CircleTextImageView.GONE);
                    name = msg.getGroup().getName();
                    String iconInfo = null;
                    // The first group avatar comes from the user icon info of the adapter's own
                    // job, not from the group or the message.
                    if (this.job.getUser() != null) {
                        iconInfo = this.job.getUser().getIconInfo();
                    }
                    // 判断本地是否有文件，如果没有则显示默认的头像
                    Boolean isHaveFile = false;
                    if (iconInfo != null) {
                        // 判断数据库中的大小和本地文件的大小是否一致 FileUtil.isIconSizeCorrect
                        isHaveFile = FileUtil.isIconSizeCorrect(this.job, context, iconInfo);
                    }
                    if (isHaveFile) {
                        // The file name is the last path segment of the second slash-separated
                        // part of the icon info, under the job's folder and an icon subfolder of
                        // the app files dir; info "a/b.png" gives folder + "/icon/b.png".
                        String avatar2Path = FileUtil.getFolderName(this.job) + "/icon/" + Uri.parse(iconInfo.split("/")[1]).getLastPathSegment();
                        File avatar2File = new File(context.getFilesDir(), avatar2Path);
                        // Clipping to the outline makes the loaded image follow the shape of the
                        // circular view.
                        holder.tvDefaultIcon2.setClipToOutline(true);
                        Glide.with(context).load(Uri.fromFile(avatar2File)).fitCenter().diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.tvDefaultIcon2);
                    }
                    if (!isHaveFile) {
                        String resourceUri = null;
                        // The fallback is the mipmap named icon_ plus the id modulo 12, so an id
                        // of 27 gives icon_3.
                        int index = this.job.getId() % 12;
                        int drawableResId = context.getResources().getIdentifier("icon_" + index, "mipmap", context.getPackageName());
                        Resources resources = context.getResources();
                        // An android.resource URI is built from the package, type and entry names
                        // of the resolved id, so the drawable can be loaded by URI.
                        resourceUri = ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                                + resources.getResourcePackageName(drawableResId) + '/'
                                + resources.getResourceTypeName(drawableResId) + '/'
                                + resources.getResourceEntryName(drawableResId);
                        // This fallback uses setImageURI directly, while the other two fallbacks
                        // load through Glide.
                        holder.tvDefaultIcon2.setImageURI(Uri.parse(resourceUri));
                    }

                    // 获取群内成员信息
                    CdInfo cdInfo = DaoCdInfo.getCdInfo(0, job.getId());
                    String avatar2InfoJson = null;
                    if (cdInfo != null) {
                        avatar2InfoJson = cdInfo.getJsonString();
                    }
                    // 判断本地是否有文件，如果没有则显示默认的头像
                    Boolean isHaveFile2 = false;
                    if (avatar2InfoJson != null) {
                        // 判断数据库中的大小和本地文件的大小是否一致 FileUtil.isIconSizeCorrect
                        isHaveFile2 = FileUtil.isIconSizeCorrect(this.job, context, avatar2InfoJson);
                    }
                    if (isHaveFile2) {
                        String avatar2Path = FileUtil.getFolderName(this.job) + "/icon/" + Uri.parse(avatar2InfoJson.split("/")[1]).getLastPathSegment();
                        File avatar2File = new File(context.getFilesDir(), avatar2Path);
                        holder.tvDefaultIcon3.setClipToOutline(true);
                        Glide.with(context).load(Uri.fromFile(avatar2File)).fitCenter().diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.tvDefaultIcon3);
                    }
                    if (!isHaveFile2) {
                        String resourceUri = null;
                        // Unlike the first group fallback, the index here comes from the message
                        // job's id.
                        int index = job.getId() % 12;
                        int drawableResId = context.getResources().getIdentifier("icon_" + index, "mipmap", context.getPackageName());
                        Resources resources = context.getResources();
                        resourceUri = ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                                + resources.getResourcePackageName(drawableResId) + '/'
                                + resources.getResourceTypeName(drawableResId) + '/'
                                + resources.getResourceEntryName(drawableResId);
                        Glide.with(context).load(Uri.parse(resourceUri)).into(holder.tvDefaultIcon3);
                    }
                }

                // Single-chat rows show one avatar for the message job and take its name; the
                // lookup, file check and fallback follow the same steps as the second group
                // avatar.
                if (!msg.isGroupMsg()) {
                    holder.tvDefaultIcon2.setVisibility(CircleTextImageView.GONE);
                    holder.tvDefaultIcon3.setVisibility(CircleTextImageView.GONE);
                    holder.tvDefaultIcon.setVisibility(CircleTextImageView.VISIBLE);
                    name = job.getName();
                    // 获取成员信息
                    CdInfo cdInfo = DaoCdInfo.getCdInfo(0, job.getId());
                    String avatar2InfoJson = null;
                    if (cdInfo != null) {
                        avatar2InfoJson = cdInfo.getJsonString();
                    }
                    // 判断本地是否有文件，如果没有则显示默认的头像
                    Boolean isHaveFile = false;
                    if (avatar2InfoJson != null) {
                        // 判断数据库中的大小和本地文件的大小是否一致 FileUtil.isIconSizeCorrect
                        isHaveFile = FileUtil.isIconSizeCorrect(this.job, context, avatar2InfoJson);
                    }
                    if (isHaveFile) {
                        String avatar2Path = FileUtil.getFolderName(this.job) + "/icon/" + Uri.parse(avatar2InfoJson.split("/")[1]).getLastPathSegment();
                        File avatar2File = new File(context.getFilesDir(), avatar2Path);
                        holder.tvDefaultIcon.setClipToOutline(true);
                        Glide.with(context).load(Uri.fromFile(avatar2File)).fitCenter().diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.tvDefaultIcon);
                    }
                    if (!isHaveFile) {
                        String resourceUri = null;
                        int index = job.getId() % 12;
                        int drawableResId = context.getResources().getIdentifier("icon_" + index, "mipmap", context.getPackageName());
                        Resources resources = context.getResources();
                        resourceUri = ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                                + resources.getResourcePackageName(drawableResId) + '/'
                                + resources.getResourceTypeName(drawableResId) + '/'
                                + resources.getResourceEntryName(drawableResId);
                        Glide.with(context).load(Uri.parse(resourceUri)).into(holder.tvDefaultIcon);
                    }
                }
            }
            // The title is the group name for group rows and the job name otherwise.
            holder.tvContactUsername.setText(name);
            // The marker is picked on every bind, so a recycled row never keeps the wrong icon.
            if (newMessagesCount != 0 && position < newMessagesCount) {
                holder.tvNewMessage.setImageResource(R.drawable.ic_message_new);
            } else {
                holder.tvNewMessage.setImageResource(R.drawable.ic_message_old);
            }
            // First pass at the preview: attachment flag 1 means the content holds a file path
            // whose extension picks the label, image by default.
            if (msg.getAttachment() == 1) {
                String fileType = "图片";
                // The extension is the text after the last dot, so "v/clip.mp4" gives "mp4" and
                // the video label; with no dot lastIndexOf returns -1, the whole content is
                // compared, and the image label stays.
                String msgText = msg.getContent().substring(msg.getContent().lastIndexOf(".") + 1);
                switch (msgText) {
                    case "wav":
                        fileType = "语音";
                        break;
                    case "mp4":
                        fileType = "视频";
                        break;
                }
                // Group chat 0 shows the bare label; otherwise the sender's name is prefixed, or a
                // fixed label when the sender has no name.
                if (msg.getGroupChat() == 0) {
                    holder.tvContent.setText("[" + fileType + "]");
                } else {
                    if (msg.getJobSend().getName() != null) {
                        holder.tvContent.setText(msg.getJobSend().getName() + ":[" + fileType + "]");
                    } else {
                        holder.tvContent.setText("企业云:[" + fileType + "]");
                    }
                }
            } else {
                if (msg.getGroupChat() == 0) {
                    // Content is trimmed and passed through EmojiUtils.getSmiledText, and the
                    // returned text is what the view shows.
                    holder.tvContent.setText(EmojiUtils.getSmiledText(context, msg.getContent().trim()));
                } else {

                    if (msg.getJobSend().getName() != null) {
                        holder.tvContent.setText(msg.getJobSend().getName() + ":");
                        holder.tvContent.append(EmojiUtils.getSmiledText(context, msg.getContent().trim()));
                    } else {
                        holder.tvContent.setText("企业云:");
                        holder.tvContent.append(EmojiUtils.getSmiledText(context, msg.getContent().trim()));
                    }
                }
            }
            // Common.getIntellTime formats the time; the empty string clears an old time from a
            // recycled row.
            if (msg.getTime() != null) {
                holder.tvTime.setText(Common.getIntellTime(msg.getTime()));
            } else {
                holder.tvTime.setText("");
            }

            // A send status above 1 replaces the preview set above with a red status tag followed
            // by the content: 2 and 4 show the sending tag, 3 the failure tag and 5 the draft tag,
            // while any other value keeps the earlier preview.
            if (msg.getReceived() > 1) {
                if (msg.getAttachment() == 0) {
                    switch (msg.getReceived()) {
                        case 2:
                            // Html.fromHtml turns the font tag into coloured text, and append adds
                            // the emoji-processed content after it.
                            holder.tvContent.setText(Html.fromHtml("<font color='#FF0000'>" + "[正在发送]" + "</font> "));
                            holder.tvContent.append(EmojiUtils.getSmiledText(context, msg.getContent().trim()));
                            break;
                        case 3:
                            holder.tvContent.setText(Html.fromHtml("<font color='#FF0000'>" + "[发送失败]" + "</font> "));
                            holder.tvContent.append(EmojiUtils.getSmiledText(context, msg.getContent().trim()));
                            break;
                        case 4:
                            holder.tvContent.setText(Html.fromHtml("<font color='#FF0000'>" + "[正在发送]" + "</font> "));
                            holder.tvContent.append(EmojiUtils.getSmiledText(context, msg.getContent().trim()));
                            break;
                        case 5:
                            holder.tvContent.setText(Html.fromHtml("<font color='#FF0000'>" + "[草稿]" + "</font> "));
                            holder.tvContent.append(EmojiUtils.getSmiledText(context, msg.getContent().trim()));
                            break;
                    }
                } else {
                    // For attachments the status tag is followed by the file-type label instead of
                    // the content, except for drafts, where the content itself follows.
                    String fileType = "图片";
                    String msgText = msg.getContent().substring(msg.getContent().lastIndexOf(".") + 1);
                    switch (msgText) {
                        case "wav":
                            fileType = "语音";
                            break;
                        case "mp4":
                            fileType = "视频";
                            break;
                    }
                    switch (msg.getReceived()) {
                        case 2:
                            holder.tvContent.setText(Html.fromHtml("<font color='#FF0000'>" + "[正在发送]" + "</font> " + "[" + fileType + "]"));
                            break;
                        case 3:
                            holder.tvContent.setText(Html.fromHtml("<font color='#FF0000'>" + "[发送失败]" + "</font> " + "[" + fileType + "]"));
                            break;
                        case 4:
                            holder.tvContent.setText(Html.fromHtml("<font color='#FF0000'>" + "[正在发送]" + "</font> " + "[" + fileType + "]"));
                            break;
                        case 5:
                            holder.tvContent.setText(Html.fromHtml("<font color='#FF0000'>" + "[草稿]" + "</font> "));
                            holder.tvContent.append(EmojiUtils.getSmiledText(context, msg.getContent().trim()));
                            break;
                    }
                }
            } else {
                // Status 0 or 1 rebuilds the preview again, this time dropping the sender prefix
                // in group chats when the sender is the adapter's own job.
                if (msg.getAttachment() == 1) {
                    String fileType = "图片";
                    String msgText = msg.getContent().substring(msg.getContent().lastIndexOf(".") + 1);
                    switch (msgText) {
                        case "wav":
                            fileType = "语音";
                            break;
                        case "mp4":
                            fileType = "视频";
                            break;
                    }
                    // Same extension rule as the first pass; a non-group message shows only the
                    // label.
                    if (msg.getGroupChat() == 0) {
                        holder.tvContent.setText("[" + fileType + "]");
                    } else {
                        if (msg.getJobSend().getId() == this.job.getId()) {// id相同的话，就说明是自己发的图片、视频、录音
                            holder.tvContent.setText("[" + fileType + "]");
                        } else {
                            if (msg.getJobSend().getName() != null) {
                                holder.tvContent.setText(msg.getJobSend().getName() + ":[" + fileType + "]");
                            } else {
                                holder.tvContent.setText("企业云:[" + fileType + "]");
                            }
                        }
                    }
                } else {
                    if (msg.getGroupChat() == 0) {
                        holder.tvContent.setText(EmojiUtils.getSmiledText(context, msg.getContent().trim()));
                    } else {
                        // Own text messages in a group get no name prefix; others get the sender
                        // name or the fixed label, then the emoji-processed content.
                        if (msg.getJobSend().getId() == this.job.getId()) {// id相同的话,就说明是自己发的文字信息
                            holder.tvContent.setText(EmojiUtils.getSmiledText(context, msg.getContent().trim()));
                        } else {
                            if (msg.getJobSend().getName() != null) {
                                holder.tvContent.setText(msg.getJobSend().getName() + ":");
                                holder.tvContent.append(EmojiUtils.getSmiledText(context, msg.getContent().trim()));
                            } else {
                                holder.tvContent.setText("企业云:");
                                holder.tvContent.append(EmojiUtils.getSmiledText(context, msg.getContent().trim()));
                            }
                        }
                    }

                }
                // Only set when present; the null case was already cleared in the first pass.
                if (msg.getTime() != null) {
                    holder.tvTime.setText(Common.getIntellTime(msg.getTime()));
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // The count is read from the list on each call, so the list must be non-null from
        // construction on.
        return datas.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so it names a slot in the list rather than a particular
        // message.
        return position;
    }


    /**
     * Holds one row's views, found once per inflated row so each bind can reuse them without
     * searching the view tree.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView tvContactUsername;
        private TextView tvContent;
        private TextView tvTime;
        /**
         * tvDefaultIcon is the single-chat avatar, while tvDefaultIcon2 and tvDefaultIcon3 are the
         * two group avatars; onBindViewHolder switches their visibility.
         */
        private CircleTextImageView tvDefaultIcon;
        private CircleTextImageView tvDefaultIcon2;
        private CircleTextImageView tvDefaultIcon3;
        private ImageView tvNewMessage;

        MyViewHolder(View itemView) {
            super(itemView);
            tvContactUsername = itemView.findViewById(R.id.tvUsername);
            tvContent = itemView.findViewById(R.id.tvContent);
            tvTime = itemView.findViewById(R.id.tvTime);
            tvDefaultIcon = itemView.findViewById(R.id.tvDefaultIcon);
            tvDefaultIcon2 = itemView.findViewById(R.id.tvDefaultIcon2);
            tvDefaultIcon3 = itemView.findViewById(R.id.tvDefaultIcon3);
            // Shows the new or old message drawable picked by position against newMessagesCount.
            tvNewMessage = itemView.findViewById(R.id.tvIsNewMessage);
        }
    }
}
