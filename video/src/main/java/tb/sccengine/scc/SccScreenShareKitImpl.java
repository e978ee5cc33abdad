/*
 * Places screen-share render views into caller-supplied containers and routes subscribe calls for
 * them to a bridge. Each placement is a CanvasHolder in mCanvasList. Add and remove find holders
 * by container identity, while subscribe and unsubscribe find them by uid, taking the first match.
 * The view's listeners then create and remove canvases and subscriptions as its surface comes and
 * goes. The public methods other than destroy must run on the main thread and return 6 until the
 * engine is created.
 */
package tb.sccengine.scc;

import android.app.Application;
import android.content.Context;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import tb.sccengine.scc.thread.MainThreadGuard;
import tb.sccengine.scc.bridge.SccScreenShareBridge;
import tb.sccengine.scc.core.render.SccVideoRenderView;
import tb.sccengine.scc.core.screenshare.ISccScreenShareEvHandlerJNI;
import tb.sccengine.scc.core.screenshare.SccScreenShareEvHandlerJNIImpl;

public final class SccScreenShareKitImpl implements SccScreenShareKit {
    private ISccScreenShareEvHandlerJNI handlerJni;
    Context mContext;
    /**
     * Set only by createEngine and cleared by destroy. While it is false, mCanvasList is null, so
     * every method checks it before touching the list.
     */
    boolean mbCreateEngine = false;
    List<CanvasHolder> mCanvasList = null;
    SccScreenShareBridge bridge = new SccScreenShareBridge();

    public SccScreenShareKitImpl() {
    }

    /**
     * Accepts only an Application instance, so mContext, which later builds every render view, is
     * an application context. Returns 8 if the engine is already created; otherwise it starts an
     * empty list and returns 0.
     */
    private int createEngine(Context context) {
        if (!Application.class.isInstance(context)) {
            throw new IllegalArgumentException("SccScreenShareKitImpl create ,context should use ApplicationContext");
        }
        if (this.mbCreateEngine) {
            return 8;
        }
        this.mCanvasList = new ArrayList();
        this.mContext = context;
        this.mbCreateEngine = true;
        return 0;
    }

    public final synchronized int destroy() {
        if (!this.mbCreateEngine) {
            return 6;
        }
        clearData();
        this.mCanvasList = null;
        this.mContext = null;
        // Must run before the flag is cleared, because setSccScreenShareHandler returns 6 and
        // releases nothing once mbCreateEngine is false. That call also requires the main thread.
        setSccScreenShareHandler(null);
        this.mbCreateEngine = false;
        return 0;
    }

    /**
     * For each holder with a view, undoes what adding and subscribing set up. The list is emptied
     * only after the loop, since removing during the for-each would throw
     * ConcurrentModificationException.
     */
    private void clearData() {
        for (CanvasHolder canvasHolder : this.mCanvasList) {
            if (canvasHolder.renderView != null) {
                this.bridge.unsubscribeScreenShare(canvasHolder.uid);
                canvasHolder.renderView.stopPlay();
                this.bridge.removeCanvas(canvasHolder.renderView.getRender());
                canvasHolder.container.removeView(canvasHolder.renderView);
            }
        }
        this.mCanvasList.clear();
    }

    @Override
    public final int setSccScreenShareHandler(ISccScreenShareEvHandler eventHandler) {
        MainThreadGuard.checkMainThread();
        if (!this.mbCreateEngine) {
            return 6;
        }
        // Null destroys the JNI wrapper and passes null on to the bridge. A non-null handler is
        // wrapped anew; any held wrapper is destroyed first.
        if (eventHandler == null) {
            ISccScreenShareEvHandlerJNI iSccScreenShareEvHandlerJNI = this.handlerJni;
            if (iSccScreenShareEvHandlerJNI != null) {
                ((SccScreenShareEvHandlerJNIImpl) iSccScreenShareEvHandlerJNI).destroyRes();
            }
            this.handlerJni = null;
        } else {
            if (this.handlerJni != null) {
                ((SccScreenShareEvHandlerJNIImpl) this.handlerJni).destroyRes();
            }
            this.handlerJni = new SccScreenShareEvHandlerJNIImpl(eventHandler);
        }
        this.bridge.setSccScreenShareHandler(this.handlerJni);
        return 0;
    }

