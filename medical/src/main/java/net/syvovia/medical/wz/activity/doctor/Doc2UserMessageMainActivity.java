package net.syvovia.medical.wz.activity.doctor;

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

import net.syvovia.medical.wz.activity.R;
import net.syvovia.medical.wz.activity.service.Doc2UserMessageMainInterface;
import net.syvovia.medical.wz.activity.service.PushNotificationService;
import net.syvovia.medical.wz.bean.Job;
import net.syvovia.medical.wz.bean.Msg;
import net.syvovia.medical.wz.bean.coredata.CdJobJson;
import net.syvovia.medical.wz.bean.other.SendMessage;
import net.syvovia.medical.wz.common.ContextUtil;
import net.syvovia.medical.wz.common.MobileTypeUtil;
import net.syvovia.medical.wz.common.adapter.MessageDocAdapter;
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

/**
 * Loads a doctor's message list in two stages: unread items first, then history. Each stage is
 * cached per job so the list can be drawn before the network replies.
 */
public class Doc2UserMessageMainActivity extends AppCompatActivity {

    // 利用handler更新UI
    private MyHandler myHandler = new MyHandler(this);
    private ProgressBar load;
    /**
     * Mirrors the progress bar's visibility, so startLoading and stopLoading only act when the
     * state actually changes.
     */
    private boolean isLoading = true;
    /**
     * Cleared once a history page arrives with a size other than 10; no more paging is tried after
     * that.
     */
    private boolean isCanLoadMoreMessage = true;
    /**
     * Updated only when the scroll step is larger than 4 px, so small jitter doesn't flip the
     * direction.
     */
    private boolean isScrollDown = false;
    private List<Msg> msgs;
    private List<Msg> newMsgs;
    private List<Msg> showMessages;
    private Job job;

    static class MyHandler extends Handler {
        private WeakReference<Doc2UserMessageMainActivity> mActivity;

        MyHandler(Doc2UserMessageMainActivity activity) {
            mActivity= new WeakReference<>(activity);
        }
        @Override
        public void handleMessage(android.os.Message msg) {
            // Replies are checked in order: no network, then empty body, then expired token (log
            // out), then any body containing "ERROR". Each of these stops the spinner and drops
            // the reply.
            Doc2UserMessageMainActivity theActivity = mActivity.get();
            if (theActivity == null || theActivity.isFinishing()) {
                return;
            }
            SendMessage sendMessage = (SendMessage)msg.obj;
            String returnjsonString = sendMessage.getJsonString();
            int category = sendMessage.getCategory();
            // A push refresh (category 3) carries no reply: it starts a new round.
            if (category == 3) {
                theActivity.initial();
                return;
            }
            if (!Common.isHavaAvailableNetWork(theActivity.getApplicationContext())){
                theActivity.showDialog("请检查网络链接情况");
                theActivity.stopLoading();
                return;
            }else if(CommonUtil.empty(returnjsonString)){
                theActivity.showDialog("请检查网络链接情况");
                theActivity.stopLoading();
                return;
            }else if(returnjsonString.equals("WRONG_TOKEN")){
                JwtUtil.logout(theActivity.getApplicationContext());
                theActivity.showDialog("请重新登录");
                theActivity.stopLoading();
                return;
            }else if(returnjsonString.contains("ERROR")) {
                theActivity.stopLoading();
                return;
            }
            super.handleMessage(msg);
            CdJobJson cdJobJson = new CdJobJson();
            // Category 1 is the unread list; it is cached as step 1 and then triggers the history
            // query. Category 2 is history, from the first load or from paging; it is cached as
            // step 0 and the list is redrawn with both.
            switch (category){
                case 1:
                    theActivity.isCanLoadMoreMessage = true;
                    theActivity.newMsgs = JsonStringUtil.msgsFromJsonString(returnjsonString);
                    cdJobJson.setScene(CommonUtil.scene_main_doc);
                    cdJobJson.setJob_id(theActivity.job.getId());
                    cdJobJson.setJsonString(returnjsonString);
                    cdJobJson.setStep(1);
                    cdJobJson.setChatToId(0);
                    DaoCdJobJson.updateOrSave(cdJobJson);
                    // History is queried only after the unread reply is stored, so layout always
                    // gets the newMsgs from this round.
                    theActivity.initial2();
                    break;
                case 2:
                    theActivity.stopLoading();
                    theActivity.msgs = JsonStringUtil.msgsFromJsonString(returnjsonString);
                    cdJobJson.setScene(CommonUtil.scene_main_doc);
                    cdJobJson.setJob_id(theActivity.job.getId());
                    cdJobJson.setJsonString(returnjsonString);
                    cdJobJson.setStep(0);
                    cdJobJson.setGroupChat(0);
                    cdJobJson.setChatToId(0);
                    DaoCdJobJson.updateOrSave(cdJobJson);
                    if (theActivity.msgs == null){theActivity.msgs = new ArrayList<>();}
                    if (theActivity.newMsgs == null) {theActivity.newMsgs = new ArrayList<>();}
                    theActivity.layout(theActivity.newMsgs, theActivity.msgs);
                    break;
                default:break;
            }
        }
    }

