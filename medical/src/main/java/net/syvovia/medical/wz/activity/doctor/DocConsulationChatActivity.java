/*
 * Fits the inherited group chat screen to a consultation group. Each method replaces one hook of
 * the parent: the draft scene, the row adapter, the four message calls, the push hooks and the two
 * screens it links to. The fields it reads (group, job, messagesDia, lvMessageDia) are filled by
 * the parent.
 */
package net.syvovia.medical.wz.activity.doctor;

import android.support.v7.widget.RecyclerView;

import java.io.File;
import java.util.List;

import net.syvovia.medical.wz.activity.R;
import net.syvovia.medical.wz.activity.service.DocConsulationChatInterface;
import net.syvovia.medical.wz.activity.service.PushNotificationService;
import net.syvovia.medical.wz.bean.Group;
import net.syvovia.medical.wz.bean.Job;
import net.syvovia.medical.wz.bean.Msg;
import net.syvovia.medical.wz.common.adapter.DocConsulationMessagesDiaAdapter;
import net.syvovia.medical.wz.common.util.CommonUtil;
import net.syvovia.medical.wz.http.HttpConsulation;

/**
 * Consultation chat, the group chat's twin: the same screen (extras "job" and "group") over a
 * consultation group, with HttpConsulation's message calls, the DocConsulationMessagesDiaAdapter,
 * drafts under scene_chat_doc_consulation, the consultation push fields, the add item opening
 * DocConsulationSetActivity and back returning to the consultation list.
 */
public class DocConsulationChatActivity extends Doc2DocGroupChatActivity {

    /**
     * Drafts and other data stored under the scene stay apart from the ordinary group chat's,
     * which uses its own scene value.
     */
    @Override
    public int scene() {
        return CommonUtil.scene_chat_doc_consulation;
    }

    @Override
    public RecyclerView.Adapter newMessagesAdapter(boolean isContactAdapter) {
        // Unlike the group adapter in the parent, this adapter is built with the signed-in job
        // alone and no receiver, because rows are addressed to the group.
        return new DocConsulationMessagesDiaAdapter(this, R.layout.adapter_groupmessage_dia, messagesDia, job, isContactAdapter);
    }

    @Override
    public void setLoadMoreData(List<Msg> list) {
        // The cast holds only because newMessagesAdapter builds this adapter type. The null check
        // covers paging that arrives before an adapter is attached.
        DocConsulationMessagesDiaAdapter adapter = (DocConsulationMessagesDiaAdapter) lvMessageDia.getAdapter();
        if (adapter != null) {
            adapter.setLoadMoreData(list);
        }
    }

    /**
     * Both query overloads keep the parent's signatures, so the parent's loading code reaches the
     * consultation endpoints without any change; the count overload is the paged form.
     */
    @Override
    public String queryMsg(Job job, Group group) {
        return HttpConsulation.query(job, group);
    }

    @Override
    public String queryMsg(Job job, Group group, int count) {
        return HttpConsulation.query(job, group, count);
    }

    @Override
    public String addMsg(Group group, Job job, int uuid, String content) {
        return HttpConsulation.add(group, job, uuid, content);
    }

    @Override
    public String addMsg(Job job, Group group, File file, int uuid, String docFileName) {
        return HttpConsulation.add(job, group, file, uuid, docFileName);
    }

    /**
     * While the flag is true, the push service can call back into this screen. Only a true
     * argument leads to postRefresh; false is ignored.
     */
    @Override
    public void registerChat() {
        PushNotificationService.isDocConsulationChatForeground = true;
        PushNotificationService.docConsulationGroup = group;
        PushNotificationService.docConsulationChatInterface = new DocConsulationChatInterface() {
            @Override
            public void callBackRefresh(boolean refresh) {
                if (refresh) {
                    postRefresh();
                }
            }
        };
    }

    /**
     * Clearing these static fields also drops the anonymous callback, which holds a reference to
     * this activity and would otherwise keep it alive after it closes.
     */
    @Override
    public void unregisterChat() {
        PushNotificationService.isDocConsulationChatForeground = false;
        PushNotificationService.docConsulationGroup = null;
        PushNotificationService.docConsulationChatInterface = null;
    }

    @Override
    public Class<?> backActivity() {
        return DocConsulationActivity.class;
    }

    @Override
    public Class<?> setActivity() {
        return DocConsulationSetActivity.class;
    }
}
