/*
 * Lets a doctor collect members for a new group chat and create it on the server. The member list
 * moves between this screen and DocGroupAddActivity as a JSON string extra named addJob.
 * selectJobAdd and selectJobDel change that list and the count shown on tv_add. Creating a group
 * needs at least two members: their ids are serialized, sent on a background thread through
 * HttpGroup.add, and the reply comes back through MyHandler on the main thread to
 * afterCreateGroup. Home, back and a successful create each start the next activity with the job
 * extra and finish this one without animation.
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
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.syvovia.medical.wz.activity.R;
import net.syvovia.medical.wz.bean.Group;
import net.syvovia.medical.wz.bean.Job;
import net.syvovia.medical.wz.bean.other.InGroup;
import net.syvovia.medical.wz.bean.other.SendMessage;
import net.syvovia.medical.wz.common.ContextUtil;
import net.syvovia.medical.wz.common.adapter.DocGroupInitialAdapter;
import net.syvovia.medical.wz.common.myInterface.OnItemClickListener;
import net.syvovia.medical.wz.common.overide.PromptDialog;
import net.syvovia.medical.wz.common.util.CommonUtil;
import net.syvovia.medical.wz.common.util.Common;
import net.syvovia.medical.wz.common.util.JsonStringUtil;
import net.syvovia.medical.wz.common.util.JwtUtil;
import net.syvovia.medical.wz.http.HttpGroup;

public class DocGroupInitialActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Members chosen so far. An empty or "[]" extra gives a new empty list; any other extra is
     * whatever JsonStringUtil.jobsFromJsonString returns. The same list object is passed to the
     * adapter in onCreate.
     */
    private List<Job> addJob;
    /**
     * Job from the "job" extra, passed on unchanged to every activity started here and to
     * HttpGroup.add.
     */
    private Job job;

    //----------------------------------------------------------------------------------------------
    private MyHandler myHandler = new MyHandler(this);

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doc_group_initial);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("发起群聊");
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_HOME_AS_UP
                    | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
        }

        // addJob arrives as a JSON string, not a serialized list. The two checks below are exact
        // complements, so exactly one of them assigns addJob.
        job = (Job) getIntent().getSerializableExtra("job");
        String jobString = (String) getIntent().getSerializableExtra("addJob");

        if(!CommonUtil.empty(jobString)&&!jobString.equals("[]")){
            addJob = JsonStringUtil.jobsFromJsonString(jobString);
        }

        if(CommonUtil.empty(jobString)||jobString.equals("[]")){
            addJob = new ArrayList<Job>();
        }

        // initAddCount and layoutDoctorView both read addJob, so it must be set first.
        // initDoctorView sets up the RecyclerView before layoutDoctorView attaches the adapter.
        hideSystemUI();
        initAddCount();
        initDoctorView();
        layoutDoctorView(addJob);
    }

    //----------------------------------------------------------------------------------------------
    private void hideSystemUI() {
        // Set the content to appear under the system bars so that the content
        // doesn't resize when the system bars hide and show.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );
    }

    //----------------------------------------------------------------------------------------------
    @SuppressLint("SetTextI18n")
    public void selectJobAdd(Job selectJob) {
        // Appends without checking for duplicates, so selecting the same job twice counts it
        // twice. The label then shows the new size; for example, two members give 添加(2).
        addJob.add(selectJob);
        TextView tvadd = (TextView) findViewById(R.id.tv_add);
        tvadd.setText("添加(" + addJob.size() + ")");
    }

    //----------------------------------------------------------------------------------------------
    @SuppressLint("SetTextI18n")
    public void selectJobDel(Job selectJob) {
        // Linear scan for the first index whose id matches. When nothing matches, Pos ends equal
        // to the list size and the method returns without touching the list or the label. Example:
        // with ids [5, 8, 9], deleting 8 stops at Pos 1.
        int Pos = 0;

        for (Job job : addJob) {
            if (job.getId() == selectJob.getId()) {
                break;
            }
            Pos++;
        }

        if (Pos >= addJob.size()) {
            return;
        }

        addJob.remove(Pos);
        TextView tvadd = (TextView) findViewById(R.id.tv_add);
        tvadd.setText("添加(" + addJob.size() + ")");
    }

    //----------------------------------------------------------------------------------------------
    @SuppressLint("SetTextI18n")
    private void initAddCount() {
        // Relabels only when members already exist, so a fresh screen keeps the layout's own text.
        // A prefilled list of 3 reads 继续添加(3).
        if (addJob == null || addJob.isEmpty()) {
            return;
        }

        if (CommonUtil.empty(addJob.size())) {
            return;
        }

        TextView tvadd = (TextView) findViewById(R.id.tv_add);
        tvadd.setText("继续添加(" + addJob.size() + ")");
    }

    //----------------------------------------------------------------------------------------------
    private void initDoctorView() {
        RecyclerView allDoc = (RecyclerView) findViewById(R.id.inGroups);
        // Sets up a vertical, non-reversed list with the default item animator and a divider
        // between rows. setHasFixedSize tells the RecyclerView that adapter changes do not change
        // its own size.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(ContextUtil.getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        linearLayoutManager.setReverseLayout(false);

        allDoc.setHasFixedSize(true);
        allDoc.setLayoutManager(linearLayoutManager);

        //设置动画效果
        DefaultItemAnimator defaultItemAnimator = new DefaultItemAnimator();
        allDoc.setItemAnimator(defaultItemAnimator);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, LinearLayoutManager.VERTICAL);
        allDoc.addItemDecoration(dividerItemDecoration);
    }

    //----------------------------------------------------------------------------------------------
    private void layoutDoctorView(List<Job> jobs) {
        RecyclerView allDoc = (RecyclerView) findViewById(R.id.inGroups);
        // The row click listener is registered with an empty body, so tapping a row does nothing
        // on this screen.
        DocGroupInitialAdapter adapter = new DocGroupInitialAdapter(this, R.layout.adapter_group_initial, jobs);

        adapter.setMonItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int id) {
            }
        });

        allDoc.setAdapter(adapter);
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();

        // Up goes explicitly to DocConnectionActivity with the job, not through the back stack,
        // then finishes. addJob is not passed on, so the selection is discarded.
        if (i == android.R.id.home) {
            Intent intent = new Intent(this, DocConnectionActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            Bundle bundle = new Bundle();
            bundle.putSerializable("job", job);
            intent.putExtras(bundle);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back does the same as Up; the event is still passed to super afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(this, DocConnectionActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            Bundle bundle = new Bundle();
            bundle.putSerializable("job", job);
            intent.putExtras(bundle);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
        }

        return super.onKeyDown(keyCode, event);
    }

    //----------------------------------------------------------------------------------------------
    private void showDialog(String s) {
        // The dialog is always built but shown only while the activity is not finishing.
        PromptDialog promptDialog = new PromptDialog(this, R.style.transparentFrameWindowStyle, s);
        if (!isFinishing()) {
            promptDialog.show();
        }
    }

    //----------------------------------------------------------------------------------------------
    private void afterCreateGroup(String jsonString) {
        // Called from MyHandler after its connectivity and token checks. An empty reply gets the
        // network dialog, and any reply containing ERROR gets the parameter-error dialog.
        // Otherwise the reply is parsed as the new Group and opens Doc2DocGroupChatActivity with
        // it.
        stoploading();

        if (CommonUtil.empty(jsonString)) {
            showDialog("请检查网络链接情况");
            return;
        }

        if (jsonString.contains("ERROR")) {
            showDialog("参数错误，请联系工程师");
        } else {
            Toast.makeText(this, "创建群聊成功", Toast.LENGTH_LONG).show();

            Group group = JsonStringUtil.groupFromJsonString(jsonString);

            Intent intent = new Intent(this, Doc2DocGroupChatActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            Bundle bundle = new Bundle();
            bundle.putSerializable("job", job);
            bundle.putSerializable("group", group);
            intent.putExtras(bundle);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
        }
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onClick(View v) {
        Log.v("id=======",v.getId()+"---------"+R.id.tv_add);
        int i = v.getId();
        // Opening the picker passes the current members as JSON under addJob, so the selection
        // outlives this activity finishing.
        if (i == R.id.tv_add) {
            Intent intent = new Intent(this, DocGroupAddActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            Bundle bundle = new Bundle();
            bundle.putSerializable("job", job);
            bundle.putSerializable("addJob", JsonStringUtil.toJsonString(addJob));
            intent.putExtras(bundle);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();

        } else if (i == R.id.tv_creat_group) {
            // At least two selected members are required; with one member the dialog appears and
            // no request is sent.
            if (addJob == null || addJob.size() < 2) {
                showDialog("发起群聊最少需要两名群成员");
                return;
            }

            // Only ids go to the server. Each Job becomes an InGroup carrying just its id, and the
            // list is serialized on the main thread before the worker starts.
            List<InGroup> inGroups = new ArrayList<>();

            for (Job job : addJob) {
                InGroup g = new InGroup();
                g.setId(job.getId());
                inGroups.add(g);
            }

            startloading();

            final String inGroupJsonString = JsonStringUtil.toJsonString(inGroups);
            // HttpGroup.add runs off the main thread. Its reply is wrapped in a category 1
            // SendMessage, which MyHandler routes to the create-group path. The loading overlay
            // stays visible until the handler path hides it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SendMessage sendMessage = new SendMessage();
                    sendMessage.setCategory(1);
                    sendMessage.setJsonString(HttpGroup.add(job, inGroupJsonString));

                    Message msg = new Message();
                    msg.obj = sendMessage;
                    myHandler.sendMessage(msg);
                }
            }).start();
        }
    }

    //----------------------------------------------------------------------------------------------
    private void startloading() {
        (findViewById(R.id.ll_load)).setVisibility(View.VISIBLE);
    }

    //----------------------------------------------------------------------------------------------
    private void stoploading() {
        (findViewById(R.id.ll_load)).setVisibility(View.GONE);
    }

    //----------------------------------------------------------------------------------------------
    static class MyHandler extends Handler {
        /**
         * A cleared reference makes handleMessage return at once, so a late reply never touches a
         * collected activity.
         */
        private WeakReference<DocGroupInitialActivity> mActivity;

        MyHandler(DocGroupInitialActivity activity) {
            this.mActivity = new WeakReference<DocGroupInitialActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            DocGroupInitialActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }
            SendMessage sendMessage = (SendMessage) msg.obj;
            String jsonString = sendMessage.getJsonString();

            // Only category 1 is handled; any other category passes through the switch untouched.
            // Connectivity is checked when the reply arrives, so a lost connection shows the
            // network dialog even if a reply came back. A WRONG_TOKEN reply logs out and hides the
            // overlay. Every other reply goes to afterCreateGroup, which hides the overlay itself.
            switch (sendMessage.getCategory()) {
                case 1:
                    if (!Common.isHavaAvailableNetWork(activity.getApplicationContext())) {
                        activity.showDialog("请检查网络链接情况");
                        activity.stoploading();
                        break;
                    }

                    if ("WRONG_TOKEN".equals(jsonString)) {
                        JwtUtil.logout(activity.getApplicationContext());
                        activity.stoploading();
                        break;
                    }

                    activity.afterCreateGroup(jsonString);
                    break;
            }
        }
    }
}