    // 上下滑监听
    RecyclerView.OnScrollListener lvMessageDiaScrollListener = new RecyclerView.OnScrollListener(){
        // Adapter position of the last visible row; read when a drag starts.
        int lastIndex;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            if(Math.abs(dy) > 4) {
                isScrollDown = !(dy < 0);
            }
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager instanceof LinearLayoutManager) {
                LinearLayoutManager linearManager = (LinearLayoutManager) layoutManager;
                lastIndex = linearManager.findLastVisibleItemPosition();
                if (msgs != null && msgs.size() != 10) {
                    isCanLoadMoreMessage = false;
                }
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // A position equal to showMessages.size() can only occur when the adapter has at least
            // one more row than showMessages. Paging also needs a downward drag and no short page
            // so far.
            if(newState == RecyclerView.SCROLL_STATE_DRAGGING
                    && lastIndex == showMessages.size()
                    && isCanLoadMoreMessage
                    && isScrollDown){
                startLoading();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        SendMessage sendMessage = new SendMessage();
                        android.os.Message msg = new android.os.Message();
                        sendMessage.setJsonString(HttpMsg.queryAll(job.getId()));
                        sendMessage.setCategory(2);
                        msg.obj = sendMessage;
                        myHandler.sendMessage(msg);
                    }
                }).start();
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("咨询管理");
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE
                    | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_USE_LOGO);
        }
        //获得 intent 携带的信息
        job = (Job)this.getIntent().getSerializableExtra("job");
        load = findViewById(R.id.progressBar);

        //自定义透明状态栏
        hideSystemUI();

        // 初始化RecycleView
        initRecycleView();

        // 停止语音
        stopvoice();
    }

    /**
     * Releases the shared voice player left over from another screen. reset is wrapped so that
     * release and clearing the field still happen if it throws.
     */
    private void stopvoice(){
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
        if (myHandler != null) {
            // Drops replies still queued for this handler, so none of them reach a destroyed
            // activity.
            myHandler.removeCallbacksAndMessages(null);
            myHandler.removeCallbacks(null);
            myHandler.mActivity.clear();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The push service reaches this screen only through this static callback. Clearing it here
        // means no push refresh arrives while the screen is in the background.
        PushNotificationService.isDoc2UserMessageMainForeground = false;
        PushNotificationService.doc2UserMessageMainInterface = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        PushNotificationService.isDoc2UserMessageMainForeground = true;
        PushNotificationService.doc2UserMessageMainInterface = new Doc2UserMessageMainInterface() {
            @Override
            public void callBackRefreshMessage(boolean isRefresh) {
                if(isRefresh){
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            SendMessage sendMessage = new SendMessage();
                            android.os.Message msg = new android.os.Message();
                            sendMessage.setCategory(3);
                            msg.obj = sendMessage;
                            myHandler.sendMessage(msg);
                        }
                    }).start();
                }
            }
        };

        // Runs on every resume, so returning from a chat shows fresh data.
        initial();

        // Clears pending push notifications, using the system manager or the matching push SDK for
        // the device type.
        switch (MobileTypeUtil.getMobileType()){
            case 0:
                NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                if (manager != null) {
                    manager.cancelAll();
                }
                break;
            case 1:
                //小米
                MiPushClient.clearNotification(ContextUtil.getContext());
                break;
            case 2:
                NotificationManager v_manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                if (v_manager != null) {
                    v_manager.cancelAll();
                }
                break;
            case 3:
                //魅族
                PushManager.clearNotification(ContextUtil.getContext());
                PushManager.checkNotificationMessage(ContextUtil.getContext());
                break;
            default:break;
        }
    }

    private void loadData(){
        // Step 1 is the unread list and step 0 is the history list, matching what MyHandler
        // stores. Cached data is drawn only when both entries exist.
        CdJobJson newJson = DaoCdJobJson.getCdJobJson(CommonUtil.scene_main_doc, job.getId(), 0, 0, 1);
        CdJobJson cdjobJson = DaoCdJobJson.getCdJobJson(CommonUtil.scene_main_doc, job.getId(), 0, 0, 0);
        if(newJson != null && newJson.getJsonString() != null && cdjobJson != null && cdjobJson.getJsonString() != null){
            List<Msg> msg = JsonStringUtil.msgsFromJsonString(cdjobJson.getJsonString());
            List<Msg> newMsg = JsonStringUtil.msgsFromJsonString(newJson.getJsonString());
            if (msg == null){msg = new ArrayList<>();}
            if (newMsg == null) {newMsg = new ArrayList<>();}
            layout(newMsg, msg);
        }
    }

    private void hideSystemUI() {
        View decorView = this.getWindow().getDecorView();
        // Lays content out behind the status bar; the bars themselves stay visible.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    private void initRecycleView(){
        RecyclerView recyclerTodoView = findViewById(R.id.rc_msglist);
        LinearLayoutManager layoutManager = new LinearLayoutManager(ContextUtil.getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerTodoView.setHasFixedSize(true);
        recyclerTodoView.setLayoutManager(layoutManager);
        recyclerTodoView.setItemAnimator(new DefaultItemAnimator());
        recyclerTodoView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
    }

    /**
     * 首页初始化和刷新
     */
    private void initial(){
        // Cached data is drawn first, then the network reply redraws the list.
        loadData();
        startLoading();
        new Thread(new Runnable() {
            @Override
            public void run() {
                SendMessage sendMessage = new SendMessage();
                android.os.Message msg = new android.os.Message();
                sendMessage.setJsonString(HttpMsg.queryNew(job.getId()));
                sendMessage.setCategory(1);
                msg.obj = sendMessage;
                myHandler.sendMessage(msg);
            }
        }).start();
    }
    private void initial2(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                SendMessage sendMessage = new SendMessage();
                android.os.Message msg = new android.os.Message();
                sendMessage.setJsonString(HttpMsg.queryMessage(job.getId()));
                sendMessage.setCategory(2);
                msg.obj = sendMessage;
                myHandler.sendMessage(msg);
            }
        }).start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Back goes to DocHomeActivity with the job and no animation, instead of returning to
            // the previous screen in the stack.
            Intent i = new Intent(Doc2UserMessageMainActivity.this, DocHomeActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            Bundle bundle =new Bundle();
            bundle.putSerializable("job",job);
            i.putExtras(bundle);
            startActivity(i);
            overridePendingTransition(0, 0);
            finish();
        }
        return super.onKeyDown(keyCode,event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            Intent i = new Intent(Doc2UserMessageMainActivity.this, DocHomeActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            Bundle bundle =new Bundle();
            bundle.putSerializable("job",job);
            i.putExtras(bundle);
            startActivity(i);
            overridePendingTransition(0, 0);
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The dialog is not shown while the activity is finishing, because showing a window for a
     * finishing activity can throw.
     */
    private void showDialog(String str){
        PromptDialog dlg = new PromptDialog(this, R.style.transparentFrameWindowStyle, str);
        if (!Doc2UserMessageMainActivity.this.isFinishing()){
            dlg.show();
        }
    }

    /**
     *
     * 添加本地信息
     */
    private void addErrorMessage(List<Msg> errormsg, List<Msg> msg){
        List<Msg> errormsgs = DaoCdDraftMessage.getAll(job, CommonUtil.scene_chat_doc2user);
        if(errormsgs == null) errormsgs = new ArrayList<>();
        List<Msg> delList = new ArrayList<>();
        for (Msg x : errormsg){
            for(Msg y : errormsgs){
                // A draft matches a row when both have the same nonzero receiving job id or the
                // same nonzero group id.
                if((x.getJobReceived().getId()!=0&&x.getJobReceived().getId()==y.getJobReceived().getId())||(x.getGroup().getId()!=0&&x.getGroup().getId()==y.getGroup().getId())){
                    // The row takes the draft's content and time only when the draft is newer. The
                    // draft is marked as used either way.
                    if(y.getTime().getTime()>x.getTime().getTime()){
                        x.setUrl(y.getUrl());
                        x.setAttachment(y.getAttachment());
                        x.setReceived(y.getReceived());
                        x.setContent(y.getContent());
                        x.setTime(y.getTime());
                    }
                    delList.add(y);
                }
            }
        }
        for(Msg x : msg){
            for(Msg y : errormsgs){
                if((x.getJobReceived().getId()!=0&&x.getJobReceived().getId()==y.getJobReceived().getId())||(x.getGroup().getId()!=0&&x.getGroup().getId()==y.getGroup().getId())){
                    if(y.getTime().getTime()>x.getTime().getTime()){
                        x.setUrl(y.getUrl());
                        x.setAttachment(y.getAttachment());
                        x.setReceived(y.getReceived());
                        x.setContent(y.getContent());
                        x.setTime(y.getTime());
                    }
                    delList.add(y);
                }
            }
        }
        // removeAll drops every copy, so a draft that matched several rows is still removed once
        // for all.
        errormsgs.removeAll(delList);
        SharedPreferences sp = getSharedPreferences("NamePwd",Context.MODE_PRIVATE);
        for(Msg x : errormsgs){
            if(x.getGroupChat() == 0){
                Job macro = x.getJobReceived();
                macro.setName(sp.getString(macro.getId()+"_contact","对象"));
                x.setJobReceived(macro);
                x.setJobSend(macro);
            }
        }
        showMessages.addAll(msg);
        showMessages.addAll(errormsgs);
        ComparatorMessageOverid overid = new ComparatorMessageOverid();
        Collections.sort(showMessages,overid);
        Collections.reverse(showMessages);
        showMessages.addAll(0,errormsg);
    }

    private void layout(List<Msg> msgs2, List<Msg> msgs1){
        // Nothing is drawn unless both lists are non-empty.
        if(!msgs2.isEmpty() && !msgs1.isEmpty()){
            //删除重复记录
            List<Msg> msgs3;
            // A first element with id -1 marks a failed result. Deduplication is skipped then, and
            // the failed list is treated as empty below.
            if(msgs2.get(0).getId() == -1 || msgs1.get(0).getId() == -1)   msgs3 = msgs1;
            else msgs3 = Common.delSameMessage(msgs2, msgs1);
            //去错误异常
            if(msgs2.get(0).getId() == -1) msgs2 = new ArrayList<>();
            if(msgs1.get(0).getId() == -1) msgs3 = new ArrayList<>();
            // Counted after the failure check, so it is the number of unread rows placed at the
            // head of the list, which the adapter receives.
            int headLength = msgs2.size();
            showMessages = new ArrayList<>();
            for(Msg msg2:msgs3){
                // For messages this job received, the receiver is replaced by the sender, so each
                // row names the other party.
                if(msg2.getId()!=-1&&msg2.getJobReceived().getId() == job.getId()){
                    msg2.setJobReceived(msg2.getJobSend());
                }
            }
            for(Msg msg2:msgs2){
                if(msg2.getId()!=-1&&msg2.getJobReceived().getId() == job.getId()){
                    msg2.setJobReceived(msg2.getJobSend());
                }
            }
            addErrorMessage(msgs2, msgs3);
            if(!showMessages.isEmpty()){
                MessageDocAdapter mAdapter = new MessageDocAdapter(ContextUtil.getContext(), R.layout.adapter_messagemain, showMessages, headLength, job);
                mAdapter.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        Msg msg = showMessages.get(position);
                        // Single chats with received 0 and group chats with received 1 get the
                        // flag flipped in the cached unread list, which is then written back.
                        if((msg.getReceived() == 0 && msg.getGroupChat() == 0)||(msg.getReceived() == 1 && msg.getGroupChat() == 1)){
                            CdJobJson cdJobJson_new = DaoCdJobJson.getCdJobJson(CommonUtil.scene_main_doc, job.getId(), 0, 0, 1);
                            if(cdJobJson_new != null){
                                List<Msg> msgs = JsonStringUtil.msgsFromJsonString(cdJobJson_new.getJsonString());
                                if (msgs == null) {
                                    msgs = new ArrayList<>();
                                }
                                for(Msg s:msgs){
                                    if (s.getId()==msg.getId()) {
                                        if(msg.getGroupChat() == 0){
                                            s.setReceived(1);
                                        }else{
                                            s.setReceived(0);
                                        }
                                    }
                                }
                                //更新 本地数据库
                                String jsonString = JsonStringUtil.toJsonString(msgs);
                                CdJobJson cjj = new CdJobJson();
                                cjj.setScene(CommonUtil.scene_main_doc);
                                cjj.setJob_id(job.getId());
                                cjj.setJsonString(jsonString);
                                cjj.setStep(1);
                                cjj.setChatToId(0);
                                DaoCdJobJson.updateOrSave(cjj);
                            }
                        }
                        // The flow stops when either party is missing; only rows with both set
                        // open a chat.
                        if(msg.getJobReceived() == null ||  msg.getJobSend() == null){
                            return;
                        }
                        Job sender = msg.getJobSend();
                        // Opens the chat with the sender, or with the receiver when the sender has
                        // no name.
                        Job partner = msg.getJobSend() == null || msg.getJobSend().getName() == null? msg.getJobReceived() : sender;
                        Intent intent = new Intent(Doc2UserMessageMainActivity.this, Doc2UserChatActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        Bundle bundle =new Bundle();
                        bundle.putSerializable("job", job);
                        bundle.putSerializable("doc2UserJobReceived",partner);
                        bundle.putSerializable("backtype","doc");
                        intent.putExtras(bundle);
                        startActivity(intent);
                        overridePendingTransition(0, 0);
                        // This screen is finished, and the chat screen gets the job and its return
                        // type.
                        finish();
                    }
                });
                RecyclerView recyclerTodoView = findViewById(R.id.rc_msglist);
                recyclerTodoView.setAdapter(mAdapter);
                recyclerTodoView.removeOnScrollListener(lvMessageDiaScrollListener);
                recyclerTodoView.addOnScrollListener(lvMessageDiaScrollListener);
            }
        }
    }

    private void startLoading() {
        if (!isLoading && load != null) {
            isLoading = true;
            load.setVisibility(View.VISIBLE);
        }
    }

    private void stopLoading() {
        if (isLoading && load != null) {
            isLoading = false;
            load.setVisibility(View.GONE);
        }
    }
}
