/*
 * Doctor's home screen built on the shared HomeActivity. It names the layout, the extra key for
 * the signed-in job and the five rows, and it registers a push callback while in front. It
 * supplies the unread counts for the rows and fills the extras for each screen a row opens.
 */
package net.syvovia.medical.wz.activity.doctor;

import android.os.Bundle;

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
        // The signed-in doctor is read from, and written back under, the key "job"; the patient
        // home uses "patientJob" instead.
        return "job";
    }

    @Override
    protected void registerPush() {
        // The flag and the callback are set together and cleared together in unregisterPush. While
        // they are set, the service can refresh this screen; only a true argument triggers
        // postRefresh.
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
    protected void addRows() {
        addRow(R.drawable.ic_home_connection, "医脉", DocConnectionActivity.class);
        addRow(R.drawable.ic_home_consulation, "会诊", DocConsulationActivity.class);
        addRow(R.drawable.ic_home_doc2user, "咨询管理", Doc2UserMessageMainActivity.class);
        addRow(R.drawable.ic_home_sign, "签约", DocSignActivity.class);
        addRow(R.drawable.ic_home_set, "设置", SetActivity.class);
    }

    @Override
    protected int[] badges(MainSceneBadge badge) {
        // The four counts follow the order of the first four rows in addRows (contacts,
        // consultation, advisory management, signing). Settings gets no count.
        return new int[]{badge.getContact(), badge.getConsult(), badge.getAdvisoryManage(), badge.getSign()};
    }

    @Override
    protected void putExtras(Class<?> screen, Bundle bundle) {
        // Every row's screen receives the doctor under "job". Only the signing screen also gets
        // the action name, so it can ask for the doctor's form instead of the patient's.
        bundle.putSerializable("job", job);
        if (screen == DocSignActivity.class) {
            bundle.putSerializable("actionName", SIGN_ACTION_NAME);
        }
    }
}
