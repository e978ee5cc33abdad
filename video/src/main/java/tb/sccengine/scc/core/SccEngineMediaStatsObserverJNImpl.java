/*
 * Forwards media and system statistics from the native engine to an ISccEngineMediaStatsObserver
 * on the Android main thread. Each of the six stats callbacks returns when no observer was given.
 * On the main looper it calls the observer directly; otherwise it posts a Runnable through
 * mMainHandler. The stats object is passed by reference, so a posted delivery hands the observer
 * the same instance the caller passed. destroyRes discards queued deliveries and nulls the
 * handler, after which stats arriving off the main thread are dropped.
 */
package tb.sccengine.scc.core;

import android.os.Handler;
import android.os.Looper;

import tb.sccengine.scc.ISccEngineMediaStatsObserver;
import tb.sccengine.scc.mediastats.SccEngineAudioRecvStats;
import tb.sccengine.scc.mediastats.SccEngineAudioSendStats;
import tb.sccengine.scc.mediastats.SccEngineSystemStats;
import tb.sccengine.scc.mediastats.SccEngineVideoRecvStats;
import tb.sccengine.scc.mediastats.SccEngineVideoSendBweStats;
import tb.sccengine.scc.mediastats.SccEngineVideoSendStats;

/**
 * JNI媒体质量统计回调代理类
 **/

public class SccEngineMediaStatsObserverJNImpl implements ISccEngineMediaStatsObserverJNI
{
    /**
     * When null, every stats callback returns immediately and nothing is posted.
     */
    ISccEngineMediaStatsObserver mSccEngineMediaStatsObserver = null;
    /**
     * volatile so the null written by destroyRes is visible to native callback threads that read
     * the field in _post.
     */
    volatile Handler mMainHandler = new Handler(Looper.getMainLooper());

    public SccEngineMediaStatsObserverJNImpl(ISccEngineMediaStatsObserver sccEngineMediaStatsObserver)
    {
        mSccEngineMediaStatsObserver = sccEngineMediaStatsObserver;
    }

    /**
     * Removes every queued stats Runnable, then clears the field so later posts are skipped;
     * mMainHandler must be non-null on entry.
     */
    public void destroyRes()
    {
        mMainHandler.removeCallbacksAndMessages(null);
        mMainHandler = null;
    }

    @Override
    public void onVideoSendStats(final SccEngineVideoSendStats videoSendStats)
    {
        if(mSccEngineMediaStatsObserver == null)
        {
            return;
        }

        if(_isMainThread())
        {
            mSccEngineMediaStatsObserver.onVideoSendStats(videoSendStats);
            return;
        }

        // Posted Runnables run in queue order on the main looper, so stats reported from one
        // thread reach the observer in the order they were sent.
        _post(new Runnable() {
            @Override
            public void run() {
                // The observer field is read when the Runnable runs, not when it is posted.
                mSccEngineMediaStatsObserver.onVideoSendStats(videoSendStats);
            }
        });
    }

    @Override
    public void onVideoRecvStats(final SccEngineVideoRecvStats videoRecvStats)
    {
        if(mSccEngineMediaStatsObserver == null)
        {
            return;
        }

        if(_isMainThread())
        {
            mSccEngineMediaStatsObserver.onVideoRecvStats(videoRecvStats);
            return;
        }

        _post(new Runnable() {
            @Override
            public void run() {
                mSccEngineMediaStatsObserver.onVideoRecvStats(videoRecvStats);
            }
        });
    }

    @Override
    public void onAudioSendStats(final SccEngineAudioSendStats audio_send_stats)
    {
        if(mSccEngineMediaStatsObserver == null)
        {
            return;
        }

        if(_isMainThread())
        {
            mSccEngineMediaStatsObserver.onAudioSendStats(audio_send_stats);
            return;
        }

        _post(new Runnable() {
            @Override
            public void run() {
                mSccEngineMediaStatsObserver.onAudioSendStats(audio_send_stats);
            }
        });
    }

    @Override
    public void onAudioRecvStats(final SccEngineAudioRecvStats audio_recv_stats)
    {
        if(mSccEngineMediaStatsObserver == null)
        {
            return;
        }

        if(_isMainThread())
        {
            mSccEngineMediaStatsObserver.onAudioRecvStats(audio_recv_stats);
            return;
        }

        _post(new Runnable() {
            @Override
            public void run() {
                mSccEngineMediaStatsObserver.onAudioRecvStats(audio_recv_stats);
            }
        });
    }

    @Override
    public void onVideoSendBweStats(final SccEngineVideoSendBweStats videoSendBweStats)
    {
        if(mSccEngineMediaStatsObserver == null)
        {
            return;
        }

        if(_isMainThread())
        {
            mSccEngineMediaStatsObserver.onVideoSendBweStats(videoSendBweStats);
            return;
        }

        // Bandwidth-estimate stats follow the same post path; if destroyRes has run, this delivery
        // is dropped without notice.
        _post(new Runnable() {
            @Override
            public void run() {
                mSccEngineMediaStatsObserver.onVideoSendBweStats(videoSendBweStats);
            }
        });
    }

    @Override
    public void onSystemStats(final SccEngineSystemStats systemStats)
    {
        if(mSccEngineMediaStatsObserver == null)
        {
            return;
        }

        if(_isMainThread())
        {
            mSccEngineMediaStatsObserver.onSystemStats(systemStats);
            return;
        }

        _post(new Runnable() {
            @Override
            public void run() {
                mSccEngineMediaStatsObserver.onSystemStats(systemStats);
            }
        });
    }

    /**
     * Threads without a prepared looper get null from Looper.myLooper(), compare unequal and so
     * take the post path.
     */
    private boolean _isMainThread()
    {
        return Looper.getMainLooper() == Looper.myLooper();
    }

    private void _post(Runnable runnable)
    {
        // Copies the volatile field once so a concurrent destroyRes cannot null it between the
        // check and the post.
        Handler handler = mMainHandler;
        if(handler != null)
        {
            handler.post(runnable);
        }
    }

}
