/*
 * Ties screen-share subscription to a render view's surface lifetime. The uid is subscribed with
 * the bridge when the surface is created and unsubscribed when it is destroyed, but only while the
 * view's inputRenderData flag is set.
 */
package tb.sccengine.scc;

import tb.sccengine.scc.core.render.SccVideoRenderView;

final class RenderSurfaceListener implements SccVideoRenderView.IVideoRenderSurfaceViewListener {
    final SccScreenShareKitImpl kit;

    RenderSurfaceListener(SccScreenShareKitImpl sccScreenShareKitImpl) {
        this.kit = sccScreenShareKitImpl;
    }

    @Override
    public final void IVideoPlayerSurfaceViewListener_OnSurfaceViewCreated(SccVideoRenderView.MtgRenderInfo mtgRenderInfo) {
        if (mtgRenderInfo.inputRenderData) {
            this.kit.bridge.subscribeScreenShare(mtgRenderInfo.uid, mtgRenderInfo.mainStream);
        }
    }

    @Override
    public final void IVideoPlayerSurfaceViewListener_OnSurfaceViewDestroyed(SccVideoRenderView.MtgRenderInfo mtgRenderInfo) {
        if (mtgRenderInfo.inputRenderData) {
            this.kit.bridge.unsubscribeScreenShare(mtgRenderInfo.uid);
        }
    }
}
