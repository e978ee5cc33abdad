/*
 * Tests starting a doctor group chat and adding doctors to an existing group, under Robolectric
 * against the stub BackendServer. addScreen goes from the connections menu to the initial screen
 * and then to the add screen, types a search and waits for results; tick toggles a result's
 * checkbox. Picks carry over between the add screen and the initial screen, and creating a group
 * needs at least two of them. Adding to an existing group lists only doctors who are not yet
 * members. When the server is stopped before creating, a network message is shown and no chat
 * starts.
 */
package net.syvovia.medical.wz.activity.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import net.syvovia.medical.wz.Medical;
import net.syvovia.medical.wz.R;
import net.syvovia.medical.wz.bean.Group;
import net.syvovia.medical.wz.bean.GroupJob;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class DocGroupInitialActivityTest {

    @After
    public void close() {
        new Doc2DocGroupChatActivityTest().close();
    }

    /** From the connections menu to the add screen, searching for the text. */
    static DocGroupAddActivity addScreen(String search) throws Exception {
        // The order is fixed: the connections screen, its group chat menu item, the initial
        // screen, its add button, and then the add screen, each built from the intent the previous
        // one started.
        DocConnectionActivity connections = DocConnectionActivityTest.openConnections("doctor1");
        shadowOf(connections).clickMenuItem(R.id.groupchat);
        DocGroupInitialActivity initial = Robolectric.buildActivity(DocGroupInitialActivity.class, Medical.next()).setup().get();
        initial.findViewById(R.id.tv_add).performClick();
        final DocGroupAddActivity add = Robolectric.buildActivity(DocGroupAddActivity.class, Medical.next()).setup().get();
        DocSearchActivityTest.field(add.findViewById(R.id.search_view)).setText(search);
        final RecyclerView found = add.findViewById(R.id.inGroups);
        // An adapter being set marks the arrival of the search results.
        Medical.waitFor("the doctors found", () -> found.getAdapter() != null);
        return add;
    }

    /**
     * A second tick on the same position unticks it, as picksAreCountedCarriedBackAndTwoAreNeeded
     * relies on.
     */
    static void tick(DocGroupAddActivity add, int position) {
        Medical.row((RecyclerView) add.findViewById(R.id.inGroups), position).findViewById(R.id.cb_select).performClick();
    }

    @Test
    public void twoPickedDoctorsMakeAGroupAndItsChatOpens() throws Exception {
        Medical.server();
        DocGroupAddActivity add = addScreen("医生");
        tick(add, 0);
        tick(add, 1);
        add.findViewById(R.id.tv_submit).performClick();
        final DocGroupInitialActivity initial = Robolectric.buildActivity(DocGroupInitialActivity.class, Medical.next()).setup().get();
        // The initial screen shows the number of carried picks, here 继续添加(2).
        assertEquals("继续添加(2)", Medical.text(initial, R.id.tv_add));
        initial.findViewById(R.id.tv_creat_group).performClick();
        Medical.waitFor("the group chat", () -> Medical.started(initial) != null);
        Intent chat = Medical.next();
        assertEquals(Doc2DocGroupChatActivity.class.getName(), chat.getComponent().getClassName());
        // The group's name joins three doctor names with 、 for only two picks, so the signed-in
        // doctor is counted in.
        assertEquals("张医生、李医生、王医生", ((Group) chat.getSerializableExtra("group")).getName());
    }

    @Test
    public void picksAreCountedCarriedBackAndTwoAreNeeded() throws Exception {
        Medical.server();
        DocGroupAddActivity add = addScreen("医生");
        tick(add, 0);
        tick(add, 1);
        assertEquals("确定(2)", Medical.text(add, R.id.tv_submit));
        // Ticking position 0 again removes it, which drops the count from 2 to 1.
        tick(add, 0);
        assertEquals("确定(1)", Medical.text(add, R.id.tv_submit));
        add.findViewById(R.id.tv_submit).performClick();
        final DocGroupInitialActivity initial = Robolectric.buildActivity(DocGroupInitialActivity.class, Medical.next()).setup().get();
        assertEquals("继续添加(1)", Medical.text(initial, R.id.tv_add));
        initial.findViewById(R.id.tv_creat_group).performClick();
        // With a single pick, creating the group is refused with a dialog and no chat opens.
        assertTrue(Doc2DocGroupSetActivityTest.dialogSays("发起群聊最少需要两名群成员"));

        initial.findViewById(R.id.tv_add).performClick();
        DocGroupAddActivity again = Robolectric.buildActivity(DocGroupAddActivity.class, Medical.next()).setup().get();
        DocSearchActivityTest.field(again.findViewById(R.id.search_view)).setText("医生");
        final RecyclerView found = again.findViewById(R.id.inGroups);
        Medical.waitFor("the doctors found", () -> found.getAdapter() != null);
        // Reopening the add screen keeps the one pick, so its count shows 1, row 0 is unticked and
        // row 1 is ticked.
        assertEquals("确定(1)", Medical.text(again, R.id.tv_submit));
        assertFalse(((CheckBox) Medical.row(found, 0).findViewById(R.id.cb_select)).isChecked());
        assertTrue(((CheckBox) Medical.row(found, 1).findViewById(R.id.cb_select)).isChecked());
    }

    @Test
    public void addingToAGroupOffersOnlyDoctorsNotInIt() throws Exception {
        BackendServer server = Medical.server();
        // The group holds doctor1 and doctor2, so the search for 医生 should offer only the
        // remaining doctor.
        server.addGroup("讨论组", false, server.jobId("doctor1"), server.jobId("doctor2"));
        shadowOf(Doc2DocGroupChatActivityTest.openGroup()).clickMenuItem(R.id.add);
        Doc2DocGroupSetActivity set = Doc2DocGroupSetActivityTest.settings(Medical.next());
        Doc2DocGroupSetActivityTest.row(set, -1).findViewById(R.id.tv_button).performClick();
        DocGroupAddActivity add = Robolectric.buildActivity(DocGroupAddActivity.class, Medical.next()).setup().get();
        DocSearchActivityTest.field(add.findViewById(R.id.search_view)).setText("医生");
        final RecyclerView found = add.findViewById(R.id.inGroups);
        Medical.waitFor("the doctors found", () -> found.getAdapter() != null);
        assertEquals(1, found.getAdapter().getItemCount());
        assertEquals("王医生", Medical.text(Medical.row(found, 0), R.id.tv_name));
        tick(add, 0);
        add.findViewById(R.id.tv_submit).performClick();
        Medical.waitFor("the settings", () -> Medical.started(add) != null);
        ListView members = Doc2DocGroupSetActivityTest.settings(Medical.next()).findViewById(R.id.lv_group_set);
        // Position 1 of the member list is the newly added doctor.
        assertEquals("王医生", ((GroupJob) members.getAdapter().getItem(1)).getJob().getName());
    }

    @Test
    public void aCreateThatGetsNoAnswerShowsTheNetworkMessage() throws Exception {
        BackendServer server = Medical.server();
        DocGroupAddActivity add = addScreen("医生");
        tick(add, 0);
        tick(add, 1);
        add.findViewById(R.id.tv_submit).performClick();
        final DocGroupInitialActivity initial = Robolectric.buildActivity(DocGroupInitialActivity.class, Medical.next()).setup().get();
        // The server is stopped only after the initial screen is built, so the picks are in place
        // and only the create request goes unanswered.
        server.stop();
        initial.findViewById(R.id.tv_creat_group).performClick();
        // The load view hiding marks the end of the failed request; then the network dialog must
        // show and no activity may start.
        Medical.waitFor("the message", () -> initial.findViewById(R.id.ll_load).getVisibility() == View.GONE);
        assertTrue(Doc2DocGroupSetActivityTest.dialogSays("请检查网络链接情况"));
        assertEquals(null, Medical.started(initial));
    }
}
