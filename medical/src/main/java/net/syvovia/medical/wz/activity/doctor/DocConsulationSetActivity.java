/*
 * Shows the settings list of one doctors' consultation group: its active members, followed by
 * fixed setting rows. onCreate takes the group and the signed-in user's job from the intent and
 * calls initial(), which queries the members on a worker thread. Every network reply comes back to
 * MyHandler as a SendMessage whose category picks the branch. A member reply goes through
 * afterdel(), which filters the members, takes the user's own row out, appends rows with negative
 * ids and hands the list to layout(). Public methods either open another screen with job and group
 * in a Bundle, usually finishing this one, or run a request whose reply comes back through the
 * handler. The isLoading flag and the progress bar are shared by every request.
 */
package net.syvovia.medical.wz.activity.doctor;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import net.syvovia.medical.wz.activity.R;
import net.syvovia.medical.wz.bean.Group;
import net.syvovia.medical.wz.bean.GroupJob;
import net.syvovia.medical.wz.bean.Job;
import net.syvovia.medical.wz.bean.coredata.CdNickname;
import net.syvovia.medical.wz.bean.other.Nickname;
import net.syvovia.medical.wz.bean.other.SendMessage;
import net.syvovia.medical.wz.common.adapter.DocConsulationSetAdapter;
import net.syvovia.medical.wz.common.dao.DaoCdNickName;
import net.syvovia.medical.wz.common.overide.PromptDialog;
import net.syvovia.medical.wz.common.overide.TimeDialog;
import net.syvovia.medical.wz.common.util.CommonUtil;
import net.syvovia.medical.wz.common.util.Common;
import net.syvovia.medical.wz.common.util.JsonStringUtil;
import net.syvovia.medical.wz.common.util.JwtUtil;
import net.syvovia.medical.wz.http.HttpConsulation;
import net.syvovia.medical.wz.http.HttpGroupJob;

/**
 * 医生群聊-设置
 */
public class DocConsulationSetActivity extends AppCompatActivity {
    /**
     * The signed-in user's job. It is sent with every request and compared by id against member
     * rows to find the user's own membership.
     */
    private Job job;
    /**
     * The consultation being edited, first read from the intent. A category 6 reply replaces it
     * with the group the server returns.
     */
    private Group group;
    /**
     * Backs the adapter: active members first, then the fixed negative-id rows. It is null when
     * the reply cannot be parsed.
     */
    private List<GroupJob> groupJobs;
    /**
     * Raw JSON of the last member reply, handed unparsed to the add screen, so it still holds
     * inactive members and the user.
     */
    private String groupJobJsonString;
    /**
     * The user's own membership row. afterdel() resets it to an empty GroupJob on every reply, so
     * it is null only before the first reply.
     */
    private GroupJob groupJobShow;
    private DocConsulationSetAdapter doc2DocGroupSetAdapter;
    private MyHandler myHandler;
    /**
     * The handler is built on the main thread in onCreate, so handleMessage runs there and may
     * touch views. The weak reference lets a closed activity be collected while a worker thread is
     * still running.
     */
    static class MyHandler extends Handler {
        private WeakReference<DocConsulationSetActivity> mActivity;

