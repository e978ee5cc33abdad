/*
 * Renders a list of Msg chat messages in a RecyclerView. Rows sent by the current job appear as
 * right bubbles, and all other rows appear as left bubbles. Each bind first resets the reused
 * holder, then chooses a bubble variant through group() and hands off to segueGetViewTextMessage
 * (text and .wav voice) or segueGetViewImage (images and mp4). segueGetViewTextMessage sizes the
 * bubble through resize(). Voice playback goes through the static AudioRecoderUtils.player. The
 * static map FileUtil.allNewVoiceDocConsulation holds holders of left voices flagged new, keyed by
 * message id. When one of those voices finishes, playVoice clicks the holder with the next higher
 * id. The fields isPlayName and id record which voice is playing, so a rebind can attach that
 * row's animation to the running player.
 */
package net.syvovia.medical.wz.common.adapter;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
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
import net.syvovia.medical.wz.activity.doctor.DocConsulationChatActivity;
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
 * Most voice state lives in fields shared by every row, not in the holders: the last tapped
 * message, the playing message and the replay flags. The click listeners created in one bind read
 * and change this state for all rows.
 */
public class DocConsulationMessagesDiaAdapter extends RecyclerView.Adapter<DocConsulationMessagesDiaAdapter.ViewHolder> {
    /**
     * Maximum width, in dp, of a text bubble. getLine divides the measured text width by this
     * value to count wrapped lines.
     */
    private final int DPWIDTH = 200;
    /**
     * The four strings below are the only values group() returns. onBindViewHolder tests for the
     * substring "left" to decide the side.
     */
    private final String LEFT_BUBBLE = "leftBubble";
    private final String LEFT_BUBBLE_NOTIME = "leftBubble_noTime";
    private final String RIGHT_BUBBLE = "rightBubble";
    private final String RIGHT_BUBBLE_NOTIME = "rightBubble_noTime";
    /**
     * The current user's job. A message whose sender id differs from this job's id is drawn on the
     * left. FileUtil.getFolderName(job) also gives the per-job folder for downloaded files and
     * icons.
     */
    private Job job;
    /**
     * Backing list. Adapter positions index it directly, and setLoadMoreData inserts older
     * messages at its front.
     */
    private List<Msg> datas;
    public List<Msg> getDatas() {
        return datas;
    }
    private int resourceId;
    private Context context;
    private boolean isContactAdapter;
    /**
     * Every voice animation this adapter has seen. resetAnim rewinds and stops all of them, so
     * starting one voice stops the animation of any other row.
     */
    private List<AnimationDrawable> mAnimationDrawables;
    /**
     * The left voice message tapped last. A fresh empty Msg means none. When a different voice is
     * tapped, its id is removed from the new-voice map so that playVoice cannot chain to it.
     */
    private Msg clickMesage;
    /**
     * When true, the next left-voice tap always builds a new MediaPlayer instead of reusing one
     * that exists.
     */
    private boolean isOldVoice;
    /**
     * Content of the voice that is playing, or "" after a stop, completion or failure. Together
     * with id it lets onBindViewHolder recognise the playing row after recycling.
     */
    private String isPlayName;
    /**
     * When false, a left-voice tap that finds a live player (with isOldVoice false) only restarts
     * the animation and keeps the audio running. The tap sets it back to true.
     */
    private boolean replay;
    /**
     * Message id of the voice that is playing, paired with isPlayName.
     */
    private int id;
    @SuppressLint("UseSparseArrays")
    public DocConsulationMessagesDiaAdapter(Context context, int resource, List<Msg> objects, Job job, boolean isContactAdapter) {
        this.context = context;
        resourceId = resource;
        this.job = job;
        datas = objects;
        this.isContactAdapter = isContactAdapter;
        mAnimationDrawables = new ArrayList<>();
        FileUtil.allNewVoiceDocConsulation = new LinkedHashMap<>();
        clickMesage = new Msg();
        isOldVoice = false;
        replay = true;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every row inflates the same layout, resourceId. The variants come from toggling
        // visibility in onBindViewHolder. Passing false leaves attaching the view to the
        // RecyclerView.
        View view = LayoutInflater.from(context).inflate(resourceId, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }
    @Override
    public int getItemCount() {
        return datas.size();
    }

    @Override
    public long getItemId(int position) {
        // The id equals the position. After setLoadMoreData prepends rows, each existing message
        // has a new id.
        return position;
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        final Msg message = datas.get(position);
        // Bubble background alpha comes from the list size and this row's position. It is applied
        // later in segueGetViewTextMessage.
        int alpha = Common.getAlpha(datas.size(), position);
        // A null message or one with id -1 returns with the holder hidden, so what it showed
        // before does not show.
        if(message == null || message.getId() == -1) {
            holder.itemView.setVisibility(View.GONE);
            return;
        }
        // A recycled holder may have been hidden by a placeholder row, so it must be shown again.
        holder.itemView.setVisibility(View.VISIBLE);
        // The listener casts context to DocConsulationChatActivity, so this adapter works only
        // when that activity is the context.
        holder.ivSendErrorWarning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((DocConsulationChatActivity)context).sendErrorWarningOnclick(message.getGroup(), message.getJobSend(), message.getContent(), message);
            }
        });
        // The literal "null" is written into the Msg itself. The contains() and trim() calls later
        // in the bind then never receive a null content.
        if (message.getContent() == null) {
            message.setContent("null");
        }
        // For example, with job id 7, a message whose sender id is 3 gives "leftBubble" or
        // "leftBubble_noTime", so isLeft is true.
        boolean isLeft = group(message, job.getId()).contains("left");
        // These indicators are cleared on every bind because holders are reused. The checks below
        // turn on only the ones this message needs.
        holder.pbRightMessage.setVisibility(View.GONE);
        holder.ivSendErrorWarning.setVisibility(View.GONE);
        holder.tvSendImage.setVisibility(View.VISIBLE);
        holder.voiceSigner_left.setVisibility(View.GONE);
        holder.voiceTime_left.setVisibility(View.GONE);
        holder.voiceSigner_right.setVisibility(View.GONE);
        holder.voiceTime_right.setVisibility(View.GONE);
        holder.iv_red_left.setVisibility(View.GONE);
        holder.pbLoading.setVisibility(View.GONE);
        holder.ivImage.setImageBitmap(null);
        // A received state of 2 shows the right-hand progress bar, and 3 shows the tappable
        // warning icon. Any other value leaves both hidden.
        if (message.getReceived() == 2) {
            holder.pbRightMessage.setVisibility(View.VISIBLE);
            holder.ivSendErrorWarning.setVisibility(View.GONE);
        }
        if (message.getReceived() == 3 ) {
            holder.ivSendErrorWarning.setVisibility(View.VISIBLE);
            holder.pbRightMessage.setVisibility(View.GONE);
        }

        // Attachment 0 means a text row. Otherwise, content containing ".wav" makes a voice row.
        // Any other attachment is drawn as an image or video.
        if (message.getAttachment() == 0) {
            holder.ivPlay.setVisibility(View.GONE);
            holder.videoTime.setVisibility(View.GONE);
            segueGetViewTextMessage(message, job.getId(), holder, alpha);
        } else if(message.getContent().contains(".wav")) {
            holder.ivPlay.setVisibility(View.GONE);
            holder.videoTime.setVisibility(View.GONE);
            // The left listener captures this holder's drawable and the message. A later tap
            // therefore animates the bubble it was bound with.
            final AnimationDrawable animationDrawable = (AnimationDrawable) holder.voiceSigner_left.getBackground();
            View.OnClickListener leftVoiceClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping a different voice than last time drops the earlier one from the
                    // new-voice map. Its completion then finds no successor entry for it, and
                    // playVoice cannot jump back to it.
                    if (clickMesage.getId() != message.getId())
                        FileUtil.allNewVoiceDocConsulation.remove(clickMesage.getId());
                    clickMesage = message;
                    DaoCdNewVoiceMessage.updateCdNeWVoiceMessage(message.getId());
                    // The running state is read before resetAnim, because resetAnim stops every
                    // animation, this one included. The saved value turns the tap into a toggle:
                    // idle starts playback, and running stops it.
                    boolean isRunning = animationDrawable.isRunning();
                    resetAnim(animationDrawable);
                    if (!isRunning) {
                        animationDrawable.start();
                        AudioRecoderUtils.requestAudioFocus();
                        // A new player is built when none exists, when isOldVoice is set, or when
                        // replay is true. The only path that keeps the current player is a rebind
                        // that set replay false while a voice was still playing.
                        if (AudioRecoderUtils.player == null || isOldVoice || (AudioRecoderUtils.player != null && replay)) {
                            // The previous player is released before it is replaced, so two
                            // players never hold the audio at once.
                            if (AudioRecoderUtils.player != null) {
                                AudioRecoderUtils.player.release();
                                AudioRecoderUtils.player = null;
                            }
                            replay = true;
                            AudioRecoderUtils.player = new MediaPlayer();
                            // A downloaded voice is stored under the job folder with the last
                            // segment of its URL. For received states 2, 3 and 4 the content
                            // already holds the relative file name. Both are resolved under
                            // FileUtil.saveVoicePath.
                            String newName = FileUtil.getFolderName(job) + "/" + Uri.parse(message.getUrl()).getLastPathSegment();
                            String path;
                            if (message.getReceived() == 2 || message.getReceived() == 4 || message.getReceived() == 3) {
                                path = message.getContent();
                            } else {
                                path = newName;
                            }
                            try {
                                AudioRecoderUtils.player.setDataSource(FileUtil.saveVoicePath + path);
                                // In communication mode the audio goes to the voice-call stream,
                                // and modeReceiver is shown as an indicator. Otherwise the default
                                // stream is used.
                                if (AudioRecoderUtils.mAudioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
                                    AudioRecoderUtils.modeReceiver.setVisibility(View.VISIBLE);
                                    AudioRecoderUtils.player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                                }
                                // Preparation is asynchronous: start() runs in onPrepared, so the
                                // click returns before any sound plays.
                                AudioRecoderUtils.player.prepareAsync();
                                AudioRecoderUtils.player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                    @Override
                                    public void onPrepared(MediaPlayer mp) {
                                        AudioRecoderUtils.player.start();
                                    }
                                });
                                animationDrawable.start();
                                // isPlayName and id are recorded so a rebind of this message can
                                // find the playing row.
                                isPlayName = message.getContent();
                                id = message.getId();
                                // On completion the player is released and the state cleared
                                // before playVoice runs. playVoice may click the next new voice,
                                // and that click then finds a null player and builds a new one.
                                AudioRecoderUtils.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                                    @Override
                                    public void onCompletion(MediaPlayer mp) {
                                        isPlayName = "";
                                        AudioRecoderUtils.player.release();
                                        AudioRecoderUtils.player = null;
                                        AudioRecoderUtils.modeReceiver.setVisibility(View.GONE);
                                        animationDrawable.selectDrawable(0);
                                        animationDrawable.stop();
                                        playVoice(message);
                                    }
                                });
                                // A seek that lands on the final position counts as finished. The
                                // animation stops, and the message leaves the new-voice map so it
                                // is not chained again.
                                AudioRecoderUtils.player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                                    @Override
                                    public void onSeekComplete(MediaPlayer mp) {
                                        if (AudioRecoderUtils.player.getCurrentPosition() == AudioRecoderUtils.player.getDuration()) {
                                            animationDrawable.stop();
                                            FileUtil.allNewVoiceDocConsulation.remove(message.getId());
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                                isPlayName = "";
                                animationDrawable.selectDrawable(0);
                                animationDrawable.stop();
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
                        if (holder.iv_red_left.getVisibility() == View.VISIBLE || clickMesage.getId() == message.getId()) {
                            holder.iv_red_left.setVisibility(View.GONE);
                            isOldVoice = false;
                        } else {
                            isOldVoice = true;
                        }
                    } else {
                        isPlayName = "";
                        clickMesage = new Msg();
                        replay = true;
                        isOldVoice = true;
                        resetAnim(animationDrawable);
                        AudioRecoderUtils.modeReceiver.setVisibility(View.GONE);
                        FileUtil.allNewVoiceDocConsulation.remove(message.getId());
                        if(AudioRecoderUtils.player != null) {
                            // reset() is wrapped so that a failure still lets release() and the
                            // nulling run.
                            try{
                                AudioRecoderUtils.player.reset();
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                            AudioRecoderUtils.player.release();
                            AudioRecoderUtils.player = null;
                        }
                        AudioRecoderUtils.abandonAudioFocus();
                    }
                }
            };
            // Right bubbles are the current job's own voices. They take no part in the new-voice
            // chain, so this listener clears the tapped-message state instead of recording it.
            final AnimationDrawable animationDrawable_right = (AnimationDrawable) holder.voiceSigner_right.getBackground();
            View.OnClickListener rightVoiceClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    replay = true;
                    // Setting isOldVoice means the next left-voice tap builds a fresh player. That
                    // player is not the one this listener creates.
                    isOldVoice = true;
                    FileUtil.allNewVoiceDocConsulation.remove(clickMesage.getId());
                    clickMesage = new Msg();
                    boolean isRunning = animationDrawable_right.isRunning();
                    resetAnim(animationDrawable_right);
                    if (!isRunning) {
                        AudioRecoderUtils.requestAudioFocus();
                        if (AudioRecoderUtils.player != null) {
                            try{
                                AudioRecoderUtils.player.reset();
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                            AudioRecoderUtils.player.release();
                            AudioRecoderUtils.player = null;
                        }
                        // A fresh player is built on every start. The listeners are attached
                        // before the data source is set.
                        AudioRecoderUtils.player = new MediaPlayer();
                        AudioRecoderUtils.player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                            @Override
                            public void onSeekComplete(MediaPlayer mp) {
                                if(AudioRecoderUtils.player.getCurrentPosition() == AudioRecoderUtils.player.getDuration()){
                                    animationDrawable_right.stop();
                                    FileUtil.allNewVoiceDocConsulation.remove(message.getId());
                                }
                            }
                        });
                        // Unlike the left listener, completion here does not call playVoice. It
                        // only releases the player and gives up audio focus.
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
                        // Path resolution is the same as in the left listener: the content for
                        // received states 2, 3 and 4, otherwise the job folder plus the URL's last
                        // segment.
                        String newName = FileUtil.getFolderName(job) + "/" + Uri.parse(message.getUrl()).getLastPathSegment();
                        String path;
                        if (message.getReceived() == 2 || message.getReceived() == 4 || message.getReceived() == 3) {
                            path = message.getContent();
                        } else {
                            path = newName;
                        }
                        try {
                            AudioRecoderUtils.player.setDataSource(FileUtil.saveVoicePath + path);
                            if (AudioRecoderUtils.mAudioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
                                AudioRecoderUtils.modeReceiver.setVisibility(View.VISIBLE);
                                AudioRecoderUtils.player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                            }
                            // Preparation is synchronous here, so start() follows at once on the
                            // main thread.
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
                        animationDrawable_right.stop();
                        AudioRecoderUtils.modeReceiver.setVisibility(View.GONE);
                        if(AudioRecoderUtils.player != null) {
                            try{
                                AudioRecoderUtils.player.reset();
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                            AudioRecoderUtils.player.release();
                            AudioRecoderUtils.player = null;
                        }
                        AudioRecoderUtils.abandonAudioFocus();
                    }
                }
            };
            // A bubble with a time uses the Tail view and one without uses the plain view. Both
            // get the same listener, so the tap works whichever is visible.
            holder.tvLeft.setOnClickListener(leftVoiceClick);
            holder.tvLeftTail.setOnClickListener(leftVoiceClick);
            holder.tvRight.setOnClickListener(rightVoiceClick);
            holder.tvRightTail.setOnClickListener(rightVoiceClick);
            if (isLeft) {
                // Left voices check their stored new-voice record. Right voices skip this, so only
                // received voices can carry the red dot or join the chain.
                CdNewVoiceMsg newVoice = DaoCdNewVoiceMessage.getCdNeWVoiceMessage(message.getId());
                if(newVoice != null && newVoice.getIsnew() == 1) {
                    // The holder is pinned as non-recyclable while the map references it, so the
                    // row playVoice clicks still shows this message. Any older holder for the same
                    // id is released back to recycling before it is replaced.
                    holder.setIsRecyclable(false);
                    ViewHolder oldHolder = FileUtil.allNewVoiceDocConsulation.get(message.getId());
                    if (oldHolder != null) oldHolder.setIsRecyclable(true);
                    FileUtil.allNewVoiceDocConsulation.put(message.getId(), holder);
                    holder.iv_red_left.setVisibility(View.VISIBLE);
                }else if(newVoice != null && newVoice.getIsnew() == 0) {
                    ViewHolder oldHolder = FileUtil.allNewVoiceDocConsulation.get(message.getId());
                    if(oldHolder != null){
                        holder.setIsRecyclable(false);
                        replay = false;
                        if (message.getTime() == null) {
                            // The click goes to whichever bubble group() made visible: the plain
                            // view when the time is null, the Tail view otherwise.
                            holder.tvLeft.performClick();
                        } else {
                            holder.tvLeftTail.performClick();
                        }
                    }
                }
                holder.voiceSigner_left.setVisibility(View.VISIBLE);
                holder.voiceTime_left.setVisibility(View.VISIBLE);
            } else {
                holder.voiceSigner_right.setVisibility(View.VISIBLE);
                holder.voiceTime_right.setVisibility(View.VISIBLE);
            }
            // Voice rows reuse the text layout. resize() gives the bubble a width from the
            // duration and blanks its text.
            segueGetViewTextMessage(message, job.getId(), holder, alpha);
        } else {
            // image or video attachment
            if (message.getReceived() == 2 || message.getReceived() == 3 || message.getReceived() == 4) {
                segueGetViewImage(message, holder, job.getId(), isLeft);
            } else if (isContactAdapter && !isLeft && FileUtil.isFileExists(message, context)) {
                segueGetViewImage(message, holder, job.getId(), false);
                holder.pbLoading.setVisibility(View.GONE);
            } else if (FileUtil.isFileSizeCorrect(message, job, context)) {
                segueGetViewImage(message, holder, job.getId(), isLeft);
                holder.pbLoading.setVisibility(View.GONE);
            } else {
                // The file is not ready yet. The spinner stays visible, and segueGetViewImage sets
                // up the layout but loads no picture, because its size check fails.
                holder.pbLoading.setVisibility(View.VISIBLE);
                segueGetViewImage(message, holder, job.getId(), isLeft);
                holder.ivPlay.setVisibility(View.GONE);
            }
        }
        // This second voice check runs after the layout is set. It restores the playing animation
        // and attaches the touch listeners.
        if (message.getAttachment() == 1 && message.getContent().contains(".wav")) {
            AnimationDrawable animationDrawable = isLeft ? (AnimationDrawable) holder.voiceSigner_left.getBackground()
                    : (AnimationDrawable) holder.voiceSigner_right.getBackground();
            // This row shows the voice that is playing, probably in a new holder. The player's
            // listeners are replaced so that completion and seek stop this holder's drawable
            // instead of one captured at tap time.
            if (isPlayName != null && message.getId() == id && message.getContent().equals(isPlayName)) {
                animationDrawable.start();
                AudioRecoderUtils.player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer mp) {
                        if(AudioRecoderUtils.player.getCurrentPosition() == AudioRecoderUtils.player.getDuration()){
                            animationDrawable.stop();
                            FileUtil.allNewVoiceDocConsulation.remove(message.getId());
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
                        // Completion chains to the next new voice, just as the left-tap listener
                        // does.
                        playVoice(message);
                    }
                });
            } else {
                // Only this row's drawable is rewound and stopped, so binding an idle voice row
                // leaves the playing row's animation running. It is still registered, so a tap on
                // another voice stops it with the rest if it animates later.
                if (!mAnimationDrawables.contains(animationDrawable)) mAnimationDrawables.add(animationDrawable);
                animationDrawable.selectDrawable(0);
                animationDrawable.stop();
            }
            // The touch listener receives the shared drawable list and this row's animation. Its
            // callback replaces isPlayName, so a later rebind matches the name it reports.
            TouchListenerOveriedForTextViewOfVoice.TouchListener touchListener = new TouchListenerOveriedForTextViewOfVoice.TouchListener
                        (context,job,message,isContactAdapter,animationDrawable,mAnimationDrawables,isLeft);
                touchListener.setVoiceIsPlayingInterface(new VoiceIsPlayingInterface() {
                    @Override
                    public void callBackRefreshPosition(String name) {
                        isPlayName = name;
                    }
                });
            TouchListenerOveriedForTextViewOfVoice.showVoice(holder.tvLeft, touchListener);
            TouchListenerOveriedForTextViewOfVoice.showVoice(holder.tvLeftTail, touchListener);
            TouchListenerOveriedForTextViewOfVoice.showVoice(holder.tvRight, touchListener);
            TouchListenerOveriedForTextViewOfVoice.showVoice(holder.tvRightTail, touchListener);
        } else {
            // Non-voice rows get the same popup handling on all four bubble views, since only one
            // of them is visible.
            TouchListenerOveriedForTextView.showPopup(holder.tvLeft,context,job,message,isLeft,null);
            TouchListenerOveriedForTextView.showPopup(holder.tvLeftTail,context,job,message,isLeft,null);
            TouchListenerOveriedForTextView.showPopup(holder.tvRight,context,job,message,isLeft,null);
            TouchListenerOveriedForTextView.showPopup(holder.tvRightTail,context,job,message,isLeft,null);
        }
        // Every bind sets the message group's consult flag to 1.
        message.getGroup().setConsult(1);
        TouchListenerOveriedForImageView.showPopupOrImg(holder.ivImage,holder.ivImage,context,job,null,message,isLeft);
        // Left avatar: the receiver's job, unless its id is -1. In that case the sender is used,
        // provided its id is not -1, and otherwise no job.
        if(isLeft){
            holder.iconLeft.setVisibility(View.VISIBLE);
            holder.iconRight.setVisibility(View.GONE);
            holder.tvNameLeft.setVisibility(View.VISIBLE);
            holder.tvNameRight.setVisibility(View.GONE);
            Job jobHead = null;
            String iconString = null;
            if(message.getJobReceived().getId() == -1){
                if(message.getJobSend().getId() != -1) jobHead = message.getJobSend();
            }else{
                jobHead = message.getJobReceived();
            }
            boolean isNeedLoad = false;
            if(jobHead != null){
                // The CdInfo record of kind 0 for the avatar job holds the icon path. The local
                // icon is used only when FileUtil.isIconSizeCorrect accepts it.
                CdInfo cdInfo = DaoCdInfo.getCdInfo(0,jobHead.getId());
                if(cdInfo != null) iconString = cdInfo.getJsonString();
                if(iconString != null) isNeedLoad = FileUtil.isIconSizeCorrect(job,context,iconString);
            }
            if(isNeedLoad){
                String folderName = FileUtil.getFolderName(job);
                // The icon file sits under the job folder's "icon" directory and is named by the
                // second "/"-separated part of the stored path. For example, "x/y.png" gives
                // folder/icon/y.png in the app's files directory.
                String iconUrl = folderName + "/icon/" + Uri.parse(iconString.split("/")[1]).getLastPathSegment();
                File file = new File(context.getFilesDir(), iconUrl);
                holder.iconLeft.setClipToOutline(true);
                Glide.with(context)
                        .load(Uri.fromFile(file))
                        .fitCenter()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(holder.iconLeft);
            }
            // Fallback avatar: the mipmap resource "icon_N", where N is the job id mod 12, or 0
            // when there is no job. For example, id 27 picks icon_3.
            if(!isNeedLoad){
                int index = 0;
                if(jobHead != null) {
                    index = jobHead.getId() % 12;
                }
                int imgId = context.getResources().getIdentifier("icon_" + index, "mipmap", context.getPackageName());
                Resources resources = context.getResources();
                // The resource is turned into an android.resource URI so Glide loads it the same
                // way it loads files.
                Uri defaultImgUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                        resources.getResourcePackageName(imgId) + '/' +
                        resources.getResourceTypeName(imgId) + '/' +
                        resources.getResourceEntryName(imgId));
                Glide.with(context)
                        .load(defaultImgUri)
                        .fitCenter()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(holder.iconLeft);
            }
        }else{
            holder.iconLeft.setVisibility(View.GONE);
            holder.iconRight.setVisibility(View.VISIBLE);
            holder.tvNameLeft.setVisibility(View.GONE);
            holder.tvNameRight.setVisibility(View.VISIBLE);
            Job jobHead = null;
            String iconString = null;
            // Right avatar: when the receiver id is -1, the sender is used if its id is not -1. A
            // sender equal to the current job uses job itself, and any other case uses the
            // receiver. Each step checks for null first.
            if(message.getJobReceived() != null && message.getJobReceived().getId() == -1 ){
                if(message.getJobSend() != null && message.getJobSend().getId() != -1){
                    jobHead = message.getJobSend();
                }
            }else if(message.getJobSend() != null && message.getJobSend().getId() == job.getId()){
                jobHead = job;
            }else{
                jobHead = message.getJobReceived();
            }
            boolean isNeedLoad = false;
            if(jobHead != null){
                CdInfo cdInfo = DaoCdInfo.getCdInfo(0,jobHead.getId());
                if(cdInfo != null) iconString = cdInfo.getJsonString();
                if(iconString != null) isNeedLoad = FileUtil.isIconSizeCorrect(job,context,iconString);
            }
            if(isNeedLoad){
                String folderName = FileUtil.getFolderName(job);
                String iconUrl = folderName + "/icon/" + Uri.parse(iconString.split("/")[1]).getLastPathSegment();
                File file = new File(context.getFilesDir(), iconUrl);
                holder.iconRight.setClipToOutline(true);
                Glide.with(context)
                        .load(Uri.fromFile(file))
                        .fitCenter()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(holder.iconRight);
            }
            if(!isNeedLoad){
                int index = 0;
                if(jobHead != null) {
                    index = jobHead.getId() % 12;
                }
                int imgId = context.getResources().getIdentifier("icon_" + index, "mipmap", context.getPackageName());
                Resources resources = context.getResources();
                Uri defaultImgUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                        resources.getResourcePackageName(imgId) + '/' +
                        resources.getResourceTypeName(imgId) + '/' +
                        resources.getResourceEntryName(imgId));
                Glide.with(context)
                        .load(defaultImgUri)
                        .fitCenter()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(holder.iconRight);
            }
        }
    }
    /**
     * Continues after a left voice finishes. It sorts the ids in the new-voice map and clicks the
     * holder with the next higher id. For example, with ids {12, 15, 20}, finishing 15 clicks 20.
     * Finishing 20, or an id already removed, plays nothing more and gives up audio focus.
     */
    private void playVoice(Msg message){
        // The finished message stops being the tapped one, so the simulated click does not drop
        // any other map entry.
        clickMesage = new Msg();
        Iterator<Map.Entry<Integer, ViewHolder>> iterator = FileUtil.allNewVoiceDocConsulation.entrySet().iterator();
        ViewHolder nextHolder = null;
        List<Integer> allId = new ArrayList<>();
        while (iterator.hasNext()) {
            Map.Entry<Integer, ViewHolder> entry = iterator.next();
            allId.add(entry.getKey());
        }
        Collections.sort(allId);
        if (allId.contains(message.getId())) {
            int current = allId.indexOf(message.getId());
            if (current < allId.size() - 1) {
                nextHolder = FileUtil.allNewVoiceDocConsulation.get(allId.get(current + 1));
            }
        }
        Log.v("语音-------",FileUtil.allNewVoiceDocConsulation.size() + "");
        // The finished voice leaves the map before the next click, so it cannot be chosen again.
        FileUtil.allNewVoiceDocConsulation.remove(message.getId());
        if (nextHolder != null) {
            // The player is already null when this runs, so the click builds a new one whatever
            // replay is.
            replay = false;
            if (message.getTime() == null) {
                nextHolder.tvLeft.performClick();
            } else {
                nextHolder.tvLeftTail.performClick();
            }
        } else {
            AudioRecoderUtils.abandonAudioFocus();
        }
    }
    /**
     * Adds the drawable to the shared list, then rewinds every registered animation to frame 0 and
     * stops it. At most the one the caller restarts keeps running.
     */
    private void resetAnim(AnimationDrawable drawable)
    {
        if (!this.mAnimationDrawables.contains(drawable)) {
            this.mAnimationDrawables.add(drawable);
        }
        Iterator<AnimationDrawable> iterator = this.mAnimationDrawables.iterator();
        while (iterator.hasNext())
        {
            AnimationDrawable animationDrawable = iterator.next();
            animationDrawable.selectDrawable(0);
            animationDrawable.stop();
        }
    }
    // 下拉刷新设置的LoadMoreData方法使 DataList可见
    public void setLoadMoreData(List<Msg> list) {
            // Older messages go in at the front. Notifying the inserted range keeps the existing
            // rows and shifts their positions up by list.size().
            DocConsulationMessagesDiaAdapter.this.datas.addAll(0, list);
            DocConsulationMessagesDiaAdapter.this.notifyItemRangeInserted(0, list.size());
    }
    /**
     * Holds the views of one row layout. pgLoading is the placeholder used by
     * segueGetViewFileLoading, while pbLoading marks an image still downloading.
     */
    public class ViewHolder extends RecyclerView.ViewHolder{
        TextView videoTime,tvTime,tvSendImage,tvLeft,tvLeftTail,tvRight,
                tvRightTail,tvNameLeft,tvNameRight;
        ProgressBar pgLoading,pbRightMessage,pbLoading;
        ImageView ivImage,ivPlay,ivSendErrorWarning,iv_red_left;
        CircleTextImageView iconLeft,iconRight;
        LinearLayout voiceSigner_left,voiceSigner_right;
        TextView voiceTime_right,voiceTime_left;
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
            tvNameLeft = view.findViewById(R.id.tv_name_left);
            tvNameRight = view.findViewById(R.id.tv_name_right);
            ivPlay = view.findViewById(R.id.ivplay);
            videoTime = view.findViewById(R.id.tv_videoTime);
            voiceSigner_left = view.findViewById(R.id.ll_singer_left);
            voiceTime_left = view.findViewById(R.id.tv_voicetime_left);
            voiceSigner_right = view.findViewById(R.id.ll_singer_right);
            voiceTime_right = view.findViewById(R.id.tv_voicetime_right);
            iv_red_left = view.findViewById(R.id.iv_red_left);
            iconLeft = view.findViewById(R.id.defaultIcon_group_left);
            iconRight = view.findViewById(R.id.defaultIcon_group_right);
            pbLoading = view.findViewById(R.id.pb_load_img);
        }
    }

    @SuppressLint("RtlHardcoded")
    private void segueGetViewImage(Msg message, final ViewHolder holder, int currentId, boolean isLeft) {
        holder.tvLeftTail.setVisibility(View.GONE);
        holder.tvLeft.setVisibility(View.GONE);
        holder.tvRight.setVisibility(View.GONE);
        holder.tvRightTail.setVisibility(View.GONE);
        holder.pgLoading.setVisibility(View.GONE);
        holder.ivImage.setVisibility(View.VISIBLE);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                Common.dpToPx(context,120f));
        int padding = Common.dpToPx(context,8f);
        int imTime = Common.dpToPx(context,24f);
        // Only the variants that carry a time show tvTime. The NOTIME variants hide it, so
        // consecutive rows can share a header.
        String group = group(message, currentId);
        switch (group) {
            case LEFT_BUBBLE:
                holder.tvSendImage.setVisibility(View.GONE);
                holder.iconRight.setVisibility(View.GONE);
                holder.iconLeft.setVisibility(View.VISIBLE);
                holder.tvNameRight.setVisibility(View.GONE);
                holder.tvNameLeft.setVisibility(View.VISIBLE);
                String nameLeft = ((DocConsulationChatActivity) context)
                        .showNameInGroup(message.getJobSend());
                holder.tvNameLeft.setText(nameLeft);
                holder.tvTime.setVisibility(View.VISIBLE);
                holder.tvTime.setText(Common.getIntellTimeWithHM(message.getTime()));
                lp.gravity =  Gravity.LEFT;
                lp.setMargins(padding,-imTime,0,imTime);
                holder.ivImage.setLayoutParams(lp);
                break;
            case LEFT_BUBBLE_NOTIME:
                holder.tvSendImage.setVisibility(View.GONE);
                holder.iconRight.setVisibility(View.GONE);
                holder.iconLeft.setVisibility(View.VISIBLE);
                holder.tvNameRight.setVisibility(View.GONE);
                holder.tvNameLeft.setVisibility(View.VISIBLE);
                nameLeft = ((DocConsulationChatActivity) context)
                        .showNameInGroup(message.getJobSend());
                holder.tvNameLeft.setText(nameLeft);
                holder.tvTime.setVisibility(View.GONE);
                lp.gravity =  Gravity.LEFT;
                lp.setMargins(padding,-imTime,0,imTime);
                holder.ivImage.setLayoutParams(lp);
                break;
            case RIGHT_BUBBLE:
                holder.iconRight.setVisibility(View.VISIBLE);
                holder.iconLeft.setVisibility(View.GONE);
                holder.tvNameRight.setVisibility(View.VISIBLE);
                holder.tvNameLeft.setVisibility(View.GONE);
                String nameRight = ((DocConsulationChatActivity) context)
                        .showNameInGroup(message.getJobSend());
                holder.tvNameRight.setText(nameRight);
                holder.tvTime.setVisibility(View.VISIBLE);
                holder.tvTime.setText(Common.getIntellTimeWithHM(message.getTime()));
                lp.gravity =  Gravity.RIGHT;
                lp.setMargins(0,0,padding,0);
                holder.ivImage.setLayoutParams(lp);
                break;
            case RIGHT_BUBBLE_NOTIME:
                holder.iconRight.setVisibility(View.VISIBLE);
                holder.iconLeft.setVisibility(View.GONE);
                holder.tvNameRight.setVisibility(View.VISIBLE);
                holder.tvNameLeft.setVisibility(View.GONE);
                nameRight = ((DocConsulationChatActivity) context)
                        .showNameInGroup(message.getJobSend());
                holder.tvNameRight.setText(nameRight);
                holder.tvTime.setVisibility(View.GONE);
                lp.gravity =  Gravity.RIGHT;
                lp.setMargins(0,0,padding,0);
                holder.ivImage.setLayoutParams(lp);
                break;
            default:
                break;
        }
        File file;
        // For received states 2, 3 and 4 the URL is the directory and the content the file name.
        // The size is taken from the file itself, so the check below passes whenever the file
        // exists.
        if(message.getReceived() == 2 || message.getReceived() == 3 || message.getReceived() == 4) {
            file = new File(message.getUrl(),message.getContent());
            message.setSize((int) file.length());
        }else {
            // Downloaded files live in the files directory under the job folder plus the URL's
            // last segment. The contact adapter's own existing files are read instead from
            // saveVideoPath (mp4) or the cache directory (other types).
            if(isLeft || !isContactAdapter || !FileUtil.isFileExists(message, context)){
                String folderName = FileUtil.getFolderName(job);
                String newName = folderName + "/" + Uri.parse(message.getUrl()).getLastPathSegment();
                file = new File(context.getFilesDir(),newName);
            }else{
                String oldName = message.getContent();
                int index = oldName.lastIndexOf(".");
                String subFix = oldName.substring(index + 1);
                if(subFix.equals("mp4")){
                    file = new File(FileUtil.saveVideoPath + message.getContent());
                }else{
                    File cacheDir = context.getCacheDir();
                    file = new File(cacheDir, message.getContent());
                }
            }
        }
        holder.ivImage.setClipToOutline(true);
        // When the file is missing or its length differs from getSize(), nothing is loaded. The
        // image stays empty because onBindViewHolder cleared it.
        if (file.exists() && file.length() == message.getSize()) {
            try {
                String fileName = file.getPath();
                int index = fileName.lastIndexOf(".");
                String suffix = fileName.substring(index + 1);
                // A file ending in "mp4" shows a Glide frame, the play icon and a duration label.
                // Other files load as a 160x120dp-bounded image.
                if(suffix.equals("mp4")){
                    holder.ivPlay.setVisibility(View.VISIBLE);
                    holder.videoTime.setVisibility(View.VISIBLE);
                    Glide.with(context)
                            .load(Uri.fromFile(file))
                            .override(Common.dpToPx(context,160f),Common.dpToPx(context,120f))
                            .fitCenter()
                            .into(holder.ivImage);
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    String stringTime;
                    // The retriever is released in finally, even when reading the metadata throws.
                    try {
                        retriever.setDataSource(file.getPath());
                        stringTime = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    } finally {
                        retriever.release();
                    }
                    // The duration is converted from milliseconds to whole seconds and formatted
                    // as mm:ss. For example, 75000 ms gives 75 s, so min 1 and sec 15 give
                    // "01:15", and 5000 ms gives "00:05". Minutes above 99 get no extra width:
                    // 6000 s gives "100:00".
                    int time = Integer.parseInt(stringTime)/1000;
                    if(time < 60){
                        if(time > 9){
                            stringTime = "00:" + time;
                        }else{
                            stringTime = "00:0" + time;
                        }
                    }else{
                        int sec = time % 60;
                        if(sec > 9){
                            int min = time / 60;
                            if(min > 9){
                                stringTime = min + ":" + sec;
                            }else{
                                stringTime = "0" + min + ":" + sec;
                            }
                        }else{
                            int min = time / 60;
                            if(min > 9){
                                stringTime = min + ":0" + sec;
                            }else{
                                stringTime = "0" + min + ":0" + sec;
                            }
                        }
                    }
                    holder.videoTime.setText(stringTime);
                }else{
                    holder.ivPlay.setVisibility(View.GONE);
                    holder.videoTime.setVisibility(View.GONE);
                    Glide.with(context)
                            .load(file)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .override(Common.dpToPx(context,160f),Common.dpToPx(context,120f))
                            .fitCenter()
                            .into(holder.ivImage);
                    Log.v("image控件宽度----", holder.ivImage.getWidth()+"");
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows exactly one of the four bubble views for a text or voice row, sets the sender name
     * and, for timed variants, the time. It then sizes the bubble through resize() and applies the
     * alpha to its background.
     */
    private void segueGetViewTextMessage(Msg message, int currentId,ViewHolder holder,int alpha) {
        holder.pgLoading.setVisibility(View.GONE);
        holder.ivImage.setVisibility(View.GONE);
        String group = group(message, currentId);
        switch (group) {
            case LEFT_BUBBLE:
                holder.iconRight.setVisibility(View.GONE);
                holder.iconLeft.setVisibility(View.VISIBLE);
                holder.tvNameRight.setVisibility(View.GONE);
                holder.tvNameLeft.setVisibility(View.VISIBLE);
                String nameLeft = ((DocConsulationChatActivity) context)
                        .showNameInGroup(message.getJobSend());
                holder.tvNameLeft.setText(nameLeft);

                holder.tvTime.setVisibility(View.VISIBLE);
                holder.tvTime.setText(Common.getIntellTimeWithHM(message.getTime()));
                holder.tvLeftTail.setVisibility(View.VISIBLE);
                // Voice rows pass the left duration label, so resize can write the seconds next to
                // the bubble.
                resize(message.getContent(), holder.tvLeftTail,holder.voiceTime_left,LEFT_BUBBLE,message);
                holder.tvLeftTail.getBackground().setAlpha(alpha);
                holder.tvLeft.setVisibility(View.GONE);
                holder.tvRightTail.setVisibility(View.GONE);
                holder.tvRight.setVisibility(View.GONE);
                break;
            case LEFT_BUBBLE_NOTIME:
                holder.iconRight.setVisibility(View.GONE);
                holder.iconLeft.setVisibility(View.VISIBLE);
                holder.tvNameRight.setVisibility(View.GONE);
                holder.tvNameLeft.setVisibility(View.VISIBLE);
                nameLeft = ((DocConsulationChatActivity) context)
                        .showNameInGroup(message.getJobSend());
                holder.tvNameLeft.setText(nameLeft);

                holder.tvLeft.setVisibility(View.VISIBLE);
                resize(message.getContent(), holder.tvLeft,holder.voiceTime_left,LEFT_BUBBLE_NOTIME,message);
                holder.tvLeft.getBackground().setAlpha(alpha);
                holder.tvTime.setVisibility(View.GONE);
                holder.tvLeftTail.setVisibility(View.GONE);
                holder.tvRightTail.setVisibility(View.GONE);
                holder.tvRight.setVisibility(View.GONE);
                break;
            case RIGHT_BUBBLE:
                holder.iconRight.setVisibility(View.VISIBLE);
                holder.iconLeft.setVisibility(View.GONE);
                holder.tvNameRight.setVisibility(View.VISIBLE);
                holder.tvNameLeft.setVisibility(View.GONE);
                String nameRight = ((DocConsulationChatActivity) context)
                        .showNameInGroup(message.getJobSend());
                holder.tvNameRight.setText(nameRight);

                holder.tvTime.setVisibility(View.VISIBLE);
                holder.tvTime.setText(Common.getIntellTimeWithHM(message.getTime()));
                holder.tvRightTail.setVisibility(View.VISIBLE);
                resize(message.getContent(), holder.tvRightTail,holder.voiceTime_right,RIGHT_BUBBLE,message);
                holder.tvRightTail.getBackground().setAlpha(alpha);
                holder.tvLeftTail.setVisibility(View.GONE);
                holder.tvLeft.setVisibility(View.GONE);
                holder.tvRight.setVisibility(View.GONE);
                break;
            case RIGHT_BUBBLE_NOTIME:
                holder.iconRight.setVisibility(View.VISIBLE);
                holder.iconLeft.setVisibility(View.GONE);
                holder.tvNameRight.setVisibility(View.VISIBLE);
                holder.tvNameLeft.setVisibility(View.GONE);
                nameRight = ((DocConsulationChatActivity) context)
                        .showNameInGroup(message.getJobSend());
                holder.tvNameRight.setText(nameRight);

                holder.tvRight.setVisibility(View.VISIBLE);
                resize(message.getContent(), holder.tvRight, holder.voiceTime_right, RIGHT_BUBBLE_NOTIME, message);

                holder.tvRight.getBackground().setAlpha(alpha);
                holder.tvTime.setVisibility(View.GONE);
                holder.tvLeftTail.setVisibility(View.GONE);
                holder.tvLeft.setVisibility(View.GONE);
                holder.tvRightTail.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    @SuppressLint("RtlHardcoded")
    private void segueGetViewFileLoading(Msg message, int currentId,ViewHolder holder) {
        holder.tvTime.setVisibility(View.GONE);
        holder.tvLeftTail.setVisibility(View.GONE);
        holder.tvLeft.setVisibility(View.GONE);
        holder.tvRight.setVisibility(View.GONE);
        holder.tvRightTail.setVisibility(View.GONE);
        holder.pgLoading.setVisibility(View.VISIBLE);
        holder.ivImage.setVisibility(View.GONE);
        holder.ivPlay.setVisibility(View.GONE);
        holder.videoTime.setVisibility(View.GONE);
        String group = group(message, currentId);
        String nameLeft;
        String nameRight;
        switch (group) {
            case LEFT_BUBBLE:
            case LEFT_BUBBLE_NOTIME:
                holder.tvSendImage.setVisibility(View.GONE);
                holder.iconRight.setVisibility(View.GONE);
                holder.iconLeft.setVisibility(View.VISIBLE);
                holder.tvNameRight.setVisibility(View.GONE);
                holder.tvNameLeft.setVisibility(View.VISIBLE);
                if (message.getJobSend() != null && message.getJobSend().getName() != null) {
                    nameLeft = ((DocConsulationChatActivity) context)
                            .showNameInGroup(message.getJobSend());
                } else {
                    nameLeft = message.getGroup().getName();
                }
                holder.tvNameLeft.setText(nameLeft);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.gravity =  Gravity.LEFT;
                lp.setMargins(Common.dpToPx(context,0f),0,0,0);
                holder.pgLoading.setLayoutParams(lp);
                break;
            case RIGHT_BUBBLE_NOTIME:
            case RIGHT_BUBBLE:
                holder.iconRight.setVisibility(View.VISIBLE);
                holder.iconLeft.setVisibility(View.GONE);
                holder.tvNameRight.setVisibility(View.VISIBLE);
                holder.tvNameLeft.setVisibility(View.GONE);
                nameRight = ((DocConsulationChatActivity) context)
                        .showNameInGroup(message.getJobSend());
                holder.tvNameRight.setText(nameRight);
                lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.gravity =  Gravity.RIGHT;
                lp.setMargins(0,0,Common.dpToPx(context,0f),0);
                holder.pgLoading.setLayoutParams(lp);
                break;
            default:
                break;
        }
    }

    /**
     * Counts wrapped lines by measuring the text at Common.spToPx(context) size and converting the
     * width to dp. Widths up to 200dp give 1 line, and wider ones give width/200 + 1. For example,
     * 450dp gives 3 lines.
     */
    private int getLine(String string) {
        TextPaint textPaint = new TextPaint();
        textPaint.setTextSize(Common.spToPx(context));
        float textCharWidth = textPaint.measureText(string);
        int textCharWidthDP = Common.pxToDp(context,textCharWidth);
        if (textCharWidthDP <= DPWIDTH){
            return 1;
        } else {
            return(textCharWidthDP/DPWIDTH) + 1;
        }
    }
    /**
     * Width in dp of a single-line bubble: the measured width plus 8dp, capped at 200dp. For
     * example, 120dp of text gives 128dp.
     */
    private int getWidth(String string) {
        TextPaint textPaint = new TextPaint();
        textPaint.setTextSize(Common.spToPx(context));
        float textCharWidth = textPaint.measureText(string);
        int textCharWidthDP = Common.pxToDp(context,textCharWidth);
        if(textCharWidthDP > DPWIDTH){
            return DPWIDTH;
        } else {
        return textCharWidthDP + 8;
        }
    }
    /**
     * One line uses the measured width. Multi-line text always takes the full 200dp, converted to
     * pixels.
     */
    private int getTextViewWidthPx(String string) {
        if (getLine(string) == 1) {
            return Common.dpToPx(context,getWidth(string));
        } else {
            return Common.dpToPx(context,DPWIDTH);
        }
    }
    /**
     * Height in pixels: 45dp for one line, plus 16dp per extra line, plus another 10dp above 4
     * lines. For example, 5 lines give 45 + 64 + 10 = 119dp.
     */
    private int getTextViewHeightPx(String string) {
        int line = getLine(string);
        if (line == 1){
            return Common.dpToPx(context,45);
        } else {
            return Common.dpToPx(context,45 + ((line - 1) * 16) + (line > 4 ? 10 : 0));
        }
    }
    @SuppressLint("SetTextI18n")
    private void resize(String string, TextView tv, TextView voiceTime, String type,Msg message) {
        int tvHeightPx = 0;
        int tvWidthPx = 0;
        int line = 0;
        if (message.getAttachment() == 1 && string.contains(".wav")) {
            int length = 0;
            boolean loadRight = true;
            String newName = null;
            // Both branches build the same downloaded path. The contact adapter also checks the
            // file size and falls back to the content name when the size is wrong.
            if(isContactAdapter){
                newName = FileUtil.getFolderName(job) + "/" + Uri.parse(message.getUrl()).getLastPathSegment();
                if(!FileUtil.isFileSizeCorrect(message, job,context)) loadRight = false;
            }else {
                newName = FileUtil.getFolderName(job) + "/" + Uri.parse(message.getUrl()).getLastPathSegment();
            }
            // Received states 2, 3 and 4 store the voice under its content name, just as the
            // playback listeners resolve it.
            if( message.getReceived() == 2 || message.getReceived() == 4 || message.getReceived() == 3 || !loadRight){
                 newName = message.getContent();
            }
            try {
                MediaMetadataRetriever retr = new MediaMetadataRetriever();
                try {
                    retr.setDataSource(FileUtil.saveVoicePath + newName);
                    length = Integer.parseInt(retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                } finally {
                    retr.release();
                }
                // Milliseconds truncate to seconds, so a 2500 ms clip counts as 2 s.
                length = length/1000;
                tvWidthPx = getVoiceLineWight(context,length);
                tvHeightPx = getTextViewHeightPx(string.trim());
                line = getLine(string.trim());
                // The seconds label appears only from 1 to 62 s. A zero-length clip or one of 63 s
                // or more shows an empty label.
                if(length > 0 && length < 63){
                    voiceTime.setText(length + " ''");
                } else {
                    voiceTime.setText("");
                }
            } catch (Exception e) {
                // When the duration cannot be read, the bubble is sized as text from the file-name
                // string and the label is left blank.
                e.printStackTrace();
                tvHeightPx = getTextViewHeightPx(string.trim());
                tvWidthPx = getTextViewWidthPx(string.trim());
                line = getLine(string.trim());
                voiceTime.setText("");
            }
        } else {
            tvHeightPx = getTextViewHeightPx(string.trim());
            tvWidthPx = getTextViewWidthPx(string.trim());
            line = getLine(string.trim());
        }
        switch (type) {
            case LEFT_BUBBLE:
                // The four types get identical sizing. The switch only skips unknown type strings.
                tv.setPadding(Common.dpToPx(context,13f),Common.dpToPx(context,8f),Common.dpToPx(context,13f),Common.dpToPx(context,8f));
                if (line == 1)
                tv.getLayoutParams().height = tvHeightPx;
                else tv.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                tv.getLayoutParams().width = tvWidthPx + Common.dpToPx(context,44);
                break;
            case LEFT_BUBBLE_NOTIME:
                tv.setPadding(Common.dpToPx(context,13f),Common.dpToPx(context,8f),Common.dpToPx(context,13f),Common.dpToPx(context,8f));
                if (line == 1)
                tv.getLayoutParams().height = tvHeightPx;
                else tv.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                tv.getLayoutParams().width = tvWidthPx + Common.dpToPx(context,44);
                break;
            case RIGHT_BUBBLE:
                tv.setPadding(Common.dpToPx(context,13f),Common.dpToPx(context,8f),Common.dpToPx(context,13f),Common.dpToPx(context,8f));
                if (line == 1)
                tv.getLayoutParams().height = tvHeightPx;
                else tv.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                tv.getLayoutParams().width = tvWidthPx + Common.dpToPx(context,44);
                break;
            case RIGHT_BUBBLE_NOTIME:
                tv.setPadding(Common.dpToPx(context,13f),Common.dpToPx(context,8f),Common.dpToPx(context,13f),Common.dpToPx(context,8f));
                if (line == 1)
                tv.getLayoutParams().height = tvHeightPx;
                else tv.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                tv.getLayoutParams().width = tvWidthPx + Common.dpToPx(context,44);
                break;
            default:
                break;
        }
        // The view gets exactly the line count from getLine, so its text cannot take more or fewer
        // lines than that.
        tv.setLines(line);
        tv.requestLayout();
        // Voice bubbles show no text. Their width and the duration label carry the information.
        // Text goes through EmojiUtils, so emoji codes become images.
        if (message.getAttachment() == 1 && string.contains(".wav")) {
            tv.setText("");
        } else {
            tv.setText(EmojiUtils.getSmiledText(context, string.trim()));
        }
    }

    /**
     * Bubble width in pixels from the duration in seconds: 40dp up to 2 s, 40 + 8 per second up to
     * 10 s, and 120dp beyond that. For example, 5 s gives 80dp and 10 s reaches 120dp, so the
     * width never drops at the boundary.
     */
    private synchronized static int getVoiceLineWight(Context context,int length){
        if(length <= 2){
            return Common.dpToPx(context,40);
        }else if(length <= 10){
            int width = 40 + length *8;
            return Common.dpToPx(context,width);
        }else{
            return Common.dpToPx(context,120);
        }
    }
    /**
     * The side depends only on whether the sender's id equals currentId, and the time only on
     * whether getTime() is null. getJobSend() must not be null here.
     */
    private String group(Msg message, int currentId) {
        String group;
        if (message.getJobSend().getId() != currentId) {
            if (message.getTime() != null) {
                group = LEFT_BUBBLE;
            } else {
                group = LEFT_BUBBLE_NOTIME;
            }
        } else {
            if (message.getTime() != null) {
                group = RIGHT_BUBBLE;
            } else {
                group = RIGHT_BUBBLE_NOTIME;
            }
        }
        return group;
    }
}
