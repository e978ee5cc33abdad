package tb.sccengine.scc;

/**
 * <p>
 * 引擎会话状态回调接口类。SDK 通过会话状态回调向上层应用程序通知房间内各类会话状态的实时事件，由一系列回调函数 组成。通过 <code>SccEngine.setEngineHandler</code> 函数可设置监听，收到会话状态实时事件会在 这些回调函数中上报给上层应用程序。
 */
public abstract class ISccEngineEvHandler {

    /**
     * 房间准备完毕回调
     * 
     */
    public void onRoomReady() {

    }

    /**
     * 回调加入房间结果
     * 
     * @param roomId
     * @param uid
     * @param result
     */
    public void onJoinRoom(long roomId, int uid, int result) {

    }

    /**
     * 会话状态回调。
     * 
     */
    public void onDisconnect(int reason) {

    }

    /**
     * 离开房间回调。
     * 
     * @param result
     */
    public void onLeaveRoom(int result) {

    }

    /**
     * 
     * <p>
     * 用户加入房间回调。
     * </p>
     * 当出现同一房间中的其他用户加入时，会收到此回调。
     * 
     * @param uid
     *            远方用户ID
     * @param displayName
     *            用户名称
     * @param participantId
     */
    public void onUserJoin(int uid, String displayName, String participantId) {

    }

    /**
     * 用户更新信息
     * 
     * @param uid
     * @param displayName
     * @param participantId
     */
    public void onUserInfo(int uid, String displayName, String participantId) {

    }

    /**
     * 用户离开房间事件。
     * 
     * 当同一房间中的其他用户离开时，会收到此回调。
     * 
     * @param uid
     *            远方用户ID
     * @param reason
     *            原因，在用户网络中断，或主动离开时触发    0 --- 远方用户主动离开
     *            1 --- 用户掉线
     *            2 --- 用户重新加入请求不成功，被服务器踢出房间
     */
    public void onUserLeave(int uid, int reason) {
    }

    /**
     * 收到远方用户开启视频回调。
     * 
     * @param uid
     *            远方用户ID
     * @param streamId
     *            远方用户流ID
     */
    public void onUserVideoStart(int uid, String streamId) {
    }

    /**
     * 远方用户停止视频时回调。
     * 
     * @param uid
     *            远方用户ID
     * @param streamId
     *            远方用户流ID
     */
    public void onUserVideoStop(int uid, String streamId) {
    }

    /**
     * 收到远方用户开启音频回调。
     * 
     * @param uid
     *            远方用户ID
     */
    public void onUserAudioStart(int uid) {
    }

    /**
     * 远方用户停止音频时回调。
     * 
     * @param uid
     *            远方用户ID
     */
    public void onUserAudioStop(int uid) {
    }

    /**
     * 回调上麦音量大小
     * 
     * @param volume
     */
    public void onRecordVolumeIndication(int volume) {

    }

    /**
     * 回调远端用户的音量大小
     * 
     * @param uid
     * @param volume
     */
    public void onUserAudioVolumeIndication(int uid, int volume) {

    }

    /**
     * 
     * 回调播放音频文件的音量大小
     * 
     * @param volume
     */
    public void onPlaybackVolumeIndication(int volume) {

    }

    /**
     * 回调收到的数据
     * 
     * @param uid
     * @param data
     * @param dataLen
     */
    public void onMessage(int uid, byte[] data, int dataLen) {

    }
}
