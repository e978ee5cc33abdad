/*
 * Lets a doctor start a consultation. The screen reads the current job and a JSON list of chosen
 * doctors from the intent, shows the list in a RecyclerView and keeps a count label in step as
 * doctors are added or removed. The add label hands the list as JSON to DocConsulationAddActivity.
 * The create label sends the chosen ids on a worker thread, and MyHandler routes the reply back to
 * afterCreateGroup. That method opens the chat screen or shows a dialog. The addJob list is the
 * state shared by selection, the label and the request.
 */
package net.syvovia.medical.wz.activity.doctor;

import android.annotation.SuppressLint;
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
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.syvovia.medical.wz.activity.R;
import net.syvovia.medical.wz.bean.Group;
import net.syvovia.medical.wz.bean.Job;
import net.syvovia.medical.wz.bean.other.InGroup;
import net.syvovia.medical.wz.bean.other.SendMessage;
import net.syvovia.medical.wz.common.ContextUtil;
import net.syvovia.medical.wz.common.adapter.DocConsulationInitialAdapter;
import net.syvovia.medical.wz.common.myInterface.OnItemClickListener;
import net.syvovia.medical.wz.common.overide.PromptDialog;
import net.syvovia.medical.wz.common.util.CommonUtil;
import net.syvovia.medical.wz.common.util.Common;
import net.syvovia.medical.wz.common.util.JsonStringUtil;
import net.syvovia.medical.wz.common.util.JwtUtil;
import net.syvovia.medical.wz.http.HttpConsulation;

