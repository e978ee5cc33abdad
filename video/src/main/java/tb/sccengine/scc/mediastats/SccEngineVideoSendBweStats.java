package tb.sccengine.scc.mediastats;

/**
 * 本地视频发送码率估计（应用未读取其中字段）
 */
public class SccEngineVideoSendBweStats {
}
