/*
 * Shows a doctor's message list and address book, drawing cached JSON first and then refreshing it
 * from the server in a fixed chain of steps. onResume calls initial, which lays out what
 * DaoCdJobJson has stored and starts a worker thread. Each worker posts a SendMessage to MyHandler
 * on the main thread, and its category picks the next step: 1 (new messages) starts initial2, 2
 * (older messages) starts initial3, and 3 (contacts) lays everything out and hides the loading
 * view. Each reply is saved under the same step number loadData reads, so the next visit opens
 * with it. layout merges new, older and draft messages into showMessages and passes them to
 * OldMessageFragment's shared fields.
 */
package net.syvovia.medical.wz.activity.doctor;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.meizu.cloud.pushsdk.PushManager;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.syvovia.medical.wz.activity.R;
import net.syvovia.medical.wz.activity.service.DocConnectionMessageMainInterface;
import net.syvovia.medical.wz.activity.service.PushNotificationService;
import net.syvovia.medical.wz.bean.Group;
import net.syvovia.medical.wz.bean.GroupJob;
import net.syvovia.medical.wz.bean.Job;
import net.syvovia.medical.wz.bean.Msg;
import net.syvovia.medical.wz.bean.coredata.CdJobJson;
import net.syvovia.medical.wz.bean.other.Contact;
import net.syvovia.medical.wz.bean.other.SendMessage;
import net.syvovia.medical.wz.common.ContextUtil;
import net.syvovia.medical.wz.common.MobileTypeUtil;
import net.syvovia.medical.wz.common.adapter.DocConnectionAdapter;
import net.syvovia.medical.wz.common.dao.DaoCdDraftMessage;
import net.syvovia.medical.wz.common.dao.DaoCdJobJson;
import net.syvovia.medical.wz.common.fragment.AddressBookFragment;
import net.syvovia.medical.wz.common.fragment.OldMessageFragment;
import net.syvovia.medical.wz.common.myInterface.OnItemClickListener;
import net.syvovia.medical.wz.common.myInterface.OnTabSelectedListener;
import net.syvovia.medical.wz.common.overide.ComparatorMessageOverid;
import net.syvovia.medical.wz.common.overide.PromptDialog;
import net.syvovia.medical.wz.common.util.CommonUtil;
import net.syvovia.medical.wz.common.util.AudioRecoderUtils;
import net.syvovia.medical.wz.common.util.Common;
import net.syvovia.medical.wz.common.util.JsonStringUtil;
import net.syvovia.medical.wz.common.util.JwtUtil;
import net.syvovia.medical.wz.common.widget.Tab;
import net.syvovia.medical.wz.common.widget.TabContainerView;
import net.syvovia.medical.wz.http.HttpJob;
import net.syvovia.medical.wz.http.HttpMsg;

/**
 * 医脉界面：消息与通讯录
 */