        MyHandler(DocConsulationSetActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            DocConsulationSetActivity activity = mActivity.get();
            if (activity == null)
                return;
            // Every sender in this class puts a SendMessage into obj, so the cast holds for the
            // messages posted here.
            SendMessage sendMessage = (SendMessage) msg.obj;
            String jsonString = sendMessage.getJsonString();

            // Network availability is checked before the category, so any reply arriving while
            // offline only shows this prompt.
            if (!Common.isHavaAvailableNetWork(activity.getApplicationContext())) {
                activity.showDialog("请检查网络链接情况");
                activity.stopLoading();
                return;
            }

            // An empty reply is treated like a lost connection.
            if (CommonUtil.empty(jsonString)) {
                activity.showDialog("请检查网络链接情况");
                activity.stopLoading();
                return;
            }
            // An expired session logs the user out and shows a prompt, but stays on this screen.
            if (jsonString.equals("WRONG_TOKEN")) {
                JwtUtil.logout(activity.getApplicationContext());
                activity.showDialog("请重新登录");
                activity.stopLoading();
                return;
            }
            // Senders in this class: 1 is the member query from initial(), 2 a removal, 3 leaving
            // the group, 6 a time change. Branches that return skip the shared tail after the
            // switch, and cases 3 and 4 break into it.
            switch (sendMessage.getCategory()) {
                case 1: {
                    activity.stopLoading();

                    activity.afterdel(jsonString);

                } return;
                // On success the removed row is dropped and drawn at once, before the fresh query
                // below replaces the list.
                case 2: {
                    activity.stopLoading();
                    switch (jsonString) {
                        case "SUCCESS":
                            Toast.makeText(activity, "移出成功", Toast.LENGTH_SHORT).show();
                            activity.groupJobs.remove(sendMessage.getGroupJob());
                            activity.doc2DocGroupSetAdapter.notifyDataSetChanged();
                            break;
                        case "ERROR":
                            Toast.makeText(activity, "移出失败", Toast.LENGTH_LONG).show();
                            break;
                    }
                    // The reply is no member list: the members are asked again.
                    activity.initial();
                } return;
                // On SUCCESS the user goes to DocConnectionActivity with only the job, and this
                // screen finishes. On ERROR the dialog appears, and the tail then also shows a
                // toast and redraws the list.
                case 3: {
                    activity.stopLoading();
                    switch (jsonString) {
                        case "SUCCESS": {
                            Intent intent = new Intent();
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("job", activity.job);
                            intent.putExtras(bundle);
                            intent.setClass(activity, DocConnectionActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            activity.startActivity(intent);
                            activity.overridePendingTransition(0, 0);
                            activity.finish();
                        }
                        break;
                        case "ERROR":
                            activity.showDialog("操作没有生效，请重新操作!");
                            break;
                    }
                } break;
                case 4:
                    break;
                // Nickname JSON is written to local storage only. The list is not redrawn.
                case 5: {
                    activity.stopLoading();
                    activity.setNickName(jsonString);
                } return;
                case 6: {
                    activity.stopLoading();
                    // Any reply containing ERROR counts as failure. Otherwise the reply is parsed
                    // as the updated group.
                    if (jsonString.contains("ERROR")) {
                        activity.showDialog("修改失败");
                        return;
                    }
                    activity.group = JsonStringUtil.groupFromJsonString(jsonString);
                    // The members are asked again: afterdel() rebuilds the rows with the new group
                    // and the planned time the -8 row shows.
                    activity.initial();
                } return;
                default:
                    return;
            }
            // Reached only from cases 3 and 4. stopLoading() is harmless here because it does
            // nothing once isLoading is false.
            activity.stopLoading();
            if (jsonString.equals("ERROR")) {
                Toast.makeText(activity, "操作没有生效，请重新操作!", Toast.LENGTH_LONG).show();
                activity.setNoRingError();
            }
        }
    }

    /**
     * Starts true, so the first startLoading() in initial() changes nothing, the bar keeps the
     * visibility set by the layout, and the first reply hides it.
     */
    private boolean isLoading = true;
    private ProgressBar load;

    /**
     * The handler must exist before initial() starts, because the worker thread posts to it. Any
     * non-null isupdate extra triggers downloadNickname().
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_consulation_set);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("会诊信息");
            actionBar.setDisplayShowCustomEnabled(true);
            // Logo, up arrow, title and custom view are all switched on together. This overrides
            // the earlier individual setters.
            int flags = ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE
                    | ActionBar.DISPLAY_SHOW_CUSTOM;
            actionBar.setDisplayOptions(flags);
        }

        hideSystemUI();

        Intent intent = getIntent();
        group          = (Group) intent.getSerializableExtra("group");
        job            = (Job) intent.getSerializableExtra("job");
        String isupdate = (String) intent.getSerializableExtra("isupdate");
        myHandler = new MyHandler(this);
        load      = (ProgressBar) findViewById(R.id.progressBar);
        initial();
        if (isupdate != null)
            downloadNickname();
    }

    /**
     * These flags let the content lay out behind the status bar while keeping the bar visible.
     */
    private void hideSystemUI() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /**
     * A null token removes every pending message and callback, so queued replies are not handled
     * after destruction.
     */
    @Override
    protected void onDestroy() {
        if (myHandler != null) {
            myHandler.removeCallbacksAndMessages(null);
            myHandler.removeCallbacks(null);
        }
        super.onDestroy();
    }

    /**
     * 初始化
     */
    private void initial() {
        startLoading();
        new Thread(new Runnable() {
            @Override
            public void run() {
                SendMessage sendMessage = new SendMessage();

                String jsonString = HttpGroupJob.query(job, group);

                sendMessage.setJsonString(jsonString);
                sendMessage.setCategory(1);
                Message message = new Message();
                message.obj     = sendMessage;
                myHandler.sendMessage(message);
            }
        }).start();
    }

