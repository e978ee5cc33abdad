package net.syvovia.medical.wz.activity.doctor;

import android.os.Bundle;
import android.widget.TextView;

import net.syvovia.medical.wz.activity.HomeActivity;
import net.syvovia.medical.wz.activity.R;
import net.syvovia.medical.wz.activity.SetActivity;
import net.syvovia.medical.wz.activity.service.PushNotificationService;
import net.syvovia.medical.wz.activity.service.DocHomeInterface;
import net.syvovia.medical.wz.bean.other.MainSceneBadge;

/**
 * 医生主页：医脉、会诊、咨询管理、签约、设置，每项带未读角标
 */
public class DocHomeActivity extends HomeActivity {

    /**
     * The action the doctor's signing form is requested under (HttpPage.query3rd).
     */
    public static final String SIGN_ACTION_NAME = "DocSign";

    @Override
    protected int layoutId() {
        return R.layout.activity_doc_home;
    }

    @Override
    protected String jobExtra() {
        return "job";
    }

    @Override
    protected void registerPush() {
        PushNotificationService.isDocHomeForeground = true;
        PushNotificationService.docHomeInterface = new DocHomeInterface() {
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
        PushNotificationService.isDocHomeForeground = false;
        PushNotificationService.docHomeInterface = null;
    }

    @Override
    protected void showBadges(MainSceneBadge badge) {
        showBadge((TextView) findViewById(R.id.tv_connection_badge), badge.getContact());
        showBadge((TextView) findViewById(R.id.tv_consulation_badge), badge.getConsult());
        showBadge((TextView) findViewById(R.id.tv_doc2user_badge), badge.getAdvisoryManage());
        showBadge((TextView) findViewById(R.id.tv_sign_badge), badge.getSign());
    }

    @Override
    protected Class<?> screenOf(int viewId, Bundle bundle) {
        bundle.putSerializable("job", job);
        switch (viewId) {
            case R.id.ll_connection:
                return DocConnectionActivity.class;
            case R.id.ll_consulation:
                return DocConsulationActivity.class;
            case R.id.ll_doc2user:
                return Doc2UserMessageMainActivity.class;
            case R.id.ll_sign:
                bundle.putSerializable("actionName", SIGN_ACTION_NAME);
                return DocSignActivity.class;
            case R.id.ll_set:
                return SetActivity.class;
            default:
                return null;
        }
    }
}
