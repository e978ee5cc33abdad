/*
 * Shows the conversation list for the patient job in the intent, first from locally cached JSON
 * and then from two chained network queries. Each resume runs initial(), which draws the cached
 * lists and starts a worker thread. That thread fetches new messages and posts them as category 1
 * to MyHandler, which caches the reply and starts a second thread for the history, posted as
 * category 2. That branch caches the history and calls layout(), which merges new messages,
 * history and unsent drafts into showMessages and binds a MessageAdapter whose row clicks open the
 * chat. While resumed, the push service's static callback can restart the round by posting
 * category 3.
 */
package net.syvovia.medical.wz.activity.user;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.meizu.cloud.pushsdk.PushManager;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.syvovia.medical.wz.activity.LoginActivity;
import net.syvovia.medical.wz.activity.R;
import net.syvovia.medical.wz.activity.doctor.DocHomeActivity;
import net.syvovia.medical.wz.activity.service.UserMessageMainInterface;
import net.syvovia.medical.wz.activity.service.PushNotificationService;
import net.syvovia.medical.wz.bean.Job;
import net.syvovia.medical.wz.bean.Msg;
import net.syvovia.medical.wz.bean.coredata.CdJobJson;
import net.syvovia.medical.wz.bean.other.SendMessage;
import net.syvovia.medical.wz.common.ContextUtil;
import net.syvovia.medical.wz.common.MobileTypeUtil;
import net.syvovia.medical.wz.common.adapter.MessageAdapter;
import net.syvovia.medical.wz.common.dao.DaoCdDraftMessage;
import net.syvovia.medical.wz.common.dao.DaoCdJobJson;
import net.syvovia.medical.wz.common.myInterface.OnItemClickListener;
import net.syvovia.medical.wz.common.overide.ComparatorMessageOverid;
import net.syvovia.medical.wz.common.overide.PromptDialog;
import net.syvovia.medical.wz.common.util.CommonUtil;
import net.syvovia.medical.wz.common.util.AudioRecoderUtils;
import net.syvovia.medical.wz.common.util.Common;
import net.syvovia.medical.wz.common.util.JsonStringUtil;
import net.syvovia.medical.wz.common.util.JwtUtil;
import net.syvovia.medical.wz.http.HttpMsg;

