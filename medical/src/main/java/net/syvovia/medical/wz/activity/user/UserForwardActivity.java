/*
 * Screen for forwarding one message to recipients picked from the user's contact list. Each resume
 * fetches the contacts on a worker thread and posts the raw result, tagged category 1, to
 * MyHandler, which parses it on the main thread and fills the RecyclerView. selectJobAdd and
 * selectJobDel keep the addJob selection and the submit button's count in step. Submitting sends
 * the selected ids on another thread, tagged category 2, and the handler closes the screen on
 * success. The jobs, contact and selection fields are only written on the main thread.
 */
package net.syvovia.medical.wz.activity.user;

import android.annotation.SuppressLint;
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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.syvovia.medical.wz.activity.R;
import net.syvovia.medical.wz.bean.Job;
import net.syvovia.medical.wz.bean.Msg;
import net.syvovia.medical.wz.bean.other.Contact;
import net.syvovia.medical.wz.bean.other.InGroup;
import net.syvovia.medical.wz.bean.other.SendMessage;
import net.syvovia.medical.wz.common.ContextUtil;
import net.syvovia.medical.wz.common.adapter.ForwardUserContactsAdapter;
import net.syvovia.medical.wz.common.overide.PromptDialog;
import net.syvovia.medical.wz.common.util.CommonUtil;
import net.syvovia.medical.wz.common.util.Common;
import net.syvovia.medical.wz.common.util.JsonStringUtil;
import net.syvovia.medical.wz.common.util.JwtUtil;
import net.syvovia.medical.wz.http.HttpJob;
import net.syvovia.medical.wz.http.HttpMsg;

