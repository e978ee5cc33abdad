/*
 * Shows one chat attachment full screen: an image in a zoomable view, or an mp4 video in a
 * VideoView with its own play/pause button, seek bar and time labels. onCreate reads the "job"
 * extra, wires the views in initView, then init chooses image or video from the text after the
 * last dot in the message content. For video, a Timer posts message 1 to MyHandler every second,
 * and the handler draws showTime and then adds 1000 ms to it, so the position shown is a counter
 * kept in step with playback rather than read from the player. Orientation changes go through the
 * same handler as messages 2 and 3 to swap the video between full-window and saved layout params.
 * onPause and onResume use canPlay to freeze that counter and bring the controls back.
 */
package net.syvovia.medical.wz.activity.image;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.bumptech.glide.Glide;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import net.syvovia.medical.wz.activity.R;
import net.syvovia.medical.wz.bean.Job;
import net.syvovia.medical.wz.bean.Msg;
import net.syvovia.medical.wz.common.FileUtil;
import net.syvovia.medical.wz.common.util.AudioRecoderUtils;
import net.syvovia.medical.wz.common.util.ExtensionSendMessage;
import net.syvovia.medical.wz.common.util.TimerUtil;

/**
 * 聊天图片放大/视频播放
 */
public class EnlargeImageActivity extends AppCompatActivity {
    /**
     * Zoomable view for image attachments; hidden once a video is set up.
     */
    public ImageViewTouch ivAttachment;

    private Job job;
    /**
     * Receives the once-per-second tick (1) and the orientation messages (2, 3), and also runs the
     * delayed start and buffering runnables posted in initVedioView.
     */
    private MyHandler myHandler = new MyHandler(this);
    private VideoView videoView;
    private ImageView mImage_Full_Screen, mImage_PlayOrPause;
    private TextView mText_Current, mText_Durtion;
    private SeekBar mSeekBar;
    /**
     * relativeLayout is the video container, whose taps toggle the controls; bottomController is
     * the bar holding the seek bar and time labels.
     */
    private RelativeLayout bottomController, relativeLayout;
    /**
     * The video's layout params saved just before it is stretched to full window, restored when
     * the screen returns to portrait.
     */
    private RelativeLayout.LayoutParams oldLayout;

