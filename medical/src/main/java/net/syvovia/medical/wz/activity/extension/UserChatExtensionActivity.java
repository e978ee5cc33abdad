package net.syvovia.medical.wz.activity.extension;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import java.util.List;

import net.syvovia.medical.wz.activity.R;
import net.syvovia.medical.wz.bean.Job;
import net.syvovia.medical.wz.bean.Msg;
import net.syvovia.medical.wz.common.adapter.MessagesDiaAdapter;
import net.syvovia.medical.wz.common.util.CommonUtil;

/**
 * Chat screen in the user-to-doctor scene: the patient side of the doctor-patient chat. It is the
 * doctor-side chat with the patient job as sender, the doctor read from the "jobReceived" extra,
 * the user-to-doctor scene and the patient's message adapter. The result handler is the shared
 * DocChatExtensionActivity.MyHandler.
 */
public abstract class UserChatExtensionActivity extends DocChatExtensionActivity {
    /**
     * The patient this account chats for. It is the sender of every message here, while job is
     * the signed-in account that is handed back to the screens left to.
     */
    public Job patientJob;

    /**
     * Reads "job", "agency" and, besides them, "patientJob" and the doctor under "jobReceived",
     * as the patient screens that open this chat write them.
     */
    @Override
    public void initView() {
        super.initView();
        Intent i_getvalue = getIntent();
        patientJob = (Job) i_getvalue.getSerializableExtra("patientJob");
        jobReceived = (Job) i_getvalue.getSerializableExtra("jobReceived");
    }

    @Override
    public Job sendJob() {
        return patientJob;
    }

    @Override
    public int scene() {
        return CommonUtil.scene_chat_user2doc;
    }

    @Override
    public RecyclerView.Adapter newMessagesAdapter(boolean isContactAdapter) {
        return new MessagesDiaAdapter(this, R.layout.adapter_message_dia, messagesDia, patientJob, jobReceived, isContactAdapter);
    }

    @Override
    public void setLoadMoreData(List<Msg> list) {
        MessagesDiaAdapter adapter = (MessagesDiaAdapter) lvMessageDia.getAdapter();
        if (adapter != null) {
            adapter.setLoadMoreData(list);
        }
    }
}
