/*
 * Drives the patient's forward screen through Robolectric against the stub backend. The helper
 * opens the chat, adds a message from a second doctor, long-presses the first bubble and clicks
 * the popup's forward entry. It then builds the forward activity from the next started intent and
 * waits for its two contact rows. The tests submit once with nothing ticked and once with one
 * doctor ticked, and they check the count on the submit button as rows are ticked and unticked.
 */
package net.syvovia.medical.wz.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import net.syvovia.medical.wz.Medical;
import net.syvovia.medical.wz.activity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.backend.BackendServer;

/** Forward a message from the chat's long-press menu to the doctors the patient talks with. */
@RunWith(RobolectricTestRunner.class)
public class UserForwardActivityTest {

    /** The forward screen for doctor1's first message; doctor2 has written meanwhile. */
    private static Activity forward(BackendServer server) throws Exception {
        UserChatActivity chat = UserChatActivityTest.chat(server);
        // doctor2's message puts a second doctor into the contact list, and the wait for exactly 2
        // rows depends on it.
        server.addMessage(server.jobId("doctor2"), server.jobId("patient"), "记得复查", null);
        // The bubble is held for 700 ms so its long-press popup opens, and the forward entry in
        // that popup is clicked next.
        Medical.press(UserChatActivityTest.bubble(chat, 0), 700);
        chat.popupWindow.getContentView().findViewById(R.id.tv_forward).performClick();
        Activity forward = Robolectric.buildActivity(UserForwardActivity.class, Medical.next()).setup().get();
        Medical.waitFor("the contacts", () -> Medical.rows(forward, R.id.lvAddressbook) == 2);
        return forward;
    }

    private static void tick(Activity forward, int row) {
        // Clicking the checkbox toggles it, so calling this twice on one row unticks that row.
        Medical.row((RecyclerView) forward.findViewById(R.id.lvAddressbook), row).findViewById(R.id.cb_select).performClick();
    }

    /** The contacts row of a doctor by name. */
    private static int rowOf(Activity forward, String name) {
        RecyclerView list = forward.findViewById(R.id.lvAddressbook);
        // Only two rows exist, so any name not found in row 0 is taken to be in row 1 without
        // checking row 1.
        return name.equals(Medical.text(Medical.row(list, 0), R.id.adtvUsername)) ? 0 : 1;
    }

    @Test
    public void forwardToATickedDoctor() throws Exception {
        BackendServer server = Medical.server();
        Activity forward = forward(server);
        // Submitting with nothing ticked must raise the "nothing selected" dialog.
        forward.findViewById(R.id.tv_submit).performClick();
        assertEquals("未选择人员", Medical.dialogText());

        tick(forward, rowOf(forward, "李医生"));
        forward.findViewById(R.id.tv_submit).performClick();
        Medical.waitFor("the forward", () -> "转发成功".equals(Medical.toast()));
        // The backend log is searched for the forward action so the test proves the request
        // reached the server, not only that the toast appeared.
        assertTrue(server.log().toString().contains("MsgChatForwardJson"));
    }

    @Test
    public void untickingRemovesTheDoctorFromTheSelection() throws Exception {
        Activity forward = forward(Medical.server());
        tick(forward, 0);
        tick(forward, 1);
        // Ticking both rows gives a count of 2, and ticking row 0 again unticks it and gives 1.
        assertEquals("确定(2)", Medical.text(forward, R.id.tv_submit));
        tick(forward, 0);
        assertEquals("确定(1)", Medical.text(forward, R.id.tv_submit));
    }
}
