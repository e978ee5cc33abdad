/*
 * Shows a scrolling list of GroupJob entries, which hold either a doctor job or a group, with a
 * header label that switches between "医生" and "群聊" as the list scrolls. The list and the current
 * user's job come in through the constructor and go both to ContactsAdapter and to the header
 * logic. Tapping an entry opens the one-to-one or group chat activity and closes the host
 * activity. A scroll listener tracks the first visible row, updates the header only when that row
 * changes, and hides the soft keyboard whenever the scroll state changes.
 */
package net.syvovia.medical.wz.common.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.util.List;

import net.syvovia.medical.wz.R;
import net.syvovia.medical.wz.activity.doctor.Doc2DocChatActivity;
import net.syvovia.medical.wz.activity.doctor.Doc2DocGroupChatActivity;
import net.syvovia.medical.wz.bean.GroupJob;
import net.syvovia.medical.wz.bean.Job;
import net.syvovia.medical.wz.common.ContextUtil;
import net.syvovia.medical.wz.common.adapter.ContactsAdapter;
import net.syvovia.medical.wz.common.myInterface.OnItemClickListener;

/**
 * The constructor with arguments is used instead of arguments in a Bundle. When Android rebuilds a
 * fragment it calls the no-argument constructor, which leaves groupJobs and job null.
 */
@SuppressLint("ValidFragment")
public class AddressBookFragment extends Fragment {
    /**
     * Adapter positions index straight into this list, since the adapter is built from the same
     * list.
     */
    private List<GroupJob> groupJobs;
    private TextView header;
    /**
     * Starts at -1 so the first onScrolled call always differs from it and refreshes the header,
     * even at row 0.
     */
    private int topVisiblePosition = -1;
    /**
     * The current user's job; passed to the adapter and sent as the "job" extra to the chat
     * activities.
     */
    private Job job;

    public AddressBookFragment() {
    }

    public AddressBookFragment(List<GroupJob> groupJobs, Job job) {
        this.groupJobs = groupJobs;
        this.job = job;
    }

    @SuppressLint("InflateParams")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_contact_address_book, container, false);
        initMsgListView(view);
        return view;
    }

    private void initMsgListView(View view) {

        RecyclerView rvContactsList = (RecyclerView) view.findViewById(R.id.lvAddressbook);
        LinearLayoutManager layoutManager = new LinearLayoutManager(ContextUtil.getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rvContactsList.setHasFixedSize(true);
        rvContactsList.setLayoutManager(layoutManager);
        rvContactsList.setItemAnimator(new DefaultItemAnimator());
        // With a null or empty list no adapter is set, so the list shows nothing.
        if (groupJobs != null && !groupJobs.isEmpty()) {
            ContactsAdapter contactsAdapter = new ContactsAdapter(ContextUtil.getContext(), R.layout.adapter_contact_contactepusers, groupJobs, job);
            contactsAdapter.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    messageItemClick(position);
                }
            });
            rvContactsList.setAdapter(contactsAdapter);
        }
        // initHeader must come before listViewScroll, which calls setTopHeader and so needs header
        // already found.
        initHeader(view);
        listViewScroll(view);
    }

    private void initHeader(View view) {
        header = (TextView) view.findViewById(R.id.adtvTitlew);
        // Default text; setTopHeader(0) replaces it once the list is non-empty.
        header.setText("群聊");
    }

    private void messageItemClick(int position) {
        GroupJob model = groupJobs.get(position);
        // A job id of -1 is skipped. The job test and the group test below are separate ifs, not
        // an if/else.
        if (model != null && model.getJob() != null && model.getJob().getId() != -1) {
            Intent intent = new Intent();
            intent.setClass(ContextUtil.getContext(), Doc2DocChatActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("job", job);
            bundle.putSerializable("doc2UserJobReceived", model.getJob());
            bundle.putSerializable("backtype", "DocConnectionActivity");
            intent.putExtras(bundle);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            // getActivity() returns null once the fragment is detached, so finishing the host is
            // skipped then.
            if (getActivity() != null) {
                getActivity().overridePendingTransition(0, 0);
                getActivity().finish();
            }
        }

        if (model != null && model.getGroup() != null && model.getGroup().getId() != -1) {
            Intent intent = new Intent();
            intent.setClass(ContextUtil.getContext(), Doc2DocGroupChatActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("job", job);
            bundle.putSerializable("group", model.getGroup());
            // putExtras below merges the bundle into the extras, so this string extra is kept
            // alongside it.
            intent.putExtra("activityName", "ContactAddressBookActivity");
            intent.putExtras(bundle);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            if (getActivity() != null) {
                getActivity().overridePendingTransition(0, 0);
                getActivity().finish();
            }
        }
    }

    private void listViewScroll(View view) {
        RecyclerView rvContactsList = (RecyclerView) view.findViewById(R.id.lvAddressbook);
        rvContactsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int topPosition = 0;
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                // 对不同的LayoutManager返回不同的item
                if (layoutManager instanceof LinearLayoutManager) {
                    topPosition = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
                }
                // Only a change in the first visible row recomputes the header, so smooth
                // scrolling within one row does no work.
                if (topPosition != topVisiblePosition) {
                    topVisiblePosition = topPosition;
                    setTopHeader(topPosition);
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                //滚动状态变化时隐藏软键盘
                @SuppressLint("WrongConstant") InputMethodManager inputManager = (InputMethodManager) ContextUtil.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputManager != null)
                    inputManager.hideSoftInputFromWindow(recyclerView.getWindowToken(), 0);
            }
        });
        // Sets the header for the top of the list without waiting for a scroll event.
        setTopHeader(0);
    }

    /**
     * Row 0 shows "医生" when it has no group, "群聊" otherwise. For other rows the previous, current
     * and next entries are checked, with the current entry reused as the next one at the end. For
     * example, with A and B both having a group and no job, and C having a job, position 1 gives
     * model1=A, model2=B and model3=C. The first test fails because A has a group. The second
     * passes because B has no job and C has one, so the header becomes "群聊". When neither test
     * passes the text is left unchanged.
     */
    private void setTopHeader(int position) {
        if (groupJobs != null && groupJobs.size() > 0) {
            if (position == 0) {
                if (((GroupJob) groupJobs.toArray()[position]).getGroup() == null) {
                    header.setText("医生");
                } else {
                    header.setText("群聊");
                }
            } else {
                GroupJob model1 = (GroupJob) groupJobs.toArray()[position - 1];
                GroupJob model2 = (GroupJob) groupJobs.toArray()[position];
                GroupJob model3 = position + 1 < groupJobs.size() ? (GroupJob) groupJobs.toArray()[position + 1] : model2;
                if (model1.getGroup() == null && model2.getJob() != null) {
                    header.setText("医生");
                }
                if (model2.getJob() == null && model3.getJob() != null) {
                    header.setText("群聊");
                }
            }
        }
    }
}
