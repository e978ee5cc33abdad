/*
 * Checks where VideoLayout places tiles as users join and leave, and the layout JSON the room
 * sends to the server recorder. Tiles are measured on a fixed 320x480 area so the local tile's
 * bounds can be compared as a string. The recording tests parse the latest layout from
 * SccSvrRecordBridge.last() with Gson and check uids, stream ids and fractional positions. They
 * also expect an unchanged layout not to be sent again, and no more layouts from this client once
 * a user with a lower uid is present.
 */
package tb.sccengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import tb.sccengine.scc.bridge.SccSvrRecordBridge;
import tb.sccengine.video.LocalVideoView;
import tb.sccengine.video.VideoLayout;

/** Tiles for 1, 2, 4, 6 and 9 users, and the recording layout the lowest uid sends. */
@RunWith(RobolectricTestRunner.class)
public class VideoLayoutTest {

    private ActivityController<RoomActivity> room;

    @After
    public void close() {
        room.pause().stop().destroy();
    }

    /** Lays the tiles out on 320x480 and returns the local tile's bounds and the tile count. */
    private String tiles(VideoLayout layout) {
        // Exact measure specs force a 320x480 size, whatever the activity's own window is.
        layout.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 320, 480);
        View local = layout.findViewById(R.id.fl_localvideo);
        // The format is "count: left,top widthxheight".
        return layout.getChildCount() + ": " + local.getLeft() + "," + local.getTop() + " "
                + local.getWidth() + "x" + local.getHeight();
    }

    @Test
    public void tileCounts() {
        room = Rooms.enter("81");
        VideoLayout layout = room.get().findViewById(R.id.vdhl_localvideo);
        int self = Rooms.engine().selfUid();
        assertEquals("1: 0,0 320x480", tiles(layout));
        Rooms.remoteUser(self + 1, "u1");
        // With two users the remote tile fills the area and the local tile is a 90x90 inset at
        // left 4, top 386; 386 + 90 = 476, which leaves 4 px at the bottom edge.
        assertEquals("2: 4,386 90x90", tiles(layout));          // small inset over the remote
        for (int uid = self + 2; uid <= self + 3; uid++) Rooms.remoteUser(uid, "u");
        // Four tiles in 2 columns by 2 rows: 320/2 = 160 wide and 480/2 = 240 high.
        assertEquals("4: 0,0 160x240", tiles(layout));          // 2 x 2
        for (int uid = self + 4; uid <= self + 5; uid++) Rooms.remoteUser(uid, "u");
        // Six tiles in 2 columns by 3 rows: 160 wide and 480/3 = 160 high.
        assertEquals("6: 0,0 160x160", tiles(layout));          // 2 x 3
        for (int uid = self + 6; uid <= self + 8; uid++) Rooms.remoteUser(uid, "u");
        // Nine tiles in 3 by 3: 320/3 is 106 after integer truncation, and 480/3 = 160.
        assertEquals("9: 0,0 106x160", tiles(layout));          // 3 x 3
        Rooms.engine().remoteLeave(self + 8, 0);
        Rooms.idle(10);
        // After one of nine users leaves, only the tile count is checked.
        assertTrue(tiles(layout).startsWith("8: "));
    }

    @Test
    public void lowestUidSendsTheRecordingLayout() {
        room = Rooms.enter("82");
        int self = Rooms.engine().selfUid();
        Rooms.remoteUser(self + 1, "later");
        // Idling 1.5 s gives the room time to send a layout.
        Rooms.idle(1500);
        SccSvrRecordBridge recorder = SccSvrRecordBridge.last();
        JsonArray items = JsonParser.parseString(recorder.layout()).getAsJsonObject().getAsJsonArray("layout");
        assertEquals(2, items.size());
        JsonObject local = null, remote = null;
        for (int i = 0; i < 2; i++) {
            JsonObject item = items.get(i).getAsJsonObject();
            // The local item is the one with z 1; the other item is the remote one.
            if (item.get("z").getAsInt() == 1) local = item; else remote = item;
        }
        assertEquals(self, local.get("uid").getAsInt());
        // The local item uses the device id video-default, and the remote one uses its stream id.
        assertEquals("video-default", local.get("deviceId").getAsString());
        assertEquals(self + 1, remote.get("uid").getAsInt());
        assertEquals("v" + (self + 1), remote.get("deviceId").getAsString());
        // The remote tile is the wider one, since it fills the area under the local inset.
        assertTrue(remote.get("width").getAsDouble() > local.get("width").getAsDouble());
        for (String key : new String[]{"x", "y", "width", "height"}) {
            double v = local.get(key).getAsDouble();
            // Positions and sizes are fractions of the canvas, from 0 to 1.
            assertTrue(key + "=" + v, v >= 0 && v <= 1);
        }

        // unchanged tiles are not sent again; a user with a lower uid takes over
        int sent = recorder.layoutCount();
        Rooms.idle(2000);
        // Two more seconds with the same tiles must not raise the send count.
        assertEquals(sent, recorder.layoutCount());
        Rooms.remoteUser(self - 50, "earlier");
        Rooms.idle(3000);
        // After a user with a lower uid joins, this client must send no further layout, even
        // though its tiles changed.
        assertEquals(sent, recorder.layoutCount());
    }

    @Test
    public void recordingLayoutScalesASmallViewUpToTheCanvas() {
        room = Rooms.enter("83");
        int self = Rooms.engine().selfUid();
        Rooms.remoteUser(self + 1, "full");
        Rooms.idle(1500);
        VideoLayout layout = room.get().findViewById(R.id.vdhl_localvideo);
        // The view is smaller than 1280x720, so reaching 1.0 below requires scaling up rather than
        // copying the view's own proportions.
        assertTrue(layout.getWidth() < 1280 && layout.getHeight() < 720);
        JsonArray items = JsonParser.parseString(SccSvrRecordBridge.last().layout())
                .getAsJsonObject().getAsJsonArray("layout");
        // The first item is the full-size remote tile.
        JsonObject remote = items.get(0).getAsJsonObject();     // the full-size tile, drawn first
        assertEquals(self + 1, remote.get("uid").getAsInt());
        // scaled to fit, it spans the whole recording canvas in one direction
        assertEquals(1.0, Math.max(remote.get("width").getAsDouble(), remote.get("height").getAsDouble()), 1e-6);
    }
}