    /**
     * showTime is the playback position in ms advanced by timer ticks and by seeking; allTime is
     * the video length in ms, rounded down to a whole second.
     */
    private int showTime = 0, allTime;
    private Timer timer;
    private TimerTask timerTask;
    /**
     * While false, the timer task sends no ticks, so showTime stops advancing even though the
     * timer keeps running.
     */
    private boolean canPlay = true;
    /**
     * True means the next tap on the container shows the controls; false means the next tap hides
     * them.
     */
    private boolean showMediaController = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full-screen flags are set before setContentView so the layout is inflated without a
        // status bar.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_enlarge_image);
        // The job is passed to FileUtil and ExtensionSendMessage to locate or fetch the
        // attachment.
        job = (Job) getIntent().getSerializableExtra("job");
        /* 初始化监听 */
        initView();
        /* 初始化图片或视频显示 */
        init();
    }

    @Override
    protected void onDestroy() {
        // 释放资源
        stopTimer();
        if (myHandler != null) {
            // A null token removes every pending message and runnable, so the delayed start, the
            // buffering step and any queued tick or orientation message cannot run after the
            // activity is destroyed.
            myHandler.removeCallbacksAndMessages(null);
            myHandler.removeCallbacks(null);
        }
        super.onDestroy();
    }

    /*返回时播放器处于暂停，显示控制器*/
    @Override
    protected void onResume() {
        super.onResume();
        // canPlay is false after onPause or a user pause; the video is moved back to the counted
        // position and the controls are shown, with showMediaController set so the next tap hides
        // them.
        if (!canPlay) {
            videoView.seekTo(showTime);
            showMediaController = false;
            mImage_PlayOrPause.setVisibility(View.VISIBLE);
            bottomController.setVisibility(View.VISIBLE);
        }
    }

    //当界面跳转或者后台
    @Override
    protected void onPause() {
        super.onPause();
        // Clearing canPlay also stops the tick counter, since the timer task only sends ticks
        // while canPlay is true.
        videoView.pause();
        mImage_PlayOrPause.setImageResource(R.drawable.jc_click_play_selector);
        canPlay = false;
    }

    private void init() {
        ActionBar actionBar = getSupportActionBar();
        Msg enlargeImg = (Msg) getIntent().getSerializableExtra("message");
        String content = enlargeImg.getContent();
        // Takes the text after the last dot; with no dot, lastIndexOf gives -1 and the whole
        // content is used. For "clip.v2.mp4" the format is "mp4"; the match is case-sensitive, so
        // "MP4" takes the image path.
        String format = content.substring(content.lastIndexOf(".") + 1);
        if (format.equals("mp4")) {
            relativeLayout.setVisibility(View.VISIBLE);
            initVedioView(enlargeImg);
            // Audio focus is requested only for video; it is given up in onKeyDown and
            // onOptionsItemSelected.
            AudioRecoderUtils.requestAudioFocus();
        } else {
            videoView.setVisibility(View.GONE);
            ivAttachment.setVisibility(View.VISIBLE);
            ivAttachment.setBackgroundColor(Color.parseColor("#e0000000"));
            ivAttachment.setSingleTapListener(new ImageViewTouch.OnImageViewTouchSingleTapListener() {
                @Override
                public void onSingleTapConfirmed() {
                    // A single tap on the image closes the screen with the zoom-close animation.
                    finish();
                    overridePendingTransition(0, R.anim.activity_zoom_close);
                }
            });
            ivAttachment.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
            // Received states 2, 3 and 4 load a local file named by the content inside the url
            // directory; any other state lets ExtensionSendMessage.showAttachment fill the view
            // using the job.
            if (enlargeImg.getReceived() == 2 || enlargeImg.getReceived() == 3 || enlargeImg.getReceived() == 4) {
                File file = new File(enlargeImg.getUrl(), enlargeImg.getContent());
                Glide.with(this).load(file).error(R.mipmap.ic_no_image).fitCenter().into(ivAttachment);
            } else {
                ExtensionSendMessage.showAttachment(enlargeImg, job, this);
            }
        }
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("图片");
            actionBar.setDisplayShowCustomEnabled(true);
            // setDisplayOptions replaces the whole option set, so the four flags listed are the
            // ones that stay on.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP |
                    ActionBar.DISPLAY_USE_LOGO |
                    ActionBar.DISPLAY_SHOW_TITLE |
                    ActionBar.DISPLAY_SHOW_CUSTOM);
        }
    }

    /**
     * 初始化视频播放器
     */
    private void initVedioView(Msg msg) {
        videoView.requestFocus();
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Pausing on prepare keeps the video still until the delayed start runnable calls
                // start.
                videoView.pause();
                videoView.setVisibility(View.VISIBLE);
            }
        });

        File file;
        // This path is relative: the job's folder plus the last segment of the attachment URL.
        String filePath = FileUtil.getFolderName(job) + "/" + Uri.parse(msg.getUrl()).getLastPathSegment();
        // Three sources in order: the saved-video folder if FileUtil reports the file exists; the
        // app files directory for received states below 2; otherwise the url directory plus the
        // content name.
        if (FileUtil.isFileExists(msg, this)) {
            file = new File(FileUtil.saveVideoPath + msg.getContent());
        } else if (msg.getReceived() < 2) {
            file = new File(getFilesDir(), filePath);
        } else {
            file = new File(msg.getUrl(), msg.getContent());
        }

        videoView.setVideoURI(Uri.fromFile(file));
        MediaMetadataRetriever retr = new MediaMetadataRetriever();
        retr.setDataSource(file.getPath());
        allTime = Integer.parseInt(retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        try {
            retr.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Drops the part below a second, e.g. 12345 ms becomes 12000, so 1000 ms ticks from zero
        // land exactly on allTime.
        allTime = allTime - allTime % 1000;
        videoView.pause();
        videoView.setVisibility(VideoView.VISIBLE);
        // 进入页面自动播放
        myHandler.postDelayed(new Runnable() {
            public void run() {
                videoView.start();
            }
        }, 1000);
        // 缓冲一定时间
        myHandler.postDelayed(new Runnable() {
            // After 1.8 s the buffering indicator is hidden, the total time is shown and the tick
            // timer is restarted. stopTimer runs first so no earlier timer stays alive; startTimer
            // then reuses the Timer created here, because it only builds one when the field is
            // null.
            @Override
            public void run() {
                stopTimer();
                timer = new Timer();
                findViewById(R.id.image_buffer).setVisibility(View.GONE);
                mText_Durtion.setText(TimerUtil.stringForTime(allTime));
                startTimer();
                // Secondary progress is set to the full 100 because the video plays from a local
                // file.
                mSeekBar.setSecondaryProgress(100);
            }
        }, 1800);
        ivAttachment.setVisibility(View.GONE);
    }

    private void initView() {
        //获得intent传递过来的job
        job = (Job) getIntent().getSerializableExtra("job");
        videoView = (VideoView) findViewById(R.id.video);
        ivAttachment = (ImageViewTouch) findViewById(R.id.ivAttachment);
        mText_Current = (TextView) findViewById(R.id.text_currentpostion);
        mText_Durtion = (TextView) findViewById(R.id.text_durtionposition);
        mSeekBar = (SeekBar) findViewById(R.id.progress);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    try {
                        // Seek bar progress runs from 0 to 100, so progress 50 with allTime 12000
                        // gives 6000 ms. Setting showTime here makes the tick counter continue
                        // from the new position; an IllegalStateException from seekTo is caught
                        // and logged.
                        showTime = progress * allTime / 100;
                        mText_Current.setText(TimerUtil.stringForTime(showTime));
                        videoView.seekTo(showTime);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        bottomController = (RelativeLayout) findViewById(R.id.bottom_media_controller);
        relativeLayout = (RelativeLayout) findViewById(R.id.container);
        mImage_Full_Screen = (ImageView) findViewById(R.id.image_full_screen);
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linear_full_or_wrap);
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only requests the opposite orientation; the layout switch itself happens in
                // onConfigurationChanged.
                if (getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT) {//竖屏
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {//横屏
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
        });
        mImage_PlayOrPause = (ImageView) findViewById(R.id.image_playorpause);
        mImage_PlayOrPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoView.isPlaying()) {
                    videoView.pause();
                    mImage_PlayOrPause.setImageResource(R.drawable.jc_click_play_selector);
                    canPlay = false;
                } else {
                    canPlay = true;
                    // Timer and task are both null only after stopTimer, as happens at the end of
                    // the video. If less than a second was left, the bar goes back to 0 and the
                    // count starts at 1000 before ticks resume.
                    if (timer == null && timerTask == null) {
                        if ((allTime - showTime) < 1000) {
                            mSeekBar.setProgress(0);
                            showTime = 1000;
                        }
                        // timer为空说明停止过，则需要从新开启
                        startTimer();
                    }
                    videoView.start();
                    mImage_PlayOrPause.setImageResource(R.drawable.jc_click_pause_selector);
                }
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Completion only resets the icon; the tick counter has already been stopped by
                // the handler when it reached the end.
                mImage_PlayOrPause.setImageResource(R.drawable.jc_click_play_selector);
            }
        });
        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (showMediaController) {//显示
                    showMediaController = false;
                    mImage_PlayOrPause.setVisibility(View.VISIBLE);
                    bottomController.setVisibility(View.VISIBLE);
                } else {//隐藏
                    showMediaController = true;
                    mImage_PlayOrPause.setVisibility(View.GONE);
                    bottomController.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * 获得当前屏幕的方向
     */
    private int getScreenOrientation() {
        return getResources().getConfiguration().orientation;
    }

    //屏幕方向变化时切换全屏/窗口模式
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int orientation = getScreenOrientation();
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {//横屏
            myHandler.sendEmptyMessage(2);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {//竖屏
            myHandler.sendEmptyMessage(3);
        }
    }

    /**
     * Static and holding only a weak reference, so queued messages do not keep a finished activity
     * in memory. It runs on the main thread, where the activity and this handler are created.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<EnlargeImageActivity> mActivity;

        public MyHandler(EnlargeImageActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            EnlargeImageActivity current = mActivity.get();
            switch (msg.what) {
                case 1://实时更新SeekBar
                    // Stops the timer once less than a second remains; this tick still draws. With
                    // allTime 12000 the tick at showTime 12000 gives 0 < 1000, so it stops, shows
                    // 12000 and sets the bar to 100.
                    if ((current.allTime - current.showTime) < 1000) {
                        current.stopTimer();
                    }
                    current.mText_Current.setText(TimerUtil.stringForTime(current.showTime));
                    // The check on allTime avoids dividing by zero; progress is a percentage, e.g.
                    // 3000 of 12000 gives 25.
                    if (current.allTime > 0)
                        current.mSeekBar.setProgress((current.showTime * 100) / (current.allTime));
                    // Advanced after drawing, so each tick shows the position reached so far and
                    // then moves one second on.
                    current.showTime += 1000;
                    break;
                case 2://竖屏变横屏
                    current.screenFullModeUI();
                    break;
                case 3://横屏变竖屏
                    current.screenWrapModeUI();
                    break;
            }
        }
    }


    public void screenFullModeUI() {
        mImage_Full_Screen.setImageResource(R.mipmap.jc_shrink);
        //设置全屏窗口
        setScreenLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public void screenWrapModeUI() {
        mImage_Full_Screen.setImageResource(R.mipmap.jc_enlarge);
        //设置窗口
        setScreenLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Only two pairs are handled: MATCH_PARENT by MATCH_PARENT saves the current params and pins
     * the video to all four parent edges; MATCH_PARENT by WRAP_CONTENT puts back the saved params
     * if any were saved. Any other pair only requests focus.
     */
    private void setScreenLayoutParams(int width, int height) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
        if (width == ViewGroup.LayoutParams.MATCH_PARENT && height == ViewGroup.LayoutParams.MATCH_PARENT) {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            // Saved before being replaced so that screenWrapModeUI has something to restore.
            oldLayout = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
            videoView.setLayoutParams(layoutParams);
        }
        if (width == ViewGroup.LayoutParams.MATCH_PARENT && height == ViewGroup.LayoutParams.WRAP_CONTENT && oldLayout != null) {
            videoView.setLayoutParams(oldLayout);
        }
        videoView.requestFocus();
    }


    /**
     * Reuses the Timer and TimerTask if they exist and schedules a tick at once, then every 1000
     * ms. A TimerTask can be scheduled only once, so callers run stopTimer first, which nulls the
     * fields and forces fresh objects here.
     */
    private void startTimer() {
        if (timer == null) {
            timer = new Timer();
        }
        if (timerTask == null) {
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    // Ticks are skipped while paused, but the timer itself keeps running.
                    if (canPlay)
                        myHandler.sendEmptyMessage(1);
                }
            };
        }
        if (timer != null) {
            timer.scheduleAtFixedRate(timerTask, 0, 1000);// timerTask，initialDelay：第一次执行的延迟时间(ms)，period：间隔时间(ms)
        }
    }

    /**
     * A cancelled Timer cannot be scheduled again, so both fields are set to null; the play button
     * reads those nulls as the sign that the counter has stopped.
     */
    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Acts only on the first back press, not on key repeats; it gives up audio focus and uses
        // the zoom-close animation only in portrait.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            AudioRecoderUtils.abandonAudioFocus();
            if (getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT) {//竖屏
                finish();
                overridePendingTransition(0, R.anim.activity_zoom_close);
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        // The home button gives up audio focus and closes with the zoom animation; the method
        // returns true for every item.
        if (itemId == android.R.id.home) {
            AudioRecoderUtils.abandonAudioFocus();
            finish();
            overridePendingTransition(0, R.anim.activity_zoom_close);
        }
        return true;
    }



}
