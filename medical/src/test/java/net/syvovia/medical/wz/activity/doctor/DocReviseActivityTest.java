/*
 * Tests the doctor settings screen and the revise screens it opens: title, avatar, phone,
 * password, identity number, expert state and logout. The row helper clicks a settings row by
 * position and opens the screen it starts. Each submit reopens a fresh SetActivity, which the test
 * carries forward, so the steps must run in order. Server-side effects are checked through
 * BackendServer's log, stored password and SMS codes. An expired sign-in must leave the password
 * unchanged and lead to the login screen.
 */
package net.syvovia.medical.wz.activity.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;

import net.syvovia.medical.wz.Medical;
import net.syvovia.medical.wz.activity.IconActivity;
import net.syvovia.medical.wz.activity.LoginActivity;
import net.syvovia.medical.wz.activity.R;
import net.syvovia.medical.wz.activity.SetActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class DocReviseActivityTest {

    private static SetActivity settings() throws Exception {
        return Screens.open(SetActivity.class, Screens.fromHome("doctor1", "设置"));
    }

    /** Opens the settings row at the position and returns the screen it starts. */
    private static <T extends android.app.Activity> T row(SetActivity set, int position, Class<T> type) throws Exception {
        // Row positions as these tests use them: 0 is the avatar, 1 the title, 2 the expert
        // switch, 6 the identity number, 7 the phone, 8 the password and 10 the logout.
        Screens.item((RecyclerView) set.findViewById(R.id.rc_set), position).performClick();
        return Screens.open(type, Screens.nextOf(type));
    }

    /** Title, avatar, phone by SMS code and password are changed from the settings; then log out. */
    @Test
    public void changesTheProfileAndLogsOut() throws Exception {
        BackendServer server = Medical.server();
        DocReviseActivity title = row(settings(), 1, DocReviseActivity.class);
        Medical.type(title, R.id.adtvInformation, "副主任医师");
        shadowOf(title).clickMenuItem(R.id.submit);
        SetActivity set = Screens.open(SetActivity.class, Screens.nextOf(SetActivity.class));
        assertTrue(Screens.texts(set).contains("副主任医师"));

        IconActivity icon = row(set, 0, IconActivity.class);
        icon.findViewById(R.id.tv_choose).performClick();
        // Writes an 8×8 PNG to the cache directory and feeds its path back as the image picker
        // result, with request code 1004 and the extra result_items.
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "face.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(icon).receiveResult(Screens.next(), 1004, new Intent()
                .putStringArrayListExtra("result_items", new ArrayList<>(Collections.singletonList(png.getPath()))));
        shadowOf(icon).clickMenuItem(R.id.submit);
        set = Screens.open(SetActivity.class, Screens.nextOf(SetActivity.class));
        // The avatar upload must appear in the server log as a JobUpdateIconJson line ending in
        // bytes.
        assertTrue(server.log().stream().anyMatch(l -> l.contains("JobUpdateIconJson") && l.endsWith("bytes")));

        DocRevisePhoneActivity phone = row(set, 7, DocRevisePhoneActivity.class);
        Medical.type(phone, R.id.til_phone, "13800000099");
        phone.findViewById(R.id.tv_get_code).performClick();
        // Waits until the server has recorded a code for the new number before typing it in.
        Medical.waitFor("the SMS code", () -> server.lastSmsCode("13800000099") != null);
        Medical.type(phone, R.id.til_code, server.lastSmsCode("13800000099"));
        // The load view hiding shows that the code check has answered; submitting before then
        // would race it.
        Medical.waitFor("the code reply", () -> phone.findViewById(R.id.ll_load).getVisibility() != android.view.View.VISIBLE);
        shadowOf(phone).clickMenuItem(R.id.submit);
        set = Screens.open(SetActivity.class, Screens.nextOf(SetActivity.class));
        assertTrue(Screens.texts(set).contains("13800000099"));

        DocRevisePasswordActivity pwd = row(set, 8, DocRevisePasswordActivity.class);
        RecyclerView fields = pwd.findViewById(R.id.rc_register);
        // The values are the current password, then the new one, then the new one repeated.
        String[] values = {"123456", "654321", "654321"};
        for (int i = 0; i < 3; i++) Screens.field(Screens.item(fields, i)).setText(values[i]);
        shadowOf(pwd).clickMenuItem(R.id.submit);
        set = Screens.open(SetActivity.class, Screens.nextOf(SetActivity.class));
        assertEquals("654321", server.password("doctor1"));

        // Row 10 asks for confirmation in a dialog, and its submit leads to LoginActivity.
        Screens.item((RecyclerView) set.findViewById(R.id.rc_set), 10).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_submit).performClick();
        Screens.nextOf(LoginActivity.class);
    }

    /** Rule: the expert row asks to switch to the opposite state, and each confirmation flips it. */
    @Test
    public void togglesExpertBothWays() throws Exception {
        Medical.server();
        final SetActivity set = settings();
        // The prompts alternate, so the account starts as an expert. The loop confirms only the
        // first two, and the third pass only checks that the prompt has flipped back.
        String[] asks = {"切换为普通医生", "切换为专家", "切换为普通医生"};
        for (int i = 0; i < asks.length; i++) {
            Screens.item((RecyclerView) set.findViewById(R.id.rc_set), 2).performClick();
            assertTrue(Screens.dialog().contains(asks[i]));
            if (i == asks.length - 1) break;
            ShadowDialog.getLatestDialog().findViewById(R.id.tv_submit).performClick();
            Medical.waitFor("the answer", () -> set.findViewById(R.id.ll_load).getVisibility() != android.view.View.VISIBLE);
        }
    }

    /** Rules of the forms: a phone change needs the code, an identity number must be valid. */
    @Test
    public void refusesIncompleteForms() throws Exception {
        Medical.server();
        DocRevisePhoneActivity phone = row(settings(), 7, DocRevisePhoneActivity.class);
        Medical.type(phone, R.id.til_phone, "13800000099");
        // Submitting with a phone number but no code is refused with a toast.
        shadowOf(phone).clickMenuItem(R.id.submit);
        assertEquals("所有值不能为空", ShadowToast.getTextOfLatestToast());

        // The home button returns to a new settings screen, which the identity check opens from.
        shadowOf(phone).clickMenuItem(android.R.id.home);
        SetActivity set = Screens.open(SetActivity.class, Screens.nextOf(SetActivity.class));
        DocReviseActivity identity = row(set, 6, DocReviseActivity.class);
        // 12345 is not a valid identity number, so a dialog appears and no screen starts.
        Medical.type(identity, R.id.adtvInformation, "12345");
        shadowOf(identity).clickMenuItem(R.id.submit);
        assertTrue(Screens.dialog().contains("身份证号码错误"));
        assertNull(Screens.next());
    }

    /** Error path: a sign-in that can't be renewed is no changed password; the app signs out. */
    @Test
    public void staleSignInDoesNotChangeThePassword() throws Exception {
        BackendServer server = Medical.server();
        DocRevisePasswordActivity pwd = row(settings(), 8, DocRevisePasswordActivity.class);
        RecyclerView fields = pwd.findViewById(R.id.rc_register);
        String[] values = {"123456", "654321", "654321"};
        for (int i = 0; i < 3; i++) Screens.field(Screens.item(fields, i)).setText(values[i]);
        // Expiring the tokens and overwriting the stored password with 000000 make renewing the
        // sign-in fail at submit.
        server.expireTokens();
        pwd.getSharedPreferences("NamePwd", Context.MODE_PRIVATE).edit().putString("password", "000000").commit();
        shadowOf(pwd).clickMenuItem(R.id.submit);
        Screens.nextOf(LoginActivity.class);
        // After the failure, the server password, the local password and the toast must all show
        // that no change happened.
        assertEquals("123456", server.password("doctor1"));
        assertFalse("654321".equals(pwd.getSharedPreferences("NamePwd", Context.MODE_PRIVATE).getString("password", "")));
        assertFalse("修改成功".equals(ShadowToast.getTextOfLatestToast()));
    }
}
