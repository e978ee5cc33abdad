package tb.sccengine.scc.core;

/**
 * 引擎回调接口，仅供JNI回调使用
 **/
public interface ISccEngineEvHandlerJNI
{
	/**
	 * 加入房间回调
	 * 
	 * @param uid
	 *            为本地用户ID
	 * @param error
	 *            为错误码
	 * @param midList
	 *            房间中的远端视频房间号
	 */
	void onJoinRoom(long midList, int uid, int error);

	/**
	 * 离开房间回调
	 * 
	 * @param result
	 *            结果码
	 */
	void onLeaveRoom(int result);

	/**
	 * 房间就绪回调
	 */
	void onRoomReady();

	/**
	 * 用户加入房间回调
	 * 
	 * @param uid
	 *            加入房间用户userId
	 */
	void onUserJoin(int uid, String videoStuard, String audioStuard);
	/**
	 * Takes the same uid and two strings as onUserJoin. The implementation names them display and
	 * customName and passes them on unchanged. Like every callback here except onMessage, it
	 * reaches the app handler on the main thread: directly when already there, otherwise by
	 * posting to the main looper.
	 */
	void onUserInfo(int uid, String videoStuard, String audioStuard);

	/**
	 * 用户离开房间回调
	 * 
	 * @param uid
	 *            加入房间用户userId
	 */
	void onUserLeave(int uid, int reason);

	/**
	 * 远端用户音频开始
	 * 
	 * @param uid
	 *            远端用户userId
	 */
	void onUserAudioStart(int uid);

	/**
	 * 远端用户音频停止
	 * 
	 * @param uid
	 *            远端用户userId
	 */
	void onUserAudioStop(int uid);

	/**
	 * 远端用户视频开始
	 * 
	 * @param uid
	 *            远端用户userId
	 * @param videoSlot
	 *            远端用户视频sub_pt
	 */
	void onUserVideoStart(int uid, String videoSlot);

	/**
	 * 远端用户视频结束
	 * 
	 * @param uid
	 *            远端用户userId
	 * @param videoSlot
	 *            远端用户视频sub_pt
	 */
	void onUserVideoStop(int uid, String videoSlot);

	/**
	 * 本地录音音量回调
	 * 
	 * @param volume
	 *            音量大小
	 */
	void onRecordVolumeIndication(int volume);

	/**
	 * 本地播放音量回调
	 * 
	 * @param volume
	 *            音量大小
	 */
	void onPlaybackVolumeIndication(int volume);

	/**
	 * 音频分析音量回调
	 * 
	 * @param uid
	 *            远端用户id
	 * @param volume
	 *            音量大小
	 */
	void onUserAudioVolumeIndication(int uid, int volume);

	/**
	 * 消息回调
	 * @param srcUserId 发送消息的UserId
	 * @param message 消息内容
	 * @param type 消息类型
	 */
	void onMessage(int srcUserId, byte message[], int type);

	/**
	 * 断开连接
	 * @param code 错误码
	 */
	void onDisconnect(int code);
}
