/*
 * Stand-in for tb.sccengine.scc.bridge.SccScreenShareBridge, the JNI bridge of the native engine's
 * screen-share part (not available here). It keeps renders, canvases and subscriptions in Java and
 * answers through the app's ISccScreenShareEvHandlerJNI on the main looper. Remote shares come
 * only from remoteShareStart/remoteShareStop, which a test calls.
 */
package tb.sccengine.scc.bridge;

import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import tb.sccengine.scc.core.screenshare.ISccScreenShareEvHandlerJNI;

public class SccScreenShareBridge {

    private static SccScreenShareBridge sLast;

    private final Handler mMain = new Handler(Looper.getMainLooper());
    private ISccScreenShareEvHandlerJNI mHandler;
    private final Map<Integer, String> mShares = new LinkedHashMap<>();      // uid -> source id
    private final Map<Integer, Boolean> mSubscriptions = new HashMap<>();   // uid -> main stream
    private final Map<Long, Integer> mRenders = new HashMap<>();            // render -> uid (-1 unbound)
    private long mNextRender = 1;

    public SccScreenShareBridge() {
        sLast = this;
    }

    public static SccScreenShareBridge last() {
        return sLast;
    }

    public int setSccScreenShareHandler(ISccScreenShareEvHandlerJNI handler) {
        mHandler = handler;
        return 0;
    }

    public long createRender(Surface surface) {
        long render = mNextRender++;
        mRenders.put(render, -1);
        return render;
    }

    public int addOrUpdateCanvas(long render, int uid, int renderMode, String cacheKey) {
        if (!mRenders.containsKey(render)) return 3;
        mRenders.put(render, uid);
        return 0;
    }

    public int removeCanvas(long render) {
        return mRenders.remove(render) == null ? 3 : 0;
    }

    public int subscribeScreenShare(int uid, boolean mainStream) {
        if (!mShares.containsKey(uid)) return 3;
        mSubscriptions.put(uid, mainStream);
        return 0;
    }

    public int unsubscribeScreenShare(int uid) {
        return mSubscriptions.remove(uid) == null ? 3 : 0;
    }

    public boolean isSubscribed(int uid) {
        return mSubscriptions.containsKey(uid);
    }

    public void remoteShareStart(final int uid, final String sourceId) {
        mShares.put(uid, sourceId);
        mMain.post(() -> {
            if (mHandler != null) mHandler.onScreenShareStart(uid, sourceId, 0);
        });
    }

    public void remoteShareStop(final int uid) {
        mShares.remove(uid);
        mSubscriptions.remove(uid);
        mMain.post(() -> {
            if (mHandler != null) mHandler.onScreenShareStop(uid);
        });
    }
}
