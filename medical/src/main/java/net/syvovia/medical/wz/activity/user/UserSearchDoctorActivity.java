/*
 * Shows the departments of one hospital and, for the selected department, its doctors, so the user
 * can start a consultation. onCreate reads the hospital and the two jobs from the intent and
 * prepares both lists. initial() then fetches departments on a worker thread and posts the reply
 * as category 1 to MyHandler. The handler, running on the main thread, fills the department list
 * and calls initial2 for the first entry. That category 2 reply fills the doctor list, and
 * currentBranchId lets the handler drop replies for departments no longer selected.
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
import net.syvovia.medical.wz.bean.Branch;
import net.syvovia.medical.wz.bean.Job;
import net.syvovia.medical.wz.bean.other.SendMessage;
import net.syvovia.medical.wz.common.ContextUtil;
import net.syvovia.medical.wz.common.adapter.UserSearchBranchAdapter;
import net.syvovia.medical.wz.common.adapter.UserSearchDoctorAdapter;
import net.syvovia.medical.wz.common.myInterface.OnItemClickListener;
import net.syvovia.medical.wz.common.overide.PromptDialog;
import net.syvovia.medical.wz.common.util.Common;
import net.syvovia.medical.wz.common.util.JsonStringUtil;
import net.syvovia.medical.wz.common.util.JwtUtil;
import net.syvovia.medical.wz.http.HttpBranch;
import net.syvovia.medical.wz.http.HttpJob;
import net.syvovia.medical.wz.http.HttpUtil;

public class UserSearchDoctorActivity extends AppCompatActivity {
    //消息处理类
    private MyHandler myHandler;

    /**
     * Hospital passed in as the "agency" extra; its id is the key for the department query, and it
     * is forwarded to the chat screen.
     */
    private Agency agency;

    /**
     * Both jobs come from intent extras and are forwarded unchanged to the chat or hospital
     * screen; patientJob is also given to the doctor adapter.
     */
    private Job job,patientJob;

    // 当前查询医生列表的科室id
    private int currentBranchId;

    public UserSearchDoctorActivity() {
        // The no-argument Handler binds to the looper of the constructing thread; activities are
        // built on the main thread, so handleMessage runs there and may touch views.
        myHandler=new MyHandler(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_search_doctor);
        //接收所选定点医院
        agency = (Agency) getIntent().getSerializableExtra("agency");
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //获取ActionBar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            if(agency != null && agency.getName() != null)
                actionBar.setTitle(agency.getName());
            actionBar.setDisplayShowCustomEnabled(true);
            // setDisplayOptions replaces the whole flag set, so it is this call that decides what
            // shows; it keeps home-as-up and custom view from the calls above and adds title and
            // logo.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM|ActionBar.DISPLAY_SHOW_TITLE
                    |ActionBar.DISPLAY_HOME_AS_UP|ActionBar.DISPLAY_USE_LOGO);
        }

        //接收用户job
        job = (Job) getIntent().getSerializableExtra("job");
        //接收平台患者job
        patientJob = (Job) getIntent().getSerializableExtra("patientJob");

        // Both lists get their layout managers before initial() starts the first request, so the
        // handler can attach adapters as soon as replies arrive.
        initBranchView();
        initDoctorView();
        hideSystemUI();
        initial();
    }

    // 布局延伸至状态栏下方，保持布局稳定
    private void hideSystemUI()
    {
        View decorView;
        decorView = getWindow().getDecorView();
        // These flags only let content lay out under the system bars and keep that layout stable;
        // the bars themselves stay visible.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    //初始化分科界面
    private void initBranchView(){
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rc_branch);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        linearLayoutManager.setReverseLayout(false);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(linearLayoutManager);
    }

    //初始化分科列表
    private void layoutBranchView(final List<Branch> branchs){
        final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rc_branch);
        // A new list starts on its first branch (the handler queries that branch's doctors).
        UserSearchBranchAdapter.clickId = 0;
        final UserSearchBranchAdapter userSearchBranchAdapter = new UserSearchBranchAdapter(this, branchs, R.layout.adapter_search_branch);
        userSearchBranchAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // 在此处处理item的点击事件
                if (position == UserSearchBranchAdapter.clickId) {
                    return;
                }
                int oldId = UserSearchBranchAdapter.clickId;
                int currentId = position;
                UserSearchBranchAdapter.clickId = position;
                // 更新clickId
                userSearchBranchAdapter.notifyItemChanged(oldId);
                userSearchBranchAdapter.notifyItemChanged(currentId);
                Branch branch = branchs.get(position);
                // 开始查询点击分科下的所有专业医生
                initial2(branch.getId());
            }
        });
        recyclerView.setAdapter(userSearchBranchAdapter);
    }

    //初始化医生界面
    private void initDoctorView(){
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rc_doctor);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(ContextUtil.getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        linearLayoutManager.setReverseLayout(false);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Unlike the department list, the doctor list gets a default item animator and a vertical
        // divider between rows.
        recyclerView.addItemDecoration(new DividerItemDecoration(this,LinearLayoutManager.VERTICAL));
    }

    //初始化医生列表
    private void layoutDoctorView(final List<Job> jobs){
        final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rc_doctor);
        // A new adapter is built for each reply, so the previous doctor list is replaced entirely
        // rather than merged.
        UserSearchDoctorAdapter userSearchDoctorAdapter = new UserSearchDoctorAdapter(this, R.layout.adapter_search_doctor, jobs, patientJob);
        userSearchDoctorAdapter.setMonItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                Job j = jobs.get(position);
                if(j.canAdvisory()){
                    // backtype is read from the intent that opened this screen and passed along so
                    // later screens receive the same value.
                    String backtype = (String)getIntent().getSerializableExtra("backtype");
                    final Intent intent = new Intent(UserSearchDoctorActivity.this, UserChatActivity.class);
                    // The no-animation flag plus overridePendingTransition(0, 0) suppress the
                    // transition animation on both sides.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                    Bundle bundle = new Bundle();
                    bundle.putSerializable("job", job);
                    bundle.putSerializable("patientJob", patientJob);
                    bundle.putSerializable("jobReceived", j);
                    bundle.putSerializable("agency", agency);
                    bundle.putSerializable("backtype",backtype);
                    intent.putExtras(bundle);

                    startActivity(intent);
                    overridePendingTransition(0, 0);
                    // This screen closes after starting chat, so it is not left on the back stack
                    // behind it.
                    UserSearchDoctorActivity.this.finish();
                }
                // Only doctors whose canAdvisory() is false reach the dialog; the others already
                // opened chat above.
                if(!j.canAdvisory()){
                    showDialog();
                }
            }
        });
        recyclerView.setAdapter(userSearchDoctorAdapter);
    }

    //提示医生未开启咨询
    private void showDialog(){
        PromptDialog promptDialog = new PromptDialog(this, R.style.transparentFrameWindowStyle,
                "该医生未开启患者咨询");
        // The dialog is skipped when the activity is closing, since showing a window on a
        // finishing activity can fail.
        if(!this.isFinishing()){
            promptDialog.show();
        }
    }

    /**
     * Requests the hospital's departments off the main thread, as Android forbids network calls
     * there; category 1 tells the handler which branch of its switch applies.
     */
    private void initial(){
        startLoading();
        //开辟一个新线程去处理网络请求
        new Thread(new Runnable() {
            @Override
            public void run() {
                //获取网络数据
                SendMessage sendMessage = new SendMessage();
                // The reply may be null or a marker string such as "WRONG_TOKEN"; all
                // interpretation is left to the handler.
                String jsonString = HttpBranch.query(agency.getId());
                sendMessage.setJsonString(jsonString);
                sendMessage.setCategory(1);
                Message message = new Message();
                message.obj = sendMessage;
                //将消息发送出去
                myHandler.sendMessage(message);
            }
        }).start();
    }

    /**
     * Fetches the doctors of one department; currentBranchId is set on the calling main thread
     * before the worker starts, so replies already queued for another department fail the
     * handler's check.
     */
    private void initial2(int branch_id){
        startLoading();
        //注意传递进去的参数在匿名内部类中使用都必须是final的
        //开辟一个新线程去处理网络请求
        final int id=branch_id;
        currentBranchId=branch_id;
        new Thread(new Runnable() {
            @Override
            public void run() {
                //获取网络数据
                SendMessage sendMessage = new SendMessage();
                String jsonString = HttpJob.query(id);
                sendMessage.setJsonString(jsonString);
                sendMessage.setCategory(2);
                Message message = new Message();
                message.obj = sendMessage;
                // arg1 carries the requested department id so the handler can compare it with
                // currentBranchId and reuse it on retry.
                message.arg1 = id;
                //将消息发送出去
                myHandler.sendMessage(message);
            }
        }).start();
    }

    /**
     * 点击menu选项
     *
     * @param item menu
     * @return 父类的处理结果
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home arrow does not just pop back; it reopens the hospital search screen with
            // job, patientJob and backtype (but not agency) and closes this one.
            case android.R.id.home:
                String backtype = (String)getIntent().getSerializableExtra("backtype");
                final Intent intent = new Intent(UserSearchDoctorActivity.this, UserSearchAgencyActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                Bundle bundle = new Bundle();
                bundle.putSerializable("job", job);
                bundle.putSerializable("patientJob", patientJob);
                bundle.putSerializable("backtype",backtype);
                intent.putExtras(bundle);
                startActivity(intent);
                overridePendingTransition(0, 0);
                UserSearchDoctorActivity.this.finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 获取物理键的点击事件
     *
     * @param keyCode 对应键值
     * @param event 事件
     * @return 父类的处理结果
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 后退键
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Only the first key-down is acted on, so holding Back does not launch the hospital
            // screen repeatedly.
            if (event.getRepeatCount() == 0) {
                String backtype = (String)getIntent().getSerializableExtra("backtype");
                final Intent intent = new Intent(UserSearchDoctorActivity.this, UserSearchAgencyActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                Bundle bundle = new Bundle();
                bundle.putSerializable("job", job);
                bundle.putSerializable("patientJob", patientJob);
                bundle.putSerializable("backtype",backtype);
                intent.putExtras(bundle);
                startActivity(intent);
                overridePendingTransition(0, 0);
                UserSearchDoctorActivity.this.finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shown at the start of every request; after a successful department load it stays visible
     * until the follow-up doctor reply is handled.
     */
    private void startLoading() {
        findViewById(R.id.ll_load).setVisibility(View.VISIBLE);
    }

    private void stopLoading() {
        findViewById(R.id.ll_load).setVisibility(View.GONE);
    }

    /**
     * 使用静态Handler来避免内存泄露
     */
    static class MyHandler extends Handler {
        // 定义弱引用实例
        private WeakReference<UserSearchDoctorActivity> mActivity;

        /**
         * Holding the activity only weakly means queued messages do not keep a closed screen
         * alive; handleMessage returns quietly once it has been collected.
         */
        MyHandler(UserSearchDoctorActivity userSearchDoctorActivity) {
            // 初始化弱引用实例
            mActivity = new WeakReference<UserSearchDoctorActivity>(userSearchDoctorActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            //获取UI主线程的实例，避免造成的内存泄漏
            final UserSearchDoctorActivity activity = mActivity.get();
            if(activity == null){
                return;
            }
            // Every message comes from initial or initial2, so obj is always a SendMessage, tagged
            // 1 or 2.
            SendMessage sendMessage = (SendMessage)msg.obj;
            String jsonString = sendMessage.getJsonString();
            switch (sendMessage.getCategory()){
                //查询科室列表与默认专业医生列表
                case 1:{
                    // 网络没有时不查询，防止崩溃
                    if(!Common.isHavaAvailableNetWork(activity.getApplicationContext())){
                        // 关闭等待框
                        activity.stopLoading();
                        return;
                    }
                    // A null reply counts as a failed request; in server mode the shared static
                    // count allows one switch to the backup address. Example: count 0 becomes 1,
                    // changeUrl(1) runs and the departments are requested again; if that also
                    // fails, count is already 1, so it stays 1 and no further retry happens.
                    if(jsonString == null){
                        // 关闭等待框
                        activity.stopLoading();
                        //如果当前是使用服务器http地址
                        if(HttpUtil.isSerHttpURL){
                            //备用服务器访问次数空余，自动切换备用访问地址
                            if(HttpUtil.count < 1){
                                HttpUtil.count ++;
                                HttpUtil.changeUrl(HttpUtil.count);
                                activity.initial();
                            }
                            //备用服务器访问次数用完
                            else{ //将count重置为1
                                HttpUtil.count = 1;
                            }
                        }
                        return;
                    }
                    else if(jsonString.equals("WRONG_TOKEN")){
                        JwtUtil.logout(activity.getApplicationContext());
                        // 关闭等待框
                        activity.stopLoading();
                        return;
                    }
                    // A bare "SUCCESS" reply carries no list, so nothing is drawn.
                    if("SUCCESS".equals(jsonString)){
                        // 关闭等待框
                        activity.stopLoading();
                        return;
                    } else {
                        //将接收到的jsonString解析
                        List<Branch> branchs = JsonStringUtil.branchsFromJsonString(jsonString);
                        // A list is used only when it is non-empty and its first entry's id is not
                        // -1; otherwise it is treated as empty. The first department is queried
                        // straight away, matching clickId reset to 0.
                        if(branchs != null && !branchs.isEmpty() && branchs.get(0).getId() != -1){
                            // 赋值adapter
                            activity.layoutBranchView(branchs);
                            activity.initial2(branchs.get(0).getId());
                        } else {
                            // An empty adapter clears the department list; the doctor list is left
                            // as it was.
                            activity.layoutBranchView(new ArrayList<Branch>());
                            // 关闭等待框
                            activity.stopLoading();
                        }
                    }
                    break;
                }
                //查询专业医生列表
                case 2:{
                    // 非当前所选科室的结果直接忽略
                    if(msg.arg1 != activity.currentBranchId){
                        return;
                    }
                    // 关闭等待框
                    activity.stopLoading();
                    // 网络没有时不查询，防止崩溃
                    if(!Common.isHavaAvailableNetWork(activity.getApplicationContext())){
                        return;
                    }
                    if(jsonString == null){
                        //如果当前是使用服务器http地址
                        if(HttpUtil.isSerHttpURL){
                            //备用服务器访问次数空余，自动切换备用访问地址
                            if(HttpUtil.count < 1){
                                HttpUtil.count ++;
                                HttpUtil.changeUrl(HttpUtil.count);
                                // Retries the same department; arg1 equals currentBranchId here
                                // because the stale check passed.
                                activity.initial2(msg.arg1);
                            }
                            //备用服务器访问次数用完
                            else{ //将count重置为1
                                HttpUtil.count = 1;
                            }
                        }
                        return;
                    }
                    else if(jsonString.equals("WRONG_TOKEN")){
                        JwtUtil.logout(activity.getApplicationContext());
                        return;
                    }
                    if("SUCCESS".equals(jsonString)){
                        return;
                    } else {
                        //将接收到的jsonString解析
                        List<Job> jobs = JsonStringUtil.jobsFromJsonString(jsonString);
                        // Same acceptance rule as for departments; an empty list, or one whose
                        // first id is -1, clears the doctor list with an empty adapter.
                        if(jobs != null && !jobs.isEmpty() && jobs.get(0).getId() != -1){
                            // 赋值adapter
                            activity.layoutDoctorView(jobs);
                        } else {
                            activity.layoutDoctorView(new ArrayList<Job>());
                        }
                    }
                    break;
                }
            }
        }
    }

}
