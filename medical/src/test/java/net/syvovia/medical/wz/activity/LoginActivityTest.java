/*
 * Drives sign-in against the backend that Medical.server() returns. A patient account and a doctor
 * account each reach their own home activity, and a phone number signs in as the account it
 * belongs to. Empty fields and a refused password show their messages in tv_error, and credentials
 * saved with isKeep sign in without a tap. Every test calls Medical.server() before it signs in or
 * builds an activity.
 */
package net.syvovia.medical.wz.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import net.syvovia.medical.wz.Medical;
import net.syvovia.medical.wz.activity.doctor.DocHomeActivity;
import net.syvovia.medical.wz.activity.user.UserHomeActivity;
import net.syvovia.medical.wz.bean.Job;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void patientReachesTheirHomeScreen() throws Exception {
        Medical.server();
        // Only the component of the returned intent is checked, so this test covers where the role
        // leads and nothing about the extras.
        Intent home = Medical.signIn("patient", "123456");
        assertEquals(UserHomeActivity.class.getName(), home.getComponent().getClassName());
    }

    @Test
    public void doctorReachesTheirHomeScreen() throws Exception {
        Medical.server();
        Intent home = Medical.signIn("doctor1", "123456");
        assertEquals(DocHomeActivity.class.getName(), home.getComponent().getClassName());
    }

    /** Signed in by phone, the app keeps the account's username: its databases and XMPP account are named after it. */
    @Test
    public void signingInByPhoneKeepsTheAccountsUsername() throws Exception {
        Medical.server();
        Medical.signIn("13800000003", "123456");
        // The key checked is username, not the phone that was typed. The default of "" makes a
        // missing key fail the comparison instead of returning null.
        assertEquals("doctor3", Medical.namePwd().getString("username", ""));
    }

    @Test
    public void emptyFieldsAndAWrongPasswordShowTheirMessages() throws Exception {
        Medical.server();
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The checks run in order: with both fields empty only the username message shows, and
        // typing a username then exposes the password check.
        Medical.type(login, R.id.til_username, "");
        login.findViewById(R.id.tv_login).performClick();
        assertEquals("用户名不能为空", Medical.text(login, R.id.tv_error));
        Medical.type(login, R.id.til_username, "patient");
        login.findViewById(R.id.tv_login).performClick();
        assertEquals("密码不能为空", Medical.text(login, R.id.tv_error));

        Medical.type(login, R.id.til_password, "654321");
        login.findViewById(R.id.tv_login).performClick();
        // A wrong password is only refused after a backend reply, so its message is polled for
        // instead of being asserted right after the click.
        Medical.waitFor("the refusal", () -> "用户名或密码错误".equals(Medical.text(login, R.id.tv_error)));
        assertNull(Medical.started(login));
        // The refusal starts no screen and leaves no password saved in NamePwd.
        assertEquals("", Medical.namePwd().getString("password", ""));
    }

    @Test
    public void storedCredentialsSignInByThemselves() throws Exception {
        Medical.server();
        // commit() writes synchronously, so the username, password and isKeep flag are in place
        // before the activity built on the next line reads them.
        Medical.namePwd().edit().putString("username", "doctor2").putString("password", "123456")
                .putBoolean("isKeep", true).commit();
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Medical.waitFor("the home screen", () -> Medical.started(login) != null);
        Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DocHomeActivity.class.getName(), home.getComponent().getClassName());
        // The job extra carries the doctor2 account's record, and the test identifies it by its
        // name.
        assertEquals("李医生", ((Job) home.getSerializableExtra("job")).getName());
    }
}
