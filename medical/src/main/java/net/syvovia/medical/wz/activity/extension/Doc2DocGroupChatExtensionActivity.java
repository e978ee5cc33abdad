package net.syvovia.medical.wz.activity.extension;

import android.os.Message;
import android.support.v7.widget.RecyclerView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;

import net.syvovia.medical.wz.activity.R;
import net.syvovia.medical.wz.bean.Group;
import net.syvovia.medical.wz.bean.GroupJob;
import net.syvovia.medical.wz.bean.Job;
import net.syvovia.medical.wz.bean.Msg;
import net.syvovia.medical.wz.bean.coredata.CdDraftMsg;
import net.syvovia.medical.wz.bean.coredata.CdJobJson;
import net.syvovia.medical.wz.bean.other.SendMessage;
import net.syvovia.medical.wz.common.adapter.Doc2DocGroupMessagesDiaAdapter;
import net.syvovia.medical.wz.common.dao.DaoCdDraftMessage;
import net.syvovia.medical.wz.common.dao.DaoCdJobJson;
import net.syvovia.medical.wz.common.overide.PromptDialog;
import net.syvovia.medical.wz.common.util.Common;
import net.syvovia.medical.wz.common.util.CommonUtil;
import net.syvovia.medical.wz.common.util.JsonStringUtil;
import net.syvovia.medical.wz.common.util.JwtUtil;
import net.syvovia.medical.wz.http.HttpMsg;
import net.syvovia.medical.wz.http.HttpUtil;

/**
 * Chat screen of a doctors' group. It is the one-to-one chat screen addressed to a group instead
 * of a receiver: messages carry the group and groupChat 1, drafts are keyed by group id, the
 * message list and the member list are cached under scene_chat_group, and the rows show each
 * member's name in the group. Its MyHandler adds the group categories to the shared one.
 */
public abstract class Doc2DocGroupChatExtensionActivity extends DocChatExtensionActivity {
    public Group group;
    /**
     * The group's members as last answered by the server; the rows take the names from here.
     */
    public List<GroupJob> groupJobs;

    public void showDialog(String message) {
        PromptDialog dialog = new PromptDialog(this, R.style.transparentFrameWindowStyle, message);
        // Showing a dialog on a finishing activity fails with a window token error.
        if (!isFinishing()) {
            dialog.show();
        }
    }

    /**
     * The name a member goes by in this group, or the job's own name when it has none here.
     */
    public String showNameInGroup(Job member) {
        if (member == null) {
            return "";
        }
        if (groupJobs != null) {
            for (GroupJob groupJob : groupJobs) {
                if (groupJob.getJob() != null && groupJob.getJob().getId() == member.getId()
                        && groupJob.getName() != null && !groupJob.getName().isEmpty()) {
                    return groupJob.getName();
                }
            }
        }
        return member.getName();
    }

    @Override
    public int scene() {
        return CommonUtil.scene_chat_doc2doc;
    }

    @Override
    public Msg newMessage() {
        Msg msg = new Msg();
        msg.setJobSend(job);
        msg.setGroup(group);
        msg.setGroupChat(1);
        return msg;
    }

    @Override
    public CdDraftMsg draftOf(Msg msg) {
        CdDraftMsg cdDraftMsg = new CdDraftMsg();
        cdDraftMsg.setTime(msg.getTime());
        cdDraftMsg.setJobSend_id(job.getId());
        cdDraftMsg.setGroup_id(group.getId());
        cdDraftMsg.setContent(msg.getContent());
        cdDraftMsg.setAttachment(msg.getAttachment());
        cdDraftMsg.setUrl(msg.getUrl());
        cdDraftMsg.setGroupChat(1);
        cdDraftMsg.setSent(2);
        cdDraftMsg.setScene(scene());
        return cdDraftMsg;
    }

    @Override
    public List<CdDraftMsg> drafts() {
        return DaoCdDraftMessage.getCdDraftMessage_group(job.getId(), group.getId());
    }

    /**
     * Saves the input text as the group's draft, with sent 5 and draft 1.
     */
    @Override
    public void saveDraft() {
        CdDraftMsg cdDraftMsg = new CdDraftMsg();
        cdDraftMsg.setTime(new Date());
        cdDraftMsg.setJobSend_id(job.getId());
        cdDraftMsg.setGroup_id(group.getId());
        String result = "";
        if (etSendMessage != null && etSendMessage.getText() != null)
            result = etSendMessage.getText().toString();
        cdDraftMsg.setContent(result.trim());
        cdDraftMsg.setAttachment(0);
        cdDraftMsg.setUrl("");
        cdDraftMsg.setGroupChat(1);
        cdDraftMsg.setSent(5);
        cdDraftMsg.setDraft(1);
        cdDraftMsg.setScene(scene());
        DaoCdDraftMessage.saveOrUpdateGroupDraft(cdDraftMsg);
    }

    /**
     * A group stays listed through the group itself, so no contact entry is kept for it.
     */
    @Override
    public void saveContactRecevied() {
    }

    @Override
    public void deleteContactRecevied() {
    }

    /**
     * Caches the messages (step 0) of the group.
     */
    @Override
    public void saveCache(String jsonString) {
        saveCache(jsonString, 0);
    }

    /**
     * Caches a server answer for the group: step 1 holds the members, step 0 the messages.
     */
    public void saveCache(String jsonString, int step) {
        CdJobJson cdJobJson = new CdJobJson();
        cdJobJson.setScene(CommonUtil.scene_chat_group);
        cdJobJson.setJob_id(job.getId());
        cdJobJson.setJsonString(jsonString);
        cdJobJson.setStep(step);
        cdJobJson.setGroupChat(1);
        cdJobJson.setChatToId(group.getId());
        DaoCdJobJson.updateOrSave(cdJobJson);
    }

