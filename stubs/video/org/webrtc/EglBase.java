/*
 * Stand-in for org.webrtc.EglBase (WebRTC's Android library, not served here): the shared EGL
 * context that SccEngine hands to every renderer. It holds no real EGL state.
 */
package org.webrtc;

public class EglBase {

    /** The context object renderers share. */
    public interface Context {
    }

    private final Context mContext = new Context() {
    };

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return mContext;
    }

    public void release() {
    }
}
