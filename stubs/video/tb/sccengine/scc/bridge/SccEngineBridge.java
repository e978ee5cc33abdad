/*
 * Stand-in for tb.sccengine.scc.bridge.SccEngineBridge, the JNI bridge to the native SccEngine
 * video engine (its .so is not available here). It keeps the room in Java and answers through the
 * app's own ISccEngineEvHandlerJNI / ISccEngineMediaStatsObserverJNI, posting to the main looper as
 * the native thread's callbacks would arrive:
 *  - joinRoom answers onJoinRoom (error 3 for an empty room id, 4 when no server URI was set by
 *    setOption(0, ..)) and, on success, onRoomReady; the server hands out uids from 100 upward;
 *  - leaveRoom answers onLeaveRoom(0) when in a room;
 *  - every second while in a room, stats for what is started (startVideo/startAudio) and
 *    subscribed (subscribeVideo/subscribeAudio), sized by the video profile (1 = 320x240,
 *    2 = 640x480, 3 = 1280x720);
 *  - there is no media server, so remote users come only from the remote* methods below, which a
 *    test (or a try-out) calls to raise onUserJoin, onUserVideoStart and the like.
 */
package tb.sccengine.scc.bridge;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.webrtc.SurfaceViewRenderer;

import tb.sccengine.scc.core.ISccEngineEvHandlerJNI;
import tb.sccengine.scc.core.ISccEngineMediaStatsObserverJNI;
import tb.sccengine.scc.macros.SccMacros;
import tb.sccengine.scc.mediastats.SccEngineAudioRecvStats;
import tb.sccengine.scc.mediastats.SccEngineAudioSendStats;
import tb.sccengine.scc.mediastats.SccEngineVideoRecvStats;
import tb.sccengine.scc.mediastats.SccEngineVideoSendStats;

public class SccEngineBridge {

    private static final int[][] SIZES = {{0, 0}, {320, 240}, {640, 480}, {1280, 720}};
    private static final int[] VIDEO_BYTES_PER_SECOND = {0, 300000 / 8, 800000 / 8, 1500000 / 8};
    private static final int AUDIO_BYTES_PER_SECOND = 32000 / 8;

    private static SccEngineBridge sLast;
    private static int sNextUid = 100;

    private final Handler mMain = new Handler(Looper.getMainLooper());
    private final Map<Integer, Object> mOptions = new HashMap<>();
    private ISccEngineEvHandlerJNI mEvHandler;
    private ISccEngineMediaStatsObserverJNI mStatsObserver;
    private boolean mCreated;
    private String mRoomId;
    private boolean mJoined;
    private int mSelfUid;
    private String mDisplayName;
    private int mVideoProfile;          // 0: local video stopped
    private int mPreviewProfile;
    private boolean mAudioStarted;
    private int mCamera;
    private final Map<Integer, String> mUsers = new LinkedHashMap<>();
    private final Map<Integer, String> mUserVideo = new LinkedHashMap<>();
    private final Set<Integer> mUserAudio = new LinkedHashSet<>();
    private final Map<Integer, Integer> mVideoSubs = new LinkedHashMap<>();
    private final Set<Integer> mAudioSubs = new LinkedHashSet<>();
    private final Map<String, Long> mBytes = new HashMap<>();
    private final Map<Long, Integer> mRenders = new HashMap<>(); // handle -> uid (-1 unbound)
    private long mNextRender = 1;

    private final Runnable mStatsTick = new Runnable() {
        @Override
        public void run() {
            _reportStats();
            mMain.postDelayed(this, 1000);
        }
    };

    public SccEngineBridge() {
        sLast = this;
    }