    /**
     * Takes the member list answered by the server, caches it and queues the members' icons.
     */
    public void showGroupJobs(String result) {
        List<GroupJob> list = JsonStringUtil.groupJobsFromJsonString(result);
        if (list == null) {
            return;
        }
        groupJobs = list;
        saveCache(result, 1);
        for (GroupJob groupJob : groupJobs) {
            if (groupJob.getJob() != null && groupJob.getJob().getId() != -1) {
                iconDownload.add(groupJob.getJob());
            }
        }
    }

    @Override
    public RecyclerView.Adapter newMessagesAdapter(boolean isContactAdapter) {
        return new Doc2DocGroupMessagesDiaAdapter(this, R.layout.adapter_groupmessage_dia, messagesDia, job, isContactAdapter);
    }

    @Override
    public void setLoadMoreData(List<Msg> list) {
        Doc2DocGroupMessagesDiaAdapter adapter = (Doc2DocGroupMessagesDiaAdapter) lvMessageDia.getAdapter();
        if (adapter != null) {
            adapter.setLoadMoreData(list);
        }
    }

    public String queryMsg(Job job, Group group) {
        return HttpMsg.query(job, group);
    }

    public String queryMsg(Job job, Group group, int count) {
        return HttpMsg.query(job, group, count);
    }

    public String addMsg(Group group, Job job, int uuid, String content) {
        return HttpMsg.add(group, job, uuid, content);
    }

    public String addMsg(Job job, Group group, File file, int uuid, String docFileName) {
        return HttpMsg.add(job, group, file, uuid, docFileName);
    }

    /**
     * A push refreshes the members first and then the messages.
     */
    @Override
    public void receviedMessage() {
        receviedMessage1();
    }

    public abstract void receviedMessage1();

    public abstract void receviedMessage2();

    public abstract void layoutDownload(int position, int jobIndex);

    /**
     * The shared result handler with the group's own numbering: 1 members then messages, 7 the
     * full message list, 9 members then new messages, 10 new messages, 11 and 12 layout, 13
     * attachment sends, 14 text sends, 15 a member icon loaded. 2 to 6 are the shared ones.
     */
    public static class MyHandler extends DocChatExtensionActivity.MyHandler {
        private final WeakReference<Doc2DocGroupChatExtensionActivity> mActivity;

        public MyHandler(Doc2DocGroupChatExtensionActivity activity) {
            super(activity);
            mActivity = new WeakReference<Doc2DocGroupChatExtensionActivity>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            Doc2DocGroupChatExtensionActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }
            SendMessage sendMessage = (SendMessage) message.obj;
            String result = sendMessage.getJsonString();
            switch (sendMessage.getCategory()) {
                case 1:
                case 9:
                    if (!Common.isHavaAvailableNetWork(activity.getApplicationContext())) {
                        activity.stopLoading();
                        return;
                    }
                    if (result == null) {
                        // Like the shared handler: one retry over the other address, on the full
                        // load only.
                        if (sendMessage.getCategory() == 1 && HttpUtil.isSerHttpURL) {
                            if (HttpUtil.count < 1) {
                                HttpUtil.count++;
                                HttpUtil.changeUrl(HttpUtil.count);
                                activity.initial();
                                return;
                            }
                            HttpUtil.count = 1;
                        }
                        activity.stopLoading();
                        return;
                    }
                    if (result.equals("WRONG_TOKEN")) {
                        JwtUtil.logout(activity.getApplicationContext());
                        return;
                    }
                    activity.showGroupJobs(result);
                    if (sendMessage.getCategory() == 1) {
                        activity.initial2();
                    } else {
                        activity.receviedMessage2();
                    }
                    return;
                case 7:
                    if (!Common.isHavaAvailableNetWork(activity.getApplicationContext())) {
                        activity.stopLoading();
                        return;
                    }
                    if (result == null) {
                        if (HttpUtil.isSerHttpURL) {
                            if (HttpUtil.count < 1) {
                                HttpUtil.count++;
                                HttpUtil.changeUrl(HttpUtil.count);
                                activity.initial2();
                                return;
                            }
                            HttpUtil.count = 1;
                        }
                        activity.stopLoading();
                        return;
                    }
                    if (result.equals("WRONG_TOKEN")) {
                        JwtUtil.logout(activity.getApplicationContext());
                        return;
                    }
                    activity.showMessages(result);
                    // Attachments first; the chain then goes on to the members' icons.
                    activity.downLoadAttachment(activity.messagesDia);
                    return;
                case 15:
                    // A member's icon has been saved: its rows are redrawn, then the next icon.
                    Job member = sendMessage.getJob();
                    if (member != null && activity.messagesDia != null) {
                        for (int i = 0; i < activity.messagesDia.size(); i++) {
                            Msg msg = activity.messagesDia.get(i);
                            if (msg.getJobSend() != null && msg.getJobSend().getId() == member.getId()) {
                                activity.layoutDownload(i, CommonUtil.default_index);
                            }
                        }
                    }
                    activity.getJobsInfo();
                    return;
                case 10:
                    sendMessage.setCategory(8);
                    break;
                case 11:
                    sendMessage.setCategory(9);
                    break;
                case 12:
                    sendMessage.setCategory(10);
                    break;
                case 13:
                    sendMessage.setCategory(11);
                    break;
                case 14:
                    sendMessage.setCategory(12);
                    break;
                default:
                    break;
            }
            super.handleMessage(message);
        }
    }
}
