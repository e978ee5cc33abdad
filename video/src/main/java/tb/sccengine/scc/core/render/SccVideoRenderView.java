/*
 * Hosts a SurfaceView inside this FrameLayout and turns surface lifecycle callbacks plus explicit
 * startPlay/stopPlay calls into start, stop and window-update notifications for a play listener.
 * Playback starts only when the view is enabled by startPlay, the surface exists and a holder with
 * a surface is present. Whichever of startPlay or surfaceCreated arrives last triggers the start.
 * Surface destruction or stopPlay sends the stop. One MtgRenderInfo instance, passed to every
 * listener call, carries uid, stream, mode and input flags and can itself request a window update.
 */
package tb.sccengine.scc.core.render;

import android.content.Context;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

//渲染核心
public class SccVideoRenderView extends FrameLayout implements SurfaceHolder.Callback
{
    /**
     * Created lazily by startPlay and set back to null by stopPlay.
     */
    private SurfaceView msurfaceView = null; //视频显示窗口
    /**
     * Written by every surface callback and not cleared on destroy, so state flags, not this
     * field, tell whether the surface is live.
     */
    private SurfaceHolder mSurfaceHolder = null;

    /**
     * True from surfaceCreated until surfaceDestroyed.
     */
    private boolean mbCreated = false;

    private IVideoRenderSurfaceViewListener mVideoSurfaceViewListener = null;
    private IVideoRenderPlayListener mVideoPlayListener = null;

    /**
     * Set by startPlay and cleared by stopPlay; gates whether surface callbacks start playback or
     * notify listeners.
     */
    private boolean mbIsEnabled = false;
    /**
     * True from the start notification until the stop notification; blocks duplicate starts and
     * stops.
     */
    private boolean mbIsPlay = false;

    /**
     * The same object goes to every listener call, so setter changes made later are seen through
     * it.
     */
    private MtgRenderInfo mMtgRenderInfo = new MtgRenderInfo(this);


    public SccVideoRenderView(Context context)
    {
        super(context);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        mSurfaceHolder = holder;

        // Window updates are sent while enabled even if playback has not started, since mbIsPlay
        // is not checked here.
        if(!mbIsEnabled)
        {
            return;
        }

        if(mVideoPlayListener != null)
        {
            mVideoPlayListener.IVideoPlayListener_OnMediaUpdateRenderWindow(mSurfaceHolder.getSurface(),mMtgRenderInfo);
        }

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        mbCreated = true;
        mSurfaceHolder = holder;

        // Completes a start requested earlier: startPlay before the surface exists returns 6, and
        // this call then finds holder, enabled flag and surface all set.
        _startPlay();

        if(!mbIsEnabled)
        {
            return;
        }

        if(mVideoSurfaceViewListener != null)
        {
            mVideoSurfaceViewListener.IVideoPlayerSurfaceViewListener_OnSurfaceViewCreated(mMtgRenderInfo);
        }
    }


    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        mSurfaceHolder = holder;

        // Stop must run before mbCreated is cleared, because _stopPlay returns 5 once it is false.
        _stopPlay();

        mbCreated = false;

