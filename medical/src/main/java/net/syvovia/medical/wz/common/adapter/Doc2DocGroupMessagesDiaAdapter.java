/*
 * Turns a list of Msg records into chat-bubble rows for a group conversation hosted by
 * Doc2DocGroupChatActivity. group() places each row on the left or right from the sender's id, and
 * picks a with-time or no-time variant from whether the message has a time. Text rows are sized by
 * measuring their text. Rows whose content contains ".wav" are voice rows: they are sized by audio
 * duration and drive the single static AudioRecoderUtils.player. Other file rows load images or
 * video thumbnails through Glide once the local file has the expected size. Unheard incoming
 * voices are kept in the static FileUtil.allNewVoiceDoc2DocGroup map, keyed by message id, and
 * playVoice walks that map in ascending id order to auto-play the next one when playback ends.
 */
package net.syvovia.medical.wz.common.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextPaint;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.thinkcool.circletextimageview.CircleTextImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.syvovia.medical.wz.R;
import net.syvovia.medical.wz.activity.doctor.Doc2DocGroupChatActivity;
import net.syvovia.medical.wz.bean.Job;
import net.syvovia.medical.wz.bean.Msg;
import net.syvovia.medical.wz.bean.coredata.CdInfo;
import net.syvovia.medical.wz.bean.coredata.CdNewVoiceMsg;
import net.syvovia.medical.wz.common.FileUtil;
import net.syvovia.medical.wz.common.dao.DaoCdInfo;
import net.syvovia.medical.wz.common.dao.DaoCdNewVoiceMessage;
import net.syvovia.medical.wz.common.myInterface.VoiceIsPlayingInterface;
import net.syvovia.medical.wz.common.overide.TouchListenerOveriedForImageView;
import net.syvovia.medical.wz.common.overide.TouchListenerOveriedForTextView;
import net.syvovia.medical.wz.common.overide.TouchListenerOveriedForTextViewOfVoice;
import net.syvovia.medical.wz.common.util.AudioRecoderUtils;
import net.syvovia.medical.wz.common.util.Common;
import net.syvovia.medical.wz.common.util.EmojiUtils;

/**
 * 功能：会话详情界面Adapter
 */

public class Doc2DocGroupMessagesDiaAdapter extends RecyclerView.Adapter<Doc2DocGroupMessagesDiaAdapter.ViewHolder> {
    /**
     * Maximum text width of a bubble in dp. getLine divides the measured text width by it to count
     * lines, and getWidth and getTextViewWidthPx cap the bubble width at it.
     */
    private final int DPWIDTH = 200;
    private Context context;
    /**
     * Layout inflated for every row whatever the viewType, so all bubble variants live in one
     * layout and each bind shows or hides them.
     */
    private int resourceId;
    private Job job;
    /**
     * Backing list, stored as given by the constructor; setLoadMoreData inserts older messages at
     * its front, and getItemCount reads its size.
     */
    private List<Msg> datas;
    /**
     * When true, outgoing image rows whose file already exists skip the size check, and resize
     * checks the voice file size before choosing a path.
     */
    private boolean isContactAdapter;
    /**
     * Every voice AnimationDrawable seen by resetAnim or by a bind; resetAnim walks the whole list
     * to stop all of them, and nothing removes entries.
     */
    private List<AnimationDrawable> mAnimationDrawables;
    /**
     * Values returned by group(). onBindViewHolder tests type.contains("left"), so both left
     * constants must contain "left" in lower case and the right ones must not.
     */
    private final String LEFT_BUBBLE = "leftBubble";
    private final String LEFT_BUBBLE_NOTIME = "leftBubble_noTime";
    private final String RIGHT_BUBBLE = "rightBubble";
    private final String RIGHT_BUBBLE_NOTIME = "rightBubble_noTime";
    //语音新的相关属性
    private Msg clickMesage;
    /**
     * Together with replay, decides whether a left-voice click may keep an existing player: only
     * when this is false, replay is false and a player exists is no new MediaPlayer created.
     */
    private boolean isOldVoice;
    /**
     * Content and id of the voice that is playing; isPlayName is "" after stop or completion. A
     * bind compares both with its message so a rebound row resumes its animation.
     */
    private String isPlayName;
    private int id;
    /**
     * Set to false just before an automatic performClick (from playVoice or from binding a queued
     * voice) and back to true by each listener, so only auto-clicks can take the keep-player
     * branch.
     */
    private boolean replay;

    /**
     * Stores the context, row layout, current user's Job and message list. clickMesage starts as
     * an empty Msg, meaning no left voice has been clicked, replay starts true and isOldVoice
     * false.
     */
    @SuppressLint("UseSparseArrays")
    public Doc2DocGroupMessagesDiaAdapter(Context context, int resourceId, List<Msg> list, Job job, boolean IsContactAdapter) {
        this.context = context;
        this.resourceId = resourceId;
        this.job = job;
        this.datas = list;
        this.isContactAdapter = IsContactAdapter;
        mAnimationDrawables = new ArrayList<>();
        // The map is static, so building a new adapter drops every holder tracked by the previous
        // one; no queued voice survives into the new adapter.
        FileUtil.allNewVoiceDoc2DocGroup = new LinkedHashMap<>();
        clickMesage = new Msg();
        isOldVoice = false;
        replay = true;
    }

