/*
 * Public-field holder for local audio byte, packet and loss counters and capture level.
 */
package tb.sccengine.scc.mediastats;

/**
 * 音频发送统计
 */
public class SccEngineAudioSendStats {
    public int uid;
    public long bytesSent;
    public long packetsSent;
    public long packetsLost;
    /** 采集音量 */
    public float inputLevel;
}
