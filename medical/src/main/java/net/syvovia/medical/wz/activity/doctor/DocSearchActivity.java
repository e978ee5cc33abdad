/*
 * Runs a live doctor search for the job passed in the intent and lets the user open a chat with
 * one of the results. Each non-empty change in the search view starts a background request through
 * HttpJob.querySearch, tagged with a sequence number. MyHandler brings the reply back to the main
 * thread and drops it if the activity is gone or a newer query exists. It filters network, token
 * and error replies and hands the rest to layoutDoctorView. Tapping a row opens
 * Doc2DocChatActivity, and Back or Up returns to DocConnectionActivity; both carry the same job
 * and finish this screen.
 */
package net.syvovia.medical.wz.activity.doctor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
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

import com.miguelcatalan.materialsearchview.MaterialSearchView;

import java.lang.ref.WeakReference;
import java.util.List;

import net.syvovia.medical.wz.activity.R;
import net.syvovia.medical.wz.bean.Job;
import net.syvovia.medical.wz.bean.other.SendMessage;
import net.syvovia.medical.wz.common.ContextUtil;
import net.syvovia.medical.wz.common.adapter.DocSearchAdapter;
import net.syvovia.medical.wz.common.myInterface.OnItemClickListener;
import net.syvovia.medical.wz.common.overide.PromptDialog;
import net.syvovia.medical.wz.common.util.CommonUtil;
import net.syvovia.medical.wz.common.util.Common;
import net.syvovia.medical.wz.common.util.JsonStringUtil;
import net.syvovia.medical.wz.common.util.JwtUtil;
import net.syvovia.medical.wz.http.HttpJob;

public class DocSearchActivity extends AppCompatActivity {

    /**
     * Job received through the "job" extra; its id is sent with every search, and the job is
     * passed on to whichever screen this one opens next.
     */
    private Job job;

    /**
     * Built while the activity is constructed on the main thread, so the no-argument Handler binds
     * to the main looper and replies are handled there.
     */
    private MyHandler myHandler = new MyHandler(this);

