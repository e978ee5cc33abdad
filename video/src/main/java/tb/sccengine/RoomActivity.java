/*
 * Runs one video-conference room screen: it requests the audio, camera and storage permissions in
 * a chain, then creates the shared SccEngine, registers event and stats callbacks and joins the
 * room whose id came in the launching intent. Engine events drive the UI: a join starts the local
 * preview and audio, other users' video starts and stops add or remove views in the VideoLayout,
 * and leaves update the user count. The user count is shared by both resolution menus and by
 * remote binding, and it caps the remote subscription profile. Stats callbacks fill per-user
 * records, and a self-rescheduling Handler message copies them into the stats list once a second
 * until onDestroy.
 */
package tb.sccengine;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tb.sccengine.scc.ISccEngineEvHandler;
import tb.sccengine.scc.ISccEngineMediaStatsObserver;
import tb.sccengine.scc.ISccSvrRecordEvHandler;
import tb.sccengine.scc.SccEngine;
import tb.sccengine.scc.SccSvrRecordKit;
import tb.sccengine.scc.macros.SccEngineOptionType;
import tb.sccengine.scc.macros.SccMacros;
import tb.sccengine.scc.mediastats.SccEngineAudioRecvStats;
import tb.sccengine.scc.mediastats.SccEngineAudioSendStats;
import tb.sccengine.scc.mediastats.SccEngineSystemStats;
import tb.sccengine.scc.mediastats.SccEngineVideoRecvStats;
import tb.sccengine.scc.mediastats.SccEngineVideoSendStats;
import tb.sccengine.video.LocalVideoView;
import tb.sccengine.video.RemoteVideoView;
import tb.sccengine.video.VideoLayout;

/**
 * The activity expects intent extras "confid", "userDispalyName" and "appkey". It must be created
 * on a thread with a Looper, since the field-initialised Handler binds to it.
 */
public class RoomActivity extends AppCompatActivity {

    // PRIVATE VARIABLES
    private SensorBroadcaster mSensorBroadcaster;
    /**
     * Created together with mSensorBroadcaster only once the engine exists, so both stay null if a
     * permission is refused and the activity finishes.
     */
    private HeadsetReceiver mHeadsetReceiver;

    /**
     * The three request codes are consecutive (22, 23, 24), so each permission result can be
     * routed back to its own step in onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQ_ID_RECORD_AUDIO = 22;
    private static final int PERMISSION_REQ_ID_CAMERA = PERMISSION_REQ_ID_RECORD_AUDIO + 1;
    private static final int PERMISSION_REQ_ID_WRITE_EXTERNAL = PERMISSION_REQ_ID_CAMERA + 1;

    private String mszConfID;
    private String mszSelfDisplayName;

    private SccEngine mSccEngine;
    private LocalVideoView mLocalVideoView;

    private VideoLayout mVideoContainer;

    private ClipboardManager mClipboard;
    private ClipData mClip;

    private VideoResPopwnd mPopwndMenu;
    private VideoResPopwnd mPopwndSentMenu;

    private ControlDialog mControlDialog = null;

    /**
     * Message 1 refreshes the stats rows and re-posts itself one second later, forming a loop that
     * _start begins and _stop ends. Message 2 toggles the title and tool bars; onResume posts it
     * three seconds later. Any other code returns false so the Handler falls back to its default
     * handling.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {

            if (msg.what == 1) {

                // The send rows have fixed keys and the receive rows add the uid, so every refresh
                // overwrites the same row for each user instead of appending a new one.
                if (msentVideoStats != null) {
                    mStatsModule.updateData("视频发送", msentVideoStats.toString());
                }
                if (msentAudioStats != null) {
                    mStatsModule.updateData("语音发送", msentAudioStats.toString());
                }

                // Only records still in mlistStatisticsInfo with a non-null half are written, so a
                // row that removeData dropped stays gone once its half has been set to null.
                for (StatisticsInfo info : mlistStatisticsInfo) {

                    if (info.recvAudioStats != null) {
                        mStatsModule.updateData("语音接收" + info.uid, info.recvAudioStats.toString());
                    }
                    if (info.recvVideoStats != null) {
                        mStatsModule.updateData("视频接收" + info.uid, info.recvVideoStats.toString());
                    }
                }

                mHandler.sendEmptyMessageDelayed(1, 1000); // 统计数据自动刷新

                return true;
            } else if (msg.what == 2) {
                _controlToolbar();
                return true;
            }

            return false;
        }
    });

    private StatsModule mStatsModule;

    /**
     * Remote and local profiles use the values 1 to 3, which the menus map from item positions 0
     * to 2. The remote default of 3 matches the starting selection item 2 only after
     * _bindRemoteVideo has run; before that mnSelectItem is 1.
     */
    private int mnRemoteVideoProfile = 3;
    private int mnLocalVideoProfile = 2;
    private boolean mbSelfAudioEnable = true;
    private boolean mbSelfVideoEnable = true;
    /**
     * Tracks whether the local camera is attached to mLocalVideoView, so onStart knows whether
     * there is a binding to rebuild.
     */
    private boolean mbLocalVideoBind = false;

    private int mnSelectItem = 1; // 0 标清， 1 高清 2 超清
    private int mnVideoSentSelectItem = 1; // 0 标清， 1 高清 2 超清

    private Logger LOG = LoggerFactory.getLogger(RoomActivity.class);

    /**
     * Counts the participants including this user: it is incremented on our own join and on each
     * other user's join, and decremented on each leave. Both menus and the remote binding code
     * turn it into a profile ceiling.
     */
    private int mUserCount = 0;

    private List<RemoteVideoView> mlistRemoteVideo = new ArrayList<>();

    /**
     * Holds one record per remote uid. A record is created by whichever receive-stats callback
     * arrives first for that uid, and it is removed only once both its audio and video halves are
     * null.
     */
    private List<StatisticsInfo> mlistStatisticsInfo = new ArrayList<>();

    /**
     * Filled by onUserJoin and read by addRemoteVideoView to label a view with the user's display
     * name. Each uid's entry is removed in onUserLeave.
     */
    private List<UserInfo> mlistUserInfo = new ArrayList<>();

    /**
     * Replaced on every send-stats callback and read by the once-a-second Handler refresh. They
     * stay null until the first report, so the refresh skips their rows until then.
     */
    public SccEngineVideoSendStatsEx msentVideoStats = null;
    public SccEngineAudioSendStatsEx msentAudioStats = null;

