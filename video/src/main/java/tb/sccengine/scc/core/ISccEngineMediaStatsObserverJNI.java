/*
 * Native-side sink for media statistics: each method takes one snapshot object from the mediastats
 * package, covering local video and audio sending, remote video and audio receiving, the local
 * send bandwidth estimate, and system resources.
 */
package tb.sccengine.scc.core;

import tb.sccengine.scc.mediastats.SccEngineAudioRecvStats;
import tb.sccengine.scc.mediastats.SccEngineAudioSendStats;
import tb.sccengine.scc.mediastats.SccEngineSystemStats;
import tb.sccengine.scc.mediastats.SccEngineVideoRecvStats;
import tb.sccengine.scc.mediastats.SccEngineVideoSendBweStats;
import tb.sccengine.scc.mediastats.SccEngineVideoSendStats;

/**
 * 媒体统计回调接口，仅供JNI回调使用
 */
public interface ISccEngineMediaStatsObserverJNI
{
	void onVideoSendStats(SccEngineVideoSendStats videoSendStats);

	void onVideoRecvStats(SccEngineVideoRecvStats videoRecvStats);

	void onAudioSendStats(SccEngineAudioSendStats audioSendStats);

	void onAudioRecvStats(SccEngineAudioRecvStats audioRecvStats);

	void onVideoSendBweStats(SccEngineVideoSendBweStats videoSendBweStats);

	void onSystemStats(SccEngineSystemStats systemStats);
}
