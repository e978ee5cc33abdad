/*
 * Checks RoomActivity's receive and send resolution menus against how many users are in the room.
 * The engine reports levels as numbers: 1 for the lowest item, 2 for the middle one and 3 for the
 * highest. The tests expect a menu to refuse a level above the cap for the current user count and
 * to apply lower levels. The receive menu sets the subscription of every remote user. The send
 * menu changes the camera profile, except while own video is off, when the pick is kept until
 * video comes back on.
 */
package tb.sccengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The receive and send resolution menus, capped by the number of users. */
@RunWith(RobolectricTestRunner.class)
public class ResolutionMenuTest {

    /**
     * Set by each test before its first assertion; close does not check it for null.
     */
    private ActivityController<RoomActivity> room;

    @After
    public void close() {
        // Takes the activity through pause, stop and destroy so the next test starts after this
        // activity is gone.
        room.pause().stop().destroy();
    }

    private String label(int id) {
        return ((TextView) room.get().findViewById(id)).getText().toString();
    }

    /** Opens the menu of the spinner and picks one of its items. */
    private void pick(int spinner, int item) {
        room.get().findViewById(spinner).performClick();
        // The menu is a PopupWindow, and Robolectric's application shadow keeps the one shown most
        // recently.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        // The item is looked up in the popup's own content view, because the menu items are not in
        // the activity's view tree.
        menu.getContentView().findViewById(item).performClick();
    }

    @Test
    public void receiveMenuFollowsTheCap() {
        room = Rooms.enter("31");
        int self = Rooms.engine().selfUid();
        Rooms.remoteUser(self + 1, "A");                      // 2 users: up to 超清 (3)
        assertEquals("超清", label(R.id.spinner_videor_res));
        // With two users the default receive level is the top one, 3, applied to the single remote
        // user.
        assertEquals(3, Rooms.engine().videoSubscription(self + 1));

        pick(R.id.spinner_videor_res, R.id.tv_video_res_sd);
        assertEquals("标清", label(R.id.spinner_videor_res));
        assertEquals(1, Rooms.engine().videoSubscription(self + 1));
        // Picking an item is expected to dismiss the popup.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());

        Rooms.remoteUser(self + 2, "B");                      // 3 users: capped at 高清 (2)
        pick(R.id.spinner_videor_res, R.id.tv_video_res_hhd);
        // Three users cap receiving at 2, so asking for 3 leaves the earlier 1 in place and does
        // not drop to the cap.
        assertEquals(1, Rooms.engine().videoSubscription(self + 1));   // refused
        pick(R.id.spinner_videor_res, R.id.tv_video_res_hd);
        assertEquals("高清", label(R.id.spinner_videor_res));
        assertEquals(2, Rooms.engine().videoSubscription(self + 1));
        // A pick applies to every remote user, so both report 2.
        assertEquals(2, Rooms.engine().videoSubscription(self + 2));
    }

    @Test
    public void sendMenuRestartsTheCamera() {
        room = Rooms.enter("32");
        // Entering a room starts the camera at profile 2.
        assertEquals(2, Rooms.engine().videoProfile());
        pick(R.id.spinner_videosent_res, R.id.tv_video_res_hhd);
        assertEquals("超清", label(R.id.spinner_videosent_res));
        assertEquals(3, Rooms.engine().videoProfile());

        int self = Rooms.engine().selfUid();
        // Four remote users plus self make five, and at five only level 1 may be sent.
        for (int i = 1; i <= 4; i++) Rooms.remoteUser(self + i, "U" + i);   // 5 users: 标清 only
        pick(R.id.spinner_videosent_res, R.id.tv_video_res_hd);
        assertEquals("超清", label(R.id.spinner_videosent_res));
        // A refused pick leaves both the label and the running profile at 3.
        assertEquals(3, Rooms.engine().videoProfile());
        pick(R.id.spinner_videosent_res, R.id.tv_video_res_sd);
        assertEquals("标清", label(R.id.spinner_videosent_res));
        assertEquals(1, Rooms.engine().videoProfile());
    }

    @Test
    public void sendMenuLeavesTheCameraOffWhileVideoIsOff() {
        room = Rooms.enter("33");
        room.get().findViewById(R.id.btn_video).performClick();       // own video off
        // Profile 0 means the camera is not sending.
        assertEquals(0, Rooms.engine().videoProfile());
        pick(R.id.spinner_videosent_res, R.id.tv_video_res_hhd);
        assertEquals("超清", label(R.id.spinner_videosent_res));
        // The label follows the pick, but the camera stays at 0 while own video is off.
        assertEquals(0, Rooms.engine().videoProfile());
        room.get().findViewById(R.id.btn_video).performClick();       // on again, at the picked size
        // Turning video back on starts the camera at the level picked while it was off.
        assertEquals(3, Rooms.engine().videoProfile());
    }
}