@SuppressWarnings("ALL")
public class DocConnectionActivity extends AppCompatActivity {
    /**
     * Holds the activity only weakly and receives every worker thread's reply on the main thread.
     */
    private MyHandler myHandler = new MyHandler(this);
    /**
     * The doctor's job from the "job" intent extra; its id keys every query and cache entry, and
     * it is passed on to each activity started here.
     */
    private Job job;
    /**
     * Newest message per conversation from step 1; a list holding only Msg(-1) means "no data".
     */
    private List<Msg> newMsgs;
    /**
     * Older messages from step 2, with the same Msg(-1) rule; its size also decides whether "load
     * more" is offered.
     */
    private List<Msg> msgs;
    /**
     * Merged list built by layout and addErrorMessage and handed to OldMessageFragment.
     */
    private List<Msg> showMessages;
    private Contact contact;
    /**
     * Stays null until a list item asks for full history; once set, layout refreshes the existing
     * fragment view instead of building the tabs again.
     */
    private View msgview;
    /**
     * Allows the full-history load; category 2 in the handler turns it off.
     */
    private Boolean canLoad = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doc_connection);

        // Every later query and cache key uses job.getId(), so this extra must be present.
        job = (Job) getIntent().getSerializableExtra("job");
        //toolbar && actionBar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        //toolbar && actionBar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("医脉");
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
        }
        hideSystemUI();
        // Releases any audio player that another screen left in the shared AudioRecoderUtils slot.
        stopvoice();
    }

    /**
     * Resets, releases and clears the shared player; reset may throw and is caught so that release
     * and the null assignment still run.
     */
    private void stopvoice() {
        if (AudioRecoderUtils.player != null) {
            try {
                AudioRecoderUtils.player.reset();
            } catch (Exception e) {
                e.printStackTrace();
            }
            AudioRecoderUtils.player.release();
            AudioRecoderUtils.player = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Drops queued replies so no worker result reaches the handler after this activity is
        // gone.
        if (myHandler != null) {
            myHandler.removeCallbacksAndMessages(null);
            myHandler.removeCallbacks(null);
        }
        // The static listener captures this activity; clearing it drops that reference.
        OldMessageFragment.onItemClickListener = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Tells PushNotificationService this screen is no longer in front and detaches its
        // callback, so pushes stop asking a paused screen to refresh.
        PushNotificationService.isConnectionMessageMainForeground = false;
        PushNotificationService.docConnectionMessageMainInterface = null;

    }

    @Override
    protected void onResume() {
        super.onResume();
        PushNotificationService.isConnectionMessageMainForeground = true;
        // On a push with refresh true, a worker thread posts a category 4 message, and the handler
        // answers it by calling initial again on the main thread; refresh false does nothing.
        DocConnectionMessageMainInterface docMessageMainInterface = new DocConnectionMessageMainInterface() {
            @Override
            public void callBackRefreshMessage(boolean refresh) {

                //show  data
                if (refresh) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            SendMessage sendMessage = new SendMessage();
                            android.os.Message message = new android.os.Message();
                            sendMessage.setCategory(4);
                            message.obj = sendMessage;
                            myHandler.sendMessage(message);
                        }
                    }).start();

                }
            }
        };
        PushNotificationService.docConnectionMessageMainInterface = docMessageMainInterface;
        // Runs on every resume, so coming back to this screen redraws from the cache and fetches
        // again.
        initial();
        // Types 0 and 2 cancel all notifications through NotificationManager, 1 clears them
        // through MiPushClient, 3 through the pushsdk PushManager; any other value leaves them in
        // place.
        switch (MobileTypeUtil.getMobileType()) {
            case 0:
                NotificationManager notifManager = (NotificationManager)
                        getSystemService(NOTIFICATION_SERVICE);
                if (notifManager != null) {
                    notifManager.cancelAll();
                }
                break;
            case 1:
                MiPushClient.clearNotification(ContextUtil.getContext());
                break;
            case 2:
                NotificationManager notifManager2 = (NotificationManager)
                        getSystemService(NOTIFICATION_SERVICE);
                if (notifManager2 != null) {
                    notifManager2.cancelAll();
                }
                break;
            case 3:
                PushManager.clearNotification(ContextUtil.getContext());
                PushManager.checkNotificationMessage(ContextUtil.getContext());
                break;
        }

    }


    private void loadData() {
        // All three cache entries share scene and job id; the last argument is the step: 1 new
        // messages, 0 older messages, 2 contacts, the same steps the handler saves.
        CdJobJson messageJson = DaoCdJobJson.getCdJobJson(CommonUtil.scene_main_doc_group, this.job.getId(), 0, 0, 1);
        CdJobJson oldmessageJson = DaoCdJobJson.getCdJobJson(CommonUtil.scene_main_doc_group, this.job.getId(), 0, 0, 0);
        CdJobJson contactJson = DaoCdJobJson.getCdJobJson(CommonUtil.scene_main_doc_group, this.job.getId(), 0, 0, 2);
        // Nothing is drawn from cache unless all three entries exist, so a first visit waits for
        // the network chain.
        if (contactJson == null || contactJson.getJsonString() == null || messageJson == null || messageJson.getJsonString() == null || oldmessageJson == null || oldmessageJson.getJsonString() == null)
            return;
        msgs = JsonStringUtil.msgsFromJsonString(oldmessageJson.getJsonString());
        newMsgs = JsonStringUtil.msgsFromJsonString(messageJson.getJsonString());
        // A local variable; the contact field is left unchanged here.
        Contact contact = JsonStringUtil.contactFromJsonString(contactJson.getJsonString());
        // A failed parse becomes the one-item Msg(-1) list that layout treats as empty.
        if (msgs == null) {
            msgs = new ArrayList<>();
            msgs.add(new Msg(-1));
        }
        if (newMsgs == null) {
            newMsgs = new ArrayList<>();
            newMsgs.add(new Msg(-1));
        }

        if (contact == null) {
            contact = new Contact();
        }
        // contactToJob ends by calling layout, which draws the cached data.
        contactToJob(contact);
    }

    /**
     * 沉浸式宣言
     */
    private void hideSystemUI() {
        // Lets content be laid out behind the status bar, with stable insets.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    /**
     * 初始化
     */
    private void initial() {
        // Cached data is drawn first; the loading view then stays up while the network chain runs.
        loadData();
        startLoading();
        new Thread(new Runnable() {
            @Override
            public void run() {
                SendMessage sendMessage = new SendMessage();
                android.os.Message message = new android.os.Message();
                // The network call runs off the main thread; its reply goes to the handler as
                // category 1.
                String jsonString = HttpMsg.queryDocNew(job.getId());
                sendMessage.setJsonString(jsonString);
                sendMessage.setCategory(1);
                message.obj = sendMessage;
                myHandler.sendMessage(message);
            }
        }).start();

    }

    private void initial2() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                SendMessage sendMessage = new SendMessage();
                android.os.Message message = new android.os.Message();
                // Posted as category 2, the same category a "load more" reply uses.
                String jsonString = HttpMsg.queryDocMessage(job.getId());
                sendMessage.setJsonString(jsonString);
                sendMessage.setCategory(2);
                message.obj = sendMessage;
                myHandler.sendMessage(message);
            }
        }).start();

    }

    private void initial3() {
        startLoading();
        new Thread(new Runnable() {
            @Override
            public void run() {
                SendMessage sendMessage = new SendMessage();
                android.os.Message message = new android.os.Message();
                // Category 3 is the last step; its reply triggers the final layout.
                String result = HttpJob.query(job);
                sendMessage.setCategory(3);
                sendMessage.setJsonString(result);
                message.obj = sendMessage;
                myHandler.sendMessage(message);
            }
        }).start();
    }

    /**
     * 创建菜单
     *
     * @param menu 需要创建的菜单
     * @return 是否创建成功
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //noinspection ConstantConditions
        getMenuInflater().inflate(R.menu.menu_connection_item, menu);
        return super.onCreateOptionsMenu(menu);
    }


    private void showDialog(String title) {
        PromptDialog dialog = new PromptDialog(DocConnectionActivity.this, R.style.transparentFrameWindowStyle, title);
        // Showing a dialog on a finishing activity is skipped.
        if (!isFinishing())
            dialog.show();
    }

    /**
     * Flattens groups first, then jobs, into GroupJob entries that each hold one of them; for
     * example, 2 groups and 3 jobs give 5 entries, the groups first. A null list adds nothing.
     */
    private void contactToJob(net.syvovia.medical.wz.bean.other.Contact contact) {
        List<Group> groups = contact.getGroups();
        List<Job> jobs = contact.getJobs();
        List<GroupJob> contacts = new ArrayList<>();

        if (groups != null) {
            for (Group group : groups) {
                GroupJob groupJob = new GroupJob();
                groupJob.setGroup(group);
                contacts.add(groupJob);
            }
        }
        if (jobs != null) {
            for (Job job : jobs) {
                GroupJob groupJob = new GroupJob();
                groupJob.setJob(job);
                contacts.add(groupJob);
            }
        }

        layout(newMsgs, msgs, contacts);
    }

    private void addErrorMessage(List<Msg> newMessage, List<Msg> oldMessage) {
        // Drafts saved for the doctor-to-doctor chat scene; null is treated as none.
        List<Msg> errMessages = DaoCdDraftMessage.getAll(job, CommonUtil.scene_chat_doc2doc);
        if (errMessages == null)
            errMessages = new ArrayList<>();

        List<Msg> delete = new ArrayList<>();
        for (Msg newMsg : newMessage) {
            for (Msg errMsg : errMessages) {
                // A draft belongs to a conversation when its receiving job id or group id equals
                // that message's and is nonzero; a zero id never matches.
                if ((newMsg.getJobReceived().getId() != 0 && newMsg.getJobReceived().getId() == errMsg.getJobReceived().getId()) ||
                        (newMsg.getGroup().getId() != 0 && newMsg.getGroup().getId() == errMsg.getGroup().getId())) {

                    // A newer draft replaces the preview fields; for example, a message at time
                    // 1000 and a draft at 1005 shows the draft's content and time 1005.
                    if (errMsg.getTime().getTime() > newMsg.getTime().getTime()) {
                        newMsg.setUrl(errMsg.getUrl());
                        newMsg.setAttachment(errMsg.getAttachment());
                        newMsg.setReceived(errMsg.getReceived());
                        newMsg.setContent(errMsg.getContent());
                        newMsg.setTime(errMsg.getTime());
                    }

                    // Matched drafts, even older ones, are removed below so they are not listed a
                    // second time.
                    delete.add(errMsg);
                }
            }
        }
        for (Msg oldMsg : oldMessage) {
            for (Msg errMsg : errMessages) {
                if ((oldMsg.getJobReceived().getId() != 0 && oldMsg.getJobReceived().getId() == errMsg.getJobReceived().getId()) ||
                        (oldMsg.getGroup().getId() != 0 && oldMsg.getGroup().getId() == errMsg.getGroup().getId())) {

                    if (errMsg.getTime().getTime() > oldMsg.getTime().getTime()) {
                        oldMsg.setUrl(errMsg.getUrl());
                        oldMsg.setAttachment(errMsg.getAttachment());
                        oldMsg.setReceived(errMsg.getReceived());
                        oldMsg.setContent(errMsg.getContent());
                        oldMsg.setTime(errMsg.getTime());
                    }

                    delete.add(errMsg);
                }
            }
        }
        // What remains are drafts whose conversation is not in either list.
        errMessages.removeAll(delete);
        SharedPreferences sharedPreferences = getSharedPreferences("NamePwd", Context.MODE_PRIVATE);
        for (Msg errMsg : errMessages) {
            // For a one-to-one draft, the receiver's name comes from the "<id>_contact"
            // preference, default "对象", and that same job is set as both sender and receiver.
            if (errMsg.getGroupChat() == 0) {
                Job jobReceived1 = errMsg.getJobReceived();
                String jobName = sharedPreferences.getString(jobReceived1.getId() + "_contact", "对象");
                jobReceived1.setName(jobName);
                errMsg.setJobReceived(jobReceived1);
                errMsg.setJobSend(jobReceived1);
            }
        }
        // showMessages must already be a fresh list; layout() creates it just before calling here.
        // Older messages and unmatched drafts are sorted and then reversed, and new messages are
        // put ahead of them unsorted.
        showMessages.addAll(oldMessage);
        showMessages.addAll(errMessages);
        ComparatorMessageOverid comparator = new ComparatorMessageOverid();
        Collections.sort(showMessages, comparator);
        Collections.reverse(showMessages);
        showMessages.addAll(0, newMessage);
    }


    private void layout(List<Msg> newMsg, List<Msg> oldMsg, List<GroupJob> contacts) {
        // An empty list, e.g. from a parse that returned no items, stops the layout; the Msg(-1)
        // placeholder list is not empty.
        if (newMsg.isEmpty() || oldMsg.isEmpty())
            return;

        List<Msg> oldMsgs = oldMsg;
        // Duplicates are removed through Common.delSameMessage only when both lists hold real
        // data.
        if (newMsg.get(0).getId() != -1 && oldMsg.get(0).getId() != -1) {
            oldMsgs = Common.delSameMessage(newMsg, oldMsg);
        }
        if (newMsg.get(0).getId() == -1)
            newMsg = new ArrayList<>();
        if (oldMsg.get(0).getId() == -1)
            oldMsgs = new ArrayList<>();
        // Taken after the placeholder is dropped; tells the fragment how many leading entries are
        // new.
        int newMessagesCount = newMsg.size();
        showMessages = new ArrayList<>();
        for (Msg msg : oldMsgs) {
            if (msg.getId() != -1) {
                // When this doctor is the receiver, the sender is put in its place, so jobReceived
                // names the other party.
                if (msg.getJobReceived().getId() == job.getId()) {
                    msg.setJobReceived(msg.getJobSend());
                }
            }
        }
        for (Msg msg : newMsg) {
            if (msg.getId() != -1) {
                if (msg.getJobReceived().getId() == job.getId()) {
                    msg.setJobReceived(msg.getJobSend());
                }
            }
        }
        addErrorMessage(newMsg, oldMsgs);

        TabContainerView tabContainerView = findViewById(R.id.tab_container);
        // Set only after a "load more" click: the existing fragment view is refreshed instead of
        // the tabs being built again.
        if (msgview != null) {
            OldMessageFragment oldMessageFragment = OldMessageFragment.getInstance();
            // Last position of the list before it is replaced; for example, 15 shown gives 14,
            // which is passed to initView.
            int index = oldMessageFragment.msgs.size() - 1;
            oldMessageFragment.msgs = showMessages;
            oldMessageFragment.job = job;
            oldMessageFragment.newMessagesCount = newMessagesCount;
            oldMessageFragment.initView(msgview, index);
        } else {
            //加载聊天记录
            OldMessageFragment.msgs = showMessages;
            OldMessageFragment.job = job;
            OldMessageFragment.newMessagesCount = newMessagesCount;
            // Tapping a list item asks for the whole history, which returns through category 2 and
            // so continues the chain.
            OldMessageFragment.onItemClickListener = new OnItemClickListener() {


                @Override
                public void onItemClick(View view, int postion) {
                    // A full history load is offered only when the last fetch returned exactly 15
                    // older messages.
                    if (msgs != null && msgs.size() != 15)
                        return;
                    // canLoad turns false once a "load more" brings no size change, and nothing
                    // shown here sets it back, so further loads stop for this activity instance.
                    if (!canLoad)
                        return;
                    msgview = view;
                    startLoading();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            SendMessage sendMessage = new SendMessage();
                            android.os.Message message = new android.os.Message();
                            String jsonString = HttpMsg.queryAllDoc2Doc(job.getId());
                            sendMessage.setJsonString(jsonString);
                            sendMessage.setCategory(2);
                            message.obj = sendMessage;
                            myHandler.sendMessage(message);
                        }
                    }).start();
                }
            };
            // Two tabs: the message list, then the address book built from contacts.
            tabContainerView.setAdapter(new DocConnectionAdapter(getSupportFragmentManager(),
                    new Fragment[]{OldMessageFragment.getInstance(), new AddressBookFragment(contacts, job)}), this, getSupportFragmentManager());
            tabContainerView.setOnTabSelectedListener(new OnTabSelectedListener() {
                @Override
                public void onTabSelected(Tab tab) {

                }
            });

        }
    }


    /**
     * 点击菜单项事件
     *
     * @param item 点击后的菜单项
     * @return 是否点击成功
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Each menu case starts its activity with the job extra and no animation, then finishes
        // this one.
        switch (id) {
            case android.R.id.home:
                Intent intentHome = new Intent(this, DocHomeActivity.class);
                intentHome.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                Bundle bundleH = new Bundle();
                bundleH.putSerializable("job", job);
                intentHome.putExtras(bundleH);
                startActivity(intentHome);
                overridePendingTransition(0, 0);
                finish();
                break;
            case R.id.searchDoc:
                Intent intent2 = new Intent(this, DocSearchActivity.class);
                intent2.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                Bundle bundle2 = new Bundle();
                bundle2.putSerializable("job", job);
                intent2.putExtras(bundle2);
                startActivity(intent2);
                overridePendingTransition(0, 0);
                finish();
                break;
            case R.id.groupchat:
                Intent intent = new Intent(this, DocGroupInitialActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                Bundle bundle = new Bundle();
                bundle.putSerializable("job", job);
                intent.putExtras(bundle);
                startActivity(intent);
                overridePendingTransition(0, 0);
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);


    }

    /**
     * 返回 健监听事件
     *
     * @param keyCode 监听的键盘code值
     * @param event   事件
     * @return 监听是否成功
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 这里重写返回键
        if (keyCode == event.KEYCODE_BACK) {
            // Back goes to DocHomeActivity with the job extra and closes this screen.
            Intent intentHome = new Intent(DocConnectionActivity.this, DocHomeActivity.class);
            intentHome.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            Bundle bundleH = new Bundle();
            bundleH.putSerializable("job", job);
            intentHome.putExtras(bundleH);
            startActivity(intentHome);
            overridePendingTransition(0, 0);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void startLoading() {
        // stopLoading runs only on error paths and after category 3, so the view stays up for the
        // whole chain.
        findViewById(R.id.ll_load).setVisibility(View.VISIBLE);
    }

    private void stopLoading() {
        findViewById(R.id.ll_load).setVisibility(View.GONE);
    }


    static class MyHandler extends Handler {
        private WeakReference<DocConnectionActivity> mActivity;

        MyHandler(DocConnectionActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(android.os.Message msg) {

            DocConnectionActivity theActivity = mActivity.get();
            // Replies are discarded once the activity is collected or finishing.
            if (theActivity == null || theActivity.isFinishing())
                return;
            SendMessage sen = (SendMessage) msg.obj;
            String result = sen.getJsonString();
            // A push refresh (category 4) carries no reply: it starts a new round.
            if (sen.getCategory() == 4) {
                theActivity.initial();
                return;
            }

            // Each failure path hides the loading view and returns without starting the next step,
            // so the chain stops there.
            if (!Common.isHavaAvailableNetWork(theActivity.getApplicationContext())) {
                theActivity.showDialog("请检查网络链接情况");
                theActivity.stopLoading();
                return;
            }

            if (CommonUtil.empty(result)) {
                theActivity.showDialog("请检查网络链接情况");
                theActivity.stopLoading();
                return;
            }
            // "WRONG_TOKEN" logs the user out before asking them to sign in again.
            if (result.equals("WRONG_TOKEN")) {
                JwtUtil.logout(theActivity.getApplicationContext());
                theActivity.showDialog("请重新登录");
                theActivity.stopLoading();
                return;
            }
            // Matches "error" in any case anywhere in the reply.
            if (result.toUpperCase().contains("ERROR")) {
                theActivity.stopLoading();
                theActivity.showDialog("参数错误，请联系工程师");
                return;
            }

            super.handleMessage(msg);
            switch (sen.getCategory()) {

                case 1:
                    // A failed parse becomes the Msg(-1) placeholder.
                    theActivity.newMsgs = JsonStringUtil.msgsFromJsonString(result);
                    if (theActivity.newMsgs == null) {
                        theActivity.newMsgs = new ArrayList<>();
                        theActivity.newMsgs.add(new Msg(-1));
                    }
                    CdJobJson cdJobJson = new CdJobJson();
                    cdJobJson.setScene(CommonUtil.scene_main_doc_group);
                    cdJobJson.setJob_id(theActivity.job.getId());
                    cdJobJson.setJsonString(result);
                    cdJobJson.setStep(1);
                    cdJobJson.setChatToId(0);
                    // Saved as step 1, the entry loadData reads for new messages.
                    DaoCdJobJson.updateOrSave(cdJobJson);
                    // Fetches the older messages next.
                    theActivity.initial2();
                    break;
                case 2:
                    // The old size is captured before msgs is replaced. If a reload returns null,
                    // or a "load more" (msgview set) the same count, further ones are disabled.
                    int msgssize = theActivity.msgs != null ? theActivity.msgs.size() : 0;
                    theActivity.msgs = JsonStringUtil.msgsFromJsonString(result);
                    CdJobJson cdJobJson1 = new CdJobJson();
                    cdJobJson1.setScene(CommonUtil.scene_main_doc_group);
                    cdJobJson1.setJob_id(theActivity.job.getId());
                    cdJobJson1.setJsonString(result);
                    // Saved as step 0, the entry loadData reads for older messages.
                    cdJobJson1.setStep(0);
                    cdJobJson1.setGroupChat(0);
                    cdJobJson1.setChatToId(0);
                    DaoCdJobJson.updateOrSave(cdJobJson1);
                    if (theActivity.msgs == null || theActivity.msgview != null && msgssize == theActivity.msgs.size())
                        theActivity.canLoad = false;
                    if (theActivity.msgs == null) {
                        theActivity.msgs = new ArrayList<>();
                        theActivity.msgs.add(new Msg(-1));
                    }
                    // Fetches the contacts next.
                    theActivity.initial3();
                    break;

                case 3:
                    theActivity.contact = JsonStringUtil.contactFromJsonString(result);
                    //持久化

                    CdJobJson contactJson = new CdJobJson();
                    contactJson.setScene(CommonUtil.scene_main_doc_group);
                    contactJson.setJob_id(theActivity.job.getId());
                    contactJson.setJsonString(result);
                    contactJson.setStep(2);
                    contactJson.setChatToId(0);
                    contactJson.setGroupChat(0);
                    // Saved as step 2, the entry loadData reads for contacts.
                    DaoCdJobJson.updateOrSave(contactJson);
                    // Draws the merged lists and contacts; the chain ends here.
                    theActivity.contactToJob(theActivity.contact);
                    theActivity.stopLoading();
                    break;


            }
        }
    }
}