    /**
     * Copies an engine audio-receive report field by field so that toString can render it as the
     * multi-line text shown in the stats list.
     */
    public class SccEngineAudioRecvStatsEx extends SccEngineAudioRecvStats {
        @Override
        public String toString() {

            // The (int) cast truncates the level, for example 37.9 is shown as 37.
            return "  uid:" + uid +
                    "\nbytesReceived:" + bytesReceived +
                    "\npacketsReceived:" + packetsReceived +
                    "\npacketsLost:" + packetsLost +
                    "\noutputLevel:" + (int) outputLevel +
                    "\ndecodingNormal:" + decodingNormal +
                    "\ndecodingPLC:" + decodingPLC +
                    "\ndecodingPLCCNG:" + decodingPLCCNG +
                    "\n";
        }

        public SccEngineAudioRecvStatsEx(SccEngineAudioRecvStats ss) {
            uid = ss.uid;
            bytesReceived = ss.bytesReceived;
            packetsReceived = ss.packetsReceived;
            packetsLost = ss.packetsLost;
            outputLevel = ss.outputLevel;
            decodingNormal = ss.decodingNormal;
            decodingPLC = ss.decodingPLC;
            decodingPLCCNG = ss.decodingPLCCNG;
        }
    }

    /**
     * Copies a video-receive report field by field so that toString can produce the stats-list
     * text, which includes the resolution, frame rate and PLIs sent.
     */
    public class SccEngineVideoRecvStatsEx extends SccEngineVideoRecvStats {

        @Override
        public String toString() {

            return "  uid:" + uid +
                    "\nsourceID:" + sourceID +
                    "\nbytesReceived:" + bytesReceived +
                    "\npacketsReceived:" + packetsReceived +
                    "\npacketsLost:" + packetsLost +
                    "\nwidth:" + width +
                    "\nheight:" + height +
                    "\nframerate:" + framerate +
                    "\nplisSent:" + plisSent;
        }

        public SccEngineVideoRecvStatsEx(SccEngineVideoRecvStats ss) {
            uid = ss.uid;
            sourceID = ss.sourceID;
            bytesReceived = ss.bytesReceived;
            packetsReceived = ss.packetsReceived;
            packetsLost = ss.packetsLost;
            width = ss.width;
            height = ss.height;
            framerate = ss.framerate;
            plisSent = ss.plisSent;
        }
    }

    /**
     * Copies an audio-send report field by field and renders it as text, with the input level
     * truncated to an int.
     */
    public class SccEngineAudioSendStatsEx extends SccEngineAudioSendStats {

        @Override
        public String toString() {
            return "  uid:" + uid +
                    "\nbytesSent:" + bytesSent +
                    "\npacketsSent:" + packetsSent +
                    "\npacketsLost:" + packetsLost +
                    "\ninputLevel:" + (int) inputLevel + "\n";
        }

        public SccEngineAudioSendStatsEx(SccEngineAudioSendStats ss) {
            uid = ss.uid;
            bytesSent = ss.bytesSent;
            packetsSent = ss.packetsSent;
            packetsLost = ss.packetsLost;
            inputLevel = ss.inputLevel;
        }
    }

    /**
     * Copies a video-send report field by field and renders the source, byte and packet counts,
     * resolution, frame rate and PLIs received.
     */
    public class SccEngineVideoSendStatsEx extends SccEngineVideoSendStats {

        @Override
        public String toString() {

            return "  uid:" + uid +
                    "\nsourceID:" + sourceID +
                    "\nbytesSent:" + bytesSent +
                    "\npacketsSent:" + packetsSent +
                    "\npacketsLost:" + packetsLost +
                    "\nwidth:" + width +
                    "\nheight:" + height +
                    "\nframerate:" + framerate +
                    "\nplisReceived:" + plisReceived;
        }

        public SccEngineVideoSendStatsEx(SccEngineVideoSendStats ss) {
            uid = ss.uid;
            sourceID = ss.sourceID;
            bytesSent = ss.bytesSent;
            packetsSent = ss.packetsSent;
            packetsLost = ss.packetsLost;
            width = ss.width;
            height = ss.height;
            framerate = ss.framerate;
            plisReceived = ss.plisReceived;
        }
    }

