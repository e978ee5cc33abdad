/*
 * Public-field holder for sent video, keyed by uid and sourceID: traffic counters, frame size and
 * rate.
 */
package tb.sccengine.scc.mediastats;

/**
 * 视频发送统计
 */
public class SccEngineVideoSendStats {
    public int uid;
    public String sourceID;
    public long bytesSent;
    public long packetsSent;
    public long packetsLost;
    public int width;
    public int height;
    public int framerate;
    public long plisReceived;
}
