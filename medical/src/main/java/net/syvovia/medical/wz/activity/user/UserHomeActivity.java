/*
 * Patient's home screen built on the shared HomeActivity. It has three rows (health advisory,
 * signing, settings) and a badge count for each of the first two. It registers a push callback
 * while in front, and its extras give each opened screen the patient job under the keys that
 * screen reads.
 */
package net.syvovia.medical.wz.activity.user;

import android.os.Bundle;

import net.syvovia.medical.wz.activity.HomeActivity;
import net.syvovia.medical.wz.activity.R;
import net.syvovia.medical.wz.activity.SetActivity;
import net.syvovia.medical.wz.activity.service.PushNotificationService;
import net.syvovia.medical.wz.activity.service.UserHomeInterface;
import net.syvovia.medical.wz.bean.other.MainSceneBadge;

/**
 * 患者主页：健康咨询、签约、设置，每项带未读角标
 */
public class UserHomeActivity extends HomeActivity {

    /**
     * The action the patient's sign-up form is requested under (HttpPage.query3rd).
     */
    public static final String SIGN_ACTION_NAME = "UserSign";

    @Override
    protected int layoutId() {
        return R.layout.activity_user_home;
    }

    @Override
    protected String jobExtra() {
        // The patient is read from "patientJob", not "job" as on the doctor home.
        return "patientJob";
    }

    @Override
    protected void registerPush() {
        // Set and cleared as a pair with unregisterPush; only a true argument to the callback
        // refreshes the screen.
        PushNotificationService.isUserHomeForeground = true;
        PushNotificationService.userHomeInterface = new UserHomeInterface() {
            @Override
            public void callBackRefresh(boolean resetCounter) {
                if (resetCounter) {
                    postRefresh();
                }
            }
        };
    }

    @Override
    protected void unregisterPush() {
        PushNotificationService.isUserHomeForeground = false;
        PushNotificationService.userHomeInterface = null;
    }

    @Override
    protected void addRows() {
        addRow(R.drawable.ic_home_message, "健康咨询", UserMessageMainActivity.class);
        addRow(R.drawable.ic_home_sign, "签约", UserSignActivity.class);
        addRow(R.drawable.ic_home_set, "设置", SetActivity.class);
    }

    @Override
    protected int[] badges(MainSceneBadge badge) {
        // Two counts, matching the first two rows in order: advisory, then signing.
        return new int[]{badge.getAdvisory(), badge.getSign()};
    }

    @Override
    protected void putExtras(Class<?> screen, Bundle bundle) {
        // Every opened screen gets the patient under "patientJob". The message list also reads the
        // same job under "job", plus a back type naming this screen.
        bundle.putSerializable("patientJob", job);
        if (screen == UserMessageMainActivity.class) {
            bundle.putSerializable("job", job);
            bundle.putSerializable("backtype", "UserHomeActivity");
        } else if (screen == UserSignActivity.class) {
            // The action name selects the patient's sign-up form rather than the doctor's.
            bundle.putSerializable("actionName", SIGN_ACTION_NAME);
        }
    }
}
