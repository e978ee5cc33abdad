package net.syvovia.medical.wz.activity.doctor;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;

import java.io.File;
import java.util.List;

import net.syvovia.medical.wz.activity.R;
import net.syvovia.medical.wz.activity.service.Doc2DocChatInterface;
import net.syvovia.medical.wz.activity.service.PushNotificationService;
import net.syvovia.medical.wz.bean.Msg;
import net.syvovia.medical.wz.common.adapter.Doc2DocMessagesDiaAdapter;
import net.syvovia.medical.wz.common.util.CommonUtil;
import net.syvovia.medical.wz.http.HttpMsg;

/**
 * Doctor-to-doctor chat. It is the doctor-patient chat (same extras "job", "doc2UserJobReceived"
 * and "backtype") over the doctor-to-doctor messages: HttpMsg's Doc2Doc calls, the
 * Doc2DocMessagesDiaAdapter, drafts under scene_chat_doc2doc and the doc2Doc push fields.
 */
public class Doc2DocChatActivity extends Doc2UserChatActivity {

    @Override
    public int scene() {
        return CommonUtil.scene_chat_doc2doc;
    }

    @Override
    public RecyclerView.Adapter newMessagesAdapter(boolean isContactAdapter) {
        return new Doc2DocMessagesDiaAdapter(this, R.layout.adapter_message_dia, messagesDia, job, jobReceived, isContactAdapter);
    }

    @Override
    public void setLoadMoreData(List<Msg> list) {
        Doc2DocMessagesDiaAdapter adapter = (Doc2DocMessagesDiaAdapter) lvMessageDia.getAdapter();
        if (adapter != null) {
            adapter.setLoadMoreData(list);
        }
    }

    @Override
    public String queryMsg(int send_id, int received_id) {
        return HttpMsg.queryDoc2Doc(send_id, received_id);
    }

    @Override
    public String queryMsg(int send_id, int received_id, int count) {
        return HttpMsg.queryDoc2Doc(send_id, received_id, count);
    }

    @Override
    public String addMsg(int send_id, int received_id, int uuid, String content) {
        return HttpMsg.addDoc2Doc(send_id, received_id, uuid, content);
    }

    @Override
    public String addMsg(int send_id, int received_id, int uuid, File file, String docFileName) {
        return HttpMsg.addDoc2Doc(send_id, received_id, uuid, file, docFileName);
    }

    @Override
    public void registerChat() {
        PushNotificationService.isDoc2DocChatForeground = true;
        PushNotificationService.doc2DocJobReceived = jobReceived;
        PushNotificationService.doc2DocChatInterface = new Doc2DocChatInterface() {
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
        PushNotificationService.isDoc2DocChatForeground = false;
        PushNotificationService.doc2DocJobReceived = null;
        PushNotificationService.doc2DocChatInterface = null;
    }

    /**
     * Back and up return to the doctor's contacts, as from the group chat.
     */
    @Override
    public Intent backIntent() {
        Intent intent = new Intent();
        intent.setClass(this, DocConnectionActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("job", job);
        intent.putExtras(bundle);
        return intent;
    }
}
