/*
 * Keeps a render view's render handle in step with its drawing surface. Each callback gets the
 * view's MtgRenderInfo, whose render field holds the handle. The handle is created from the
 * surface and registered with the bridge under the view's uid and render mode, replaced when the
 * surface changes, and unregistered when play stops.
 */
package tb.sccengine.scc;

import android.util.Log;
import android.view.Surface;

import tb.sccengine.scc.core.render.SccVideoRenderView;

final class RenderPlayListener implements SccVideoRenderView.IVideoRenderPlayListener {
    final SccScreenShareKitImpl kit;

    RenderPlayListener(SccScreenShareKitImpl sccScreenShareKitImpl) {
        this.kit = sccScreenShareKitImpl;
    }

    @Override
    public final void IVideoPlayListener_OnMediaStartPlayVideo(final Surface surface, SccVideoRenderView.MtgRenderInfo mtgRenderInfo) {
        Log.d("surface", "pANativeWindow--------11surface" + surface);
        // The handle is stored back into the shared info so that the update and stop callbacks
        // later remove this same canvas.
        mtgRenderInfo.render = this.kit.bridge.createRender(surface);
        this.kit.bridge.addOrUpdateCanvas(mtgRenderInfo.render, mtgRenderInfo.uid, mtgRenderInfo.renderMode, "");
    }

    @Override
    public final void IVideoPlayListener_OnMediaUpdateRenderWindow(final Surface surface, SccVideoRenderView.MtgRenderInfo mtgRenderInfo) {
        Log.d("surface", "pANativeWindow--------12surface" + surface);
        this.kit.bridge.removeCanvas(mtgRenderInfo.render);
        // Zeroed before createRender runs, so if that call throws, the info holds no handle that
        // was already removed.
        mtgRenderInfo.render = 0L;
        mtgRenderInfo.render = this.kit.bridge.createRender(surface);
        this.kit.bridge.addOrUpdateCanvas(mtgRenderInfo.render, mtgRenderInfo.uid, mtgRenderInfo.renderMode, "");
    }

    @Override
    public final void IVideoPlayListener_OnMediaStopPlayVideo(final Surface surface, SccVideoRenderView.MtgRenderInfo mtgRenderInfo) {
        Log.d("surface", "pANativeWindow--------13surface" + surface);
        this.kit.bridge.removeCanvas(mtgRenderInfo.render);
        mtgRenderInfo.render = 0L;
    }
}