public class UserMessageMainActivity extends AppCompatActivity {
    /**
     * The id of patientJob keys every network query, cache entry and draft lookup here, while job
     * is only forwarded in the bundles of the activities started from this screen.
     */
    private Job job, patientJob;
    /**
     * newMsgs is written by the category 1 reply and read only when the category 2 reply arrives,
     * so the history reply is always laid out together with the new messages fetched just before
     * it; msgs holds that history reply.
     */
    private List<Msg> newMsgs,msgs;
    /**
     * Rebuilt by each layout() call and read by both the adapter and the row click listener: new
     * messages come first, then history and leftover drafts.
     */
    private List<Msg> showMessages;
    private ProgressBar load;
    /**
     * Built in a field initializer, so the handler binds to the looper of the thread that creates
     * the activity, the main thread, and every worker thread's reply is handled there.
     */
    private MyHandler myHandler = new MyHandler(this);
    /**
     * Static and holding only a weak reference, so a queued reply does not keep a closed activity
     * in memory.
     */
    static class MyHandler extends Handler {
        private WeakReference<UserMessageMainActivity> mActivity;
        MyHandler(UserMessageMainActivity activity) {
            mActivity = new WeakReference<UserMessageMainActivity>(activity);
        }
        @Override
        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg) {
            UserMessageMainActivity activity = mActivity.get();
            // The activity was collected before the reply arrived; the reply is dropped.
            if (activity == null) return;
            SendMessage sendMessage=(SendMessage)msg.obj;
            String jsonString=sendMessage.getJsonString();
            // A push refresh (category 3) carries no reply: it starts a new round.
            if(sendMessage.getCategory()==3){
                activity.initial();
                return;
            }
            // The failure checks run in this order, and each one hides the progress bar so a
            // failed round does not leave it spinning; the category 3 branch above skips them
            // because it carries no reply.
            if(!Common.isHavaAvailableNetWork(activity.getApplicationContext())){
                activity.showDialog("请检查网络链接情况");
                activity.stopLoading();
                return;
            }
            if(CommonUtil.empty(jsonString)){
                activity.showDialog("请检查网络链接情况");
                activity.stopLoading();
                return;
            }
            // Only an exact "WRONG_TOKEN" reply logs the user out; any other text goes on to the
            // next check.
            if(jsonString.equals("WRONG_TOKEN")){
                JwtUtil.logout(activity.getApplicationContext());
                activity.showDialog("请重新登录");
                activity.stopLoading();
                return;
            }
            // Any reply that merely contains "ERROR" is dropped without a dialog, and the round
            // ends here, so for a category 1 reply the history is never requested.
            if(jsonString.contains("ERROR")){
                activity.stopLoading();
                return;
            }
            super.handleMessage(msg);
            switch (sendMessage.getCategory()){
                // New-message reply: it is parsed, its raw JSON is cached as step 1 for the
                // current scene and patient, and only then is the history requested.
                case 1:
                    activity.newMsgs = JsonStringUtil.msgsFromJsonString(jsonString);
                    CdJobJson cdJobJson=new CdJobJson();
                    cdJobJson.setScene(activity.scene);
                    cdJobJson.setJob_id(activity.patientJob.getId());
                    cdJobJson.setJsonString(jsonString);
                    cdJobJson.setStep(1);
                    cdJobJson.setChatToId(0);
                    DaoCdJobJson.updateOrSave(cdJobJson);
                    // Chaining the second query here rather than in initial() makes sure newMsgs
                    // is set before the category 2 branch passes it to layout().
                    activity.initial2();
                    break;
                case 2:
                    // History reply: it is cached as step 0, which is the entry loadData() reads
                    // back on the next resume, and then laid out with the new messages from
                    // category 1.
                    activity.msgs = JsonStringUtil.msgsFromJsonString(jsonString);
                    CdJobJson cdJobJson1=new CdJobJson();
                    cdJobJson1.setScene(activity.scene);
                    cdJobJson1.setJob_id(activity.patientJob.getId());
                    cdJobJson1.setJsonString(jsonString);
                    cdJobJson1.setStep(0);
                    cdJobJson1.setGroupChat(0);
                    cdJobJson1.setChatToId(0);
                    DaoCdJobJson.updateOrSave(cdJobJson1);
                    activity.layout(activity.newMsgs,activity.msgs);
                    //若有错误信息，附加到原list中
                    activity.stopLoading();
                    break;
            }
        }
    }
    /**
     * Starts true, so the first startLoading() call shows nothing new; after stopLoading() sets it
     * false, the next round shows the bar again.
     */
    private boolean isLoading = true;
    /**
     * Kept at 2 when backtype matches neither home screen; it is the scene key for the cached JSON
     * entries and the read-state update in the row click handler.
     */
    private int scene = 2;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();//定义自己的tab栏
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("健康咨询");
            actionBar.setDisplayShowCustomEnabled(true); //对自定义的一些设置生效，必须放前面
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_USE_LOGO); //对标题和按钮等设置生效
        }
        job = (Job)getIntent().getSerializableExtra("job");//user的job
        patientJob = (Job)getIntent().getSerializableExtra("patientJob");
        load=(ProgressBar)findViewById(R.id.progressBar);
        // The intent must carry a backtype string, because it is dereferenced here without a null
        // check; it picks the scene and later the screen to return to.
        String backtype = (String)getIntent().getSerializableExtra("backtype");
        if(backtype.equals("DocHomeActivity")){
            scene = CommonUtil.scene_main_doc_user2doc;//医生与他本人聊天
        }
        if(backtype.equals("UserHomeActivity")){
            scene = CommonUtil.scene_main_user;
        }
        hideSystemUI();
        initRecycleView();
        // Runs once per creation, so audio started on another screen stops when this list opens.
        stopvoice();
    }
    //停止时再播放别的音频不会有重合现象
    private void stopvoice(){
        // The player is static and shared, so it is reset, released and cleared here; the try
        // block lets a failing reset still reach release().
        if(AudioRecoderUtils.player!=null){
            try{
                AudioRecoderUtils.player.reset();
            }
            catch (Exception e){
                e.printStackTrace();
            }

            AudioRecoderUtils.player.release();
            AudioRecoderUtils.player=null;

        }
    }
    @Override
    protected void onDestroy() {
        if(myHandler!=null){
            // Removing all queued messages stops replies from the worker threads from being
            // handled after the activity is gone.
            myHandler.removeCallbacksAndMessages(null);
            myHandler.removeCallbacks((Runnable) null);
        }
        super.onDestroy();
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the static callback stops the push service from triggering refreshes while this
        // screen is not in front.
        PushNotificationService.isUserMessageMainForeground = false;
        PushNotificationService.userMessageMainInterface = null;
    }
    @Override
    protected void onResume() {
        super.onResume();
        PushNotificationService.isUserMessageMainForeground = true;
        // Registered on every resume and cleared in onPause(). When the push service calls back
        // with true, a category 3 message is posted, and the handler then runs initial() again on
        // the main thread.
        PushNotificationService.userMessageMainInterface = new UserMessageMainInterface() {
            @Override
            public void callBackRefresh(boolean checkpushnotication) {
                if(checkpushnotication) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            SendMessage sendMessage=new SendMessage();
                            Message msg=new Message();
                            sendMessage.setCategory(3);
                            msg.obj=sendMessage;
                            myHandler.sendMessage(msg);
                        }
                    }).start();
                }
            }
        };
        // Reloads on every resume, so coming back from a chat shows the cached state at once and
        // then refreshes it from the network.
        initial();
        // Clears pending notifications by phone type: types 0 and 2 cancel through the system
        // NotificationManager, type 1 through the MiPush client, and type 3 through the Meizu push
        // SDK, which also checks arrived messages.
        switch (MobileTypeUtil.getMobileType()) {
            case 0:
                NotificationManager mNotificationManager_HW=(NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
                if(mNotificationManager_HW!=null){
                    //清除所有通知栏通知
                    mNotificationManager_HW.cancelAll();
                }
                break;
            case 1:
                //清楚所有通知栏通知
                MiPushClient.clearNotification(ContextUtil.getContext());
                break;
            case 2:
                NotificationManager mNotificationManager_OPPO=(NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
                if(mNotificationManager_OPPO!=null){
                    //清除所有通知栏通知
                    mNotificationManager_OPPO.cancelAll();
                }
                break;
            case 3:
                //清楚所有通知栏通知
                PushManager.clearNotification(ContextUtil.getContext());
                //检查到达消息，并清除
                PushManager.checkNotificationMessage(ContextUtil.getContext());
                break;

        }
    }
    private void loadData() {
        // The two lookups differ only in their last argument, 1 and 0, which matches the step
        // values the handler saves for new messages and for history.
        CdJobJson newMessageCdJobJson = DaoCdJobJson.getCdJobJson(scene, patientJob.getId(), 0, 0, 1);
        CdJobJson messageCdJobJson = DaoCdJobJson.getCdJobJson(scene, patientJob.getId(), 0, 0, 0);
        // Nothing is drawn from the cache unless both entries exist, so on a first visit the list
        // stays empty until the network replies.
        if (newMessageCdJobJson == null || newMessageCdJobJson.getJsonString() == null) {
            return;
        }
        if (messageCdJobJson == null || messageCdJobJson.getJsonString() == null) {
            return;
        }
        // A JSON string that parses to null is treated as an empty list, and layout() then returns
        // early without binding anything.
        List<Msg> localFinishPrimitiveMsgs = JsonStringUtil.msgsFromJsonString(messageCdJobJson.getJsonString());
        List<Msg> localFinishNewMsgs = JsonStringUtil.msgsFromJsonString(newMessageCdJobJson.getJsonString());
        if (localFinishPrimitiveMsgs == null) {
            localFinishPrimitiveMsgs = new ArrayList<>();
        }
        if (localFinishNewMsgs == null) {
            localFinishNewMsgs = new ArrayList<>();
        }
        layout(localFinishNewMsgs, localFinishPrimitiveMsgs);
    }
    private void hideSystemUI() {
        // Only layout flags are set and no hide flag, so the bars stay visible while the content
        // may extend under the status bar.
        this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }
    private void initRecycleView() {
        RecyclerView mRecyclerView = (RecyclerView) findViewById(R.id.rc_msglist);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(ContextUtil.getContext());
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // Only the layout manager and decorations are set here; the adapter is attached later by
        // layout() once data exists.
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
    }
    private void initial() {
        // Cached data is drawn before the network round starts, so the list appears immediately
        // and is replaced when the category 2 reply is laid out.
        loadData();//先显示数据
        startLoading();
        new Thread(new Runnable() {
            @Override
            public void run() {
                SendMessage sendMessage=new SendMessage();
                Message msg=new Message();
                // The blocking HTTP call runs on this worker thread, and its result, whether a
                // reply, an empty value or an error text, goes through the handler's checks.
                sendMessage.setJsonString(HttpMsg.queryNew(patientJob.getId()));
                sendMessage.setCategory(1);
                msg.obj=sendMessage;
                myHandler.sendMessage(msg);
            }
        }).start();
    }
    private void initial2() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                SendMessage sendMessage=new SendMessage();
                Message msg=new Message();
                sendMessage.setJsonString(HttpMsg.queryMessage(patientJob.getId()));
                sendMessage.setCategory(2);
                msg.obj=sendMessage;
                myHandler.sendMessage(msg);
            }
        }).start();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_messagemain_item, menu);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) { //返回键：跳转回来源主界面
            Intent intent = null;
            // Back returns to the home screen named by backtype, falling back to the login screen
            // for any other value, and passes both jobs along; finish() removes this screen from
            // the stack.
            String backtype = (String)getIntent().getSerializableExtra("backtype");
            if(backtype.equals("DocHomeActivity")){
                intent = new Intent(this, DocHomeActivity.class);
            }
            if(backtype.equals("UserHomeActivity")){
                intent = new Intent(this, UserHomeActivity.class);
            }
            if(intent ==null){
                intent = new Intent(this, LoginActivity.class);
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            Bundle bundle = new Bundle();
            bundle.putSerializable("job", job);
            bundle.putSerializable("patientJob", patientJob);
            intent.putExtras(bundle);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
        }
        // The back press has already started the next screen and finished this one before the
        // default handling runs.
        return super.onKeyDown(keyCode, event);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                Intent intent = null;
                // Same navigation as the back key, so the up button and the back button lead to
                // the same place.
                String backtype = (String)getIntent().getSerializableExtra("backtype");
                if(backtype.equals("DocHomeActivity")){
                    intent = new Intent(this, DocHomeActivity.class);
                }
                if(backtype.equals("UserHomeActivity")){
                    intent = new Intent(this, UserHomeActivity.class);
                }
                if(intent ==null){
                    intent = new Intent(this, LoginActivity.class);
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                Bundle bundle = new Bundle();
                bundle.putSerializable("job", job);
                bundle.putSerializable("patientJob", patientJob);
                intent.putExtras(bundle);
                startActivity(intent);
                overridePendingTransition(0, 0);
                finish();
                break;
            case R.id.consulation:
                // backtype is forwarded so the search screen can later route back the same way.
                String backtype1 = (String)getIntent().getSerializableExtra("backtype");
                Intent intent1 = new Intent(this, UserSearchAgencyActivity.class);
                intent1.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                Bundle bundle1 = new Bundle();
                bundle1.putSerializable("job", job);
                bundle1.putSerializable("patientJob", patientJob);
                bundle1.putSerializable("backtype", backtype1);
                intent1.putExtras(bundle1);
                startActivity(intent1);
                overridePendingTransition(0, 0);
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    private void showDialog(String alert) {
        PromptDialog promptDialog = new PromptDialog(this, R.style.transparentFrameWindowStyle,
                alert);
        if (!UserMessageMainActivity.this.isFinishing()) {//判断当前界面是否是正常运行状态
            promptDialog.show();
        }
    }

    private void addErrorMessage(List<Msg> newMessages,List<Msg> primitiveMessage){//用草稿中较新的内容更新消息，再合并为显示列表
        // This local scene is the chat scene used for drafts, which differs from the field scene
        // used for the list caches; it defaults to the user-to-doctor chat.
        String jobname = (String) getIntent().getSerializableExtra("backtype");
        int scene = CommonUtil.scene_chat_user2doc;
        if(jobname.equals("DocHomeActivity")){
            scene = CommonUtil.scene_chat_doc_user2doc;//医生与他本人聊天
        }
        if(jobname.equals("UserHomeActivity")){
            scene = CommonUtil.scene_chat_user2doc;;
        }
        // Drafts are messages saved locally for this patient and chat scene; a null result is
        // treated as none.
        List<Msg> draftMessages=DaoCdDraftMessage.getAll(patientJob, scene);
        if (draftMessages == null) {
            draftMessages = new ArrayList<>();
        }
        List<Msg> deleteMessages = new ArrayList<>();
        for (Msg msg : newMessages) {
            for (Msg m : draftMessages) {
                // A draft belongs to a message when their received-job ids match or their group
                // ids match, and an id of 0 on the message side never matches.
                if ((msg.getJobReceived().getId() != 0 && msg.getJobReceived().getId() == m.getJobReceived().getId())
                        || (msg.getGroup().getId() != 0 && msg.getGroup().getId() == m.getGroup().getId())) {//若消息未发送成功，这种显示读条
                    // For example, a message at time 1000 with a draft at 2000 takes the draft's
                    // url, attachment, received flag, content and time; a draft at 500 changes
                    // nothing, but it is still removed below.
                    if (m.getTime().getTime() > msg.getTime().getTime()) {//若草稿时间更晚
                        msg.setUrl(m.getUrl());
                        msg.setAttachment(m.getAttachment());
                        msg.setReceived(m.getReceived()); //状态为自己发出
                        msg.setContent(m.getContent());
                        msg.setTime(m.getTime());
                    }
                    // The draft is marked whether or not it was newer; one draft matching several
                    // messages is added more than once, and removeAll() below drops all of its
                    // copies.
                    deleteMessages.add(m);
                }
            }
        }
        for (Msg msg : primitiveMessage) {
            for (Msg m : draftMessages) {
                if ((msg.getJobReceived().getId() != 0 && msg.getJobReceived().getId() == m.getJobReceived().getId())
                        || (msg.getGroup().getId() != 0 && msg.getGroup().getId() == m.getGroup().getId())) {//若消息未发送成功，这种显示读条
                    if (m.getTime().getTime() > msg.getTime().getTime()) {//若草稿时间更晚
                        msg.setUrl(m.getUrl());
                        msg.setAttachment(m.getAttachment());
                        msg.setReceived(m.getReceived()); //状态为自己发出
                        msg.setContent(m.getContent());
                        msg.setTime(m.getTime());
                    }
                    deleteMessages.add(m);
                }
            }
        }
        // Only drafts matching no listed conversation remain, and each of them becomes its own
        // row.
        draftMessages.removeAll(deleteMessages);//除去发送成功的消息后，保留未发送成功的消息
        SharedPreferences pref = getSharedPreferences("NamePwd", MODE_PRIVATE);
        // A one-to-one draft takes its display name from the stored contact name keyed by the job
        // id plus "_contact", with "对象" used when none is stored; the same job is set as both
        // sender and receiver, so the row shows that contact.
        for(Msg msg:draftMessages){
            if(msg.getGroupChat()==0) {
                Job job=msg.getJobReceived();
                job.setName(pref.getString(job.getId()+"_contact","对象"));
                msg.setJobReceived(job);
                msg.setJobSend(job);
            }
        }
        // Ordering rule: the history, with the drafts of chats it lacks, is sorted by the
        // comparator and then reversed, and the new
        // messages are inserted in front of it. For example, 2 new and 3 history messages give
        // indices 0–1 for new and 2–4 for history. The adapter's newMessageSize relies on this
        // layout.
        showMessages.addAll(primitiveMessage);
        // Drafts matching a new message were removed above, so every leftover draft is sorted in
        // with the history, and the new messages stay an unmixed block at the top.
        showMessages.addAll(draftMessages);
        ComparatorMessageOverid comparatorMessageOverid=new ComparatorMessageOverid();
        Collections.sort(showMessages,comparatorMessageOverid);
        Collections.reverse(showMessages);
        showMessages.addAll(0,newMessages);
    }


    private void layout(List<Msg> newMessages,List<Msg> primitiveMessages) {//界面信息显示
        //新消息网络下载下来有可能是空的
        if(newMessages.isEmpty()||primitiveMessages.isEmpty()){
            return;
        }
        List<Msg> PrimitiveMessagesList = primitiveMessages;
        // Duplicates between the lists are removed through Common.delSameMessage only when both
        // lists hold real messages; a first element with id -1 marks a list that carries no
        // messages.
        if(newMessages.get(0).getId()!=-1&&PrimitiveMessagesList.get(0).getId()!=-1){//若新消息里没有错误
            PrimitiveMessagesList = Common.delSameMessage(newMessages, PrimitiveMessagesList);
        }
        // For example, new = [id -1] and history = [a, b, c] gives no new messages, newMessageSize
        // 0, and a display list built from the history alone.
        if(newMessages.get(0).getId()==-1){
            newMessages=new ArrayList<>();
            //当前情况为没有新消息
        }
        // The history may be left empty when every conversation in it has a new message.
        if(PrimitiveMessagesList.isEmpty()||PrimitiveMessagesList.get(0).getId()==-1){
            PrimitiveMessagesList=new ArrayList<>();
        }
        // Taken after the -1 cleanup and before drafts are merged, so it counts exactly the block
        // that addErrorMessage() puts at the front.
        int newMessageSize =newMessages.size();
        showMessages = new ArrayList<>();
        for(Msg msg: PrimitiveMessagesList){
            // A message received by the patient itself gets its sender as receiver, so every row
            // shows the other party of the conversation.
            if(msg.getId()!=-1&&msg.getJobReceived().getId()==patientJob.getId()){//给自己发的消息，调整一下id
                msg.setJobReceived(msg.getJobSend());
            }
        }
        for(Msg msg: newMessages){
            if(msg.getId()!=-1&&msg.getJobReceived().getId()==patientJob.getId()){//给自己发的消息，调整一下id
                msg.setJobReceived(msg.getJobSend());
            }
        }
        addErrorMessage(newMessages,PrimitiveMessagesList);//将错误消息也显示
        // When nothing is left to show, the adapter is left unchanged and the previous list stays
        // on screen.
        if(showMessages.isEmpty()){
            return;
        }
        // The adapter receives showMessages itself and newMessageSize, so it can tell the
        // new-message rows at the front from the history rows.
        MessageAdapter msgAdapter = new MessageAdapter(ContextUtil.getContext(), R.layout.adapter_messagemain, showMessages, newMessageSize, patientJob);
        msgAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Msg msg=showMessages.get(position);//显示的最新消息 如果差别大的话可以暂停显示
                //改为已经阅读的消息
                if((msg.getReceived()==0&&msg.getGroupChat()==0)||(msg.getReceived()==1&&msg.getGroupChat()==1)){//如果未读，再存
                    // The cached new-message list, saved as step 1 under the field scene, is
                    // updated so that the next cached draw shows this conversation as read.
                    CdJobJson cdJobJson=DaoCdJobJson.getCdJobJson(scene,patientJob.getId(),0,0,1);//存一下已经档读取的信息
                    if(cdJobJson!=null) {
                        List<Msg> msgs=JsonStringUtil.msgsFromJsonString(cdJobJson.getJsonString());//所有的新消息
                        if(msgs==null){
                            msgs=new ArrayList<Msg>();
                        }
                        for(Msg oldmsg:msgs){
                            // Read state is flipped by message id, to 1 for a one-to-one chat and
                            // to 0 for a group chat, the reverse of the unread test above; for
                            // example, an unread one-to-one message with received 0 is saved with
                            // received 1.
                            if(oldmsg.getId()==msg.getId()){
                                if(msg.getGroupChat()==0) {
                                    oldmsg.setReceived(1);
                                }
                                else{
                                    oldmsg.setReceived(0);
                                }
                            }
                        }
                        // The whole updated list is written back over the step 1 entry; the server
                        // reply is not refetched.
                        String jsonString = JsonStringUtil.toJsonString(msgs);
                        CdJobJson cdJobJson1=new CdJobJson();
                        cdJobJson1.setScene(scene);
                        cdJobJson1.setJob_id(patientJob.getId());
                        cdJobJson1.setJsonString(jsonString);
                        cdJobJson1.setStep(1);
                        cdJobJson1.setChatToId(0);
                        DaoCdJobJson.updateOrSave(cdJobJson1);
                    }
                }
                Intent intent ;
                // A row without both jobs does not open a chat, although its read state may
                // already have been saved.
                if (msg.getJobReceived() == null || msg.getJobSend() == null) return;
                Job jobReceived = msg.getJobSend();
                // The chat partner is the sender when the sender has a name, otherwise the
                // receiver; after the swap in layout() the receiver is the other party.
                if (msg.getJobSend() != null && msg.getJobSend().getName() != null) {
                    jobReceived = msg.getJobSend();
                } else {
                    jobReceived = msg.getJobReceived();
                }
                String backtype = (String)getIntent().getSerializableExtra("backtype");
                intent = new Intent(UserMessageMainActivity.this, UserChatActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                Bundle bundle = new Bundle();
                bundle.putSerializable("job", job);
                bundle.putSerializable("patientJob", patientJob);
                bundle.putSerializable("jobReceived", jobReceived);
                bundle.putSerializable("backtype", backtype);
                intent.putExtras(bundle);
                startActivity(intent);
                overridePendingTransition(0, 0);
                // This screen finishes when a chat opens, so returning from the chat needs a fresh
                // start, which runs onCreate() and onResume() again.
                finish();
            }
        });
        RecyclerView msgListView = (RecyclerView) findViewById(R.id.rc_msglist);//实例化对话列表
        msgListView.setAdapter(msgAdapter);
    }
    /**
     * Shows the bar only when it is hidden; with isLoading true, repeated calls leave the view
     * untouched.
     */
    private void startLoading() {
        if (!isLoading && load != null) {//isloading为flase，显示条
            isLoading = true;
            load.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Safe to call from every failure branch, because it acts only while the bar is showing and
     * then marks it hidden.
     */
    private void stopLoading() {
        if (isLoading && load != null) {
            isLoading = false;
            load.setVisibility(View.GONE);
        }
    }

}
