/*
 * Pages through message attachments in a ViewPager, pairing each prebuilt view in the supplied
 * view list with the message at the same index. A message whose content contains ".mp4" is shown
 * as a video with a first-frame thumbnail and a play/pause toggle. Any other message goes to a
 * zoomable image view filled by ExtensionSendMessage.showAttachment. The page at selectIndex shows
 * its VideoView at once, while other video pages reveal it after one second. destroyItem clears
 * the video, thumbnail and image tiles of the view at the same position before detaching it, and
 * getCount reads only the view list.
 */
package net.syvovia.medical.wz.common.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.io.File;
import java.util.List;

import net.syvovia.medical.wz.R;
import net.syvovia.medical.wz.bean.Job;
import net.syvovia.medical.wz.bean.Msg;
import net.syvovia.medical.wz.common.FileUtil;
import net.syvovia.medical.wz.common.util.ExtensionSendMessage;

public class ImageViewPagerAdapter extends PagerAdapter {

    /**
     * Prebuilt page views indexed by pager position; its size is the page count, and
     * instantiateItem puts each view back at its own index.
     */
    private List<View> mViewList;
    private Job job;
    private List<Msg> messages;
    private Context context;
    /**
     * Position of the page shown first; video pages at any other position hold their VideoView
     * hidden for a second.
     */
    private int selectIndex = -1;


    public ImageViewPagerAdapter(List<View> viewList, List<Msg> messages, Job job, Context context, int selectIndex) {
        super();
        mViewList = viewList;
        this.messages = messages;
        this.job = job;
        this.context = context;
        this.selectIndex = selectIndex;
    }

    @Override
    public int getCount() {
        return mViewList.size();
    }

