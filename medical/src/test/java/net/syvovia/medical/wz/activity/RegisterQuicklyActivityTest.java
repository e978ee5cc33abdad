/*
 * Registers a new phone number through the quick registration screen, opened from the sign-in
 * screen. The SMS code is requested and then typed in. The success dialog shows the phone as the
 * username together with the initial password 000000. Confirming the dialog returns to sign-in
 * with those credentials saved and isKeep set.
 */
package net.syvovia.medical.wz.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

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
public class RegisterQuicklyActivityTest {

    @Test
    public void theSmsCodeRegistersAndKeepsTheInitialPasswordForSignIn() throws Exception {
        final BackendServer server = Medical.server();
        final String phone = "13700000002";
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tv_register_quickly).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Opening quick registration finishes the sign-in activity, so the flow ends by starting
        // LoginActivity again, which the test asserts.
        assertTrue(login.isFinishing());
        final RegisterQuicklyActivity register =
                Robolectric.buildActivity(RegisterQuicklyActivity.class, intent).setup().get();

        Medical.type(register, R.id.til_phone, phone);
        register.findViewById(R.id.tv_get_code).performClick();
        // This toast marks the reply to the send request. From that point the button shows a 60s
        // countdown and stays disabled, which blocks a second request during the countdown.
        Medical.waitFor("the SMS", () -> "短信发送成功，5分钟内有效".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("60s", Medical.text(register, R.id.tv_get_code));
        assertFalse(register.findViewById(R.id.tv_get_code).isEnabled());

        Medical.type(register, R.id.til_code, server.lastSmsCode(phone));
        shadowOf(register).clickMenuItem(R.id.submit);
        Medical.waitFor("the success dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The two lines are joined by a newline, and the initial password shown here is the same
        // 000000 that ends up saved in NamePwd.
        assertEquals("用户名:" + phone + "\n初始密码:000000", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Medical.waitFor("the sign-in screen", () -> Medical.started(register) != null);
        assertEquals(LoginActivity.class.getName(), Medical.started(register).getComponent().getClassName());
        assertEquals(phone, Medical.namePwd().getString("username", ""));
        assertEquals("000000", Medical.namePwd().getString("password", ""));
        assertTrue(Medical.namePwd().getBoolean("isKeep", false));
    }
}
