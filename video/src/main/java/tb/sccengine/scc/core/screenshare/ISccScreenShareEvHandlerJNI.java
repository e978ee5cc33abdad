/*
 * Same two callbacks and parameters as the app-facing ISccScreenShareEvHandler.
 */
package tb.sccengine.scc.core.screenshare;

/**
 * 屏幕共享回调接口，仅供JNI回调使用
 */
public interface ISccScreenShareEvHandlerJNI
{
    void onScreenShareStart(int uid, String sourceId, long errCode);

    void onScreenShareStop(int uid);
}
