package net.syvovia.medical.wz.activity.doctor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import net.syvovia.medical.wz.Medical;
import net.syvovia.medical.wz.R;
import net.syvovia.medical.wz.bean.Group;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DocGroupInitialActivityTest {

    @After
    public void close() {
        DocConnectionActivityTest.closeConnections();
    }

    /** From the connections menu to the add screen, searching for the text. */
    static DocGroupAddActivity addScreen(String search) throws Exception {
        DocConnectionActivity connections = DocConnectionActivityTest.openConnections("doctor1");
        shadowOf(connections).clickMenuItem(R.id.groupchat);
        DocGroupInitialActivity initial = Robolectric.buildActivity(DocGroupInitialActivity.class, Medical.next()).setup().get();
        initial.findViewById(R.id.tv_add).performClick();
        final DocGroupAddActivity add = Robolectric.buildActivity(DocGroupAddActivity.class, Medical.next()).setup().get();
        DocSearchActivityTest.field(add.findViewById(R.id.search_view)).setText(search);
        final RecyclerView found = add.findViewById(R.id.inGroups);
        Medical.waitFor("the doctors found", () -> found.getAdapter() != null);
        return add;
    }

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
        assertEquals("继续添加(2)", Medical.text(initial, R.id.tv_add));
        initial.findViewById(R.id.tv_creat_group).performClick();
        Medical.waitFor("the group chat", () -> Medical.started(initial) != null);
        Intent chat = Medical.next();
        assertEquals(Doc2DocGroupChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("张医生、李医生、王医生", ((Group) chat.getSerializableExtra("group")).getName());
    }
}