    /**
     * Bumped on every text change on the main thread; only the answer tagged with the latest value
     * is shown.
     */
    private int querySeq;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doc_search);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("搜索医生");
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP);
        }
        // Searches read job.getId() on a worker thread, so this extra must be present before any
        // text is typed.
        job = (Job) getIntent().getSerializableExtra("job");
        hideSystemUI();
        initDoctorView();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * These flags let the content lay out under the status bar with stable insets; they do not
     * hide the bars themselves.
     */
    private void hideSystemUI() {
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /**
     * Called from onCreateOptionsMenu, so the search view opens and the query listener is attached
     * only once the menu is built.
     */
    private void initSearView() {
        MaterialSearchView materialSearchView = findViewById(R.id.search_view);
        materialSearchView.setBackIcon(getDrawable(R.mipmap.ic_search));
        materialSearchView.showSearch();
        materialSearchView.setVisibility(View.VISIBLE);
        materialSearchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit handling to the search view; searches are driven
                // by text changes alone.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every change, empty text included, advances the counter, so clearing the box
                // also invalidates any request still in flight. Example: typing "a" then "ab"
                // gives seq 1 and 2; if the reply for 1 arrives after "ab" was typed, the handler
                // sees 1 != 2 and drops it.
                final int seq = ++querySeq;
                if (CommonUtil.empty(newText)) {//置空
                    // Clearing the adapter removes the old rows, and the spinner is hidden because
                    // no request is started for empty text.
                    RecyclerView recyclerView = findViewById(R.id.inGroups);
                    recyclerView.setAdapter(null);
                    stopLoading();
                }
                if (!CommonUtil.empty(newText)) {
                    // Every non-empty change starts its own request and spinner. Only the answer
                    // for the latest text replaces the list.
                    startLoading();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String jsonString;
                            SendMessage sendMessage = new SendMessage();
                            jsonString = HttpJob.querySearch(job.getId(), newText);
                            sendMessage.setCategory(1);
                            sendMessage.setJsonString(jsonString);
                            // arg1 carries the captured sequence number that MyHandler compares
                            // with querySeq, and category 1 routes the reply to layoutDoctorView.
                            Message message = new Message();
                            message.obj = sendMessage;
                            message.arg1 = seq;
                            myHandler.sendMessage(message);
                        }
                    }).start();
                }
                return false;
            }
        });
    }

    /**
     * Sets up the list once in onCreate; each reply only swaps the adapter, so the layout manager
     * and divider stay in place.
     */
    private void initDoctorView() {
        RecyclerView inGroups = findViewById(R.id.inGroups);
        LinearLayoutManager layoutManager = new LinearLayoutManager(ContextUtil.getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        layoutManager.setReverseLayout(false);
        inGroups.setHasFixedSize(true);
        inGroups.setLayoutManager(layoutManager);
        inGroups.setItemAnimator(new DefaultItemAnimator());
        inGroups.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
    }

    /**
     * Runs on the main thread via MyHandler. A null list shows an error. An empty list, or one
     * whose first id is -1, clears the rows.
     */
    private void layoutDoctorView(String jsonString) {
        stopLoading();
        if (CommonUtil.empty(jsonString)) {
            showDialog("请检查网络链接情况");
            return;
        }
        if (jsonString.contains("ERROR")) {
            showDialog("获取数据失败");
            return;
        }
        final List<Job> jobs = JsonStringUtil.jobsFromJsonString(jsonString);
        if (jobs == null) {
            showDialog("获取数据失败");
            return;
        }
        if (jobs.size() == 0 || jobs.get(0).getId() == -1) {
            RecyclerView emptyGroups = findViewById(R.id.inGroups);
            emptyGroups.setAdapter(null);
            return;
        }
        RecyclerView inGroups = findViewById(R.id.inGroups);
        DocSearchAdapter docSearchAdapter = new DocSearchAdapter(this, R.layout.adapter_doc_search, jobs);
        // Rows index into the same jobs list the adapter shows, so position maps straight to the
        // tapped Job.
        docSearchAdapter.setMonItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Job job1 = jobs.get(position);
                if (job1 == null) {
                    showDialog("获取数据失败");
                    return;
                }
                Intent intent = new Intent(DocSearchActivity.this, Doc2DocChatActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                Bundle bundle = new Bundle();
                // The job this screen was opened with travels under "job" and the tapped result
                // under "doc2UserJobReceived"; finishing removes the search screen from the back
                // stack.
                bundle.putSerializable("job", DocSearchActivity.this.job);
                bundle.putSerializable("doc2UserJobReceived", job1);
                bundle.putSerializable("backtype", "DocConnectionActivity");
                intent.putExtras(bundle);
                startActivity(intent);
                // Passing 0, 0 cancels the transition animation, matching
                // FLAG_ACTIVITY_NO_ANIMATION on the intent.
                overridePendingTransition(0, 0);
                finish();
            }
        });
        inGroups.setAdapter(docSearchAdapter);
    }

    private void showDialog(String message) {
        // The dialog is built every time but shown only while the activity is not finishing, since
        // a dialog on a closing window can fail to attach.
        PromptDialog normalDialog = new PromptDialog(this, R.style.transparentFrameWindowStyle, message);
        if (!isFinishing()) {
            normalDialog.show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // No menu resource is inflated here; returning true only lets the menu be displayed.
        initSearView();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up and the Back key both rebuild DocConnectionActivity with the same job and finish this
        // screen without animation.
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent(this, DocConnectionActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            Bundle bundle = new Bundle();
            bundle.putSerializable("job", DocSearchActivity.this.job);
            intent.putExtras(bundle);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(this, DocConnectionActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            Bundle bundle = new Bundle();
            bundle.putSerializable("job", DocSearchActivity.this.job);
            intent.putExtras(bundle);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Overlapping requests share one spinner. It is hidden by the reply for the newest query or by
     * clearing the text, since stale replies return before touching it.
     */
    private void startLoading() {
        View ll_load = findViewById(R.id.ll_load);
        ll_load.setVisibility(View.VISIBLE);
    }

    private void stopLoading() {
        View ll_load = findViewById(R.id.ll_load);
        ll_load.setVisibility(View.GONE);
    }

    /**
     * Static and holding the activity through a WeakReference, so queued replies do not keep a
     * destroyed activity in memory.
     */
    static class MyHandler extends Handler {
        private WeakReference<DocSearchActivity> mActivity;

        MyHandler(DocSearchActivity mActivity) {
            this.mActivity = new WeakReference<>(mActivity);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            DocSearchActivity activity = mActivity.get();
            // the activity may already be gone when the request returns
            if (activity == null) {
                return;
            }
            // A newer text change has bumped querySeq, so this answer is dropped without touching
            // the list or the spinner.
            if (msg.arg1 != activity.querySeq) {
                return;
            }
            Context context = activity.getApplicationContext();
            SendMessage sendMessage = (SendMessage) msg.obj;
            String bodyString = sendMessage.getJsonString();
            // Connectivity is checked when the reply arrives, so losing the network after the
            // request still shows the network message even if a body came back.
            if (!Common.isHavaAvailableNetWork(context)) {
                activity.showDialog("请检查网络链接情况");
                activity.stopLoading();
                return;
            }
            if (CommonUtil.empty(bodyString)) {
                activity.showDialog("请检查网络链接情况");
                activity.stopLoading();
                return;
            }
            // The exact match on "WRONG_TOKEN" comes before the "ERROR" substring test, so an
            // expired token logs the user out rather than showing a generic error.
            if (bodyString.equals("WRONG_TOKEN")) {
                JwtUtil.logout(context);
                activity.showDialog("请重新登录");
                activity.stopLoading();
                return;
            }
            if (bodyString.contains("ERROR")) {
                activity.stopLoading();
                activity.showDialog("获取数据失败");
                return;
            }
            // Only category 1 is handled; a message with any other category leaves the spinner
            // visible.
            switch (sendMessage.getCategory()) {
                case 1:
                    activity.stopLoading();
                    activity.layoutDoctorView(bodyString);
                    break;
            }
        }
    }
}
