/*
 * Stand-in for tb.sccengine.scc.bridge.SccSvrRecordBridge, the JNI bridge of the native engine's
 * server-recording part (no recording server here). It keeps the recording state and the last
 * layout JSON in Java and answers start/pause/resume/stop through the app's
 * ISccSvrRecordEvHandlerJNI on the main looper; a call in the wrong state returns 3 and raises
 * nothing.
 */
package tb.sccengine.scc.bridge;

import android.os.Handler;
import android.os.Looper;

import tb.sccengine.scc.core.svrrecord.ISccSvrRecordEvHandlerJNI;

public class SccSvrRecordBridge {

    private static final int STOPPED = 0, RECORDING = 1, PAUSED = 2;

    private static SccSvrRecordBridge sLast;

    private final Handler mMain = new Handler(Looper.getMainLooper());
    private ISccSvrRecordEvHandlerJNI mHandler;
    private int mState = STOPPED;
    private String mLayout;
    private int mLayoutCount;

    public SccSvrRecordBridge() {
        sLast = this;
    }

    public static SccSvrRecordBridge last() {
        return sLast;
    }

    public int setSccSvrRecordHandler(ISccSvrRecordEvHandlerJNI handler) {
        mHandler = handler;
        return 0;
    }

    public int start(String server, int channel) {
        if (mState != STOPPED) return 3;
        mState = RECORDING;
        _post(h -> h.onSvrRecordStart());
        return 0;
    }

    public int pause() {
        if (mState != RECORDING) return 3;
        mState = PAUSED;
        _post(h -> h.onSvrRecordPause());
        return 0;
    }

    public int resume() {
        if (mState != PAUSED) return 3;
        mState = RECORDING;
        _post(h -> h.onSvrRecordResume());
        return 0;
    }

    public int stop() {
        if (mState == STOPPED) return 3;
        mState = STOPPED;
        _post(h -> h.onSvrRecordStop());
        return 0;
    }

    public int setLayout(String layout) {
        if (layout == null || layout.isEmpty()) return 3;
        mLayout = layout;
        mLayoutCount++;
        return 0;
    }

    public boolean isRecording() {
        return mState == RECORDING;
    }

    /** The last layout JSON received, and how many were received. */
    public String layout() {
        return mLayout;
    }

    public int layoutCount() {
        return mLayoutCount;
    }

    private interface Event {
        void deliver(ISccSvrRecordEvHandlerJNI handler);
    }

    private void _post(final Event event) {
        mMain.post(() -> {
            if (mHandler != null) event.deliver(mHandler);
        });
    }
}
