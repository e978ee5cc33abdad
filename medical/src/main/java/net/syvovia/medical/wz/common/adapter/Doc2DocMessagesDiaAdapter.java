/*
 * Binds a doctor-to-doctor chat message list to RecyclerView rows, each inflated from one layout
 * that holds left and right bubbles (with and without a time header), an image or video view and
 * voice indicators. onBindViewHolder sorts each Msg into a group with group(), by whether the
 * current job is its receiver and whether it has a time. It then hands the message to
 * segueGetViewTextMessage (text and voice, sized by resize) or to segueGetViewImage (pictures and
 * video thumbnails). Voice rows share the one static MediaPlayer in AudioRecoderUtils, and the
 * fields clickMesage, id, isPlayName, replay and isOldVoice record what is playing, so a recycled
 * row can resume its indicator. Unplayed incoming voice rows are pinned against recycling in the
 * static map FileUtil.allNewVoiceDoc2Doc, keyed by message id, and playVoice walks that map in id
 * order to start the next clip when one finishes.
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
import net.syvovia.medical.wz.activity.doctor.Doc2DocChatActivity;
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

/**
 * Playback state lives in adapter fields rather than in rows. Every listener created in
 * onBindViewHolder reads and writes these fields, so they describe the most recent tap or
 * completion, whichever row it came from.
 */
public class Doc2DocMessagesDiaAdapter extends RecyclerView.Adapter<Doc2DocMessagesDiaAdapter.ViewHolder> {
    /**
     * The caller's list itself, not a copy. setLoadMoreData inserts into it and getItemCount reads
     * its size, so changes made elsewhere need matching notify calls.
     */
    private List<Msg> datas;

    private Context context;

    /**
     * Layout inflated for every row whatever the viewType. The ViewHolder constructor looks up all
     * of its view ids in this layout.
     */
    private int resourceId;
    /**
     * The local side's job. group() compares its id with each message's receiver, and
     * FileUtil.getFolderName(job) prefixes the local media and voice paths.
     */
    private Job job;
    /**
     * The other party's job. It is only passed on to the popup helpers.
     */
    private Job jobReceived;
    /**
     * Selects the contact variant of the file checks. When set, outgoing media may be read from
     * the cache or video folder, and voice files are size-checked before their URL-derived path is
     * used.
     */
    private boolean isContactAdapter;

    /**
     * Every voice AnimationDrawable the adapter has bound or tapped. resetAnim stops them all, so
     * a new tap first silences every indicator. Entries are added but never removed.
     */
    private List<AnimationDrawable> mAnimationDrawables;
    /**
     * Last left-side voice message tapped, or an empty Msg when nothing is selected. When another
     * message is tapped, this message's id is removed from the unplayed map.
     */
    private Msg clickMesage;
    /**
     * Set to true after a stop and after any right-side tap. While true, the next left tap builds
     * a fresh MediaPlayer instead of reusing the running one.
     */
    private boolean isOldVoice;
    /**
     * When false, a left tap on the message recorded in id reuses the live player. The rebind path
     * and playVoice set it to false before calling performClick, and a new player sets it back to
     * true.
     */
    private boolean replay = true;
    /**
     * Content of the playing voice message, or empty when stopped. Together with id it lets
     * onBindViewHolder recognise the playing row after recycling. It is null until the first play.
     */
    private String isPlayName;
    /**
     * Id of the message whose clip was last started, or whose indicator was last restarted.
     */
    private int id;
    /**
     * Maximum text bubble width in dp. getLine also uses it as the width of one line.
     */
    private final int DPWIDTH = 200;
    /**
     * Labels returned by group(). The left or right part picks the bubble side, and the noTime
     * suffix marks a message whose getTime() is null, which gets no time header.
     */
    private final String LEFT_BUBBLE = "leftBubble";
    private final String LEFT_BUBBLE_NOTIME = "leftBubble_noTime";
    private final String RIGHT_BUBBLE = "rightBubble";
    private final String RIGHT_BUBBLE_NOTIME = "rightBubble_noTime";

    /**
     * Replaces the static FileUtil.allNewVoiceDoc2Doc with an empty map, so holders pinned by an
     * earlier adapter instance are no longer tracked here, and their recyclable flag is not
     * restored. clickMesage starts as an empty Msg rather than null, because the click listeners
     * call getId() on it before they assign it.
     */
    public Doc2DocMessagesDiaAdapter(Context context, int resourceId, List<Msg> datas, Job job, Job jobReceived, boolean isContactAdapter) {
        this.context = context;
        this.resourceId = resourceId;
        this.datas = datas;
        this.job = job;
        this.jobReceived = jobReceived;
        this.isContactAdapter = isContactAdapter;
        mAnimationDrawables = new ArrayList<>();
        FileUtil.allNewVoiceDoc2Doc = new LinkedHashMap<>();
        clickMesage = new Msg();
        isOldVoice = false;
    }

