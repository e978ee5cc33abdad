/*
 * Binds a list of chat messages into a RecyclerView, drawing each row as a left or right bubble,
 * with or without a time header. A row shows text, an image or video, or a voice clip, and text
 * bubbles are sized from the measured width of their text. onBindViewHolder first resets the
 * recycled holder, then hands the row to segueGetViewTextMessage or segueGetViewImage according to
 * the attachment flag and content. Voice rows get click listeners that drive the static player in
 * AudioRecoderUtils. Playback state is shared across rows through clickMesage, isPlayName, id,
 * replay, isOldVoice and FileUtil.allNewVoice, a map from message id to holder that playVoice
 * walks in id order to chain new voices.
 */
package net.syvovia.medical.wz.common.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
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
import android.widget.RelativeLayout;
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
import net.syvovia.medical.wz.activity.user.UserChatActivity;
import net.syvovia.medical.wz.bean.Job;
import net.syvovia.medical.wz.bean.Msg;
import net.syvovia.medical.wz.bean.coredata.CdNewVoiceMsg;
import net.syvovia.medical.wz.common.FileUtil;
import net.syvovia.medical.wz.common.dao.DaoCdNewVoiceMessage;
import net.syvovia.medical.wz.common.myInterface.VoiceIsPlayingInterface;
import net.syvovia.medical.wz.common.overide.TouchListenerOveriedForImageView;
import net.syvovia.medical.wz.common.overide.TouchListenerOveriedForTextView;
import net.syvovia.medical.wz.common.overide.TouchListenerOveriedForTextViewOfVoice;
import net.syvovia.medical.wz.common.util.AudioRecoderUtils;
import net.syvovia.medical.wz.common.util.Common;
import net.syvovia.medical.wz.common.util.EmojiUtils;

public class MessagesDiaAdapter extends RecyclerView.Adapter<MessagesDiaAdapter.ViewHolder> {

    /**
     * Widest text area in dp that getLine and getWidth measure against: text measuring 450 dp
     * wraps to 450 / 200 + 1 = 3 lines, and one-line text is capped at this width.
     */
    private final int DPWIDTH = 200;
    /**
     * group() compares each message's receiver id with job's id, so messages received by job are
     * drawn on the left and all others on the right; jobReceived is only passed on to the popup
     * and touch listeners.
     */
    private Job job, jobReceived;
    private List<Msg> datas;
    private Context context;
    /**
     * Layout inflated for every row; it must contain every view id looked up in ViewHolder,
     * whatever the message type.
     */
    private int resourceId;
    //判断是图片的气泡类型  箭头的左右与有无时间显示的结合 四个
    private final String LEFT_BUBBLE = "leftBubble";
    /**
     * The four group names are returned by group() and matched in String switches, which compare
     * with equals, so the values must stay distinct.
     */
    private final String LEFT_BUBBLE_NOTIME = "leftBubble_noTime";
    private final String RIGHT_BUBBLE = "rightBubble";
    private final String RIGHT_BUBBLE_NOTIME = "rightBubble_noTime";

    /**
     * Changes where incoming images are looked for in segueGetViewImage, and whether resize checks
     * a voice file's size before reading its duration.
     */
    private boolean isContactAdapter;

    //当前的StopAnim
    private List<AnimationDrawable> mAnimationDrawables;
    /**
     * Last left-side voice message clicked; a fresh Msg acts as "none", and its id is compared
     * with the clicked row's to drop the previous entry from FileUtil.allNewVoice.
     */
    private Msg clickMesage;
    /**
     * Read in the left voice listener together with the player's presence: when true, the next
     * click builds a new MediaPlayer instead of only restarting the animation.
     */
    private boolean isOldVoice;
    //当前播放语音的内容
    private String isPlayName;
    /**
     * Message id recorded when playback starts, next to isPlayName; a rebind treats a row as the
     * playing one only when both its id and its content match.
     */
    private int id;
    //标记显示时是否连播
    private boolean replay;

    /**
     * Replaces FileUtil.allNewVoice with an empty map, so building another adapter drops every
     * holder registered by the previous one. replay starts true so the first left-side click
     * builds a new player.
     */
    public MessagesDiaAdapter(Context context, int resourceId, List<Msg> datas, Job job,
                              Job jobReceived, boolean isContactAdapter) {
        this.context = context;
        this.resourceId = resourceId;
        this.datas = datas;
        this.job = job;
        this.jobReceived = jobReceived;
        this.isContactAdapter = isContactAdapter;
        mAnimationDrawables = new ArrayList<>();
        FileUtil.allNewVoice = new LinkedHashMap<>();
        clickMesage = new Msg();
        isOldVoice = false;
        replay = true;

    }

