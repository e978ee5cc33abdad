/*
 * Binds a list of chat messages to RecyclerView rows that each hold both a left and a right
 * bubble, showing one of text, image/video or voice. group() picks the bubble side and kind for
 * every message. Text and voice go through segueGetViewTextMessage and resize, and images and
 * videos go through segueGetViewImage. Voice playback is shared across rows through the static
 * AudioRecoderUtils.player, the fields clickMesage, isPlayName, id, replay and isOldVoice, and
 * FileUtil.allNewVoiceDoc, which maps unheard left-side voice message ids to their pinned holders.
 * When a left voice finishes, playVoice looks up the next larger id in that map and clicks its
 * row, which chains auto-play through the unheard voices.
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
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.syvovia.medical.wz.R;
import net.syvovia.medical.wz.activity.doctor.Doc2UserChatActivity;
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

/***
 * 消息体数据
 *
 */

public class DocMessagesDiaAdapter extends RecyclerView.Adapter<DocMessagesDiaAdapter.ViewHolder> {
    /**
     * Used for inflation and sizing, and cast to Doc2UserChatActivity when the send-error icon is
     * clicked, so that click needs the adapter to be built with that activity.
     */
    private Context context;
    /**
     * Kept as the caller's list reference; setLoadMoreData inserts into it directly, and
     * getItemCount reads its size.
     */
    private List<Msg> datas;
    private int resourceId;//item布局文件的ID
    /**
     * Maximum text bubble width in dp. getLine divides the measured text width by it and getWidth
     * caps at it.
     */
    private float DPWIDTH = 200;
    /**
     * job's id decides left or right in group(), and its folder name is part of every local voice
     * and image path; jobReceived is only passed on to the popup touch handlers.
     */
    private Job job, jobReceived;
    private boolean isContactAdapter;//是否是医生相关的消息
    /**
     * Every voice-signal drawable that has been bound or tapped, so resetAnim can rewind them all
     * and only one row animates at a time.
     */
    private List<AnimationDrawable> mAnimationDrawables;

    /**
     * These four keys are returned by group() and matched by the switches in segueGetViewImage,
     * segueGetViewTextMessage, segueGetViewFileLoading and resize.
     */
    private static final String LEFT_BUBBLE = "leftBubble";
    private static final String LEFT_BUBBLE_NOTIME = "leftBubble_noTime";
    private static final String RIGHT_BUBBLE = "rightBubble";
    private static final String RIGHT_BUBBLE_NOTIME = "rightBubble_noTime";
    /**
     * Last left-side voice message tapped; replaced by an empty Msg whenever playback is stopped,
     * cleared or handed on by playVoice.
     */
    private Msg clickMesage;//点击了哪一条语音
    /**
     * Read only in the left voice click; together with replay it decides whether a tap reuses the
     * running player or builds a new one.
     */
    private boolean isOldVoice;//播放的多条语音是否有新语音还没有听
    /**
     * Content of the voice now playing, or empty after stop, completion or error; together with id
     * it lets a rebind recognise the playing row.
     */
    private String isPlayName;//正在播放的语音名称
    /**
     * Message id of the voice now playing, matched with isPlayName in onBindViewHolder.
     */
    private int id;
    /**
     * Set to false only just before a programmatic performClick for auto-play, and back to true by
     * every tap path.
     */
    private boolean replay;

    public List<Msg> getDatas() {
        return datas;
    }

    /**
     * Replaces FileUtil.allNewVoiceDoc with a new LinkedHashMap, so building an adapter drops any
     * unheard-voice holders tracked earlier. replay starts true and isOldVoice false, so the first
     * tap always builds a fresh player.
     */
    public DocMessagesDiaAdapter(Context context, int resourceId, List<Msg> datas,
                                 Job job, Job jobReceived, boolean isContactAdapter) {
        this.context = context;
        this.resourceId = resourceId;
        this.datas = datas;
        this.job = job;
        this.jobReceived = jobReceived;
        this.isContactAdapter = isContactAdapter;
        mAnimationDrawables=new ArrayList<>();
        FileUtil.allNewVoiceDoc=new LinkedHashMap<>();
        clickMesage=new Msg();
        isOldVoice=false;
        replay=true;
    }

