/*
 * Each test signs the patient in, opens settings from the home screen, clicks one row, and builds
 * the screen that row starts from the started intent. Rows 2, 4, 3 and 0 lead to the identity,
 * password, phone and avatar editors. After a submit, an editor returns to SetActivity with the
 * updated record in the patientJob extra, which patientOf() reads. The avatar test then builds
 * settings from that record, logs out from row 6 and confirms the dialog.
 */
package net.syvovia.medical.wz.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import net.syvovia.medical.wz.Medical;
import net.syvovia.medical.wz.activity.user.UserHomeActivity;
import net.syvovia.medical.wz.activity.user.UserReviseActivity;
import net.syvovia.medical.wz.activity.user.UserRevisePasswordActivity;
import net.syvovia.medical.wz.activity.user.UserRevisePhoneActivity;
import net.syvovia.medical.wz.bean.Job;
import net.syvovia.medical.wz.common.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.backend.BackendServer;

/** The patient's settings: identity, phone by SMS code, password, avatar, log out. */
@RunWith(RobolectricTestRunner.class)
public class SetActivityTest {

    /** Signs the patient in, opens the settings from the home screen and clicks a row. */
    private static Intent openRow(int row) throws Exception {
        // The home screen is built from the sign-in intent itself, so it gets the same extras a
        // real sign-in gives it.
        Activity home = Robolectric.buildActivity(UserHomeActivity.class, Medical.signIn("patient", "123456")).setup().get();
        Medical.tap(home, "设置");
        SetActivity set = Robolectric.buildActivity(SetActivity.class, Medical.next()).setup().get();
        // The row's click starts the editor, and the intent returned below is the one that editor
        // is built from.
        Medical.clickRow((RecyclerView) set.findViewById(R.id.rc_set), row);
        return Medical.next();
    }

    /**
     * Fails unless the editor went back to SetActivity. A missing extra comes back as null.
     */
    private static Job patientOf(Intent back) {
        assertEquals(SetActivity.class.getName(), back.getComponent().getClassName());
        return (Job) back.getSerializableExtra("patientJob");
    }

    @Test
    public void identityAndPassword() throws Exception {
        BackendServer server = Medical.server();
        Activity revise = Robolectric.buildActivity(UserReviseActivity.class, openRow(2)).setup().get();
        Medical.type(revise, R.id.adtvInformation, "110101199003071234");
        shadowOf(revise).clickMenuItem(R.id.submit);
        assertEquals("110101199003071234", patientOf(Medical.waitForNext("back to settings")).getIdentity());

        Activity pwd = Robolectric.buildActivity(UserRevisePasswordActivity.class, openRow(4)).setup().get();
        RecyclerView rows = pwd.findViewById(R.id.rc_register);
        // The first three rows take the old password, the new one and its confirmation. The old
        // one is the patient's starting 123456.
        String[] typed = {"123456", "654321", "654321"};
        for (int i = 0; i < 3; i++) {
            ((android.support.design.widget.TextInputLayout) rows.findViewHolderForAdapterPosition(i).itemView
                    .findViewById(R.id.adtvInformation)).getEditText().setText(typed[i]);
        }
        shadowOf(pwd).clickMenuItem(R.id.submit);
        patientOf(Medical.waitForNext("back to settings"));
        assertEquals("654321", server.password("patient"));
        // The change also updates the password saved in NamePwd, not only the one on the server.
        assertEquals("654321", pwd.getSharedPreferences("NamePwd", 0).getString("password", null));
    }

    @Test
    public void phoneBySmsCode() throws Exception {
        BackendServer server = Medical.server();
        Activity phone = Robolectric.buildActivity(UserRevisePhoneActivity.class, openRow(3)).setup().get();
        Medical.type(phone, R.id.til_phone, "13912345678");
        phone.findViewById(R.id.tv_get_code).performClick();
        Medical.waitFor("the SMS code", () -> server.lastSmsCode("13912345678") != null);
        Medical.type(phone, R.id.til_code, server.lastSmsCode("13912345678"));
        // Visibility 0 is View.VISIBLE. Waiting until the loading view is no longer visible lets
        // the code's request finish before submit.
        Medical.waitFor("the code reply", () -> phone.findViewById(R.id.ll_load).getVisibility() != 0);
        shadowOf(phone).clickMenuItem(R.id.submit);
        Job changed = patientOf(Medical.waitForNext("back to settings"));
        assertEquals("13912345678", changed.getUser().getPhone());
    }

    @Test
    public void avatarThenLogOut() throws Exception {
        Medical.server();
        IconActivity icon = Robolectric.buildActivity(IconActivity.class, openRow(0)).setup().get();
        icon.findViewById(R.id.tv_choose).performClick();
        Intent picker = shadowOf(icon).getNextStartedActivityForResult().intent;
        // A small file in the app's cache directory whose first bytes match the start of the PNG
        // signature serves as the picked image.
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        }
        // Delivers the file's path as the result of the picker start, with request code 1004 and
        // the path list under result_items.
        shadowOf(icon).receiveResult(picker, 1004,
                new Intent().putStringArrayListExtra("result_items", new ArrayList<>(Arrays.asList(png.getPath()))));
        // Empties the queue of started activities, so the next start read is the one the submit
        // causes.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the picker's start is no screen of the job
        }
        shadowOf(icon).clickMenuItem(R.id.submit);
        Job changed = patientOf(Medical.waitForNext("back to settings"));
        assertNotNull(changed.getUser().getIconInfo());
        assertTrue(FileUtil.isIconSizeCorrect(changed, icon));

        // A fresh settings screen is built from the updated record rather than reusing the one
        // openRow() created.
        SetActivity set = Robolectric.buildActivity(SetActivity.class, new Intent(RuntimeEnvironment.getApplication(), SetActivity.class)
                .putExtra("patientJob", changed)).setup().get();
        // Row 6 asks for confirmation in a dialog, and its tv_submit button confirms.
        Medical.clickRow((RecyclerView) set.findViewById(R.id.rc_set), 6);
        assertEquals("确定退出登录吗？", Medical.dialogText());
        android.app.Dialog quit = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        quit.findViewById(R.id.tv_submit).performClick();
        assertEquals(LoginActivity.class.getName(), Medical.next().getComponent().getClassName());
        // Logging out clears the password from NamePwd.
        assertEquals(null, set.getSharedPreferences("NamePwd", 0).getString("password", null));
    }
}
