/*
 * Pages through the chat attachments held in the static messages list, one inflated page per
 * message, starting on the message passed in the intent, so messages must be filled before this
 * activity starts. init builds the page views in list order, finds the start index by matching
 * content and uuid, and gives the views, messages, job and index to ImageViewPagerAdapter. The
 * page listener uses mCurrentPosition to find the current page's video and rewinds, pauses and
 * hides it while the user swipes. The back key, the home button and taps on a page all call
 * removeOtherPager before finishing, to hide videos and remove click listeners from every page.
 */
package net.syvovia.medical.wz.activity.image;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.util.ArrayList;
import java.util.List;

import net.syvovia.medical.wz.activity.R;
import net.syvovia.medical.wz.bean.Job;
import net.syvovia.medical.wz.bean.Msg;
import net.syvovia.medical.wz.common.adapter.ImageViewPagerAdapter;
import net.syvovia.medical.wz.common.util.AudioRecoderUtils;

/**
 * 负责聊天界面查看大图；
 */
public class ImageTouchActivity extends AppCompatActivity {
    /**
     * 点击的消息在列表中的索引
     */
    private int showIndex = 0;

    /**
     * Shows the 1-based page number over the total, such as "3/5".
     */
    private TextView pages;
    private ViewPager images;
    /**
     * 每条消息对应的页面视图
     */
    private List<View> views;
    /**
     * 消息列表，提供给pagerAdapter，加载图片
     */
    public static List<Msg> messages;
    /**
     * Index in views of the last selected page; the scroll callbacks use it to find the video to
     * stop.
     */
    private int mCurrentPosition;

    @Override
    @SuppressLint("SetTextI18n")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_touch);
        // Goes full screen and hides the action bar before init builds the pager.
        deleteActionBar();
        init();
    }

    private void deleteActionBar() {
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.hide();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press acts; it gives up audio focus, cleans up the pages and closes
        // with no animation.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            AudioRecoderUtils.abandonAudioFocus();
            removeOtherPager();
            finish();
            overridePendingTransition(0, 0);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            AudioRecoderUtils.abandonAudioFocus();
            removeOtherPager();
            overridePendingTransition(0, 0);
            finish();
        }
        return true;
    }

    @SuppressLint("SetTextI18n")
    private void init() {
        Job job = (Job) getIntent().getSerializableExtra("job");
        Msg message = (Msg) getIntent().getSerializableExtra("message");
        pages = (TextView) findViewById(R.id.tv_pages);
        images = (ViewPager) findViewById(R.id.image_touch);

        views = new ArrayList<>();
        int index = 0;
        for (Msg msg : messages) {
            //通过消息内容和uuid，定位索引位置
            if (message.getContent().equals(msg.getContent()) && message.getUuid() == msg.getUuid()) {
                showIndex = index;
            }
            // Views are added in list order, so a pager position indexes both views and messages.
            views.add(getView(msg));
            index++;
        }

        //设置viewpager的缓存页的数量
        images.setOffscreenPageLimit(4);
        ImageViewPagerAdapter imageViewPagerAdapter = new ImageViewPagerAdapter(views, messages, job, ImageTouchActivity.this, showIndex);
        images.setAdapter(imageViewPagerAdapter);
        images.setCurrentItem(showIndex);
        mCurrentPosition = showIndex;
        // Moves to 1-based for the counter: start index 2 of 5 messages shows "3/5".
        showIndex++;
        pages.setText(showIndex + "/" + messages.size());

        images.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                //在页面滚动的过程中停止播放视频
                View view = views.get(mCurrentPosition);
                // Uses the last selected page rather than the position argument, which names the
                // leftmost visible page during a swipe.
                final VideoView videoView = (VideoView) view.findViewById(R.id.video);
                if (videoView.getVisibility() == View.VISIBLE) {
                    ImageView fristImg = (ImageView) view.findViewById(R.id.iv_fristImg);
                    fristImg.setVisibility(View.VISIBLE);
                    videoView.setMediaController(null);
                    // Rewinds and pauses the video with its cover image showing, then hides the
                    // video 200 ms later.
                    videoView.seekTo(0);
                    videoView.pause();
                    //0.2s后隐藏视频
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            videoView.setVisibility(View.GONE);
                        }
                    }, 200);
                }
            }

            @Override
            public void onPageSelected(int position) {
                //记录viewPager切换的位置
                mCurrentPosition = position;
                pages.setText(position + 1 + "/" + messages.size());
                View view = views.get(mCurrentPosition);
                VideoView videoView = (VideoView) view.findViewById(R.id.video);
                if (videoView.getVisibility() == View.VISIBLE) {
                    // Resume followed by pause reopens the new page's video without letting it
                    // play.
                    videoView.resume();
                    videoView.pause();
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                //滑动停止时隐藏视频
                if (state == 0) {
                    View view = views.get(mCurrentPosition);
                    VideoView videoView = (VideoView) view.findViewById(R.id.video);
                    videoView.setVisibility(View.GONE);
                    ImageView img = (ImageView) view.findViewById(R.id.iv_fristImg);
                    if (img.getVisibility() == View.VISIBLE) {
                        ImageView playImg = (ImageView) view.findViewById(R.id.image_playorpause);
                        playImg.setImageResource(R.drawable.jc_click_play_selector);
                    }
                }
            }
        });
    }

    private View getView(final Msg msg) {
        // Inflated with no parent; the adapter puts each view into the pager.
        View view = getLayoutInflater().inflate(R.layout.fragment_video_view_2, null);

        //设置大图点击事件
        if (!msg.getContent().contains(".mp4")) {
            SubsamplingScaleImageView ivAttachment = (SubsamplingScaleImageView) view.findViewById(R.id.ivAttachment);
            ivAttachment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeOtherPager();
                    finish();
                    overridePendingTransition(0, 0);
                }
            });
            return view;
        }

        ImageView videoImgViews = (ImageView) view.findViewById(R.id.iv_fristImg);
        final VideoView videoView = (VideoView) view.findViewById(R.id.video);
        // On video pages a tap on either the cover image or the video closes the viewer.
        videoImgViews.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeOtherPager();
                finish();
                overridePendingTransition(0, 0);
            }
        });
        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeOtherPager();
                finish();
                overridePendingTransition(0, 0);
            }
        });

        return view;
    }

    /**
     * 离开此UI之前，调用此方法
     */
    private void removeOtherPager() {
        // For every page: hide the video, drop both click listeners and detach the view from the
        // pager.
        for (View view : views) {
            ImageView videoImgView = (ImageView) view.findViewById(R.id.iv_fristImg);
            VideoView videoView = (VideoView) view.findViewById(R.id.video);
            videoView.setVisibility(View.GONE);
            videoView.setOnClickListener(null);
            videoImgView.setOnClickListener(null);
            images.removeView(view);
        }
    }

    @Override
    protected void onDestroy() {
        // Removing the page listener stops scroll callbacks from reaching the page views once the
        // activity is being destroyed.
        images.clearOnPageChangeListeners();
        super.onDestroy();
    }

    @Override
    protected void attachBaseContext(Context context) {
        // Audio service requests go to the application context, so the AudioManager is not tied to
        // this activity; all other services come from the normal base context.
        super.attachBaseContext(new ContextWrapper(context) {
            @Override
            public Object getSystemService(String name) {
                if (Context.AUDIO_SERVICE.equals(name)) {
                    return getApplicationContext().getSystemService(name);
                }
                return super.getSystemService(name);
            }
        });
    }
}
