/*
 * Shows the settings screen of a doctor-to-doctor group chat. On creation it reads the group and
 * the signed-in doctor's job from the intent, fetches the member list on a worker thread, and
 * fills a ListView with the members plus a set of extra rows. Each network call runs on its own
 * thread and posts a SendMessage whose category tells MyHandler, on the main thread, which result
 * it carries: 1 member list, 2 removing a member, 3 leaving the group, 4 an error refresh, 5
 * nicknames to store. The handler reaches the activity through a weak reference, so the groupJobs
 * list and the adapter are changed on the main thread. The edit, add, info and back actions pass
 * job and group on, and all of them except showInfo finish this screen.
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
import net.syvovia.medical.wz.common.adapter.Doc2DocGroupSetAdapter;
import net.syvovia.medical.wz.common.dao.DaoCdNickName;
import net.syvovia.medical.wz.common.overide.PromptDialog;
import net.syvovia.medical.wz.common.util.CommonUtil;
import net.syvovia.medical.wz.common.util.Common;
import net.syvovia.medical.wz.common.util.JsonStringUtil;
import net.syvovia.medical.wz.common.util.JwtUtil;
import net.syvovia.medical.wz.http.HttpGroupJob;

public class Doc2DocGroupSetActivity extends AppCompatActivity {


    /**
     * Group being configured, taken from the "group" intent extra and passed to every screen this
     * one opens.
     */
    private Group group;
    /**
     * The signed-in doctor's own membership entry, found in afterdel. It stays an empty GroupJob
     * when the doctor is not in the list, and it is handed to the rename screen by updateMyName.
     */
    private GroupJob groupJobShow;
    /**
     * Raw member-list response, stored before inactive members are filtered out, and passed
     * unchanged to the add-member screen.
     */
    private String groupJobJsonString;

    /**
     * Rows shown by the adapter: active members other than the doctor, followed by the extra
     * entries with negative ids that afterdel appends. The same list object is given to the
     * adapter, so removing an item and calling notifyDataSetChanged updates the view.
     */
    private List<GroupJob> groupJobs;
    private Doc2DocGroupSetAdapter doc2DocGroupSetAdapter;

    private Job job;
    /**
     * Starts true, so the first startLoading call in initial changes nothing. The progress bar
     * keeps its layout visibility until stopLoading hides it.
     */
    private boolean isLoading = true;
    private ProgressBar load;
    private MyHandler myHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_group_set);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            //显示返回箭头
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("群聊信息");
            //动作条的自定义视图显示出来
            actionBar.setDisplayShowCustomEnabled(true);
            //DISPLAY_HOME_AS_UP 显示返回箭头
            //DISPLAY_USE_LOGO 使用 Logo 代替图标
            actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_USE_LOGO
                    | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
        }


        //内容延伸到状态栏和导航栏之下
        hideSystemUI();
        Intent intent = getIntent();
        group = (Group) (intent.getSerializableExtra("group"));
        // 医生本人信息
        job = (Job) (intent.getSerializableExtra("job"));

        // Only whether this extra is present matters, not its value.
        String isupdate = (String) (intent.getSerializableExtra("isupdate"));

        myHandler = new MyHandler(this);
        load = (ProgressBar) findViewById(R.id.progressBar);

        // initial is called after myHandler and load are assigned, because its worker thread posts
        // to myHandler and startLoading uses the progress bar.
        initial();

        //只有昵称有更新时才下载昵称
        if (isupdate!=null)
            downloadNickname();

    }

    @Override
    protected void onDestroy() {
        if (myHandler != null) {
            // Drops result messages that are still queued, so a network reply that arrives after
            // the screen is gone is never handled.
            myHandler.removeCallbacksAndMessages(null);
            myHandler.removeCallbacks(null);
        }
        super.onDestroy();
    }

    /**
     * It is created in onCreate on the main thread, so it dispatches there. Results from worker
     * threads can therefore update views here. The weak reference lets a pending network reply not
     * keep a destroyed activity alive.
     */
    static class MyHandler extends Handler {
        private WeakReference<Doc2DocGroupSetActivity> mActivity;

        MyHandler(Doc2DocGroupSetActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Doc2DocGroupSetActivity activity = mActivity.get();
            if (activity == null)
                return;
            SendMessage sendMessage = (SendMessage) msg.obj;
            String jsonString = sendMessage.getJsonString();

            // 首先检查网络链接
            if (!Common.isHavaAvailableNetWork(activity.getApplicationContext())) {
                activity.showDialog("请检查网络链接情况");
                activity.stopLoading();
                return;
            } else if (CommonUtil.empty(jsonString)) {
                activity.showDialog("请检查网络链接情况");
                activity.stopLoading();
                return;
            } else if (jsonString.equals("WRONG_TOKEN")) {
                // 验证 Token 失败，退出登录
                JwtUtil.logout(activity.getApplicationContext());
                activity.showDialog("请重新登录");
                activity.stopLoading();
                return;
            } else if (jsonString.contains("ERROR") && sendMessage.getCategory() != 2
                    && sendMessage.getCategory() != 3) {
                activity.stopLoading();
                return;
            }
            switch (sendMessage.getCategory()) {
                case 1:
                    activity.stopLoading();
                    activity.afterdel(jsonString);
                    break;
                case 2:
                    activity.stopLoading();
                    switch (jsonString) {
                        case "SUCCESS":
                            Toast.makeText(activity, "移出成功", Toast.LENGTH_SHORT).show();
                            // Removes the same GroupJob object that removeGroupContact put into
                            // the message, then refreshes the list in place.
                            activity.groupJobs.remove(sendMessage.getGroupJob());
                            activity.doc2DocGroupSetAdapter.notifyDataSetChanged();
                            break;
                        case "ERROR":
                            Toast.makeText(activity, "移出失败", Toast.LENGTH_LONG).show();
                            break;
                    }
                    break;

                case 3:
                    activity.stopLoading();
                    switch (jsonString) {
                        case "SUCCESS":
                            // Leaving succeeded, so the doctor is sent to DocConnectionActivity
                            // with only the job, and this screen is closed.
                            Intent intent = new Intent();
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("job", activity.job);
                            intent.putExtras(bundle);
                            intent.setClass(activity, DocConnectionActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            activity.startActivity(intent);
                            activity.overridePendingTransition(0, 0);
                            activity.finish();
                            break;
                        case "ERROR":
                            activity.showDialog("操作没有生效，请重新操作!");
                            break;
                    }
                    // 继续执行 case 4 的处理

                case 4:
                    activity.stopLoading();
                    switch (jsonString) {
                        case "ERROR":
                            Toast.makeText(activity, "操作没有生效，请重新操作!", Toast.LENGTH_LONG).show();
                            activity.setNoRingError();
                            break;
                    }
                    break;

                case 5:
                    activity.stopLoading();
                    activity.setNickName(jsonString);
                    break;

            }

        }
    }

    @SuppressLint("SetTextI18n")
    private void setNickName(String jsonString) {
        if (jsonString == null || jsonString.equals("ERROR"))
            return;
        List<Nickname> nicknames = JsonStringUtil.nicknamesFromJsonString(jsonString);
        if (nicknames != null) {
            for (Nickname test : nicknames) {
                CdNickname nickName = new CdNickname();
                nickName.setTime(new Date());
                nickName.setUser_id(job.getUser().getId());
                nickName.setId(test.getId());
                nickName.setType(test.getType());
                nickName.setNickname(test.getNickname());
                nickName.setSilence(test.getSilence());
                DaoCdNickName.SaveOrUpdateCdNickName(nickName);
            }
        }


    }




    private void downloadNickname() {
    }

    //内容延伸到状态栏和导航栏之下
    private void hideSystemUI() {
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
    }


    /**
     * Shows loading and fetches the group's members for this doctor off the main thread, because a
     * network call may not run on the UI thread. The reply comes back as category 1 and is handled
     * by afterdel.
     */
    private void initial() {
        startLoading();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String jsonString = HttpGroupJob.query(job, group);

                SendMessage sendMessage = new SendMessage();
                sendMessage.setJsonString(jsonString);
                sendMessage.setCategory(1);
                Message message = new Message();
                message.obj = sendMessage;
                myHandler.sendMessage( message );
            }
        }).start();

    }
    public void setNickname(){

    }

    /**
     * Opens DocReviseGroupActivity in "ReviseGroupName" mode and finishes this screen, so it is
     * rebuilt afresh when the user returns.
     */
    public void updateGroupName() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("job", job);
        bundle.putSerializable("group", group);
        intent.putExtra("work", "ReviseGroupName");
        intent.putExtras(bundle);
        // 设定跳转到那个界面
        intent.setClass(Doc2DocGroupSetActivity.this, DocReviseGroupActivity.class);
        // 屏蔽两个界面之间切换时不必要的动画
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    /**
     * Same as updateGroupName but in "ReviseMyName" mode, and it also passes the doctor's own
     * entry found by afterdel.
     */
    public void updateMyName() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("job", job);
        bundle.putSerializable("group", group);
        bundle.putSerializable("groupJob", groupJobShow);
        intent.putExtra("work", "ReviseMyName");
        intent.putExtras(bundle);
        // 设定跳转到那个界面
        intent.setClass(Doc2DocGroupSetActivity.this, DocReviseGroupActivity.class);
        // 屏蔽两个界面之间切换时不必要的动画
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    /**
     * Opens a member's detail screen without finishing this one, so the back key returns here with
     * the list intact.
     */
    public void showInfo(Job jobReceived) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        intent.setClass(Doc2DocGroupSetActivity.this, DocGroupDocInfoActivity.class);
        bundle.putSerializable("jobReceived", jobReceived);
        bundle.putSerializable("job", job);
        bundle.putSerializable("group", group);
        intent.putExtras(bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }


    /**
     * Passes the unfiltered member JSON so the add screen can tell who is already in the group.
     */
    public void add() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("group", group);
        bundle.putSerializable("job", job);
        bundle.putSerializable("addGroupJob", groupJobJsonString);
        intent.putExtras(bundle);
        // 设定跳转到那个界面
        intent.setClass(Doc2DocGroupSetActivity.this, DocGroupAddActivity.class);
        // 屏蔽两个界面之间切换时不必要的动画
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    /**
     * Asks for confirmation first. Only the positive button sends the leave request, whose reply
     * comes back as category 3.
     */
    public void exit() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        //    设置Title的内容
        builder.setTitle("提示")
                //    设置Content来显示一个信息
                .setMessage("您是否真的要删除记录并退出该群?")
                //    设置一个NegativeButton
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                //    设置一个PositiveButton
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
                                message.obj = sendMessage;
                                myHandler.sendMessage( message );
                            }
                        }).start();

                    }
                });
        //    显示出该对话框
        builder.show();
    }


    /**
     * Builds the row list from the member reply. When the first entry's id is not -1, inactive
     * members (active == 0) are dropped. The loop then looks for the doctor's own entry: it stops
     * at the first matching job id, or returns early at an entry with id -1. Example: 4 active
     * members with the doctor at index 2 give i = 2, so that entry is removed and six extra rows
     * are appended, 9 rows in all. If the doctor is absent, i equals the size and no adapter is
     * set.
     */
    private void afterdel(String jsonString) {
        groupJobs = JsonStringUtil.groupJobsFromJsonString(jsonString);
        if (groupJobs != null && groupJobs.get(0).getId() != -1)
        {
            Iterator<GroupJob> iterator = groupJobs.iterator();
            while (iterator.hasNext())
            {
                if (iterator.next().getActive() == 0)
                    iterator.remove();
            }
        }
        // Stored before the early return, so add() always has the latest reply even when no list
        // is shown.
        groupJobJsonString = jsonString;
        groupJobShow = new GroupJob();
        if (groupJobs == null)
            return;
        int i = 0;
        for (GroupJob test : groupJobs) {
            if (test.getId() == -1)
                return;
            if (test.getJob().getId() == job.getId()) {
                groupJobShow = test;
                break;
            }
            i++;
        }
        // The appended rows are told apart only by their ids (-1, -2, -3, -4, -2, -5). Row -3
        // carries the group and row -4 the doctor's own name, and the adapter decides how each is
        // drawn.
        if (i < groupJobs.size()) {
            groupJobs.remove(i);
            GroupJob test1 = new GroupJob();
            test1.setId(-1);
            groupJobs.add(test1);
            GroupJob test2 = new GroupJob();
            test2.setId(-2);
            groupJobs.add(test2);
            GroupJob test3 = new GroupJob();
            test3.setGroup(group);
            test3.setId(-3);
            groupJobs.add(test3);
            GroupJob test4 = new GroupJob();
            test4.setName(groupJobShow.getName());
            test4.setId(-4);
            groupJobs.add(test4);
            GroupJob test5 = new GroupJob();
            test5.setId(-2);
            groupJobs.add(test5);
            GroupJob test6 = new GroupJob();
            test6.setId(-5);
            groupJobs.add(test6);
            layout();
        }
    }

    /**
     * Refreshes the list after a failed operation, so any row state the adapter changed is redrawn
     * from the unchanged data.
     */
    private void setNoRingError() {
        ListView listView = (ListView) this.findViewById(R.id.lv_group_set);
        Doc2DocGroupSetAdapter mAdapter = (Doc2DocGroupSetAdapter) listView.getAdapter();
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }

    /**
     * After confirmation, sends the removal request with 0 and the acting doctor's job. The
     * GroupJob is put into the message so the handler can remove that exact row on success.
     */
    public void removeGroupContact(final GroupJob groupJob) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        //    设置Title的内容
        builder.setTitle("提示")
                //    设置Content来显示一个信息
                .setMessage("您确定要将" + groupJob.getJob().getName() + "移出群聊?")
                //    设置一个NegativeButton
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                //    设置一个PositiveButton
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
                                message.obj = sendMessage;
                                myHandler.sendMessage( message );
                            }
                        }).start();

                    }
                });
        //    显示出该对话框
        builder.show();
    }

    //弹窗
    public void showDialog(String message) {
        PromptDialog dialog = new PromptDialog(this,
                R.style.transparentFrameWindowStyle, message);
        // A dialog is not shown on an activity that is already finishing, which would otherwise
        // fail with a window token error.
        if (!isFinishing()) {
            dialog.show();
        }
    }


    /**
     * Creates a new adapter on each call, which points the list at the current groupJobs object
     * after afterdel has replaced it.
     */
    private void layout() {
        ListView listView = (ListView) this.findViewById(R.id.lv_group_set);
        doc2DocGroupSetAdapter = new Doc2DocGroupSetAdapter(this, R.layout.adapter_group_set, groupJobs);
        listView.setAdapter(doc2DocGroupSetAdapter);

    }

    //    选择
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent intent = new Intent();
                intent.setClass(Doc2DocGroupSetActivity.this, Doc2DocGroupChatActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("job", job);
                bundle.putSerializable("group", group);
                intent.putExtras(bundle);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                overridePendingTransition(0, 0);
                finish();
                break;


        }
        // Returns true for every item, so no menu selection is passed on to the superclass.
        return true;
    }

    /**
     * 返回键跳转到群聊界面，与标题栏返回键效果一致
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // A repeat count of 0 means holding back acts only once and does not start several chat
        // screens.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            Intent intent = new Intent();
            intent.setClass(Doc2DocGroupSetActivity.this, Doc2DocGroupChatActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("job", job);
            bundle.putSerializable("group", group);
            intent.putExtras(bundle);
            // 屏蔽两个界面之间切换时不必要的动画
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void startLoading() {
        // The view is looked up again on each call. The isLoading flag makes repeated calls do
        // nothing, so the bar changes only when the state changes.
        load = (ProgressBar) findViewById(R.id.progressBar);

        if (!isLoading && load != null) {
            isLoading = true;
            load.setVisibility(View.VISIBLE);
        }
    }

    private void stopLoading() {
        load = (ProgressBar) findViewById(R.id.progressBar);

        // Every handler branch calls this, so the bar is hidden whatever result category or
        // failure arrives.
        if (isLoading && load != null) {
            isLoading = false;
            load.setVisibility(View.GONE);
        }
    }
}