    /**
     * Returns the live list, so changes made through it affect the adapter directly.
     */
    public List<Msg> getDatas() {
        return datas;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(context).inflate(resourceId, parent, false);
        ViewHolder holder = new ViewHolder(view);
        return holder;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        // transparent is computed from the position before the null check. A null message or id -1
        // returns early with the recycled holder hidden.
        final Msg message = datas.get(position);
        final int transparent = Common.getAlpha(datas.size(), position);
        if (message == null || message.getId() == -1) {
            holder.itemView.setVisibility(View.GONE);
            return;
        }
        holder.itemView.setVisibility(View.VISIBLE);
        // Rebound on every bind. The retry handler assumes context is a Doc2DocChatActivity and
        // resends with this message's sender id, receiver id and content.
        holder.ivSendErrorWarning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Doc2DocChatActivity activity = (Doc2DocChatActivity) context;
                activity.sendErrorWarningOnclick(message.getJobSend().getId(), message.getJobReceived().getId(), message.getContent(), message);
            }
        });

        // Later code calls contains() and trim() on the content, so a null is replaced by the
        // literal text "null", which then appears in a text bubble.
        if (message.getContent() == null)
            message.setContent("null");

        // Left means the current job is the message's receiver; see group().
        boolean isLeft = group(message, job.getId()).contains("left");

        // Resets every status and voice view first, because a recycled holder keeps whatever the
        // previous message set.
        holder.pbRightMessage.setVisibility(View.GONE);
        holder.ivSendErrorWarning.setVisibility(View.GONE);
        holder.tvSendImage.setVisibility(View.VISIBLE);

        holder.voiceSigner_left.setVisibility(View.GONE);
        holder.voiceTime_left.setVisibility(View.GONE);
        holder.voiceSigner_right.setVisibility(View.GONE);
        holder.voiceTime_right.setVisibility(View.GONE);

        holder.iv_red_left.setVisibility(View.GONE);

        holder.pbLoading.setVisibility(View.GONE);
        // Clears the previous row's picture. segueGetViewImage loads a new one only when the file
        // exists with the expected length.
        holder.ivImage.setImageBitmap(null);

        // Received state 2 shows the sending spinner and state 3 shows the failure icon. Other
        // values leave both hidden.
        if (message.getReceived() == 2) {
            holder.pbRightMessage.setVisibility(View.VISIBLE);
            holder.ivSendErrorWarning.setVisibility(View.GONE);
        }
        if (message.getReceived() == 3) {
            holder.ivSendErrorWarning.setVisibility(View.VISIBLE);
            holder.pbRightMessage.setVisibility(View.GONE);
        }

        // Attachment 0 is plain text. Any other value is voice if the content contains ".wav", and
        // an image or video otherwise.
        switch (message.getAttachment()) {
            case 0:
                holder.ivPlay.setVisibility(View.GONE);
                holder.videoTime.setVisibility(View.GONE);
                segueGetViewTextMessage(message, job.getId(), holder, transparent);
                break;
            default:
                if (message.getContent().contains(".wav")) {
                    holder.ivPlay.setVisibility(View.GONE);
                    holder.videoTime.setVisibility(View.GONE);
                    // Each row has its own background drawable, so the listener captures this
                    // holder's indicator.
                    final AnimationDrawable animationDrawable = (AnimationDrawable) holder.voiceSigner_left.getBackground();
                    // Plays or stops an incoming clip. A tap while this row's indicator is running
                    // stops playback, and any other tap starts it. Either way, the tap marks the
                    // message through DaoCdNewVoiceMessage and drops the previously tapped message
                    // from the unplayed map.
                    View.OnClickListener leftVoiceClick = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (clickMesage.getId() != message.getId()) {
                                FileUtil.allNewVoiceDoc2Doc.remove(clickMesage.getId());
                            }
                            clickMesage = message;
                            DaoCdNewVoiceMessage.updateCdNeWVoiceMessage(message.getId());
                            // True when this row is currently animating, that is, when the tap
                            // should stop the clip. It must be read before resetAnim stops the
                            // drawable.
                            boolean isUnPlay = animationDrawable.isRunning();
                            resetAnim(animationDrawable);

                            if (!isUnPlay) {
                                animationDrawable.start();
                                // If focus cannot be requested, the tap ends here with the
                                // indicator already started and no player change.
                                try {
                                    AudioRecoderUtils.requestAudioFocus();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    return;
                                }
                                // A new MediaPlayer is built when none exists, after a stop
                                // (isOldVoice), when replay is true, or for a message other than
                                // the recorded one. Only when replay is false, a player is alive
                                // and this is the recorded message does the tap just restart this
                                // holder's animation and record the playing message, leaving audio
                                // untouched.
                                if (AudioRecoderUtils.player == null || isOldVoice == true || (AudioRecoderUtils.player != null && replay == true) || message.getId() != id) {
                                    // Any player left from another clip is released before a new
                                    // one is made, because only one static player exists.
                                    if (AudioRecoderUtils.player != null) {
                                        AudioRecoderUtils.player.release();
                                        AudioRecoderUtils.player = null;
                                    }
                                    // Restored to true so that later taps rebuild the player
                                    // unless a rebind or chain clears it again.
                                    replay = true;
                                    AudioRecoderUtils.player = new MediaPlayer();
                                    String fileName;
                                    // Both branches build the same path: the job's folder, then
                                    // the last segment of the message URL.
                                    if (isContactAdapter) {
                                        fileName = FileUtil.getFolderName(job) + "/" + Uri.parse(message.getUrl()).getLastPathSegment();
                                    } else {
                                        fileName = FileUtil.getFolderName(job) + "/" + Uri.parse(message.getUrl()).getLastPathSegment();
                                    }
                                    // For states 2, 3 and 4 the content itself is the file name
                                    // under saveVoicePath.
                                    if (message.getReceived() == 2 || message.getReceived() == 4 || message.getReceived() == 3) {
                                        fileName = message.getContent();
                                    }
                                    try {
                                        AudioRecoderUtils.player.setDataSource(FileUtil.saveVoicePath + fileName);
                                        // In communication mode the clip is routed to the
                                        // voice-call stream and the receiver indicator is shown.
                                        if (AudioRecoderUtils.mAudioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
                                            AudioRecoderUtils.modeReceiver.setVisibility(View.VISIBLE);
                                            AudioRecoderUtils.player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                                        }
                                        // Preparation runs in the background and playback starts
                                        // in onPrepared, so the tap returns before audio begins.
                                        AudioRecoderUtils.player.prepareAsync();
                                        AudioRecoderUtils.player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                            @Override
                                            public void onPrepared(MediaPlayer mediaPlayer) {
                                                AudioRecoderUtils.player.start();

                                            }
                                        });
                                        animationDrawable.start();
                                        // Recorded so that onBindViewHolder can find the playing
                                        // row again after scrolling.
                                        isPlayName = message.getContent();
                                        id = message.getId();
                                        // If a seek lands exactly at the clip's end, the indicator
                                        // stops and the message leaves the unplayed map.
                                        AudioRecoderUtils.player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                                            @Override
                                            public void onSeekComplete(MediaPlayer mp) {
                                                if (AudioRecoderUtils.player.getCurrentPosition() == AudioRecoderUtils.player.getDuration()) {
                                                    animationDrawable.stop();
                                                    FileUtil.allNewVoiceDoc2Doc.remove(message.getId());
                                                }

                                            }

                                        });
                                        // On natural completion the shared player is released, the
                                        // indicator is rewound to frame 0, and playVoice looks for
                                        // the next unplayed clip to chain.
                                        AudioRecoderUtils.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                            @Override
                                            public void onCompletion(MediaPlayer player) {
                                                isPlayName = "";
                                                AudioRecoderUtils.player.release();
                                                AudioRecoderUtils.player = null;
                                                AudioRecoderUtils.modeReceiver.setVisibility(View.GONE);
                                                animationDrawable.selectDrawable(0);
                                                animationDrawable.stop();
                                                playVoice(message);
                                            }
                                        });
                                    } catch (Exception e) {
                                        // A failure from setDataSource or prepareAsync rolls back
                                        // to the stopped state: the indicator is rewound, the
                                        // player is released and audio focus is given up.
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
                                    // Reached only with replay false on the recorded message while
                                    // a player is alive. The audio keeps playing and only this
                                    // holder's indicator restarts.
                                    animationDrawable.start();
                                    isPlayName = message.getContent();
                                    id = message.getId();
                                }
                                // clickMesage was set to this message at the start of the tap, so
                                // this test passes. The unread dot is hidden and isOldVoice is
                                // cleared, which lets a later rebind reuse the player.
                                if (holder.iv_red_left.getVisibility() == View.VISIBLE || clickMesage.getId() == message.getId()) {

                                    holder.iv_red_left.setVisibility(View.GONE);
                                    isOldVoice = false;
                                } else {
                                    isOldVoice = true;
                                }

                            } else {
                                // Stopping clears the selection and sets replay and isOldVoice, so
                                // the next tap on any clip builds a new player.
                                isPlayName = "";
                                clickMesage = new Msg();
                                replay = true;
                                isOldVoice = true;
                                resetAnim(animationDrawable);
                                AudioRecoderUtils.modeReceiver.setVisibility(View.GONE);
                                FileUtil.allNewVoiceDoc2Doc.remove(message.getId());
                                if (AudioRecoderUtils.player != null) {
                                    try {
                                        // reset() is wrapped in a try because it can throw in some
                                        // player states, and release must still run afterwards.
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
                    final AnimationDrawable animationDrawable_right = (AnimationDrawable) holder.voiceSigner_right.getBackground();
                    // Plays or stops an outgoing clip. Unlike the left listener, it always builds
                    // a new player, never chains to the next clip, and clears the left selection
                    // up front, marking isOldVoice so the next left tap starts fresh.
                    View.OnClickListener rightVoiceClick = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            replay = true;
                            isOldVoice = true;
                            FileUtil.allNewVoiceDoc2Doc.remove(clickMesage.getId());
                            clickMesage = new Msg();
                            // As on the left side, a running indicator means this tap is a stop,
                            // and the state must be read before resetAnim.
                            boolean isUnPlay = animationDrawable_right.isRunning();
                            resetAnim(animationDrawable_right);

                            if (!isUnPlay) {
                                // Unlike the left listener, an exception from the focus request is
                                // not caught here.
                                AudioRecoderUtils.requestAudioFocus();

                                if (AudioRecoderUtils.player != null) {
                                    try {
                                        AudioRecoderUtils.player.reset();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    AudioRecoderUtils.player.release();
                                    AudioRecoderUtils.player = null;
                                }
                                AudioRecoderUtils.player = new MediaPlayer();
                                // If a seek lands at the end, the indicator stops and the message
                                // id leaves the unplayed map.
                                AudioRecoderUtils.player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                                    @Override
                                    public void onSeekComplete(MediaPlayer mp) {
                                        if (AudioRecoderUtils.player.getCurrentPosition() == AudioRecoderUtils.player.getDuration()) {
                                            animationDrawable_right.stop();
                                            FileUtil.allNewVoiceDoc2Doc.remove(message.getId());
                                        }

                                    }
                                });

                                // Completion only cleans up and gives up focus; outgoing clips are
                                // not chained.
                                AudioRecoderUtils.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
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
                                String fileName;
                                if (isContactAdapter) {
                                    fileName = FileUtil.getFolderName(job) + "/" + Uri.parse(message.getUrl()).getLastPathSegment();
                                } else {
                                    fileName = FileUtil.getFolderName(job) + "/" + Uri.parse(message.getUrl()).getLastPathSegment();
                                }
                                if (message.getReceived() == 2 || message.getReceived() == 4 || message.getReceived() == 3) {
                                    fileName = message.getContent();
                                }
                                try {
                                    AudioRecoderUtils.player.setDataSource(FileUtil.saveVoicePath + fileName);
                                    if (AudioRecoderUtils.mAudioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
                                        AudioRecoderUtils.modeReceiver.setVisibility(View.VISIBLE);

                                        AudioRecoderUtils.player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                                    }

                                    // Preparation is synchronous here, so start() follows at once
                                    // and the tap blocks until the file is ready.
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
                                // Stop path: the indicator is stopped and the player is reset,
                                // released and cleared.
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
                    // Left listeners go on both left bubbles and right listeners on both right
                    // bubbles. Only one of the four views is visible in a row.
                    holder.tvLeft.setOnClickListener(leftVoiceClick);
                    holder.tvLeftTail.setOnClickListener(leftVoiceClick);
                    holder.tvRight.setOnClickListener(rightVoiceClick);
                    holder.tvRightTail.setOnClickListener(rightVoiceClick);
                    if (isLeft) {
                        // Only incoming clips carry the unread state kept by DaoCdNewVoiceMessage.
                        CdNewVoiceMsg cdNewVoiceMessage = DaoCdNewVoiceMessage.getCdNeWVoiceMessage(message.getId());
                        if (cdNewVoiceMessage != null && cdNewVoiceMessage.getIsnew() == 1) {
                            // isnew 1: the holder is pinned against recycling and stored under the
                            // message id, so that playVoice can click it later. A holder stored
                            // earlier for the same id is released back to recycling, and the red
                            // dot marks the clip as unread.
                            holder.setIsRecyclable(false);
                            ViewHolder viewHolder = FileUtil.allNewVoiceDoc2Doc.get(message.getId());
                            if (viewHolder != null) {
                                viewHolder.setIsRecyclable(true);
                            }
                            FileUtil.allNewVoiceDoc2Doc.put(message.getId(), holder);
                            holder.iv_red_left.setVisibility(View.VISIBLE);
                        } else if (cdNewVoiceMessage != null && cdNewVoiceMessage.getIsnew() == 0) {
                            // isnew 0 with the id still in the map: this row belongs to a chain in
                            // progress. The holder is pinned, replay is cleared and the visible
                            // bubble is clicked. By the reuse test in the listener, this restarts
                            // only the indicator when this id is playing on a live player.
                            ViewHolder viewHolder = FileUtil.allNewVoiceDoc2Doc.get(message.getId());
                            if (viewHolder != null) {
                                holder.setIsRecyclable(false);
                                replay = false;
                                // A message without a time uses tvLeft (LEFT_BUBBLE_NOTIME), and
                                // any other message uses tvLeftTail, so the click reaches the
                                // visible view.
                                if (message.getTime() == null) {
                                    holder.tvLeft.performClick();
                                } else {
                                    holder.tvLeftTail.performClick();
                                }
                            }
                        }
                        // The voice indicator and duration label are shown only on the bubble's
                        // side.
                        holder.voiceSigner_left.setVisibility(View.VISIBLE);
                        holder.voiceTime_left.setVisibility(View.VISIBLE);
                    } else {
                        holder.voiceSigner_right.setVisibility(View.VISIBLE);
                        holder.voiceTime_right.setVisibility(View.VISIBLE);
                    }
                    // Voice rows reuse the text bubble. resize sizes it by clip length and leaves
                    // its text empty.
                    segueGetViewTextMessage(message, job.getId(), holder, transparent);
                } else {
                    // Messages in states 2, 3 and 4 are shown from their url and content path
                    // without a size check; both adapter variants take the same call.
                    if (message.getReceived() == 2 || message.getReceived() == 3 || message.getReceived() == 4) {
                        if (isContactAdapter) {
                            segueGetViewImage(message, holder, job.getId(), isLeft);
                        } else {
                            segueGetViewImage(message, holder, job.getId(), isLeft);
                        }
                    } else {
                        if (isContactAdapter) {
                            // Contact adapter: an outgoing file already on the device is shown
                            // directly.
                            if (!isLeft && FileUtil.isFileExists(message, context)) {
                                segueGetViewImage(message, holder, job.getId(), false);
                                holder.pbLoading.setVisibility(View.GONE);
                            } else if (FileUtil.isFileSizeCorrect(message, job, context)) {
                                segueGetViewImage(message, holder, job.getId(), isLeft);
                                holder.pbLoading.setVisibility(View.GONE);
                            } else {
                                holder.pbLoading.setVisibility(View.VISIBLE);
                                segueGetViewImage(message, holder, job.getId(), isLeft);
                                holder.ivPlay.setVisibility(View.GONE);
                            }
                        } else {
                            if (FileUtil.isFileSizeCorrect(message, job, context)) {
                                segueGetViewImage(message, holder, job.getId(), isLeft);
                                holder.pbLoading.setVisibility(View.GONE);
                            } else {
                                holder.pbLoading.setVisibility(View.VISIBLE);
                                segueGetViewImage(message, holder, job.getId(), isLeft);
                                holder.ivPlay.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
        }

        // Second pass over voice rows after layout. It restores the indicator state and installs
        // the voice touch listener, while every other row gets the text popup listener instead.
        if (message.getAttachment() == 1 && message.getContent().contains(".wav")) {
            // The drawable is taken from the same side the row is shown on.
            final AnimationDrawable animationDrawable = isLeft ? (AnimationDrawable) holder.voiceSigner_left.getBackground() : (AnimationDrawable) holder.voiceSigner_right.getBackground();
            // This row is the one recorded as playing, so its indicator restarts. The player's
            // seek and completion listeners are replaced so they drive this holder's drawable,
            // which after recycling may differ from the one captured at the tap.
            if (isPlayName != null && message.getId() == id && message.getContent().equals(isPlayName)) {
                animationDrawable.start();
                AudioRecoderUtils.player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer mp) {
                        if (AudioRecoderUtils.player.getCurrentPosition() == AudioRecoderUtils.player.getDuration()) {
                            animationDrawable.stop();
                            FileUtil.allNewVoiceDoc2Doc.remove(message.getId());
                        }

                    }
                });

                AudioRecoderUtils.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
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

            } else {
                // Only this row's drawable is rewound and stopped; the playing row keeps animating.
                if (!mAnimationDrawables.contains(animationDrawable))
                    mAnimationDrawables.add(animationDrawable);
                // The drawable is rewound to frame 0 before stopping, so the idle indicator shows
                // its first frame.
                animationDrawable.selectDrawable(0);
                animationDrawable.stop();
            }


            // The listener shares mAnimationDrawables with this adapter and reports the playing
            // content back through the callback, which updates isPlayName.
            TouchListenerOveriedForTextViewOfVoice.TouchListener listener = new TouchListenerOveriedForTextViewOfVoice.TouchListener(context, job, message, isContactAdapter,
                    animationDrawable, mAnimationDrawables, isLeft);
            listener.setVoiceIsPlayingInterface(new VoiceIsPlayingInterface() {
                @Override
                public void callBackRefreshPosition(String stringExtra) {
                    isPlayName = stringExtra;
                }
            });
            TouchListenerOveriedForTextViewOfVoice.showVoice(holder.tvLeft, listener);
            TouchListenerOveriedForTextViewOfVoice.showVoice(holder.tvLeftTail, listener);
            TouchListenerOveriedForTextViewOfVoice.showVoice(holder.tvRight, listener);
            TouchListenerOveriedForTextViewOfVoice.showVoice(holder.tvRightTail, listener);
        } else {
            // Non-voice rows attach the text popup to all four bubbles, including the hidden ones.
            TouchListenerOveriedForTextView.showPopup(holder.tvLeft, context, job, message, isLeft, jobReceived);
            TouchListenerOveriedForTextView.showPopup(holder.tvLeftTail, context, job, message, isLeft, jobReceived);
            TouchListenerOveriedForTextView.showPopup(holder.tvRight, context, job, message, isLeft, jobReceived);
            TouchListenerOveriedForTextView.showPopup(holder.tvRightTail, context, job, message, isLeft, jobReceived);
        }
        // The image popup is attached on every bind, whether or not ivImage is visible.
        TouchListenerOveriedForImageView.showPopupOrImg(holder.ivImage, holder.ivImage, context, job, jobReceived, message, isLeft);

    }

    /**
     * Chains playback after a left clip finishes. The ids in the unplayed map are sorted ascending
     * and the holder after the finished id is clicked. For example, with keys 12, 15 and 20 and
     * clip 15 finished, 15 is removed and holder 20 is clicked. If the finished id is absent or is
     * the largest key, focus is given up and the chain ends.
     */
    private void playVoice(Msg message) {
        // Clears the selection before the chained click assigns it to the next message.
        clickMesage = new Msg();
        Iterator<Map.Entry<Integer, ViewHolder>> iterator = FileUtil.allNewVoiceDoc2Doc.entrySet().iterator();
        ViewHolder nextVoice = null;
        List<Integer> allMapIds = new ArrayList<>();
        while (iterator.hasNext()) {
            allMapIds.add(iterator.next().getKey());
        }
        // The map keeps insertion order, so sorting makes the chain follow ascending message ids.
        Collections.sort(allMapIds);

        if (allMapIds.contains(message.getId())) {
            int index = allMapIds.indexOf(message.getId());
            if (index < allMapIds.size() - 1) {
                nextVoice = FileUtil.allNewVoiceDoc2Doc.get(allMapIds.get(index + 1));
            }
        }
        Log.v("语音-------", FileUtil.allNewVoiceDoc2Doc.size() + "");
        // Removed only after the lookup, because indexOf needs the id present. The removal also
        // ends the finished clip's unread tracking.
        FileUtil.allNewVoiceDoc2Doc.remove(message.getId());
        if (nextVoice != null) {
            // The chained click goes through the left listener. The view clicked, tvLeft or
            // tvLeftTail, is chosen from the finished message's time.
            replay = false;
            if (message.getTime() == null) {
                nextVoice.tvLeft.performClick();
            } else {
                nextVoice.tvLeftTail.performClick();
            }
        } else {
            AudioRecoderUtils.abandonAudioFocus();
        }
    }

    /**
     * Registers the drawable, then rewinds every known indicator to frame 0 and stops it,
     * including those on rows scrolled off screen.
     */
    private void resetAnim(AnimationDrawable animationDrawable) {
        if (!mAnimationDrawables.contains(animationDrawable))
            mAnimationDrawables.add(animationDrawable);
        for (AnimationDrawable anim : mAnimationDrawables) {
            anim.selectDrawable(0);
            anim.stop();
        }
    }

    /**
     * Prepends older messages to the shared list and notifies one insertion for each position from
     * 0 to n-1. For example, 3 messages notify positions 0, 1 and 2, which shifts the existing
     * rows down by 3. An empty list changes nothing.
     */
    public void setLoadMoreData(List<Msg> messagesDia) {
        int lastPosition = messagesDia.size();
        datas.addAll(0, messagesDia);
        int count = 0;
        for (int inserted = 0; inserted < lastPosition; inserted++) {
            notifyItemInserted(count);
            ++count;
        }

    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }

    /**
     * Caches every view of the row layout. A field stays null for an id the layout lacks.
     * pgLoading is the file-loading spinner and pbLoading the image-download spinner.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvSendImage;
        TextView tvTime, tvLeftTail, tvLeft, tvRightTail, tvRight, tvNameLeft,
                tvNameRight;
        ImageView ivImage, ivSendErrorWarning, ivPlay;
        TextView videoTime;
        ProgressBar pgLoading, pbLoading, pbRightMessage;
        CircleTextImageView iconLeft, iconRight;
        LinearLayout voiceSigner_left, voiceSigner_right;
        TextView voiceTime_left, voiceTime_right;
        ImageView iv_red_left;

        ViewHolder(View itemView) {
            super(itemView);
            tvSendImage = (TextView) itemView.findViewById(R.id.tv_send_image);
            tvTime = (TextView) itemView.findViewById(R.id.tvTime);
            tvLeftTail = (TextView) itemView.findViewById(R.id.tvLeftTail);
            tvLeft = (TextView) itemView.findViewById(R.id.tvLeft);
            tvRightTail = (TextView) itemView.findViewById(R.id.tvRightTail);
            tvRight = (TextView) itemView.findViewById(R.id.tvRight);
            pbRightMessage = (ProgressBar) itemView.findViewById(R.id.pb_loadRight_message);
            ivSendErrorWarning = (ImageView) itemView.findViewById(R.id.iv_sendError_warning);
            pgLoading = (ProgressBar) itemView.findViewById(R.id.pgLoading);
            ivImage = (ImageView) itemView.findViewById(R.id.ivImage);
            pbLoading = (ProgressBar) itemView.findViewById(R.id.pb_load_img);
            iconLeft = (CircleTextImageView) itemView.findViewById(R.id.defaultIcon_group_left);
            iconRight = (CircleTextImageView) itemView.findViewById(R.id.defaultIcon_group_right);
            tvNameLeft = (TextView) itemView.findViewById(R.id.tv_name_left);
            tvNameRight = (TextView) itemView.findViewById(R.id.tv_name_right);
            ivPlay = (ImageView) itemView.findViewById(R.id.ivplay);
            videoTime = (TextView) itemView.findViewById(R.id.tv_videoTime);
            voiceSigner_left = (LinearLayout) itemView.findViewById(R.id.ll_singer_left);
            voiceTime_left = (TextView) itemView.findViewById(R.id.tv_voicetime_left);
            voiceSigner_right = (LinearLayout) itemView.findViewById(R.id.ll_singer_right);
            voiceTime_right = (TextView) itemView.findViewById(R.id.tv_voicetime_right);
            iv_red_left = (ImageView) itemView.findViewById(R.id.iv_red_left);
        }
    }

    @SuppressLint("RtlHardcoded")
    private void segueGetViewImage(Msg message, ViewHolder holder, int currentJobNumber, boolean isLeft) {
        holder.tvLeftTail.setVisibility(View.GONE);
        holder.tvLeft.setVisibility(View.GONE);
        holder.tvRight.setVisibility(View.GONE);
        holder.tvRightTail.setVisibility(View.GONE);
        holder.pgLoading.setVisibility(View.GONE);
        holder.ivImage.setVisibility(View.VISIBLE);

        LinearLayout.LayoutParams wrap = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                Common.dpToPx(context, 120));

        // Holds the job-folder prefix for paths under the app's files directory.
        String begin = "";
        int margin = Common.dpToPx(context, 8);
        switch (group(message, currentJobNumber)) {
            case LEFT_BUBBLE:
                // tvSendImage is hidden only in the left groups; right groups keep the visibility
                // set in onBindViewHolder.
                holder.tvSendImage.setVisibility(View.GONE);
                holder.tvTime.setVisibility(View.VISIBLE);
                holder.tvTime.setText(Common
                        .getIntellTimeWithHM(message.getTime()));
                wrap.gravity = Gravity.LEFT;
                wrap.setMargins(margin, 0, 0, 0);
                holder.ivImage.setLayoutParams(wrap);
                break;
            case RIGHT_BUBBLE:
                holder.tvTime.setVisibility(View.VISIBLE);
                holder.tvTime.setText(Common
                        .getIntellTimeWithHM(message.getTime()));
                wrap.gravity = Gravity.RIGHT;
                wrap.setMargins(0, 0, margin, 0);
                holder.ivImage.setLayoutParams(wrap);
                break;
            case RIGHT_BUBBLE_NOTIME:
                holder.tvTime.setVisibility(View.GONE);
                wrap.gravity = Gravity.RIGHT;
                wrap.setMargins(0, 0, margin, 0);
                holder.ivImage.setLayoutParams(wrap);
                break;
            case LEFT_BUBBLE_NOTIME:
                holder.tvSendImage.setVisibility(View.GONE);
                holder.tvTime.setVisibility(View.GONE);
                wrap.gravity = Gravity.LEFT;
                wrap.setMargins(margin, 0, 0, 0);
                holder.ivImage.setLayoutParams(wrap);
                break;
        }

        File file;
        // For states 2, 3 and 4 the expected size is taken from the file itself, so the length
        // check below passes whenever that file exists.
        if (message.getReceived() == 2 || message.getReceived() == 3 || message.getReceived() == 4) {
            file = new File(message.getUrl(), message.getContent());
            message.setSize((int) file.length());
        } else {
            if (!isLeft) {
                // Outgoing media on the contact adapter may be the local copy: a file ending in
                // mp4 is read from saveVideoPath, and anything else from the cache directory.
                if (isContactAdapter && FileUtil.isFileExists(message, context)) {
                    String content = message.getContent();
                    // The extension is the text after the last dot. With no dot, lastIndexOf
                    // returns -1 and the whole name is compared.
                    String mp4Type = content.substring(content.lastIndexOf(".") + 1);
                    if (mp4Type.equals("mp4")) {
                        file = new File(FileUtil.saveVideoPath + message.getContent());
                    } else {
                        file = new File(context.getCacheDir(), message.getContent());
                    }
                } else {
                    // Default location: the files directory, then the job folder, then the last
                    // segment of the URL.
                    begin = FileUtil.getFolderName(job) + "/";
                    String text = Uri.parse(message.getUrl())
                            .getLastPathSegment();
                    file = new File(context.getFilesDir(), begin + text);
                }
            } else {
                begin = FileUtil.getFolderName(job) + "/";
                String text = Uri.parse(message.getUrl())
                        .getLastPathSegment();
                file = new File(context.getFilesDir(), begin + text);
            }

        }
        // Clips the picture to the view's outline so that it follows the background's shape.
        holder.ivImage.setClipToOutline(true);
        if (file.exists()) {
            // On a length mismatch nothing is loaded, and the view keeps the null bitmap set in
            // onBindViewHolder.
            if (file.length() == message.getSize()) {
                try {
                    String path = file.getPath();
                    String mp4Type = path.substring(path.lastIndexOf(".") + 1);
                    if (mp4Type.equals("mp4")) {
                        holder.ivPlay.setVisibility(View.VISIBLE);
                        holder.videoTime.setVisibility(View.VISIBLE);
                        // The video frame is scaled into at most 160 by 120 dp with fitCenter.
                        Glide.with(context).load(Uri.fromFile(file)).
                                override(Common.dpToPx(context, 160), Common.dpToPx(context, 120)).
                                fitCenter().into(holder.ivImage);
                        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                        long duration;

                        try {
                            mmr.setDataSource(file.getPath());
                            // A missing duration makes parseInt throw. The outer catch logs it and
                            // leaves the label text unchanged.
                            duration = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                        } finally {
                            mmr.release();
                        }
                        // Formats mm:ss with zero padding. 5,000 ms gives 00:05. 75,000 ms gives
                        // 75 s, then 15 s remainder and 1 minute, so 01:15. 65,000 ms gives 01:05.
                        long duration_seconds = duration / 1000;
                        String time_length = "";
                        if (duration_seconds < 60) {
                            time_length = duration_seconds > 9 ? "00:" + duration_seconds : "00:0" + duration_seconds;
                        } else {
                            duration_seconds = duration_seconds % 60;
                            if (duration_seconds > 9) {
                                time_length = duration / 60000 > 9 ? duration / 60000 + ":" + duration_seconds : "0" + duration / 60000 + ":" + duration_seconds;
                            } else {
                                time_length = duration / 60000 > 9 ? duration / 60000 + ":0" + duration_seconds : "0" + duration / 60000 + ":0" + duration_seconds;
                            }
                        }
                        holder.videoTime.setText(time_length);

                    } else {
                        holder.ivPlay.setVisibility(View.GONE);
                        holder.videoTime.setVisibility(View.GONE);

                        // Pictures are cached on disk in both source and resized form and scaled
                        // into at most 160 by 120 dp.
                        Glide.with(context)
                                .load(file)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .override(Common.dpToPx(context, 160), Common.dpToPx(context, 120))
                                .fitCenter()
                                .into(holder.ivImage);
                        Log.v("image控件宽度----", holder.ivImage.getWidth() + "");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void segueGetViewTextMessage(Msg message,
                                         int currentJobNumber, ViewHolder holder, int transparent) {
        holder.pgLoading.setVisibility(View.GONE);
        holder.ivImage.setVisibility(View.GONE);
        switch (group(message, currentJobNumber)) {
            case LEFT_BUBBLE:
                holder.tvTime.setVisibility(View.VISIBLE);
                holder.tvTime.setText(Common.getIntellTimeWithHM(message.getTime()));
                holder.tvLeftTail.setVisibility(View.VISIBLE);
                holder.tvLeft.setVisibility(View.GONE);
                holder.tvRightTail.setVisibility(View.GONE);
                holder.tvRight.setVisibility(View.GONE);
                // The duration label passed in matches the bubble's side, so resize writes the
                // clip length next to the visible bubble.
                resize(message.getContent(), holder.tvLeftTail, holder.voiceTime_left, LEFT_BUBBLE, message);

                holder.tvLeftTail.getBackground().setAlpha(transparent);
                break;
            case RIGHT_BUBBLE:
                holder.tvTime.setVisibility(View.VISIBLE);
                holder.tvTime.setText(Common.getIntellTimeWithHM(message.getTime()));
                holder.tvLeftTail.setVisibility(View.GONE);
                holder.tvLeft.setVisibility(View.GONE);
                holder.tvRightTail.setVisibility(View.VISIBLE);
                holder.tvRight.setVisibility(View.GONE);
                resize(message.getContent(), holder.tvRightTail, holder.voiceTime_right, RIGHT_BUBBLE, message);

                holder.tvRightTail.getBackground().setAlpha(transparent);
                break;
            case RIGHT_BUBBLE_NOTIME:
                holder.tvTime.setVisibility(View.GONE);
                holder.tvLeftTail.setVisibility(View.GONE);
                holder.tvLeft.setVisibility(View.GONE);
                holder.tvRightTail.setVisibility(View.GONE);
                holder.tvRight.setVisibility(View.VISIBLE);
                resize(message.getContent(), holder.tvRight, holder.voiceTime_right, RIGHT_BUBBLE_NOTIME, message);

                holder.tvRight.getBackground().setAlpha(transparent);
                break;
            case LEFT_BUBBLE_NOTIME:
                holder.tvTime.setVisibility(View.GONE);
                holder.tvLeftTail.setVisibility(View.GONE);
                holder.tvLeft.setVisibility(View.VISIBLE);
                holder.tvRightTail.setVisibility(View.GONE);
                holder.tvRight.setVisibility(View.GONE);
                resize(message.getContent(), holder.tvLeft, holder.voiceTime_left, LEFT_BUBBLE_NOTIME, message);

                holder.tvLeft.getBackground().setAlpha(transparent);

                break;
        }
    }

    @SuppressLint("RtlHardcoded")
    private void segueGetViewFileLoading(Msg message,
                                         int currentJobNumber, ViewHolder holder) {
        holder.tvTime.setVisibility(View.GONE);
        holder.tvLeftTail.setVisibility(View.GONE);
        holder.tvLeft.setVisibility(View.GONE);
        holder.tvRight.setVisibility(View.GONE);
        holder.tvRightTail.setVisibility(View.GONE);
        holder.pgLoading.setVisibility(View.VISIBLE);
        holder.ivImage.setVisibility(View.GONE);
        holder.ivPlay.setVisibility(View.GONE);
        holder.videoTime.setVisibility(View.GONE);
        switch (group(message, currentJobNumber)) {
            case LEFT_BUBBLE:
            case LEFT_BUBBLE_NOTIME:
                holder.tvSendImage.setVisibility(View.GONE);
                LinearLayout.LayoutParams wrap1 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                wrap1.gravity = Gravity.LEFT;
                wrap1.setMargins(Common.dpToPx(context, 0), 0, 0, 0);
                holder.pgLoading.setLayoutParams(wrap1);
                break;
            case RIGHT_BUBBLE:
            case RIGHT_BUBBLE_NOTIME:
                LinearLayout.LayoutParams wrap3 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                wrap3.gravity = Gravity.RIGHT;
                wrap3.setMargins(0, 0, Common.dpToPx(context, 0), 0);
                holder.pgLoading.setLayoutParams(wrap3);
                break;
        }
    }

    /**
     * Estimates the line count by measuring the text at the size from Common.spToPx and converting
     * the result to dp. Up to 200 dp counts as 1 line, and anything wider as width / 200 + 1, so
     * 450 dp gives 3 lines.
     */
    private int getLine(String str) {
        TextPaint paint = new TextPaint();
        paint.setTextSize(Common.spToPx(context));
        Float valueOf = Float.valueOf(paint.measureText(str));
        int dpPrice = Common.pxToDp(context, valueOf);

        return dpPrice <= DPWIDTH ? 1 : (dpPrice / DPWIDTH + 1);
    }

    /**
     * Bubble text width in dp: the measured width plus 8 dp, capped at DPWIDTH. A measured 120 dp
     * gives 128, and 250 dp gives 200.
     */
    private int getWidth(String str) {
        TextPaint paint = new TextPaint();
        paint.setTextSize(Common.spToPx(context));

        Float valueOf = Float.valueOf(paint.measureText(str));

        int dpPrice = Common.pxToDp(context, valueOf);
        if (dpPrice > DPWIDTH) {
            return DPWIDTH;
        } else {
            return dpPrice + 8;
        }

    }

    /**
     * Single-line text gets its own measured width, and longer text fills DPWIDTH. The result is
     * in pixels.
     */
    private int getTextViewWidthPx(String str) {
        int line = getLine(str);
        int width = (line == 1 ? getWidth(str) : DPWIDTH);

        return Common.dpToPx(context, width);
    }

    /**
     * Bubble height in dp by line count, returned in px. One line is 45 dp, 2 to 4 lines add 16 dp
     * per extra line (3 lines give 77 dp), and 5 or more lines also add 10 dp (5 lines give 119
     * dp).
     */
    private int getTextViewHeightPx(String str) {
        int line = getLine(str);
        int height = 45;
        if (line == 1)
            height = 45;
        else if (line >= 2 && line <= 4)
            height = height + 16 * (line - 1);
        else {
            height = 45 + 10 + 16 * (line - 1);
        }

        return Common.dpToPx(context, height);
    }


    @SuppressLint("SetTextI18n")
    private void resize(String str, TextView textView, TextView voiceTime, final String group, Msg message) {
        int height;
        int width;
        int line;
        if (message.getAttachment() == 1 && str.contains(".wav")) {
            boolean isSuccess;
            String fileName;
            // For the contact adapter, a file that fails the size check is looked up by its
            // content name instead. The other adapter uses the URL-derived path unless the state
            // is 2, 3 or 4.
            if (isContactAdapter) {

                fileName = FileUtil.getFolderName(job) + "/"
                        + Uri.parse(message.getUrl()).getLastPathSegment();
                isSuccess = FileUtil.isFileSizeCorrect(message, job, context);
            } else {
                fileName = FileUtil.getFolderName(job) + "/"
                        + Uri.parse(message.getUrl()).getLastPathSegment();
                isSuccess = true;
            }
            if (message.getReceived() == 2 || message.getReceived() == 4 || message.getReceived() == 3 || !isSuccess) {
                fileName = message.getContent();
            }
            try {

                int seconds;
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                long duration;
                try {
                    mmr.setDataSource(FileUtil.saveVoicePath + fileName);
                    duration = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                } finally {
                    mmr.release();
                }
                // The cast applies to duration before the division, and the division truncates, so
                // 4,800 ms gives 4 seconds.
                seconds = (int) duration / 1000;
                width = getVoiceLineWight(context, seconds);
                // The height and line count still come from the content string, which is the file
                // name, not from the clip.
                height = getTextViewHeightPx(str.trim());
                line = getLine(str.trim());

                // The time label is set only for 1 to 62 seconds. Outside that range it is
                // cleared.
                if (seconds > 0 && seconds < 63)
                    voiceTime.setText(seconds + " '" + "'");
                else
                    voiceTime.setText("");
            } catch (Exception e) {
                // Without a readable duration, the bubble falls back to measuring the file name as
                // text, and the duration label is cleared.
                e.printStackTrace();
                height = getTextViewHeightPx(str.trim());
                width = getTextViewWidthPx(str.trim());
                line = getLine(str.trim());
                voiceTime.setText("");
            }


        } else {
            height = getTextViewHeightPx(str.trim());
            width = getTextViewWidthPx(str.trim());
            line = getLine(str.trim());
        }

        // All four groups apply the same sizing; the cases differ only in the label passed in.
        switch (group) {
            case LEFT_BUBBLE:
                textView.setPadding(Common.dpToPx(context, 13), Common.dpToPx(context, 8), Common.dpToPx(context, 13), Common.dpToPx(context, 8));
                if (line == 1)
                    textView.getLayoutParams().height = height;
                else
                    textView.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                // For example, a 5 s clip gives 40 + 5 × 8 = 80 dp from getVoiceLineWight, so the
                // bubble is 124 dp wide in pixels.
                textView.getLayoutParams().width =
                        width + Common.dpToPx(context, 44);
                break;
            case RIGHT_BUBBLE:
                textView.setPadding(Common.dpToPx(context, 13), Common.dpToPx(context, 8), Common.dpToPx(context, 13), Common.dpToPx(context, 8));
                if (line == 1)
                    textView.getLayoutParams().height = height;
                else
                    textView.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                textView.getLayoutParams().width =
                        width + Common.dpToPx(context, 44);
                break;
            case RIGHT_BUBBLE_NOTIME:
                textView.setPadding(Common.dpToPx(context, 13), Common.dpToPx(context, 8), Common.dpToPx(context, 13), Common.dpToPx(context, 8));
                if (line == 1)
                    textView.getLayoutParams().height = height;
                else
                    textView.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                textView.getLayoutParams().width =
                        width + Common.dpToPx(context, 44);
                break;
            case LEFT_BUBBLE_NOTIME:
                textView.setPadding(Common.dpToPx(context, 13), Common.dpToPx(context, 8), Common.dpToPx(context, 13), Common.dpToPx(context, 8));
                if (line == 1)
                    textView.getLayoutParams().height = height;
                else
                    textView.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                textView.getLayoutParams().width =
                        width + Common.dpToPx(context, 44);
                break;
        }
        // The line count from getLine fixes the number of visible lines.
        textView.setLines(line);
        if (message.getAttachment() == 1 && str.contains(".wav")) {
            textView.setText("");
        } else {
            // EmojiUtils converts the trimmed text before display.
            textView.setText(EmojiUtils.getSmiledText(context, str.trim()));
        }

    }

    /**
     * Maps clip seconds to a bubble width in pixels. 0 to 2 s give 40 dp, 3 to 10 s give 40 dp
     * plus 8 dp per second (7 s gives 96 dp), and longer clips are capped at 120 dp, which 10 s
     * already reaches. Negative input falls to the default case and then to 40 dp.
     */
    private static synchronized int getVoiceLineWight(Context context, int duration) {
        int seconds;
        int width = 0;
        switch (duration) {
            case 0:
            case 1:
            case 2:
                seconds = 2;
                break;
            case 3:
                seconds = 3;
                break;
            case 4:
                seconds = 4;
                break;
            case 5:
                seconds = 5;
                break;
            case 6:
                seconds = 6;
                break;
            case 7:
                seconds = 7;
                break;
            case 8:
                seconds = 8;
                break;
            case 9:
                seconds = 9;
                break;
            case 10:
                seconds = 10;
                break;
            default:
                seconds = duration;
        }

        if (seconds <= 2) {
            width = 40;
        } else {
            if (seconds <= 10) {

                width = 40 + seconds * 8;
            } else {
                width = 120;

            }
        }
        return Common.dpToPx(context, width);
    }


    /**
     * Picks the side and header for a message. It goes left when its receiver's job id equals
     * currentJobNumber and right otherwise, and takes the noTime variant when getTime() is null.
     * Every caller passes job.getId().
     */
    private String group(Msg message, int currentJobNumber) {
        String p;
        if (message.getJobReceived().getId() == currentJobNumber) {

            if (message.getTime() != null) {
                p = LEFT_BUBBLE;
            } else {
                p = LEFT_BUBBLE_NOTIME;
            }

        } else {
            if (message.getTime() != null) {
                p = RIGHT_BUBBLE;
            } else {
                p = RIGHT_BUBBLE_NOTIME;
            }
        }
        return p;
    }
}