    /**
     * Stays 0 until onJoinRoom stores the uid the engine assigned, so a local binding made before
     * the join uses uid 0.
     */
    private int m_selfUID = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        LOG.debug("RoomActivity,onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_room);

        // Both extras are cast without a type check, so a non-String value fails here with a
        // ClassCastException.
        mszConfID = (String) getIntent().getExtras().get("confid");
        mszSelfDisplayName = (String) getIntent().getExtras().get("userDispalyName");
        mClipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

        // StatsModule owns the rows of the rv_status RecyclerView. The switch below only shows or
        // hides that view and does not stop the once-a-second updates.
        mStatsModule = new StatsModule(this, (RecyclerView) findViewById(R.id.rv_status));

        ((TextView) findViewById(R.id.tv_conf_id)).setText(mszConfID);

        final SwitchButton switchShowData = (SwitchButton) findViewById(R.id.toggleButton_showdata);
        switchShowData.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            public void onCheckedChanged(SwitchButton buttonView, boolean isChecked) {

                View vRV = findViewById(R.id.rv_status);
                vRV.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        mVideoContainer = (VideoLayout) findViewById(R.id.vdhl_localvideo);

        mPopwndMenu = new VideoResPopwnd(this);
        mPopwndMenu.setOnActionItemClickListener(new VideoResPopwnd.OnActionItemListener() {

            @Override
            public void onItemClick(VideoResPopwnd quickAction, View view, int pos) {

                // Builds a ceiling from the participant count: 1 or 2 users allow profile 3, 3 or
                // 4 users allow 2, and 5 or more allow 1. For example, with 3 users picking
                // position 2 (profile 3) fails the check, and the menu snaps back to mnSelectItem.
                int nVideoCount = mUserCount;
                int nMaxProfile = nVideoCount <= 2 ? 3 : (nVideoCount <= 4 ? 2 : 1);

                int nProfile = 2;

                // Positions map to profiles as pos + 1. Any other position keeps the default
                // profile 2.
                switch (pos) {
                    case 0:
                        nProfile = 1;
                        break;
                    case 1:
                        nProfile = 2;
                        break;
                    case 2:
                        nProfile = 3;
                        break;
                }

                // Re-picking the current profile also falls into the else branch, which just
                // re-marks the old item. When a new profile is accepted, every bound remote source
                // is resubscribed at it.
                if (nMaxProfile >= nProfile && mnRemoteVideoProfile != nProfile) {

                    String label = ((TextView) view).getText().toString();

                    TextView viewById = (TextView) RoomActivity.this.findViewById(R.id.spinner_videor_res);
                    viewById.setText(label);
                    mnSelectItem = pos;
                    mnRemoteVideoProfile = nProfile;

                    if (mSccEngine != null) {
                        Iterator<RemoteVideoView> itor = mlistRemoteVideo.iterator();
                        while (itor.hasNext()) {

                            RemoteVideoView remoteVideo = itor.next();
                            mSccEngine.subscribeVideo(remoteVideo.uid, mnRemoteVideoProfile, remoteVideo.sourceId);
                        }
                    }
                } else {
                    mPopwndMenu.selectItem(mnSelectItem);
                }
            }
        });

        // Controls the resolution this device sends. It uses the same participant-based ceiling
        // and pos-to-profile mapping as the receive menu above.
        mPopwndSentMenu = new VideoResPopwnd(this);
        mPopwndSentMenu.setOnActionItemClickListener(new VideoResPopwnd.OnActionItemListener() {

            @Override
            public void onItemClick(VideoResPopwnd quickAction, View view, int pos) {

                int nVideoCount = mUserCount;

                int nMaxProfile = nVideoCount <= 2 ? 3 : (nVideoCount <= 4 ? 2 : 1);

                int nProfile = 2;

                switch (pos) {
                    case 0:
                        nProfile = 1;
                        break;
                    case 1:
                        nProfile = 2;
                        break;
                    case 2:
                        nProfile = 3;
                        break;
                }

                if (nMaxProfile >= nProfile && mnLocalVideoProfile != nProfile) {

                    mnVideoSentSelectItem = pos;

                    String label = ((TextView) view).getText().toString();

                    TextView viewById = (TextView) RoomActivity.this.findViewById(R.id.spinner_videosent_res);
                    viewById.setText(label);
                    mnLocalVideoProfile = nProfile;

                    // Applies the new profile at once only while the camera is on; otherwise the
                    // stored mnLocalVideoProfile is used by the next _bindLocalVideo. The canvas
                    // is removed and re-added around stopVideo and startVideo so that the preview
                    // restarts at the new profile.
                    if (mSccEngine != null && mbSelfVideoEnable) {

                        mSccEngine.stopVideo();
                        mSccEngine.removeVideoCanvas(mLocalVideoView);
                        mSccEngine.addOrUpdateVideoCanvas(mLocalVideoView,
                                m_selfUID, 2, SccMacros.kDefaultVideoSource);
                        mSccEngine.startVideo(nProfile);

                        // The restarted canvas may contain a new SurfaceView, so the z-order flags
                        // are set again on its first SurfaceView child, the same way as in
                        // _bindLocalVideo.
                        int c = mLocalVideoView.getChildCount();
                        if (c > 0) {
                            for (int i = 0; i < c; i++) {
                                View view1 = mLocalVideoView.getChildAt(i);

                                if (view1 instanceof SurfaceView) {
                                    SurfaceView surfaceView = (SurfaceView) view1;
                                    surfaceView.setZOrderOnTop(true);//提高显示所处的优先级
                                    surfaceView.setZOrderMediaOverlay(true);//设置显示在屏幕最顶层

                                    break;
                                }
                            }
                        }
                    }
                } else {
                    mPopwndSentMenu.selectItem(mnVideoSentSelectItem);
                }

            }
        });


        // Re-marks the stored selection before showing the menu, so that a rejected earlier pick
        // never stays highlighted.
        findViewById(R.id.spinner_videor_res).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (mPopwndMenu != null) {

                            mPopwndMenu.selectItem(mnSelectItem);
                            mPopwndMenu.showWnd(v, true);
                        }
                    }
                }

        );

        findViewById(R.id.spinner_videosent_res).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (mPopwndMenu != null) {

                            mPopwndSentMenu.selectItem(mnVideoSentSelectItem);
                            mPopwndSentMenu.showWnd(v, true);
                        }
                    }
                }
        );

        // The && operators short-circuit, so only the first missing permission is requested now.
        // The rest are requested one by one from onRequestPermissionsResult, which starts the
        // engine only after the last one is granted.
        if (_checkSelfPermission(Manifest.permission.RECORD_AUDIO, PERMISSION_REQ_ID_RECORD_AUDIO) &&
                _checkSelfPermission(Manifest.permission.CAMERA, PERMISSION_REQ_ID_CAMERA) &&
                _checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSION_REQ_ID_WRITE_EXTERNAL)) {
            _initSccEngineAndJoinChannel();
        }
        // Runs whether or not the permissions were granted, so the room screen is always full
        // screen with no action bar.
        deleteActionBar();
    }

    private void deleteActionBar() {
        // Setting the fullscreen flag hides the status bar for this window, and hiding the support
        // action bar removes the title area as well.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.hide();
        }
    }

    @SuppressLint("InlinedApi")
    private void hideSystemUI() {

        // The LAYOUT_* flags only let the content extend under the system bars; none of them hides
        // the bars.
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(flags);
    }

    /**
     * Teardown order matters: receivers and sensors are unregistered and both Handler messages are
     * removed first, so no toolbar toggle or stats refresh runs against a destroyed engine. The
     * engine then leaves the room, has its handler and observer cleared, and is destroyed and
     * nulled.
     */
    @Override
    protected void onDestroy() {

        if (mHeadsetReceiver != null) {
            mHeadsetReceiver.unregisterReceiver();
            mHeadsetReceiver.destroy();
            mHeadsetReceiver = null;
        }

        if(mSensorBroadcaster != null) {
            mSensorBroadcaster.unregisterSensor();
        }

        mHandler.removeMessages(2);

        _stop();

        LOG.debug("RoomActivity,onDestroy");

        // mVideoContainer is dereferenced with no null check. This is safe here because onCreate
        // always assigns it from the layout before any exit path.
        mVideoContainer.removeAllViews();
        if (mSccEngine != null) {

            mSccEngine.leaveRoom();
            mSccEngine.setEngineHandler(null);
            mSccEngine.setStatsObserver(null);
            mSccEngine.destroy();
            mSccEngine = null;
        }

        if (mSensorBroadcaster != null) {
            mSensorBroadcaster.destroy();
            mSensorBroadcaster = null;
        }

        // Reset to 0 here because onLeaveRoom may already have decremented it.
        mUserCount = 0;
        LOG.debug("RoomActivity,onDestroy finally");

        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Only on API 18 (JELLY_BEAN_MR2) is the local camera binding rebuilt on every start, and
        // only while it is bound. The sensor is registered again on every start because onStop
        // unregisters it.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {

            if (mbLocalVideoBind) {
                _unbindLocalVideo(false);
                _bindLocalVideo(m_selfUID, false);
            }
        }

        if(mSensorBroadcaster != null) {

            mSensorBroadcaster.registerSensor(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if(mSensorBroadcaster != null) {

            mSensorBroadcaster.unregisterSensor();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Posts a one-shot toolbar toggle for three seconds after each resume. onDestroy removes
        // it if it is still pending.
        mHandler.sendEmptyMessageDelayed(2, 3000);
    }

    /**
     * Each grant moves the chain on from audio to camera to storage, and the storage grant finally
     * creates the engine. A denial, or an empty result array from a cancelled request, shows a
     * toast and finishes the activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {

        if (grantResults != null && grantResults.length > 0) {
            LOG.debug("onRequestPermissionsResult " + grantResults[0] + " " + requestCode);
        }

        switch (requestCode) {
            case PERMISSION_REQ_ID_RECORD_AUDIO: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission Granted
                    _checkSelfPermission(Manifest.permission.CAMERA, PERMISSION_REQ_ID_CAMERA);
                } else {
                    _showLongToast("No permission for " + Manifest.permission.RECORD_AUDIO);
                    finish();
                }
                break;
            }
            case PERMISSION_REQ_ID_CAMERA: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission Granted
                    _checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSION_REQ_ID_WRITE_EXTERNAL);
                } else {
                    _showLongToast("No permission for " + Manifest.permission.CAMERA);
                    finish();
                }
                break;
            }
            case PERMISSION_REQ_ID_WRITE_EXTERNAL: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission Granted
                    _initSccEngineAndJoinChannel();
                } else {
                    _showLongToast("No permission for " + Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    finish();
                }
                break;
            }
        }
    }

    /**
     * Builds the dialog lazily on the first tap and shows that same instance on every later tap.
     */
    public void onBtnDialog(View view) {

        if (mControlDialog == null) {

            mControlDialog = new ControlDialog(this);
        }

        mControlDialog.show();
    }

    /**
     * One handler serves both record buttons and tells them apart by view id. The record service
     * is looked up again on each tap, and the taps do nothing while getInterface returns null.
     */
    public void onBtnSvrRecord(View view) {

        int nID = view.getId();

        if (nID == R.id.btn_svrrecord_start) {

            SccSvrRecordKit svrRecordService = (SccSvrRecordKit) mSccEngine.getInterface(7);

            if (svrRecordService != null) {
                svrRecordService.start(null, 1);
            }
        }
        else if (nID == R.id.btn_svrrecord_stop) {
            SccSvrRecordKit svrRecordService = (SccSvrRecordKit) mSccEngine.getInterface(7);

            if (svrRecordService != null) {
                svrRecordService.stop();
            }
        }
    }

    /**
     * The tapped view itself must be the TextView that holds the room id. Its current text is
     * copied as a plain-text clip.
     */
    public void onBtnCopyRoomID(View view) {
        TextView txtRoomId = (TextView) view;

        mClip = ClipData.newPlainText("text", txtRoomId.getText().toString());
        mClipboard.setPrimaryClip(mClip);
    }

    /**
     * Does not finish the activity directly; the engine's onLeaveRoom callback does that.
     */
    public void onBtnLeaveRoom(View view) {
        mSccEngine.leaveRoom();
    }

    /**
     * The button's selected state means "camera off". When the button is unselected the tap turns
     * the camera off, and when it is selected the tap rebinds the camera. mbSelfVideoEnable and
     * the selected state are flipped together, so they stay opposite as long as only this handler
     * changes them.
     */
    public void onBtnVideo(View view) {
        ImageButton btn = (ImageButton) view;
        if (!btn.isSelected()) {
            _unbindLocalVideo(true);

        } else {
            _bindLocalVideo(m_selfUID, true);
        }

        mbSelfVideoEnable = !mbSelfVideoEnable;

        btn.setSelected(!btn.isSelected());
    }

    /**
     * Selected means muted, in the same way as the video button. After the engine call, the four
     * overlays of the local view are set from the new audio flag and the current video flag.
     */
    public void onBtnAudio(View view) {

        ImageButton btn = (ImageButton) view;
        if (!btn.isSelected()) {
            mSccEngine.stopAudio();
        } else {

            mSccEngine.startAudio();
        }

        mbSelfAudioEnable = !mbSelfAudioEnable;

        // Trace: unmuting with the camera off hides both mic icons and shows the audio status text
        // over the placeholder. Muting with the camera on shows the mic icon and the status text
        // above the video.
        if (mbSelfAudioEnable) {

            mLocalVideoView.getImageViewAudioDefault().setVisibility(View.GONE);
            mLocalVideoView.getImageViewAudio().setVisibility(View.GONE);

            if (mbSelfVideoEnable) {
                mLocalVideoView.getTvAudioStatus().setVisibility(View.GONE);
            } else {
                mLocalVideoView.getTvAudioStatus().setVisibility(View.VISIBLE);
                mLocalVideoView.getTvAudioStatus().bringToFront();
            }
        } else {

            if (mbSelfVideoEnable) {
                mLocalVideoView.getImageViewAudio().setVisibility(View.VISIBLE);
                mLocalVideoView.getImageViewAudio().bringToFront();
                mLocalVideoView.getTvAudioStatus().setVisibility(View.VISIBLE);
                mLocalVideoView.getTvAudioStatus().bringToFront();
            } else {
                mLocalVideoView.getImageViewAudioDefault().setVisibility(View.VISIBLE);
                mLocalVideoView.getTvAudioStatus().setVisibility(View.GONE);
            }
        }

        btn.setSelected(!btn.isSelected());
    }

    public void onBtnSwitchCamera(View view) {
        mSccEngine.switchVideoDevice();
    }

    /**
     * Any finger lift on the activity's own surface toggles the bars; a tap on a video view does
     * the same through that view's click listener.
     */
    @Override
    public boolean onTouchEvent(MotionEvent eventP) {

        if (MotionEvent.ACTION_UP == eventP.getAction()) {
            _controlToolbar();
        }

        return super.onTouchEvent(eventP);
    }

    /**
     * The title bar's visibility is the single toggle state, and the tool bar simply follows it.
     * Showing the bars runs the enter animation set on the tool bar, and hiding them runs the exit
     * animation on the title bar before both are set to GONE.
     */
    private void _controlToolbar() {
        View vToolbar = findViewById(R.id.ll_toolbar);
        View vTitlebar = findViewById(R.id.ll_titlebar);

        boolean bVisible = (vTitlebar.getVisibility() == View.VISIBLE);

        if (!bVisible) {
            vTitlebar.clearAnimation();
            Animation inAnimation = AnimationUtils.loadAnimation(this, R.anim.top_translate_enter);
            vToolbar.setAnimation(inAnimation);
            vTitlebar.setVisibility(View.VISIBLE);
            inAnimation.start();
            vToolbar.setVisibility(View.VISIBLE);

        } else {
            vTitlebar.clearAnimation();
            Animation inAnimation = AnimationUtils.loadAnimation(this, R.anim.top_translate_exit);
            vTitlebar.setAnimation(inAnimation);
            inAnimation.start();
            vTitlebar.setVisibility(View.GONE);
            vToolbar.setVisibility(View.GONE);
        }
    }

    /**
     * Below Lollipop, the content is padded by the system's status_bar_height dimension and the
     * window is allowed to lay out over the full screen. This keeps the content from sliding under
     * the status bar when it appears.
     */
    private void _smoothSwitchScreen() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ViewGroup contentView = ((ViewGroup) findViewById(android.R.id.content));

            int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
            int statusBarHeight = getResources().getDimensionPixelSize(id);
            contentView.setPadding(0, statusBarHeight, 0, 0);

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }


    /**
     * Order matters here: the engine is created before the handlers are set, the handlers and
     * stats observer are set before joinRoom, and the local view is added before the join result
     * can arrive and bind the camera into it.
     */
    private void _initSccEngineAndJoinChannel() {

        mSccEngine = SccEngine.shareInstance();

        // Registered here as well as in onStart: on a first entry this runs after the permission
        // grants, when onStart has already run.
        mSensorBroadcaster = new SensorBroadcaster(this, mSccEngine);
        mSensorBroadcaster.registerSensor(this);
        mHeadsetReceiver = new HeadsetReceiver(this, mSccEngine);
        mHeadsetReceiver.registerReceiver();

        // requireNonNull turns missing extras into an immediate NullPointerException instead of a
        // null app key being passed to create.
        mSccEngine.create(getApplication().getApplicationContext(),
                (String) Objects.requireNonNull(getIntent().getExtras()).get("appkey"));
        mSccEngine.setEngineHandler(new ISccEngineEvHandler() {

            @Override
            public void onJoinRoom(long confID, int selfUID, int reason) {
                super.onJoinRoom(confID, selfUID, reason);

                LOG.debug("ISccEngineEvHandler onJoinRoom roomId = " + confID + ",uid = " + selfUID + ",result = " + reason);

                mVideoContainer.getSvrRecordModule().onJoinRoom(selfUID, reason);

                if (reason != 0) {
                    _showLongToast("加入会诊视频失败" + reason);
                    finish();
                } else {

                    m_selfUID = selfUID;

                    _start();

                    _bindLocalVideo(selfUID, true);

                    _setupLocalAudio();

                    mUserCount++;

                    // Whenever the layout produces a recording layout string, it is forwarded to
                    // the record service if the engine still exists and offers that interface.
                    mVideoContainer.setSvrRecordCallback(new VideoLayout.ISvrRecordCallback() {

                        @Override
                        public void sendSvrRecordLayout(String layout) {

                            if (mSccEngine != null) {

                                SccSvrRecordKit svrRecordService = (SccSvrRecordKit) mSccEngine.getInterface(7);

                                if (svrRecordService != null) {
                                    svrRecordService.setLayout(layout);
                                }
                            }
                        }
                    });

                    mVideoContainer.start();
                }
            }

            @Override
            public void onRoomReady() {
                super.onRoomReady();

                mVideoContainer.getSvrRecordModule().onRoomReady();
            }

            @Override
            public void onLeaveRoom(int reason) {
                super.onLeaveRoom(reason);

                mVideoContainer.getSvrRecordModule().onLeaveRoom();

                mVideoContainer.stop();

                LOG.debug("ISccEngineEvHandler onLeaveRoom" + reason);
                if (reason != 0) {
                    _showLongToast("离开了会诊视频" + reason);
                }

                mUserCount--;

                finish();
            }

            @Override
            public void onDisconnect(int reason) {
                super.onDisconnect(reason);

                mVideoContainer.getSvrRecordModule().onDisconnect();

                _showLongToast("断开了连接" + reason);
                finish();

                LOG.debug("ISccEngineEvHandler onDisconnect" + reason);
            }

            @Override
            public void onUserJoin(int uid, String displayName, String pszUserID) {
                super.onUserJoin(uid, displayName, pszUserID);

                mVideoContainer.getSvrRecordModule().onUserJoin(uid);

                mUserCount++;

                UserInfo userInfo = new UserInfo();
                userInfo.setUid(uid);
                userInfo.setDisplayName(displayName);
                mlistUserInfo.add(userInfo);

                LOG.debug("ISccEngineEvHandler onUserJoin uid = " + uid);
                _showLongToast(displayName + "加入了会诊视频");
            }

            @Override
            public void onUserLeave(int uid, int reason) {
                super.onUserLeave(uid, reason);

                mVideoContainer.getSvrRecordModule().onUserLeave(uid);
                mUserCount--;
                LOG.debug("ISccEngineEvHandler onUserLeave cause = " + reason);

                // The break right after remove stops the for-each before its iterator advances
                // over the changed list.
                for (UserInfo userInfo : mlistUserInfo) {
                    if (uid == userInfo.uid) {
                        _showLongToast(userInfo.displayName + "已退出会诊视频 (" + reason + ")");
                        mlistUserInfo.remove(userInfo);
                        break;
                    }
                }

                String videoSourceId = null;

                Iterator<RemoteVideoView> iterator = mlistRemoteVideo.iterator();

                while (iterator.hasNext()) {

                    RemoteVideoView remoteVideoView = iterator.next();

                    if (remoteVideoView.uid == uid) {
                        videoSourceId = remoteVideoView.sourceId;
                        break;
                    }
                }

                mSccEngine.unsubscribeAudio(uid);
                _unbindRemoteVideo(uid, videoSourceId);


                // The two loops split the stats record. Trace for a uid with both halves: the
                // first loop nulls the video half and drops the video row, then the second loop
                // sees video is null, removes the record and drops the audio row. If the audio
                // half was already null, the first loop removes the record and the second loop
                // finds nothing.
                for (StatisticsInfo statisticsInfo1 : mlistStatisticsInfo) {
                    if (statisticsInfo1.uid == uid) {
                        if (statisticsInfo1.recvAudioStats == null) {
                            mlistStatisticsInfo.remove(statisticsInfo1);
                        } else {
                            statisticsInfo1.recvVideoStats = null;
                        }

                        mStatsModule.removeData("视频接收" + statisticsInfo1.uid);
                        break;
                    }
                }


                for (StatisticsInfo statisticsInfo1 : mlistStatisticsInfo) {
                    if (statisticsInfo1.uid == uid) {
                        if (statisticsInfo1.recvVideoStats == null) {
                            mlistStatisticsInfo.remove(statisticsInfo1);
                        } else {
                            statisticsInfo1.recvAudioStats = null;
                        }

                        mStatsModule.removeData("语音接收" + statisticsInfo1.uid);
                        break;
                    }
                }

            }

            @Override
            public void onUserVideoStart(int uid, String videoSourceId) {
                super.onUserVideoStart(uid, videoSourceId);

                LOG.debug("ISccEngineEvHandler onUserVideoStart uid = " + uid + " sourceID = " + videoSourceId);

                _bindRemoteVideo(uid, videoSourceId);
            }

            @Override
            public void onUserVideoStop(int uid, String videoSourceId) {
                super.onUserVideoStop(uid, videoSourceId);

                LOG.debug("ISccEngineEvHandler onUserVideoStop uid = " + uid + " sourceID = " + videoSourceId);

                _unbindRemoteVideo(uid, videoSourceId);


                for (StatisticsInfo statisticsInfo1 : mlistStatisticsInfo) {
                    if (statisticsInfo1.uid == uid) {
                        if (statisticsInfo1.recvAudioStats == null) {
                            mlistStatisticsInfo.remove(statisticsInfo1);
                        } else {
                            statisticsInfo1.recvVideoStats = null;
                        }

                        mStatsModule.removeData("视频接收" + statisticsInfo1.uid);
                        break;
                    }
                }
            }

            @Override
            public void onUserAudioStart(int uid) {
                super.onUserAudioStart(uid);

                LOG.debug("ISccEngineEvHandler onUserAudioStart uid = " + uid);

                // Remote audio is subscribed as soon as it starts, with no UI step. It is
                // unsubscribed on an audio stop or on a user leave.
                mSccEngine.subscribeAudio(uid);
            }

            @Override
            public void onUserAudioStop(int uid) {
                super.onUserAudioStop(uid);

                LOG.debug("ISccEngineEvHandler onUserAudioStop uid = " + uid);

                mSccEngine.unsubscribeAudio(uid);

                for (StatisticsInfo statisticsInfo1 : mlistStatisticsInfo) {
                    if (statisticsInfo1.uid == uid) {
                        if (statisticsInfo1.recvVideoStats == null) {
                            mlistStatisticsInfo.remove(statisticsInfo1);
                        } else {
                            statisticsInfo1.recvAudioStats = null;
                        }

                        mStatsModule.removeData("语音接收" + statisticsInfo1.uid);
                        break;
                    }
                }

            }
        });

        mSccEngine.setStatsObserver(new ISccEngineMediaStatsObserver() {

            @Override
            public void onSystemStats(SccEngineSystemStats stats) {
                super.onSystemStats(stats);
            }

            // Keeps only the latest report, wrapped in a copy. The Handler loop reads it, at most
            // once a second.
            @Override
            public void onAudioSendStats(SccEngineAudioSendStats stats) {
                super.onAudioSendStats(stats);

                msentAudioStats = new SccEngineAudioSendStatsEx(stats);

            }

            // Finds the record for the report's uid, or creates one, and stores a copy of the
            // report in its audio half. This keeps at most one record per uid, because each
            // callback searches the list before adding.
            @Override
            public void onAudioRecvStats(SccEngineAudioRecvStats stats) {
                super.onAudioRecvStats(stats);

                boolean hasFind = false;
                for (StatisticsInfo statisticsInfo : mlistStatisticsInfo) {
                    if (stats.uid == statisticsInfo.uid) {
                        hasFind = true;
                        statisticsInfo.recvAudioStats = new SccEngineAudioRecvStatsEx(stats);
                        break;
                    }
                }

                if (!hasFind) {
                    StatisticsInfo statisticsInfo = new StatisticsInfo();
                    statisticsInfo.uid = stats.uid;
                    statisticsInfo.recvAudioStats = new SccEngineAudioRecvStatsEx(stats);
                    mlistStatisticsInfo.add(statisticsInfo);
                }
            }

            @Override
            public void onVideoSendStats(SccEngineVideoSendStats stats) {
                super.onVideoSendStats(stats);

                msentVideoStats = new SccEngineVideoSendStatsEx(stats);

            }

            // Same lookup-or-create as the audio case, but it fills the video half of the uid's
            // record.
            @Override
            public void onVideoRecvStats(SccEngineVideoRecvStats stats) {
                super.onVideoRecvStats(stats);

                boolean hasFind = false;
                for (StatisticsInfo statisticsInfo : mlistStatisticsInfo) {
                    if (stats.uid == statisticsInfo.uid) {
                        hasFind = true;
                        statisticsInfo.recvVideoStats = new SccEngineVideoRecvStatsEx(stats);
                        break;
                    }
                }

                if (!hasFind) {
                    StatisticsInfo statisticsInfo = new StatisticsInfo();
                    statisticsInfo.uid = stats.uid;
                    statisticsInfo.recvVideoStats = new SccEngineVideoRecvStatsEx(stats);
                    mlistStatisticsInfo.add(statisticsInfo);
                }


            }
        });

        // Recording events are only logged. The handler is registered only when the engine offers
        // this interface at setup time.
        SccSvrRecordKit svrRecordService = (SccSvrRecordKit) mSccEngine.getInterface(7);

        if (svrRecordService != null) {
            svrRecordService.setSccSvrRecordHandler(new ISccSvrRecordEvHandler() {
                @Override
                public void onSvrRecordStart() {
                    LOG.debug("ISccSvrRecordEvHandler onSvrRecordStart ");
                }

                @Override
                public void onSvrRecordPause() {
                    LOG.debug("ISccSvrRecordEvHandler onSvrRecordPause ");
                }

                @Override
                public void onSvrRecordResume() {
                    LOG.debug("ISccSvrRecordEvHandler onSvrRecordResume ");
                }

                @Override
                public void onSvrRecordStop() {
                    LOG.debug("ISccSvrRecordEvHandler onSvrRecordStop ");
                }
            });
        }

        addLocalVideoView();

        _joinChannel();
    }

    /**
     * The local view is registered with the layout and inserted as child 0, so it is drawn before
     * the remote views that are appended later. Both name labels start empty.
     */
    private void addLocalVideoView() {

        mLocalVideoView = new LocalVideoView(this);
        mLocalVideoView.setId(R.id.fl_localvideo);
        mLocalVideoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _controlToolbar();
            }
        });
        mVideoContainer.addLocalView(mLocalVideoView);
        mVideoContainer.addView(mLocalVideoView, 0);

        mLocalVideoView.getTVOpenDisplayName().setText("");
        mLocalVideoView.getTvCloseDisplayName().setText("");
    }

    /**
     * Creates, registers and appends one view for a uid and labels it from mlistUserInfo, or with
     * an empty name when the user is unknown. The caller must add it to mlistRemoteVideo; this
     * method does not.
     */
    private RemoteVideoView addRemoteVideoView(int uid) {
        String szUserName = "";
        RemoteVideoView remoteVideoView = new RemoteVideoView(this);
        remoteVideoView.uid = uid;

        remoteVideoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _controlToolbar();
            }
        });

        mVideoContainer.addRemoteView(remoteVideoView);
        mVideoContainer.addView(remoteVideoView);

        boolean hasFind = false;
        for (UserInfo userInfo : mlistUserInfo) {
            if (uid == userInfo.uid) {
                hasFind = true;
                szUserName = userInfo.displayName;
                remoteVideoView.getTVDisplayName().setText(szUserName);
                break;
            }
        }

        if (!hasFind) {
            remoteVideoView.getTVDisplayName().setText(szUserName);
        }

        remoteVideoView.setVisibility(View.VISIBLE);
        return remoteVideoView;
    }

    /**
     * Removes only the first view whose uid matches, both from the container and from
     * mlistRemoteVideo. The break right after remove keeps the iterator from being used on the
     * modified list.
     */
    private void removeRemoteVideoView(int uid) {

        Iterator<RemoteVideoView> iterator = mlistRemoteVideo.iterator();

        while (iterator.hasNext()) {

            RemoteVideoView _remoteVideoView = iterator.next();

            if (_remoteVideoView.uid == uid) {
                mVideoContainer.removeView(_remoteVideoView);

                mVideoContainer.removeRemoteView(uid);
                mlistRemoteVideo.remove(_remoteVideoView);

                break;
            }
        }
    }


    /**
     * Mirrored preview is enabled before the canvas is attached. The camera starts at
     * mnLocalVideoProfile, so a profile picked in the send menu while the camera was off takes
     * effect here.
     */
    private void _bindLocalVideo(int selfUID, boolean isUser) {

        mbLocalVideoBind = true;

        mSccEngine.setOption(SccEngineOptionType.kOptionVideoPreviewMirror, 1);

        mSccEngine.addOrUpdateVideoCanvas(mLocalVideoView, selfUID, 2, SccMacros.kDefaultVideoSource);

        // The engine may place its own child views in the canvas. Only the first SurfaceView child
        // gets the z-order flags, so that it draws above the remote surfaces.
        int c = mLocalVideoView.getChildCount();
        if (c > 0) {

            for (int i = 0; i < c; i++) {
                View view = mLocalVideoView.getChildAt(i);

                if (view instanceof SurfaceView) {
                    SurfaceView surfaceView = (SurfaceView) view;
                    surfaceView.setZOrderOnTop(true);//提高显示所处的优先级
                    surfaceView.setZOrderMediaOverlay(true);//设置显示在屏幕最顶层

                    break;
                }
            }
        }

        mLocalVideoView.uid = selfUID;
        mLocalVideoView.sourceId = SccMacros.kDefaultVideoSource;

        mSccEngine.startVideo(mnLocalVideoProfile);


        mLocalVideoView.getTVOpenDisplayName().bringToFront();

        // Shows the mic-off icon over live video only when audio is muted, then hides the
        // placeholder.
        if (mbSelfAudioEnable) {
            mLocalVideoView.getImageViewAudio().setVisibility(View.GONE);
        } else {
            mLocalVideoView.getImageViewAudio().setVisibility(View.VISIBLE);
            mLocalVideoView.getImageViewAudio().bringToFront();
        }
        mLocalVideoView.showDefaultView(false);
    }

    /**
     * Clearing uid and sourceId marks the local view as unbound. The camera is stopped before its
     * canvas is removed, and the placeholder view then takes its place.
     */
    private void _unbindLocalVideo(boolean isUser) {

        mLocalVideoView.uid = 0;
        mLocalVideoView.sourceId = "";

        mSccEngine.stopVideo();
        mSccEngine.removeVideoCanvas(mLocalVideoView);

        mLocalVideoView.showDefaultView(true);

        // With the camera off, the audio state shows either as the status text (audio on) or as
        // the default mic-off icon (muted). These are the same pairs onBtnAudio sets.
        if (mbSelfAudioEnable) {
            mLocalVideoView.getImageViewAudioDefault().setVisibility(View.GONE);
            mLocalVideoView.getTvAudioStatus().setVisibility(View.VISIBLE);
        } else {
            mLocalVideoView.getImageViewAudioDefault().setVisibility(View.VISIBLE);
            mLocalVideoView.getTvAudioStatus().setVisibility(View.GONE);
        }

        mbLocalVideoBind = false;
    }

    private void _setupLocalAudio() {

        mSccEngine.startAudio();
    }

    /**
     * Reads the server address and three preference switches, and passes each switch as a byte
     * option of 1 or 0. The getP2p value feeds kOptionOnlyTwoParticipants and the getTranscoding
     * value feeds kOptionServerTranscoding. The outcome of the join arrives later in onJoinRoom.
     */
    private void _joinChannel() {

        mSccEngine.setOption(SccEngineOptionType.kOptionServerURI, SharedPereferencesUtils.getSitename(this));

        boolean bTransmode = SharedPereferencesUtils.getP2p(this);
        boolean bScene = SharedPereferencesUtils.getTranscoding(this);
        boolean bEvaluate = SharedPereferencesUtils.getEvaluate(this);

        mSccEngine.setOption(SccEngineOptionType.kOptionServerTranscoding, bScene ? Byte.valueOf((byte) 0x1) : Byte.valueOf((byte) 0x0));
        mSccEngine.setOption(SccEngineOptionType.kOptionOnlyTwoParticipants, bTransmode ? Byte.valueOf((byte) 0x1) : Byte.valueOf((byte) 0x0));
        mSccEngine.setOption(SccEngineOptionType.kOptionEvaluateDevicePerformance, bEvaluate ? Byte.valueOf((byte) 0x1) : Byte.valueOf((byte) 0x0));

        mSccEngine.joinRoom(mszConfID, mszSelfDisplayName, 0, "", null);
    }

    /**
     * Returns true only if the permission is already granted. Otherwise it starts an asynchronous
     * request whose answer arrives in onRequestPermissionsResult with the given code, and it
     * returns false.
     */
    private boolean _checkSelfPermission(String permission, int requestCode) {
        LOG.debug("_checkSelfPermission " + permission + " " + requestCode);
        if (ContextCompat.checkSelfPermission(this,
                permission)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{permission},
                    requestCode);

            return false;
        }
        return true;
    }


    /**
     * One Toast and its TextView are created lazily and reused, so each new message replaces the
     * text of the same toast.
     */
    private Toast showTipsToast;
    private TextView tvTips;

    /**
     * The engine callbacks call this method, so the toast work is posted through runOnUiThread.
     * Finishing is checked both before posting and inside the runnable, because the activity may
     * start finishing in between; in either case the message is dropped.
     */
    private final void _showLongToast(final String msg) {

        if (isActivityFinish()) {
            LOG.debug("_showLongToast activity is finishing");
            return;
        }

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                isActivityFinish();
                if (isActivityFinish()) {
                    LOG.debug("runOnUiThread activity is finishing");
                    return;
                }

                if (showTipsToast == null) {
                    // The application context is used for the Toast and TextView, which outlive
                    // individual calls; the text is white, centred, 18sp, on the drawable
                    // background.
                    showTipsToast = new Toast(getApplicationContext());
                    showTipsToast.setGravity(Gravity.CENTER, 0, 0);
                    tvTips = new TextView(getApplicationContext());
                    tvTips.setTextColor(0xffffffff);
                    tvTips.setGravity(Gravity.CENTER);
                    tvTips.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    tvTips.setBackgroundResource(R.drawable.shape_tips_toast_bg);
                    showTipsToast.setView(tvTips);
                }

                tvTips.setText(msg);
                showTipsToast.setDuration(Toast.LENGTH_LONG);
                showTipsToast.show();
            }
        });
    }

    /**
     * In practice only isFinishing decides the result, since the current instance is never null.
     */
    private boolean isActivityFinish() {
        if (this == null) {
            LOG.debug("activity == null");
            return true;
        }
        if (isFinishing()) {
            LOG.debug("activity is finishing");
            return true;
        }
        return false;
    }

    /**
     * Adds the view to mlistRemoteVideo before subscribing, so a lowered profile is also applied
     * to the new view in the resubscribe loop. A new source is always subscribed at the current
     * mnRemoteVideoProfile.
     */
    private void _bindRemoteVideo(int uid, String videoSourceId) {

        boolean hasFind = false;

        Iterator<RemoteVideoView> iterator = mlistRemoteVideo.iterator();

        while (iterator.hasNext()) {

            RemoteVideoView remoteVideoView = iterator.next();

            if (uid == remoteVideoView.uid) {
                hasFind = true;
                break;
            }
        }

        if (hasFind) {
            LOG.error("_bindRemoteVideo, has bindRemoteVideo");
            return;
        }

        RemoteVideoView remoteVideoView = addRemoteVideoView(uid);

        remoteVideoView.setBackgroundColor(Color.RED);

        remoteVideoView.sourceId = videoSourceId;
        mlistRemoteVideo.add(remoteVideoView);

        if (mSccEngine != null) {

            mSccEngine.addOrUpdateVideoCanvas(remoteVideoView, uid, 3, videoSourceId);

            // Same ceiling as the menus, and the receive menu label and selection are moved to
            // match it. Trace: going from 2 to 3 users gives nProfile 2, which is below the
            // current 3, so every bound source is resubscribed at 2.
            int nVideoCount = mUserCount;
            int nProfile = 3;

            if (nVideoCount <= 2) {
                mnSelectItem = 2;
                ((TextView) findViewById(R.id.spinner_videor_res)).setText("超清");
            } else if (2 < nVideoCount && nVideoCount <= 4) {
                nProfile = 2;
                mnSelectItem = 1;
                ((TextView) findViewById(R.id.spinner_videor_res)).setText("高清");
            } else if (nVideoCount > 4) {
                nProfile = 1;
                mnSelectItem = 0;
                ((TextView) findViewById(R.id.spinner_videor_res)).setText("标清");
            }

            if (mPopwndMenu != null) {
                mPopwndMenu.selectItem(mnSelectItem);
            }

            // The profile is only ever lowered here. When the count drops again, nProfile is not
            // below the current value, so the profile stays put until the user raises it from the
            // menu.
            if (nProfile < mnRemoteVideoProfile) {
                mnRemoteVideoProfile = nProfile;

                iterator = mlistRemoteVideo.iterator();

                while (iterator.hasNext()) {

                    RemoteVideoView _remoteVideoView = iterator.next();

                    mSccEngine.subscribeVideo(_remoteVideoView.uid, mnRemoteVideoProfile, _remoteVideoView.sourceId);
                }
            } else {
                mSccEngine.subscribeVideo(uid, mnRemoteVideoProfile, videoSourceId);
            }
        }
        remoteVideoView.getTVDisplayName().bringToFront();
    }

    /**
     * Requires a match on both uid and source id. It unsubscribes and removes the canvas before
     * removing the view, then recomputes the profile ceiling from the current mUserCount in the
     * same way as _bindRemoteVideo.
     */
    private void _unbindRemoteVideo(int uid, String videoSourceId) {

        boolean hasFind = false;

        Iterator<RemoteVideoView> iterator = mlistRemoteVideo.iterator();

        RemoteVideoView remoteVideoView = null;
        while (iterator.hasNext()) {

            remoteVideoView = iterator.next();

            // The stored sourceId is the receiver of equals, so a null videoSourceId from the
            // caller simply fails to match.
            if (uid == remoteVideoView.uid &&
                    remoteVideoView.sourceId.equals(videoSourceId)) {
                hasFind = true;
                break;
            }
        }

        if (!hasFind) {
            LOG.error("_unbindRemoteVideo, not  bindRemoteVideo uid = " + uid + " videoSourceId = " + videoSourceId);
            return;
        }

        if (mSccEngine != null) {

            mSccEngine.unsubscribeVideo(uid, videoSourceId);
            mSccEngine.removeVideoCanvas(remoteVideoView);
        }

        removeRemoteVideoView(uid);

        int nVideoCount = mUserCount;
        int nProfile = 3;

        if (nVideoCount <= 2) {
            mnSelectItem = 2;
            ((TextView) findViewById(R.id.spinner_videor_res)).setText("超清");
        } else if (2 < nVideoCount && nVideoCount <= 4) {
            nProfile = 2;
            mnSelectItem = 1;
            ((TextView) findViewById(R.id.spinner_videor_res)).setText("高清");
        } else if (nVideoCount > 4) {
            nProfile = 1;
            mnSelectItem = 0;
            ((TextView) findViewById(R.id.spinner_videor_res)).setText("标清");
        }

        if (mPopwndMenu != null) {
            mPopwndMenu.selectItem(mnSelectItem);
        }

        // As in binding, this only resubscribes when the ceiling falls below the current profile.
        // Removing a view never raises the profile.
        if (nProfile < mnRemoteVideoProfile) {
            mnRemoteVideoProfile = nProfile;
            iterator = mlistRemoteVideo.iterator();

            while (iterator.hasNext()) {

                RemoteVideoView remoteVideoView1 = iterator.next();

                mSccEngine.subscribeVideo(remoteVideoView1.uid, mnRemoteVideoProfile, remoteVideoView1.sourceId);
            }
        }
    }

    /**
     * A plain name record per remote uid. The outer class reads its private fields directly, which
     * Java allows for an inner class.
     */
    public class UserInfo {
        private int uid;
        private String displayName;

        public int getUid() {
            return uid;
        }

        public void setUid(int uid) {
            this.uid = uid;
        }

        public String getDisplayName() {
            return displayName;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }
    }

    /**
     * Starts the one-second stats loop in mHandler. onJoinRoom calls it only after a successful
     * join.
     */
    private void _start() {

        mHandler.sendEmptyMessageDelayed(1, 1000);
    }
    /**
     * Removing every pending message 1 breaks the self-rescheduling loop, because the Handler only
     * posts the next refresh while it is handling the current one.
     */
    private void _stop() {

        mHandler.removeMessages(1);
    }

}
