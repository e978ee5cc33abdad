/*
 * Fills a RecyclerView list of conversations, one Msg per row, with an avatar, a contact name, a
 * content preview, a time and a new-or-old marker. The caller passes the row layout, the message
 * list, how many leading rows count as new, and the current user's Job. onBindViewHolder picks the
 * other party's Job, then loads its avatar either from a stored icon file or from a mipmap chosen
 * by id. Rows that cannot be shown go through clearRow, so a recycled holder drops what it showed
 * before. A listener from setOnItemClickListener is attached only to rows bound after it is set.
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
import net.syvovia.medical.wz.common.util.CommonUtil;
import net.syvovia.medical.wz.common.util.Common;
import net.syvovia.medical.wz.common.util.EmojiUtils;

/**
 * Uses a single view type, so every row is inflated from resourceId and bound by the same method.
 */
public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MyViewHolder> {

	/**
	 * Used to inflate rows, to reach resources and the files directory, and as Glide's context.
	 */
	private Context context;
	/**
	 * Kept by reference and read by position on each bind and count, so a caller that changes the
	 * list must notify the adapter.
	 */
	private List<Msg> datas;
	/**
	 * The current user's Job; it names the folder avatars are read from and, in group chats, marks
	 * messages this user sent.
	 */
	private Job job;
	private int resourceId;
	/**
	 * Rows at positions below this count get the new-message marker; 0 marks none.
	 */
	private int newMessagesCount;
	private OnItemClickListener mOnItemClickListener;

	/**
	 * 初始化
	 * 
	 * @param context
	 * @param resourceId
	 * @param datas
	 */
	public MessageAdapter(Context context, int resourceId, List<Msg> datas, int newMessagesCount, Job job) {
		this.resourceId = resourceId;
		this.context = context;
		this.newMessagesCount = newMessagesCount;
		this.datas = datas;
		this.job=job;
	}

	@Override
	@NonNull
	public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		// Inflating against the parent with attachToRoot false applies the row root's layout
		// params while RecyclerView adds the view itself.
		View view = LayoutInflater.from(context).inflate(resourceId, parent, false);// 加载布局
		MyViewHolder holder = new MyViewHolder(view);
		return holder;
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		this.mOnItemClickListener = listener;
	}

	@Override
	@SuppressLint("SetTextI18n")
	public void onBindViewHolder(@NonNull final MyViewHolder holder, int position) {
		Msg msg = datas.get(position);
		if (msg != null) {
			CdInfo cdInfo;
			String jsonString = null;
			// Rows whose message id is -1 are cleared of the text, icon and click listener the holder
			// last showed.
			if (msg.getId() != -1) {
				holder.tvDefaultIcon2.setVisibility(View.GONE);
				holder.tvDefaultIcon3.setVisibility(View.GONE);
				holder.tvDefaultIcon.setVisibility(View.VISIBLE);
				if (mOnItemClickListener != null) {
					holder.itemView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The position is read at click time rather than captured at bind
							// time, so a row that moved since binding reports where it is now.
							int pos = holder.getLayoutPosition();
							mOnItemClickListener.onItemClick(holder.itemView, pos);
						}
					});
				}
				Job juser = msg.getJobReceived();
				// The received Job is shown only when it has a name; otherwise the sender's Job is
				// used, even if that is null.
				if (msg.getJobReceived() != null &&msg.getJobReceived().getName()!=null) {
					juser = msg.getJobReceived();
				} else {
					juser = msg.getJobSend();
				}
				// Ids 0 and -1 count as no contact, and such rows are cleared below.
				if (juser != null && juser.getId() != 0&&juser.getId()!=-1) {
					// A missing record leaves jsonString null, which falls through to the default
					// icon.
					cdInfo = DaoCdInfo.getCdInfo(0, juser.getId());
					if (cdInfo != null) {
						jsonString = cdInfo.getJsonString();
					}
					boolean bResource = jsonString != null && FileUtil.isIconSizeCorrect(job, context, jsonString);
					if (bResource) {
						// The path keeps the segment after the first '/'. For example,
						// "x/avatar.png" reads filesDir/<folder>/icon/avatar.png.
						File file = new File(context.getFilesDir(), FileUtil.getFolderName(job) + "/icon/" + Uri.parse(jsonString.split("/")[1]).getLastPathSegment());

						// Clips the loaded picture to the view's outline; the default-icon path
						// below does not set this.
						holder.tvDefaultIcon.setClipToOutline(true);
						Glide.with(context).load(Uri.fromFile(file)).fitCenter()
								.diskCacheStrategy(DiskCacheStrategy.ALL)
								.into(holder.tvDefaultIcon);
					}
					if (!bResource) {
						// Spreads contacts over twelve default icons. For example, id 25 gives 25
						// % 12 = 1, so mipmap icon_1 is used.
						int icontemp = juser.getId() % 12;
						Resources r = context.getResources();
						int resId = context.getResources().getIdentifier("icon_" + icontemp, "mipmap", context.getPackageName());
						Uri uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
								r.getResourcePackageName(resId) + "/" +
								r.getResourceTypeName(resId) + "/" +
								r.getResourceEntryName(resId));
						Glide.with(context).load(uri).fitCenter().diskCacheStrategy(DiskCacheStrategy.ALL)
								.into(holder.tvDefaultIcon);
					}
					String name = juser.getName();
					holder.tvContactUsername.setText(name);
					// For example, with a count of 3, positions 0, 1 and 2 show the new marker and
					// all later rows show the old one.
					if (newMessagesCount != 0 && position < newMessagesCount) {
						holder.tvNewMessage.setImageResource(R.drawable.ic_message_new);
					} else {
						holder.tvNewMessage.setImageResource(R.drawable.ic_message_old);
					}
					// This is the default label, and only a wav or mp4 extension changes it.
					// Content with no '.' makes lastIndexOf return -1, so the whole content is
					// compared and the default stays.
					String type = "图片";
					if (msg.getAttachment() == 1) {
						String fileType = msg.getContent().substring(msg.getContent().lastIndexOf(".") + 1);
						switch (fileType) {
							case "wav":
								type = "语音";
								break;
							case "mp4":
								type = "视频";
								break;
						}
						// Private chats (group flag 0) get no prefix. Group rows are prefixed with
						// the contact name, else the sender's name, else a fixed label when the
						// sender has no name.
						if (msg.getGroupChat() == 0) {
							holder.tvContent.setText("[" + type + "]");
						} else if (msg.getJobSend().getName() != null) {
							if (!CommonUtil.empty(name)) {
								holder.tvContent.setText(name + ":[" + type + "]");
							} else {
								holder.tvContent.setText(msg.getJobSend().getName() + ":[" + type + "]");
							}
						} else {
							holder.tvContent.setText("企业云:[" + type + "]");
						}
					} else {
						if (msg.getGroupChat() == 0) {
							holder.tvContent.setText(EmojiUtils.getSmiledText(context, msg.getContent().trim()));
						} else if (msg.getJobSend().getName() != null) {
							if (!CommonUtil.empty(name)) {
								holder.tvContent.setText(name + ":");
							} else {
								holder.tvContent.setText(msg.getJobSend().getName() + ":");
							}
							holder.tvContent.append(EmojiUtils.getSmiledText(context, msg.getContent().trim()));
						} else {
							holder.tvContent.setText("企业云:");
							holder.tvContent.append(EmojiUtils.getSmiledText(context, msg.getContent().trim()));
						}
					}
					if (msg.getTime() != null) {
						holder.tvTime.setText(Common.getIntellTime(msg.getTime()));
					} else {
						holder.tvTime.setText("");
					}
					//如果不是0和1， 添加红色标签
					int received = msg.getReceived();
					// Values 2 to 5 replace the preview with a red status tag, and 2 and 4 show
					// the same sending tag. Values above 5 match no case and keep the preview
					// built above.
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
							// Uses the same extension rule as above to pick the attachment label
							// shown after the tag.
							String fileType = msg.getContent().substring(msg.getContent().lastIndexOf(".") + 1);
							String fileTypeStr = "图片";
							switch (fileType) {
								case "wav":
									fileTypeStr = "语音";
									break;
								case "mp4":
									fileTypeStr = "视频";
									break;
							}
							switch (received) {
								case 2:
									holder.tvContent.setText(Html.fromHtml("<font color='#FF0000'>[正在发送]</font> [" + fileTypeStr + "]"));
									break;
								case 3:
									holder.tvContent.setText(Html.fromHtml("<font color='#FF0000'>[发送失败]</font> [" + fileTypeStr + "]"));
									break;
								case 4:
									holder.tvContent.setText(Html.fromHtml("<font color='#FF0000'>[正在发送]</font> [" + fileTypeStr + "]"));
									break;
								case 5:
									// Drafts show the attachment's content text after the tag
									// instead of its type label.
									holder.tvContent.setText(Html.fromHtml("<font color='#FF0000'>[草稿]</font> "));
									holder.tvContent.append(EmojiUtils.getSmiledText(context, msg.getContent().trim()));
									break;
							}
						}
					} else {
						// For received 0 or 1 the preview is rebuilt. Unlike the first pass, a
						// group message whose sender id equals the current job's id gets no
						// prefix.
						if (msg.getAttachment() == 1) {
							String fileType = msg.getContent().substring(msg.getContent().lastIndexOf(".") + 1);
							switch (fileType) {
								case "wav":
									type = "语音";
									break;
								case "mp4":
									type = "视频";
									break;
							}
							if (msg.getGroupChat() == 0) {
								holder.tvContent.setText("[" + type + "]");
							} else if (msg.getJobSend().getId() != job.getId()) {
								if (msg.getJobSend().getName() != null) {
									if (!CommonUtil.empty(name)) {
										holder.tvContent.setText(name + ":[" + type + "]");
									} else {
										holder.tvContent.setText(msg.getJobSend().getName() + ":[" + type + "]");
									}
								} else {
									holder.tvContent.setText("企业云:[" + type + "]");
								}

							} else {
								holder.tvContent.setText("[" + type + "]");
							}
						} else {
							if (msg.getGroupChat() == 0) {
								holder.tvContent.setText(EmojiUtils.getSmiledText(context, msg.getContent().trim()));
							} else if (msg.getJobSend().getId() != job.getId()) {
								if (msg.getJobSend().getName() != null) {
									if (!CommonUtil.empty(name)) {
										holder.tvContent.setText(name + ":");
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
						if (msg.getTime() != null) {
							holder.tvTime.setText(Common.getIntellTime(msg.getTime()));
						}
					}
				} else {
					// The click listener attached above stays on this emptied row.
					clearRow(holder);
				}
			} else {
				// Removes any listener a recycled holder still carries, so clicks on this row are
				// not reported.
				holder.itemView.setOnClickListener(null);
				clearRow(holder);
			}
		}
	}

	/**
	 * Empties the name, content, time and avatar that the holder last showed.
	 */
	private void clearRow(MyViewHolder holder) {
		holder.tvContactUsername.setText("");
		holder.tvContent.setText("");
		holder.tvTime.setText("");
		// Cancels any avatar load still pending for this view, so a picture from the holder's last
		// binding cannot land after the row is emptied.
		Glide.clear(holder.tvDefaultIcon);
		holder.tvDefaultIcon.setImageDrawable(null);
	}

	@Override
	public int getItemCount() {
		return datas.size();
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so a row's id changes whenever rows before it are added or removed.
		return position;
	}

	/**
	 * 缓存类
	 */
	class MyViewHolder extends RecyclerView.ViewHolder {
		private TextView tvContactUsername;
		private TextView tvContent;
		private TextView tvTime;
		private CircleTextImageView tvDefaultIcon;
		/**
		 * Each bind of a row with a valid id hides the second and third icon views, leaving
		 * tvDefaultIcon as the only avatar.
		 */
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
			// Shows the new or old marker image set from newMessagesCount.
			tvNewMessage = view.findViewById(R.id.tvIsNewMessage);
		}
	}
}