    /**
     * 修改群名称
     */
    public void updateGroupName() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("job", job);
        bundle.putSerializable("group", group);
        intent.putExtra("work", "ReviseConsulationName");
        intent.putExtras(bundle);
        intent.setClass(this, DocReviseConsulationActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    /**
     * 修改我的名称
     */
    public void updateMyName() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("job", job);
        bundle.putSerializable("group", group);
        bundle.putSerializable("groupJob", groupJobShow);
        intent.putExtra("work", "ReviseMyName");
        intent.putExtras(bundle);
        intent.setClass(this, DocReviseConsulationActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    /**
     * 添加人员
     */
    public void add() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("group", group);
        bundle.putSerializable("job", job);
        bundle.putSerializable("addGroupJob", groupJobJsonString);
        intent.putExtras(bundle);
        intent.setClass(this, DocConsulationAddActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    /**
     * 展示个人资料
     */
    public void showInfo(Job jobReceived) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        intent.setClass(this, DocGroupDocInfoActivity.class);
        bundle.putSerializable("jobReceived", jobReceived);
        bundle.putSerializable("job", job);
        bundle.putSerializable("group", group);
        intent.putExtras(bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    /**
     * 时间
     */
    public void showDialog() {
        TimeDialog dialog = new TimeDialog(this, R.style.transparentFrameWindowStyle,
                new TimeDialog.SelectDialogListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        switch (view.getId()) {
                            case R.id.mBtn_Submit:
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        String jsonString = HttpConsulation.update(job, group, TimeDialog.time);

                                        SendMessage sendMessage = new SendMessage();

                                        sendMessage.setJsonString(jsonString);
                                        sendMessage.setCategory(6);
                                        Message message = new Message();
                                        message.obj     = sendMessage;
                                        myHandler.sendMessage(message);
                                    }
                                }).start();
                                break;
                        }
                    }
                });
        // Skips showing when the activity is closing, so no window is attached to a dying
        // activity.
        if (!isFinishing())
            dialog.show();
    }

    /**
     * Asks for confirmation first. Cancel has an empty listener, so the dialog just closes.
     * Confirm sends HttpGroupJob.update(job, group) as category 3.
     */
    public void exit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示")
                .setMessage("您是否真的要删除记录并退出该会诊?")
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                String jsonString = HttpGroupJob.update(job, group);

                                SendMessage sendMessage = new SendMessage();

