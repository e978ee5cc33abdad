/*
 * Shows the patient's tags and the agencies for the selected tag. onCreate sets up both lists,
 * then initial fetches the tags on a worker thread. MyHandler lays the tags out with the first one
 * selected and fetches that tag's agencies through initial2. Tapping another tag changes the
 * static UserSearchTagAdapter.clickId and queries again. Every agency query carries a request
 * number, and replies other than the latest are dropped. Tapping an agency opens
 * UserSearchDoctorActivity, and back or up returns to UserMessageMainActivity, forwarding job,
 * patientJob and backtype.
 */
package net.syvovia.medical.wz.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.syvovia.medical.wz.activity.R;
import net.syvovia.medical.wz.bean.Agency;
import net.syvovia.medical.wz.bean.Job;
import net.syvovia.medical.wz.bean.Tag;
import net.syvovia.medical.wz.bean.other.SendMessage;
import net.syvovia.medical.wz.common.ContextUtil;
import net.syvovia.medical.wz.common.adapter.UserSearchAgencyAdapter;
import net.syvovia.medical.wz.common.adapter.UserSearchTagAdapter;
import net.syvovia.medical.wz.common.myInterface.OnItemClickListener;
import net.syvovia.medical.wz.common.util.Common;
import net.syvovia.medical.wz.common.util.JsonStringUtil;
import net.syvovia.medical.wz.common.util.JwtUtil;
import net.syvovia.medical.wz.http.HttpAgency;
import net.syvovia.medical.wz.http.HttpTag;
import net.syvovia.medical.wz.http.HttpUtil;

/**
 * desc 预约挂号:选择医院界面。这是根据第一个界面的标签选择的医院
 */
