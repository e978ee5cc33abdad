/*
 * Lets a doctor pick other doctors to add to a consultation. Each search query is sent to HttpJob
 * on a background thread, and the reply comes back through MyHandler on the main thread to fill
 * the RecyclerView. The adapter is given the same addJob list that selectJobAdd and selectJobDel
 * change, and the submit label shows its size. The selection travels between screens as a JSON
 * string in the "addJob" extra. The "group" extra decides where the screen returns: with no group
 * it goes back to DocConsulationInitialActivity carrying the selection, and with a group it posts
 * the chosen ids through HttpGroupJob and then opens DocConsulationSetActivity. initSearView runs
 * from onCreateOptionsMenu, after onCreate has set the layout and read the extras.
 */
package net.syvovia.medical.wz.activity.doctor;

import android.annotation.SuppressLint;
import android.content.Intent;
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
import android.widget.TextView;
import android.widget.Toast;

import com.miguelcatalan.materialsearchview.MaterialSearchView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.syvovia.medical.wz.activity.R;
import net.syvovia.medical.wz.bean.Group;
import net.syvovia.medical.wz.bean.GroupJob;
import net.syvovia.medical.wz.bean.Job;
import net.syvovia.medical.wz.bean.other.InGroup;
import net.syvovia.medical.wz.bean.other.SendMessage;
import net.syvovia.medical.wz.common.ContextUtil;
import net.syvovia.medical.wz.common.adapter.DocConsulationAddAdapter;
import net.syvovia.medical.wz.common.myInterface.OnItemClickListener;
import net.syvovia.medical.wz.common.overide.PromptDialog;
import net.syvovia.medical.wz.common.util.CommonUtil;
import net.syvovia.medical.wz.common.util.Common;
import net.syvovia.medical.wz.common.util.JsonStringUtil;
import net.syvovia.medical.wz.common.util.JwtUtil;
import net.syvovia.medical.wz.http.HttpGroupJob;
import net.syvovia.medical.wz.http.HttpJob;

