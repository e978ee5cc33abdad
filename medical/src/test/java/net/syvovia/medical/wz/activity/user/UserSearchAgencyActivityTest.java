/*
 * Walks the patient's doctor search across two screens, each built from the intent the previous
 * one started. The agency screen lists tags and their agencies. An agency row opens the doctor
 * screen, which lists branches and their doctors. A doctor row then either opens the chat or shows
 * a prompt. The helpers wait on row counts because the lists load asynchronously. One test puts an
 * adapter straight onto the agency list to check that all rows show.
 */
package net.syvovia.medical.wz.activity.user;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.syvovia.medical.wz.Medical;
import net.syvovia.medical.wz.activity.R;
import net.syvovia.medical.wz.bean.Agency;
import net.syvovia.medical.wz.bean.Job;
import net.syvovia.medical.wz.common.adapter.UserSearchAgencyAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Find a doctor: tags and agencies, then branches and doctors, then the chat or the prompt. */
@RunWith(RobolectricTestRunner.class)
public class UserSearchAgencyActivityTest {

    /** The agency search, opened from the message list's menu after the patient signs in. */
    static Activity agencies() throws Exception {
        // The path to the search screen runs from sign-in to the home screen, then the
        // consultation row, the message list and that list's menu item.
        Activity home = Robolectric.buildActivity(UserHomeActivity.class, Medical.signIn("patient", "123456")).setup().get();
        Medical.tap(home, "健康咨询");
        Activity list = Robolectric.buildActivity(UserMessageMainActivity.class, Medical.next()).setup().get();
        shadowOf(list).clickMenuItem(R.id.consulation);
        Activity search = Robolectric.buildActivity(UserSearchAgencyActivity.class, Medical.next()).setup().get();
        // The first tag has exactly one agency, so this wait also shows that a new screen starts
        // on the first tag.
        Medical.waitFor("agencies of the first tag", () -> Medical.rows(search, R.id.rc_angecy) == 1);
        return search;
    }

    /** Clicks an agency and waits for its first branch's doctors. */
    static Activity doctors(Activity search, int agencyRow) throws Exception {
        // Clicking an agency starts the doctor screen, and that screen is built from the intent
        // the click started.
        Medical.clickRow((RecyclerView) search.findViewById(R.id.rc_angecy), agencyRow);
        Activity doctors = Robolectric.buildActivity(UserSearchDoctorActivity.class, Medical.next()).setup().get();
        // Any number of doctors ends the wait, because the branch being shown decides how many
        // there are.
        Medical.waitFor("doctors", () -> Medical.rows(doctors, R.id.rc_doctor) > 0);
        return doctors;
    }

    @Test
    public void findADoctorAndOpenTheChat() throws Exception {
        Medical.server();
        Activity search = agencies();
        // 儿科: both hospitals; the children's hospital's only doctor takes no consultations.
        Medical.clickRow((RecyclerView) search.findViewById(R.id.rc_tag), 1);
        // The second tag lists two agencies, and row 1 is the children's hospital named in the
        // comment above.
        Medical.waitFor("agencies of the second tag", () -> Medical.rows(search, R.id.rc_angecy) == 2);
        Activity kids = doctors(search, 1);
        Medical.clickRow((RecyclerView) kids.findViewById(R.id.rc_doctor), 0);
        // A doctor who takes no consultations gets a dialog and no started activity.
        assertEquals("该医生未开启患者咨询", Medical.dialogText());
        assertEquals(null, Medical.started(kids));

        // Agency row 0 of the same tag has a doctor who does take consultations, so the click
        // opens the chat with that doctor.
        Activity heart = doctors(search, 0);
        Medical.clickRow((RecyclerView) heart.findViewById(R.id.rc_doctor), 0);
        Intent chat = Medical.next();
        assertEquals(UserChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("张医生", ((Job) chat.getSerializableExtra("jobReceived")).getName());
    }

    @Test
    public void aNewScreenStartsOnItsFirstTagAndBranch() throws Exception {
        Medical.server();
        Activity first = agencies();
        Medical.clickRow((RecyclerView) first.findViewById(R.id.rc_tag), 1);
        // A second search screen must not keep the tag chosen on the first one, which the one-row
        // wait in agencies() confirms.
        Activity again = agencies();
        Medical.clickRow((RecyclerView) again.findViewById(R.id.rc_tag), 1);
        Medical.waitFor("agencies of the second tag", () -> Medical.rows(again, R.id.rc_angecy) == 2);

        Activity hospital = doctors(again, 0);
        // Branch 1 of the first agency lists the surgeon as its first doctor.
        Medical.clickRow((RecyclerView) hospital.findViewById(R.id.rc_branch), 1);
        Medical.waitFor("the surgeons", () -> "李医生".equals(firstDoctor(hospital)));
        // A fresh doctor screen for the same agency must load that branch again when branch 1 is
        // clicked there.
        Activity back = doctors(again, 0);
        Medical.clickRow((RecyclerView) back.findViewById(R.id.rc_branch), 1);
        Medical.waitFor("the surgeons", () -> "李医生".equals(firstDoctor(back)));
    }

    /** A search that finds eleven agencies lists the eleventh too. */
    @Test
    public void elevenAgenciesAllShow() throws Exception {
        Medical.server();
        Activity search = agencies();
        List<Agency> found = new ArrayList<>();
        for (int i = 1; i <= 11; i++) {
            Agency agency = new Agency();
            agency.setId(i);
            agency.setName("第" + i + "医院");
            found.add(agency);
        }
        RecyclerView list = search.findViewById(R.id.rc_angecy);
        // The adapter is set directly with eleven agencies, so the rows do not depend on what the
        // backend returns.
        list.setAdapter(new UserSearchAgencyAdapter(search, R.layout.adapter_search_angecy, found, null));
        // Row positions start at zero, so position 10 is the eleventh agency.
        assertEquals("第11医院", Medical.text(Medical.row(list, 10), R.id.tv_name));
    }

    private static String firstDoctor(Activity doctors) {
        RecyclerView list = doctors.findViewById(R.id.rc_doctor);
        // The view holder is null while the row is not laid out, so null is returned and the
        // waiting check tries again.
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        return row == null ? null : Medical.text(row.itemView, R.id.tv_name);
    }
}
