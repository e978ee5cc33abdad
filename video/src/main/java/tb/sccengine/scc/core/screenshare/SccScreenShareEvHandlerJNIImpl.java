/*
 * Forwards native screen-share start and stop events to an outer Java handler, always on the
 * Android main thread. Calls already on the main thread go straight through; others are posted to
 * a main-looper Handler, and the posted task reads the handler field again when it runs. After
 * destroyRes clears pending posts and nulls both fields, events are dropped.
 */
package tb.sccengine.scc.core.screenshare;

import android.os.Handler;
import android.os.Looper;

import tb.sccengine.scc.ISccScreenShareEvHandler;

//为了兼容JNI
public final class SccScreenShareEvHandlerJNIImpl implements ISccScreenShareEvHandlerJNI
{
    //外部 Java层的 回调接口对象
    ISccScreenShareEvHandler mMtgScreenShareEvHandler;
    /**
     * Engine events may arrive on any thread; the outer handler is always called on the main
     * thread.
     */
    Handler                  mMainHandler = new Handler(Looper.getMainLooper());

    public SccScreenShareEvHandlerJNIImpl(ISccScreenShareEvHandler mtgScreenShareEvHandler)
    {
        mMtgScreenShareEvHandler = mtgScreenShareEvHandler;
    }

    public final void destroyRes()
    {
        // Drops posted events so none reach the handler after destroy.
        mMainHandler.removeCallbacksAndMessages(null);
        // With this null, later off-thread events stop at the local null check instead of posting.
        mMainHandler = null;
        mMtgScreenShareEvHandler = null;
    }

    @Override
    public final void onScreenShareStart(int uid,String sourceId,long errCode)
    {
        if(mMtgScreenShareEvHandler == null)
        {
            return;
        }

        // On the main thread it delivers directly, keeping the call synchronous with the caller.
        if(_isMainThread())
        {
            mMtgScreenShareEvHandler.onScreenShareStart(uid,sourceId,errCode);
        }
        else
        {
            // The field is copied once, so a destroyRes that nulls it between the check and post
            // cannot cause a NullPointerException.
            final Handler mainHandler = mMainHandler;
            if(mainHandler == null)
            {
                return;
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run()
                {
                    // Read at run time, not capture time: if destroyRes ran after posting, the
                    // field is null and the event is skipped.
                    ISccScreenShareEvHandler evHandler = mMtgScreenShareEvHandler;
                    if(evHandler != null)
                    {
                        evHandler.onScreenShareStart(uid,sourceId,errCode);
                    }
                }
            });
        }
    }

    @Override
    public final void onScreenShareStop(int uid)
    {
        if(mMtgScreenShareEvHandler == null)
        {
            return;
        }

        // Same path as onScreenShareStart: direct call on the main thread, posted otherwise.
        if(_isMainThread())
        {
            mMtgScreenShareEvHandler.onScreenShareStop(uid);
        }
        else
        {
            final Handler mainHandler = mMainHandler;
            if(mainHandler == null)
            {
                return;
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run()
                {
                    ISccScreenShareEvHandler evHandler = mMtgScreenShareEvHandler;
                    if(evHandler != null)
                    {
                        evHandler.onScreenShareStop(uid);
                    }
                }
            });
        }
    }


    private final boolean _isMainThread()
    {
        // myLooper is null on a thread without a looper, so such threads compare false and take
        // the posting path.
        return Looper.getMainLooper() == Looper.myLooper();
    }
}
