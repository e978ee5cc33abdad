/*
 * Public-field holder for one remote stream, keyed by uid and sourceID: traffic counters, frame
 * size and rate.
 */
package tb.sccengine.scc.mediastats;

/**
 * 视频接收统计，每个远方流一份
 */
public class SccEngineVideoRecvStats {
    public int uid;
    public String sourceID;
    public long bytesReceived;
    public long packetsReceived;
    public long packetsLost;
    public int width;
    public int height;
    public int framerate;
    public long plisSent;
}
