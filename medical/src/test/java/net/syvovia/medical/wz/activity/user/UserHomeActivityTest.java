/*
 * Checks the patient's home screen against the stub backend: the badges built from server data,
 * the refresh callback, the intents each row starts, and the forced logout. The refresh callback
 * is a static interface on PushNotificationService, and a static foreground flag sits beside it.
 * Both are set once setup() has run and cleared again on pause. The first test asserts both states
 * before it clicks rows. The second test expires tokens and breaks the stored password, so renewal
 * fails and the screen sends the user back to login.
 */
package net.syvovia.medical.wz.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import net.syvovia.medical.wz.Medical;
import net.syvovia.medical.wz.activity.LoginActivity;
import net.syvovia.medical.wz.activity.SetActivity;
import net.syvovia.medical.wz.activity.service.PushNotificationService;
import net.syvovia.medical.wz.bean.Job;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stub.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class UserHomeActivityTest {

    @Test
    public void badgesCountAndEachRowOpensItsScreen() throws Exception {
        BackendServer server = Medical.server();
        // The patient's job id is kept so the Job extras of each started intent can be compared
        // with it.
        int patient = server.jobId("patient");
        server.addMessage(server.jobId("doctor1"), patient, "复诊时间到了", null);
        Intent intent = Medical.signIn("patient", "123456");
        ActivityController<UserHomeActivity> controller =
                Robolectric.buildActivity(UserHomeActivity.class, intent).setup();
        final UserHomeActivity home = controller.get();
        // setup() runs the activity through resume, which is when the foreground flag is already
        // true.
        assertTrue(PushNotificationService.isUserHomeForeground);
        // An unread message and the missing sign-up each show a badge.
        Medical.waitFor("the badges", () -> "1".equals(Medical.badge(home, "健康咨询")));
        assertEquals("1", Medical.badge(home, "签约"));
        // A pushed message refreshes the badges through the home interface.
        server.addMessage(server.jobId("doctor2"), patient, "检查结果出来了", null);
        // A direct call to the callback the push service holds starts the same refresh that a push
        // would start.
        PushNotificationService.userHomeInterface.callBackRefresh(true);
        // Unread messages from doctor1 and doctor2 make the consultation badge move from 1 to 2.
        Medical.waitFor("the refreshed badge", () -> "2".equals(Medical.badge(home, "健康咨询")));

        // Pausing must clear both static fields, or a later push would refresh a screen that is
        // not in front.
        controller.pause();
        assertFalse(PushNotificationService.isUserHomeForeground);
        assertNull(PushNotificationService.userHomeInterface);

        Intent next = Medical.clickOpens(home, "健康咨询", UserMessageMainActivity.class);
        assertEquals(patient, ((Job) next.getSerializableExtra("job")).getId());
        assertEquals(patient, ((Job) next.getSerializableExtra("patientJob")).getId());
        // The back-type extra is the caller's simple class name, passed as a string.
        assertEquals("UserHomeActivity", next.getSerializableExtra("backtype"));
        next = Medical.clickOpens(home, "签约", UserSignActivity.class);
        assertEquals(patient, ((Job) next.getSerializableExtra("patientJob")).getId());
        // The sign-up screen gets its action name from the home activity's constant.
        assertEquals(UserHomeActivity.SIGN_ACTION_NAME, next.getSerializableExtra("actionName"));
        next = Medical.clickOpens(home, "设置", SetActivity.class);
        assertEquals(patient, ((Job) next.getSerializableExtra("patientJob")).getId());

    }

    @Test
    public void aFailedRenewalLogsOut() throws Exception {
        BackendServer server = Medical.server();
        Intent intent = Medical.signIn("patient", "123456");
        // Tokens are expired so the first request from the screen needs a renewal.
        server.expireTokens();
        // The stored password no longer signs in, so the token can't be renewed.
        Medical.namePwd().edit().putString("password", "654321").commit();
        final UserHomeActivity home = Robolectric.buildActivity(UserHomeActivity.class, intent).setup().get();
        // The wait ends once the home activity has started another activity, which is the login
        // screen checked next.
        Medical.waitFor("the logout", () -> Medical.started(home) != null);
        Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The login intent must carry FLAG_ACTIVITY_NEW_TASK.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The home activity finishes itself so it does not stay behind the login screen.
        assertTrue(home.isFinishing());
        // Logging out turns off the keep-signed-in flag and removes the stored password.
        assertFalse(Medical.namePwd().getBoolean("isKeep", true));
        assertNull(Medical.namePwd().getString("password", null));
    }
}
