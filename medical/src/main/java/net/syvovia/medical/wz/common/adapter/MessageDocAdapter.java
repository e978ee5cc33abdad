/*
 * Turns a list of Msg records into conversation rows in a RecyclerView, each showing the other
 * party's avatar, name, a content preview, a time and a new/old marker. onCreateViewHolder
 * inflates the layout id given to the constructor, MyViewHolder finds the row views once, and
 * onBindViewHolder fills them from the message at that position. The avatar comes from a cached
 * icon file when DaoCdInfo has an entry and FileUtil reports the icon as usable; otherwise it is
 * one of five bundled mipmap icons chosen by the contact id. A click listener set through
 * setOnItemClickListener before binding is attached to each bound row.
 */
package net.syvovia.medical.wz.common.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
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
import net.syvovia.medical.wz.common.util.CommonUtil;
import net.syvovia.medical.wz.common.util.Common;
import net.syvovia.medical.wz.common.util.EmojiUtils;

/**
 * 消息会话Adapter
 */
public class MessageDocAdapter extends RecyclerView.Adapter<MessageDocAdapter.MyViewHolder> {
    /**
     * Used to inflate rows, resolve resources, find the app's files directory and start Glide
     * loads.
     */
    private Context context;
    /**
     * Rows at positions 0 to newMessagesCount - 1 get the new-message marker and all later rows
     * get the old one.
     */
    private int newMessagesCount;
    private int resourceId;//资源文件的id
    /**
     * Held by reference, so getItemCount reads the current size of the caller's list each time.
     */
    private List<Msg> datas;
    /**
     * The current user's job: it names the icon folder and is compared with the sender to drop the
     * name prefix on the user's own group messages.
     */
    private Job job;

    public MessageDocAdapter(Context context, int resourceId, List<Msg> datas, int newMessagesCount, Job job) {
        this.resourceId = resourceId;
        this.context = context;
        this.newMessagesCount = newMessagesCount;
        this.datas = datas;
        this.job = job;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only so the layout params are resolved.
        View view = LayoutInflater.from(context).inflate(resourceId, parent, false);
        MyViewHolder vh = new MyViewHolder(view);
        return vh;
    }

    /**
     * Read at bind time, so a listener set after rows are bound only reaches rows bound later.
     */
    private OnItemClickListener mOnItemClickListener;

