package net.syvovia.medical.wz.activity.user;

import android.os.Bundle;
import android.widget.TextView;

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
        return "patientJob";
    }

    @Override
    protected void registerPush() {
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
    protected void showBadges(MainSceneBadge badge) {
        showBadge((TextView) findViewById(R.id.tv_message_badge), badge.getAdvisory());
        showBadge((TextView) findViewById(R.id.tv_sign_badge), badge.getSign());
    }

    @Override
    protected Class<?> screenOf(int viewId, Bundle bundle) {
        bundle.putSerializable("patientJob", job);
        switch (viewId) {
            case R.id.ll_message:
                bundle.putSerializable("job", job);
                bundle.putSerializable("backtype", "UserHomeActivity");
                return UserMessageMainActivity.class;
            case R.id.ll_sign:
                bundle.putSerializable("actionName", SIGN_ACTION_NAME);
                return UserSignActivity.class;
            case R.id.ll_set:
                return SetActivity.class;
            default:
                return null;
        }
    }
}
