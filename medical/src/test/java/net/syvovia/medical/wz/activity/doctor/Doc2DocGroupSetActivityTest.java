/*
 * Robolectric tests drive the doctor group settings screen against the stub backend. Each test
 * seeds a group on the server, opens its chat, and reaches the settings through the chat's add
 * menu item. It then acts on rows of the settings list. The helpers build the settings screen once
 * its member adapter exists, find a row by its GroupJob id, press the latest dialog's positive
 * button, and run the revise screen with a typed name. Every next screen is built from
 * Medical.next(), the intent the previous screen just started, so steps must run in the order the
 * app starts them.
 */
package net.syvovia.medical.wz.activity.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import net.syvovia.medical.wz.Medical;
import net.syvovia.medical.wz.R;
import net.syvovia.medical.wz.bean.GroupJob;
import net.syvovia.medical.wz.bean.Job;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class Doc2DocGroupSetActivityTest {

    @After
    public void close() {
        // Teardown is borrowed from the group chat test, whose openGroup helper these tests use to
        // reach the settings.
        new Doc2DocGroupChatActivityTest().close();
    }

    /** The settings screen built from the intent, once its rows are laid out. */
    static Doc2DocGroupSetActivity settings(Intent intent) throws Exception {
        final Doc2DocGroupSetActivity set = Robolectric.buildActivity(Doc2DocGroupSetActivity.class, intent).setup().get();
        // The adapter is null until the members arrive, and row() would fail on a null adapter if
        // it were called earlier.
        Medical.waitFor("the members", () -> ((ListView) set.findViewById(R.id.lv_group_set)).getAdapter() != null);
        return set;
    }

    /** The row of the settings list whose GroupJob has the id (members have their own ids). */
    static View row(Doc2DocGroupSetActivity set, int id) {
        ListView list = set.findViewById(R.id.lv_group_set);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The tests pass negative ids (-3, -4, -5) for the setting rows, while members match
            // on their own ids. getView with a null convertView inflates a fresh row bound to that
            // item, so clicks on it reach the row's own listeners.
            if (((GroupJob) list.getAdapter().getItem(i)).getId() == id) return list.getAdapter().getView(i, null, list);
        }
        throw new AssertionError("no row " + id);
    }

    /**
     * Presses the positive button of whichever dialog opened last, so it must follow the click
     * that shows the confirmation.
     */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Opens the revise screen from the row, enters the name and submits it. */
    static DocReviseGroupActivity revise(View row, String name) {
        row.findViewById(R.id.tv_content).performClick();
        // The revise screen is built from the intent the click on tv_content started.
        DocReviseGroupActivity revise = Robolectric.buildActivity(DocReviseGroupActivity.class, Medical.next()).setup().get();
        Medical.type(revise, R.id.adtvInformation, name);
        shadowOf(revise).clickMenuItem(R.id.submit);
        return revise;
    }

    @Test
    public void settingsRemoveAMemberRenameTheGroupAndLeave() throws Exception {
        BackendServer server = Medical.server();
        server.addGroup("讨论组", false, server.jobId("doctor1"), server.jobId("doctor2"), server.jobId("doctor3"));
        Doc2DocGroupChatActivity chat = Doc2DocGroupChatActivityTest.openGroup();
        shadowOf(chat).clickMenuItem(R.id.add);
        final Doc2DocGroupSetActivity set = settings(Medical.next());
        ListView list = set.findViewById(R.id.lv_group_set);
        // Eight rows for a group of three doctors; after one member is removed the count drops to
        // seven.
        assertEquals(8, list.getAdapter().getCount());

        // Index 1 holds the member to remove, and its name is checked before its delete switch is
        // clicked.
        GroupJob doctor3 = (GroupJob) list.getAdapter().getItem(1);
        assertEquals("王医生", doctor3.getJob().getName());
        row(set, doctor3.getId()).findViewById(R.id.st_add_or_del).performClick();
        confirm();
        // The count is asserted only after the success toast appears, so the list already reflects
        // the removal.
        Medical.waitFor("the removal", () -> "移出成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(7, list.getAdapter().getCount());

        // The member row opens the member's info screen, whose submit button then starts a chat
        // carrying doctor2's job.
        row(set, ((GroupJob) list.getAdapter().getItem(0)).getId()).performClick();
        Intent info = Medical.next();
        assertEquals(DocGroupDocInfoActivity.class.getName(), info.getComponent().getClassName());
        DocGroupDocInfoActivity member = Robolectric.buildActivity(DocGroupDocInfoActivity.class, info).setup().get();
        member.findViewById(R.id.mBtn_Submit).performClick();
        assertEquals(server.jobId("doctor2"), ((Job) Medical.next().getSerializableExtra("doc2UserJobReceived")).getId());

        // Row -3 carries the group name; the renamed settings screen is rebuilt from the intent
        // the revise screen starts.
        final DocReviseGroupActivity revise = revise(row(set, -3), "心内科会诊组");
        Medical.waitFor("the renamed group", () -> Medical.started(revise) != null);
        Doc2DocGroupSetActivity renamed = settings(Medical.next());
        assertTrue(Medical.shows(row(renamed, -3), "心内科会诊组"));

        // Row -5 holds the exit control; once confirmed, leaving lands on the connections screen.
        row(renamed, -5).findViewById(R.id.tv_exit).performClick();
        confirm();
        Medical.waitFor("leaving", () -> Medical.started(renamed) != null);
        assertEquals(DocConnectionActivity.class.getName(), Medical.next().getComponent().getClassName());
    }

    static boolean dialogSays(String message) {
        // Searches the whole decor view of the latest dialog for the text.
        return Medical.shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), message);
    }

    @Test
    public void myNameInTheGroupIsOneToFifteenCharacters() throws Exception {
        BackendServer server = Medical.server();
        server.addGroup("讨论组", false, server.jobId("doctor1"), server.jobId("doctor2"));
        shadowOf(Doc2DocGroupChatActivityTest.openGroup()).clickMenuItem(R.id.add);
        Doc2DocGroupSetActivity set = settings(Medical.next());

        DocReviseGroupActivity revise = revise(row(set, -4), "  ");
        assertTrue(dialogSays("输入不能为空！"));
        Medical.type(revise, R.id.adtvInformation, "一二三四五六七八九十一二三四五六");
        shadowOf(revise).clickMenuItem(R.id.submit);
        assertTrue(dialogSays("输入的昵称过长！"));
        assertEquals(null, Medical.started(revise));

        final DocReviseGroupActivity accepted = revise(row(set, -4), "一二三四五六七八九十一二三四五");
        Medical.waitFor("the new name", () -> Medical.started(accepted) != null);
        assertTrue(Medical.shows(row(settings(Medical.next()), -4), "一二三四五六七八九十一二三四五"));
    }
}
