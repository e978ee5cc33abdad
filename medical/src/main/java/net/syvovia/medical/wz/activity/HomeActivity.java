package net.syvovia.medical.wz.activity;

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

import net.syvovia.medical.wz.bean.Job;
import net.syvovia.medical.wz.bean.other.MainSceneBadge;
import net.syvovia.medical.wz.bean.other.SendMessage;
import net.syvovia.medical.wz.common.util.CommonUtil;
import net.syvovia.medical.wz.common.util.JsonStringUtil;
import net.syvovia.medical.wz.common.util.JwtUtil;
import net.syvovia.medical.wz.http.HttpMainSceneBadge;

/**
 * 主页：医生（DocHomeActivity）与患者（UserHomeActivity）共用的部分。The signed-in job comes
 * from the intent, the rows carry unread badges that the server counts and that a push refreshes
 * while the screen is in front, and each row opens its screen. The leaves name the layout, the
 * job's extra, the push fields, the badges and the rows.
 */
public abstract class HomeActivity extends AppCompatActivity implements View.OnClickListener {

    protected Job job;
    private MyHandler myHandler = new MyHandler(this);

    protected abstract int layoutId();

    /**
     * The extra the job comes under.
     */
    protected abstract String jobExtra();

    /**
     * Sets the push service's fields of this screen; the callback calls postRefresh().
     */
    protected abstract void registerPush();

    protected abstract void unregisterPush();

    protected abstract void showBadges(MainSceneBadge badge);

    /**
     * The screen a row opens, with its extras put into the bundle; null for any other view.
     */
    protected abstract Class<?> screenOf(int viewId, Bundle bundle);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutId());
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("首页");
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE);
        }
        job = (Job) getIntent().getSerializableExtra(jobExtra());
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
        registerPush();
        queryBadge();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterPush();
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
     * The push service calls back off the main thread, so the refresh goes through the handler.
     */
    protected void postRefresh() {
        SendMessage sendMessage = new SendMessage();
        sendMessage.setCategory(2);
        Message message = new Message();
        message.obj = sendMessage;
        myHandler.sendMessage(message);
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
        showBadges(badge);
    }

    protected void showBadge(TextView textView, int count) {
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
        Class<?> screen = screenOf(v.getId(), bundle);
        if (screen == null) {
            return;
        }
        intent.setClass(this, screen);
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
        private WeakReference<HomeActivity> mActivity;

        MyHandler(HomeActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            HomeActivity activity = mActivity.get();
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