        // The destroyed event is sent whether or not the view is enabled, unlike the created
        // event.
        if(mVideoSurfaceViewListener != null)
        {
            mVideoSurfaceViewListener.IVideoPlayerSurfaceViewListener_OnSurfaceViewDestroyed(mMtgRenderInfo);
        }
    }

    public boolean isSurfaceCreate()
    {
        return mbCreated;
    }

    public void setVideoPlayerSurfaceViewListener(IVideoRenderSurfaceViewListener listener)
    {
        mVideoSurfaceViewListener = listener;
    }

    public void setVideoPlayListener(IVideoRenderPlayListener listener)
    {
        mVideoPlayListener = listener;
    }

    /**
     * Returns the _startPlay code: 0 started, 2 already playing, 5 surface not created, 6 no
     * surface yet. A first call usually returns 6, because the holder is only set once the new
     * SurfaceView's callbacks run; playback then starts from surfaceCreated.
     */
    public int startPlay(boolean bZone)
    {
        if(msurfaceView == null)
        {
            msurfaceView = new SurfaceView(getContext());
            msurfaceView.getHolder().addCallback(this);

            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
            //设置为媒体覆盖层显示
            if(bZone)
            {
                // bZone only takes effect when the SurfaceView is created; later calls with
                // another value change nothing while it exists.
                msurfaceView.setZOrderMediaOverlay(true);
            }

            addView(msurfaceView,params);
        }

        // Must be set before _startPlay, which otherwise returns 7.
        mbIsEnabled = true;

        return _startPlay();
    }

    public int stopPlay()
    {
        // Stopping before the views are removed sends the stop while mbCreated is still true.
        // Returns 0, 3 if already stopped, or 5 if no surface exists.
        int lret = _stopPlay();

        if(msurfaceView != null)
        {
            // Removes every child of this layout, not only the SurfaceView.
            removeAllViews();
            msurfaceView = null;
        }

        mbIsEnabled = false;

        return lret;
    }


    public long getRender()
    {
        return mMtgRenderInfo.render;
    }

    public int getUid()
    {
        return mMtgRenderInfo.uid;
    }

    public void setUid(int uid)
    {
        mMtgRenderInfo.uid = uid;
    }

    public void setMainStream(boolean bStream)
    {
        mMtgRenderInfo.mainStream = bStream;
    }

    public boolean getMainStream()
    {
        return mMtgRenderInfo.mainStream;
    }

    public void setRenderMode(int mode)
    {
        mMtgRenderInfo.renderMode = mode;

        // The new mode is pushed at once only while playing on a live surface; otherwise it
        // travels with the next start or update.
        if(mbIsPlay && mbCreated
                && mVideoPlayListener != null)
        {
            mVideoPlayListener.IVideoPlayListener_OnMediaUpdateRenderWindow(mSurfaceHolder.getSurface(),mMtgRenderInfo);
        }
    }
    public int getRenderMode()
    {
        return mMtgRenderInfo.renderMode;
    }

    public void setInputRenderData(boolean input)
    {
        mMtgRenderInfo.inputRenderData = input;
    }

    public boolean isInputRenderData()
    {
        return mMtgRenderInfo.inputRenderData;
    }

    public boolean isPlay()
    {
        return mbIsPlay;
    }

    /**
     * Checks run in a fixed order, so the code names the first unmet condition: 6 no surface, 7
     * disabled, 5 not created, 2 already playing. Example: a disabled view with no holder returns
     * 6, not 7.
     */
    private int _startPlay()
    {
        //没有可用的 Surface
        if(mSurfaceHolder == null || mSurfaceHolder.getSurface() == null)
        {
            return 6;
        }

        //未启用
        if(!mbIsEnabled)
        {
            return 7;
        }

        //Surface 未创建
        if(!mbCreated)
        {
            return 5;
        }

        //已经在播放
        if(mbIsPlay)
        {
            return 2;
        }

        if(mVideoPlayListener != null)
        {
            mVideoPlayListener.IVideoPlayListener_OnMediaStartPlayVideo(mSurfaceHolder.getSurface(),mMtgRenderInfo);
        }
        // Set even with no listener registered, so a listener added later gets no start until a
        // stop and restart.
        mbIsPlay = true;

        return 0;
    }

    /**
     * A true mbCreated means surfaceCreated has set the holder, so the stop call below has a
     * holder to read.
     */
    private int _stopPlay()
    {
        //Surface 未创建
        if(!mbCreated)
        {
            return 5;
        }

        //已经停止
        if(!mbIsPlay)
        {
            return 3;
        }

        if(mVideoPlayListener != null)
        {
            mVideoPlayListener.IVideoPlayListener_OnMediaStopPlayVideo(mSurfaceHolder.getSurface(),mMtgRenderInfo);
        }
        mbIsPlay = false;

        return 0;
    }

    /**
     * Receives surface lifecycle events; created is reported only while enabled, destroyed always.
     */
    public static interface IVideoRenderSurfaceViewListener
    {
        void IVideoPlayerSurfaceViewListener_OnSurfaceViewCreated(MtgRenderInfo smb);
        void IVideoPlayerSurfaceViewListener_OnSurfaceViewDestroyed(MtgRenderInfo smb);
    }

    /**
     * Receives start, stop and window-update events, each with the current surface and the shared
     * info.
     */
    public static interface IVideoRenderPlayListener
    {
        void IVideoPlayListener_OnMediaStartPlayVideo(Surface surface,MtgRenderInfo mtgRenderBundle);
        void IVideoPlayListener_OnMediaStopPlayVideo(Surface surface,MtgRenderInfo mtgRenderBundle);
        void IVideoPlayListener_OnMediaUpdateRenderWindow(Surface surface,MtgRenderInfo mtgRenderBundle);
    }

    /**
     * Mutable render parameters shared by reference with listeners; the back-reference lets
     * listener code ask for a window update.
     */
    public static class MtgRenderInfo
    {
        public long render = 0;
        public int uid = 0;
        public boolean mainStream = true;
        public int renderMode;
        public boolean inputRenderData = false;

        private SccVideoRenderView mSccVideoRenderView = null;

        public MtgRenderInfo(SccVideoRenderView render)
        {
            mSccVideoRenderView = render;
        }

        public void updateRenderWindow()
        {
            if(mSccVideoRenderView != null)
            {
                // No update while stopped, nor when uid is 0 and input render data is on.
                if(!mSccVideoRenderView.isPlay() || (uid == 0 && mSccVideoRenderView.isInputRenderData()))
                {
                    return;
                }

                if(mSccVideoRenderView.mVideoPlayListener !=null )
                {
                    // Reads the outer view's private listener and holder directly.
                    mSccVideoRenderView.mVideoPlayListener.IVideoPlayListener_OnMediaUpdateRenderWindow(mSccVideoRenderView.mSurfaceHolder.getSurface(),mSccVideoRenderView.mMtgRenderInfo);
                }
            }
        }
    }
}
