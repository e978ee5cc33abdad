package tb.sccengine.scc;

/**
 * 屏幕共享事件回调，在主线程上调用。
 */
public interface ISccScreenShareEvHandler {

    /**
     * 远方用户开始共享屏幕
     *
     * @param uid      远方用户ID
     * @param sourceId 共享流ID
     * @param errCode  0 为成功
     */
    void onScreenShareStart(int uid, String sourceId, long errCode);

    /**
     * 远方用户停止共享屏幕
     */
    void onScreenShareStop(int uid);
}
