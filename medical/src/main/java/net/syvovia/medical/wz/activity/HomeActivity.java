package net.syvovia.medical.wz.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.syvovia.medical.wz.bean.Job;
import net.syvovia.medical.wz.bean.other.MainSceneBadge;
import net.syvovia.medical.wz.bean.other.SendMessage;
import net.syvovia.medical.wz.common.adapter.GridViewAdapter;
import net.syvovia.medical.wz.common.util.CommonUtil;
import net.syvovia.medical.wz.common.util.JsonStringUtil;
import net.syvovia.medical.wz.common.util.JwtUtil;
import net.syvovia.medical.wz.http.HttpMainSceneBadge;

/**
 * 主页：医生（DocHomeActivity）与患者（UserHomeActivity）共用的部分。The signed-in job comes
 * from the intent, the grid's rows carry unread badges that the server counts and that a push
 * refreshes while the screen is in front, and each row opens its screen. The leaves name the
 * layout, the job's extra, the push fields, the rows, their badges and the screens' extras.
 */
public abstract class HomeActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    protected Job job;
    private MyHandler myHandler = new MyHandler(this);
    /**
     * The grid's rows as GridViewAdapter reads them ("img", "text", "badge"), each with the
     * "screen" it opens.
     */
    private List<Map<String, Object>> rows = new ArrayList<>();
    private GridViewAdapter gridViewAdapter;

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

    /**
     * Adds the rows with addRow().
     */
    protected abstract void addRows();

    /**
     * The unread counts of the first rows, in their order; the rows after them show none.
     */
    protected abstract int[] badges(MainSceneBadge badge);

    /**
     * Puts the extras of the screen a row opens into the bundle.
     */
    protected abstract void putExtras(Class<?> screen, Bundle bundle);

    /**
     * A row of the grid: its icon (a drawable id), its name and the screen it opens; it shows no
     * badge until the server counts.
     */
    protected void addRow(int img, String text, Class<?> screen) {
        Map<String, Object> row = new HashMap<>();
        row.put("img", img);
        row.put("text", text);
        row.put("badge", 0);
        row.put("screen", screen);
        rows.add(row);
    }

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
        addRows();
        gridViewAdapter = new GridViewAdapter(this, R.layout.adapter_home_grid, rows);
        GridView gridView = (GridView) findViewById(R.id.gv_home);
        gridView.setAdapter(gridViewAdapter);
        gridView.setOnItemClickListener(this);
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
        int[] counts = badges(badge);
        for (int i = 0; i < counts.length; i++) {
            rows.get(i).put("badge", counts[i]);
        }
        gridViewAdapter.notifyDataSetChanged();
    }

    /**
     * Each screen comes back by starting this one again, so this one finishes when it opens them.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        Class<?> screen = (Class<?>) rows.get(position).get("screen");
        putExtras(screen, bundle);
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