public class DocConsulationInitialActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * The current doctor's job, passed on unchanged to every screen this one opens.
     */
    private Job job;
    /**
     * The selected doctors; onCreate always assigns it, so it is non-null afterwards.
     */
    private List<Job> addJob;

    //初始化组件

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doc_consulation_initial);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("发起会诊");
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_HOME_AS_UP
                    | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
        }
        job = (Job) getIntent().getSerializableExtra("job");
        String jsonString = (String) getIntent().getSerializableExtra("addJob");
        // The two conditions are exact opposites, so exactly one branch runs: a missing, empty or
        // "[]" extra yields a fresh empty list, and anything else is parsed.
        if (!CommonUtil.empty(jsonString) && !jsonString.equals("[]")) {
            addJob = JsonStringUtil.jobsFromJsonString(jsonString);
        }
        if (CommonUtil.empty(jsonString) || jsonString.equals("[]")) {
            addJob = new ArrayList<>();
        }
        // initAddCount and layoutDoctorView read addJob, so they must run after it is filled; the
        // adapter receives this same list object.
        hideSystemUI();
        initAddCount();
        initDoctorView();
        layoutDoctorView(addJob);
    }

    //布局延伸到状态栏下方
    private void hideSystemUI() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    @SuppressLint("SetTextI18n")
    public void selectJobAdd(Job job) {
        // No duplicate check is made, so adding a job already in the list stores it a second time
        // and raises the count.
        addJob.add(job);
        TextView tvAdd = (TextView) findViewById(R.id.tv_add);
        tvAdd.setText("添加(" + addJob.size() + ")");
    }

    @SuppressLint("SetTextI18n")
    public void selectJobDel(Job job) {
        // Linear search by id; when nothing matches, i ends equal to the size. For example, with
        // ids [5, 7], deleting 7 gives i = 1, while deleting 9 gives i = 2 and returns without
        // change. Only the first match is removed.
        int i = 0;
        for (Job j : addJob) {
            if (j.getId() == job.getId()) {
                break;
            }
            i++;
        }
        if (i >= addJob.size()) {
            return;
        }
        addJob.remove(i);
        TextView tvAdd = (TextView) findViewById(R.id.tv_add);
        tvAdd.setText("添加(" + addJob.size() + ")");
    }

    @SuppressLint("SetTextI18n")
    private void initAddCount() {
        // The label is rewritten to "继续添加(n)" only when doctors were passed in; otherwise it keeps
        // its layout text.
        if (addJob == null || addJob.isEmpty()) {
            return;
        }
        if (CommonUtil.empty(addJob.size())) {
            return;
        }
        TextView tvAdd = (TextView) findViewById(R.id.tv_add);
        tvAdd.setText("继续添加(" + addJob.size() + ")");
    }

    //1.调用findViewById初始化物件
    //控件必须是RecycleView
    private void initDoctorView() {
        // Only sets up layout, animation and dividers; layoutDoctorView must run afterwards to
        // attach the adapter.
        RecyclerView rv_inGroups = (RecyclerView) findViewById(R.id.inGroups);
        LinearLayoutManager layoutManager = new LinearLayoutManager(ContextUtil.getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);//垂直方向
        layoutManager.setReverseLayout(false);//是否翻转
        // Tells RecyclerView that item changes never alter its own size, so it can skip
        // re-measuring.
        rv_inGroups.setHasFixedSize(true);//固定大小--注意！！！！！！！！
        rv_inGroups.setLayoutManager(layoutManager);//设置管理器
        rv_inGroups.setItemAnimator(new DefaultItemAnimator());
        rv_inGroups.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));//添加分割线
    }

    //2.layout数据得到views数据逻辑，显示views
    private void layoutDoctorView(List<Job> jobs) {
        RecyclerView rv_inGroups = (RecyclerView) findViewById(R.id.inGroups);
        // Each call builds a new adapter over the given list, replacing any earlier one.
        DocConsulationInitialAdapter adapter = new DocConsulationInitialAdapter(this, R.layout.adapter_group_initial, jobs);
        adapter.setMonItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
            }
        });
        rv_inGroups.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up navigation returns to DocConsulationActivity with only the job, so the current
            // selection is dropped.
            case android.R.id.home:
                Intent intent = new Intent(this, DocConsulationActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                Bundle bundle = new Bundle();
                bundle.putSerializable("job", job);
                intent.putExtras(bundle);
                startActivity(intent);
                overridePendingTransition(0, 0);
                DocConsulationInitialActivity.this.finish();
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back behaves like the Up button: it reopens DocConsulationActivity with the job and
        // finishes this screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(this, DocConsulationActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            Bundle bundle = new Bundle();
            bundle.putSerializable("job", job);
            intent.putExtras(bundle);
            startActivity(intent);
            overridePendingTransition(0, 0);
            DocConsulationInitialActivity.this.finish();
        }
        return super.onKeyDown(keyCode, event);
    }
    private void showDialog(String msg) {
        PromptDialog promptDialog = new PromptDialog(DocConsulationInitialActivity.this, R.style.transparentFrameWindowStyle, msg);
        // Skips showing the dialog once the activity is finishing, because its window is being
        // torn down.
        if (!(DocConsulationInitialActivity.this).isFinishing()) {//show dialog
            promptDialog.show();
        }
    }

    @Override
    public void onClick(View view) {
        Log.v("id=======", view.getId() + "---------2131296307");
        switch (view.getId()) {
            case R.id.tv_add:
                // The selection travels as a JSON string under "addJob", the same key and format
                // that onCreate parses.
                Intent intent0 = new Intent(this, DocConsulationAddActivity.class);
                intent0.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                Bundle bundle0 = new Bundle();
                bundle0.putSerializable("job", job);
                bundle0.putSerializable("addJob", JsonStringUtil.toJsonString(addJob));
                intent0.putExtras(bundle0);
                startActivity(intent0);
                overridePendingTransition(0, 0);
                DocConsulationInitialActivity.this.finish();
                break;
            case R.id.tv_creat_group:
                // A consultation needs at least two doctors; the dialog explains this and nothing
                // is sent.
                if (addJob == null || addJob.size() < 2) {
                    showDialog("发起会诊最少需要两名医生");
                    return;
                }
                // Only each doctor's id is copied into the request body.
                List<InGroup> inGroup = new ArrayList<>();
                for (Job addjob : addJob) {
                    InGroup in = new InGroup();
                    in.setId(addjob.getId());
                    inGroup.add(in);
                }
                // The loading overlay is shown before the thread starts. Every path in the
                // handler's category 1 case hides it again.
                startloading();
                String messageBody = JsonStringUtil.toJsonString(inGroup);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        SendMessage sendMessage = new SendMessage();
                        // Category 1 tells MyHandler which kind of reply this message carries.
                        sendMessage.setCategory(1);
                        // The network call runs off the main thread. Its raw reply is posted
                        // through myHandler so that views are only touched on the main thread.
                        String str_return = HttpConsulation.add(job, messageBody);
                        sendMessage.setJsonString(str_return);
                        Message message = new Message();
                        message.obj = sendMessage;
                        myHandler.sendMessage(message);
                    }
                }).start();
                break;
        }
    }

    /**
     * Holds the activity weakly so a pending reply does not keep a closed screen alive; once it
     * has been collected, the message is ignored.
     */
    static class MyHandler extends Handler {
        private WeakReference<DocConsulationInitialActivity> mActivity;

        MyHandler(DocConsulationInitialActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            DocConsulationInitialActivity m_activity = mActivity.get();
            if (m_activity == null) {
                return;
            }
            SendMessage sendMessage = (SendMessage) msg.obj;
            String str_return = sendMessage.getJsonString();
            switch (sendMessage.getCategory()) {
                case 1:
                    // Connectivity is checked when the reply arrives, after the request has
                    // returned. With no network, the dialog is shown whatever the reply says.
                    if (!Common.isHavaAvailableNetWork(m_activity.getApplicationContext())) {
                        m_activity.showDialog("请检查网络链接情况");
                        m_activity.stoploading();
                        break;
                    }
                    // A "WRONG_TOKEN" reply logs the user out through JwtUtil and returns without
                    // any dialog.
                    if ("WRONG_TOKEN".equals(str_return)) {
                        JwtUtil.logout(m_activity.getApplicationContext());
                        m_activity.stoploading();
                        return;
                    }
                    m_activity.afterCreateGroup(str_return);
                    break;
            }
        }
    }
    /**
     * Created during construction, so the handler is bound to the thread that builds the activity,
     * which is the main thread.
     */
    private MyHandler myHandler = new MyHandler(this);
    private void startloading() {
        findViewById(R.id.ll_load).setVisibility(View.VISIBLE);
    }

    private void stoploading() {
        findViewById(R.id.ll_load).setVisibility(View.GONE);
    }

    private void afterCreateGroup(String result) {
        stoploading();
        // An empty reply is treated as a network problem, and any reply containing "ERROR" as a
        // failed creation. Anything else is parsed as a Group and handed to the chat screen along
        // with the job.
        if (CommonUtil.empty(result)) {
            showDialog("请检查网络链接情况");
            return;
        }
        if (result.contains("ERROR")) {
            showDialog("发起会诊失败");
            return;
        } else {
            Toast.makeText(this, "创建会诊成功", Toast.LENGTH_LONG).show();
            Group group = JsonStringUtil.groupFromJsonString(result);
            Intent intent = new Intent(this, DocConsulationChatActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            Bundle bundle = new Bundle();
            bundle.putSerializable("job", job);
            bundle.putSerializable("group", group);
            intent.putExtras(bundle);
            startActivity(intent);
            overridePendingTransition(0, 0);
            this.finish();
        }
    }

}
