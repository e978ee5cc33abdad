/*
 * Public-field holder: byte, packet and loss counters, playback level and decode-path frame counts
 * for one remote user.
 */
package tb.sccengine.scc.mediastats;

/**
 * 音频接收统计，每个远方用户一份
 */
public class SccEngineAudioRecvStats {
    public int uid;
    public long bytesReceived;
    public long packetsReceived;
    public long packetsLost;
    /** 播放音量 */
    public float outputLevel;
    /** 正常解码、丢包补偿、补偿加舒适噪声的帧数 */
    public long decodingNormal;
    public long decodingPLC;
    public long decodingPLCCNG;
}
