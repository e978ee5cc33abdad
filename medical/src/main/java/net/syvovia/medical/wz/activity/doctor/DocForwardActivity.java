/*
 * Lets a doctor pick group chats and other doctors, then forward a message to them. Each time the
 * screen resumes, a worker thread fetches the contacts for the passed-in job through
 * HttpJob.query. MyHandler receives the reply on the main thread, caches it through DaoCdJobJson,
 * turns it into the GroupJob list (groups first, then jobs) and binds that list to the
 * RecyclerView. The public selectJobAdd and selectJobDel keep addJob, the current selection.
 * Submit sends the selected group and job ids with HttpMsg.switchMsg on another thread, and the
 * handler closes the screen when that succeeds. Both workers report through the same handler,
 * tagged with category 1 (contact query) or 2 (forward).
 */
package net.syvovia.medical.wz.activity.doctor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.syvovia.medical.wz.activity.R;
import net.syvovia.medical.wz.bean.Group;
import net.syvovia.medical.wz.bean.GroupJob;
import net.syvovia.medical.wz.bean.Job;
import net.syvovia.medical.wz.bean.Msg;
import net.syvovia.medical.wz.bean.coredata.CdJobJson;
import net.syvovia.medical.wz.bean.other.Contact;
import net.syvovia.medical.wz.bean.other.InGroup;
import net.syvovia.medical.wz.bean.other.SendMessage;
import net.syvovia.medical.wz.common.ContextUtil;
import net.syvovia.medical.wz.common.adapter.ForwardContactsAdapter;
import net.syvovia.medical.wz.common.dao.DaoCdJobJson;
import net.syvovia.medical.wz.common.overide.PromptDialog;
import net.syvovia.medical.wz.common.util.CommonUtil;
import net.syvovia.medical.wz.common.util.Common;
import net.syvovia.medical.wz.common.util.JsonStringUtil;
import net.syvovia.medical.wz.common.util.JwtUtil;
import net.syvovia.medical.wz.http.HttpJob;
import net.syvovia.medical.wz.http.HttpMsg;

