/*
 * Opens the stats panel in a room and reads its rows after letting the refresh timer run. The
 * panel is a RecyclerView, which creates children only after it is measured and laid out, so
 * rows() gives it a fixed size first. The test expects two rows for the video and audio being
 * sent, two more for each remote user, and that user's rows to go once the user leaves.
 */
package tb.sccengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The stats panel, one row per sent and received stream, refreshed each second. */
@RunWith(RobolectricTestRunner.class)
public class StatsPanelTest {

    private ActivityController<RoomActivity> room;

    @After
    public void close() {
        room.pause().stop().destroy();
    }

    /**
     * A height of 4000 px leaves room to bind every row at once, so the child count equals the row
     * count; each row's tv_status_value text is collected.
     */
    private List<String> rows(RecyclerView panel) {
        panel.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        panel.layout(0, 0, 400, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < panel.getChildCount(); i++) {
            rows.add(((TextView) panel.getChildAt(i).findViewById(R.id.tv_status_value)).getText().toString());
        }
        return rows;
    }

    @Test
    public void panelShowsStreams() {
        room = Rooms.enter("61");
        RoomActivity a = room.get();
        RecyclerView panel = a.findViewById(R.id.rv_status);
        assertEquals(View.GONE, panel.getVisibility());
        a.findViewById(R.id.toggleButton_showdata).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());

        // 2100 ms covers two one-second refreshes with some margin, so the panel has filled.
        Rooms.idle(2100);
        List<String> rows = rows(panel);
        assertEquals(2, rows.size());                          // video and audio sent
        // The first row is the sent video, reported at 640x480.
        assertTrue(rows.get(0), rows.get(0).contains("width:640\nheight:480"));

        int self = Rooms.engine().selfUid();
        Rooms.remoteUser(self + 1, "A");
        Rooms.idle(2000);
        rows = rows(panel);
        assertEquals(4, rows.size());
        // A received video row names the remote uid and its stream "v" + uid, and reports
        // 1280x720.
        assertTrue(rows.toString(), rows.toString().contains("uid:" + (self + 1) + "\nsourceID:v" + (self + 1)));
        assertTrue(rows.toString().contains("width:1280\nheight:720"));
        // The received audio row is found as the one that contains outputLevel.
        String audioIn = rows.stream().filter(row -> row.contains("outputLevel:")).findFirst().get();
        assertTrue(audioIn, audioIn.contains("\nbytesReceived:") && audioIn.contains("\npacketsReceived:"));

        Rooms.engine().remoteLeave(self + 1, 0);
        Rooms.idle(1000);
        // The refresh one second after the leave drops both of that user's rows.
        assertEquals(2, rows(panel).size());

        a.findViewById(R.id.toggleButton_showdata).performClick();
        assertEquals(View.GONE, panel.getVisibility());
    }
}
