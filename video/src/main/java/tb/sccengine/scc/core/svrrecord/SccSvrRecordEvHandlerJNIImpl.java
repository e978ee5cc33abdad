/*
 * Forwards server-recording events from the native side to the app's ISccSvrRecordEvHandler on the
 * main thread. Each of the four event methods wraps its callback in a Runnable and hands it to
 * _deliver, which runs it at once on the main looper or posts it there. After destroyRes, further
 * events are dropped.
 */
package tb.sccengine.scc.core.svrrecord;

import android.os.Handler;
import android.os.Looper;

import tb.sccengine.scc.ISccSvrRecordEvHandler;

//为了兼容JNI
public final class SccSvrRecordEvHandlerJNIImpl implements ISccSvrRecordEvHandlerJNI
{
    //外部 Java层的 回调接口对象
    volatile ISccSvrRecordEvHandler mSvrRecordEvHandler;
    /**
     * Volatile because destroyRes may clear it on one thread while _deliver reads it on another.
     */
    volatile Handler       mMainHandler = new Handler(Looper.getMainLooper());

    public SccSvrRecordEvHandlerJNIImpl(ISccSvrRecordEvHandler svrRecordEvHandler)
    {
        mSvrRecordEvHandler = svrRecordEvHandler;
    }

    /**
     * Pending posts are removed before the references are cleared, and nothing restores them
     * afterwards.
     */
    public final void destroyRes()
    {
        mMainHandler.removeCallbacksAndMessages(null);
        mMainHandler = null;
        mSvrRecordEvHandler = null;
    }

    @Override
    public final void onSvrRecordStart()
    {
        _deliver(new Runnable() {
            @Override
            public void run()
            {
                mSvrRecordEvHandler.onSvrRecordStart();
            }
        });
    }

    @Override
    public final void onSvrRecordPause()
    {
        _deliver(new Runnable() {
            @Override
            public void run()
            {
                mSvrRecordEvHandler.onSvrRecordPause();
            }
        });
    }

    @Override
    public final void onSvrRecordResume()
    {
        _deliver(new Runnable() {
            @Override
            public void run()
            {
                mSvrRecordEvHandler.onSvrRecordResume();
            }
        });
    }

    @Override
    public final void onSvrRecordStop()
    {
        _deliver(new Runnable() {
            @Override
            public void run()
            {
                mSvrRecordEvHandler.onSvrRecordStop();
            }
        });
    }

    /**
     * Runs the event at once on the main thread, otherwise posts it there; nothing runs once the
     * handler is gone.
     */
    private void _deliver(final Runnable event)
    {
        // A local copy, so a concurrent destroyRes cannot null the handler between this check and
        // the post.
        final Handler mainHandler = mMainHandler;
        if(mSvrRecordEvHandler == null || mainHandler == null)
        {
            return;
        }

        // On the main thread the app callback finishes before this method returns.
        if(Looper.getMainLooper() == Looper.myLooper())
        {
            event.run();
        }
        else
        {
            mainHandler.post(new Runnable() {
                @Override
                public void run()
                {
                    // Checked again because destroyRes may run after the event was queued.
                    if(mSvrRecordEvHandler != null)
                    {
                        event.run();
                    }
                }
            });
        }
    }
}