    /**
     * Every row uses the single layout resourceId; binding decides which of its left, right, image
     * and voice views are visible.
     */
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(resourceId, parent, false);
        return new ViewHolder(view);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        // alpha depends on the list size and the position, and is later applied to the text bubble
        // background.
        final Msg message = datas.get(position);
        int alpha = Common.getAlpha(datas.size(), position);
        // Null messages and id -1 return before any view reset, with the recycled row hidden so
        // nothing an earlier bind left in it shows.
        if (message == null || message.getId() == -1) {
            holder.itemView.setVisibility(View.GONE);
            return;
        }
        holder.itemView.setVisibility(View.VISIBLE);
        // Attached before any other check. The listener reads the message's senders and content at
        // click time, not at bind time.
        holder.ivSendErrorWarning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((Doc2UserChatActivity) context)
                        .sendErrorWarningOnclick(message.getJobSend().getId()
                                , message.getJobReceived().getId(), message.getContent(), message);
            }
        });
        // A null content becomes the literal "null" so the later contains(".wav"), trim() and text
        // measuring do not throw.
        if (message.getContent() == null) {
            message.setContent("null");
        }

        // isLeft is true for both LEFT_BUBBLE and LEFT_BUBBLE_NOTIME, because each of their keys
        // contains "left".
        boolean isLeft = group(message, job.getId()).contains("left");//是否是左边的气泡

        // Holders are recycled, so every status, voice and loading view is hidden here first;
        // otherwise a spinner, red dot or voice signal from an earlier message could stay on this
        // row.
        holder.pbRightMessage.setVisibility(View.GONE);
        holder.ivSendErrorWarning.setVisibility(View.GONE);
        holder.tvSendImage.setVisibility(View.VISIBLE);
        holder.voiceSigner_left.setVisibility(View.GONE);
        holder.voiceTime_left.setVisibility(View.GONE);
        holder.voiceSigner_right.setVisibility(View.GONE);
        holder.voiceTime_right.setVisibility(View.GONE);
        holder.iv_red_left.setVisibility(View.GONE);
        holder.pbLoading.setVisibility(View.GONE);

        // Clears the picture a recycled holder may still carry, so it does not show before Glide
        // loads the new one.
        holder.ivImage.setImageBitmap(null);

        // Received state 2 shows pbRightMessage, and state 3 shows ivSendErrorWarning instead;
        // other states leave both hidden from the reset above.
        if (message.getReceived() == 2) {
            holder.pbRightMessage.setVisibility(View.VISIBLE);
            holder.ivSendErrorWarning.setVisibility(View.GONE);
        }
        if (message.getReceived() == 3) {
            holder.ivSendErrorWarning.setVisibility(View.VISIBLE);
            holder.pbRightMessage.setVisibility(View.GONE);
        }
        // Attachment 0 is plain text. Any other attachment is an image or video unless its content
        // contains ".wav", in which case it is voice.
        if (message.getAttachment() == 0) {

            holder.ivPlay.setVisibility(View.GONE);
            holder.videoTime.setVisibility(View.GONE);
            segueGetViewTextMessage(message, job.getId(), holder, alpha);

        } else {
            if (!message.getContent().contains(".wav")) {
                // For received states 2, 3 and 4, segueGetViewImage reads the file from
                // url/content and takes the message size from that file, so no size check is made
                // here.
                if (message.getReceived() == 2 || message.getReceived() == 3 || message.getReceived() == 4) {
                    if (isContactAdapter) {
                        segueGetViewImage(message, holder, job.getId(), isLeft);
                    } else {
                        segueGetViewImage(message, holder, job.getId(), isLeft);
                    }
                } else if (isContactAdapter) {
                    // In the contact adapter, a right-side message whose file FileUtil finds
                    // locally is drawn from that local copy.
                    if ((isLeft == false) && FileUtil.isFileExists(message, context)) {
                        segueGetViewImage(message, holder, job.getId(), false);
                        holder.pbLoading.setVisibility(View.GONE);
                    } else if (FileUtil.isFileSizeCorrect(message, job, context)) {
                        segueGetViewImage(message, holder, job.getId(), isLeft);
                        holder.pbLoading.setVisibility(View.GONE);
                    } else {
                        holder.pbLoading.setVisibility(View.VISIBLE);//显示进度条
                        segueGetViewImage(message, holder, job.getId(), isLeft);
                        // Hidden after segueGetViewImage because that method makes ivPlay visible
                        // for an mp4 file.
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
            } else {
                holder.ivPlay.setVisibility(View.GONE);
                holder.videoTime.setVisibility(View.GONE);

                // The left listener only ever drives the left signer's drawable; voiceClickRight
                // uses the right one.
                final AnimationDrawable animationDrawable1 = (AnimationDrawable) holder.voiceSigner_left.getBackground();

                // Left-side voice tap. If the animation is not running, the tap starts playback;
                // if it is, the tap stops it. performClick from playVoice and from rebinds also
                // lands here, with replay set to false.
                View.OnClickListener voiceClick=new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        // Tapping a different voice than the last one drops the previous one from
                        // the unheard map, so a running auto-play chain does not return to it.
                        if(clickMesage.getId() != message.getId()){
                            FileUtil.allNewVoiceDoc.remove(clickMesage.getId());
                        }

                        clickMesage=message;
                        // Runs on every left tap, start or stop, keyed by the tapped message id.
                        DaoCdNewVoiceMessage.updateCdNeWVoiceMessage(message.getId());

                        // Must be read before resetAnim: resetAnim stops every registered drawable
                        // including this one, so a later isRunning() would always be false.
                        boolean isPlaying = animationDrawable1.isRunning();//是否播放状态
                        // 停掉所有已有动画
                        resetAnim(animationDrawable1);

                        if (!isPlaying) {//第一次点击播放
                            animationDrawable1.start();
                            // If the focus request throws, the tap ends here, before the shared
                            // player is touched.
                            try {
                                AudioRecoderUtils.requestAudioFocus();
                            } catch (Exception e) {
                                e.printStackTrace();
                                return;
                            }

                            // Auto-play path. With a player present, isOldVoice false and replay
                            // false, the running player is kept and no new source is set; only the
                            // animation and the playing name and id move to this row.
                            if (AudioRecoderUtils.player != null && !isOldVoice && !replay) {
                                replay=true;
                                animationDrawable1.start();
                                isPlayName=message.getContent();
                                id=message.getId();
                            } else {

                                // AudioRecoderUtils.player is one shared instance for all rows, so
                                // any previous playback is released before a new player is built.
                                if (AudioRecoderUtils.player != null) {
                                    AudioRecoderUtils.player.release();
                                    AudioRecoderUtils.player = null;
                                }

                                replay=true;
                                AudioRecoderUtils.player = new MediaPlayer();

                                String filePath = "";

                                if (isContactAdapter) {
                                    // The local name is the last segment of the message URL under
                                    // the job's folder. For a URL ending in /v1.wav and folder F,
                                    // this gives F/v1.wav, which is then prefixed with
                                    // FileUtil.saveVoicePath.
                                    filePath = FileUtil.getFolderName(job) + "/" + Uri.parse(message.getUrl()).getLastPathSegment();
                                } else {
                                    filePath = FileUtil.getFolderName(job) + "/" + Uri.parse(message.getUrl()).getLastPathSegment();
                                }

                                String localFilePath = filePath;
                                // For received states 2, 3 and 4, the message content itself is
                                // the path under saveVoicePath.
                                if (message.getReceived() == 2 || message.getReceived() == 4 || message.getReceived() == 3) {
                                    localFilePath = message.getContent();
                                }


                                try {

                                    // 根据文件路径来设置multimediaPlayer的资源来源

                                    AudioRecoderUtils.player.setDataSource(FileUtil.saveVoicePath + localFilePath);
                                    // In communication mode the voice goes to STREAM_VOICE_CALL
                                    // and the modeReceiver indicator is shown; the stream type is
                                    // set before preparation starts.
                                    if (AudioRecoderUtils.mAudioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
                                        AudioRecoderUtils.modeReceiver.setVisibility(View.VISIBLE);
                                        AudioRecoderUtils.player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                                    }


                                    // 准备好播放资源，开始异步进行播放
                                    AudioRecoderUtils.player.prepareAsync();

                                    // Playback does not start in this method; it starts in this
                                    // callback once asynchronous preparation has finished.
                                    AudioRecoderUtils.player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                        // 此方法在异步加载资源的时候回调这个方法，播放音乐
                                        @Override
                                        public void onPrepared(MediaPlayer mp) {
                                            // 播放
                                            AudioRecoderUtils.player.start();
                                        }
                                    });

                                    // The animation and the playing name and id are set right
                                    // after preparation is requested, before any sound plays.
                                    animationDrawable1.start();
                                    isPlayName=message.getContent();
                                    id=message.getId();

                                    // 播放进度到达结尾时停止动画
                                    AudioRecoderUtils.player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                                        @Override
                                        public void onSeekComplete(MediaPlayer mp) {
                                            if(AudioRecoderUtils.player.getCurrentPosition()==AudioRecoderUtils.player.getDuration()){
                                                animationDrawable1.stop();
                                                FileUtil.allNewVoiceDoc.remove(message.getId());
                                            }
                                        }
                                    });

                                    //监听播放是否完成,播放完成则重置播放状态
                                    AudioRecoderUtils.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                        @Override
                                        public void onCompletion(MediaPlayer mp) {
                                            isPlayName="";

                                            AudioRecoderUtils.player.release();
                                            AudioRecoderUtils.player = null;
                                            AudioRecoderUtils.modeReceiver.setVisibility(View.GONE);
                                            animationDrawable1.selectDrawable(0); // 设置图片帧
                                            animationDrawable1.stop();

                                            playVoice(message);
                                        }
                                    });

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    isPlayName="";
                                    resetAnim(animationDrawable1);
                                    if (AudioRecoderUtils.player != null) {
                                        AudioRecoderUtils.player.release();
                                        AudioRecoderUtils.player = null;
                                    }
                                    AudioRecoderUtils.abandonAudioFocus();
                                }
                            }


                            // The else branch hides this row's unheard red dot and clears
                            // isOldVoice.
                            if (holder.iv_red_left.getVisibility() != View.VISIBLE && clickMesage.getId() != message.getId()) {
                                isOldVoice=true;
                            }else {
                                holder.iv_red_left.setVisibility(View.GONE);
                                isOldVoice=false;
                            }

                        } else {// 第二次点击暂停
                            isPlayName="";
                            clickMesage=new Msg();
                            replay = true;
                            isOldVoice=true;
                            resetAnim(animationDrawable1);
                            AudioRecoderUtils.modeReceiver.setVisibility(View.GONE);

                            FileUtil.allNewVoiceDoc.remove(message.getId());

                            if (AudioRecoderUtils.player != null) {
                                try {
                                    // reset() may throw in some player states. It is guarded so
                                    // that release() and nulling the shared player still happen.
                                    AudioRecoderUtils.player.reset();
                                } catch (Exception exception) {
                                    exception.printStackTrace();
                                }
                                AudioRecoderUtils.player.release();
                                AudioRecoderUtils.player = null;
                            }


                            AudioRecoderUtils.abandonAudioFocus();
                        }
                    }
                };

                // Right-side drawable, used only by voiceClickRight.
                final AnimationDrawable animationDrawable2 = (AnimationDrawable) holder.voiceSigner_right.getBackground();

                // Right-side voice tap. It clears the left-side tracking first, and its completion
                // handler only gives up focus, so right-side voices never start an auto-play
                // chain.
                View.OnClickListener voiceClickRight=new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        replay = true;
                        isOldVoice=true;
                        // Drops the last left-tapped message from the unheard map, so its chain
                        // cannot resume after a right-side voice plays.
                        FileUtil.allNewVoiceDoc.remove(clickMesage.getId());
                        clickMesage=new Msg();

                        boolean isPlaying = animationDrawable2.isRunning();//是否播放状态
                        // 停掉所有已有动画
                        resetAnim(animationDrawable2);

                        if (!isPlaying) {//第一次点击播放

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
                            // Unlike the left path, the listeners are attached before the data
                            // source is set.
                            AudioRecoderUtils.player = new MediaPlayer();

                            AudioRecoderUtils.player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                                @Override
                                public void onSeekComplete(MediaPlayer mp) {
                                    if(AudioRecoderUtils.player.getCurrentPosition()==AudioRecoderUtils.player.getDuration()){
                                        animationDrawable2.stop();
                                        FileUtil.allNewVoiceDoc.remove(message.getId());
                                    }
                                }
                            });

                            AudioRecoderUtils.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    isPlayName="";

                                    AudioRecoderUtils.player.release();
                                    AudioRecoderUtils.player = null;
                                    AudioRecoderUtils.modeReceiver.setVisibility(View.GONE);
                                    animationDrawable2.selectDrawable(0); // 设置图片帧
                                    animationDrawable2.stop();

                                    AudioRecoderUtils.abandonAudioFocus();
                                }
                            });

                            // Builds the same path as the left path: the job folder plus the URL's
                            // last segment, or the content itself for received states 2, 3 and 4.
                            String filePath = "";

                            if (isContactAdapter) {
                                filePath = FileUtil.getFolderName(job) + "/" + Uri.parse(message.getUrl()).getLastPathSegment();
                            } else {
                                filePath = FileUtil.getFolderName(job) + "/" + Uri.parse(message.getUrl()).getLastPathSegment();
                            }


                            String filePathSend = filePath;
                            if (message.getReceived() == 2 || message.getReceived() == 4 || message.getReceived() == 3) {
                                filePathSend = message.getContent();
                            }

                            try {

                                AudioRecoderUtils.player.setDataSource(FileUtil.saveVoicePath + filePathSend);
                                if (AudioRecoderUtils.mAudioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
                                    AudioRecoderUtils.modeReceiver.setVisibility(View.VISIBLE);
                                    AudioRecoderUtils.player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                                }


                                // 准备播放
                                AudioRecoderUtils.player.prepare();
                                // 播放
                                AudioRecoderUtils.player.start();
                                animationDrawable2.start();

                                isPlayName=message.getContent();
                                id=message.getId();

                            } catch (Exception e) {
                                e.printStackTrace();
                                isPlayName="";
                                AudioRecoderUtils.modeReceiver.setVisibility(View.GONE);
                                // Releases the player created just above, so a failed source
                                // leaves no shared player behind.
                                AudioRecoderUtils.player.release();
                                AudioRecoderUtils.player = null;
                                AudioRecoderUtils.abandonAudioFocus();
                            }
                        } else {// 第二次点击暂停
                            // resetAnim has already rewound every registered drawable; this stop
                            // and the player release end this row's playback.
                            isPlayName="";
                            animationDrawable2.stop();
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


                // Both left views share one listener because only one of them is visible:
                // tvLeftTail for timed messages and tvLeft for untimed ones. The right views work
                // the same way.
                holder.tvLeft.setOnClickListener(voiceClick);
                holder.tvLeftTail.setOnClickListener(voiceClick);

                holder.tvRight.setOnClickListener(voiceClickRight);
                holder.tvRightTail.setOnClickListener(voiceClickRight);

                if (isLeft) {
                    // Only left-side voices are tracked as new or heard.
                    CdNewVoiceMsg cdNewVoiceMsg = DaoCdNewVoiceMessage.getCdNeWVoiceMessage(message.getId());

                    // An unheard voice pins its holder as non-recyclable and stores it under the
                    // message id, so playVoice can click it later. Any holder already stored for
                    // that id is made recyclable again before it is replaced.
                    if (cdNewVoiceMsg != null && cdNewVoiceMsg.getIsnew() == 1) {
                        holder.setIsRecyclable(false);
                        ViewHolder holder1= FileUtil.allNewVoiceDoc.get(message.getId());
                        if(holder1!=null){
                            holder1.setIsRecyclable(true);
                        }
                        FileUtil.allNewVoiceDoc.put(message.getId(),holder);
                        holder.iv_red_left.setVisibility(View.VISIBLE);
                    }else if(cdNewVoiceMsg !=null && cdNewVoiceMsg.getIsnew() == 0){
                        // A heard voice that still has a stored holder is the row auto-play is
                        // handing over to. Clicking it with replay false takes the reuse branch of
                        // voiceClick, and the message's time picks whichever of tvLeft or
                        // tvLeftTail is visible.
                        ViewHolder holder2=FileUtil.allNewVoiceDoc.get(message.getId());
                        if(holder2!=null){
                            holder.setIsRecyclable(false);
                            replay=false;
                            if(message.getTime()==null){
                                holder.tvLeft.performClick();
                            }else {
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

                // A voice bubble goes through the text layout path; resize then sizes it by audio
                // duration and leaves its text empty.
                segueGetViewTextMessage(message, job.getId(), holder, alpha);
            }
        }


        if (message.getAttachment() == 1 && message.getContent().contains(".wav")) {
            // Takes the drawable of the side the bubble is on, so the playing check below animates
            // the visible signer.
            final AnimationDrawable animationDrawable = isLeft ? (AnimationDrawable) holder.voiceSigner_left.getBackground() : (AnimationDrawable) holder.voiceSigner_right.getBackground();

            // Rebind of the row that is currently playing, matched by both id and content. The
            // holder may be a different one than at tap time, so the animation is restarted and
            // the player's listeners are reattached to this holder's drawable. Every other voice
            // row is rewound to frame 0, leaving the playing row's animation running.
            if (isPlayName != null && message.getId()==id && message.getContent().equals(isPlayName)) {
                animationDrawable.start();
                    AudioRecoderUtils.player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                        @Override
                        public void onSeekComplete(MediaPlayer mp) {
                            if(AudioRecoderUtils.player.getCurrentPosition()==AudioRecoderUtils.player.getDuration()){
                                animationDrawable.stop();
                                FileUtil.allNewVoiceDoc.remove(message.getId());
                            }
                        }
                    });

                    //监听播放是否完成,播放完成则重置播放状态
                    AudioRecoderUtils.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            isPlayName="";

                            AudioRecoderUtils.player.release();
                            AudioRecoderUtils.player = null;
                            AudioRecoderUtils.modeReceiver.setVisibility(View.GONE);
                            animationDrawable.selectDrawable(0); // 设置图片帧
                            animationDrawable.stop();

                            playVoice(message);
                        }
                    });

            }else {
                // Every other voice row registers its drawable and rewinds it to frame 0, so a
                // recycled holder does not keep animating for the wrong message.
                if(!mAnimationDrawables.contains(animationDrawable))
                    mAnimationDrawables.add(animationDrawable);
                animationDrawable.selectDrawable(0);
                animationDrawable.stop();
            }

            // This handler gets the shared drawable list so it can take part in the same animation
            // reset.
            TouchListenerOveriedForTextViewOfVoice.TouchListener touchListener = new TouchListenerOveriedForTextViewOfVoice.TouchListener(context,
                    job, message, isContactAdapter, animationDrawable, mAnimationDrawables,isLeft);

            // The callback writes isPlayName, so playback started through this touch handler is
            // still recognised by the rebind check above.
            touchListener.setVoiceIsPlayingInterface(new VoiceIsPlayingInterface() {
                @Override
                public void callBackRefreshPosition(String playName) {
                    isPlayName=playName;
                }
            });

            // All four text views receive the handler, whichever of them is visible for this
            // message.
            TouchListenerOveriedForTextViewOfVoice.showVoice(holder.tvLeft, touchListener);
            TouchListenerOveriedForTextViewOfVoice.showVoice(holder.tvLeftTail, touchListener);
            TouchListenerOveriedForTextViewOfVoice.showVoice(holder.tvRight, touchListener);
            TouchListenerOveriedForTextViewOfVoice.showVoice(holder.tvRightTail, touchListener);
        } else {
            // Non-voice rows get the popup handler on the same four views instead.
            TouchListenerOveriedForTextView.showPopup(holder.tvLeft, context, job, message, isLeft, jobReceived);
            TouchListenerOveriedForTextView.showPopup(holder.tvLeftTail, context, job, message, isLeft, jobReceived);
            TouchListenerOveriedForTextView.showPopup(holder.tvRight, context, job, message, isLeft, jobReceived);
            TouchListenerOveriedForTextView.showPopup(holder.tvRightTail, context, job, message, isLeft, jobReceived);
        }
        // Every bound row gets the image handler, including text and voice rows whose ivImage is
        // hidden.
        TouchListenerOveriedForImageView.showPopupOrImg(holder.ivImage, holder.ivImage, context, job, jobReceived, message, isLeft);
    }


    /**
     * Called on completion of a left voice. It hands playback to the next unheard voice, or gives
     * up focus when there is none.
     */
    private void playVoice(Msg message) {
        clickMesage=new Msg();
        // 找到下一条未听的语音并自动播放
        Set<Map.Entry<Integer, ViewHolder>> entrySet = FileUtil.allNewVoiceDoc.entrySet();
        // Copies the map's keys so they can be sorted. The LinkedHashMap keeps insertion order,
        // which follows bind order, not id order.
        Iterator<Map.Entry<Integer, ViewHolder>> it = entrySet.iterator();
        List<Integer> keyList=new ArrayList<>();

        while (it.hasNext()){
            Map.Entry<Integer, ViewHolder> entry = it.next();
            keyList.add(entry.getKey());
        }

        // Sorts ids in ascending order. For stored ids {12, 7, 15} and a finished id of 7, the
        // sorted list is [7, 12, 15] and the next holder is the one for 12.
        Collections.sort(keyList);//按从小到大顺序排列

        ViewHolder viewHolder1=null;
        // No chain follows if the finished id is no longer in the map (for example, removed by a
        // tap) or if it is the largest id.
        if(keyList.contains(message.getId())){
            int index=keyList.indexOf(message.getId());
            if(index < keyList.size()-1){
                viewHolder1= FileUtil.allNewVoiceDoc.get(keyList.get(index+1));
            }
        }

        Log.v("语音-------",FileUtil.allNewVoiceDoc.size()+"");

        // The finished message is removed only after its successor has been found, because the
        // lookup needs its index.
        FileUtil.allNewVoiceDoc.remove(message.getId());


        if(viewHolder1!=null){
            // replay false makes the click below take the reuse branch of voiceClick when
            // isOldVoice is false; otherwise voiceClick builds a new player for the next row.
            replay=false;
            // The finished message's time decides whether the next holder's tvLeft or tvLeftTail
            // is clicked.
            if(message.getTime()==null){
                viewHolder1.tvLeft.performClick();
            }else {
                viewHolder1.tvLeftTail.performClick();
            }

        }else {
            AudioRecoderUtils.abandonAudioFocus();
        }
    }

    /**
     * 遍历所有动画执行停止，并重置到第一帧
     *
     * @param animationDrawable 非空
     */

    private void resetAnim(AnimationDrawable animationDrawable) {
        // The given drawable is registered first, so it is rewound along with all the others even
        // on its first use.
        if(!mAnimationDrawables.contains(animationDrawable))
            mAnimationDrawables.add(animationDrawable);
        for(AnimationDrawable a:mAnimationDrawables) {
            a.selectDrawable(0);
            a.stop();
        }
    }

    // 下拉刷新
    public void setLoadMoreData(List<Msg> messages) {

        // Prepends the older page and notifies each inserted index 0 to n-1 in turn. For 3
        // messages, positions 0, 1 and 2 are inserted and the existing rows shift by 3. An empty
        // list notifies nothing.
        int messagesNum = messages.size();

        datas.addAll(0, messages);
        for (int i = 0; i < messagesNum; i++) {
            // 调用Adapter.notifyItemInserted(position)之后，会有插入item时的动画效果
            notifyItemInserted(i);//刷新适配器
        }


    }

    @Override
    public int getItemCount() {
        return datas.size();
    }

    /***
     * 处理获取的文件
     * @param message 消息体
     * @param holder {@link ViewHolder}
     * @param id 医生id
     * @param isLeft 是否在左边
     */
    @SuppressLint("RtlHardcoded")
    private void segueGetViewImage(Msg message, ViewHolder holder, int id, boolean isLeft) {
        File file;

        holder.tvLeftTail.setVisibility(View.GONE);
        holder.tvLeft.setVisibility(View.GONE);
        holder.tvRight.setVisibility(View.GONE);
        holder.tvRightTail.setVisibility(View.GONE);
        holder.pgLoading.setVisibility(View.GONE);
        holder.ivImage.setVisibility(View.VISIBLE);

        // The image box has a fixed height of 120 dp and a wrapped width. An 8 dp margin is added
        // on the outer edge, left or right, depending on the bubble kind.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, Common.dpToPx(context, 120));
        int space = Common.dpToPx(context, 8);
        switch (group(message, id)) {
            case LEFT_BUBBLE:
                // Only the left cases hide tvSendImage; right cases keep the VISIBLE state set in
                // onBindViewHolder.
                holder.tvSendImage.setVisibility(View.GONE);
                holder.tvTime.setVisibility(View.VISIBLE);
                holder.tvTime.setText(Common.getIntellTimeWithHM(message.getTime()));
                params.gravity = Gravity.LEFT;
                params.setMargins(space, 0, 0, 0);

                holder.ivImage.setLayoutParams(params);
                break;
            case LEFT_BUBBLE_NOTIME:
                holder.tvSendImage.setVisibility(View.GONE);
                holder.tvTime.setVisibility(View.GONE);
                params.gravity = Gravity.LEFT;
                params.setMargins(space, 0, 0, 0);

                holder.ivImage.setLayoutParams(params);
                break;
            case RIGHT_BUBBLE:
                holder.tvTime.setVisibility(View.VISIBLE);
                holder.tvTime.setText(Common.getIntellTimeWithHM(message.getTime()));
                params.gravity = Gravity.RIGHT;
                params.setMargins(0, 0, space, 0);

                holder.ivImage.setLayoutParams(params);
                break;
            case RIGHT_BUBBLE_NOTIME:
                holder.tvTime.setVisibility(View.GONE);
                params.gravity = Gravity.RIGHT;
                params.setMargins(0, 0, space, 0);

                holder.ivImage.setLayoutParams(params);
                break;
        }

        /*找到图片保存位置，分清楚本地和网络情况*/
        if (message.getReceived() == 2 || message.getReceived() == 3 || message.getReceived() == 4) {
            // For received states 2, 3 and 4, the file is at url/content, and the message size is
            // taken from the file itself, so the later size check only tests whether it exists.
            file = new File(message.getUrl(), message.getContent());
            message.setSize((int) file.length());
        } else if (!isLeft && isContactAdapter && FileUtil.isFileExists(message, context)) {
            // A right-side contact message with a local copy is an mp4 from saveVideoPath or, for
            // any other extension, a file in the app cache directory.
            String path = message.getContent();
            //判断后缀名
            String str = path.substring(path.lastIndexOf(".") + 1);
            if (str.equals("mp4")) {
                file = new File(FileUtil.saveVideoPath + message.getContent());
            } else {
                file = new File(context.getCacheDir(), message.getContent());
            }
        } else {
            // Otherwise the file is the downloaded copy under the app files directory: job folder
            // plus the URL's last segment.
            String filePath = FileUtil.getFolderName(job) + "/" + Uri.parse(message.getUrl()).getLastPathSegment();
            file = new File(context.getFilesDir(), filePath);
        }
        holder.ivImage.setClipToOutline(true);
        // A missing file, or one whose length differs from the message size (for example a partial
        // download), is not decoded and shows showWrongImage instead.
        if (file.exists() && file.length() == message.getSize()) {
            try {
                //判断后缀名
                String path = file.getPath();
                // The extension is the text after the last dot. Without a dot, lastIndexOf gives
                // -1 and the whole path is compared.
                String str = path.substring(path.lastIndexOf(".") + 1);
                if (str.equals("mp4")) {
                    holder.ivPlay.setVisibility(View.VISIBLE);
                    holder.videoTime.setVisibility(View.VISIBLE);
                    Glide.with(context).load(Uri.fromFile(file)).override(Common.dpToPx(context, 160), Common.dpToPx(context, 120)).fitCenter().into(holder.ivImage);
                    MediaMetadataRetriever retr = new MediaMetadataRetriever();
                    retr.setDataSource(file.getPath());
                    String time1 = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    retr.release();
                    // Duration in milliseconds, truncated to whole seconds. A null or non-numeric
                    // value throws and ends in showWrongImage through the catch.
                    int i = Integer.parseInt(time1) / 1000;
                    String time;
                    // Formats as mm:ss, each part zero-padded to two digits: 9 s gives "00:09", 75
                    // s gives "01:15" and 605 s gives "10:05". Minutes are never split into hours,
                    // so 3700 s gives "61:40".
                    if (i < 60) {
                        if (i > 9) {
                            time = "00:" + i;
                        } else {
                            time = "00:0" + i;
                        }
                    } else {
                        if (i % 60 > 9) {
                            if (i / 60 > 9) {
                                time = i / 60 + ":" + i % 60;
                            } else {
                                time = "0" + i / 60 + ":" + i % 60;
                            }
                        } else {
                            if (i / 60 > 9) {
                                time = i / 60 + ":0" + i % 60;
                            } else {
                                time = "0" + i / 60 + ":0" + i % 60;
                            }
                        }
                    }
                    holder.videoTime.setText(time);
                } else {
                    holder.ivPlay.setVisibility(View.GONE);
                    holder.videoTime.setVisibility(View.GONE);
                    // Non-mp4 files are loaded as images with full disk caching at a 160 by 120 dp
                    // override.
                    Glide.with(context).load(file).diskCacheStrategy(DiskCacheStrategy.ALL).override(Common.dpToPx(context, 160), Common.dpToPx(context, 120)).fitCenter().into(holder.ivImage);
                    Log.v("image控件宽度----", holder.ivImage.getWidth() + "");
                }

            } catch (Exception e) {
                e.printStackTrace();
                showWrongImage(holder, context);
            }
        } else {
            // Called when the file is absent or has the wrong size; it receives the holder after
            // ivImage has been made visible.
            showWrongImage(holder, context);
        }
    }

    /***
     * 处理获取的文本信息{@link Msg}
     * @param message 消息体
     * @param id 医生id
     * @param holder {@link ViewHolder}
     * @param alpha 透明度
     */
    private void segueGetViewTextMessage(Msg message, int id, ViewHolder holder, int alpha) {
        holder.pgLoading.setVisibility(View.GONE);
        holder.ivImage.setVisibility(View.GONE);
        switch (group(message, id)) {
            case LEFT_BUBBLE:
                holder.tvTime.setVisibility(View.VISIBLE);
                holder.tvTime.setText(Common.getIntellTimeWithHM(message.getTime()));
                holder.tvLeftTail.setVisibility(View.VISIBLE);
                // The literal passed here is equal to LEFT_BUBBLE, so resize's switch matches the
                // constant.
                resize(message.getContent(), holder.tvLeftTail, holder.voiceTime_left, "leftBubble", message);
                holder.tvLeftTail.getBackground().setAlpha(alpha);

                holder.tvLeft.setVisibility(View.GONE);
                holder.tvRightTail.setVisibility(View.GONE);
                holder.tvRight.setVisibility(View.GONE);
                break;
            case RIGHT_BUBBLE:
                holder.tvTime.setVisibility(View.VISIBLE);
                holder.tvTime.setText(Common.getIntellTimeWithHM(message.getTime()));
                holder.tvRightTail.setVisibility(View.VISIBLE);
                resize(message.getContent(), holder.tvRightTail, holder.voiceTime_right, "rightBubble", message);
                holder.tvRightTail.getBackground().setAlpha(alpha);

                holder.tvLeftTail.setVisibility(View.GONE);
                holder.tvLeft.setVisibility(View.GONE);
                holder.tvRight.setVisibility(View.GONE);
                break;
            case LEFT_BUBBLE_NOTIME:
                holder.tvLeft.setVisibility(View.VISIBLE);
                resize(message.getContent(), holder.tvLeft, holder.voiceTime_left, "leftBubble_noTime", message);
                holder.tvLeft.getBackground().setAlpha(alpha);

                holder.tvTime.setVisibility(View.GONE);
                holder.tvLeftTail.setVisibility(View.GONE);
                holder.tvRightTail.setVisibility(View.GONE);
                holder.tvRight.setVisibility(View.GONE);
                break;
            case RIGHT_BUBBLE_NOTIME:
                holder.tvRight.setVisibility(View.VISIBLE);
                resize(message.getContent(), holder.tvRight, holder.voiceTime_right, "rightBubble_noTime", message);
                holder.tvRight.getBackground().setAlpha(alpha);

                holder.tvTime.setVisibility(View.GONE);
                holder.tvLeftTail.setVisibility(View.GONE);
                holder.tvLeft.setVisibility(View.GONE);
                holder.tvRightTail.setVisibility(View.GONE);
                break;
        }

    }

    /***
     * 加载等待界面
     * @param message 消息体
     * @param id 医生id
     * @param holder {@link ViewHolder}
     */
    @SuppressLint("RtlHardcoded")
    private void segueGetViewFileLoading(Msg message, int id, ViewHolder holder) {
        holder.tvTime.setVisibility(View.GONE);
        holder.tvLeftTail.setVisibility(View.GONE);
        holder.tvLeft.setVisibility(View.GONE);
        holder.tvRight.setVisibility(View.GONE);
        holder.tvRightTail.setVisibility(View.GONE);
        holder.pgLoading.setVisibility(View.VISIBLE);

        holder.ivImage.setVisibility(View.GONE);
        holder.ivPlay.setVisibility(View.GONE);
        holder.videoTime.setVisibility(View.GONE);
        switch (group(message, id)) {
            case LEFT_BUBBLE:
            case LEFT_BUBBLE_NOTIME:
                // Only the left branch hides tvSendImage.
                holder.tvSendImage.setVisibility(View.GONE);
                LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params1.gravity = Gravity.LEFT;
                params1.setMargins(Common.dpToPx(context, 0), 0, 0, 0);

                holder.pgLoading.setLayoutParams(params1);
                break;
            case RIGHT_BUBBLE:
            case RIGHT_BUBBLE_NOTIME:
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.RIGHT;
                params.setMargins(0, 0, Common.dpToPx(context, 0), 0);

                holder.pgLoading.setLayoutParams(params);
                break;
        }
    }

    /***
     * 计算字符串占用的行数，供{@link #getTextViewWidthPx(String)},{@link #getTextViewHeightPx(String)}使用
     * @param str 字符串
     * @return int 行
     */
    private int getLine(String str) {
        // The text is measured with a TextPaint at Common.spToPx size; pxToDp returns whole dp, so
        // the division is integer division.
        TextPaint tp = new TextPaint();
        tp.setTextSize(Common.spToPx(context));
        Float str_width = tp.measureText(str);
        //最后加个1防止float类型转int类型舍掉小数位
        if (Common.pxToDp(context, str_width) <= DPWIDTH) {
            // Text up to DPWIDTH is one line. Otherwise, 450 dp of text gives 450 / 200 + 1 = 3
            // lines.
            return 1;
        } else {
            return Common.pxToDp(context, str_width) / (int) DPWIDTH + 1;//只返回整数，而不是四舍五入的int
        }
    }

    /**
     * Short text gets its measured width plus 8 dp, so 120 dp of text gives 128 dp; anything wider
     * than DPWIDTH is capped at 200 dp.
     */
    private int getWidth(String str) {
        TextPaint tp = new TextPaint();
        tp.setTextSize(Common.spToPx(context));
        Float str_width = tp.measureText(str);
        if (Common.pxToDp(context, str_width) > DPWIDTH) {
            return (int) DPWIDTH;
        } else {
            return Common.pxToDp(context, str_width) + 8;
        }
    }

    /***
     * 计算字符串的长度
     * @param string 字符串
     * @return 像素
     */
    private int getTextViewWidthPx(String string) {
        // Single-line text gets its own width; wrapped text takes the full DPWIDTH.
        int line_count = getLine(string);
        if (line_count == 1) {
            return Common.dpToPx(context, getWidth(string));
        } else {
            return Common.dpToPx(context, DPWIDTH);
        }
    }

    /**
     * Height is 45 dp for one line and 16 dp per extra line: 3 lines give 77 dp. Above 4 lines the
     * base becomes 55 dp, so 5 lines give 119 dp.
     */
    private int getTextViewHeightPx(String string) {
        int line_count = getLine(string);
        if (line_count == 1) {
            return Common.dpToPx(context, 45);
        } else if (line_count > 4) {
            return Common.dpToPx(context, 55 + (line_count - 1) * 16);
        } else {
            return Common.dpToPx(context, 45 + (line_count - 1) * 16);
        }
    }

    /***
     * 根据文本信息内容调节{@link Msg}的气泡长度宽度
     * @param text 内容
     * @param bubble 气泡
     */
    @SuppressLint("SetTextI18n")
    private void resize(String text, TextView bubble, TextView tvTime, String bubbleKind, Msg message) {
        // width, height and lines come from audio duration for voice, or from text measurement
        // otherwise, and are then applied to the bubble's layout params.
        int width=0;
        int height=0;
        int lines = 0;
        if (message.getAttachment() == 1 && text.contains(".wav")) {

            String filePath = "";
            boolean isSizeCorrect=false;
            // Outside the contact adapter the file size is not checked and is assumed correct.
            if (isContactAdapter) {
                filePath = FileUtil.getFolderName(job) + "/" + Uri.parse(message.getUrl()).getLastPathSegment();
                isSizeCorrect = FileUtil.isFileSizeCorrect(message, job, context);
            } else {
                filePath = FileUtil.getFolderName(job) + "/" + Uri.parse(message.getUrl()).getLastPathSegment();
                isSizeCorrect = true;
            }
            String filePathSend = filePath;
            // The content itself is used as the path for received states 2, 3 and 4, and also when
            // the downloaded copy has the wrong size.
            if (message.getReceived() == 2 || message.getReceived() == 4 || message.getReceived() == 3 || !isSizeCorrect) {
                filePathSend = message.getContent();
            } else {
                filePathSend=filePath;
            }

            MediaMetadataRetriever retr = new MediaMetadataRetriever();
            try {
                retr.setDataSource(FileUtil.saveVoicePath + filePathSend);
                String time1 = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                // Duration in whole seconds sets the width through getVoiceLineWight. Height and
                // lines still come from measuring the content text.
                int i = Integer.parseInt(time1) / 1000;
                width=getVoiceLineWight(context, i);
                height=getTextViewHeightPx(text.trim());
                lines = getLine(text.trim());
                // The seconds label is only written for 1 to 62 s; otherwise tvTime is
                // cleared.
                if (i > 0 && i < 63) {
                    tvTime.setText(i + " ''");
                } else {
                    tvTime.setText("");
                }



            } catch (Exception e) {
                e.printStackTrace();
                width=getTextViewWidthPx(text.trim());
                height=getTextViewHeightPx(text.trim());
                lines = getLine(text.trim());
                tvTime.setText("");
            } finally {
                // release() is in finally so the retriever is freed on both the success and the
                // failure path; it declares IOException, which is caught here.
                try {
                    retr.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            width=getTextViewWidthPx(text.trim());
            height=getTextViewHeightPx(text.trim());
            lines = getLine(text.trim());
        }

        // All four kinds apply the same 13 dp by 8 dp padding and add 44 dp to the width.
        // Single-line bubbles get a fixed height; wrapped ones use WRAP_CONTENT.
        switch (bubbleKind) {
            case LEFT_BUBBLE:
                bubble.setPadding(Common.dpToPx(context, 13), Common.dpToPx(context, 8), Common.dpToPx(context, 13), Common.dpToPx(context, 8));
                if (lines == 1) {
                    bubble.getLayoutParams().height = height;
                } else {
                    bubble.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
                bubble.getLayoutParams().width = width + Common.dpToPx(context, 44);
                break;
            case RIGHT_BUBBLE:
                bubble.setPadding(Common.dpToPx(context, 13), Common.dpToPx(context, 8), Common.dpToPx(context, 13), Common.dpToPx(context, 8));
                if (lines == 1) {
                    bubble.getLayoutParams().height = height;
                } else {
                    bubble.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
                bubble.getLayoutParams().width = width + Common.dpToPx(context, 44);
                break;
            case LEFT_BUBBLE_NOTIME:
                bubble.setPadding(Common.dpToPx(context, 13), Common.dpToPx(context, 8), Common.dpToPx(context, 13), Common.dpToPx(context, 8));
                if (lines == 1) {
                    bubble.getLayoutParams().height = height;
                } else {
                    bubble.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
                bubble.getLayoutParams().width = width + Common.dpToPx(context, 44);
                break;
            case RIGHT_BUBBLE_NOTIME:
                bubble.setPadding(Common.dpToPx(context, 13), Common.dpToPx(context, 8), Common.dpToPx(context, 13), Common.dpToPx(context, 8));
                if (lines == 1) {
                    bubble.getLayoutParams().height = height;
                } else {
                    bubble.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
                bubble.getLayoutParams().width = width + Common.dpToPx(context, 44);
                break;
        }
        bubble.setLines(lines);
        // Voice bubbles show no text, so the file name in their content is never displayed; other
        // text is trimmed and passed through EmojiUtils.
        if (message.getAttachment() == 1 && text.contains(".wav")) {
            bubble.setText("");
        } else {
            bubble.setText(EmojiUtils.getSmiledText(context, text.trim()));
        }
    }

    /**
     * Width grows with duration: up to 2 s gives 40 dp, 3 to 10 s gives 40 + 8 dp per second (5 s
     * gives 80 dp), and anything longer is capped at 120 dp, which is the same as the value at 10
     * s.
     */
    private static synchronized int getVoiceLineWight(Context mContext, int mSec) {

        int voiceLineWight = 0;
        if (mSec <= 2) {
            voiceLineWight = Common.dpToPx(mContext, 40);
        } else if (mSec <= 10) {
            voiceLineWight = Common.dpToPx(mContext, 40 + 8 * mSec);
        } else {
            voiceLineWight = Common.dpToPx(mContext, 120);
        }
        return voiceLineWight;
    }

    /***
     * 讲气泡分成4类
     * {@link #LEFT_BUBBLE}
     * {@link #LEFT_BUBBLE_NOTIME}
     * {@link #RIGHT_BUBBLE}
     * {@link #RIGHT_BUBBLE_NOTIME}
     * @param message 信息体
     * @param doctorId 医生id
     * @return 气泡的种类由String表示，具体查看此类注释
     */
    private String group(Msg message, int doctorId) {
        if (message.getJobReceived().getId() == doctorId) {
            return message.getTime() != null ? LEFT_BUBBLE : LEFT_BUBBLE_NOTIME;
        } else {
            return message.getTime() != null ? RIGHT_BUBBLE : RIGHT_BUBBLE_NOTIME;
        }
    }

    /**
     * Receives the holder and context when an image or video cannot be shown; its body leaves the
     * holder as segueGetViewImage set it.
     */
    private void showWrongImage(ViewHolder holder, Context context) {

    }

    /**
     * Caches every child view of the row layout. Both sides' bubbles exist in each row, and
     * binding toggles their visibility.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvTime, videoTime;
        CircleTextImageView iconLeft, iconRight;
        TextView tvLeftTail, tvLeft, tvRightTail, tvRight, tvNameLeft, tvNameRight;
        TextView tvSendImage;

        ImageView ivImage;
        ProgressBar pbLoading, pgLoading;

        ImageView ivPlay;

        ProgressBar pbRightMessage;
        ImageView ivSendErrorWarning;
        LinearLayout voiceSigner_left,voiceSigner_right;
        TextView voiceTime_left,voiceTime_right;

        ImageView iv_red_left;

        ViewHolder(View view) {
            super(view);
            tvSendImage = view.findViewById(R.id.tv_send_image);
            tvTime = view.findViewById(R.id.tvTime);
            tvLeftTail = view.findViewById(R.id.tvLeftTail);
            tvLeft = view.findViewById(R.id.tvLeft);
            tvRightTail = view.findViewById(R.id.tvRightTail);
            tvRight = view.findViewById(R.id.tvRight);
            pbRightMessage = (ProgressBar) view.findViewById(R.id.pb_loadRight_message);
            ivSendErrorWarning = (ImageView) view
                    .findViewById(R.id.iv_sendError_warning);
            pgLoading = view.findViewById(R.id.pgLoading);
            ivImage = view.findViewById(R.id.ivImage);
            pbLoading = view.findViewById(R.id.pb_load_img);
            iconLeft = (CircleTextImageView) view.findViewById(R.id.defaultIcon_group_left);
            iconRight = (CircleTextImageView) view.findViewById(R.id.defaultIcon_group_right);
            tvNameLeft = (TextView) view.findViewById(R.id.tv_name_left);
            tvNameRight = (TextView) view.findViewById(R.id.tv_name_right);
            ivPlay = view.findViewById(R.id.ivplay);
            videoTime = view.findViewById(R.id.tv_videoTime);

            voiceSigner_left=view.findViewById(R.id.ll_singer_left);
            voiceTime_left=view.findViewById(R.id.tv_voicetime_left);

            voiceSigner_right=view.findViewById(R.id.ll_singer_right);
            voiceTime_right=view.findViewById(R.id.tv_voicetime_right);

            iv_red_left=view.findViewById(R.id.iv_red_left);
        }
    }


    /**
     * The item id is the adapter position, so it changes for every existing row when
     * setLoadMoreData prepends messages.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
}
