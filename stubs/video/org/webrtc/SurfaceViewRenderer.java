/*
 * Stand-in for org.webrtc.SurfaceViewRenderer (WebRTC's Android library, not served here): a plain
 * SurfaceView that keeps the settings SccEngine gives it (EGL context, scaling, mirror). No frames
 * are decoded here, so it shows an empty surface.
 */
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView {

    private EglBase.Context mEglContext;
    private RendererCommon.ScalingType mScalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
    private boolean mMirror;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        mEglContext = sharedContext;
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        mScalingType = scalingType;
    }

    public void setMirror(boolean mirror) {
        mMirror = mirror;
    }

    public void release() {
        mEglContext = null;
    }
}
