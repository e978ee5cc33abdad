/*
 * Tests the doctor's connections screen, with its recent chats tab and its address book tab,
 * against the stub backend. openConnections signs a doctor in, taps 医脉 on the home screen and
 * keeps the new controller in the static field open. Every reopening therefore destroys the
 * previous instance first, and closeConnections clears it after each test. Helpers pick tabs from
 * the bottom bar, switch to the address book and simulate drags. The tests check which chat a row
 * opens, refreshes from a push, tab state and the header, recreation on either tab, paging when
 * the list is dragged, and an unsent draft shown as a recent chat.
 */
package net.syvovia.medical.wz.activity.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Date;

import net.syvovia.medical.wz.Medical;
import net.syvovia.medical.wz.R;
import net.syvovia.medical.wz.activity.service.PushNotificationService;
import net.syvovia.medical.wz.bean.Group;
import net.syvovia.medical.wz.bean.Job;
import net.syvovia.medical.wz.bean.coredata.CdNickname;
import net.syvovia.medical.wz.common.dao.DaoCdNickName;
import net.syvovia.medical.wz.common.widget.Tab;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stub.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class DocConnectionActivityTest {

    /**
     * Signs the doctor in and opens the connections screen from the home screen; waits for the
     * chain. The screen before is destroyed, as a phone does once it finishes: the recent chats
     * fragment is one shared instance.
     */
    static DocConnectionActivity openConnections(String doctor) throws Exception {
        if (open != null) open.pause().stop().destroy();
        Medical.freshDatabases();
        DocHomeActivity home = Robolectric.buildActivity(DocHomeActivity.class, Medical.signIn(doctor, "123456")).setup().get();
        Medical.tap(home, "医脉");
        open = Robolectric.buildActivity(DocConnectionActivity.class, Medical.next()).setup();
        final DocConnectionActivity connections = open.get();
        // Ready means the loading view is gone and the recent chats list is attached; before that
        // the rows would be empty.
        Medical.waitFor("the contacts", () -> connections.findViewById(R.id.ll_load).getVisibility() == View.GONE
                && connections.findViewById(R.id.msgList) != null);
        return connections;
    }

    /**
     * Controller of the connections screen now open, or null when none is. It is static so
     * openConnections, closeConnections and the tests share one instance.
     */
    static ActivityController<DocConnectionActivity> open;

    @After
    public void close() {
        closeConnections();
    }

    static void closeConnections() {
        if (open != null) open.pause().stop().destroy();
        open = null;
    }

    /** The tab at the index of the bottom bar (the tab container's last child). */
    static Tab tab(DocConnectionActivity connections, int index) {
        ViewGroup container = connections.findViewById(R.id.tab_container);
        // The bottom bar is the last child of tab_container, and its children are the tabs in
        // order: 0 is recent chats and 1 is the address book.
        return (Tab) ((ViewGroup) container.getChildAt(container.getChildCount() - 1)).getChildAt(index);
    }

    /** Switches to the address book and returns its list. */
    static RecyclerView addressBook(DocConnectionActivity connections) {
        tab(connections, 1).performClick();
        // Runs the pending tab switch on the main looper so lvAddressbook exists before it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return connections.findViewById(R.id.lvAddressbook);
    }

    @Test
    public void recentChatsAndAddressBookOpenTheChats() throws Exception {
        BackendServer server = Medical.server();
        int d1 = server.jobId("doctor1"), d2 = server.jobId("doctor2"), d3 = server.jobId("doctor3");
        int group = server.addGroup("心内讨论组", false, d1, d3);
        server.addMessage(d2, d1, "明天会诊吗", null);
        DocConnectionActivity connections = openConnections("doctor1");

        // The only recent chat is doctor2's message, shown as 李医生 in row 0.
        View chat = Medical.row((RecyclerView) connections.findViewById(R.id.msgList), 0);
        assertEquals("李医生", Medical.text(chat, R.id.tvUsername));
        chat.performClick();
        Intent doc2doc = Medical.next();
        assertEquals(Doc2DocChatActivity.class.getName(), doc2doc.getComponent().getClassName());
        assertEquals(d2, ((Job) doc2doc.getSerializableExtra("doc2UserJobReceived")).getId());

        // Reopening destroys the earlier instance, so the address book is checked on a fresh
        // screen.
        connections = openConnections("doctor1");
        RecyclerView book = addressBook(connections);
        // The group is listed first, ahead of the doctor rows.
        View groupRow = Medical.row(book, 0);
        assertEquals("心内讨论组", Medical.text(groupRow, R.id.adtvUsername));
        assertEquals("李医生", Medical.text(Medical.row(book, 1), R.id.adtvUsername));
        groupRow.performClick();
        Intent groupChat = Medical.next();
        assertEquals(Doc2DocGroupChatActivity.class.getName(), groupChat.getComponent().getClassName());
        assertEquals(group, ((Group) groupChat.getSerializableExtra("group")).getId());
    }

    /** A push while the screen is in front reloads the recent chats with the new message. */
    @Test
    public void aPushRefreshesTheRecentChats() throws Exception {
        BackendServer server = Medical.server();
        int d1 = server.jobId("doctor1"), d2 = server.jobId("doctor2");
        server.addMessage(d2, d1, "明天会诊吗", null);
        DocConnectionActivity connections = openConnections("doctor1");
        server.addMessage(d2, d1, "改到后天", null);
        // Invokes the screen's registered callback as a push would, after the server gains the
        // second message.
        PushNotificationService.docConnectionMessageMainInterface.callBackRefreshMessage(true);
        Medical.waitFor("the pushed message", () -> Medical.shows(connections.getWindow().getDecorView(), "改到后天"));
        assertEquals(null, Medical.dialogText());
    }

    @Test
    public void tabsSwitchTheRecentChatsTabCarriesTheBadgeAndTheHeaderFollowsTheTopRow() throws Exception {
        BackendServer server = Medical.server();
        int d1 = server.jobId("doctor1"), d3 = server.jobId("doctor3");
        server.addGroup("心内讨论组", false, d1, d3);
        server.addMessage(d3, d1, "收到", null);
        DocConnectionActivity connections = openConnections("doctor1");
        assertTrue(tab(connections, 0).isSelected());
        // Child 1 of a tab is its badge: the unread message from doctor3 shows it on recent chats
        // only.
        assertEquals(View.VISIBLE, tab(connections, 0).getChildAt(1).getVisibility());
        assertEquals(View.GONE, tab(connections, 1).getChildAt(1).getVisibility());

        // A nickname is stored under the signed-in doctor's own user id, as the group settings store it.
        CdNickname nickname = new CdNickname();
        nickname.setUser_id(((Job) connections.getIntent().getSerializableExtra("job")).getUser().getId());
        // The nickname is keyed by doctor3's job id, with type 0.
        nickname.setId(d3);
        nickname.setType(0);
        nickname.setNickname("王主任");
        nickname.setTime(new Date());
        DaoCdNickName.SaveOrUpdateCdNickName(nickname);

        RecyclerView book = addressBook(connections);
        assertTrue(tab(connections, 1).isSelected());
        assertFalse(tab(connections, 0).isSelected());
        // The recent chats list is detached once the address book tab is shown.
        assertEquals(null, connections.findViewById(R.id.msgList));
        TextView header = connections.findViewById(R.id.adtvTitlew);
        // The header names the section of the top row; the group row is on top, so it reads 群聊.
        assertEquals("群聊", header.getText().toString());
        // Three rows, and the third shows the stored nickname rather than doctor3's own name.
        assertEquals(3, book.getAdapter().getItemCount());
        assertEquals("王主任", Medical.text(Medical.row(book, 2), R.id.adtvUsername));

        // A list one pixel high, scrolled to its last row: that row is the top one.
        book.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1, View.MeasureSpec.EXACTLY));
        book.layout(0, 0, 1080, 1);
        // scrollToPosition takes effect only at the next layout, hence the second measure and
        // layout that follow.
        book.scrollToPosition(2);
        book.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1, View.MeasureSpec.EXACTLY));
        book.layout(0, 0, 1080, 1);
        // With row 2 on top, the header switches to the doctor section, 医生.
        assertEquals("医生", header.getText().toString());
    }

    /** Turning the phone recreates the screen: the system rebuilds the shown tab's fragment. */
    @Test
    public void survivesBeingRecreatedOnEitherTab() throws Exception {
        Medical.server();
        openConnections("doctor1");
        // Recreates on the recent chats tab, then reopens and recreates on the address book tab.
        // The test passes if nothing throws while the looper drains.
        open.recreate();
        addressBook(openConnections("doctor1"));
        open.recreate();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A row whose last message the doctor sent opens the other doctor's chat, not his own. */
    @Test
    public void aRowTheDoctorWroteLastOpensTheOtherDoctorsChat() throws Exception {
        BackendServer server = Medical.server();
        int d2 = server.jobId("doctor2");
        // doctor1 wrote last, yet the row must open doctor2's chat.
        server.addMessage(server.jobId("doctor1"), d2, "明天会诊吗", null);
        DocConnectionActivity connections = openConnections("doctor1");
        Medical.row((RecyclerView) connections.findViewById(R.id.msgList), 0).performClick();
        assertEquals(d2, ((Job) Medical.next().getSerializableExtra("doc2UserJobReceived")).getId());
    }

    /** Drags the list by dy pixels (positive: towards its end) and lets go. */
    private static void drag(RecyclerView list, int dy) {
        // Each event is stamped 10 ms after the previous one.
        long t = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 1000, 0));
        // Moves upward in 50 px steps. For dy 200, y runs 1000, 950, 900 and 850, the moves land
        // at 950, 900, 850 and 800, and the finger lifts at 800. Upward moves scroll the list
        // towards its end.
        for (int y = 1000; y > 1000 - dy; y -= 50) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t += 10, MotionEvent.ACTION_MOVE, 10, y - 50, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 10, 1000 - dy, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** On a second visit, with an unread chat and 19 read ones, dragging past the last row loads the rest. */
    @Test
    public void draggingPastTheLastRowLoadsEveryConversation() throws Exception {
        BackendServer server = Medical.server();
        int d1 = server.jobId("doctor1"), d3 = server.jobId("doctor3");
        // Nineteen groups with one message each, plus one unread direct message, make 20
        // conversations.
        for (int i = 1; i <= 19; i++) {
            server.addGroupMessage(d1, server.addGroup("讨论组" + i, false, d1, d3), "第" + i + "组", null);
        }
        server.addMessage(server.jobId("doctor2"), d1, "明天会诊吗", null);
        // The first opening is the first visit; the test acts on the second.
        openConnections("doctor1");
        DocConnectionActivity connections = openConnections("doctor1");
        RecyclerView list = connections.findViewById(R.id.msgList);
        // The long drag reaches the last row and the short one pulls past it; then all 20 rows are
        // expected.
        drag(list, 5000);
        drag(list, 200);
        Medical.waitFor("every conversation", () -> Medical.rows(connections, R.id.msgList) == 20);
    }

    /** A text typed to a doctor without a conversation yet, and left unsent, is listed among the recent chats. */
    @Test
    public void anUnsentTextToADoctorWithoutAConversationIsListed() throws Exception {
        BackendServer server = Medical.server();
        server.addMessage(server.jobId("doctor3"), server.jobId("doctor1"), "收到", null);
        DocConnectionActivity connections = openConnections("doctor1");
        // The address book row for 李医生 opens a doctor chat with no conversation yet.
        Screens.row(addressBook(connections), "李医生").performClick();
        Doc2DocChatActivity chat = Robolectric.buildActivity(Doc2DocChatActivity.class, Medical.next()).setup().get();
        ((EditText) chat.findViewById(R.id.etSend)).setText("病历稍后发你");
        // Back with text still in the input leaves the chat and starts the connections screen;
        // that intent is kept as back.
        chat.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent back = Medical.next();
        // The old controller is destroyed first so open holds only the screen rebuilt from back.
        closeConnections();
        open = Robolectric.buildActivity(DocConnectionActivity.class, back).setup();
        final DocConnectionActivity again = open.get();
        Medical.waitFor("the recent chats", () -> again.findViewById(R.id.ll_load).getVisibility() == View.GONE
                && again.findViewById(R.id.msgList) != null);
        // Two rows: doctor3's conversation and the new one listing the unsent draft.
        assertEquals(2, Medical.rows(again, R.id.msgList));
        assertTrue(Medical.shows(again.findViewById(R.id.msgList), "病历稍后发你"));
    }
}
