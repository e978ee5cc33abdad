/*
 * Tests starting a consultation from the consultation list's group chat menu item against the stub
 * backend. One test searches for doctors on the add screen, ticks two and returns to the initial
 * screen, which then creates a consultation and starts its chat. The other starts with nobody
 * ticked and expects a refusal and no new screen.
 */
package net.syvovia.medical.wz.activity.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import net.syvovia.medical.wz.Medical;
import net.syvovia.medical.wz.activity.R;
import net.syvovia.medical.wz.bean.Group;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DocConsulationInitialActivityTest {

    private static DocConsulationInitialActivity initialScreen() throws Exception {
        DocConsulationActivity list = Screens.open(DocConsulationActivity.class,
                Screens.fromHome("doctor1", "会诊"));
        // The group chat menu item of the list opens the initial screen used by both tests.
        shadowOf(list).clickMenuItem(R.id.groupchat);
        return Screens.open(DocConsulationInitialActivity.class, Screens.nextOf(DocConsulationInitialActivity.class));
    }

    /** Search and tick two doctors, start the consultation, land in its chat. */
    @Test
    public void startsAConsultationWithTheTickedDoctors() throws Exception {
        Medical.server();
        DocConsulationInitialActivity initial = initialScreen();
        initial.findViewById(R.id.tv_add).performClick();
        final DocConsulationAddActivity add = Screens.open(DocConsulationAddActivity.class,
                Screens.nextOf(DocConsulationAddActivity.class));
        // Typing 医生 in the search field lists the matching doctors.
        Screens.field(add.findViewById(R.id.search_view)).setText("医生");
        Screens.waitForText(add, "王医生");
        RecyclerView found = add.findViewById(R.id.inGroups);
        // Two doctors match besides the signed-in one, and both are ticked.
        assertEquals(2, found.getAdapter().getItemCount());
        for (int i = 0; i < 2; i++) found.getChildAt(i).findViewById(R.id.cb_select).performClick();
        add.findViewById(R.id.tv_submit).performClick();

        // Submitting starts a fresh initial screen that now counts two added doctors.
        initial = Screens.open(DocConsulationInitialActivity.class, Screens.nextOf(DocConsulationInitialActivity.class));
        assertTrue(Screens.texts(initial).contains("继续添加(2)"));
        initial.findViewById(R.id.tv_creat_group).performClick();
        Intent chat = Screens.nextOf(DocConsulationChatActivity.class);
        Group group = (Group) chat.getSerializableExtra("group");
        // The name joins three doctors with 、 and ends with 的会诊.
        assertEquals("张医生、李医生、王医生的会诊", group.getName());
        Screens.open(DocConsulationChatActivity.class, chat);
    }

    /** Rule: a consultation needs two ticked doctors; with fewer nothing is sent. */
    @Test
    public void refusesFewerThanTwoDoctors() throws Exception {
        Medical.server();
        DocConsulationInitialActivity initial = initialScreen();
        initial.findViewById(R.id.tv_creat_group).performClick();
        // With no doctor ticked, the dialog states the rule of at least two doctors.
        assertTrue(Screens.dialog().contains("发起会诊最少需要两名医生"));
        // No intent is started after the refusal.
        assertEquals(null, Screens.next());
    }
}
