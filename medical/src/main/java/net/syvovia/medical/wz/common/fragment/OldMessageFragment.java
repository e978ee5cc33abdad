/*
 * Shows the stored message list for a job in a RecyclerView and hands taps and "load more"
 * requests off to other code. The list, job, new-message count and outside listener live in static
 * fields that the constructor overwrites and getInstance, the adapter and the scroll listener all
 * read. Dragging down at the last row while exactly 15 non-new messages are loaded calls the
 * outside listener as a load-more signal. Tapping a message may flip its received flag in the
 * cached JSON stored through DaoCdJobJson, then opens the one-to-one or group chat and closes the
 * host activity. update swaps in a new list and adapter.
 */
package net.syvovia.medical.wz.common.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.syvovia.medical.wz.R;
import net.syvovia.medical.wz.activity.doctor.Doc2DocChatActivity;
import net.syvovia.medical.wz.activity.doctor.Doc2DocGroupChatActivity;
import net.syvovia.medical.wz.bean.Job;
import net.syvovia.medical.wz.bean.Msg;
import net.syvovia.medical.wz.bean.coredata.CdJobJson;
import net.syvovia.medical.wz.common.adapter.OldMessageFragmentAdapter;
import net.syvovia.medical.wz.common.dao.DaoCdJobJson;
import net.syvovia.medical.wz.common.myInterface.OnItemClickListener;
import net.syvovia.medical.wz.common.util.CommonUtil;
import net.syvovia.medical.wz.common.util.JsonStringUtil;

@SuppressLint("ValidFragment")
public class OldMessageFragment extends Fragment implements OnItemClickListener {
    /**
     * Set in onCreateView to the fragment being shown; onDestroy clears it only if it still points
     * at that same fragment.
     */
    @SuppressLint("StaticFieldLeak")
    public static OldMessageFragment instance;
    /**
     * Receives load-more requests as onItemClick(view, 0); not used for taps, which this fragment
     * handles itself.
     */
    public static OnItemClickListener onItemClickListener;
    public static List<Msg> msgs;
    public static Job job;
    /**
     * Count of messages in msgs that are new; msgs.size() minus this value is compared with 15 to
     * decide whether more can be loaded.
     */
    public static int newMessagesCount = 0;
    private RecyclerView msgListView;
    private boolean isCanLoadMoreMessage = true;
    private boolean isScrollDown = false;
    /**
     * Root view kept so it can be passed along with the load-more call.
     */
    private View view;

    public OldMessageFragment() {
    }

    public OldMessageFragment(List<Msg> msgs, Job job, int newMessagesCount, OnItemClickListener listener) {
        OldMessageFragment.msgs = msgs;
        OldMessageFragment.newMessagesCount = newMessagesCount;
        OldMessageFragment.job = job;
        onItemClickListener = listener;
    }

    /**
     * When no instance exists one is built from whatever the static fields hold now, so they must
     * already have been filled by an earlier constructor call.
     */
    public static OldMessageFragment getInstance() {
        if (instance == null) {
            synchronized (OldMessageFragment.class) {
                if (instance == null) {
                    instance = new OldMessageFragment(msgs, job, newMessagesCount, onItemClickListener);
                }
            }
        }
        return instance;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }

