/*
 * Stand-in for org.webrtc.RendererCommon (WebRTC's Android library, not served here): the scaling
 * types and the renderer event interface that SurfaceViewRenderer takes.
 */
package org.webrtc;

public class RendererCommon {

    public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }

    public interface RendererEvents {
    }
}