    /**
     * Configures the prebuilt view in place and attaches it, returning the view so
     * isViewFromObject can match it. A null message or one with id -1 returns a bare Object
     * without attaching anything, as does any exception, which is printed first.
     */
    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, final int position) {
        try {
            Msg msg = messages.get(position);

            View view = mViewList.get(position);

            if (msg == null || msg.getId() == -1) {
                return new Object();
            }

            // The type is chosen by substring, so any content containing ".mp4" anywhere takes the
            // video branch.
            if (!msg.getContent().contains(".mp4")) {
                SubsamplingScaleImageView ivAttachment = view.findViewById(R.id.ivAttachment);
                VideoView videoView = view.findViewById(R.id.video);
                ImageView mImage_fristImg = view.findViewById(R.id.iv_fristImg);
                ImageView mImage_PlayOrPause = view.findViewById(R.id.image_playorpause);

                // One layout holds both image and video widgets, so the widgets unused by this
                // type are hidden.
                ivAttachment.setVisibility(View.VISIBLE);
                videoView.setVisibility(View.GONE);
                mImage_fristImg.setVisibility(View.GONE);
                mImage_PlayOrPause.setVisibility(View.GONE);

                ivAttachment.setBackgroundColor(Color.parseColor("#e0000000"));

                ExtensionSendMessage.showAttachment(msg, job, context, ivAttachment);
            } else {
                final VideoView mVideoView = view.findViewById(R.id.video);

                final ImageView mImage_fristImg = view.findViewById(R.id.iv_fristImg);

                final ImageView mImage_PlayOrPause = view.findViewById(R.id.image_playorpause);

                if (position == selectIndex)
                    mVideoView.setVisibility(View.VISIBLE);
                else {

                    mVideoView.setVisibility(View.GONE);

                    // For non-selected pages the VideoView stays gone for 1000 ms, then is made
                    // visible by the posted runnable.
                    Handler handler = new Handler();
                    Runnable r = new Runnable() {
                        public void run() {
                            mVideoView.setVisibility(View.VISIBLE);
                        }
                    };
                    handler.postDelayed(r, 1000);

                }
                mImage_fristImg.setVisibility(View.VISIBLE);
                mImage_PlayOrPause.setVisibility(View.VISIBLE);

                // If playing, pause and show the play icon; otherwise attach a fresh
                // MediaController, show the video, and 500 ms later hide the thumbnail and start
                // playback.
                mImage_PlayOrPause.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mVideoView.isPlaying()) {
                            mVideoView.pause();
                            mImage_PlayOrPause.setImageResource(R.drawable.jc_click_play_selector);
                        } else {
                            mImage_PlayOrPause.setImageResource(R.drawable.jc_click_pause_selector);

                            MediaController mc = new MediaController(context);
                            mc.setMediaPlayer(mVideoView);
                            mVideoView.setMediaController(mc);

                            mVideoView.setVisibility(View.VISIBLE);
                            Handler handler = new Handler();
                            Runnable r = new Runnable() {
                                public void run() {
                                    mImage_fristImg.setVisibility(View.GONE);

                                    mVideoView.start();
                                }
                            };

                            handler.postDelayed(r, 500);
                        }
                    }
                });
                // On prepare, playback is paused at position 0, leaving the thumbnail on top until
                // the toggle is tapped.
                mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {

                        mVideoView.pause();

                        mVideoView.seekTo(0);
                    }
                });
                String folderName = FileUtil.getFolderName(job);
                String destination = folderName + "/" + Uri.parse(msg.getUrl()).getLastPathSegment();

                // Source order: the saved-video folder plus content when FileUtil reports the file
                // exists, else the files dir plus job folder plus the URL's last segment when
                // getReceived() is below 2, else the URL as directory and content as name.
                // Example: URL ".../v/abc.mp4" with folder "f" gives filesDir/f/abc.mp4.
                File file;
                if (FileUtil.isFileExists(msg, context)) {
                    file = new File(FileUtil.saveVideoPath + msg.getContent());
                } else if (msg.getReceived() < 2) {
                    file = new File(context.getFilesDir(), destination);

                } else {
                    file = new File(msg.getUrl(), msg.getContent());
                }

                // Rewinds and restores the play icon so the next tap plays from the start.
                mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {

                        mVideoView.seekTo(0);
                        mImage_PlayOrPause.setImageResource(R.drawable.jc_click_play_selector);
                    }
                });
                mVideoView.setVideoURI(Uri.fromFile(file));

                // The frame at time 0 becomes the thumbnail; finally releases the retriever even
                // if reading fails, and the exception then reaches the outer catch.
                MediaMetadataRetriever media = new MediaMetadataRetriever();
                try {
                    media.setDataSource(context, Uri.fromFile(file));

                    Bitmap bitmap = media.getFrameAtTime(0L);

                    mImage_fristImg.setImageBitmap(bitmap);
                } finally {
                    media.release();
                }

            }

            // Removing and re-adding at the same index leaves the list's order and size unchanged.
            container.addView(view);
            mViewList.remove(position);
            mViewList.add(position, view);

            return view;
        } catch (Exception e) {
            e.printStackTrace();
            return new Object();
        }

    }

    /**
     * Looks the view up by position rather than from object, so it also runs for pages that got a
     * bare Object. Clearing the URI and bitmap drops the video and thumbnail, and recycle frees
     * the image view's decoded tiles.
     */
    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        View view = mViewList.get(position);
        ImageView mImage_fristImg = view.findViewById(R.id.iv_fristImg);
        VideoView mVideoView = view.findViewById(R.id.video);

        mVideoView.setVideoURI(null);
        mImage_fristImg.setImageBitmap(null);

        mVideoView.setOnClickListener(null);
        mImage_fristImg.setOnClickListener(null);

        SubsamplingScaleImageView mAttachment = view.findViewById(R.id.ivAttachment);
        if (mAttachment != null) {
            mAttachment.recycle();
        }



        container.removeView(view);

    }

    /**
     * Only the exact view returned by instantiateItem counts as that page's object.
     */
    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        return view == o;
    }
}