public class DocForwardActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Job read from the intent extra "job". It is passed to the contact query, its id keys the
     * cache entry, and its id is also sent in the forward call, so it must be present.
     */
    private Job job;

    /**
     * Message being forwarded, read from the intent extra "msg". Only its id is used, as an
     * argument to HttpMsg.switchMsg.
     */
    private Msg msg;

    private Contact contact;

    /**
     * Rows shown in the list, each holding a group or a job. It stays null until the first
     * successful category 1 reply reaches contactToJob.
     */
    private List<GroupJob> groupJobs;

    private TextView header;

    /**
     * Selected rows in the order they were picked. The count on the submit button is rebuilt from
     * its size after every change.
     */
    private List<GroupJob> addJob = new ArrayList<>();

    /**
     * 记录滚动顶部的位置，更新父容器在对应的位置
     */
    private int topVisiblePosition = -1;

    /**
     * Made on the main thread, so every result the workers post is handled on the UI thread. The
     * activity is held only through a weak reference.
     */
    MyHandler myHandler = new MyHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doc_forward);
        job = (Job) getIntent().getSerializableExtra("job");
        msg = (Msg) getIntent().getSerializableExtra("msg");
        /*工具栏*/
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("转发");
            actionBar.setDisplayShowCustomEnabled(true);
            // setDisplayOptions replaces every display flag at once, so this mask decides the
            // final state, including the up arrow and the title.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        }
        /*系统ui显示*/
        this.hideSystemUI();
    }

    /**
     * 设置系统ui布局（全屏布局）
     */
    private void hideSystemUI() {
        // The content is laid out behind the status bar while the bars stay visible, and
        // LAYOUT_STABLE keeps the insets fixed if the bars are toggled.
        this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    @Override
    protected void onDestroy() {
        if (myHandler != null) {
            // Drops results that are still queued so they are not handled after the screen has
            // been torn down.
            myHandler.removeCallbacksAndMessages(null);
            myHandler.removeCallbacks(null);
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so coming back to the screen fetches the contacts again and
        // rebuilds the list.
        initial();
    }

    @SuppressLint("SetTextI18n")
    public void selectJobAdd(GroupJob jb) {
        // No duplicate check is made, so adding the same row twice raises the count by two.
        addJob.add(jb);
        ((TextView) this.findViewById(R.id.tv_submit)).setText("确定" + "(" + addJob.size() + ")");
    }

    @SuppressLint("SetTextI18n")
    public void selectJobDel(GroupJob jb) {
        // Finds the first selected row whose job id or group id matches. For example, with addJob
        // [group 5, job 9], removing job 9 stops at index 1.
        int current = 0;
        for (GroupJob j : addJob) {
            if (jb.getJob() != null && j.getJob() != null && jb.getJob().getId() == j.getJob().getId()) {
                break;
            } else if (jb.getGroup() != null && j.getGroup() != null && jb.getGroup().getId() == j.getGroup().getId()) {
                break;
            }
            current++;
        }
        // When nothing matches, current equals the list size, and both the selection and the label
        // stay unchanged.
        if (current >= addJob.size()) return;
        addJob.remove(current);
        ((TextView) this.findViewById(R.id.tv_submit)).setText("确定" + "(" + addJob.size() + ")");
    }

    private void initial() {
        startLoading();
        // The network call runs off the main thread, and its reply is posted as category 1.
        new Thread(new Runnable() {
            @Override
            public void run() {
                SendMessage sendMessage = new SendMessage();
                Message message = new Message();
                String jsonString = HttpJob.query(job);
                sendMessage.setCategory(1);
                sendMessage.setJsonString(jsonString);
                message.obj = sendMessage;
                myHandler.sendMessage(message);
            }
        }).start();
    }

    private void initMsgListView() {
        RecyclerView lv = this.findViewById(R.id.lvAddressbook);
        LinearLayoutManager layoutManager = new LinearLayoutManager(ContextUtil.getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        lv.setHasFixedSize(true);
        lv.setLayoutManager(layoutManager);
        lv.setItemAnimator(new DefaultItemAnimator());//添加默认RecyclerView动画
        // When the list is null or empty, no adapter is set and the list shows nothing.
        if (groupJobs != null && !groupJobs.isEmpty()) {
            ForwardContactsAdapter adapter = new ForwardContactsAdapter(this, R.layout.adapter_doc_forward, groupJobs, job);
            lv.setAdapter(adapter);
        }
        // The header starts as "群聊". listViewScroll then relabels it from the row at the top.
        initHeader();
        listViewScroll();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_submit) {
            // With nothing selected, a prompt is shown and no request is sent.
            if (CommonUtil.empty(addJob.size())) {
                showDialog("未选择人员");
                return;
            }
            final List<InGroup> ingroupList = new ArrayList<>();
            final List<InGroup> inJobList = new ArrayList<>();
            // Each row adds its id to the group list, the job list, or both if both parts are set.
            for (GroupJob gj : addJob) {
                if (gj.getGroup() != null) {
                    InGroup g = new InGroup();
                    g.setId(gj.getGroup().getId());
                    ingroupList.add(g);
                }
                if (gj.getJob() != null) {
                    InGroup j = new InGroup();
                    j.setId(gj.getJob().getId());
                    inJobList.add(j);
                }
            }
            startLoading();
            // Serialized on the main thread before the worker starts, so the worker only captures
            // finished strings.
            final String inGroupJsonString = JsonStringUtil.toJsonString(ingroupList);
            final String inJobJsonString = JsonStringUtil.toJsonString(inJobList);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SendMessage message = new SendMessage();
                    message.setCategory(2);
                    // In this call, msg still means the field, because the local Message named msg
                    // is declared only below it.
                    String resultString = HttpMsg.switchMsg(
                            job.getId(),
                            msg.getId(),
                            inJobJsonString, inGroupJsonString);
                    message.setJsonString(resultString);
                    Message msg = new Message();
                    msg.obj = message;
                    myHandler.sendMessage(msg);
                }
            }).start();
        }
    }

    private void initHeader() {
        header = this.findViewById(R.id.adtvTitlew);
        header.setText("群聊");
    }

    private void listViewScroll() {
        RecyclerView lv = this.findViewById(R.id.lvAddressbook);
        // Scrolling hides the soft keyboard and keeps the sticky header in line with the first
        // visible row.
        lv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView view, int scrollState) {
                super.onScrollStateChanged(view, scrollState);
                InputMethodManager imm = (InputMethodManager) ContextUtil.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int topPosition;
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (layoutManager instanceof LinearLayoutManager) {
                    LinearLayoutManager linearManager = (LinearLayoutManager) layoutManager;
                    topPosition = linearManager.findFirstVisibleItemPosition();
                } else {
                    topPosition = 0;
                }
                // The header is relabeled only when the first visible row changes, not on every
                // scroll pixel.
                if (topPosition != topVisiblePosition) {
                    topVisiblePosition = topPosition;
                    setTopHeader(topPosition);
                }
            }
        });
        // Sets the label for the initial top row before any scrolling happens.
        setTopHeader(0);
    }

    /**
     * 设置吸顶
     *
     * @param position 第一个位置
     */
    private void setTopHeader(int position) {
        // Relies on groupJobs having been set, which contactToJob does before it builds the list.
        if (groupJobs.size() > 0) {
            // At the very top, the label follows the kind of the first row.
            if (position == 0) {
                GroupJob gb = (GroupJob) groupJobs.toArray()[position];
                if (gb.getGroup() == null) {
                    header.setText("医生");
                } else {
                    header.setText("群聊");
                }
            } else {
                // For a job row the label becomes "医生". For a group row directly above the first
                // job, it becomes "群聊". Otherwise it stays as it was. With groups at rows 0–2 and
                // jobs from row 3: row 2 gives 群聊, row 3 gives 医生, and row 1 changes nothing.
                GroupJob current = (GroupJob) groupJobs.toArray()[position];
                // At the last row there is no next row, so the current row stands in for it.
                GroupJob next = position + 1 < groupJobs.size() ? (GroupJob) groupJobs.toArray()[position + 1] : current;
                if (current.getJob() != null) {
                    header.setText("医生");
                }
                if (current.getJob() == null) {
                    if (next.getJob() != null) {
                        header.setText("群聊");
                    }
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        // Returns true for every item, so each menu selection is consumed here.
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back-key event closes the screen. Auto-repeated events go to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void showDialog(String text) {
        PromptDialog dialog = new PromptDialog(this, R.style.transparentFrameWindowStyle, text);
        // The dialog is skipped while the activity is finishing, so no window opens on a closing
        // screen.
        if (!this.isFinishing()) dialog.show();
    }

    private void contactToJob(Contact contact) {
        // Groups are added before jobs, which is the ordering setTopHeader depends on. Null lists
        // are skipped.
        List<Group> allGroup = contact.getGroups();
        List<Job> allJob = contact.getJobs();
        List<GroupJob> cList = new ArrayList<>();
        if (allGroup != null) {
            for (Group g : allGroup) {
                GroupJob c = new GroupJob();
                c.setGroup(g);
                cList.add(c);
            }
        }
        if (allJob != null) {
            for (Job j : allJob) {
                GroupJob c = new GroupJob();
                c.setJob(j);
                cList.add(c);
            }
        }
        // Replaces the list outright and then rebuilds the view from it.
        groupJobs = cList;
        initMsgListView();
    }

    public void startLoading() {
        ProgressBar progressBar = this.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);
    }

    public void stopLoading() {
        ProgressBar progressBar = this.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * handler内部类，用于处理消息
     */
    static class MyHandler extends Handler {
        private final WeakReference<DocForwardActivity> mActivity;

        MyHandler(DocForwardActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final DocForwardActivity activity = mActivity.get();
            // If the activity has already been collected, the result is dropped.
            if (activity == null) return;
            SendMessage sendMessage = (SendMessage) msg.obj;
            String jsonString = sendMessage.getJsonString();
            /*1、检查网络是否可用*/
            if (!Common.isHavaAvailableNetWork(activity.getApplicationContext())) {
                activity.showDialog("请检查网络链接情况");
                activity.stopLoading();
                return;
            }
            if (CommonUtil.empty(jsonString)) {
                activity.showDialog("请检查网络链接情况");
                activity.stopLoading();
                return;
            }
            // A token rejection logs the user out instead of handling the reply.
            if (jsonString.equals("WRONG_TOKEN")) {
                JwtUtil.logout(activity.getApplicationContext());
                activity.showDialog("请重新登录");
                activity.stopLoading();
                return;
            }
            switch (sendMessage.getCategory()) {
                case 1:
                    // An error reply just hides the spinner, and the current list stays as it is.
                    if (jsonString.contains("ERROR")) {
                        activity.stopLoading();
                        break;
                    } else {
                        activity.contact = JsonStringUtil.contactFromJsonString(jsonString);
                        // Stores the raw reply, keyed by scene and job id, with step 2 and zeroed
                        // chat fields, before the list is built from it.
                        CdJobJson bean = new CdJobJson();
                        bean.setScene(CommonUtil.scene_main_doc_group);
                        bean.setJob_id(activity.job.getId());
                        bean.setJsonString(jsonString);
                        bean.setStep(2);
                        bean.setChatToId(0);
                        bean.setGroupChat(0);
                        DaoCdJobJson.updateOrSave(bean);
                        activity.contactToJob(activity.contact);
                        activity.stopLoading();
                        break;
                    }
                case 2:
                    // On failure, a prompt is shown and the selection is kept. On success, a toast
                    // is shown and the screen closes.
                    if (jsonString.contains("ERROR")) {
                        activity.stopLoading();
                        activity.showDialog("转发失败");
                    } else {
                        Toast.makeText(activity, "转发成功", Toast.LENGTH_LONG).show();
                        activity.finish();
                    }
                    break;
            }
        }
    }
}
