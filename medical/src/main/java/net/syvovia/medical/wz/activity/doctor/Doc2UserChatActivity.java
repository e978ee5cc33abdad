package net.syvovia.medical.wz.activity.doctor;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;

import java.util.List;

import net.syvovia.medical.wz.activity.R;
import net.syvovia.medical.wz.activity.service.Doc2UserChatInterface;
import net.syvovia.medical.wz.activity.service.PushNotificationService;
import net.syvovia.medical.wz.activity.user.UserChatActivity;
import net.syvovia.medical.wz.bean.Job;
import net.syvovia.medical.wz.bean.Msg;
import net.syvovia.medical.wz.common.adapter.DocMessagesDiaAdapter;
import net.syvovia.medical.wz.common.util.CommonUtil;

/**
 * Doctor side of the doctor-patient chat, the leaf of DocChatExtensionActivity. The screen, its
 * input bar, sending, paging and downloads are the patient side's (UserChatActivity); here the
 * doctor's own job is the sender, the patient comes under "doc2UserJobReceived", and the scene,
 * adapter, push registration, back target and forward screen are the doctor's.
 */
public class Doc2UserChatActivity extends UserChatActivity {

    /**
     * Reads "job" and the patient under "doc2UserJobReceived", as the doctor screens that open
     * this chat write them. The doctor sends as job itself.
     */
    @Override
    public void initView() {
        super.initView();
        patientJob = job;
        jobReceived = (Job) getIntent().getSerializableExtra("doc2UserJobReceived");
    }

    @Override
    public int scene() {
        return CommonUtil.scene_chat_doc2user;
    }

    @Override
    public RecyclerView.Adapter newMessagesAdapter(boolean isContactAdapter) {
        return new DocMessagesDiaAdapter(this, R.layout.adapter_message_dia, messagesDia, job, jobReceived, isContactAdapter);
    }

    @Override
    public void setLoadMoreData(List<Msg> list) {
        DocMessagesDiaAdapter adapter = (DocMessagesDiaAdapter) lvMessageDia.getAdapter();
        if (adapter != null) {
            adapter.setLoadMoreData(list);
        }
    }

    @Override
    public void registerChat() {
        PushNotificationService.isDoc2UserChatForeground = true;
        PushNotificationService.doc2UserJobReceived = jobReceived;
        PushNotificationService.doc2UserChatInterface = new Doc2UserChatInterface() {
            @Override
            public void callBackRefresh(boolean isServer) {
                if (isServer) {
                    postRefresh();
                }
            }
        };
    }

    @Override
    public void unregisterChat() {
        PushNotificationService.isDoc2UserChatForeground = false;
        PushNotificationService.doc2UserJobReceived = null;
        PushNotificationService.doc2UserChatInterface = null;
    }

    /**
     * Back and up return to the doctor's patient message list.
     */
    @Override
    public Intent backIntent() {
        Intent intent = new Intent();
        intent.setClass(this, Doc2UserMessageMainActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("job", job);
        intent.putExtras(bundle);
        return intent;
    }

    @Override
    public Class<?> forwardActivity() {
        return DocForwardActivity.class;
    }

    /**
     * The doctor keeps the info item; adding a doctor to the chat is the patient's action.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuItem add = menu.findItem(R.id.add);
        if (add != null) {
            add.setVisible(false);
        }
        return true;
    }
}