    @SuppressLint("InflateParams")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_old_message, container, false);
        // Makes getInstance return the fragment actually on screen, even when it was not created
        // through getInstance.
        instance = this;
        initMsgListView(view);
        return view;
    }

    public void initMsgListView(View view) {
        msgListView = (RecyclerView) view.findViewById(R.id.msgList);
        OldMessageFragmentAdapter adapter = new OldMessageFragmentAdapter(getContext(), R.layout.adapter_old_message_item, msgs, job, newMessagesCount);
        adapter.setMonItemClickListener(this);
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        manager.setReverseLayout(false);
        msgListView.setHasFixedSize(true);
        msgListView.setLayoutManager(manager);
        msgListView.setItemAnimator(new DefaultItemAnimator());
        // requireNonNull throws if the fragment is not attached to a context when the list is set
        // up.
        msgListView.addItemDecoration(new DividerItemDecoration(Objects.requireNonNull(getContext()), DividerItemDecoration.VERTICAL));
        msgListView.setAdapter(adapter);
        msgListView.addOnScrollListener(lvMessageDiaScrollListener);

    }

    /**
     * Sets no layout manager or divider, so it relies on those already being on the RecyclerView;
     * then jumps to position.
     */
    public void initView(View view, int position) {
        msgListView = (RecyclerView) view.findViewById(R.id.msgList);
        OldMessageFragmentAdapter adapter = new OldMessageFragmentAdapter(getContext(), R.layout.adapter_old_message_item, msgs, job, newMessagesCount);
        adapter.setMonItemClickListener(this);
        msgListView.setAdapter(adapter);
        msgListView.addOnScrollListener(lvMessageDiaScrollListener);
        msgListView.scrollToPosition(position);
    }

    /**
     * Builds a fresh adapter from the current static fields on each call.
     */
    public OldMessageFragmentAdapter getOldMessageFragmentAdapter() {
        return new OldMessageFragmentAdapter(getContext(), R.layout.adapter_old_message_item, msgs, job, newMessagesCount);
    }

    /**
     * Replaces the shared list, then gives the list a new adapter built from it. msgListView must already
     * be set by initMsgListView or initView.
     */
    public void update(List<Msg> msgs) {
        OldMessageFragment.msgs = msgs;
        OldMessageFragmentAdapter adapter = getOldMessageFragmentAdapter();
        adapter.setMonItemClickListener(this);
        // Passing false keeps the existing row views for reuse by the new adapter.
        msgListView.swapAdapter(adapter, false);
    }

    RecyclerView.OnScrollListener lvMessageDiaScrollListener = new RecyclerView.OnScrollListener() {
        // Last visible row from the latest onScrolled call, read when a drag starts.
        int lastIndex;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // 记录滚动方向
            if (Math.abs(dy) > 4) {
                isScrollDown = (dy >= 0);
            }
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager instanceof LinearLayoutManager) {
                // 获取最后一个可见的itemPosition
                lastIndex = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
                // For example, 20 messages with 5 new gives 15, so loading stays allowed; 18 with
                // 5 new gives 13, so it is turned off.
                if (msgs.size() - newMessagesCount != 15) {
                    isCanLoadMoreMessage = false;
                }
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // Recomputed on every state change, so the false set during scrolling lasts only until
            // the next state change.
            isCanLoadMoreMessage = msgs.size() - newMessagesCount == 15;
            // 向下拖动到最后一条时加载更多
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING && lastIndex == msgs.size() - 1 && isCanLoadMoreMessage && isScrollDown) {
                Log.v("刷新msgs.size()", "" + msgs.size());
                isCanLoadMoreMessage = false;
                // Position 0 here signals "load more" to the outside listener; it is not a row
                // tap.
                onItemClickListener.onItemClick(view, 0);
            }
        }
    };

    @Override
    public void onItemClick(View view, int position) {
        Msg msg = msgs.get(position);
        // Only a one-to-one message with received 0, or a group message with received 1, changes
        // the cache.
        if ((msg.getReceived() == 0 && msg.getGroupChat() == 0)||(msg.getReceived() == 1 && msg.getGroupChat() == 1)) {
            CdJobJson cdJobJson = DaoCdJobJson.getCdJobJson(CommonUtil.scene_main_doc_group, job.getId(), 0, 0, 1);
            if (cdJobJson != null) {
                // This local list shadows the static msgs, so only the cached copy changes, not
                // the list on screen.
                List<Msg> msgs = JsonStringUtil.msgsFromJsonString(cdJobJson.getJsonString());
                // A failed parse becomes an empty list, which is still serialized and stored
                // below.
                if (msgs == null) {
                    msgs = new ArrayList<>();
                }
                for (Msg msg1 : msgs) {
                    if (msg1.getId() == msg.getId()) {
                        // A one-to-one message is set to received 1 and a group message to 0, the
                        // opposite of the values that selected it above.
                        if (msg.getGroupChat() == 0) {
                            msg1.setReceived(1);
                        } else {
                            msg1.setReceived(0);
                        }
                    }
                }
                String JsonString = JsonStringUtil.toJsonString(msgs);
                CdJobJson cdJobJson1 = new CdJobJson();
                cdJobJson1.setScene(CommonUtil.scene_main_doc_group);
                cdJobJson1.setJob_id(job.getId());
                cdJobJson1.setJsonString(JsonString);
                cdJobJson1.setStep(1);
                cdJobJson1.setChatToId(0);
                // updateOrSave finds the existing row through the same keys and replaces its JSON,
                // or inserts this row if none is found.
                DaoCdJobJson.updateOrSave(cdJobJson1);
            }
        }
        // A chat is opened only when both the sending and receiving job are present.
        if (msg.getJobReceived() != null && msg.getJobSend() != null) {
            // Despite its name this starts as the sender and falls back to the receiver when the
            // sender has no name.
            Job jobReceived = msg.getJobSend();
            if (msg.getJobSend() == null || msg.getJobSend().getName() == null) {
                jobReceived = msg.getJobReceived();
            }
            Bundle bundle = new Bundle();
            bundle.putSerializable("job", job);
            bundle.putSerializable("doc2UserJobReceived", jobReceived);
            bundle.putSerializable("backtype", "DocConnectionActivity");
            Intent intent = new Intent(getActivity(), Doc2DocChatActivity.class);
            // A group message opens the group chat instead and also passes the message's group.
            if (msg.isGroupMsg()) {
                intent = new Intent(getActivity(), Doc2DocGroupChatActivity.class);
                bundle.putSerializable("group", msg.getGroup());
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtras(bundle);
            startActivity(intent);

            if (getActivity() != null) {
                getActivity().overridePendingTransition(0, 0);
                getActivity().finish();
            }
        }
    }
}
