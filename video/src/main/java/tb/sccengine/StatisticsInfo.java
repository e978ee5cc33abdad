package tb.sccengine;

/**
 * Holds one user's received video and audio statistics together with their uid.
 */
public class StatisticsInfo {
    public int uid;
    public RoomActivity.SccEngineVideoRecvStatsEx      recvVideoStats     = null;
    public RoomActivity.SccEngineAudioRecvStatsEx      recvAudioStats     = null;
}