    /**
     * Returns the same list the adapter binds from, so changes made through it still need the
     * matching notify calls.
     */
    public List<Msg> getDatas() {
        return datas;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every row inflates the same layout whatever viewType is; attachToRoot is false because
        // RecyclerView attaches the view itself.
        final View view = LayoutInflater.from(context).inflate(resourceId, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Binds one row in three stages. It resets the recycled views and the status indicators, then
     * fills the bubble for text, image or voice. Last it attaches the touch and popup listeners.
     * The order matters: the voice block reads the contains flag and the drawables prepared
     * earlier, and the final listeners cover every row type.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        final Msg message = datas.get(position);
        // The alpha comes from the list size and the row position and is later applied to the text
        // bubble backgrounds only.
        final int alpha = Common.getAlpha(datas.size(), position);
        // Null rows and rows with id -1 are skipped, and their recycled holder is hidden so it
        // shows nothing an earlier bind left on it.
        if (message == null || message.getId() == -1) {
            holder.itemView.setVisibility(View.GONE);
            return;
        }
        // A holder hidden for an earlier skipped row must be shown again, because the same holder
        // can be rebound to a real message.
        holder.itemView.setVisibility(View.VISIBLE);
        // The listener passes sender id, receiver id, content and the message to the activity;
        // context must be a UserChatActivity or the cast throws when the icon is clicked.
        holder.ivSendErrorWarning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((UserChatActivity) context).sendErrorWarningOnclick(
                        message.getJobSend().getId(), message.getJobReceived().getId(),
                        message.getContent(), message);
            }
        });
        // Writes the string "null" back into the message, so the later contains(".wav") and equals
        // calls on content never see a null.
        if (message.getContent() == null) {
            message.setContent("null");
        }
        // True when the message was received by job, i.e. it is drawn on the left; it picks the
        // left or right voice widgets and which image file is searched.
        final boolean contains = this.group(message, job.getId()).contains("left");
        // Every indicator that some message type turns on is switched off first, since a recycled
        // holder keeps whatever the previous bind left on it.
        holder.pbRightMessage.setVisibility(View.GONE);
        holder.ivSendErrorWarning.setVisibility(View.GONE);
        holder.tvSendImage.setVisibility(View.VISIBLE);
        //重置语音相关控件
        holder.voiceSigner_left.setVisibility(View.GONE);
        holder.voiceTime_left.setVisibility(View.GONE);
        holder.voiceSigner_right.setVisibility(View.GONE);
        holder.voiceTime_right.setVisibility(View.GONE);
        holder.iv_red_left.setVisibility(View.GONE);
        holder.pbLoading.setVisibility(View.GONE);
        holder.ivImage.setImageBitmap(null);
        // Status 2 shows the right-side progress bar and status 3 shows the error icon instead;
        // any other status leaves both hidden after the reset above.
        if (message.getReceived() == 2) {
            holder.pbRightMessage.setVisibility(View.VISIBLE);
            holder.ivSendErrorWarning.setVisibility(View.GONE);
        }
        if (message.getReceived() == 3) {
            holder.ivSendErrorWarning.setVisibility(View.VISIBLE);
            holder.pbRightMessage.setVisibility(View.GONE);
        }
        //区分消息类型
        if (message.getAttachment() == 0) {//文字消息
            holder.ivPlay.setVisibility(View.GONE);
            holder.videoTime.setVisibility(View.GONE);
            segueGetViewTextMessage(message, job.getId(), holder, alpha);
        } else {
            // Any attachment whose content has no ".wav" takes the image path, including videos,
            // which segueGetViewImage recognises by an mp4 suffix.
            if (!message.getContent().contains(".wav")) {//是图片的消息

                // Statuses 2, 3 and 4 are read from a local path in segueGetViewImage, so no
                // loading spinner or size check is used here.
                if (message.getReceived() == 2 || message.getReceived() == 3 || message.getReceived() == 4) {
                    //显示本人的
                    if (isContactAdapter) {
                        segueGetViewImage(message, holder, job.getId(), contains);
                    } else {
                        segueGetViewImage(message, holder, job.getId(), contains);
                    }
                } else {
                    if (isContactAdapter) {
                        //显示别人的 存在就直接显示
                        if (!contains && FileUtil.isFileExists(message, context)) {
                            segueGetViewImage(message, holder, job.getId(), false);
                            holder.pbLoading.setVisibility(View.GONE);
                        } else {
                            // When the size check fails the spinner is shown and the image is
                            // still bound; ivPlay is hidden after the bind so a row still loading
                            // shows no play icon.
                            if (FileUtil.isFileSizeCorrect(message, job, context)) {
                                segueGetViewImage(message, holder, job.getId(), contains);
                                holder.pbLoading.setVisibility(View.GONE);
                            } else {
                                //图片大小不正确就显示加载资源
                                holder.pbLoading.setVisibility(View.VISIBLE);
                                segueGetViewImage(message, holder, job.getId(), contains);
                                holder.ivPlay.setVisibility(View.GONE);
                            }


                        }
                    } else {
                        //显示别人的 文件大小正确就直接显示
                        if (FileUtil.isFileSizeCorrect(message, job, context)) {
                            segueGetViewImage(message, holder, job.getId(), contains);
                            holder.pbLoading.setVisibility(View.GONE);
                        } else {
                            //图片大小不正确就显示加载资源
                            holder.pbLoading.setVisibility(View.VISIBLE);
                            segueGetViewImage(message, holder, job.getId(), contains);
                            holder.ivPlay.setVisibility(View.GONE);
                        }

                    }
                }
            } else {
                //显示语音模块 包括播放语音模块 重置内容 隐藏图片控件以及留下文字控件
                holder.ivPlay.setVisibility(View.GONE);
                holder.videoTime.setVisibility(View.GONE);
                // The left signal layout's background must be an AnimationDrawable, or this cast
                // throws during bind.
                final AnimationDrawable animationDrawable = (AnimationDrawable) holder.voiceSigner_left.getBackground();
                // Toggles playback for a left-side voice. If the animation was running it stops
                // everything and releases the player; otherwise it starts the animation and either
                // builds a new player for this file or only restarts the animation. Completion
                // calls playVoice so the next new voice in the map can follow.
                final View.OnClickListener voiceListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Moving to another message removes the previously clicked one from the
                        // new-voice map, so playVoice cannot chain back to it.
                        if (clickMesage.getId() != message.getId()) {
                            FileUtil.allNewVoice.remove(clickMesage.getId());
                        }
                        clickMesage = message;
                        //标记该语音不再是新语音
                        DaoCdNewVoiceMessage.updateCdNeWVoiceMessage(message.getId());
                        // The running state must be read before resetAnim, which stops every
                        // registered drawable including this one; read afterwards it would always
                        // be false.
                        boolean running = animationDrawable.isRunning();
                        resetAnim(animationDrawable);
                        //如果动画没有播放 改变当前的播放状态为播放
                        if (!running) {
                            animationDrawable.start();
                            // If the focus request throws, the click ends here and the player is
                            // left as it was.
                            try {
                                AudioRecoderUtils.requestAudioFocus();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                return;
                            }
                            //如果播放器是空值 或者不是新语言语进来 就要初始化最新音频
                            if (!(AudioRecoderUtils.player != null && !isOldVoice) || (AudioRecoderUtils.player != null && replay)) {
                                if (AudioRecoderUtils.player != null) {
                                    AudioRecoderUtils.player.release();
                                    AudioRecoderUtils.player = null;
                                }
                                // Set back to true so any click after a chained one builds its own
                                // player.
                                replay = true;
                                AudioRecoderUtils.player = new MediaPlayer();
                                //回退语音播放
                                String path;
                                if (isContactAdapter) {
                                    // The file is looked up under the job's folder using the last
                                    // path segment of the message URL; either adapter mode builds
                                    // the same path.
                                    path = FileUtil.getFolderName(job) + "/"
                                            + Uri.parse(message.getUrl()).getLastPathSegment();

                                } else {
                                    path = FileUtil.getFolderName(job) + "/"
                                            + Uri.parse(message.getUrl()).getLastPathSegment();
                                }
                                // For statuses 2, 3 and 4 the content itself is the path under
                                // saveVoicePath.
                                if (message.getReceived() == 2 || message.getReceived() == 4 || message.getReceived() == 3) {
                                    path = message.getContent();
                                }
                                try {
                                    AudioRecoderUtils.player.setDataSource(FileUtil.saveVoicePath + path);
                                    // While the audio mode is in-communication the voice-call
                                    // stream is used and modeReceiver is shown; the completion,
                                    // stop and error paths hide it again.
                                    if (AudioRecoderUtils.mAudioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
                                        AudioRecoderUtils.modeReceiver.setVisibility(View.VISIBLE);
                                        AudioRecoderUtils.player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                                    }
                                    AudioRecoderUtils.player.prepareAsync();
                                    AudioRecoderUtils.player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                        //准备完毕后开始播放 播放过程中需要显示动画
                                        @Override
                                        public void onPrepared(MediaPlayer mediaPlayer) {
                                            AudioRecoderUtils.player.start();
                                        }
                                    });
                                    animationDrawable.start();
                                    //记录当前播放的音频 用于跳动继续播放后的动画显示
                                    isPlayName = message.getContent();
                                    id = message.getId();
                                    AudioRecoderUtils.player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                                        @Override
                                        public void onSeekComplete(MediaPlayer mediaPlayer) {
                                            // A seek that lands at the full duration counts as
                                            // finished: the animation stops and the message leaves
                                            // the new-voice map.
                                            if (AudioRecoderUtils.player.getCurrentPosition() == AudioRecoderUtils.player.getDuration()) {
                                                animationDrawable.stop();
                                                FileUtil.allNewVoice.remove(message.getId());
                                            }
                                        }
                                    });
                                    // Clears the playing name and releases the shared player
                                    // before playVoice, so the next click builds a new player;
                                    // focus is abandoned only inside playVoice when no next voice
                                    // exists.
                                    AudioRecoderUtils.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                        @Override
                                        public void onCompletion(MediaPlayer mediaPlayer) {
                                            isPlayName = "";
                                            AudioRecoderUtils.player.release();
                                            AudioRecoderUtils.player = null;
                                            AudioRecoderUtils.modeReceiver.setVisibility(View.GONE);
                                            animationDrawable.selectDrawable(0);//把第一帧生产的透明图片作为默认的第一帧
                                            animationDrawable.stop();
                                            playVoice(message);
                                        }
                                    });
                                } catch (Exception e) {
                                    // Any failure to open or prepare the file undoes the start:
                                    // name cleared, animations reset, player released and set to
                                    // null, focus abandoned.
                                    e.printStackTrace();
                                    isPlayName = "";
                                    resetAnim(animationDrawable);
                                    AudioRecoderUtils.modeReceiver.setVisibility(View.GONE);
                                    AudioRecoderUtils.player.release();
                                    AudioRecoderUtils.player = null;
                                    AudioRecoderUtils.abandonAudioFocus();
                                }
                            } else {
                                replay = true;
                                animationDrawable.start();
                                isPlayName = message.getContent();
                                id = message.getId();
                            }
                            //如果最新语音红点出现了才算是新 否则就是旧语
                            if (!(holder.iv_red_left.getVisibility() == View.VISIBLE || clickMesage.getId() == message.getId())) {
                                isOldVoice = true;
                            } else {
                                holder.iv_red_left.setVisibility(View.GONE);
                                isOldVoice = false;
                            }
                        } else {
                            // Stopping clears all shared playback state: clickMesage becomes empty
                            // and replay and isOldVoice are both true, so the next click on any
                            // row builds a fresh player.
                            isPlayName = "";
                            clickMesage = new Msg();
                            replay = true;
                            isOldVoice = true;
                            resetAnim(animationDrawable);
                            //停止播放语音 释放资源
                            AudioRecoderUtils.modeReceiver.setVisibility(View.GONE);
                            FileUtil.allNewVoice.remove(message.getId());
                            if (AudioRecoderUtils.player != null) {
                                try {
                                    // reset() is tried before release() and its exception is only
                                    // logged, so release and the null assignment still run.
                                    AudioRecoderUtils.player.reset();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                AudioRecoderUtils.player.release();
                                AudioRecoderUtils.player = null;
                            }
                            AudioRecoderUtils.abandonAudioFocus();
                        }
                    }
                };
                final AnimationDrawable animationDrawable_right = (AnimationDrawable) holder.voiceSigner_right.getBackground();
                // Plays a right-side voice. Unlike the left listener it always builds a new
                // player, prepares it synchronously and does not chain to another voice on
                // completion.
                View.OnClickListener voiceListenerRight = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // A right-side click resets the left-side state first: replay and
                        // isOldVoice become true and clickMesage is cleared, so a later left click
                        // builds its own player.
                        replay = true;
                        isOldVoice = true;
                        FileUtil.allNewVoice.remove(clickMesage.getId());

                        clickMesage = new Msg();
                        boolean running = animationDrawable_right.isRunning();
                        resetAnim(animationDrawable_right);
                        //如果动画没有播放 改变当前的播放状态为播放
                        if (!running) {
                            AudioRecoderUtils.requestAudioFocus();
                            if (AudioRecoderUtils.player != null) {
                                try {
                                    AudioRecoderUtils.player.reset();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                AudioRecoderUtils.player.release();
                                AudioRecoderUtils.player = null;
                            }
                            //回退语音播放
                            AudioRecoderUtils.player = new MediaPlayer();
                            AudioRecoderUtils.player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                                @Override
                                public void onSeekComplete(MediaPlayer mediaPlayer) {
                                    if (AudioRecoderUtils.player.getCurrentPosition() == AudioRecoderUtils.player.getDuration()) {
                                        animationDrawable_right.stop();
                                        FileUtil.allNewVoice.remove(message.getId());
                                    }
                                }
                            });
                            // Completion here abandons focus itself instead of calling playVoice,
                            // so right-side voices never chain.
                            AudioRecoderUtils.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mediaPlayer) {
                                    isPlayName = "";
                                    AudioRecoderUtils.player.release();
                                    AudioRecoderUtils.player = null;
                                    AudioRecoderUtils.modeReceiver.setVisibility(View.GONE);
                                    animationDrawable_right.selectDrawable(0);
                                    animationDrawable_right.stop();
                                    AudioRecoderUtils.abandonAudioFocus();
                                }
                            });
                            String path;
                            if (isContactAdapter) {
                                path = FileUtil.getFolderName(job) + "/"
                                        + Uri.parse(message.getUrl()).getLastPathSegment();
                            } else {
                                path = FileUtil.getFolderName(job) + "/"
                                        + Uri.parse(message.getUrl()).getLastPathSegment();
                            }
                            if (message.getReceived() == 2 || message.getReceived() == 4 || message.getReceived() == 3) {
                                path = message.getContent();
                            }
                            try {
                                AudioRecoderUtils.player.setDataSource(FileUtil.saveVoicePath + path);
                                if (AudioRecoderUtils.mAudioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
                                    AudioRecoderUtils.modeReceiver.setVisibility(View.VISIBLE);
                                    AudioRecoderUtils.player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                                }
                                // prepare() returns only once the player is ready, so start() and
                                // the animation can follow straight away.
                                AudioRecoderUtils.player.prepare();
                                AudioRecoderUtils.player.start();
                                animationDrawable_right.start();
                                isPlayName = message.getContent();
                                id = message.getId();
                            } catch (Exception e) {
                                e.printStackTrace();
                                isPlayName = "";
                                AudioRecoderUtils.modeReceiver.setVisibility(View.GONE);
                                AudioRecoderUtils.player.release();
                                AudioRecoderUtils.player = null;
                                AudioRecoderUtils.abandonAudioFocus();
                            }
                        } else {
                            isPlayName = "";
                            //停止播放语音 释放资源
                            animationDrawable_right.stop();
                            AudioRecoderUtils.modeReceiver.setVisibility(View.GONE);
                            if (AudioRecoderUtils.player != null) {
                                try {
                                    AudioRecoderUtils.player.reset();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                AudioRecoderUtils.player.release();
                                AudioRecoderUtils.player = null;
                            }
                            AudioRecoderUtils.abandonAudioFocus();
                        }
                    }
                };
                //点击事件
                holder.tvLeft.setOnClickListener(voiceListener);
                holder.tvLeftTail.setOnClickListener(voiceListener);
                holder.tvRight.setOnClickListener(voiceListenerRight);
                holder.tvRightTail.setOnClickListener(voiceListenerRight);
                // Only left-side voices consult the stored new-voice record; right-side ones only
                // show their signal and duration widgets.
                if (contains) {
                    CdNewVoiceMsg cdNeWVoiceMessage = DaoCdNewVoiceMessage.getCdNeWVoiceMessage(message.getId());
                    // A record with isnew 1 pins this holder as non-recyclable and stores it in
                    // the map under the message id, so playVoice can click it later; any holder
                    // stored before under the same id is made recyclable again.
                    if (cdNeWVoiceMessage != null && cdNeWVoiceMessage.getIsnew() == 1) {
                        //设置刚显示消息时 这条消息不能被回收
                        holder.setIsRecyclable(false);
                        ViewHolder viewHolder = FileUtil.allNewVoice.get(message.getId());
                        if (viewHolder != null) {
                            //处理id重新赋值之前的消息的显示问题 设置为可回收
                            viewHolder.setIsRecyclable(true);
                        }
                        FileUtil.allNewVoice.put(message.getId(), holder);
                        holder.iv_red_left.setVisibility(View.VISIBLE);
                    } else if (cdNeWVoiceMessage != null && cdNeWVoiceMessage.getIsnew() == 0) {
                        ViewHolder viewHolder = FileUtil.allNewVoice.get(message.getId());
                        if (viewHolder != null) {
                            //连播后就不再接受连播的消息了
                            //连播后不再新增关于新语音的消息
                            holder.setIsRecyclable(false);
                            replay = false;
                            if (message.getTime() == null) {
                                holder.tvLeft.performClick();
                            } else {
                                holder.tvLeftTail.performClick();
                            }
                        }
                    }
                    holder.voiceSigner_left.setVisibility(View.VISIBLE);
                    holder.voiceTime_left.setVisibility(View.VISIBLE);
                } else {
                    //自己设置自己的播放语言类型 本人的语言类型设置都为旧语言
                    holder.voiceSigner_right.setVisibility(View.VISIBLE);
                    holder.voiceTime_right.setVisibility(View.VISIBLE);
                }
                // Voice rows are then laid out like a text bubble; resize sees the ".wav" content
                // and sizes the bubble by duration instead of text.
                segueGetViewTextMessage(message, job.getId(), holder, alpha);
            }


        }


        // 语音的显示
        if (message.getAttachment() == 1 && message.getContent().contains(".wav")) {
            //内容和附件的类型都为语音 就是语音动画 并且设置点击事件
            AnimationDrawable animationDrawable;
            if (contains) {
                // Left rows use the left signal drawable and right rows the right one, matching
                // the listener that starts their playback.
                animationDrawable = (AnimationDrawable) holder.voiceSigner_left.getBackground();
            } else {
                animationDrawable = (AnimationDrawable) holder.voiceSigner_right.getBackground();
            }
            final AnimationDrawable finalAnimationDrawable = animationDrawable;
            // Rebinding the row that is currently playing restarts its animation. The player
            // callbacks are then replaced so they stop this row's drawable. isPlayName is cleared
            // to "" on stop, on completion and when a voice can't be opened, so a finished voice
            // never matches.
            if (isPlayName != null && message.getId() == id && message.getContent().equals(isPlayName)) {
                finalAnimationDrawable.start();
                // The player's callbacks are replaced so they stop this holder's drawable, which
                // may differ from the one captured when playback began.
                AudioRecoderUtils.player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer mediaPlayer) {
                        if (AudioRecoderUtils.player.getCurrentPosition() == AudioRecoderUtils.player.getDuration()) {
                            finalAnimationDrawable.stop();
                            FileUtil.allNewVoice.remove(message.getId());
                        }
                    }
                });
                AudioRecoderUtils.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        isPlayName = "";
                        AudioRecoderUtils.player.release();
                        AudioRecoderUtils.player = null;
                        AudioRecoderUtils.modeReceiver.setVisibility(View.GONE);
                        finalAnimationDrawable.selectDrawable(0);
                        finalAnimationDrawable.stop();
                        playVoice(message);
                    }
                });
            } else {
                //不是当前播放的语音 重置动画
                if (!mAnimationDrawables.contains(finalAnimationDrawable)) {
                    mAnimationDrawables.add(finalAnimationDrawable);
                }
                finalAnimationDrawable.selectDrawable(0);
                finalAnimationDrawable.stop();
            }

            // The touch listener gets the drawable and the shared drawable list; its callback
            // updates isPlayName with the path it reports, keeping rebinds in step with playback
            // it starts.
            TouchListenerOveriedForTextViewOfVoice.TouchListener touchListenerOveriedForImageView =
                    new TouchListenerOveriedForTextViewOfVoice.TouchListener(context, job, message, isContactAdapter, finalAnimationDrawable, mAnimationDrawables, contains);
            touchListenerOveriedForImageView.setVoiceIsPlayingInterface(new VoiceIsPlayingInterface() {
                @Override
                public void callBackRefreshPosition(String path) {
                    isPlayName = path;
                }
            });
            TouchListenerOveriedForTextViewOfVoice.showVoice(holder.tvLeft, touchListenerOveriedForImageView);
            TouchListenerOveriedForTextViewOfVoice.showVoice(holder.tvLeftTail, touchListenerOveriedForImageView);
            TouchListenerOveriedForTextViewOfVoice.showVoice(holder.tvRight, touchListenerOveriedForImageView);
            TouchListenerOveriedForTextViewOfVoice.showVoice(holder.tvRightTail, touchListenerOveriedForImageView);
        } else {
            TouchListenerOveriedForTextView.showPopup(holder.tvLeft, context, job, message, contains, jobReceived);
            TouchListenerOveriedForTextView.showPopup(holder.tvLeftTail, context, job, message, contains, jobReceived);
            TouchListenerOveriedForTextView.showPopup(holder.tvRight, context, job, message, contains, jobReceived);
            TouchListenerOveriedForTextView.showPopup(holder.tvRightTail, context, job, message, contains, jobReceived);
        }
        // Every row, including text and voice rows, gets the image view's touch handling.
        TouchListenerOveriedForImageView.showPopupOrImg(holder.ivImage, holder.ivImage, context, job, jobReceived, message, contains);


    }

    /*
     **点击下一条继续播放
     */
    private void playVoice(Msg message) {
        clickMesage = new Msg();
        MessagesDiaAdapter.ViewHolder next = null;
        Iterator<Map.Entry<Integer, ViewHolder>> iterator = FileUtil.allNewVoice.entrySet().iterator();
        List<Integer> key_list = new ArrayList<>();
        while (iterator.hasNext()) {
            key_list.add(iterator.next().getKey());
        }
        Collections.sort(key_list);
        int index;

        if (key_list.contains(message.getId()) && (index = key_list.indexOf(message.getId())) < key_list.size() - 1) {
            next = FileUtil.allNewVoice.get(key_list.get(index + 1));
        }

        Log.v("语音-------", FileUtil.allNewVoice.size() + "");
        // The finished message is removed only after next has been looked up, because its index in
        // the sorted key list is needed first.
        FileUtil.allNewVoice.remove(message.getId());
        if (next != null) {
            // replay false makes the clicked listener skip the rebuild check for a present player;
            // the tvLeft or tvLeftTail choice uses the finished message's time, not next's.
            replay = false;
            if (message.getTime() == null) {
                next.tvLeft.performClick();
            } else {
                next.tvLeftTail.performClick();
            }
        } else {
            AudioRecoderUtils.abandonAudioFocus();
        }
    }


    /*
     ** 重置最新语音停止播放动画
     */
    private void resetAnim(AnimationDrawable animationDrawable) {
        if (!mAnimationDrawables.contains(animationDrawable)) {
            mAnimationDrawables.add(animationDrawable);
        }
        for (AnimationDrawable animationDrawable1 : mAnimationDrawables) {
            animationDrawable1.selectDrawable(0);
            animationDrawable1.stop();
        }
    }

    /*
     **下拉加载消息
     */
    public void setLoadMoreData(List<Msg> messages) {
        final int size = messages.size();
        datas.addAll(0, messages);
        int pos = 0;
        for (int i = 0; i < size; i++) {
            notifyItemInserted(pos);
            pos++;
        }
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }

    /**
     * The id is the row's position, so every item's id shifts when setLoadMoreData prepends
     * messages.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Lays out an image or video row. It hides the text bubbles, sets the image 120 dp high with
     * left or right gravity and an 8 dp margin, and locates the file from status and side. Only a
     * file that exists with exactly the recorded size is loaded. Videos get a play icon and a
     * duration label.
     */
    @SuppressLint("RtlHardcoded")
    private void segueGetViewImage(final Msg message, final ViewHolder holder, int jobId, boolean contains) {

        holder.tvLeftTail.setVisibility(View.GONE);
        holder.tvLeft.setVisibility(View.GONE);
        holder.tvRight.setVisibility(View.GONE);
        holder.tvRightTail.setVisibility(View.GONE);
        holder.pgLoading.setVisibility(View.GONE);
        holder.ivImage.setVisibility(View.VISIBLE);
        //更改内容和时间等布局参数
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                Common.dpToPx(context, 120));
        int margin = Common.dpToPx(context, 8);
        String group = group(message, jobId);
        switch (group) {
            case LEFT_BUBBLE:
                // Only left groups hide tvSendImage; right groups keep the visibility set at the
                // start of onBindViewHolder.
                holder.tvSendImage.setVisibility(View.GONE);
                holder.tvTime.setVisibility(View.VISIBLE);
                holder.tvTime.setText(Common.getIntellTimeWithHM(message.getTime()));
                layoutParams.gravity = Gravity.LEFT;
                layoutParams.setMargins(margin, 0, 0, 0);
                holder.ivImage.setLayoutParams(layoutParams);
                break;
            case LEFT_BUBBLE_NOTIME:
                holder.tvSendImage.setVisibility(View.GONE);
                holder.tvTime.setVisibility(View.GONE);
                layoutParams.gravity = Gravity.LEFT;
                layoutParams.setMargins(margin, 0, 0, 0);
                holder.ivImage.setLayoutParams(layoutParams);
                break;
            case RIGHT_BUBBLE:
                holder.tvTime.setVisibility(View.VISIBLE);
                holder.tvTime.setText(Common.getIntellTimeWithHM(message.getTime()));
                layoutParams.gravity = Gravity.RIGHT;
                layoutParams.setMargins(0, 0, margin, 0);
                holder.ivImage.setLayoutParams(layoutParams);
                break;
            case RIGHT_BUBBLE_NOTIME:
                holder.tvTime.setVisibility(View.GONE);
                layoutParams.gravity = Gravity.RIGHT;
                layoutParams.setMargins(0, 0, margin, 0);
                holder.ivImage.setLayoutParams(layoutParams);
                break;
        }
        // Statuses 2, 3 and 4 treat the URL as a directory and the content as the file name; the
        // size is then taken from that file, so the size check below passes whenever the file
        // exists.
        File file;
        if (message.getReceived() == 2 || message.getReceived() == 3 || message.getReceived() == 4) {
            //从本地路径取本地图片
            file = new File(message.getUrl(), message.getContent());
            message.setSize((int) file.length());
        } else {
            //显示别人的对话 存在就直接显示
            if (!contains && isContactAdapter && FileUtil.isFileExists(message, context)) {
                // The suffix is the text after the last dot; a name without a dot gives index -1,
                // so the whole name is compared with "mp4" and the cache folder is used.
                int pos = message.getContent().lastIndexOf(".");
                String suffix = message.getContent().substring(pos + 1);
                if (suffix.equals("mp4")) {
                    file = new File(FileUtil.saveVideoPath + message.getContent());
                } else {
                    file = new File(context.getCacheDir(), message.getContent());
                }

            } else {
                // All other rows read from the app's files folder, under the job's folder and the
                // URL's last path segment.
                String path = FileUtil.getFolderName(job) + "/"
                        + Uri.parse(message.getUrl()).getLastPathSegment();
                file = new File(context.getFilesDir(), path);
            }
        }
        holder.ivImage.setClipToOutline(true);
        //加载图片
        if (file.exists() && file.length() == message.getSize()) {
            try {
                String path = file.getPath();
                int pos = path.lastIndexOf(".");
                String suffix = path.substring(pos + 1);
                if (suffix.equals("mp4")) {
                    holder.ivPlay.setVisibility(View.VISIBLE);
                    holder.videoTime.setVisibility(View.VISIBLE);
                    Glide.with(context)
                            .load(Uri.fromFile(file))
                            .override(Common.dpToPx(context, 160), Common.dpToPx(context, 120))
                            .fitCenter()
                            .into(holder.ivImage);
                    // Duration metadata is in milliseconds and is truncated to whole seconds; a
                    // missing value makes parseInt throw, which the outer catch sends to
                    // showWrongImage.
                    MediaMetadataRetriever media = new MediaMetadataRetriever();
                    int time;
                    try {
                    media.setDataSource(file.getPath());
                    time = Integer.parseInt(media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000;
                    } finally {
                        media.release();
                    }
                    // Formats the duration as minutes and seconds with zero padding, e.g. 5 s
                    // gives "00:05", 75 s gives "01:15" and 605 s gives "10:05"; minutes are never
                    // split into hours.
                    String videoTime;
                    if (time < 60) {
                        if (time > 9) {
                            videoTime = "00:" + time;
                        } else {
                            videoTime = "00:0" + time;
                        }
                    } else {
                        if (time % 60 > 9) {
                            if (time / 60 > 9) {
                                videoTime = (time / 60) + ":" + time % 60;
                            } else {
                                videoTime = "0" + (time / 60) + ":" + time % 60;
                            }

                        } else {
                            if (time / 60 > 9) {
                                videoTime = (time / 60) + ":0" + time % 60;
                            } else {
                                videoTime = "0" + (time / 60) + ":0" + time % 60;
                            }

                        }
                    }
                    holder.videoTime.setText(videoTime);

                } else {
                    holder.ivPlay.setVisibility(View.GONE);
                    holder.videoTime.setVisibility(View.GONE);
                    Glide.with(context)
                            .load(file)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .override(Common.dpToPx(context, 160), Common.dpToPx(context, 120))
                            .fitCenter()
                            .into(holder.ivImage);
                    Log.v("image控件宽度----", "" + holder.ivImage.getWidth());
                }
            } catch (Exception e) {
                e.printStackTrace();
                showWrongImage(holder, context);
            }
        } else {
            showWrongImage(holder, context);
        }

    }

    private void showWrongImage(ViewHolder holder, Context context) {
    }

    /**
     * Shows exactly one of the four text bubbles chosen by group(), hides the other three and the
     * image, sizes it with resize and applies the row alpha to its background; only the groups
     * with a time show tvTime.
     */
    private void segueGetViewTextMessage(Msg message, int jobId, final ViewHolder holder, int alpha) {

        holder.pgLoading.setVisibility(View.GONE);
        holder.ivImage.setVisibility(View.GONE);
        String group = group(message, jobId);
        switch (group) {
            case LEFT_BUBBLE:
                holder.tvTime.setVisibility(View.VISIBLE);
                holder.tvTime.setText(Common.getIntellTimeWithHM(message.getTime()));
                holder.tvLeftTail.setVisibility(View.VISIBLE);
                //更改内容和时间等布局参数
                resize(message.getContent(), holder.tvLeftTail, holder.voiceTime_left, LEFT_BUBBLE, message);
                holder.tvLeftTail.getBackground().setAlpha(alpha);
                holder.tvLeft.setVisibility(View.GONE);
                holder.tvRightTail.setVisibility(View.GONE);
                holder.tvRight.setVisibility(View.GONE);
                break;
            case LEFT_BUBBLE_NOTIME:
                holder.tvLeft.setVisibility(View.VISIBLE);
                //更改内容和时间等布局参数
                resize(message.getContent(), holder.tvLeft, holder.voiceTime_left, LEFT_BUBBLE_NOTIME, message);
                holder.tvLeft.getBackground().setAlpha(alpha);
                holder.tvTime.setVisibility(View.GONE);
                holder.tvLeftTail.setVisibility(View.GONE);
                holder.tvRightTail.setVisibility(View.GONE);
                holder.tvRight.setVisibility(View.GONE);
                break;
            case RIGHT_BUBBLE:
                holder.tvTime.setVisibility(View.VISIBLE);
                holder.tvTime.setText(Common.getIntellTimeWithHM(message.getTime()));
                holder.tvRightTail.setVisibility(View.VISIBLE);
                //更改内容和时间等布局参数
                resize(message.getContent(), holder.tvRightTail, holder.voiceTime_right, RIGHT_BUBBLE, message);
                holder.tvRightTail.getBackground().setAlpha(alpha);
                holder.tvLeftTail.setVisibility(View.GONE);
                holder.tvLeft.setVisibility(View.GONE);
                holder.tvRight.setVisibility(View.GONE);
                break;
            case RIGHT_BUBBLE_NOTIME:
                holder.tvRight.setVisibility(View.VISIBLE);
                //更改内容和时间等布局参数
                resize(message.getContent(), holder.tvRight, holder.voiceTime_right, RIGHT_BUBBLE_NOTIME, message);
                holder.tvRight.getBackground().setAlpha(alpha);
                holder.tvTime.setVisibility(View.GONE);
                holder.tvLeftTail.setVisibility(View.GONE);
                holder.tvLeft.setVisibility(View.GONE);
                holder.tvRightTail.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Shows the loading spinner in place of every bubble, image and video widget, aligned left or
     * right by group with a 0 dp margin.
     */
    @SuppressLint("RtlHardcoded")
    private void segueGetViewFileLoading(Msg message, int jobId, final ViewHolder holder) {
        holder.tvTime.setVisibility(View.GONE);
        holder.tvLeftTail.setVisibility(View.GONE);
        holder.tvLeft.setVisibility(View.GONE);
        holder.tvRight.setVisibility(View.GONE);
        holder.tvRightTail.setVisibility(View.GONE);
        holder.pgLoading.setVisibility(View.VISIBLE);
        holder.ivImage.setVisibility(View.GONE);
        holder.ivPlay.setVisibility(View.GONE);
        holder.videoTime.setVisibility(View.GONE);
        String group = group(message, jobId);
        switch (group) {
            case LEFT_BUBBLE:
            case LEFT_BUBBLE_NOTIME:
                holder.tvSendImage.setVisibility(View.GONE);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.LEFT;
                layoutParams.setMargins(Common.dpToPx(context, 0), 0, 0, 0);
                holder.pgLoading.setLayoutParams(layoutParams);
                break;
            case RIGHT_BUBBLE:
            case RIGHT_BUBBLE_NOTIME:
                LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams1.gravity = Gravity.RIGHT;
                layoutParams1.setMargins(0, 0, Common.dpToPx(context, 0), 0);
                holder.pgLoading.setLayoutParams(layoutParams1);
                break;
        }
    }

    /**
     * Counts lines by dividing the measured width in dp by DPWIDTH: 150 dp gives 1, 450 dp gives
     * 3, and 400 dp also gives 400 / 200 + 1 = 3.
     */
    private int getLine(String str) {
        TextPaint textPaint = new TextPaint();
        textPaint.setTextSize(Common.spToPx(context));
        Float width = textPaint.measureText(str);
        int pxToDp = Common.pxToDp(context, width);
        int line;
        if (pxToDp <= DPWIDTH) {
            line = 1;
        } else {
            line = pxToDp / DPWIDTH + 1;
        }
        return line;
    }

    /**
     * Returns the bubble text width in dp: text wider than DPWIDTH is capped at 200, shorter text
     * gets 8 dp added, so 120 dp becomes 128.
     */
    private int getWidth(String str) {
        TextPaint textPaint = new TextPaint();
        textPaint.setTextSize(Common.spToPx(context));
        Float width = textPaint.measureText(str);
        int pxToDp = Common.pxToDp(context, width);
        if (pxToDp > DPWIDTH) {
            pxToDp = DPWIDTH;
        } else {
            pxToDp = pxToDp + 8;
        }
        return pxToDp;
    }

    /**
     * Single-line text uses its own measured width, at most 208 dp after the 8 dp addition; any
     * wrapped text fills the full 200 dp.
     */
    private int getTextViewWidthPx(String str) {

        if (getLine(str) == 1) {
            int width = getWidth(str);
            return Common.dpToPx(context, width);
        }
        return Common.dpToPx(context, 200);
    }

    /**
     * One line is 45 dp, and every extra line adds 16 dp on a base of 45, or 55 beyond four lines.
     * So 3 lines give 45 + 32 = 77 dp and 6 lines give 55 + 80 = 135 dp.
     */
    private int getTextViewHeightPx(String str) {

        int height = 45;
        int line = getLine(str);
        if (line == 1) {
            return Common.dpToPx(context, height);
        }
        if (line > 4) {
            height = 55;
        }
        int line_add_height = (line - 1) * 16;
        height = height + line_add_height;
        return Common.dpToPx(context, height);
    }

    /**
     * Sizes a bubble and sets its text. A voice row takes its width from the clip's duration and
     * writes the duration label; any other row, or a voice whose duration can't be read, is sized
     * from the measured text. The group picks the layout branch, and the content is shown with
     * emoji unless it is a voice.
     */
    @SuppressLint("SetTextI18n")
    private void resize(final String str, TextView textView, TextView voiceLength, String group, Msg msg) {

        //普通地长度为45 相加为1个字 多个字加长
        int height;
        int width;
        int line;
        if (msg.getAttachment() == 1 && str.contains(".wav")) {
            String path;
            boolean correct;
            // Contact mode checks the file size first; the other mode assumes the size is correct
            // and reads the path under the job's folder.
            if (isContactAdapter) {
                path = FileUtil.getFolderName(job) + "/"
                        + Uri.parse(msg.getUrl()).getLastPathSegment();
                correct = FileUtil.isFileSizeCorrect(msg, job, context);
            } else {
                path = FileUtil.getFolderName(job) + "/"
                        + Uri.parse(msg.getUrl()).getLastPathSegment();
                correct = true;

            }
            // Statuses 2, 3 and 4, or a failed size check, read the voice from the content path
            // under saveVoicePath.
            if (msg.getReceived() == 2 || msg.getReceived() == 4 || msg.getReceived() == 3 || !correct) {
                path = msg.getContent();
            }
            try {
                MediaMetadataRetriever media = new MediaMetadataRetriever();
                int time;
                try {
                    media.setDataSource(FileUtil.saveVoicePath + path);
                    time = Integer.parseInt(media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000;
                } finally {
                    media.release();
                }
                // The bubble width follows the clip length, while the height and line count still
                // come from the file-name content, usually one line.
                width = getVoiceLineWight(context, time);
                height = getTextViewHeightPx(str.trim());
                line = getLine(str.trim());
                // The duration label is only written for 1 to 62 seconds, and cleared otherwise.
                if (time > 0 && time < 63) {
                    voiceLength.setText(time + " ''");
                } else {
                    voiceLength.setText("");
                }
            } catch (Exception e) {
                e.printStackTrace();
                height = getTextViewHeightPx(str.trim());
                width = getTextViewWidthPx(str.trim());
                line = getLine(str.trim());
                voiceLength.setText("");
            }
        } else {
            height = getTextViewHeightPx(str.trim());
            width = getTextViewWidthPx(str.trim());
            line = getLine(str.trim());
        }
        // All four groups use the same 13 dp by 8 dp padding and add 44 dp to the width; only
        // one-line bubbles get a fixed height, wrapped ones use WRAP_CONTENT.
        switch (group) {
            case LEFT_BUBBLE:
                textView.setPadding(Common.dpToPx(context, 13), Common.dpToPx(context, 8), Common.dpToPx(context, 13), Common.dpToPx(context, 8));
                if (line == 1) {
                    textView.getLayoutParams().height = height;
                } else {
                    textView.getLayoutParams().height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                }
                textView.getLayoutParams().width = width + Common.dpToPx(context, 44);
                break;
            case LEFT_BUBBLE_NOTIME:
                textView.setPadding(Common.dpToPx(context, 13), Common.dpToPx(context, 8), Common.dpToPx(context, 13), Common.dpToPx(context, 8));
                if (line == 1) {
                    textView.getLayoutParams().height = height;
                } else {
                    textView.getLayoutParams().height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                }
                textView.getLayoutParams().width = width + Common.dpToPx(context, 44);
                break;
            case RIGHT_BUBBLE:
                textView.setPadding(Common.dpToPx(context, 13), Common.dpToPx(context, 8), Common.dpToPx(context, 13), Common.dpToPx(context, 8));
                if (line == 1) {
                    textView.getLayoutParams().height = height;
                } else {
                    textView.getLayoutParams().height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                }
                textView.getLayoutParams().width = width + Common.dpToPx(context, 44);
                break;
            case RIGHT_BUBBLE_NOTIME:

                textView.setPadding(Common.dpToPx(context, 13), Common.dpToPx(context, 8), Common.dpToPx(context, 13), Common.dpToPx(context, 8));
                if (line == 1) {
                    textView.getLayoutParams().height = height;
                } else {
                    textView.getLayoutParams().height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                }
                textView.getLayoutParams().width = width + Common.dpToPx(context, 44);
                break;
        }
        // setLines pins the view to the counted number of lines, so the count from getLine decides
        // how much text is visible.
        textView.setLines(line);
        // A voice bubble shows no text, since its file name is not meant for display; the duration
        // goes in voiceLength.
        if (msg.getAttachment() == 1 && str.contains(".wav")) {
            textView.setText("");
        } else {
            textView.setText(EmojiUtils.getSmiledText(context, str.trim()));
        }
    }

    /**
     * Maps seconds to a bubble width: 2 s or less gives 40 dp, 3 to 10 s gives 40 + 8 per second
     * (5 s gives 80 dp), and longer clips stay at 120 dp, which equals the 10 s value.
     */
    private synchronized static int getVoiceLineWight(Context context, int time) {
        if (time <= 2) {
            return Common.dpToPx(context, 40);
        } else if (time <= 10) {
            return Common.dpToPx(context, 40 + (time * 8));
        } else {
            return Common.dpToPx(context, 120);
        }
    }

    /**
     * Left when the receiver's id equals jobId, right otherwise; a null time picks the variant
     * without a time header. The message's receiver must not be null.
     */
    private String group(Msg message, int jobId) {
        //先判断是对方发出的还是我方发出的
        if (message.getJobReceived().getId() == jobId) {
            if (message.getTime() != null) {
                return LEFT_BUBBLE;
            } else {
                return LEFT_BUBBLE_NOTIME;
            }
        } else {
            if (message.getTime() != null) {
                return RIGHT_BUBBLE;
            } else {
                return RIGHT_BUBBLE_NOTIME;
            }
        }
    }


    /**
     * Holds the views of one row, looked up once. Its fields are read by the adapter's bind
     * methods and by playVoice through FileUtil.allNewVoice, and any id missing from the layout
     * leaves its field null.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView tvSendImage;
        TextView tvTime;
        TextView tvLeftTail;
        TextView tvLeft;
        TextView tvRightTail;
        TextView tvRight;
        ImageView ivSendErrorWarning;
        ImageView ivImage;
        CircleTextImageView iconLeft;
        CircleTextImageView iconRight;
        TextView tvNameLeft;
        TextView tvNameRight;
        ImageView ivPlay;
        TextView videoTime;
        //语音的
        ImageView iv_red_left;
        LinearLayout voiceSigner_right;
        TextView voiceTime_right;
        LinearLayout voiceSigner_left;
        TextView voiceTime_left;

        ProgressBar pbLoading;
        ProgressBar pbRightMessage;
        ProgressBar pgLoading;

        ViewHolder(View itemView) {
            super(itemView);

            tvSendImage = (TextView) itemView.findViewById(R.id.tv_send_image);
            tvTime = (TextView) itemView.findViewById(R.id.tvTime);
            tvLeftTail = (TextView) itemView.findViewById(R.id.tvLeftTail);
            tvLeft = (TextView) itemView.findViewById(R.id.tvLeft);
            tvRightTail = (TextView) itemView.findViewById(R.id.tvRightTail);
            tvRight = (TextView) itemView.findViewById(R.id.tvRight);
            pbRightMessage = (ProgressBar) itemView.findViewById(R.id.pb_loadRight_message);
            //发送消息出错图标显示
            ivSendErrorWarning = (ImageView) itemView.findViewById(R.id.iv_sendError_warning);
            pgLoading = (ProgressBar) itemView.findViewById(R.id.pgLoading);
            ivImage = (ImageView) itemView.findViewById(R.id.ivImage);
            pbLoading = (ProgressBar) itemView.findViewById(R.id.pb_load_img);

            //头像及名字
            iconLeft = (CircleTextImageView) itemView.findViewById(R.id.defaultIcon_group_left);
            iconRight = (CircleTextImageView) itemView.findViewById(R.id.defaultIcon_group_right);
            tvNameLeft = (TextView) itemView.findViewById(R.id.tv_name_left);
            tvNameRight = (TextView) itemView.findViewById(R.id.tv_name_right);
            ivPlay = (ImageView) itemView.findViewById(R.id.ivplay);
            videoTime = (TextView) itemView.findViewById(R.id.tv_videoTime);
            //语音控件
            voiceSigner_left = (LinearLayout) itemView.findViewById(R.id.ll_singer_left);
            voiceTime_left = (TextView) itemView.findViewById(R.id.tv_voicetime_left);
            voiceSigner_right = (LinearLayout) itemView.findViewById(R.id.ll_singer_right);
            voiceTime_right = (TextView) itemView.findViewById(R.id.tv_voicetime_right);
            iv_red_left = (ImageView) itemView.findViewById(R.id.iv_red_left);
        }
    }

}
