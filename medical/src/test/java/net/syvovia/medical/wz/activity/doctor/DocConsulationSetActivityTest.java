/*
 * Tests the consultation settings screen under Robolectric against the stub BackendServer. Each
 * test starts from openSettings, which seeds a consultation of doctor1, doctor2 and doctor3 with
 * one message and then walks from the home screen to the settings. Each later screen is opened
 * from the intent that the previous screen started, so the steps must run in the order written.
 * The tests cover removing and re-adding a member, leaving the group, the planned time, renaming,
 * the 15-character name limit and a settings row drawn into a member's recycled row view.
 */
package net.syvovia.medical.wz.activity.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import net.syvovia.medical.wz.Medical;
import net.syvovia.medical.wz.activity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class DocConsulationSetActivityTest {

    /** Signs doctor1 in and opens the settings of a consultation of doctor1..3 through its chat. */
    static DocConsulationSetActivity openSettings(BackendServer server) throws Exception {
        int d1 = server.jobId("doctor1"), d2 = server.jobId("doctor2"), d3 = server.jobId("doctor3");
        // The group name 胸痛会诊 is what the consultation list is later awaited on, and the message
        // from doctor2 gives the group something to open in the chat.
        server.addGroupMessage(d2, server.addGroup("胸痛会诊", true, d1, d2, d3), "请看心电图", null);
        DocConsulationActivity list = Screens.open(DocConsulationActivity.class,
                Screens.fromHome("doctor1", "会诊"));
        Screens.waitForText(list, "胸痛会诊");
        ((RecyclerView) list.findViewById(R.id.msgList)).getChildAt(0).performClick();
        DocConsulationChatActivity chat = Screens.open(DocConsulationChatActivity.class,
                Screens.nextOf(DocConsulationChatActivity.class));
        shadowOf(chat).clickMenuItem(R.id.add);
        DocConsulationSetActivity set = Screens.open(DocConsulationSetActivity.class,
                Screens.nextOf(DocConsulationSetActivity.class));
        // Waits for a member name so that callers can look up member rows as soon as this returns.
        Screens.waitForText(set, "王医生");
        return set;
    }

    /**
     * Presses the positive button of the newest dialog, which must be a support AlertDialog or the
     * cast fails; it is used after removing a member and after leaving.
     */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The members; remove one, add it back through the doctor search, then leave. */
    @Test
    public void removesAddsAndLeaves() throws Exception {
        BackendServer server = Medical.server();
        final DocConsulationSetActivity set = openSettings(server);
        assertTrue(Screens.texts(set).contains("李医生"));

        ListView rows = set.findViewById(R.id.lv_group_set);
        // The add-or-delete control on a member's row asks for confirmation before the member is
        // removed.
        Screens.row(rows, "王医生").findViewById(R.id.st_add_or_del).performClick();
        confirm();
        // Waits for both the row to disappear and the progress bar to hide, so the member reload
        // has finished before the add screen is opened.
        Medical.waitFor("王医生 removed and the members asked again", () -> !Screens.texts(set).contains("王医生")
                && set.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);

        Screens.click(set, "增加会诊医生");
        DocConsulationAddActivity add = Screens.open(DocConsulationAddActivity.class,
                Screens.nextOf(DocConsulationAddActivity.class));
        // Typing 王 in the search bar lists the removed doctor as the first result, which the next
        // line ticks.
        Screens.field(add.findViewById(R.id.search_view)).setText("王");
        Screens.waitForText(add, "王医生");
        ((RecyclerView) add.findViewById(R.id.inGroups)).getChildAt(0).findViewById(R.id.cb_select).performClick();
        // Submitting starts a fresh settings screen, and the rest of the test works on it rather
        // than on the old one.
        add.findViewById(R.id.tv_submit).performClick();
        DocConsulationSetActivity again = Screens.open(DocConsulationSetActivity.class,
                Screens.nextOf(DocConsulationSetActivity.class));
        Screens.waitForText(again, "王医生");

        Screens.click(again, "退出群聊并删除记录");
        confirm();
        // Leaving with confirmation leads to the connections screen, and the server log must show
        // a GroupJobQuitJson request that ended in SUCCESS.
        Screens.nextOf(DocConnectionActivity.class);
        assertTrue(server.log().stream().anyMatch(l -> l.contains("GroupJobQuitJson") && l.endsWith("SUCCESS")));
    }

    /** Rule: the planned time picked in the dialog is sent and shown on its row as yyyy-MM-dd HH:mm. */
    @Test
    public void showsThePlannedTime() throws Exception {
        DocConsulationSetActivity set = openSettings(Medical.server());
        Screens.click(set, "预计会诊时间");
        // Submits the time picker without moving it, so the test expects 00:00 on 1 January of the
        // current year, in the form year-01-01 00:00.
        ShadowDialog.getLatestDialog().findViewById(R.id.mBtn_Submit).performClick();
        Screens.waitForText(set, java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) + "-01-01 00:00");
    }

    /**
     * Returns null when the submit is refused with a dialog that mentions 过长, and otherwise
     * returns the settings screen that the submit reopens.
     */
    private static DocConsulationSetActivity revise(DocConsulationSetActivity set, String row, String text) throws Exception {
        Screens.click(set, row);
        DocReviseConsulationActivity revise = Screens.open(DocReviseConsulationActivity.class,
                Screens.nextOf(DocReviseConsulationActivity.class));
        Medical.type(revise, R.id.adtvInformation, text);
        shadowOf(revise).clickMenuItem(R.id.submit);
        // The dialog is checked first so that a refused submit does not wait for a settings screen
        // that never starts.
        if (Screens.dialog().contains("过长")) return null;
        return Screens.open(DocConsulationSetActivity.class, Screens.nextOf(DocConsulationSetActivity.class));
    }

    /** Renaming the consultation and one's own name in it; both show on the settings. */
    @Test
    public void renamesTheConsultationAndMyName() throws Exception {
        DocConsulationSetActivity set = openSettings(Medical.server());
        set = revise(set, "会诊名称", "周五胸痛会诊");
        Screens.waitForText(set, "周五胸痛会诊");
        // Revises on the screen returned by the first rename, because the first settings screen
        // has been replaced.
        set = revise(set, "我在会诊中的昵称", "张主任");
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        Screens.waitForText(set, "张主任");
    }

    /** A settings row scrolled into a member's old row view opens no member's info when tapped. */
    @Test
    public void aSettingsRowInAMembersOldViewOpensNoInfo() throws Exception {
        DocConsulationSetActivity set = openSettings(Medical.server());
        ListView rows = set.findViewById(R.id.lv_group_set);
        // Selects each position in turn and lays the list out at 1080×150 pixels so that only a
        // few rows fit, which forces views to be recycled down to the last row.
        for (int i = 0; i < rows.getCount(); i++) {
            rows.setSelection(i);
            rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(150, View.MeasureSpec.EXACTLY));
            rows.layout(0, 0, 1080, 150);
        }
        // After the loop, the last child is the leave row drawn into a view that earlier held a
        // member.
        View last = rows.getChildAt(rows.getChildCount() - 1);
        assertTrue(Screens.texts(last).contains("退出群聊并删除记录"));
        last.performClick();
        // Tapping that row must start no activity at all.
        assertNull(Screens.next());
    }

    /** Rule: a name longer than 15 characters is refused on the screen. */
    @Test
    public void refusesAnOverlongName() throws Exception {
        DocConsulationSetActivity set = openSettings(Medical.server());
        // The name is 16 characters, one more than the 15 allowed, so revise returns null.
        assertNull(revise(set, "会诊名称", "一二三四五六七八九十一二三四五六"));
        assertNull(Screens.next());
    }
}
