package net.syvovia.medical.wz.common.adapter;

import android.annotation.SuppressLint;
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

/**
 * Lists chat messages, one row per Msg. The first newMessagesCount positions get the "new" marker,
 * so datas must be ordered with unread rows first. job is the viewing user's own job: it is used
 * for icon folders and to recognise one's own group messages.
 */
public class DocConsulationIndexAdapter extends RecyclerView.Adapter<DocConsulationIndexAdapter.MyViewHolder> {
    private List<Msg> datas;
    private int resourceId;
    private Context context;
    private OnItemClickListener mOnItemClickListener;
    private Job job;
    private int newMessagesCount;

    public DocConsulationIndexAdapter(Context context, int resourceId, List<Msg> datas, Job job, int newMessagesCount) {
        this.context = context;
        this.resourceId = resourceId;
        this.datas = datas;
        this.job = job;
        this.newMessagesCount = newMessagesCount;
    }

    public void setMonItemClickListener(OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(resourceId, parent, false);
        return new MyViewHolder(view);
    }

    @SuppressLint({"SimpleDateFormat", "SetTextI18n"})
    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, int position) {
        Msg msg = datas.get(position);
        if (msg != null) {
            // The click listener is attached only if it was set before the row is bound. Rows
            // bound earlier get no click handling.
            if (mOnItemClickListener != null) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the position when the click happens, not the position captured at
                        // bind time, so the index stays right after rows move.
                        int pos = holder.getLayoutPosition();
                        mOnItemClickListener.onItemClick(holder.itemView, pos);
                    }
                });
            }

            String username = null;
            // Shows the receiver if it has a name, otherwise falls back to the sender. A received
            // job with a null name counts as absent.
            Job jobUsed = msg.getJobReceived() != null && msg.getJobReceived().getName() != null ? msg.getJobReceived() : msg.getJobSend();
            //处理默认图标的显示问题
            if (jobUsed != null) {
                // Group rows show two icons (tvDefaultIcon2 and tvDefaultIcon3) and the group
                // name. One-to-one rows show only tvDefaultIcon and the contact's name.
                if (msg.isGroupMsg()) {
                    holder.tvDefaultIcon2.setVisibility(View.VISIBLE);
                    holder.tvDefaultIcon3.setVisibility(View.VISIBLE);
                    holder.tvDefaultIcon.setVisibility(View.GONE);
                    username = msg.getGroup().getName();

                    String iconName = null;
                    if (job.getUser() != null) {
                        // The first group icon comes from the adapter's own job, not from jobUsed.
                        iconName = job.getUser().getIconInfo();
                    }

                    boolean iconSizeNormal = false;
                    if (iconName != null) {
                        iconSizeNormal = FileUtil.isIconSizeCorrect(job, context, iconName);
                    }
                    if (iconSizeNormal) {
                        // iconName must contain a '/'. The file name is the last segment of the
                        // part after the first '/', e.g. "x/a/b.png" -> "a" (split gives
                        // ["x","a","b.png"]), under "<folder of job>/icon/".
                        String filePathString = FileUtil.getFolderName(job) + "/icon/" + Uri.parse(iconName.split("/")[1]).getLastPathSegment();
                        File file = new File(context.getFilesDir(), filePathString);
                        holder.tvDefaultIcon2.setClipToOutline(true);
                        Glide.with(context).load(Uri.fromFile(file)).fitCenter()
                                .diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.tvDefaultIcon2);
                    }
                    if (!iconSizeNormal) {
                        // Fallback avatar chosen by id modulo 12, giving one of icon_0..icon_11.
                        // For example, id 27 -> icon_3.
                        int imgName = job.getId() % 12;
                        int resId = context.getResources().getIdentifier("icon_" + imgName, "mipmap", context.getPackageName());
                        Resources resource = context.getResources();
                        Uri uri = Uri.parse("android.resource://" + resource.getResourcePackageName(resId) +
                                "/" + resource.getResourceTypeName(resId) + "/" + resource.getResourceEntryName(resId));
                        holder.tvDefaultIcon2.setImageURI(uri);
                    }

                    // The second group icon comes from the stored CdInfo of jobUsed. Its json
                    // string is used as the icon file reference. With no record, or an icon that
                    // fails the size check, it falls back to the modulo-12 avatar.
                    CdInfo cdInfo = DaoCdInfo.getCdInfo(0, jobUsed.getId());
                    String iconName2 = null;
                    boolean iconSizeNormal2 = false;
                    if (cdInfo != null) {
                        iconName2 = cdInfo.getJsonString();
                    }
                    if (iconName2 != null) {
                        iconSizeNormal2 = FileUtil.isIconSizeCorrect(job, context, iconName2);
                    }
                    if (iconSizeNormal2) {
                        String filePathString2 = FileUtil.getFolderName(job) + "/icon/" + Uri.parse(iconName2.split("/")[1]).getLastPathSegment();
                        File file2 = new File(context.getFilesDir(), filePathString2);
                        holder.tvDefaultIcon3.setClipToOutline(true);
                        Glide.with(context).load(Uri.fromFile(file2)).fitCenter()
                                .diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.tvDefaultIcon3);
                    }
                    if (!iconSizeNormal2) {
                        int imgName2 = jobUsed.getId() % 12;
                        int resId2 = context.getResources().getIdentifier("icon_" + imgName2, "mipmap", context.getPackageName());
                        Resources resource2 = context.getResources();
                        Uri uri2 = Uri.parse("android.resource://" + resource2.getResourcePackageName(resId2) +
                                "/" + resource2.getResourceTypeName(resId2) + "/" + resource2.getResourceEntryName(resId2));
                        Glide.with(context).load(uri2).into(holder.tvDefaultIcon3);
                    }
                }

                if (!msg.isGroupMsg()) {
                    holder.tvDefaultIcon2.setVisibility(View.GONE);
                    holder.tvDefaultIcon3.setVisibility(View.GONE);
                    holder.tvDefaultIcon.setVisibility(View.VISIBLE);
                    username = jobUsed.getName();

                    CdInfo cdInfo = DaoCdInfo.getCdInfo(0, jobUsed.getId());
                    String iconName = null;
                    boolean iconSizeNormal = false;
                    if (cdInfo != null) {
                        iconName = cdInfo.getJsonString();
                    }
                    if (iconName != null) {
                        iconSizeNormal = FileUtil.isIconSizeCorrect(job, context, iconName);
                    }
                    if (iconSizeNormal) {
                        String filePathString = FileUtil.getFolderName(job) + "/icon/" + Uri.parse(iconName.split("/")[1]).getLastPathSegment();
                        File file = new File(context.getFilesDir(), filePathString);
                        holder.tvDefaultIcon.setClipToOutline(true);
                        Glide.with(context).load(Uri.fromFile(file)).fitCenter()
                                .diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.tvDefaultIcon);
                    }
                    if (!iconSizeNormal) {
                        int imgName = jobUsed.getId() % 12;
                        int resId = context.getResources().getIdentifier("icon_" + imgName, "mipmap", context.getPackageName());
                        Resources resource = context.getResources();
                        Uri uri = Uri.parse("android.resource://" + resource.getResourcePackageName(resId) +
                                "/" + resource.getResourceTypeName(resId) + "/" + resource.getResourceEntryName(resId));
                        Glide.with(context).load(uri).into(holder.tvDefaultIcon);
                    }
                }
            }

            holder.tvContactUsername.setText(username);
            // For example, newMessagesCount 3 marks positions 0, 1 and 2 as new and every later
            // row as old.
            if (newMessagesCount != 0 && position < newMessagesCount) {
                holder.tvNewMessage.setImageResource(R.drawable.ic_message_new);
            } else {
                holder.tvNewMessage.setImageResource(R.drawable.ic_message_old);
            }

            // The attachment label is taken from the text after the last '.'. Content with no '.'
            // yields the whole string, which falls to the default "图片".
            if (msg.getAttachment() == 1) {
                String message;
                String extension = msg.getContent().substring(msg.getContent().lastIndexOf(".") + 1);
                switch (extension) {
                    case "mp4":
                        message = "视频";
                        break;
                    case "wav":
                        message = "语音";
                        break;
                    default:
                        message = "图片";
                        break;
                }
                // getGroupChat() 0 shows no sender prefix. In group chats the sender's name is
                // prefixed, or "企业云" when the name is null.
                if (msg.getGroupChat() == 0) {
                    holder.tvContent.setText("[" + message + "]");
                } else {
                    if (msg.getJobSend().getName() != null) {
                        holder.tvContent.setText(msg.getJobSend().getName() + ":[" + message + "]");
                    } else {
                        holder.tvContent.setText("企业云:[" + message + "]");
                    }
                }
            } else {
                if (msg.getGroupChat() == 0) {
                    holder.tvContent.setText(EmojiUtils.getSmiledText(context, msg.getContent().trim()));
                } else {
                    if (msg.getJobSend().getName() != null) {
                        holder.tvContent.setText(msg.getJobSend().getName() + ":");
                        holder.tvContent.append(EmojiUtils.getSmiledText(context, msg.getContent().trim()));
                    } else {
                        holder.tvContent.setText("企业云" + ":");
                        holder.tvContent.append(EmojiUtils.getSmiledText(context, msg.getContent().trim()));
                    }
                }
            }
            if (msg.getTime() != null) {
                holder.tvTime.setText(Common.getIntellTime(msg.getTime()));
            } else {
                holder.tvTime.setText("");
            }


            // received values above 1 replace the content set above with a red status tag: 5
            // draft, 3 failed, 2 and 4 both "sending". Values above 5 leave the earlier text in
            // place.
            int received = msg.getReceived();
            if (received > 1) {
                if (msg.getAttachment() == 0) {
                    switch (received) {
                        case 5:
                            // The tag goes through Html.fromHtml so the font colour is applied;
                            // the content is appended after it as a separate span.
                            holder.tvContent.setText(Html.fromHtml("<font color='#FF0000'>[草稿]</font> "));
                            holder.tvContent.append(EmojiUtils.getSmiledText(context, msg.getContent().trim()));
                            break;
                        case 4:
                            holder.tvContent.setText(Html.fromHtml("<font color='#FF0000'>[正在发送]</font> "));
                            holder.tvContent.append(EmojiUtils.getSmiledText(context, msg.getContent().trim()));
                            break;
                        case 3:
                            holder.tvContent.setText(Html.fromHtml("<font color='#FF0000'>[发送失败]</font> "));
                            holder.tvContent.append(EmojiUtils.getSmiledText(context, msg.getContent().trim()));
                            break;
                        case 2:
                            holder.tvContent.setText(Html.fromHtml("<font color='#FF0000'>[正在发送]</font> "));
                            holder.tvContent.append(EmojiUtils.getSmiledText(context, msg.getContent().trim()));
                            break;
                    }
                } else {
                    String message;
                    String extension = msg.getContent().substring(msg.getContent().lastIndexOf(".") + 1);
                    switch (extension) {
                        case "mp4":
                            message = "视频";
                            break;
                        case "wav":
                            message = "语音";
                            break;
                        default:
                            message = "图片";
                            break;
                    }
                    switch (received) {
                        case 5:
                            // Drafts show the stored content, even for attachments, not the media
                            // label.
                            holder.tvContent.setText(Html.fromHtml("<font color='#FF0000'>[草稿]</font> "));
                            holder.tvContent.append(EmojiUtils.getSmiledText(context, msg.getContent().trim()));
                            break;
                        case 4:
                            holder.tvContent.setText(Html.fromHtml("<font color='#FF0000'>[正在发送]</font> [" + message + "]"));
                            break;
                        case 3:
                            holder.tvContent.setText(Html.fromHtml("<font color='#FF0000'>[发送失败]</font> [" + message + "]"));
                            break;
                        case 2:
                            holder.tvContent.setText(Html.fromHtml("<font color='#FF0000'>[正在发送]</font> [" + message + "]"));
                            break;
                    }
                }
            } else {
                // received 0 or 1 redraws the content. In group chats the sender prefix is dropped
                // when the sender is the viewing job, so one's own messages appear unprefixed.
                if (msg.getAttachment() == 1) {
                    String message;
                    String extension = msg.getContent().substring(msg.getContent().lastIndexOf(".") + 1);
                    switch (extension) {
                        case "mp4":
                            message = "视频";
                            break;
                        case "wav":
                            message = "语音";
                            break;
                        default:
                            message = "图片";
                            break;
                    }
                    if (msg.getGroupChat() == 0) {
                        holder.tvContent.setText("[" + message + "]");
                    } else {
                        if (msg.getJobSend().getId() != job.getId()) {
                            if (msg.getJobSend().getName() != null) {
                                holder.tvContent.setText(msg.getJobSend().getName() + ":[" + message + "]");
                            } else {
                                holder.tvContent.setText("企业云:[" + message + "]");
                            }
                        } else {
                            holder.tvContent.setText("[" + message + "]");
                        }
                    }
                } else {
                    if (msg.getGroupChat() == 0) {
                        holder.tvContent.setText(EmojiUtils.getSmiledText(context, msg.getContent().trim()));
                    } else {
                        if (msg.getJobSend().getId() != job.getId()) {
                            if (msg.getJobSend().getName() != null) {
                                holder.tvContent.setText(msg.getJobSend().getName() + ":");
                                holder.tvContent.append(EmojiUtils.getSmiledText(context, msg.getContent().trim()));
                            } else {
                                holder.tvContent.setText("企业云" + ":");
                                holder.tvContent.append(EmojiUtils.getSmiledText(context, msg.getContent().trim()));
                            }
                        } else {
                            holder.tvContent.setText(EmojiUtils.getSmiledText(context, msg.getContent().trim()));
                        }
                    }
                }
                if (msg.getTime() != null) {
                    holder.tvTime.setText(Common.getIntellTime(msg.getTime()));
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }

    @Override
    public long getItemId(int position) {
        // The item id is just the position, so it does not follow a message when the list changes.
        return position;
    }

    /**
     * Holds the row's views, looked up once by id in the layout passed as resourceId. That layout
     * must contain all seven ids.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView tvContactUsername;
        private TextView tvContent;
        private TextView tvTime;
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
            tvNewMessage = itemView.findViewById(R.id.tvIsNewMessage);
        }
    }
}
