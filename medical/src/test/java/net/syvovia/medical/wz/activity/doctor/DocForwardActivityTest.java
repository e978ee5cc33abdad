/*
 * Tests forwarding a message from a doctor group chat to ticked contacts, under Robolectric
 * against the stub BackendServer. forwardTheGroupMessage opens the group chat, long-presses the
 * message bubble, chooses forward from the popup and waits until the contact list has an adapter.
 * forwardToThreeRows adds a direct message so that the list holds one group and two doctors. Tests
 * then check the submit count and the forward request, tick state after row views are rebound, and
 * the header that names the kind of the top row. Teardown reuses the group chat test's close.
 */
package net.syvovia.medical.wz.activity.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.time.Duration;

import net.syvovia.medical.wz.Medical;
import net.syvovia.medical.wz.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class DocForwardActivityTest {

    @After
    public void close() {
        new Doc2DocGroupChatActivityTest().close();
    }

    /** Holds a finger on the view for 600 ms. */
    static void longPress(View view) {
        // Sends only ACTION_DOWN with no ACTION_UP, then idles the main looper for 600 ms, past
        // Android's default 500 ms long-press timeout, so the long-press handler fires.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    @Test
    public void aGroupMessageIsForwardedToATickedDoctorAndGroup() throws Exception {
        BackendServer server = Medical.server();
        int d1 = server.jobId("doctor1"), d2 = server.jobId("doctor2");
        int group = server.addGroup("讨论组", false, d1, d2);
        server.addGroupMessage(d2, group, "检查报告已出", null);
        final DocForwardActivity forward = forwardTheGroupMessage();
        RecyclerView contacts = forward.findViewById(R.id.lvAddressbook);
        // The group row comes before the doctor row in the contact list.
        assertEquals("讨论组", Medical.text(Medical.row(contacts, 0), R.id.adtvUsername));
        assertEquals("李医生", Medical.text(Medical.row(contacts, 1), R.id.adtvUsername));
        Medical.row(contacts, 0).findViewById(R.id.cb_select).performClick();
        Medical.row(contacts, 1).findViewById(R.id.cb_select).performClick();
        // Two ticks show as the count in the submit label, 确定(2).
        assertEquals("确定(2)", Medical.text(forward, R.id.tv_submit));
        forward.findViewById(R.id.tv_submit).performClick();
        // The screen finishing marks the end of the forward; the toast and the MsgTalkForwardJson
        // line in the server log are checked after that.
        Medical.waitFor("the forward", forward::isFinishing);
        assertEquals("转发成功", ShadowToast.getTextOfLatestToast());
        assertTrue(server.log().toString().contains("MsgTalkForwardJson"));
    }

    /** Forwards a group message to a list of the group and two doctors. */
    private static DocForwardActivity forwardToThreeRows() throws Exception {
        BackendServer server = Medical.server();
        int d1 = server.jobId("doctor1"), d2 = server.jobId("doctor2");
        server.addGroupMessage(d2, server.addGroup("讨论组", false, d1, d2), "检查报告已出", null);
        // A direct message from doctor3 to doctor1 adds a second doctor row, which gives the three
        // rows that theHeaderFollowsTheTopRow asserts.
        server.addMessage(server.jobId("doctor3"), d1, "收到", null);
        return forwardTheGroupMessage();
    }

    /** Opens the group chat, forwards its message "检查报告已出" and returns the forward screen with its list loaded. */
    private static DocForwardActivity forwardTheGroupMessage() throws Exception {
        Doc2DocGroupChatActivity chat = Doc2DocGroupChatActivityTest.openGroup();
        View bubble = Medical.row((RecyclerView) chat.findViewById(R.id.lvMessagesDia), 0);
        // The message text can sit in either the tail bubble view or the plain left bubble view,
        // so the test presses whichever view shows it.
        longPress(Medical.shows(bubble.findViewById(R.id.tvLeftTail), "检查报告已出")
                ? bubble.findViewById(R.id.tvLeftTail) : bubble.findViewById(R.id.tvLeft));
        chat.popupWindow.getContentView().findViewById(R.id.tv_forward).performClick();
        DocForwardActivity forward = Robolectric.buildActivity(DocForwardActivity.class, Medical.next()).setup().get();
        final RecyclerView contacts = forward.findViewById(R.id.lvAddressbook);
        // An adapter being set is the sign that the contacts have loaded.
        Medical.waitFor("the contacts", () -> contacts.getAdapter() != null);
        return forward;
    }

    /** A tick belongs to its row: the recycled view shows another row unticked, and the ticked row ticked again. */
    @Test
    public void aRecycledRowShowsItsOwnTick() throws Exception {
        RecyclerView contacts = forwardToThreeRows().findViewById(R.id.lvAddressbook);
        // Ticks the holder at position 1, then rebinds the same holder to position 2, where it
        // must show unticked, and back to position 1, where it must show ticked; this proves the
        // tick is kept per position and not per view.
        RecyclerView.ViewHolder holder = contacts.findViewHolderForAdapterPosition(1);
        CompoundButton box = holder.itemView.findViewById(R.id.cb_select);
        box.performClick();
        contacts.getAdapter().bindViewHolder(holder, 2);
        assertFalse(box.isChecked());
        contacts.getAdapter().bindViewHolder(holder, 1);
        assertTrue(box.isChecked());
    }

    /** The header names the kind of the top row: 群聊 over the group, 医生 once a doctor is on top. */
    @Test
    public void theHeaderFollowsTheTopRow() throws Exception {
        DocForwardActivity forward = forwardToThreeRows();
        RecyclerView contacts = forward.findViewById(R.id.lvAddressbook);
        TextView header = forward.findViewById(R.id.adtvTitlew);
        // Position 0 is the group, and positions 1 and 2 are doctors.
        assertEquals(3, contacts.getAdapter().getItemCount());

        onTop(contacts, 1);
        assertEquals("医生", header.getText().toString());
        onTop(contacts, 0);
        assertEquals("群聊", header.getText().toString());
        onTop(contacts, 2);
        assertEquals("医生", header.getText().toString());
    }

    /** Lays the list out one pixel high with the row at its top. */
    private static void onTop(RecyclerView list, int position) {
        // The list is one pixel high so that exactly one row is on top. It is laid out before the
        // scroll and again after it, because scrollToPosition only takes effect at the next
        // layout.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1);
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1);
    }
}
