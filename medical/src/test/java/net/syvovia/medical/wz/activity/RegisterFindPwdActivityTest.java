/*
 * Drives the password reset screen, opened from the find-password link on the sign-in screen,
 * through the SMS code flow. A correct code resets the patient account's password to 000000,
 * returns to sign-in, and saves the phone, the new password and isKeep. An empty code is refused
 * at once with a toast and no loading view, and a wrong code is refused after the backend replies,
 * leaving the password unchanged.
 */
package net.syvovia.medical.wz.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import net.syvovia.medical.wz.Medical;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class RegisterFindPwdActivityTest {

    @Test
    public void theSmsCodeResetsThePassword() throws Exception {
        final BackendServer server = Medical.server();
        final RegisterFindPwdActivity reset = open();
        Medical.type(reset, R.id.til_phone, "13900000001");
        reset.findViewById(R.id.tv_get_code).performClick();
        // The test waits until the code exists and the loading view is GONE, so the send request
        // has finished before the code is typed and submitted.
        Medical.waitFor("the SMS", () -> server.lastSmsCode("13900000001") != null
                && reset.findViewById(R.id.ll_load).getVisibility() == View.GONE);

        Medical.type(reset, R.id.til_code, server.lastSmsCode("13900000001"));
        shadowOf(reset).clickMenuItem(R.id.submit);
        Medical.waitFor("the success dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Medical.waitFor("the sign-in screen", () -> Medical.started(reset) != null);
        assertEquals(LoginActivity.class.getName(), Medical.started(reset).getComponent().getClassName());
        // The phone 13900000001 resolves to the patient account, whose stored password is now the
        // fixed 000000.
        assertEquals("000000", server.password("patient"));
        // The saved username is the phone as it was typed, not the account's username.
        assertEquals("13900000001", Medical.namePwd().getString("username", ""));
        assertEquals("000000", Medical.namePwd().getString("password", ""));
        assertTrue(Medical.namePwd().getBoolean("isKeep", false));
    }

    @Test
    public void anEmptyOrWrongCodeIsRefused() throws Exception {
        final BackendServer server = Medical.server();
        final RegisterFindPwdActivity reset = open();
        Medical.type(reset, R.id.til_phone, "13900000001");
        // Only the phone is filled, so the empty-field toast is already there after the click and
        // the loading view never appears.
        shadowOf(reset).clickMenuItem(R.id.submit);
        assertEquals("所有值不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, reset.findViewById(R.id.ll_load).getVisibility());

        reset.findViewById(R.id.tv_get_code).performClick();
        Medical.waitFor("the SMS", () -> reset.findViewById(R.id.ll_load).getVisibility() == View.GONE);
        String code = server.lastSmsCode("13900000001");
        // Types a code that always differs from the one sent: if the server sent 000001, then
        // 000002 is typed, otherwise 000001.
        Medical.type(reset, R.id.til_code, code.equals("000001") ? "000002" : "000001");
        shadowOf(reset).clickMenuItem(R.id.submit);
        Medical.waitFor("the refusal", () -> "验证码错误请重新获取".equals(ShadowToast.getTextOfLatestToast()));
        // 123456 is the patient's starting password, the same one the sign-in tests use, so the
        // refusal changed nothing.
        assertEquals("123456", server.password("patient"));
    }

    /**
     * Opens the reset screen through its real entry point: a click on the sign-in screen's
     * find-password link, then the intent that click started. The reset screen therefore gets
     * exactly the extras the sign-in screen passes.
     */
    private static RegisterFindPwdActivity open() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tv_find_pwd).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(RegisterFindPwdActivity.class, intent).setup().get();
    }
}