    /** The bridge the engine made last (the engine is a process-wide singleton). */
    public static SccEngineBridge last() {
        return sLast;
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    public int create(Context context, String extra) {
        mCreated = true;
        return 0;
    }

    public int destroy() {
        _leave();
        mRenders.clear();
        mOptions.clear();
        mEvHandler = null;
        mStatsObserver = null;
        mCreated = false;
        return 0;
    }

    public String getVersion() {
        return "1.0.0";
    }

    public int setLogLevel(int level) {
        return level < 0 || level > 4 ? 3 : 0;
    }

    public int setOption(int option, Object value) {
        mOptions.put(option, value);
        return 0;
    }

    public int setEngineHandler(ISccEngineEvHandlerJNI handler) {
        mEvHandler = handler;
        return 0;
    }

    public int setStatsObserver(ISccEngineMediaStatsObserverJNI observer) {
        mStatsObserver = observer;
        return 0;
    }

    public int joinRoom(String roomId, String displayName, int role, String token, String extra) {
        if (!mCreated) return 6;
        if (mJoined) return 8;
        Object uri = mOptions.get(0);
        final int error = roomId == null || roomId.isEmpty() ? 3
                : (uri == null || uri.toString().isEmpty() ? 4 : 0);
        if (error != 0) {
            _post(h -> h.onJoinRoom(0, 0, error));
            return 0;
        }
        mRoomId = roomId;
        mDisplayName = displayName;
        mJoined = true;
        mSelfUid = sNextUid++;
        final int uid = mSelfUid;
        final long number = roomId.matches("\\d{1,18}") ? Long.parseLong(roomId) : 0;
        _post(h -> h.onJoinRoom(number, uid, 0));
        _post(h -> h.onRoomReady());
        mMain.postDelayed(mStatsTick, 1000);
        return 0;
    }

    public int rejoinRoom() {
        if (mRoomId == null) return 3;
        _leave();
        return joinRoom(mRoomId, mDisplayName, 0, "", null);
    }

    public int leaveRoom() {
        if (!mJoined) return 3;
        _leave();
        _post(h -> h.onLeaveRoom(0));
        return 0;
    }

    public int modifyDisplayName(String displayName) {
        if (!mJoined) return 3;
        mDisplayName = displayName;
        return 0;
    }

    public int sendExtendedUserData(String data) {
        return mJoined ? 0 : 3;
    }

    public int sendMessage(int uid, byte[] data, int length) {
        return mJoined && (uid == 0 || mUsers.containsKey(uid)) ? 0 : 3;
    }

    public int videodevicesCount() {
        return 2;
    }

    public boolean switchVideoDevice() {
        mCamera = 1 - mCamera;
        return true;
    }

    public int startVideo(int profile) {
        if (profile < 1 || profile > 3) return 3;
        mVideoProfile = profile;
        return 0;
    }

    public int stopVideo() {
        mVideoProfile = 0;
        return 0;
    }

    public int startPreview(int profile) {
        if (profile < 1 || profile > 3) return 3;
        mPreviewProfile = profile;
        return 0;
    }

    public int stopPreview() {
        mPreviewProfile = 0;
        return 0;
    }

    public int startAudio() {
        mAudioStarted = true;
        return 0;
    }

    public int stopAudio() {
        mAudioStarted = false;
        return 0;
    }

    public long createRender(SurfaceViewRenderer renderer) {
        long handle = mNextRender++;
        mRenders.put(handle, -1);
        return handle;
    }

    public int destroyRender(long handle) {
        return mRenders.remove(handle) == null ? 3 : 0;
    }

    public int addOrUpdatePreviewCanvas(long handle, int showMode, String key) {
        return _bind(handle, mSelfUid);
    }

    public int removePreviewCanvas(long handle) {
        return _bind(handle, -1);
    }

    public int addOrUpdateVideoCanvas(long handle, int uid, int showMode, String key, String streamId) {
        return _bind(handle, uid);
    }

    public int removeVideoCanvas(long handle) {
        return _bind(handle, -1);
    }

    public int subscribeVideo(int uid, int profile, String streamId) {
        if (!mJoined || streamId == null || !streamId.equals(mUserVideo.get(uid))) return 3;
        if (profile < 1 || profile > 3) return 3;
        mVideoSubs.put(uid, profile);
        return 0;
    }

    public int unsubscribeVideo(int uid, String streamId) {
        return mVideoSubs.remove(uid) == null ? 3 : 0;
    }

    public int subscribeAudio(int uid) {
        if (!mJoined || !mUserAudio.contains(uid)) return 3;
        mAudioSubs.add(uid);
        return 0;
    }

    public int unsubscribeAudio(int uid) {
        return mAudioSubs.remove(uid) ? 0 : 3;
    }

    // ---- state a test reads, and the remote side a test drives ----

    public int selfUid() {
        return mSelfUid;
    }

    /** Local video profile, 0 while stopped. */
    public int videoProfile() {
        return mVideoProfile;
    }

    public boolean isAudioStarted() {
        return mAudioStarted;
    }

    public int camera() {
        return mCamera;
    }

    /** Profile this client receives the user's video at, 0 when not subscribed. */
    public int videoSubscription(int uid) {
        Integer profile = mVideoSubs.get(uid);
        return profile == null ? 0 : profile;
    }

    public boolean isAudioSubscribed(int uid) {
        return mAudioSubs.contains(uid);
    }

    public void remoteJoin(final int uid, final String displayName) {
        _checkJoined();
        mUsers.put(uid, displayName);
        _post(h -> h.onUserJoin(uid, displayName, "user" + uid));
    }

    public void remoteLeave(final int uid, final int reason) {
        _checkJoined();
        mUsers.remove(uid);
        mUserVideo.remove(uid);
        mUserAudio.remove(uid);
        mVideoSubs.remove(uid);
        mAudioSubs.remove(uid);
        _post(h -> h.onUserLeave(uid, reason));
    }

    public void remoteVideoStart(final int uid, final String streamId) {
        _checkUser(uid);
        mUserVideo.put(uid, streamId);
        _post(h -> h.onUserVideoStart(uid, streamId));
    }

    public void remoteVideoStop(final int uid) {
        _checkUser(uid);
        final String streamId = mUserVideo.remove(uid);
        mVideoSubs.remove(uid);
        _post(h -> h.onUserVideoStop(uid, streamId));
    }

    public void remoteAudioStart(final int uid) {
        _checkUser(uid);
        mUserAudio.add(uid);
        _post(h -> h.onUserAudioStart(uid));
    }

    public void remoteAudioStop(final int uid) {
        _checkUser(uid);
        mUserAudio.remove(uid);
        mAudioSubs.remove(uid);
        _post(h -> h.onUserAudioStop(uid));
    }

    /** The connection to the room server drops. */
    public void disconnect(final int code) {
        _checkJoined();
        _leave();
        _post(h -> h.onDisconnect(code));
    }

    // ---- inside ----

    private interface Event {
        void deliver(ISccEngineEvHandlerJNI handler);
    }

    /** Delivered later on the main looper to the handler set at that time, if any. */
    private void _post(final Event event) {
        mMain.post(() -> {
            if (mEvHandler != null) {
                event.deliver(mEvHandler);
            }
        });
    }

    private void _leave() {
        mMain.removeCallbacks(mStatsTick);
        mJoined = false;
        mSelfUid = 0;
        mVideoProfile = 0;
        mAudioStarted = false;
        mUsers.clear();
        mUserVideo.clear();
        mUserAudio.clear();
        mVideoSubs.clear();
        mAudioSubs.clear();
        mBytes.clear();
    }

    private int _bind(long handle, int uid) {
        if (!mRenders.containsKey(handle)) return 3;
        mRenders.put(handle, uid);
        return 0;
    }

    private void _checkJoined() {
        if (!mJoined) throw new IllegalStateException("not in a room");
    }

    private void _checkUser(int uid) {
        _checkJoined();
        if (!mUsers.containsKey(uid)) throw new IllegalStateException("no user " + uid);
    }

    private long _count(String key, int bytesPerSecond) {
        long bytes = (mBytes.containsKey(key) ? mBytes.get(key) : 0) + bytesPerSecond;
        mBytes.put(key, bytes);
        return bytes;
    }

    private void _reportStats() {
        ISccEngineMediaStatsObserverJNI observer = mStatsObserver;
        if (observer == null) return;
        if (mVideoProfile > 0) {
            SccEngineVideoSendStats s = new SccEngineVideoSendStats();
            s.uid = mSelfUid;
            s.sourceID = SccMacros.kDefaultVideoSource;
            s.bytesSent = _count("vs", VIDEO_BYTES_PER_SECOND[mVideoProfile]);
            s.packetsSent = s.bytesSent / 1200;
            s.width = SIZES[mVideoProfile][0];
            s.height = SIZES[mVideoProfile][1];
            s.framerate = 15;
            observer.onVideoSendStats(s);
        }
        if (mAudioStarted) {
            SccEngineAudioSendStats s = new SccEngineAudioSendStats();
            s.uid = mSelfUid;
            s.bytesSent = _count("as", AUDIO_BYTES_PER_SECOND);
            s.packetsSent = s.bytesSent / 80;
            s.inputLevel = 1000;
            observer.onAudioSendStats(s);
        }
        for (Map.Entry<Integer, Integer> sub : mVideoSubs.entrySet()) {
            SccEngineVideoRecvStats s = new SccEngineVideoRecvStats();
            s.uid = sub.getKey();
            s.sourceID = mUserVideo.get(s.uid);
            s.bytesReceived = _count("vr" + s.uid, VIDEO_BYTES_PER_SECOND[sub.getValue()]);
            s.packetsReceived = s.bytesReceived / 1200;
            s.width = SIZES[sub.getValue()][0];
            s.height = SIZES[sub.getValue()][1];
            s.framerate = 15;
            observer.onVideoRecvStats(s);
        }
        for (int uid : mAudioSubs) {
            SccEngineAudioRecvStats s = new SccEngineAudioRecvStats();
            s.uid = uid;
            s.bytesReceived = _count("ar" + uid, AUDIO_BYTES_PER_SECOND);
            s.packetsReceived = s.bytesReceived / 80;
            s.decodingNormal = s.packetsReceived;
            s.outputLevel = 1000;
            observer.onAudioRecvStats(s);
        }
    }
}
