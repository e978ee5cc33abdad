package net.syvovia.medical.wz.activity.doctor;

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
import net.syvovia.medical.wz.activity.service.DocHomeInterface;
import net.syvovia.medical.wz.bean.Job;
import net.syvovia.medical.wz.bean.other.MainSceneBadge;
import net.syvovia.medical.wz.bean.other.SendMessage;
import net.syvovia.medical.wz.common.util.CommonUtil;
import net.syvovia.medical.wz.common.util.JsonStringUtil;
import net.syvovia.medical.wz.common.util.JwtUtil;
import net.syvovia.medical.wz.http.HttpMainSceneBadge;

/**
 * 医生主页：医脉、会诊、咨询管理、签约、设置，每项带未读角标
 */
public class DocHomeActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * The action the doctor's signing form is requested under (HttpPage.query3rd).
     */
    public static final String SIGN_ACTION_NAME = "DocSign";

    private Job job;
    private MyHandler myHandler = new MyHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doc_home);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("首页");
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE);
        }
        job = (Job) getIntent().getSerializableExtra("job");
        hideSystemUI();
        // Opened without a job (a notification while signed out): signing in again supplies it.
        if (job == null) {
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
        if (job == null) {
            return;
        }
        PushNotificationService.isDocHomeForeground = true;
        // The push service calls back off the main thread, so the refresh goes through the handler.
        PushNotificationService.docHomeInterface = new DocHomeInterface() {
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
        PushNotificationService.isDocHomeForeground = false;
        PushNotificationService.docHomeInterface = null;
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
                sendMessage.setJsonString(HttpMainSceneBadge.query(job.getId()));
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
        showBadge((TextView) findViewById(R.id.tv_connection_badge), badge.getContact());
        showBadge((TextView) findViewById(R.id.tv_consulation_badge), badge.getConsult());
        showBadge((TextView) findViewById(R.id.tv_doc2user_badge), badge.getAdvisoryManage());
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
            case R.id.ll_connection:
                intent.setClass(this, DocConnectionActivity.class);
                bundle.putSerializable("job", job);
                break;
            case R.id.ll_consulation:
                intent.setClass(this, DocConsulationActivity.class);
                bundle.putSerializable("job", job);
                break;
            case R.id.ll_doc2user:
                intent.setClass(this, Doc2UserMessageMainActivity.class);
                bundle.putSerializable("job", job);
                break;
            case R.id.ll_sign:
                intent.setClass(this, DocSignActivity.class);
                bundle.putSerializable("job", job);
                bundle.putSerializable("actionName", SIGN_ACTION_NAME);
                break;
            case R.id.ll_set:
                intent.setClass(this, SetActivity.class);
                bundle.putSerializable("job", job);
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
        private WeakReference<DocHomeActivity> mActivity;

        MyHandler(DocHomeActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            DocHomeActivity activity = mActivity.get();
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
