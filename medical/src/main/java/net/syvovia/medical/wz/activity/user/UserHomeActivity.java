package net.syvovia.medical.wz.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import net.syvovia.medical.wz.activity.LoginActivity;
import net.syvovia.medical.wz.activity.R;
import net.syvovia.medical.wz.activity.SetActivity;
import net.syvovia.medical.wz.activity.service.PushNotificationService;
import net.syvovia.medical.wz.activity.service.UserHomeInterface;
import net.syvovia.medical.wz.bean.Job;
import net.syvovia.medical.wz.bean.other.MainSceneBadge;
import net.syvovia.medical.wz.bean.other.SendMessage;
import net.syvovia.medical.wz.common.util.CommonUtil;
import net.syvovia.medical.wz.common.util.JsonStringUtil;
import net.syvovia.medical.wz.common.util.JwtUtil;
import net.syvovia.medical.wz.http.HttpMainSceneBadge;

/**
 * 患者主页：健康咨询、签约、设置，每项带未读角标
 */
public class UserHomeActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * The action the patient's sign-up form is requested under (HttpPage.query3rd).
     */
    public static final String SIGN_ACTION_NAME = "UserSign";

    private Job patientJob;
    private MyHandler myHandler = new MyHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_home);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("首页");
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE);
        }
        patientJob = (Job) getIntent().getSerializableExtra("patientJob");
        hideSystemUI();
        // Opened without a job (a notification while signed out): signing in again supplies it.
        if (patientJob == null) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
        }
    }

    private void hideSystemUI() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (patientJob == null) {
            return;
        }
        PushNotificationService.isUserHomeForeground = true;
        // The push service calls back off the main thread, so the refresh goes through the handler.
        PushNotificationService.userHomeInterface = new UserHomeInterface() {
            @Override
            public void callBackRefresh(boolean resetCounter) {
                if (resetCounter) {
                    SendMessage sendMessage = new SendMessage();
                    sendMessage.setCategory(2);
                    Message message = new Message();
                    message.obj = sendMessage;
                    myHandler.sendMessage(message);
                }
            }
        };
        queryBadge();
    }

    @Override
    protected void onPause() {
        super.onPause();
        PushNotificationService.isUserHomeForeground = false;
        PushNotificationService.userHomeInterface = null;
    }

    @Override
    protected void onDestroy() {
        if (myHandler != null) {
            myHandler.removeCallbacksAndMessages(null);
            myHandler.removeCallbacks(null);
        }
        super.onDestroy();
    }

    /**
     * 查询角标
     */
    private void queryBadge() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                SendMessage sendMessage = new SendMessage();
                sendMessage.setJsonString(HttpMainSceneBadge.query(patientJob.getId()));
                sendMessage.setCategory(1);
                Message message = new Message();
                message.obj = sendMessage;
                myHandler.sendMessage(message);
            }
        }).start();
    }

    private void afterQueryBadge(String jsonString) {
        // No answer or a failed one leaves the badges as they are.
        if (CommonUtil.empty(jsonString)) {
            return;
        }
        if (jsonString.equals("WRONG_TOKEN")) {
            JwtUtil.logout(getApplicationContext());
            finish();
            return;
        }
        if (jsonString.contains("ERROR")) {
            return;
        }
        MainSceneBadge badge = JsonStringUtil.mainSceneBadgeFromJsonString(jsonString);
        if (badge == null) {
            return;
        }
        showBadge((TextView) findViewById(R.id.tv_message_badge), badge.getAdvisory());
        showBadge((TextView) findViewById(R.id.tv_sign_badge), badge.getSign());
    }

    private void showBadge(TextView textView, int count) {
        if (count > 0) {
            textView.setText(String.valueOf(count));
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    /**
     * Each screen comes back by starting this one again, so this one finishes when it opens them.
     */
    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        switch (v.getId()) {
            case R.id.ll_message:
                intent.setClass(this, UserMessageMainActivity.class);
                bundle.putSerializable("job", patientJob);
                bundle.putSerializable("patientJob", patientJob);
                bundle.putSerializable("backtype", "UserHomeActivity");
                break;
            case R.id.ll_sign:
                intent.setClass(this, UserSignActivity.class);
                bundle.putSerializable("patientJob", patientJob);
                bundle.putSerializable("actionName", SIGN_ACTION_NAME);
                break;
            case R.id.ll_set:
                intent.setClass(this, SetActivity.class);
                bundle.putSerializable("patientJob", patientJob);
                break;
            default:
                return;
        }
        intent.putExtras(bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    /**
     * 静态类解决内存泄漏
     */
    static class MyHandler extends Handler {
        private WeakReference<UserHomeActivity> mActivity;

        MyHandler(UserHomeActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            UserHomeActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }
            SendMessage sendMessage = (SendMessage) msg.obj;
            switch (sendMessage.getCategory()) {
                case 1:
                    activity.afterQueryBadge(sendMessage.getJsonString());
                    break;
                case 2:
                    activity.queryBadge();
                    break;
                default:
                    break;
            }
        }
    }
}