    @Override
    public final int addOrUpdateCanvas(ViewGroup container, int uid, int renderMode, String cacheKey) {
        MainThreadGuard.checkMainThread();
        if (!this.mbCreateEngine) {
            return 6;
        }
        CanvasHolder canvasHolder = null;
        Iterator<CanvasHolder> it = this.mCanvasList.iterator();
        // Matches on the same container object by reference, not by equals.
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            CanvasHolder next = it.next();
            if (next.container == container) {
                canvasHolder = next;
                break;
            }
        }
        if (canvasHolder == null) {
            CanvasHolder canvasHolder2 = new CanvasHolder(this, (byte) 0);
            canvasHolder2.renderView = new SccVideoRenderView(this.mContext);
            canvasHolder2.uid = uid;
            canvasHolder2.renderView.setUid(uid);
            canvasHolder2.renderView.setRenderMode(renderMode);
            canvasHolder2.renderView.startPlay(true);
            canvasHolder2.renderView.setVideoPlayerSurfaceViewListener(new RenderSurfaceListener(this));
            canvasHolder2.renderView.setVideoPlayListener(new RenderPlayListener(this));
            canvasHolder2.container = container;
            this.mCanvasList.add(canvasHolder2);
            // -1 is ViewGroup.LayoutParams.MATCH_PARENT for both width and height, so the view
            // fills the container.
            container.addView(canvasHolder2.renderView, -1, -1);
            return 0;
        }
        return 600;
    }

    @Override
    public final int removeCanvas(ViewGroup container) {
        MainThreadGuard.checkMainThread();
        if (!this.mbCreateEngine) {
            return 6;
        }
        for (CanvasHolder canvasHolder : this.mCanvasList) {
            if (canvasHolder.container == container) {
                canvasHolder.renderView.setUid(0);
                canvasHolder.renderView.setInputRenderData(false);
                canvasHolder.renderView.stopPlay();
                canvasHolder.renderView.setVideoPlayerSurfaceViewListener(null);
                canvasHolder.renderView.setVideoPlayListener(null);
                if (canvasHolder.renderView != null) {
                    container.removeView(canvasHolder.renderView);
                }
                this.mCanvasList.remove(canvasHolder);
                // Returning right after the removal ends the for-each, which would otherwise throw
                // ConcurrentModificationException on its next step.
                return 0;
            }
        }
        return 500;
    }

    @Override
    public final int subscribeScreenShare(int audioPlusId, boolean isMainStream) {
        MainThreadGuard.checkMainThread();
        if (!this.mbCreateEngine) {
            return 6;
        }
        CanvasHolder canvasHolder = null;
        Iterator<CanvasHolder> it = this.mCanvasList.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            CanvasHolder next = it.next();
            if (next.uid == audioPlusId) {
                canvasHolder = next;
                break;
            }
        }
        if (canvasHolder == null) {
            return 600;
        }
        canvasHolder.renderView.setInputRenderData(true);
        canvasHolder.renderView.setMainStream(isMainStream);
        return this.bridge.subscribeScreenShare(audioPlusId, isMainStream);
    }

    @Override
    public final int unsubscribeScreenShare(int audioPlusId) {
        MainThreadGuard.checkMainThread();
        if (!this.mbCreateEngine) {
            return 6;
        }
        CanvasHolder canvasHolder = null;
        Iterator<CanvasHolder> it = this.mCanvasList.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            CanvasHolder next = it.next();
            if (next.uid == audioPlusId) {
                canvasHolder = next;
                break;
            }
        }
        if (canvasHolder == null) {
            return 600;
        }
        canvasHolder.renderView.setInputRenderData(false);
        canvasHolder.renderView.setMainStream(false);
        return this.bridge.unsubscribeScreenShare(audioPlusId);
    }
}
