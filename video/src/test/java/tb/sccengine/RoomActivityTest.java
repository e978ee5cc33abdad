/*
 * Runs RoomActivity end to end through Rooms: entering a room, remote users joining and leaving,
 * the toolbar toggles, the clipboard, server recording, and the ways a room closes. Engine events
 * are fired through SccEngineBridge.last(), and the main looper is idled so the work they post
 * runs before the checks. Results are read from the engine's recorded state, the tile container's
 * child count and the latest toast text. Each closing path (the leave button, a disconnect, a
 * missing server address, a refused permission) ends with isFinishing.
 */
package tb.sccengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import tb.sccengine.scc.bridge.SccSvrRecordBridge;
import tb.sccengine.video.LocalVideoView;
import tb.sccengine.video.RemoteVideoView;
import tb.sccengine.video.VideoLayout;

/** The room: join, tiles, toasts, the toolbar, leaving and refusals. */
@RunWith(RobolectricTestRunner.class)
public class RoomActivityTest {

    /**
     * Null if a test fails before assigning it; close checks for null so teardown does not add a
     * NullPointerException on top of that failure.
     */
    private ActivityController<RoomActivity> room;

    @After
    public void close() {
        if (room != null) room.pause().stop().destroy();
    }

    @Test
    public void joinShowsTilesAndLeaves() {
        room = Rooms.enter("4321");
        RoomActivity a = room.get();
        int self = Rooms.engine().selfUid();
        // The own uid is positive once the join answer has been handled, and Rooms.enter idles the
        // looper for that.
        assertTrue(self > 0);
        assertEquals("4321", ((TextView) a.findViewById(R.id.tv_conf_id)).getText().toString());
        VideoLayout tiles = a.findViewById(R.id.vdhl_localvideo);
        // Only the local tile exists before anyone else joins.
        assertEquals(1, tiles.getChildCount());
        assertTrue(a.findViewById(R.id.fl_localvideo) instanceof LocalVideoView);
        // Entering starts video at profile 2 and also starts audio.
        assertEquals(2, Rooms.engine().videoProfile());
        assertTrue(Rooms.engine().isAudioStarted());

        Rooms.remoteUser(self + 1, "Alice");
        assertEquals("Alice加入了会诊视频", Rooms.lastToast());
        assertEquals(2, tiles.getChildCount());
        // The remote tile's place among the children is not fixed, so whichever child is a
        // RemoteVideoView is taken.
        RemoteVideoView alice = (RemoteVideoView) (tiles.getChildAt(0) instanceof RemoteVideoView
                ? tiles.getChildAt(0) : tiles.getChildAt(1));
        assertEquals("Alice", alice.getTVDisplayName().getText().toString());
        // With two users a new remote user's video is subscribed at level 3, and its audio is
        // subscribed as well.
        assertEquals(3, Rooms.engine().videoSubscription(self + 1));
        assertTrue(Rooms.engine().isAudioSubscribed(self + 1));

        // The second argument is a reason code, which the toast shows in parentheses, here 0.
        Rooms.engine().remoteLeave(self + 1, 0);
        // Idling lets the work posted by the leave event run and remove the tile.
        Rooms.idle(10);
        assertEquals("Alice已退出会诊视频 (0)", Rooms.lastToast());
        assertEquals(1, tiles.getChildCount());

        a.findViewById(R.id.btn_leave).performClick();
        Rooms.idle(10);
        assertTrue(a.isFinishing());
    }

    @Test
    public void toolbarButtons() {
        room = Rooms.enter("777");
        RoomActivity a = room.get();
        LocalVideoView local = a.findViewById(R.id.fl_localvideo);

        View video = a.findViewById(R.id.btn_video);
        video.performClick();
        // Selected means own video is off: the profile drops to 0 and the local tile shows its
        // audio-status text.
        assertTrue(video.isSelected());
        assertEquals(0, Rooms.engine().videoProfile());
        assertEquals(View.VISIBLE, local.getTvAudioStatus().getVisibility());
        video.performClick();
        assertFalse(video.isSelected());
        // Switching video on again brings back profile 2.
        assertEquals(2, Rooms.engine().videoProfile());

        View audio = a.findViewById(R.id.btn_audio);
        audio.performClick();
        // Selected here means muted: audio stops and the local tile shows its audio image.
        assertTrue(audio.isSelected());
        assertFalse(Rooms.engine().isAudioStarted());
        assertEquals(View.VISIBLE, local.getImageViewAudio().getVisibility());
        audio.performClick();
        assertTrue(Rooms.engine().isAudioStarted());

        a.findViewById(R.id.btn_switch_camera).performClick();
        // One switch moves the engine's camera to index 1.
        assertEquals(1, Rooms.engine().camera());

        // Clicking the room id copies it to the clipboard as text.
        a.findViewById(R.id.tv_conf_id).performClick();
        ClipboardManager clip = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("777", clip.getPrimaryClip().getItemAt(0).getText().toString());

        // server recording from the control dialog
        a.findViewById(R.id.btn_control).performClick();
        // The control button opens a ControlDialog, which is the latest dialog shown.
        ControlDialog controls = (ControlDialog) ShadowDialog.getLatestDialog();
        assertTrue(controls.isShowing());
        controls.findViewById(R.id.btn_svrrecord_start).performClick();
        // Recording state is read from SccSvrRecordBridge.last(); the start and stop buttons are
        // expected to switch its recording flag.
        assertTrue(SccSvrRecordBridge.last().isRecording());
        controls.findViewById(R.id.btn_svrrecord_stop).performClick();
        assertFalse(SccSvrRecordBridge.last().isRecording());
    }

    @Test
    public void disconnectClosesTheRoom() {
        room = Rooms.enter("55");
        // The engine reports a disconnect with code 9, and the toast ends with that code.
        Rooms.engine().disconnect(9);
        Rooms.idle(10);
        assertEquals("断开了连接9", Rooms.lastToast());
        assertTrue(room.get().isFinishing());
    }

    @Test
    public void joinFailsWithoutServerAddress() {
        // An empty site name is saved before entering, so the join fails and the toast ends with
        // error code 4.
        SharedPereferencesUtils.saveSiteName(org.robolectric.RuntimeEnvironment.getApplication(), "");
        room = Rooms.enter("55");
        assertEquals("加入会诊视频失败4", Rooms.lastToast());
        assertTrue(room.get().isFinishing());
    }

    @Test
    public void refusedPermissionToastsAndCloses() {
        // Built without Rooms.enter, so no permissions are granted and the activity must ask for
        // them during setup.
        room = Robolectric.buildActivity(RoomActivity.class, Rooms.joinFromStart("99")).setup();
        RoomActivity a = room.get();
        assertNotNull(shadowOf(a).getLastRequestedPermission());
        // Request code 22 and the denial of RECORD_AUDIO are delivered by hand, as the system
        // dialog would; the toast must name the denied permission and the room must close.
        a.onRequestPermissionsResult(22, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("No permission for " + Manifest.permission.RECORD_AUDIO, Rooms.lastToast());
        assertTrue(a.isFinishing());
    }
}
