package tb.sccengine.scc;

import tb.sccengine.scc.mediastats.SccEngineAudioRecvStats;
import tb.sccengine.scc.mediastats.SccEngineAudioSendStats;
import tb.sccengine.scc.mediastats.SccEngineSystemStats;
import tb.sccengine.scc.mediastats.SccEngineVideoRecvStats;
import tb.sccengine.scc.mediastats.SccEngineVideoSendBweStats;
import tb.sccengine.scc.mediastats.SccEngineVideoSendStats;

/**
 * 
 * <p>
 * 流的统计数据回调类。
 * </p>
 * 各种 kit 类的流的统计数据都使用这个类回调。
 * </p>
 * 收到的统计数据信息指示包括视频接收统计、视频发送统计、音频统计、系统统计等信息的实时反馈。
 * 
 */
public abstract class ISccEngineMediaStatsObserver {

    /**
     * 
     * 本地视频发送码率统计。
     * @param propStats 发送码率相关统计
     */
    public void onVideoSendBweStats(SccEngineVideoSendBweStats propStats) {

    }

    /**
     *视频发送统计回调
     *
     * <p>
     * 此回调函数定时统计本地发送数据包、码率等相关信息。
     * </p>
     *
     * @param propStats 视频发送相关统计。
     */
    public void onVideoSendStats(SccEngineVideoSendStats propStats){

    }

    /**
     * 音频发送统计回调
     * <p>
     * 此回调函数定时统计本地发送数据包、码率等相关信息。
     * </p>
     *
     * @param propStats 音频发送相关统计。
     */
    public void onAudioSendStats(SccEngineAudioSendStats propStats){

    }

    /**
     * 视频接收统计回调
     *
     * <p>
     * 此回调函数定时统计本地接收数据包、码率等相关信息。
     * </p>
     *
     * @param propStats 视频接收相关统计。
     */
    public void onVideoRecvStats(SccEngineVideoRecvStats propStats){

    }

    /**
     * 音频接收统计回调
     *
     * <p>
     * 此回调函数定时统计本地接收数据包、码率等相关信息。
     * </p>
     *
     * @param propStats 音频接收相关统计.
     */
    public void onAudioRecvStats(SccEngineAudioRecvStats propStats){

    }

    /**
     * 系统的统计回调。
     * 
     * <p>
     * 此回调函数定时统计系统的CPU，内存等资源利用信息。
     * </p>
     * @param propStats SccEngineSystemStats：系统资源利用统计。
     */
    public void onSystemStats(SccEngineSystemStats propStats){

    }
}