public class UserForwardActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Read from the intent: job is passed to the contact query and supplies the sender id when
     * forwarding, and msg supplies the id of the message being forwarded.
     */
    private Job job;
    private Msg msg;
    private Contact contact;
    /**
     * Selected recipients in the order they were picked; selectJobAdd does not check for
     * duplicates.
     */
    private List<Job> addJob = new ArrayList<>();
    /**
     * Stays null until a contact query returns a non-empty list.
     */
    private List<Job> jobs;
    /**
     * initMsgListView runs on every resume against the same RecyclerView, so without this flag
     * each resume would stack one more divider decoration.
     */
    private boolean dividerAdded = false;
    /**
     * Created during construction on the main thread, so its messages are handled there and may
     * touch views.
     */
    MyHandler myHandler = new MyHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_forward);

        // Both extras are needed: msg.getId() is read when forwarding.
        job = (Job) getIntent().getSerializableExtra("job");
        msg = (Msg) getIntent().getSerializableExtra("msg");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true); // 决定左上角图标的右侧是否有向左的小箭头, 箭头图形根据活动图片设定
            actionBar.setTitle("转发");
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE
                    | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_USE_LOGO);
        }

        hideSystemUI();

    }

    private void hideSystemUI() {
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    @Override
    protected void onDestroy() {
        if (myHandler != null) {
            // Drops results still queued so none reach the handler after the screen is destroyed.
            myHandler.removeCallbacksAndMessages(null);
            myHandler.removeCallbacks(null);
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Also runs on the first resume after onCreate, so the list is reloaded every time the
        // screen comes back.
        initial();
    }

    @SuppressLint("SetTextI18n")
    public void selectJobAdd(Job jo) {
        addJob.add(jo);

        TextView title = (TextView) findViewById(R.id.tv_submit);
        // For example, after three picks the button reads 确定(3).
        title.setText("确定(" + addJob.size() + ")");
    }

    @SuppressLint("SetTextI18n")
    public void selectJobDel(Job jo) {
        // Linear search by id. Only the first match is removed, and i ends equal to the size when
        // nothing matches.
        int i = 0;
        for (Job jb : addJob) {
            if (jo.getId() == jb.getId()) {
                break;
            }
            i++;
        }

        if (i < addJob.size()) {
            addJob.remove(i);
        } else {
            // An id that is not selected leaves both the list and the label unchanged.
            return;
        }

        TextView title = (TextView) findViewById(R.id.tv_submit);
        title.setText("确定(" + addJob.size() + ")");
    }

    private void initial() {
        startLoading();

        // The network call runs off the main thread; category 1 tells the handler this is the
        // contact query result.
        new Thread(new Runnable() {
            @Override
            public void run() {
                SendMessage sm = new SendMessage();
                Message msg = new Message();
                String result = HttpJob.queryUserContact(job);
                sm.setCategory(1);
                sm.setJsonString(result);
                msg.obj = sm;
                myHandler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Layout settings are reapplied on each call. The adapter is replaced only when jobs has
     * entries, so an empty result keeps any adapter already set.
     */
    private void initMsgListView() {
        RecyclerView mMsgRecyclerView = (RecyclerView) findViewById(R.id.lvAddressbook);
        LinearLayoutManager layoutManager = new LinearLayoutManager(ContextUtil.getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mMsgRecyclerView.setHasFixedSize(true);  // 提高性能
        mMsgRecyclerView.setLayoutManager(layoutManager);
        mMsgRecyclerView.setItemAnimator(new DefaultItemAnimator());
        if (!dividerAdded) {
            mMsgRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
            dividerAdded = true;
        }
        // 数据
        if (jobs != null && !jobs.isEmpty()) {
            // The adapter gets this activity and the current job along with the contact list.
            ForwardUserContactsAdapter adapter = new ForwardUserContactsAdapter(this, R.layout.adapter_user_forward, jobs, job);
            mMsgRecyclerView.setAdapter(adapter);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_submit:
                // Shows a prompt instead of sending when CommonUtil.empty reports the selection
                // size as empty.
                if (CommonUtil.empty(addJob.size())) {
                    showDialog("未选择人员");
                    return;
                }

                // Only ids are sent, and null entries are skipped.
                List<InGroup> in = new ArrayList<>();
                for (Job jb : addJob) {
                    if (jb != null) {
                        InGroup ing = new InGroup();
                        ing.setId(jb.getId());
                        in.add(ing);
                    }
                }
                startLoading();

                // Serialized before the thread starts, and held in a final variable so the
                // Runnable can capture it.
                final String inJobJsonString = JsonStringUtil.toJsonString(in);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        SendMessage sm = new SendMessage();
                        sm.setCategory(2);
                        // The local Message named msg is declared only after this line, so msg
                        // here still refers to the field holding the forwarded message.
                        String error = HttpMsg.switchUserMsg(job.getId(), msg.getId(), inJobJsonString);
                        sm.setJsonString(error);
                        Message msg = new Message();
                        msg.obj = sm;
                        myHandler.sendMessage(msg);
                    }
                }).start();
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Returns true for every item, so every menu selection counts as handled.
        return true;
    }

    /**
     * 功能：手机自带键的处理
     **/
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back key-down closes the screen; repeated events fall through to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finish();

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void showDialog(String text) {
        PromptDialog dialog = new PromptDialog(this, R.style.transparentFrameWindowStyle, text);
        // Skips showing the dialog while the activity is finishing, so it is not attached to a
        // closing window.
        if (!isFinishing())
            dialog.show();
    }

    public void startLoading() {
        ((ProgressBar) findViewById(R.id.progressBar)).setVisibility(View.VISIBLE);
    }

    public void stopLoading() {
        ((ProgressBar) findViewById(R.id.progressBar)).setVisibility(View.GONE);
    }

    /**
     * Static, holding the activity only weakly, so queued messages do not keep a destroyed
     * activity alive.
     */
    static class MyHandler extends Handler {
        private final WeakReference<UserForwardActivity> mActivity;

        MyHandler(UserForwardActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            UserForwardActivity activity = mActivity.get();
            // The activity was already collected, so the result is dropped.
            if (activity == null) {
                return;
            }
            SendMessage sm = (SendMessage) msg.obj;
            String result = sm.getJsonString();
            // 如果网络不可用
            if (!Common.isHavaAvailableNetWork(activity.getApplicationContext())) {
                activity.showDialog("请检查网络链接情况");
                activity.stopLoading();
                return;
            }
            // 如果数据为空
            if (CommonUtil.empty(result)) {
                activity.showDialog("请检查网络链接情况");
                activity.stopLoading();
                return;
            }
            // Authorization错误
            if (result.equals("WRONG_TOKEN")) {
                JwtUtil.logout(activity.getApplicationContext());
                activity.showDialog("请重新登录");
                activity.stopLoading();
                return;
            }

            // The category set by the sending thread picks the branch: 1 for the contact list, 2
            // for the forward reply.
            switch (sm.getCategory()) {
                // 查看用户通信录
                case 1:
                    // 如果返回错误
                    if (result.contains("ERROR")) {
                        activity.stopLoading();
                        break;
                    }
                    activity.contact = JsonStringUtil.contactFromJsonString(result);

                    // A first contact with id -1 is treated the same as an empty list, so jobs and
                    // the list are left untouched.
                    if (activity.contact == null || activity.contact.getJobs() == null
                            || activity.contact.getJobs().size() == 0 || activity.contact.getJobs().get(0).getId() == -1) {
                        activity.stopLoading();
                        break;
                    }
                    activity.jobs = activity.contact.getJobs();
                    activity.initMsgListView();
                    activity.stopLoading();
                    break;
                // 转发
                case 2:
                    // 如果返回错误
                    if (result.contains("ERROR")) {
                        activity.stopLoading();
                        activity.showDialog("转发失败");
                        break;
                    }
                    // On success the toast is shown and the screen closes, so the selection is not
                    // kept.
                    Toast.makeText(activity, "转发成功", Toast.LENGTH_LONG).show();
                    activity.finish();
                    break;
            }
        }
    }
}