public class UserSearchAgencyActivity extends AppCompatActivity {
    /**
     * Read from the "job" extra and only passed on, to the tag adapter and to the next screens.
     */
    private Job job;
    /**
     * Read from the "patientJob" extra. Its id is sent with both the tag query and the agency
     * query.
     */
    private Job patientJob;
    /**
     * Created on the main thread, so results from worker threads are handled there. It keeps only
     * a weak reference to this activity.
     */
    private MyHandler myHandler = new MyHandler(this);
    // Number of the latest agency query; older replies are ignored.
    private int agencyRequestId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_search_agency);
        // 获取标题栏布局
        Toolbar toolbar = findViewById(R.id.toolbar);
        // 将标题栏布局添加进actionBar中
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            // 设置向上返回键
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("医院列表");
            // 允许显示自定义View
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP
                    | ActionBar.DISPLAY_USE_LOGO);   // DISPLAY_SHOW_CUSTOM 允许展示自定义View内容
        }

        job = (Job) getIntent().getSerializableExtra("job");
        patientJob = (Job) getIntent().getSerializableExtra("patientJob");

        // Layout managers are set once here. Each reply later installs a new adapter on these
        // views.
        initTagView();

        initAgencyView();
        //布局延伸到状态栏
        hideSystemUI();
        initial();
    }

    private void hideSystemUI() {
        View decorView = this.getWindow().getDecorView();
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }


    private void initTagView() {
        RecyclerView rc_tag = (RecyclerView) findViewById(R.id.rc_tag);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this.getApplicationContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        layoutManager.setReverseLayout(false);
        // Fixed size lets the RecyclerView skip re-measuring itself when adapter contents change.
        rc_tag.setHasFixedSize(true);
        rc_tag.setLayoutManager(layoutManager);
    }

    private void layoutTagView(final List<Tag> tags){
        RecyclerView rc_tag = (RecyclerView) findViewById(R.id.rc_tag);
        // A new list starts on its first tag (the handler queries that tag's agencies).
        UserSearchTagAdapter.clickId = 0;
        final UserSearchTagAdapter adapter = new UserSearchTagAdapter(this, tags, R.layout.adapter_search_tag, job);
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Tapping the already selected tag does nothing. For example, with 0 selected,
                // tapping 2 sets clickId to 2, redraws only rows 0 and 2, and queries the agencies
                // of tags.get(2).
                int previous = UserSearchTagAdapter.clickId;
                if (position != previous){
                    UserSearchTagAdapter.clickId = position;
                    adapter.notifyItemChanged(previous);
                    adapter.notifyItemChanged(position);
                    //查询符合标签的推荐院列表
                    Tag tag = tags.get(position);
                    // Each call raises agencyRequestId, so a reply still pending for the
                    // previously selected tag will be discarded.
                    initial2(tag.getId());
                }
            }
        });

        rc_tag.setAdapter(adapter);
    }

    private void initAgencyView() {
        RecyclerView rc_angecy = (RecyclerView) findViewById(R.id.rc_angecy);
        LinearLayoutManager layoutManager = new LinearLayoutManager(ContextUtil.getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        layoutManager.setReverseLayout(false);
        rc_angecy.setHasFixedSize(true);
        rc_angecy.setLayoutManager(layoutManager);
        rc_angecy.setItemAnimator(new DefaultItemAnimator());
        // A vertical divider is drawn between agency rows.
        rc_angecy.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
    }

    /**
     * A new adapter is built for every reply. The click listener captures this agencys list, so a
     * tapped position indexes the list being shown.
     */
    private void layoutAgencyView(final List<Agency> agencys){
        RecyclerView rc_angecy = (RecyclerView) findViewById(R.id.rc_angecy);
        UserSearchAgencyAdapter adapter = new UserSearchAgencyAdapter(this, R.layout.adapter_search_angecy, agencys, patientJob);
        adapter.setMonItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                //获取之前的跳转页面类型并新开跳转
                String backtype = (String) getIntent().getSerializableExtra("backtype");
                // This activity is not finished, so it stays beneath the doctor screen. backtype
                // is copied from this screen's own intent.
                Intent intent = new Intent(UserSearchAgencyActivity.this, UserSearchDoctorActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                Bundle bundle = new Bundle();
                bundle.putSerializable("job", job);
                bundle.putSerializable("patientJob", patientJob);
                bundle.putSerializable("agency", agencys.get(position));
                bundle.putSerializable("backtype", backtype);
                intent.putExtras(bundle);
                startActivity(intent);
                overridePendingTransition(0, 0);

            }
        });
        rc_angecy.setAdapter(adapter);
    }

    /**
     * Category 1 marks a tag reply. Tag queries carry no request number, so their replies are
     * never filtered as stale.
     */
    private void initial(){
        startLoading();
        new Thread(new Runnable() {
            @Override
            public void run() {
                SendMessage sm = new SendMessage();
                String jsonString = HttpTag.query(patientJob.getId());
                sm.setJsonString(jsonString);
                sm.setCategory(1);
                Message message = new Message();
                message.obj = sm;
                myHandler.sendMessage(message);
            }
        }).start();
    }

    private void initial2(final int tag_id){
        // Pre-increment gives 1 for the first query, 2 for the next, and so on. For example,
        // tapping tag A then tag B before A answers sends A with 1 and B with 2, and A's reply is
        // dropped because 1 ≠ 2.
        final int requestId = ++agencyRequestId;
        startLoading();
        new Thread(new Runnable() {
            @Override
            public void run() {
                SendMessage sm = new SendMessage();
                String jsonString = HttpAgency.query(patientJob.getId(), tag_id);
                sm.setJsonString(jsonString);
                sm.setCategory(2);
                Message message = new Message();
                message.obj = sm;
                // arg1 lets the handler drop stale replies, and arg2 lets a retry repeat the query
                // for the same tag.
                message.arg1 = requestId;
                message.arg2 = tag_id;
                myHandler.sendMessage(message);
            }
        }).start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            //点击左侧返回按钮
            case android.R.id.home:
                //获取之前的跳转页面类型并新开跳转
                String backtype = (String) getIntent().getSerializableExtra("backtype");
                // Up navigation opens UserMessageMainActivity explicitly with both jobs and the
                // incoming backtype, then finishes.
                Intent intent = new Intent(UserSearchAgencyActivity.this, UserMessageMainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                Bundle bundle = new Bundle();
                bundle.putSerializable("job", job);
                bundle.putSerializable("patientJob", patientJob);
                //添加新的跳转类型
                bundle.putSerializable("backtype", backtype);
                intent.putExtras(bundle);
                startActivity(intent);
                //覆盖跳转动画
                overridePendingTransition(0, 0);
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 点击手机返回按钮
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            //获取之前的跳转页面类型并新开跳转
            String backtype = (String) getIntent().getSerializableExtra("backtype");
            // Back is handled the same way as up. The method still returns super.onKeyDown's
            // result for this key.
            Intent intent = new Intent(UserSearchAgencyActivity.this, UserMessageMainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            Bundle bundle = new Bundle();
            bundle.putSerializable("job", job);
            bundle.putSerializable("patientJob", patientJob);
            //添加新的跳转类型
            bundle.putSerializable("backtype", backtype);
            intent.putExtras(bundle);
            startActivity(intent);
            //覆盖跳转动画
            overridePendingTransition(0, 0);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 显示加载页
     */
    private void startLoading() {
        findViewById(R.id.ll_load).setVisibility(View.VISIBLE);
    }

    /**
     * 取消加载页
     */
    private void stopLoading() {
        findViewById(R.id.ll_load).setVisibility(View.GONE);
    }

    static class MyHandler extends Handler {
        private WeakReference<UserSearchAgencyActivity> mActivity;

        MyHandler(UserSearchAgencyActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            UserSearchAgencyActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }

            SendMessage sm = (SendMessage) msg.obj;
            String jsonString = sm.getJsonString();
            switch(sm.getCategory()) {
                case 1:
                    // Without a network the overlay is hidden and no tags are laid out.
                    if (!Common.isHavaAvailableNetWork(activity.getApplicationContext())) {
                        activity.stopLoading();
                    } else if (jsonString == null) {
                        activity.stopLoading();
                        // A null reply is retried at most once while HttpUtil.count is below 1.
                        // For example, with count 0 it becomes 1, the URL is switched with
                        // changeUrl(1), and initial runs again. A second null reply then finds
                        // count at 1 and stops.
                        if (HttpUtil.isSerHttpURL) {
                            if (HttpUtil.count < 1) {
                                HttpUtil.count ++;
                                HttpUtil.changeUrl(HttpUtil.count);
                                activity.initial();
                            } else {
                                HttpUtil.count = 1;
                            }
                        }
                    } else if (jsonString.equals("WRONG_TOKEN")) {
                        // The WRONG_TOKEN reply logs the user out through JwtUtil.
                        JwtUtil.logout(activity.getApplicationContext());
                        activity.stopLoading();
                    } else if ("SUCCESS".equals(jsonString)) {
                        activity.stopLoading();
                        return;
                    } else {
                        List<Tag> tags = JsonStringUtil.tagsFromJsonString(jsonString);
                        // A null or empty list, or a first tag with id -1, shows an empty tag
                        // list, and no agency query is made.
                        if (tags == null || tags.isEmpty() || tags.get(0).getId() == -1) {
                            activity.layoutTagView(new ArrayList<Tag>());
                            activity.stopLoading();
                        } else {
                            // The overlay stays visible here. The agency reply from initial2 is
                            // what hides it.
                            activity.layoutTagView(tags);
                            activity.initial2(tags.get(0).getId());
                        }
                    }
                    break;
                case 2:
                    // A stale reply returns before touching the overlay, because the newest query
                    // is still in flight and owns it.
                    if (msg.arg1 != activity.agencyRequestId) {
                        break;
                    }
                    // For the latest agency query, the overlay is hidden first here, whatever the
                    // reply turns out to be.
                    activity.stopLoading();
                    // Without a network the overlay is already hidden and the current agency list
                    // is left as it is.
                    if (!Common.isHavaAvailableNetWork(activity.getApplicationContext())) {
                    } else if (jsonString == null) {
                        // Shares HttpUtil.count with the tag retry above. The retry goes through
                        // initial2, so it gets a new request number and becomes the latest query.
                        if (HttpUtil.isSerHttpURL) {
                            if (HttpUtil.count < 1) {
                                HttpUtil.count ++;
                                HttpUtil.changeUrl(HttpUtil.count);
                                // The retry repeats the agency query for the same tag.
                                activity.initial2(msg.arg2);
                            } else {
                                HttpUtil.count = 1;
                            }
                        }
                    } else if (jsonString.equals("WRONG_TOKEN")) {
                        JwtUtil.logout(activity.getApplicationContext());
                    } else if ("SUCCESS".equals(jsonString)) {
                        return;
                    } else {
                        List<Agency> agencys = JsonStringUtil.agencysFromJsonString(jsonString);
                        // Same empty-result rule as for tags: null, empty or a first id of -1
                        // shows an empty agency list.
                        if (agencys == null || agencys.isEmpty() || agencys.get(0).getId() == -1) {
                            activity.layoutAgencyView(new ArrayList<Agency>());
                        } else {
                            activity.layoutAgencyView(agencys);
                        }
                    }
                    break;
            }
        }
    }
}