                                sendMessage.setJsonString(jsonString);
                                sendMessage.setCategory(3);
                                Message message = new Message();
                                message.obj     = sendMessage;
                                myHandler.sendMessage(message);
                            }
                        }).start();
                    }
                });
        builder.show();
    }

    /**
     * 群聊备注
     */
    public void setNickname() {

    }

    /**
     * 下载群聊备注
     */
    private void downloadNickname() {

    }

    /**
     * Each nickname in the reply is saved or updated locally under the current user's id, stamped
     * with the current time. A null reply or one equal to "ERROR" saves nothing.
     */
    @SuppressLint("SetTextI18n")
    private void setNickName(String jsonString) {
        if (jsonString == null || jsonString.equals("ERROR")) {
            return;
        }
        List<Nickname> nicknames = JsonStringUtil.nicknamesFromJsonString(jsonString);
        if (nicknames != null) {
            for (Nickname nickname : nicknames) {
                CdNickname cdNickname = new CdNickname();
                cdNickname.setTime(new Date());
                cdNickname.setUser_id(job.getUser().getId());
                cdNickname.setId(nickname.getId());
                cdNickname.setType(nickname.getType());
                cdNickname.setNickname(nickname.getNickname());
                cdNickname.setSilence(nickname.getSilence());
                DaoCdNickName.SaveOrUpdateCdNickName(cdNickname);
            }
        }
    }

    /**
     * Overload used for error prompts. It has the same isFinishing guard as the time dialog.
     */
    public void showDialog(String str) {
        PromptDialog dialog = new PromptDialog(this, R.style.transparentFrameWindowStyle, str);
        if (!isFinishing())
            dialog.show();
    }

    /**
     * Example: for a reply A(active 1), B(active 0), me(active 1), B is dropped and the loop stops
     * at i=1. Removing me leaves A plus nine fixed rows, ten in all. If the user is not found, or
     * a row with id -1 is met first, nothing is laid out.
     */
    private void afterdel(String jsonString) {
        groupJobs = JsonStringUtil.groupJobsFromJsonString(jsonString);
        // A first row with id -1 skips the inactive filter. The loop below then returns at once,
        // so such a reply never reaches layout().
        if (groupJobs != null && groupJobs.get(0).getId() != -1)
            for (Iterator<GroupJob> iterator = groupJobs.iterator(); iterator.hasNext();) {
                GroupJob groupJob = iterator.next();
                if (groupJob.getActive() == 0)
                    iterator.remove();
            }
        // Stored before the null check, so the add screen gets the latest reply even when parsing
        // failed.
        groupJobJsonString = jsonString;
        groupJobShow = new GroupJob();
        if (groupJobs == null)
            return;
        int i = 0;
        for (GroupJob groupJob : groupJobs) {
            if (groupJob.getId() == -1)
                return;
            if (groupJob.getJob().getId() == job.getId()) {
                groupJobShow = groupJob;
                break;
            }
            ++i;
        }
        // i is below size only when the loop broke on the user's own row.
        if (i < groupJobs.size()) {
            // The current user is taken out of the member rows and kept in groupJobShow. Fixed
            // rows follow, marked by negative ids the adapter draws as settings. -3 and -8 carry
            // the group (-8 also the planned time), -4 carries the user's own name, -2 appears
            // twice and -5 is the leave row.
            groupJobs.remove(i);
            GroupJob groupJob = new GroupJob();
            groupJob.setId(-1);
            groupJobs.add(groupJob);
            groupJob = new GroupJob();
            groupJob.setId(-2);
            groupJobs.add(groupJob);
            groupJob = new GroupJob();
            groupJob.setGroup(group);
            groupJob.setId(-3);
            groupJobs.add(groupJob);
            groupJob = new GroupJob();
            groupJob.setName(groupJobShow.getName());
            groupJob.setId(-4);
            groupJobs.add(groupJob);
            groupJob = new GroupJob();
            groupJob.setGroup(group);
            groupJob.setPredicateTime(groupJobShow.getPredicateTime());
            groupJob.setId(-8);
            groupJobs.add(groupJob);
            groupJob = new GroupJob();
            groupJob.setId(-9);
            groupJobs.add(groupJob);
            groupJob = new GroupJob();
            groupJob.setId(-10);
            groupJobs.add(groupJob);
            groupJob = new GroupJob();
            groupJob.setId(-2);
            groupJobs.add(groupJob);
            groupJob = new GroupJob();
            groupJob.setId(-5);
            groupJobs.add(groupJob);
            layout();
        }
    }

    /**
     * Redraws through the adapter the ListView currently holds. It does nothing before the first
     * layout().
     */
    private void setNoRingError() {
        ListView listView = (ListView) findViewById(R.id.lv_group_set);
        DocConsulationSetAdapter adapter = (DocConsulationSetAdapter) listView.getAdapter();
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * 将成员移出会诊
     * @param groupJob 成员
     */
    public void removeGroupContact(final GroupJob groupJob) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示")
                .setMessage("您确定要将" + groupJob.getJob().getName() + "移出会诊?")
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                String jsonString = HttpGroupJob.update(groupJob, 0, job);

                                SendMessage sendMessage = new SendMessage();

                                sendMessage.setGroupJob(groupJob);
                                sendMessage.setJsonString(jsonString);
                                sendMessage.setCategory(2);
                                Message message = new Message();
                                message.obj     = sendMessage;
                                myHandler.sendMessage(message);
                            }
                        }).start();
                    }
                });
        builder.show();
    }

    /**
     * Called only from afterdel(), after the fixed rows are appended, so the adapter always sees
     * the full list.
     */
    private void layout() {
        ListView listView = (ListView) findViewById(R.id.lv_group_set);
        // Each rebuild makes a new adapter. Category 2 notifies this field, and setNoRingError()
        // reads the adapter back from the ListView.
        doc2DocGroupSetAdapter = new DocConsulationSetAdapter(this, R.layout.adapter_group_set, groupJobs);
        listView.setAdapter(doc2DocGroupSetAdapter);
    }

    /**
     * The up arrow returns to the chat screen with job and group and finishes this one. Every item
     * reports as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            Intent intent = new Intent();
            intent.setClass(this, DocConsulationChatActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("job", job);
            bundle.putSerializable("group", group);
            intent.putExtras(bundle);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first Back press is handled (repeat count 0). It goes to the same chat screen
        // as the up arrow. Other keys keep the default behavior.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            Intent intent = new Intent();
            intent.setClass(this, DocConsulationChatActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("job", job);
            bundle.putSerializable("group", group);
            intent.putExtras(bundle);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The bar is looked up again on each call. The flag makes repeated calls no-ops until
     * stopLoading() runs.
     */
    private void startLoading() {
        load = (ProgressBar) findViewById(R.id.progressBar);
        if (!isLoading && load != null) {
            isLoading = true;
            load.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the bar only if a load was marked as running, so several replies in a row hide it just
     * once.
     */
    private void stopLoading() {
        load = (ProgressBar) findViewById(R.id.progressBar);
        if (isLoading && load != null) {
            isLoading = false;
            load.setVisibility(View.GONE);
        }
    }
}