public class DocConsulationAddActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Group being edited, read from the "group" extra. Null means the consultation is still being
     * created, and every navigation branch below chooses its target by testing it.
     */
    private Group group;
    /**
     * The current doctor's Job from the "job" extra. Its id scopes the search query, and it is
     * passed back on every return.
     */
    private Job job;
    /**
     * Doctors selected so far. The same list is handed to the adapter, and its size is shown on
     * the submit label.
     */
    private List<Job> addJob;
    /**
     * Counter raised on every query change on the main thread; a search reply whose arg1 differs
     * is dropped in handleMessage. For example, typing "a" then "ab" sends seq 1 and 2, and a late
     * reply stamped 1 is ignored.
     */
    private int searchSeq;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_doc_group_add);

        Toolbar toolbar = ( Toolbar ) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // 左上角显示返回箭头
            actionBar.setDisplayHomeAsUpEnabled(true);
            // 修改标题应使用setTitle函数，而不是toolbar的方法
            actionBar.setTitle("添加会诊医生");

            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_HOME_AS_UP |
                    ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
        }

        job = (Job) getIntent().getSerializableExtra("job");
        // The prior selection arrives as a JSON string; both an empty value and "[]" mean nothing
        // was selected yet.
        String jobs = (String) getIntent().getSerializableExtra("addJob");
        if (!CommonUtil.empty(jobs) && !jobs.equals("[]")) {
            addJob = JsonStringUtil.jobsFromJsonString(jobs);
        }
        // The empty cases get a fresh list, so selectJobAdd has a list to append to on a first
        // visit.
        if (CommonUtil.empty(jobs) || jobs.equals("[]")) {
            addJob = new ArrayList<>();
        }

        group = (Group) getIntent().getSerializableExtra("group");
        hideSystemUI();
        // Only the layout manager and decorations are set here; an adapter is attached later, once
        // per search reply.
        initDoctorView();
        // Shows the carried-in count on the submit label before any search runs.
        initAddCount();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * 内容布局延伸到状态栏下方
     */
    private void hideSystemUI() {
        // These are layout flags only: the status bar stays visible, but the content is laid out
        // beneath it.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        );
    }

    private void initSearView() {
        // The search box opens as soon as the menu is built, so the user can type without tapping
        // a search icon first.
        final MaterialSearchView searchView = (MaterialSearchView) findViewById(R.id.search_view);
        searchView.setBackIcon(getDrawable(R.mipmap.ic_search));
        searchView.showSearch();
        searchView.setVisibility(View.VISIBLE);
        searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit handling to the search view; results follow
                // typing, not submission.
                return false;
            }
            @Override
            public boolean onQueryTextChange(final String newText) {
                // The stamp is taken on the main thread before the worker starts, so the reply can
                // be compared with whatever the counter holds when it arrives.
                final int seq = ++searchSeq;
                // Clearing the text drops the result list and hides the loading view without
                // sending a request. The counter still advances, so any reply already in flight is
                // discarded.
                if(CommonUtil.empty(newText)){
                    RecyclerView recyclerView = (RecyclerView) findViewById(R.id.inGroups);
                    recyclerView.setAdapter(null);
                    stopLoading();
                }
                if (!CommonUtil.empty(newText)) {
                    startLoading();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            SendMessage message = new SendMessage();
                            // Category 1 marks a search reply; only this category is filtered by
                            // sequence in MyHandler.
                            message.setCategory(1);
                            // The network call runs on the worker thread, and its result string is
                            // handed to the main thread only through myHandler.
                            message.setJsonString(HttpJob.querySearch(job.getId(), newText));
                            final Message msg = new Message();
                            msg.obj = message;
                            msg.arg1 = seq;
                            myHandler.sendMessage(msg);
                        }
                    }).start();
                }
                return false;
            }
        });
    }

    @SuppressLint("SetTextI18n")
    private void initAddCount(){
        // When nothing was carried in, the label keeps its layout text instead of showing a zero
        // count.
        if(addJob == null || addJob.isEmpty()) {
            return;
        }
        TextView sure = (TextView) findViewById(R.id.tv_submit);
        sure.setText("确定("+addJob.size()+")");
    }

    @SuppressLint("SetTextI18n")
    public void selectJobAdd(Job job){
        // No duplicate check is done: a doctor already in the list is appended again, and the
        // count grows.
        addJob.add(job);
        TextView sure = (TextView) findViewById(R.id.tv_submit);
        sure.setText("确定("+addJob.size()+")");
    }

    @SuppressLint("SetTextI18n")
    public void selectJobDel(Job job){
        // Finds the first entry with the same id. If none matches, the loop leaves index equal to
        // the size; for example, ids [3, 7] with 9 removed give index 2, and the method returns
        // with nothing changed.
        int index = 0;
        for (Job tmp:addJob) {
            if(tmp.getId() == job.getId()) {
                break;
            }
            index++;
        }
        if(index >= addJob.size()){
            return;
        }
        addJob.remove(index);
        TextView sure = (TextView) findViewById(R.id.tv_submit);
        sure.setText("确定("+addJob.size()+")");
    }

    private void initDoctorView() {
        RecyclerView recyclerView = (RecyclerView) this.findViewById(R.id.inGroups);
        LinearLayoutManager layoutManager = new LinearLayoutManager(ContextUtil.getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        layoutManager.setReverseLayout(false);
        // Fixed size is declared because the list area does not resize with its contents; each new
        // result set arrives as a new adapter.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
    }

    private void layoutDoctorView(String jobString) {
        // The loading view is hidden first, so every early return below also clears it.
        stopLoading();
        if (CommonUtil.empty(jobString)) {
            showDialog("请检查网络链接情况");
            return;
        }
        if (jobString.contains("ERROR")) {
            showDialog("获取医生失败");
            return;
        }
        List<Job> jobList = JsonStringUtil.jobsFromJsonString(jobString);
        if (jobList != null) {
            // An empty list, or a first entry with id -1, counts as no results. The method returns
            // without touching the adapter, so the previous results stay shown.
            if (jobList.size() == 0 || jobList.get(0).getId() == -1) {
                return;
            }
        } else {
            showDialog("获取数据失败");
            return;
        }
        // Existing group memberships come from the intent, not from the server reply, so they
        // reflect the state when this screen opened.
        String groupJobString = (String) getIntent().getSerializableExtra("addGroupJob");
        List<GroupJob> gjList = JsonStringUtil.groupJobsFromJsonString(groupJobString);

        // Only when editing an existing group are doctors with an active GroupJob removed from the
        // results, through the iterator. For example, results [4, 5, 6] with active member 5 show
        // [4, 6]; inactive memberships stay listed.
        if (group != null) {
            Iterator jobIterator = jobList.iterator();
            while ( jobIterator.hasNext()) {
                Job job = ( Job ) jobIterator.next();
                if(gjList != null) {
                    for (GroupJob  gj: gjList) {
                        if (job.getId() == gj.getJob().getId() && gj.isActived()) {
                            jobIterator.remove();
                        }
                    }
                }
            }
        }
        RecyclerView recyclerView = ( RecyclerView ) this.findViewById(R.id.inGroups);
        // The adapter receives addJob itself rather than a copy of its contents, so rows can show
        // which doctors are already chosen.
        DocConsulationAddAdapter docConsulationAddAdapter = new DocConsulationAddAdapter(this, R.layout.adapter_group_add, jobList, addJob);
        docConsulationAddAdapter.setMonItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
            }
        });
        recyclerView.setAdapter(docConsulationAddAdapter);

    }

    private void showDialog(String msg) {
        // The dialog is skipped while the activity is finishing, because handler replies can
        // arrive after finish() has been called.
        PromptDialog alert = new PromptDialog(this, R.style.transparentFrameWindowStyle, msg);
        if (!isFinishing()) {
            alert.show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The search view is opened each time the options menu is created.
        initSearView();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id){
            // With no group, home returns to the creation screen with the serialized selection.
            // With a group, it returns to DocConsulationSetActivity without addJob, so the unsaved
            // selection is dropped.
            case android.R.id.home:
                if (group == null){
                    Intent intent = new Intent(DocConsulationAddActivity.this, DocConsulationInitialActivity.class);
                    // The no-animation flag plus overridePendingTransition(0, 0) make the switch
                    // instant, and finish() removes this screen, so the target opens as a new
                    // instance.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("job", job);
                    bundle.putSerializable("addJob", JsonStringUtil.toJsonString(addJob));
                    intent.putExtras(bundle);
                    startActivity(intent);
                    overridePendingTransition(0,0);
                    finish();
                } else {
                    Intent intent = new Intent(DocConsulationAddActivity.this, DocConsulationSetActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("job", job);
                    bundle.putSerializable("group", group);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    overridePendingTransition(0,0);
                    finish();
                }
                break;
            // The add item acts only when there is no group; with a group it falls through to the
            // default handling.
            case R.id.add:
                if (group == null){
                    Intent intent = new Intent(DocConsulationAddActivity.this, DocConsulationInitialActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("job", job);
                    bundle.putSerializable("addJob", JsonStringUtil.toJsonString(addJob));
                    intent.putExtras(bundle);
                    startActivity(intent);
                    overridePendingTransition(0,0);
                    finish();
                }
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key mirrors the home button. Returning true consumes the event, so the default
        // back action, which would finish without passing the selection on, never runs.
        if (keyCode == KeyEvent.KEYCODE_BACK ) {
            if (group == null){
                Intent intent = new Intent(DocConsulationAddActivity.this, DocConsulationInitialActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                Bundle bundle = new Bundle();
                bundle.putSerializable("job", job);
                bundle.putSerializable("addJob", JsonStringUtil.toJsonString(addJob));
                intent.putExtras(bundle);
                startActivity(intent);
                overridePendingTransition(0,0);
                finish();
                return true;
            } else {
                Intent intent = new Intent(DocConsulationAddActivity.this, DocConsulationSetActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                Bundle bundle = new Bundle();
                bundle.putSerializable("job", job);
                bundle.putSerializable("group", group);
                intent.putExtras(bundle);
                startActivity(intent);
                overridePendingTransition(0,0);
                finish();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_submit:
                // The selection count is checked with CommonUtil.empty, and a prompt is shown
                // instead of submitting when it reports empty.
                if (CommonUtil.empty(addJob.size())) {
                    showDialog("未选择人员");
                    return;
                }
                if(group == null) {
                    Intent intent = new Intent(DocConsulationAddActivity.this, DocConsulationInitialActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("job", job);
                    bundle.putSerializable("addJob", JsonStringUtil.toJsonString(addJob));
                    intent.putExtras(bundle);
                    startActivity(intent);
                    overridePendingTransition(0,0);
                    finish();
                } else {
                    // Only ids are sent: each selected Job becomes an InGroup that carries just
                    // its id.
                    List<InGroup> inGroups = new ArrayList<>();
                    for (Job job: addJob) {
                        InGroup inGroup = new InGroup();
                        inGroup.setId(job.getId());
                        inGroups.add(inGroup);
                    }
                    startLoading();
                    // The payload is serialized on the main thread before the worker starts, so
                    // later changes to addJob do not affect this request.
                    final String inGroupJsonString = JsonStringUtil.toJsonString(inGroups);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            SendMessage message = new SendMessage();
                            // Category 2 marks an add reply. It carries no sequence stamp because
                            // MyHandler does not filter add replies.
                            message.setCategory(2);
                            message.setJsonString(HttpGroupJob.add(job, group, inGroupJsonString));
                            final Message msg = new Message();
                            msg.obj = message;
                            myHandler.sendMessage(msg);
                        }
                    }).start();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Static, with a weak reference to the activity, so queued replies do not keep a closed screen
     * in memory; a reply that arrives after the activity has been collected is dropped.
     */
    static class MyHandler extends Handler {

        private WeakReference<DocConsulationAddActivity> mActivity;

        MyHandler(DocConsulationAddActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            DocConsulationAddActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }
            SendMessage message = (SendMessage) msg.obj;
            // Stale search replies are dropped before any checks, so an outdated failure never
            // shows a dialog.
            if (message.getCategory() == 1 && msg.arg1 != activity.searchSeq) {
                return;
            }
            String jobString = message.getJsonString();
            // Network availability is checked when the reply arrives; an empty reply string gives
            // the same prompt.
            if (!Common.isHavaAvailableNetWork(activity.getApplicationContext())) {
                activity.showDialog("请检查网络链接情况");
                activity.stopLoading();
                return;
            }
            if (CommonUtil.empty(jobString)) {
                activity.showDialog("请检查网络链接情况");
                activity.stopLoading();
                return;
            }
            // A token rejection logs the user out and asks them to sign in again, whichever
            // category the reply belongs to.
            if (jobString.equals("WRONG_TOKEN")) {
                JwtUtil.logout(activity.getApplicationContext());
                activity.showDialog("请重新登录");
                activity.stopLoading();
                return;
            }
            // The "ERROR" check here applies only to add replies; search replies get their own
            // checks in layoutDoctorView.
            if (message.getCategory() != 1 && jobString.contains("ERROR")) {
                activity.stopLoading();
                activity.showDialog("添加失败");
                return;
            }
            switch (message.getCategory()) {
                case 1:
                    activity.stopLoading();
                    activity.layoutDoctorView(jobString);
                    break;
                case 2:
                    // Both outcomes return to DocConsulationSetActivity with the same job and
                    // group, and only the toast differs. A reply that parses to null counts as a
                    // failure.
                    if (JsonStringUtil.groupJobsFromJsonString(jobString) == null) {
                        Toast.makeText(activity,"添加失败!", Toast.LENGTH_LONG).show();

                        Intent intent = new Intent(activity, DocConsulationSetActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("job", activity.job);
                        bundle.putSerializable("group", activity.group);
                        intent.putExtras(bundle);
                        activity.startActivity(intent);
                        activity.overridePendingTransition(0,0);
                        activity.finish();
                    } else {
                        Toast.makeText(activity,"添加成功", Toast.LENGTH_LONG).show();

                        Intent intent = new Intent(activity, DocConsulationSetActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("job", activity.job);
                        bundle.putSerializable("group", activity.group);
                        intent.putExtras(bundle);
                        activity.startActivity(intent);
                        activity.overridePendingTransition(0,0);
                        activity.finish();
                    }
                default:
                    break;
            }
        }
    }
    /**
     * Field initializers run when the activity is constructed, so the handler exists before any
     * worker thread can post to it.
     */
    private MyHandler myHandler = new MyHandler(this);

    private void startLoading() {
        // The loading overlay is shown before each request; every reply path in MyHandler, and the
        // empty-query path, hide it again.
        View loading = findViewById(R.id.ll_load);
        loading.setVisibility(View.VISIBLE);
    }

    private void stopLoading() {
        View loading = findViewById(R.id.ll_load);
        loading.setVisibility(View.GONE);
    }

}
