package tb.sccengine.scc;

import android.view.ViewGroup;

import tb.sccengine.scc.core.render.SccVideoRenderView;

// Ties a container view to the render view placed in it and the uid it shows.
final class CanvasHolder {
    ViewGroup container;
    SccVideoRenderView renderView;
    int uid;

    final SccScreenShareKitImpl kit;

    private CanvasHolder(SccScreenShareKitImpl sccScreenShareKitImpl) {
        this.kit = sccScreenShareKitImpl;
    }

    /**
     * The byte argument is ignored; this only forwards to the private constructor.
     */
    CanvasHolder(SccScreenShareKitImpl sccScreenShareKitImpl, byte b) {
        this(sccScreenShareKitImpl);
    }
}