    /*获取数据对象*/
    public List<Msg> getDatas() {
        // Returns the live list, not a copy, so a caller's changes must be followed by a notify
        // call.
        return datas;
    }


    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // parent is passed with attachToRoot false so RecyclerView, not the inflater, adds the
        // row; viewType is ignored because one layout serves every kind of message.
        View view = LayoutInflater.from(context).inflate(resourceId, parent, false);
        return new ViewHolder(view);
    }


    /**
     * Binds one row in stages: reset the shared widgets, show sending or failed state, build the
     * text, voice or file bubble, install touch listeners, then load the avatar. Because holders
     * are reused and voice state is shared, every widget a branch may change is first put back to
     * a default.
     */
    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        // alpham comes from Common.getAlpha with the list size and this position, and is applied
        // only to text and voice bubble backgrounds in segueGetViewTextMessage.
        final Msg message = datas.get(position);
        //获取透明度
        int alpham = Common.getAlpha(datas.size(), position);

        // Rows with no message or id -1 are not bound further, and their holder is hidden.
        if (message == null || message.getId() == -1) {
            // GONE, not INVISIBLE, so the placeholder row takes no height.
            holder.itemView.setVisibility(View.GONE);
            return;
        }
        holder.itemView.setVisibility(View.VISIBLE);
        // Installed on every visible row. The icon is only shown when received is 3, and a tap
        // hands the group, sender, content and the message itself to the activity.
        holder.ivSendErrorWarning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Doc2DocGroupChatActivity) context).sendErrorWarningOnclick(message.getGroup(), message.getJobSend(), message.getContent(), message);
            }
        });
        // Writes back into the Msg in the list, so the literal "null" stays; later
        // contains(".wav"), trim and measuring calls then never see a null content.
        if (message.getContent() == null) message.setContent("null");
        // group() reads message.getJobSend().getId(), so every bound message needs a non-null
        // sender.
        String type = group(message, this.job.getId());   //用来确定消息的分组

        // Example: a message whose sender id differs from the current job id gives "leftBubble" or
        // "leftBubble_noTime", so isLeft is true.
        boolean isLeft = type.contains("left");    //是接收还是发出

        //默认值
        holder.pbRightMessage.setVisibility(View.GONE);
        // Resets the failed icon, voice icons and labels, red unread dot and image loading
        // spinner, and clears the image bitmap. This keeps a recycled holder from showing the
        // previous message's state.
        holder.ivSendErrorWarning.setVisibility(View.GONE);
        holder.tvSendImage.setVisibility(View.VISIBLE);
        holder.voiceSigner_left.setVisibility(View.GONE);
        holder.voiceTime_left.setVisibility(View.GONE);
        holder.voiceSigner_right.setVisibility(View.GONE);
        holder.voiceTime_right.setVisibility(View.GONE);
        holder.iv_red_left.setVisibility(View.GONE);
        holder.pbLoading.setVisibility(View.GONE);
        holder.ivImage.setImageBitmap(null);

        //表示消息正在发送
        if (message.getReceived() == 2) {
            holder.pbRightMessage.setVisibility(View.VISIBLE);
            holder.ivSendErrorWarning.setVisibility(View.GONE);
        }

        //表示消息发送失败了
        if (message.getReceived() == 3) {
            holder.ivSendErrorWarning.setVisibility(View.VISIBLE);
            holder.pbRightMessage.setVisibility(View.GONE);
        }

        //判断消息类型为文字--
        if (message.getAttachment() == 0) {
            //屏蔽视频时长
            holder.ivPlay.setVisibility(View.GONE);
            // Only text messages (attachment 0) come here; any other attachment value counts as a
            // file and is split by whether its content contains ".wav".
            holder.videoTime.setVisibility(View.GONE);
            //表示是文本消息
            segueGetViewTextMessage(message, job.getId(), holder, alpham);

        }else{
            //是文件消息
            boolean isVoiceMessage = message.getContent().contains(".wav");
            // Voice rows get both left and right listeners, because the same four text views are
            // reused for either side; only the side that is shown can be tapped.
            if (isVoiceMessage){
                //屏蔽视频时长
                holder.ivPlay.setVisibility(View.GONE);
                holder.videoTime.setVisibility(View.GONE);
                // 对于语音消息的处理
                /**左侧播放语音的监听**/
                final AnimationDrawable animationDrawable = (AnimationDrawable) holder.voiceSigner_left.getBackground();
                // Left (incoming) voice listener. It is rebuilt on each bind so it captures this
                // row's message and the left icon's AnimationDrawable, and it acts as a toggle: it
                // stops when that animation is running and plays otherwise.
                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clicking a different voice removes the previously clicked one from the
                        // unread map, so playVoice can no longer chain from it.
                        if (clickMesage.getId() != message.getId()){
                            FileUtil.allNewVoiceDoc2DocGroup.remove(clickMesage.getId());
                        }
                        // The update below runs on every click, before any playback decision,
                        // using only the message id.
                        clickMesage = message;
                        //修改数据库
                        DaoCdNewVoiceMessage.updateCdNeWVoiceMessage(message.getId());
                        //如果动画处于播放状态，停止播放
                        boolean isAnim = animationDrawable.isRunning();
                        // isAnim is read first because resetAnim stops every registered animation,
                        // including this one. The earlier state is what chooses between play and
                        // stop.
                        resetAnim(animationDrawable);
                        // Play branch: the animation starts before audio focus is requested and
                        // before the player is ready.
                        if (!isAnim) {
                            // 播放语音
                            animationDrawable.start();
                            //音频焦点管理
                            AudioRecoderUtils.requestAudioFocus();
                            // Keep-player path: an auto-click while a player already exists and
                            // isOldVoice is false leaves that player playing. It only marks this
                            // message as the playing one and sets replay back to true.
                            if (AudioRecoderUtils.player != null && !isOldVoice && !replay) {
                                replay = true;
                                animationDrawable.start();
                                isPlayName = message.getContent();
                                id = message.getId();
                            } else {
                                // Otherwise a fresh player is built. Any old one is released first
                                // because all rows share the one static player.
                                if (AudioRecoderUtils.player != null) {
                                    AudioRecoderUtils.player.release();
                                    AudioRecoderUtils.player = null;
                                }
                                replay = true;
                                AudioRecoderUtils.player = new MediaPlayer();
                                // Example: a url ending in "/abc.wav" gives "<job
                                // folder>/abc.wav", and saveVoicePath is prefixed below. Messages
                                // in received states 2, 3 or 4 use their content as the name
                                // instead.
                                String saveFullName = FileUtil.getFolderName(job) + "/" + Uri.parse(message.getUrl()).getLastPathSegment();
                                if (message.getReceived() == 2 || message.getReceived() == 4 || message.getReceived() == 3) {
                                    saveFullName = message.getContent();
                                }
                                try {
                                    AudioRecoderUtils.player.setDataSource(FileUtil.saveVoicePath + saveFullName);
                                    // 播放模式
                                    if (AudioRecoderUtils.mAudioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
                                        // In communication mode the earpiece stream is used and
                                        // the earpiece hint is shown. The stream type is set
                                        // before prepareAsync, and the completion and error paths
                                        // hide the hint again.
                                        AudioRecoderUtils.modeReceiver.setVisibility(View.VISIBLE);
                                        //听筒播放
                                        AudioRecoderUtils.player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                                    }
                                    // prepareAsync returns at once, so playback begins only in
                                    // onPrepared; the animation and playing name are set before
                                    // sound starts.
                                    AudioRecoderUtils.player.prepareAsync();//prepare之后自动播放
                                    AudioRecoderUtils.player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                        @Override
                                        public void onPrepared(MediaPlayer mp) {
                                            AudioRecoderUtils.player.start();

                                        }
                                    });
                                    animationDrawable.start();
                                    isPlayName = message.getContent();
                                    id = message.getId();
                                    // On completion the player is released, the icon returns to
                                    // frame 0, and playVoice chains to the next unread voice.
                                    // playVoice also abandons audio focus when no next voice
                                    // exists.
                                    AudioRecoderUtils.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                        @Override
                                        public void onCompletion(MediaPlayer mp) {
                                            isPlayName = "";
                                            AudioRecoderUtils.player.release();
                                            AudioRecoderUtils.player = null;
                                            AudioRecoderUtils.modeReceiver.setVisibility(View.GONE);
                                            animationDrawable.selectDrawable(0);
                                            animationDrawable.stop();
                                            //处理播放未读
                                            playVoice(message);

                                        }
                                    });
                                    //seek完成后，若已播放到结尾则停止动画
                                    AudioRecoderUtils.player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                                        @Override
                                        public void onSeekComplete(MediaPlayer mp) {
                                            // A seek that lands exactly at the end counts as
                                            // finished: the animation stops and the id leaves the
                                            // unread map, so playVoice will not chain from it.
                                            if (AudioRecoderUtils.player.getCurrentPosition() == AudioRecoderUtils.player.getDuration()) {
                                                animationDrawable.stop();
                                                FileUtil.allNewVoiceDoc2DocGroup.remove(message.getId());

                                            }
                                        }
                                    });

                                } catch (Exception e) {
                                    // Any failure, such as a missing file or bad data source,
                                    // undoes the playback state and releases focus. A later click
                                    // then starts from a clean state.
                                    e.printStackTrace();
                                    isPlayName = "";
                                    AudioRecoderUtils.player.release();
                                    AudioRecoderUtils.player = null;
                                    AudioRecoderUtils.modeReceiver.setVisibility(View.GONE);
                                    resetAnim(animationDrawable);
                                    AudioRecoderUtils.abandonAudioFocus();
                                }
                            }
                            // After playback starts, the red unread dot is hidden and isOldVoice
                            // is cleared, which lets a later auto-click reuse the player.
                            if (holder.iv_red_left.getVisibility() == View.VISIBLE || clickMesage.getId() == message.getId()) {
                                holder.iv_red_left.setVisibility(View.GONE);
                                isOldVoice = false;
                                return;
                            }
                            isOldVoice = true;

                        } else {
                            // Stop branch: clearing clickMesage and isPlayName and removing the id
                            // from the map ends the chain. A bind will no longer resume this row's
                            // animation either.
                            isPlayName = "";
                            clickMesage = new Msg();
                            replay = true;
                            isOldVoice = true;
                            resetAnim(animationDrawable);
                            AudioRecoderUtils.modeReceiver.setVisibility(View.GONE);
                            FileUtil.allNewVoiceDoc2DocGroup.remove(message.getId());

                            // reset() is wrapped on its own so a player in a state where reset
                            // throws is still released and set to null.
                            if (AudioRecoderUtils.player != null) {
                                try {
                                    AudioRecoderUtils.player.reset();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                AudioRecoderUtils.player.release();
                                AudioRecoderUtils.player = null;
                            }
                            //释放焦点
                            AudioRecoderUtils.abandonAudioFocus();
                        }
                    }
                };



                /**右侧播放语音的监听**/
                final AnimationDrawable animationDrawable_right = (AnimationDrawable) holder.voiceSigner_right.getBackground();
                // Right (own) voice listener. It takes no part in unread tracking or chaining, and
                // it uses synchronous prepare, so play starts in the same call.
                View.OnClickListener onClickListener_right = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clears left-voice state and removes the last clicked left voice from the
                        // unread map, so playing an own message breaks any pending chain.
                        replay = true;
                        isOldVoice = true;
                        FileUtil.allNewVoiceDoc2DocGroup.remove(clickMesage.getId());
                        clickMesage = new Msg();

                        // Same toggle as the left side: the running state is read before resetAnim
                        // stops all animations.
                        boolean isAnim = animationDrawable_right.isRunning();
                        resetAnim(animationDrawable_right);

                        if (!isAnim) {
                            //申请焦点
                            AudioRecoderUtils.requestAudioFocus();
                            // Any player, whether from a left or right row, is reset and released
                            // first, so only one voice plays at a time.
                            if (AudioRecoderUtils.player != null) {
                                try {
                                    AudioRecoderUtils.player.reset();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                AudioRecoderUtils.player.release();
                                AudioRecoderUtils.player = null;
                            }

                            // The new player gets its listeners before its data source; no
                            // MediaPlayer object survives from one click to the next.
                            AudioRecoderUtils.player = new MediaPlayer();
                            // Seek reaching the exact end stops this animation and drops the
                            // message id from the unread map.
                            AudioRecoderUtils.player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                                @Override
                                public void onSeekComplete(MediaPlayer mp) {
                                    if (AudioRecoderUtils.player.getCurrentPosition() == AudioRecoderUtils.player.getDuration()) {
                                        animationDrawable_right.stop();
                                        FileUtil.allNewVoiceDoc2DocGroup.remove(message.getId());
                                    }
                                }
                            });
                            // Unlike the left listener, completion abandons focus itself and does
                            // not call playVoice, so own voices never trigger the next unread one.
                            AudioRecoderUtils.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    isPlayName = "";
                                    AudioRecoderUtils.player.release();
                                    AudioRecoderUtils.player = null;
                                    AudioRecoderUtils.modeReceiver.setVisibility(View.GONE);
                                    animationDrawable_right.selectDrawable(0);
                                    animationDrawable_right.stop();
                                    AudioRecoderUtils.abandonAudioFocus();
                                }
                            });
                            // Same path rule as the left listener: the url's last segment under
                            // the job folder, or the content for received states 2, 3 and 4.
                            String saveFullName = FileUtil.getFolderName(job) + "/" + Uri.parse(message.getUrl()).getLastPathSegment();
                            if (message.getReceived() == 2 || message.getReceived() == 4 || message.getReceived() == 3) {
                                saveFullName = message.getContent();
                            }
                            try {
                                AudioRecoderUtils.player.setDataSource(FileUtil.saveVoicePath + saveFullName);

                                // 播放模式
                                if (AudioRecoderUtils.mAudioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
                                    //显示听筒播放提示
                                    AudioRecoderUtils.modeReceiver.setVisibility(View.VISIBLE);
                                    //听筒播放
                                    AudioRecoderUtils.player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                                }

                                // prepare() blocks until the source is ready and throws on a bad
                                // file, which is handled by the catch below.
                                AudioRecoderUtils.player.prepare();
                                AudioRecoderUtils.player.start();
                                animationDrawable_right.start();
                                isPlayName = message.getContent();
                                id = message.getId();

                            } catch (Exception e) {
                                // If setDataSource or prepare throws, the player is released and
                                // focus abandoned, and isPlayName stays "" so no row resumes an
                                // animation.
                                e.printStackTrace();
                                isPlayName = "";
                                AudioRecoderUtils.modeReceiver.setVisibility(View.GONE);
                                AudioRecoderUtils.player.release();
                                AudioRecoderUtils.player = null;
                                AudioRecoderUtils.abandonAudioFocus();
                            }
                        } else {
                            // A second tap on a playing own voice stops it. Unlike the left stop
                            // branch, it does not touch clickMesage or the unread map.
                            isPlayName = "";
                            animationDrawable_right.stop();
                            AudioRecoderUtils.modeReceiver.setVisibility(View.GONE);
                            if (AudioRecoderUtils.player != null) {
                                try {
                                    AudioRecoderUtils.player.reset();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                AudioRecoderUtils.player.release();
                                AudioRecoderUtils.player = null;
                            }
                            AudioRecoderUtils.abandonAudioFocus();
                        }
                    }
                };


                // Both left views share one listener because which of them is shown depends on
                // whether the message has a time; the same holds on the right.
                holder.tvLeft.setOnClickListener(onClickListener);
                holder.tvLeftTail.setOnClickListener(onClickListener);
                holder.tvRight.setOnClickListener(onClickListener_right);
                holder.tvRightTail.setOnClickListener(onClickListener_right);


                // Only incoming voices take part in unread tracking and auto-play.
                if (isLeft) {
                    //新语音放入队列，依次自动播放
                    CdNewVoiceMsg cdVoice = DaoCdNewVoiceMessage.getCdNeWVoiceMessage(message.getId());
                    // isnew 1 marks a voice not yet heard. Its holder is kept from recycling so
                    // the map's entry stays bound to this row, and the red dot is shown.
                    if (cdVoice != null && cdVoice.getIsnew() == 1) {
                        // A holder already stored for the same id is made recyclable again below,
                        // so only the newest holder per id is pinned.
                        holder.setIsRecyclable(false);
                        //原来存在map中的holder包含红色提醒
                        ViewHolder viewHolder1 = FileUtil.allNewVoiceDoc2DocGroup.get(message.getId());
                        // LinkedHashMap.put replaces the old value for the id; releasing the old
                        // holder first keeps it from staying pinned forever.
                        if (viewHolder1 != null) {
                            viewHolder1.setIsRecyclable(true);
                        }
                        //存储信息
                        FileUtil.allNewVoiceDoc2DocGroup.put(message.getId(), holder);
                        // The red dot is the unread marker that the left listener hides on play.
                        holder.iv_red_left.setVisibility(View.VISIBLE);

                    } else if (cdVoice != null && cdVoice.getIsnew() == 0
                            && FileUtil.allNewVoiceDoc2DocGroup.get(message.getId()) != null) {
                        // isnew 0 while the id is still in the map means the voice was heard but
                        // is still queued. Binding it auto-clicks it with replay false, so a
                        // player that is already running is not restarted.
                        holder.setIsRecyclable(false);
                        replay = false;
                        // tvLeft is the no-time bubble and tvLeftTail the with-time one, so the
                        // click goes to whichever one segueGetViewTextMessage will show for this
                        // message.
                        if (message.getTime() == null) {
                            holder.tvLeft.performClick();
                        } else {
                            holder.tvLeftTail.performClick();
                        }
                    }

                    // 显示语音图标
                    holder.voiceSigner_left.setVisibility(View.VISIBLE);
                    // 语音时间
                    holder.voiceTime_left.setVisibility(View.VISIBLE);

                } else {

                    // Own voices show their icon and duration label but have no unread dot.
                    holder.voiceSigner_right.setVisibility(View.VISIBLE);
                    // 语音时间
                    holder.voiceTime_right.setVisibility(View.VISIBLE);
                }

                //表示是语音消息
                segueGetViewTextMessage(message, job.getId(), holder, alpham);

            }else{
                // 对于图片、视频等文件消息的处理
                if (message.getReceived() != 2 && message.getReceived() != 3 && message.getReceived() != 4) {
                    // Files in states 2, 3 and 4 skip the download checks below and are drawn from
                    // their local path.
                    if (isContactAdapter) {
                        // In contact mode an outgoing file that already exists is drawn as a
                        // right-hand image without checking its size.
                        if (!isLeft && FileUtil.isFileExists(message, context)) {
                            segueGetViewImage(message, holder, job.getId(), false);
                            holder.pbLoading.setVisibility(View.GONE);
                        } else if (FileUtil.isFileSizeCorrect(message, job, context)) {
                            segueGetViewImage(message, holder, job.getId(), isLeft);
                            holder.pbLoading.setVisibility(View.GONE);
                        } else {
                            //文件未下载完整，显示加载中
                            holder.pbLoading.setVisibility(View.VISIBLE);
                            segueGetViewImage(message, holder, job.getId(), isLeft);
                            holder.ivPlay.setVisibility(View.GONE);
                        }
                    } else if (FileUtil.isFileSizeCorrect(message, job, context)) {
                        segueGetViewImage(message, holder, job.getId(), isLeft);
                        holder.pbLoading.setVisibility(View.GONE);
                    } else {
                        //文件未下载完整，显示加载中
                        holder.pbLoading.setVisibility(View.VISIBLE);
                        segueGetViewImage(message, holder, job.getId(), isLeft);
                        holder.ivPlay.setVisibility(View.GONE);
                    }
                } else if (isContactAdapter) {
                    // Both branches draw the same way; segueGetViewImage itself builds the local
                    // path from the message's url and content.
                    segueGetViewImage(message, holder, job.getId(), isLeft);
                } else {
                    segueGetViewImage(message, holder, job.getId(), isLeft);
                }
            }
        }



        //如果是文本消息并且不是语音消息,也就是普通的文字消息和图片消息，给文字、视频图片增加点击事件

        if (message.getAttachment() == 1 && message.getContent().contains(".wav")) {
            // 对于语音消息的处理
            final AnimationDrawable animationDrawable = isLeft ? (AnimationDrawable) holder.voiceSigner_left.getBackground() : (AnimationDrawable) holder.voiceSigner_right.getBackground();

            //如果语音按钮原来是动画状态则继续保持
            if (isPlayName != null && message.getId() == id && message.getContent().equals(isPlayName)) {
                // This row's message is the voice that is playing, so its animation restarts and
                // the player's seek and completion callbacks are replaced. The callbacks then
                // drive this holder's drawable, which matters when the row was rebound after
                // scrolling.
                animationDrawable.start();
                AudioRecoderUtils.player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer mp) {
                        if (AudioRecoderUtils.player.getCurrentPosition() == AudioRecoderUtils.player.getDuration()) {
                            animationDrawable.stop();
                            FileUtil.allNewVoiceDoc2DocGroup.remove(message.getId());

                        }
                    }
                });
                AudioRecoderUtils.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        isPlayName = "";
                        AudioRecoderUtils.player.release();
                        AudioRecoderUtils.player = null;
                        AudioRecoderUtils.modeReceiver.setVisibility(View.GONE);
                        animationDrawable.selectDrawable(0);
                        animationDrawable.stop();
                        //处理播放未读
                        playVoice(message);

                    }
                });
            }else{
                // Any other voice row gets a stopped animation at frame 0, so a reused view does
                // not keep animating. Only this row's drawable is stopped; the playing row keeps
                // animating.
                if (!mAnimationDrawables.contains(animationDrawable)) {
                    // Registered so a later resetAnim also stops this drawable.
                    mAnimationDrawables.add(animationDrawable);
                }
                // Frame 0 and stop, so a recycled view does not keep animating for a voice that is
                // not playing.
                animationDrawable.selectDrawable(0);
                animationDrawable.stop();
            }

            // Built for every voice row with the drawable for the row's side and the shared
            // animation list. It is then installed on all four bubbles whatever their visibility.
            TouchListenerOveriedForTextViewOfVoice.TouchListener listener =
                    new TouchListenerOveriedForTextViewOfVoice.TouchListener(context, job, message, isContactAdapter, animationDrawable, mAnimationDrawables, isLeft);
            //回调设置当前播放语音的名称
            listener.setVoiceIsPlayingInterface(new VoiceIsPlayingInterface() {
                @Override
                public void callBackRefreshPosition(String path) {
                    // Lets playback started from the touch listener update isPlayName, so a rebind
                    // recognises that row as playing.
                    isPlayName = path;
                }
            });

            TouchListenerOveriedForTextViewOfVoice.showVoice(holder.tvLeft, listener);
            TouchListenerOveriedForTextViewOfVoice.showVoice(holder.tvLeftTail, listener);
            TouchListenerOveriedForTextViewOfVoice.showVoice(holder.tvRight, listener);
            TouchListenerOveriedForTextViewOfVoice.showVoice(holder.tvRightTail, listener);
        } else {
            // 文字消息
            TouchListenerOveriedForTextView.showPopup(holder.tvLeft, context, job, message, isLeft, null);
            // Text rows get the popup listener on all four bubbles with a null last argument.
            // Which bubble is visible was already chosen by segueGetViewTextMessage.
            TouchListenerOveriedForTextView.showPopup(holder.tvLeftTail, context, job, message, isLeft, null);
            TouchListenerOveriedForTextView.showPopup(holder.tvRight, context, job, message, isLeft, null);
            TouchListenerOveriedForTextView.showPopup(holder.tvRightTail, context, job, message, isLeft, null);

        }
        // Installed on every row, including text and voice rows where ivImage is hidden.
        TouchListenerOveriedForImageView.showPopupOrImg(holder.ivImage, holder.ivImage, context, job, job, message, isLeft);
        //头像显示
        if (isLeft) {
            // Left rows show the sender's avatar and name, right rows the own-side ones. The image
            // branch already set these, and this repeats it for every kind of row.
            holder.iconLeft.setVisibility(View.VISIBLE);
            holder.iconRight.setVisibility(View.GONE);
            holder.tvNameLeft.setVisibility(View.VISIBLE);
            holder.tvNameRight.setVisibility(View.GONE);
        } else {
            holder.iconLeft.setVisibility(View.GONE);
            holder.iconRight.setVisibility(View.VISIBLE);
            holder.tvNameLeft.setVisibility(View.GONE);
            holder.tvNameRight.setVisibility(View.VISIBLE);
        }
        if (isLeft) {  //背景在左，名字显示在icon上面
            // Finds whose avatar to show: the receiver when its id is not -1, otherwise the sender
            // when its id is not -1. Otherwise it is null and the default avatar is used.
            Job job_true = null; //存储是哪个用户发的消息
            if (message.getJobReceived().getId() == -1) {  //消息是发过来的
                if (message.getJobSend().getId() != -1) {  //记录在job_send上面
                    job_true = message.getJobSend();
                }
            } else {
                job_true = message.getJobReceived();
            }
            //如果icon_url不为空则尝试在本地查找是否已经有该图片
            boolean isLocalIconExist = false;
            // Holds the icon path read from CdInfo; it is used only when isLocalIconExist is true.
            String icon_full_url = null;   //表示完整的相对路径+文件名，默认为空
            if (job_true != null) {
                // CdInfo is looked up with 0 and the job id, and getJsonString holds the icon path
                // checked against the local file below.
                CdInfo cd_temp = DaoCdInfo.getCdInfo(0, job_true.getId());
                String icon_url = null;
                if (cd_temp != null) {
                    icon_url = cd_temp.getJsonString();
                }
                if (icon_url != null) {
                    // The local icon is used only when FileUtil.isIconSizeCorrect accepts it;
                    // otherwise the default avatar is loaded.
                    isLocalIconExist = FileUtil.isIconSizeCorrect(job, context, icon_url);
                    icon_full_url = icon_url;
                }
            }
            //如果icon存在在本地的话,显示本地数据,否则使用默认头像,文件名保存的是cd_info里面的icon_url
            if (isLocalIconExist) {
                //本地存在该文件
                String fullUrl = FileUtil.getFolderName(job) + "/icon/" + Uri.parse(icon_full_url.split("/")[1]).getLastPathSegment();
                // The file name is part [1] of the icon path split on "/". Example: "icon/abc.png"
                // gives "abc.png" and then "<job folder>/icon/abc.png" under the app's files
                // directory, so the path needs at least one "/".
                File file = new File(context.getFilesDir(), fullUrl);
                // Clips the image to the view's outline so Glide's bitmap follows the view's
                // shape.
                holder.iconLeft.setClipToOutline(true);
                Glide.with(context).load(Uri.fromFile(file))
                        .fitCenter()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(holder.iconLeft);
            } else {   //本地文件内并未存在该图片,采用默认头像保护
                // Default index 0 (icon_0) is used when no Job was found.
                int nameCode = 0;   //默认的头像下标值
                if (job_true != null) {  //防止空指针
                    // Spreads users over twelve default avatars, icon_0 to icon_11, for
                    // non-negative ids. Example: id 29 gives 29 % 12 = 5, so icon_5.
                    nameCode = job_true.getId() % 12;
                }
                // getIdentifier looks the mipmap up by name at run time, so the icon_0 to icon_11
                // resources must exist under exactly those names.
                int iconId = context.getResources().getIdentifier("icon_" + nameCode, "mipmap", context.getPackageName());
                Resources r = context.getResources();
                Uri uri = Uri.parse("android.resource://" + r.getResourcePackageName(iconId) + "/" + r.getResourceTypeName(iconId) + "/" + r.getResourceEntryName(iconId));
                Glide.with(context).load(uri)
                        .fitCenter()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(holder.iconLeft);
            }
        } else {
            // Right-side avatar owner, found with null checks on both sides.
            Job job_true = null;
            // A receiver id of -1 makes the sender the owner when the sender's id is not -1.
            if (message.getJobReceived() != null && message.getJobReceived().getId() == -1) {  //该条记录是发出的
                if (message.getJobSend() != null && message.getJobSend().getId() != -1) {  //记录在job_send上面
                    job_true = message.getJobSend();
                }
            } else {
                //检查消息是发出的还是接受的
                if (message.getJobSend() != null && message.getJobSend().getId() == job.getId()) {
                    // When the current user sent the message, the adapter's own job supplies the
                    // avatar; otherwise the receiver does.
                    job_true = job;
                } else {
                    job_true = message.getJobReceived();
                }
            }
            //如果icon_url不为空则尝试在本地查找是否已经有该图片
            boolean isLocalIconExist = false;
            String url_pure = null;   //表示完整的相对路径+文件名，默认为空
            if (job_true != null) {
                // Same CdInfo lookup and size check as the left branch.
                CdInfo cd_temp = DaoCdInfo.getCdInfo(0, job_true.getId());
                String icon_url = null;
                if (cd_temp != null) {
                    icon_url = cd_temp.getJsonString();
                }
                if (icon_url != null) {
                    isLocalIconExist = FileUtil.isIconSizeCorrect(job, context, icon_url);
                    url_pure = icon_url;
                }
            }
            //如果icon存在在本地的话,显示本地数据,否则使用默认头像,文件名保存的是cd_info里面的icon_url
            if (isLocalIconExist) {
                //本地存在该文件
                String fullUrl = FileUtil.getFolderName(job) + "/icon/" + Uri.parse(url_pure.split("/")[1]).getLastPathSegment();
                // Built the same way as the left icon path: part [1] of the stored path under
                // "<job folder>/icon/".
                File file = new File(context.getFilesDir(), fullUrl);
                holder.iconRight.setClipToOutline(true);
                Glide.with(context).load(Uri.fromFile(file))
                        .fitCenter()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(holder.iconRight);
            } else {   //本地文件内并未存在该图片,采用默认头像保护
                int nameCode = 0;   //默认的头像下标值
                if (job_true != null) {  //防止空指针
                    // Same modulo-12 default avatar choice as the left side.
                    nameCode = job_true.getId() % 12;
                }
                int iconId = context.getResources().getIdentifier("icon_" + nameCode, "mipmap", context.getPackageName());
                Resources r = context.getResources();
                Uri uri = Uri.parse("android.resource://" + r.getResourcePackageName(iconId) + "/" + r.getResourceTypeName(iconId) + "/" + r.getResourceEntryName(iconId));
                Glide.with(context).load(uri)
                        .fitCenter()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(holder.iconRight);
            }
        }

    }

    /**
     * Called when a left voice finishes. It gathers the unread map's ids, sorts them ascending and
     * auto-clicks the holder of the next larger id. Example: map keys {12, 7, 20} and finished id
     * 12 give [7, 12, 20], so the holder for 20 plays next. It then removes the finished id, and
     * when there is no next holder it abandons audio focus.
     */
    private void playVoice(Msg message) {
        clickMesage = new Msg();
        // Keys are copied into a list because the map keeps insertion order, not id order.
        Iterator iter = FileUtil.allNewVoiceDoc2DocGroup.entrySet().iterator();
        List<Integer> ids = new ArrayList<>();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            Integer id = (Integer) entry.getKey();
            ids.add(id);
        }
        //默认元素自然排序
        Collections.sort(ids);
        // Stays null when the finished id is no longer in the map (for example after a seek to the
        // end removed it) or when it is the largest id, and either case ends the chain.
        ViewHolder holder = null;
        // indexOf is given a boxed Integer here, so it searches by value, and the index is a list
        // position, not a message id.
        if (ids.contains(message.getId())) {
            int messageId = ids.indexOf(message.getId());
            if (messageId < ids.size() - 1) {
                holder = FileUtil.allNewVoiceDoc2DocGroup.get(ids.get(messageId + 1));
            }
        }
        //播放完移除holder
        Log.v("语音-------", FileUtil.allNewVoiceDoc2DocGroup.size() + "");
        // The finished id is removed only after the next holder was found, so the sorted list
        // still held it when indexOf ran.
        FileUtil.allNewVoiceDoc2DocGroup.remove(message.getId());

        // replay false lets the auto-click keep an existing player. Here the completion callback
        // has already released and nulled the player, so a fresh one is built.
        if (holder != null) {
            replay = false;
            if (message.getTime() == null) {
                holder.tvLeft.performClick();
            } else {
                holder.tvLeftTail.performClick();
            }
        } else {
            // With nothing left to play, audio focus is given back.
            AudioRecoderUtils.abandonAudioFocus();
        }
    }


    // 暂停动画，根据当前展示的页数，动画要处于停止状态，避免复用问题
    private void resetAnim(AnimationDrawable animationDrawable) {
        // 将Animation装入集合
        if (!mAnimationDrawables.contains(animationDrawable)) {
            // Registers the drawable, then stops every registered one at frame 0. Starting any
            // voice therefore stops the animation on every other voice row that has been bound.
            mAnimationDrawables.add(animationDrawable);
        }
        //遍历，停止所有动画
        for (AnimationDrawable a : mAnimationDrawables) {
            // selectDrawable(0) before stop() leaves the icon on its first frame, not on whatever
            // frame it was showing.
            a.selectDrawable(0);
            a.stop();
        }
    }

    /**
     * Lays out an image or video row: hides the four text bubbles, shows ivImage 120dp high with
     * side-dependent gravity and margins, and sets name and time by group. It then resolves the
     * local file and loads it only when its length equals message.getSize().
     */
    @SuppressLint("RtlHardcoded")
    private void segueGetViewImage(Msg message, ViewHolder holder, int jobId,boolean isLeft) {
        // The text bubbles are hidden here because file rows reuse holders that may have shown
        // text.
        holder.tvLeftTail.setVisibility(View.GONE);
        holder.tvLeft.setVisibility(View.GONE);
        holder.tvRight.setVisibility(View.GONE);
        holder.tvRightTail.setVisibility(View.GONE);
        holder.pgLoading.setVisibility(View.GONE);
        holder.ivImage.setVisibility(View.VISIBLE);
        //点击区域的
        // 注意LayoutParams是属于父元素，也就是说如果要设置LayoutParams，必须在父元素上面设置
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Common.dpToPx(context, 120));
        // 外边距
        int marginPx = Common.dpToPx(context, 8);
        // Left images get a top margin of -24dp and a bottom margin of 24dp, which moves the image
        // up by that amount. Right images get only an 8dp end margin.
        int dpMargin = Common.dpToPx(context, 24);

        // The same four group values as the text path; the default branch leaves the layout params
        // unset.
        switch (group(message, jobId)) {
            case LEFT_BUBBLE:
                // 左边，群名、群聊头像都显示
                holder.tvSendImage.setVisibility(View.GONE);
                holder.iconRight.setVisibility(View.GONE);
                holder.iconLeft.setVisibility(View.VISIBLE);
                holder.tvNameRight.setVisibility(View.GONE);
                holder.tvNameLeft.setVisibility(View.VISIBLE);
                String tvNameLeft = ((Doc2DocGroupChatActivity) context).showNameInGroup(message.getJobSend());
                holder.tvNameLeft.setText(tvNameLeft);

                holder.tvTime.setVisibility(View.VISIBLE);
                holder.tvTime.setText(Common.getIntellTimeWithHM(message.getTime()));
                layoutParams.gravity = Gravity.LEFT;
                layoutParams.setMargins(marginPx, -dpMargin, 0, dpMargin);
                holder.ivImage.setLayoutParams(layoutParams);
                break;
            case LEFT_BUBBLE_NOTIME:
                //背景在左，群名、群头像都显示,没有时间显示
                holder.tvSendImage.setVisibility(View.GONE);
                holder.iconRight.setVisibility(View.GONE);
                holder.iconLeft.setVisibility(View.VISIBLE);
                holder.tvNameRight.setVisibility(View.GONE);
                holder.tvNameLeft.setVisibility(View.VISIBLE);

                String tvNameLeft_noTime = ((Doc2DocGroupChatActivity) context).showNameInGroup(message.getJobSend());
                holder.tvNameLeft.setText(tvNameLeft_noTime);

                holder.tvTime.setVisibility(View.GONE);
                layoutParams.gravity = Gravity.LEFT;
                layoutParams.setMargins(marginPx, -dpMargin, 0, dpMargin);
                holder.ivImage.setLayoutParams(layoutParams);
                break;
            case RIGHT_BUBBLE:
                // 右边，群名、群聊头像都显示
                holder.iconRight.setVisibility(View.VISIBLE);
                holder.iconLeft.setVisibility(View.GONE);
                holder.tvNameRight.setVisibility(View.VISIBLE);
                holder.tvNameLeft.setVisibility(View.GONE);
                String tvNameRight = ((Doc2DocGroupChatActivity) context).showNameInGroup(message.getJobSend());
                holder.tvNameRight.setText(tvNameRight);

                holder.tvTime.setVisibility(View.VISIBLE);
                holder.tvTime.setText(Common.getIntellTimeWithHM(message.getTime()));
                layoutParams.gravity = Gravity.RIGHT;
                layoutParams.setMargins(0, 0, marginPx, 0);
                holder.ivImage.setLayoutParams(layoutParams);
                break;
            case RIGHT_BUBBLE_NOTIME:
                // 右边，群名、群聊头像都显示,没有时间显示
                holder.iconRight.setVisibility(View.VISIBLE);
                holder.iconLeft.setVisibility(View.GONE);
                holder.tvNameRight.setVisibility(View.VISIBLE);
                holder.tvNameLeft.setVisibility(View.GONE);

                String tvNameRight_noTime = ((Doc2DocGroupChatActivity) context).showNameInGroup(message.getJobSend());
                holder.tvNameRight.setText(tvNameRight_noTime);

                holder.tvTime.setVisibility(View.GONE);
                layoutParams.gravity = Gravity.RIGHT;
                layoutParams.setMargins(0, 0, marginPx, 0);
                holder.ivImage.setLayoutParams(layoutParams);
                break;

            default:
                break;
        }

        //检查图片是否已经过下载完整

        File file ;
        // Path rules: in contact mode an outgoing existing mp4 is read from saveVideoPath and
        // other outgoing files from the cache directory. Everything else is "<job folder>/<url
        // last segment>" under the files directory.
        if (message.getReceived() != 2 &&message.getReceived() != 3 &&message.getReceived() !=4) {
            if (!isLeft && isContactAdapter && FileUtil.isFileExists(message,context)){
                String fileName = message.getContent();
                // The extension is what follows the last "."; with no "." lastIndexOf gives -1, so
                // the whole name is compared with "mp4".
                String format = fileName.substring(fileName.lastIndexOf(".")+1);
                if (format.equals("mp4")) {
                    String fullUrl = FileUtil.saveVideoPath + message.getContent();
                    file = new File(fullUrl);
                } else {
                    file = new File(context.getCacheDir(), message.getContent());
                }
                 }else{
                String fullUrl = FileUtil.getFolderName(job) + "/" + Uri.parse(message.getUrl()).getLastPathSegment();
                file = new File(context.getFilesDir(), fullUrl);
            }

        } else {
            // In states 2, 3 and 4 the url is used as the directory and the content as the file
            // name.
            file = new File(message.getUrl(), message.getContent());
            // The size is taken from the file itself, so the size check below passes whenever the
            // file exists. File.length() gives 0 for a missing file, so the size becomes 0 and
            // exists() still fails.
            message.setSize((int)file.length());
        }
        // Clips the image to the view's outline.
        holder.ivImage.setClipToOutline(true);
        // Only a file whose byte length equals the recorded size is drawn. A partial download
        // leaves ivImage empty, since the bind cleared its bitmap, while the caller's spinner
        // shows.
        if (file.exists() && file.length() == message.getSize()) {
            try {
                String path = file.getPath();
                // The check uses the resolved file's own extension, so a video is recognised by
                // its path, not by the message content.
                String fileName = path.substring(path.lastIndexOf(".")+1);
                if (fileName.equals("mp4")){
                    holder.ivPlay.setVisibility(View.VISIBLE);
                    holder.videoTime.setVisibility(View.VISIBLE);
                    // Glide loads a frame from the local video as the thumbnail, with the play
                    // icon and duration label shown over it.
                    Glide.with(context).load(Uri.fromFile(file))
                            .override(Common.dpToPx(context, 160), Common.dpToPx(context, 120))
                            .fitCenter()
                            .into(holder.ivImage);
                    // The retriever is released right after reading the duration in milliseconds.
                    android.media.MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                    mediaMetadataRetriever.setDataSource(file.getPath());
                    //获取时长，转为String
                    String durationText = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    mediaMetadataRetriever.release();
                    // Milliseconds become whole seconds, with the remainder dropped; parseInt
                    // throws when the duration is absent, and the catch below handles that.
                    int sec = Integer.parseInt(durationText);
                    sec = sec/1000;
                    String videoTime ;
                    if (sec<60){
                        videoTime = sec > 9 ? "00:"+sec:"00:"+"0"+sec;
                    }else {
                        // Two-digit minutes and seconds with leading zeros. Example: 75 s gives 1
                        // minute 15 seconds, "01:15"; 605 s gives "10:05"; from 100 minutes up the
                        // minutes show in full.
                        videoTime = sec%60>9?sec/60>9?sec/60+":"+sec%60:"0"+sec/60+":"+sec%60 :sec/60>9?sec/60+":0"+sec%60:"0"+sec/60+":0"+sec%60;
                    }
                    holder.videoTime.setText(videoTime);
                }else{
                    holder.ivPlay.setVisibility(View.GONE);
                    holder.videoTime.setVisibility(View.GONE);
                    // Images are drawn at most 160 by 120 dp with fitCenter and cached on disk at
                    // every stage.
                    Glide.with(context).load(file).diskCacheStrategy(DiskCacheStrategy.ALL)
                            .override(Common.dpToPx(context, 160), Common.dpToPx(context, 120))
                            .fitCenter()
                            .into(holder.ivImage);
                    Log.v("image控件宽度----",holder.ivImage.getWidth()+"");
                }
            }catch (Exception e){
                // A failure here, such as bad video metadata, is only logged; a Glide load already
                // started for the row is not undone.
                e.printStackTrace();
            }

        }

    }

    // 文字信息，对应多文字类型的显示处理
    private void segueGetViewTextMessage(Msg message, int jobId, ViewHolder holder, int alpha) {
        //先全部设置隐藏
        holder.pgLoading.setVisibility(View.GONE);
        // Text and voice rows share this layout: the image and the file-loading spinner are
        // hidden, and exactly one of the four text bubbles is shown.
        holder.ivImage.setVisibility(View.GONE);
        /**
         *进行分类处理。
         * 区分左右
         * 区分是否显示时间
         */
        switch (group(message, jobId)) {
            // With a time the Tail bubble is used and the time label shown; the no-time variants
            // use the plain bubble and hide the label.
            case LEFT_BUBBLE: //左边,需要拼装发送者，发送时间
                holder.iconRight.setVisibility(View.GONE);
                holder.iconLeft.setVisibility(View.VISIBLE);
                holder.tvNameRight.setVisibility(View.GONE);
                holder.tvNameLeft.setVisibility(View.VISIBLE);

                String tvNameLeft = ((Doc2DocGroupChatActivity) context).showNameInGroup(message.getJobSend());
                holder.tvNameLeft.setText(tvNameLeft);

                holder.tvTime.setVisibility(View.VISIBLE);
                holder.tvTime.setText(Common.getIntellTimeWithHM(message.getTime()));
                // The bubble is made visible before resize sets its layout params and text, and
                // the voice-time label passed in belongs to the same side.
                holder.tvLeftTail.setVisibility(View.VISIBLE);
                // resize sets width, height, line count and text; for voice rows it also fills the
                // duration label.
                resize(message.getContent(), holder.tvLeftTail, holder.voiceTime_left, LEFT_BUBBLE, message);
                //设置背景透明度。
                holder.tvLeftTail.getBackground().setAlpha(alpha);
                //不显示其他的控件
                holder.tvLeft.setVisibility(View.GONE);
                holder.tvRightTail.setVisibility(View.GONE);
                holder.tvRight.setVisibility(View.GONE);

                break;
            case LEFT_BUBBLE_NOTIME:
                //左边，不需要拼装发送时间
                holder.iconRight.setVisibility(View.GONE);
                holder.iconLeft.setVisibility(View.VISIBLE);
                holder.tvNameRight.setVisibility(View.GONE);
                holder.tvNameLeft.setVisibility(View.VISIBLE);

                String tvNameLeft_noTime = ((Doc2DocGroupChatActivity) context).showNameInGroup(message.getJobSend());
                holder.tvNameLeft.setText(tvNameLeft_noTime);

                // No-time rows use the plain tvLeft bubble, the one that binding a queued voice
                // clicks when the message has no time.
                holder.tvLeft.setVisibility(View.VISIBLE);
                resize(message.getContent(), holder.tvLeft, holder.voiceTime_left, LEFT_BUBBLE_NOTIME, message);
                //设置背景透明度。
                holder.tvLeft.getBackground().setAlpha(alpha);
                //不显示其他的控件
                holder.tvTime.setVisibility(View.GONE);
                holder.tvLeftTail.setVisibility(View.GONE);
                holder.tvRightTail.setVisibility(View.GONE);
                holder.tvRight.setVisibility(View.GONE);
                break;
            case RIGHT_BUBBLE://仅仅作为自己的消息显示
                // 右边,需要拼装消息发送时间
                holder.iconRight.setVisibility(View.VISIBLE);
                holder.iconLeft.setVisibility(View.GONE);
                holder.tvNameRight.setVisibility(View.VISIBLE);
                holder.tvNameLeft.setVisibility(View.GONE);
                String tvNameRight = ((Doc2DocGroupChatActivity) context).showNameInGroup(message.getJobSend());
                holder.tvNameRight.setText(tvNameRight);

                holder.tvTime.setVisibility(View.VISIBLE);
                holder.tvTime.setText(Common.getIntellTimeWithHM(message.getTime()));
                holder.tvRightTail.setVisibility(View.VISIBLE);
                resize(message.getContent(), holder.tvRightTail, holder.voiceTime_right, RIGHT_BUBBLE, message);
                //设置背景透明度。
                holder.tvRightTail.getBackground().setAlpha(alpha);
                //不显示其他控件
                holder.tvLeftTail.setVisibility(View.GONE);
                holder.tvLeft.setVisibility(View.GONE);
                holder.tvRight.setVisibility(View.GONE);

                break;
            case RIGHT_BUBBLE_NOTIME:
                // 右边,不显示时间
                holder.iconRight.setVisibility(View.VISIBLE);
                holder.iconLeft.setVisibility(View.GONE);
                holder.tvNameRight.setVisibility(View.VISIBLE);
                holder.tvNameLeft.setVisibility(View.GONE);
                String tvNameRight_noTime = ((Doc2DocGroupChatActivity) context).showNameInGroup(message.getJobSend());
                holder.tvNameRight.setText(tvNameRight_noTime);

                holder.tvRight.setVisibility(View.VISIBLE);
                resize(message.getContent(), holder.tvRight, holder.voiceTime_right, RIGHT_BUBBLE_NOTIME, message);
                //设置背景透明度。
                holder.tvRight.getBackground().setAlpha(alpha);
                //不显示其他控件
                holder.tvTime.setVisibility(View.GONE);
                holder.tvLeftTail.setVisibility(View.GONE);
                holder.tvLeft.setVisibility(View.GONE);
                holder.tvRightTail.setVisibility(View.GONE);

                break;
            default:
                break;
        }

    }

    /**
     * Puts a row into the loading state: the pgLoading spinner is shown, and every bubble, the
     * image, the play icon and the time are hidden. The spinner is aligned to the sender's side.
     */
    @SuppressLint("RtlHardcoded")
    private void segueGetViewFileLoading(final Msg message, int jobId, final ViewHolder holder) {
        holder.tvTime.setVisibility(View.GONE);
        holder.tvLeftTail.setVisibility(View.GONE);
        holder.tvLeft.setVisibility(View.GONE);
        holder.tvRight.setVisibility(View.GONE);
        holder.tvRightTail.setVisibility(View.GONE);
        holder.pgLoading.setVisibility(View.VISIBLE);
        holder.ivImage.setVisibility(View.GONE);
        holder.ivPlay.setVisibility(View.GONE);
        holder.videoTime.setVisibility(View.GONE);
        switch (group(message, jobId)) {
            case LEFT_BUBBLE:
            case LEFT_BUBBLE_NOTIME:
                //左边
                holder.tvSendImage.setVisibility(View.GONE);
                holder.iconRight.setVisibility(View.GONE);
                holder.iconLeft.setVisibility(View.VISIBLE);
                holder.tvNameRight.setVisibility(View.GONE);
                holder.tvNameLeft.setVisibility(View.VISIBLE);
                String tvNameLeft;
                // When the sender or its name is missing, the left name falls back to the group's
                // name.
                if (message.getJobSend() != null && message.getJobSend().getName() != null) {
                    tvNameLeft = ((Doc2DocGroupChatActivity) context).showNameInGroup(message.getJobSend());
                } else {
                    tvNameLeft = message.getGroup().getName();
                }
                holder.tvNameLeft.setText(tvNameLeft);

                // Both sides build wrap-content params and differ only in gravity; the 0dp margins
                // add no offset.
                LinearLayout.LayoutParams layoutLeftParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutLeftParams.gravity = Gravity.LEFT;
                layoutLeftParams.setMargins(Common.dpToPx(context, 0), 0, 0, 0);
                holder.pgLoading.setLayoutParams(layoutLeftParams);
                break;
            case RIGHT_BUBBLE:
            case RIGHT_BUBBLE_NOTIME:
                // 右边
                holder.iconRight.setVisibility(View.VISIBLE);
                holder.iconLeft.setVisibility(View.GONE);
                holder.tvNameRight.setVisibility(View.VISIBLE);
                holder.tvNameLeft.setVisibility(View.GONE);
                String tvNameRight = ((Doc2DocGroupChatActivity) context).showNameInGroup(message.getJobSend());
                holder.tvNameRight.setText(tvNameRight);

                LinearLayout.LayoutParams layoutRightParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutRightParams.gravity = Gravity.RIGHT;
                layoutRightParams.setMargins(0, 0, Common.dpToPx(context, 0), 0);

                holder.pgLoading.setLayoutParams(layoutRightParams);
                break;
            default:
                break;
        }
    }

    /**
     * Estimates the line count. The text is measured with a TextPaint at Common.spToPx size and
     * converted to dp; 200dp or less is one line, otherwise width / 200 + 1. Example: 450dp gives
     * 450 / 200 + 1 = 3 lines.
     */
    private int getLine(String str) {
        TextPaint textPaint = new TextPaint();
        textPaint.setTextSize(Common.spToPx(context));
        // The measurement ignores line breaks inside the string, so text with newlines is counted
        // by its total width only.
        Float textWidth = textPaint.measureText(str);
        int width = Common.pxToDp(context, textWidth);
        if (width <= DPWIDTH) {
            return 1;
        } else {
            //加1是因为,此处width除的时候有余数要算1行,余数等于0的时候不算
            return width / DPWIDTH + 1;

        }
    }

    /**
     * Returns the bubble text width in dp: capped at 200 when the text is wider, otherwise the
     * measured width plus 8. Example: 120dp gives 128 and 250dp gives 200; exactly 200dp gives
     * 208.
     */
    private int getWidth(String str) {
        TextPaint textPaint = new TextPaint();
        textPaint.setTextSize(Common.spToPx(context));
        Float textWidth = textPaint.measureText(str);
        int width = Common.pxToDp(context, textWidth);
        if (width > DPWIDTH) {
            return DPWIDTH;
        } else {
            return width+8;
        }
    }

    //根据文字得出需要的textView的最小宽度
    private int getTextViewWidthPx(String str) {
        // One-line text gets its measured width in px; multi-line text gets the full 200dp.
        if (getLine(str) == 1) {
            //在只有一行的情况下
            int width = getWidth(str);
            return Common.dpToPx(context, width);
        } else {
            //在多行的情况
            return Common.dpToPx(context, DPWIDTH);
        }

    }

    /**
     * Returns the bubble height in px from the line count. resize uses it only when there is one
     * line, and then the result is 45dp.
     */
    private int getTextViewHeightPx(String str) {
        // For n lines: 1 gives 45, 2 to 4 give 45 + (n - 1) * 16, and more than 4 give 55 + (n -
        // 1) * 16. Example: 3 lines give 77dp and 6 give 135dp. Each getLine call measures the
        // text again.
        int height = getLine(str) == 1 ? 45 : (getLine(str) > 4 ? 45 + 10 : 45) + (getLine(str) - 1) * 16;
        if (getLine(str) == 1) {
            return Common.dpToPx(context, 45);
        } else {
            return Common.dpToPx(context, height);
        }

    }

    // 通过传入背景、获取的字数长度等参数，进行调整
    @SuppressLint("SetTextI18n")
    private void resize(String str, TextView tv, TextView voicetime_tv, String type, Msg message) {
        // Sizes a bubble and fills its text. Voice rows take their width from the audio duration
        // and clear their text; other rows are sized from the measured text and show it with emoji
        // rendered. A layout where the bubble's params already exist is required, because they are
        // changed in place.
        int width;
        int height;
        int line;
        // The same voice test as onBindViewHolder, so only attachment 1 with ".wav" content is
        // sized by duration.
        if (message.getAttachment() == 1 && str.contains(".wav")) {
            String saveFullName = "";
            boolean isfileRight = true;
            // Both branches build the same default path; only contact mode checks the file size,
            // and a failed check switches to the content name.
            if (isContactAdapter) {
                saveFullName = FileUtil.getFolderName(job) + "/" + Uri.parse(message.getUrl()).getLastPathSegment();
                isfileRight = FileUtil.isFileSizeCorrect(message, job, context);
            } else {
                saveFullName = FileUtil.getFolderName(job) + "/" + Uri.parse(message.getUrl()).getLastPathSegment();
                isfileRight = true;
            }
            // Local messages (states 2, 3, 4) and voice files that fail the size check are read by
            // their content name under saveVoicePath.
            if (message.getReceived() == 2 || message.getReceived() == 4 || message.getReceived() == 3 || !isfileRight) {
                saveFullName = message.getContent();
            }
            // Any failure to read the duration, such as a missing file or absent metadata, falls
            // back to text sizing in the outer catch.
            try {
                android.media.MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                int duration;
                try {
                    mediaMetadataRetriever.setDataSource(FileUtil.saveVoicePath + saveFullName);
                    //获取时长，转为String
                    duration = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                } finally {
                    // Released in finally so the retriever is freed even when setDataSource or
                    // parseInt throws.
                    mediaMetadataRetriever.release();
                }

                // Whole seconds, with the remainder dropped; a 2.9 s clip counts as 2.
                int second = duration / 1000;
                // getVoiceLineWight returns px, which the switch below adds to the 44dp padding
                // allowance.
                width = getVoiceLineWight(context, second);
                // Height and line count for voice rows come from measuring the content string,
                // which here is the file name.
                height = getTextViewHeightPx(str.trim());
                line = getLine(str.trim());
                // The seconds label is set only for 1 to 62 seconds. Otherwise it is cleared.
                if (second > 0 && second < 63) {
                    voicetime_tv.setText(second + " \'\'");
                } else {
                    voicetime_tv.setText("");
                }
            } catch (Exception e) {
                // Fallback: the voice row is sized like text from its content, and the duration
                // label is cleared.
                e.printStackTrace();
                // Sized the same way as the text branch below.
                height = getTextViewHeightPx(str.trim());
                width = getTextViewWidthPx(str.trim());
                line = getLine(str.trim());
                voicetime_tv.setText("");
            }

        } else {
            height = getTextViewHeightPx(str.trim());
            width = getTextViewWidthPx(str.trim());
            line = getLine(str.trim());
        }
        switch (type) {
            // Width is the content width plus 44dp (13dp padding on each side plus 18). Example: a
            // 5-second voice gives 80 + 44 = 124dp. Height is fixed only for one line; multi-line
            // bubbles wrap their content.
            case LEFT_BUBBLE:
                // 设置内边距 --13dp
                tv.setPadding(Common.dpToPx(context, 13), Common.dpToPx(context, 8), Common.dpToPx(context, 13), Common.dpToPx(context, 8));
                // 1.计算行高
                if (line == 1) {
                    tv.getLayoutParams().height = height;
                } else {
                    tv.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
                // 2.计算宽度，外层可以显示的文字宽度:200dp-减去左右的padding 各-13dp
                tv.getLayoutParams().width = width + Common.dpToPx(context, (13 * 2 + 18));

                break;
            case RIGHT_BUBBLE:
                // 设置内边距 --13dp
                tv.setPadding(Common.dpToPx(context, 13), Common.dpToPx(context, 8), Common.dpToPx(context, 13), Common.dpToPx(context, 8));
                // 1.计算行高
                if (line == 1) {
                    tv.getLayoutParams().height = height;
                } else {
                    tv.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
                // 2.计算宽度，外层可以显示的文字宽度:200dp-减去左右的padding 各-13dp
                tv.getLayoutParams().width = width + Common.dpToPx(context, (13 * 2 + 18));
                break;
            case LEFT_BUBBLE_NOTIME:
                // 设置内边距 --13dp
                tv.setPadding(Common.dpToPx(context, 13), Common.dpToPx(context, 8), Common.dpToPx(context, 13), Common.dpToPx(context, 8));
                // 1.计算行高
                if (line == 1) {
                    tv.getLayoutParams().height = height;
                } else {
                    tv.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
                // 2.计算宽度，外层可以显示的文字宽度:200dp-减去左右的padding 各-13dp
                tv.getLayoutParams().width = width + Common.dpToPx(context, (13 * 2 + 18));
                break;
            case RIGHT_BUBBLE_NOTIME:
                // 设置内边距 --13dp
                tv.setPadding(Common.dpToPx(context, 13), Common.dpToPx(context, 8), Common.dpToPx(context, 13), Common.dpToPx(context, 8));
                // 1.计算行高
                if (line == 1) {
                    tv.getLayoutParams().height = height;
                } else {
                    tv.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
                // 2.计算宽度，外层可以显示的文字宽度:200dp-减去左右的padding 各-13dp
                tv.getLayoutParams().width = width + Common.dpToPx(context, (13 * 2 + 18));
                break;
            default:
                break;
        }


        // Forces the computed line count. requestLayout is needed because the layout params were
        // changed in place, not set again.
        tv.setLines(line);
        tv.requestLayout();
        // Voice bubbles show no text, only the icon and duration label drawn over them.
        if (message.getAttachment() == 1 && str.contains(".wav")) {
            tv.setText("");
        } else {
            tv.setText(EmojiUtils.getSmiledText(context, str.trim()));
        }

    }

    // 通过时间长度，换算成dp
    private static synchronized int getVoiceLineWight(Context mContext, int second) {
        // Maps duration to bubble width: 2 s or less gives 40dp, 3 to 10 s give 40 + 8 per second,
        // and longer gives 120dp. Example: 10 s gives 120, the same as any longer clip, and the
        // result is converted to px.
        int wight = 0;

        // Zero or negative seconds from a failed or tiny duration land here too, giving the
        // minimum 40dp.
        if (second <= 2) {
            wight = 40;
        } else if (second <= 10) {
            wight = (second * 8) + 40;
        } else {
            wight = 120;
        }
        return Common.dpToPx(mContext, wight);

    }

    /**
     * Chooses one of the four bubble layouts. A sender whose id differs from jobId goes left,
     * otherwise right; a null time picks the no-time variant.
     */
    private String group(Msg message, int jobId) {
        String type = "";
        // Compares ids only, so the current user's messages go right whatever the receiver is.
        if (message.getJobSend().getId() != jobId) {
            // 左边显示

            type = message.getTime() != null ? LEFT_BUBBLE : LEFT_BUBBLE_NOTIME;
        } else {
            // 右边显示
            type = message.getTime() != null ? RIGHT_BUBBLE : RIGHT_BUBBLE_NOTIME;
        }
        return type;
    }

    @Override
    public int getItemCount() {
        // Counts every list entry, including placeholders that onBindViewHolder hides.
        return datas.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it changes for every existing row when setLoadMoreData
        // inserts at the front.
        return position;
    }

    // 加载消息
    public void setLoadMoreData(List<Msg> data) {
        // Inserts the older messages at the front in their given order and reports one insertion
        // per item. Example: three messages give notifyItemInserted(0), (1), (2), which moves
        // every existing row down by three.
        int postion = 0;
        int count = data.size();
        // An empty list adds nothing and sends no notification.
        datas.addAll(0, data);
        for (int i = 0; i < count; i++) {
            notifyItemInserted(postion++);
        }
    }

    /**
     * Holds every widget of the shared row layout, looked up once per inflated view. The bind code
     * then only toggles visibility, text and listeners.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvSendImage;
        TextView tvTime;
        TextView tvLeftTail;
        TextView tvLeft;
        TextView tvRightTail;
        TextView tvRight;
        ProgressBar pbRightMessage;
        ImageView ivSendErrorWarning;
        ProgressBar pgLoading;
        ImageView ivImage;
        CircleTextImageView iconLeft;
        CircleTextImageView iconRight;
        TextView tvNameLeft;
        TextView tvNameRight;
        ImageView ivPlay;
        TextView videoTime;

        LinearLayout voiceSigner_left;
        TextView voiceTime_left;
        LinearLayout voiceSigner_right;
        TextView voiceTime_right;
        /**
         * Red dot shown for incoming voices whose stored isnew is 1, and hidden when the left
         * listener plays them.
         */
        ImageView iv_red_left;
        /**
         * Spinner for image files that are not fully downloaded. pgLoading is the separate one
         * used by segueGetViewFileLoading, and pbRightMessage shows the sending state.
         */
        ProgressBar pbLoading;

        /**
         * Each ID must exist in the layout given to the adapter, because the bind code uses these
         * fields without null checks.
         */
        ViewHolder(View view) {
            super(view);
            tvSendImage = view.findViewById(R.id.tv_send_image);
            tvTime = view.findViewById(R.id.tvTime);
            tvLeftTail = view.findViewById(R.id.tvLeftTail);
            tvLeft = view.findViewById(R.id.tvLeft);
            tvRightTail = view.findViewById(R.id.tvRightTail);
            tvRight = view.findViewById(R.id.tvRight);
            pbRightMessage = view.findViewById(R.id.pb_loadRight_message);
            ivSendErrorWarning = view.findViewById(R.id.iv_sendError_warning);
            pgLoading = view.findViewById(R.id.pgLoading);
            ivImage = view.findViewById(R.id.ivImage);
            iconLeft = view.findViewById(R.id.defaultIcon_group_left);
            iconRight = view.findViewById(R.id.defaultIcon_group_right);
            tvNameLeft = view.findViewById(R.id.tv_name_left);
            tvNameRight = view.findViewById(R.id.tv_name_right);
            //获取视频布局的控件
            ivPlay = view.findViewById(R.id.ivplay);
            videoTime = view.findViewById(R.id.tv_videoTime);
            //语音功能
            voiceSigner_left = view.findViewById(R.id.ll_singer_left);
            voiceTime_left = view.findViewById(R.id.tv_voicetime_left);
            voiceSigner_right = view.findViewById(R.id.ll_singer_right);
            voiceTime_right = view.findViewById(R.id.tv_voicetime_right);
            iv_red_left = view.findViewById(R.id.iv_red_left);
            pbLoading = view.findViewById(R.id.pb_load_img);
        }
    }
}
