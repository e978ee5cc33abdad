/*
 * Exercises the full registration form, a RecyclerView of input rows opened from the sign-in
 * screen's register link. A complete form creates the account, shows a toast, finishes, and
 * returns to the sign-in screen below it. Each invalid field is rejected with its own toast, and
 * no screen is started. A form opened again holds none of the entries typed into an earlier one.
 * After a rejected submit the tests assert that jobId() for the username is -1.
 */
package net.syvovia.medical.wz.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;

import net.syvovia.medical.wz.Medical;
import net.syvovia.medical.wz.activity.user.UserHomeActivity;
import net.syvovia.medical.wz.bean.Job;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class RegisterUserActivityTest {

    @Test
    public void fullFormRegistersAndGoesBackToSignIn() throws Exception {
        BackendServer server = Medical.server();
        final RegisterUserActivity register = open();
        fill(register, "wangfang", "abc123", "abc123", "13700000001", "110101199003074527");
        shadowOf(register).clickMenuItem(R.id.submit);
        // The started LoginActivity is the condition polled for, because it only comes after the
        // backend's reply to the submit.
        Medical.waitFor("the sign-in screen", () -> Medical.started(register) != null);
        Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Back to the sign-in screen below, not a second one on top of it.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(register.isFinishing());
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
        assertEquals("abc123", server.password("wangfang"));

        // Signing in with the new account shows that the phone and identity number reached the
        // server, since the patient record comes back in the patientJob extra.
        Job job = (Job) Medical.signIn("wangfang", "abc123").getSerializableExtra("patientJob");
        assertEquals("13700000001", job.getUser().getPhone());
        assertEquals("110101199003074527", job.getUser().getIdentity());
    }

    @Test
    public void eachCheckStopsTheSubmitWithItsMessage() throws Exception {
        BackendServer server = Medical.server();
        RegisterUserActivity register = open();
        // Each case changes one field from an otherwise valid set: an empty username, a 17-digit
        // identity number, a phone starting with 12, and passwords that differ. The last column is
        // the expected toast. All cases reuse one activity, and the toast is read right after the
        // click without waiting.
        String[][] cases = {
                {"", "abc123", "abc123", "13700000001", "110101199003074527", "所有值不能为空"},
                {"wangfang", "abc123", "abc123", "13700000001", "11010119900307452", "身份证号码格式错误"},
                {"wangfang", "abc123", "abc123", "12700000001", "110101199003074527", "手机号吗格式错误"},
                {"wangfang", "abc123", "abc124", "13700000001", "110101199003074527", "两次输入密码不同"},
        };
        for (String[] c : cases) {
            fill(register, c[0], c[1], c[2], c[3], c[4]);
            shadowOf(register).clickMenuItem(R.id.submit);
            assertEquals(c[5], ShadowToast.getTextOfLatestToast());
        }
        // No rejected submit started a screen, and the username never reached the server.
        assertNull(Medical.started(register));
        assertEquals(-1, server.jobId("wangfang"));
    }

    /** A register screen opened again starts empty: what the one left before took is not sent. */
    @Test
    public void aScreenOpenedAgainSendsNoEarlierEntries() throws Exception {
        BackendServer server = Medical.server();
        RegisterUserActivity left = open();
        fill(left, "wangfang", "abc123", "abc123", "13700000001", "110101199003074527");
        left.finish();
        RegisterUserActivity register = open();
        RecyclerView rows = (RecyclerView) register.findViewById(R.id.rc_register);
        ((TextInputLayout) rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.adtvInformation)).getEditText().setText("lina");
        shadowOf(register).clickMenuItem(R.id.submit);
        assertEquals("所有值不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals(-1, server.jobId("lina"));
    }

    /** The register screen as the sign-in screen opens it. */
    private static RegisterUserActivity open() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tv_register).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(RegisterUserActivity.class, intent).setup().get();
    }

    /** Types into the form's rows: username, password twice, phone, identity number. */
    private static void fill(RegisterUserActivity register, String... values) {
        RecyclerView rows = (RecyclerView) register.findViewById(R.id.rc_register);
        // The five values go, in order, into adapter positions 0, 1, 2, 5 and 6, and rows 3 and 4
        // are left untouched. findViewHolderForAdapterPosition returns null for a row that is not
        // laid out, so rows up to position 6 must be on screen.
        int[] positions = {0, 1, 2, 5, 6};
        for (int i = 0; i < positions.length; i++) {
            RecyclerView.ViewHolder holder = rows.findViewHolderForAdapterPosition(positions[i]);
            ((TextInputLayout) holder.itemView.findViewById(R.id.adtvInformation)).getEditText().setText(values[i]);
        }
    }
}