    public void setOnItemClickListener(OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }


    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, final int position) {
        // A null entry returns without touching the holder, so a recycled holder keeps what it
        // showed before.
        Msg msg = datas.get(position);
        if (msg == null)
            return;
        // A row whose id is -1 binds nothing, and a recycled holder is cleared of the text, icon and
        // click listener it last showed.
        if (msg.getId() != -1) {
            // Only the first icon view is used for this row; the other two are hidden.
            holder.tvDefaultIcon2.setVisibility(View.GONE);
            holder.tvDefaultIcon3.setVisibility(View.GONE);
            holder.tvDefaultIcon.setVisibility(View.VISIBLE);

            if (mOnItemClickListener != null) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // The position is read when the click happens rather than captured at bind
                        // time, so it reflects moves since the row was bound.
                        int layoutPosition = holder.getLayoutPosition();
                        mOnItemClickListener.onItemClick(holder.itemView, layoutPosition);
                    }
                });
            }

            // The contact is the receiving job, falling back to the sending job when the receiver
            // is missing or has no name.
            Job dest = msg.getJobReceived();
            if (msg.getJobReceived() == null || msg.getJobReceived().getName() == null) {
                dest = msg.getJobSend();
            }
            String jsonString1 = null;
            CdInfo cdInfo = DaoCdInfo.getCdInfo(0, dest.getId());
            if (cdInfo != null)
                jsonString1 = cdInfo.getJsonString();
            boolean exists = false;
            if (jsonString1 != null)
                exists = FileUtil.isIconSizeCorrect(job, context, jsonString1);
            if (exists) {
                // The stored string must contain at least one "/"; its second segment names the
                // icon file. For "a/b.png", path[1] is "b.png" and the file is
                // <filesDir>/<folder>/icon/b.png.
                String path[] = jsonString1.split("/");
                String p1 = path[1];
                Uri uri1 = Uri.parse(p1);
                String f1 = FileUtil.getFolderName(job) + "/icon/" + uri1.getLastPathSegment();
                File targetFile1 = new File(context.getFilesDir(), f1);
                // Clips the loaded image to the view's outline shape.
                holder.tvDefaultIcon.setClipToOutline(true);
                Glide.with(context)
                        .load(Uri.fromFile(targetFile1))
                        .fitCenter()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(holder.tvDefaultIcon);
            }
            // Fallback avatar: for a non-negative id the remainder picks one of five icons, e.g.
            // id 12 gives 12 % 5 = 2 and the name "ic_icon_user_1_2".
            if (!exists) {
                int i = (int) (dest.getId() % 5);
                String name = "ic_icon_user_1_" + i;
                Log.v("name---", name);
                int a = context.getResources().getIdentifier(name, "mipmap", context.getPackageName());
                Resources r = context.getResources();
                Uri uri = Uri.parse("android.resource" +
                        "://" + r.getResourcePackageName(a)
                        + '/' + r.getResourceTypeName(a) + '/' + r.getResourceEntryName(a));

                Glide.with(context)
                        .load(uri)
                        .fitCenter()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(holder.tvDefaultIcon);
            }

            // An empty contact name is replaced with a placeholder meaning "no username yet".
            String username = dest.getName();
            if (CommonUtil.empty(username)) {
                username = "暂无用户名";
            }
            holder.tvContactUsername.setText(username);

            if (newMessagesCount != 0 && position < newMessagesCount) {
                holder.tvNewMessage.setImageResource(R.drawable.ic_message_new);
            } else {
                holder.tvNewMessage.setImageResource(R.drawable.ic_message_old);
            }

            // First preview pass. For an attachment the type comes from the text after the last
            // dot: "rec.wav" gives voice, "clip.mp4" gives video, anything else gives image. With
            // no dot, lastIndexOf returns -1, so the whole string is compared and it falls to
            // image.
            if (msg.getAttachment() == 1) {
                String s = msg.getContent();
                String extName = s.substring(s.lastIndexOf(".") + 1);
                String fileType;
                switch (extName) {
                    case "wav":
                        fileType = "语音";
                        break;
                    case "mp4":
                        fileType = "视频";
                        break;
                    default:
                        fileType = "图片";
                        break;
                }
                // In a group chat the preview is prefixed with a name; when the sender has no name
                // the fixed label "企业云:" is used instead.
                if (msg.getGroupChat() == 0) {//id为0不是群聊
                    holder.tvContent.setText("[" + fileType + "]");
                } else {
                    if (msg.getJobSend().getName() != null) {
                        if (!CommonUtil.empty(username)) {
                            holder.tvContent.setText(username + ":[" + fileType + "]");
                        } else {
                            holder.tvContent.setText(msg.getJobSend().getName() + ":[" + fileType + "]");
                        }
                    } else {
                        holder.tvContent.setText("企业云:[" + fileType + "]");
                    }
                }
            } else {
                if (msg.getGroupChat() == 0) {//id为0不是群聊
                    holder.tvContent.setText(EmojiUtils.getSmiledText(context, msg.getContent().trim()));
                } else {
                    if (msg.getJobSend().getName() != null) {
                        if (!CommonUtil.empty(username)) {
                            holder.tvContent.setText(username + ":");
                        } else {
                            holder.tvContent.setText(msg.getJobSend().getName() + ":");
                        }
                        holder.tvContent.append(EmojiUtils.getSmiledText(context, msg.getContent().trim()));
                    } else {
                        holder.tvContent.setText("企业云:");
                        holder.tvContent.append(EmojiUtils.getSmiledText(context, msg.getContent().trim()));
                    }

                }
            }

            // A null time blanks the field, so a recycled row does not keep the previous
            // conversation's time.
            if (msg.getTime() != null) {
                holder.tvTime.setText(Common.getIntellTime(msg.getTime()));

            } else {
                holder.tvTime.setText("");
            }
            // Values above 1 mark the user's outgoing states and overwrite the preview built
            // above: 2 and 4 show "[正在发送]" (sending), 3 shows "[发送失败]" (send failed), 5 shows
            // "[草稿]" (draft); any value above 5 leaves the earlier preview. Html.fromHtml renders
            // the red font tag as colored text.
            int received = msg.getReceived();
            if (received > 1) {
                if (msg.getAttachment() == 0) {
                    switch (received) {
                        case 2:
                            holder.tvContent.setText(Html.fromHtml("<font color='#FF0000'>[正在发送]</font> "));
                            holder.tvContent.append(EmojiUtils.getSmiledText(context, msg.getContent().trim()));
                            break;
                        case 3:
                            holder.tvContent.setText(Html.fromHtml("<font color='#FF0000'>[发送失败]</font> "));
                            holder.tvContent.append(EmojiUtils.getSmiledText(context, msg.getContent().trim()));
                            break;
                        case 4:
                            holder.tvContent.setText(Html.fromHtml("<font color='#FF0000'>[正在发送]</font> "));
                            holder.tvContent.append(EmojiUtils.getSmiledText(context, msg.getContent().trim()));
                            break;
                        case 5:
                            holder.tvContent.setText(Html.fromHtml("<font color='#FF0000'>[草稿]</font> "));
                            holder.tvContent.append(EmojiUtils.getSmiledText(context, msg.getContent().trim()));
                            break;
                    }
                } else {
                    // The file type is worked out again here, in the same way, because the text
                    // was replaced in the state branch.
                    String s = msg.getContent();
                    String extName = s.substring(s.lastIndexOf(".") + 1);
                    String fileType;
                    switch (extName) {
                        case "wav":
                            fileType = "语音";
                            break;
                        case "mp4":
                            fileType = "视频";
                            break;
                        default:
                            fileType = "图片";
                            break;
                    }
                    switch (received) {
                        case 2:
                            holder.tvContent.setText(Html.fromHtml("<font color='#FF0000'>[正在发送]</font> [" + fileType + "]"));
                            break;
                        case 3:
                            holder.tvContent.setText(Html.fromHtml("<font color='#FF0000'>[发送失败]</font> [" + fileType + "]"));
                            break;
                        case 4:
                            holder.tvContent.setText(Html.fromHtml("<font color='#FF0000'>[正在发送]</font> [" + fileType + "]"));
                            break;
                        // For a draft attachment the label is followed by the raw content text
                        // rather than by the file type.
                        case 5:
                            holder.tvContent.setText(Html.fromHtml("<font color='#FF0000'>[草稿]</font> "));
                            holder.tvContent.append(EmojiUtils.getSmiledText(context, msg.getContent().trim()));
                            break;
                    }
                }
            } else {
                // Values of 1 or below rebuild the preview once more. In a group chat, a message
                // whose sender id equals the current job's id is shown without a name prefix.
                if (msg.getAttachment() == 1) {
                    String s = msg.getContent();
                    String extName = s.substring(s.lastIndexOf(".") + 1);
                    String fileType;
                    switch (extName) {
                        case "wav":
                            fileType = "语音";
                            break;
                        case "mp4":
                            fileType = "视频";
                            break;
                        default:
                            fileType = "图片";
                            break;
                    }
                    if (msg.getGroupChat() == 0) {//id为0不是群聊
                        holder.tvContent.setText("[" + fileType + "]");
                    } else {
                        if (msg.getJobSend().getId() != job.getId()) {
                            if (msg.getJobSend().getName() != null) {
                                if (!CommonUtil.empty(username)) {
                                    holder.tvContent.setText(username + ":[" + fileType + "]");
                                } else {
                                    holder.tvContent.setText(msg.getJobSend().getName() + ":[" + fileType + "]");
                                }
                            } else {
                                holder.tvContent.setText("企业云:[" + fileType + "]");
                            }
                        } else {
                            holder.tvContent.setText("[" + fileType + "]");
                        }
                    }
                } else {
                    // Text messages run through EmojiUtils so emoji codes in the trimmed content
                    // are shown as images.
                    if (msg.getGroupChat() == 0) {//id为0不是群聊
                        holder.tvContent.setText(EmojiUtils.getSmiledText(context, msg.getContent().trim()));
                    } else {
                        if (msg.getJobSend().getId() != job.getId()) {
                            if (msg.getJobSend().getName() != null) {
                                if (!CommonUtil.empty(username)) {
                                    holder.tvContent.setText(username + ":");
                                } else {
                                    holder.tvContent.setText(msg.getJobSend().getName() + ":");
                                }
                                holder.tvContent.append(EmojiUtils.getSmiledText(context, msg.getContent().trim()));
                            } else {
                                holder.tvContent.setText("企业云:");
                                holder.tvContent.append(EmojiUtils.getSmiledText(context, msg.getContent().trim()));
                            }
                        } else {
                            holder.tvContent.setText(EmojiUtils.getSmiledText(context, msg.getContent().trim()));
                        }
                    }
                }
                // When the time is null the field keeps the empty text set earlier in this call.
                if (msg.getTime() != null) {
                    holder.tvTime.setText(Common.getIntellTime(msg.getTime()));
                }
            }
        } else {
            // Clearing every field and the listener keeps a recycled holder from showing or
            // reacting as its previous row.
            holder.itemView.setOnClickListener(null);
            holder.tvContactUsername.setText("");
            holder.tvContent.setText("");
            holder.tvTime.setText("");
            // Cancels any pending Glide load for this view, so a late image cannot land in the
            // cleared row.
            Glide.clear(holder.tvDefaultIcon);
            holder.tvDefaultIcon.setImageDrawable(null);
        }
    }


    @Override
    public int getItemCount() {
        return datas.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes whenever rows shift.
        return position;
    }


    /**
     * Looks up the row views once per inflated layout; the layout passed as resourceId must
     * contain all seven ids, or findViewById yields null.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView tvContactUsername;
        private TextView tvContent;
        private TextView tvTime;
        private CircleTextImageView tvDefaultIcon;
        private CircleTextImageView tvDefaultIcon2;
        private CircleTextImageView tvDefaultIcon3;
        private ImageView tvNewMessage;

        MyViewHolder(View view) {
            super(view);
            tvContactUsername = view.findViewById(R.id.tvUsername);
            tvContent = view.findViewById(R.id.tvContent);
            tvTime = view.findViewById(R.id.tvTime);
            tvDefaultIcon = view.findViewById(R.id.tvDefaultIcon);
            tvDefaultIcon2 = view.findViewById(R.id.tvDefaultIcon2);
            tvDefaultIcon3 = view.findViewById(R.id.tvDefaultIcon3);
            tvNewMessage = view.findViewById(R.id.tvIsNewMessage);
        }
    }
}
