/*
 * Lets the user edit the identity-card number of the Job received under the "patientJob" extra and
 * send it to the server. The submit menu item calls update(), which checks the trimmed input,
 * shows the loading view and starts a worker thread. That thread calls HttpJob.updateIdentity and
 * posts a category-1 SendMessage to MyHandler. MyHandler screens the reply for network, token and
 * error cases, parses the returned Job into patientJob and calls afterUpdate. Success, the home
 * arrow and the back key all open SetActivity with the current patientJob, with no animation, and
 * finish this screen.
 */
package net.syvovia.medical.wz.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import net.syvovia.medical.wz.activity.R;
import net.syvovia.medical.wz.activity.SetActivity;
import net.syvovia.medical.wz.bean.Job;
import net.syvovia.medical.wz.bean.other.SendMessage;
import net.syvovia.medical.wz.common.overide.PromptDialog;
import net.syvovia.medical.wz.common.util.CommonUtil;
import net.syvovia.medical.wz.common.util.Common;
import net.syvovia.medical.wz.common.util.InputValidator;
import net.syvovia.medical.wz.common.util.JsonStringUtil;
import net.syvovia.medical.wz.common.util.JwtUtil;
import net.syvovia.medical.wz.http.HttpJob;

/**
 * 修改用户界面
 */
public class UserReviseActivity extends AppCompatActivity {
    private Job patientJob;
    private String title;
    private MyHandler myHandler;

    /**
     * Turns false when a submit is accepted and true again on a validation failure or when
     * MyHandler gets the reply, so only one update request runs at a time.
     */
    private Boolean canClick = true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doc_revise_title);
        Intent intent = getIntent();
        // Null when the extra is absent; initial() checks for that before filling in the field.
        patientJob = (Job) intent.getSerializableExtra("patientJob");
        // Created on the main thread, so handleMessage runs there and can touch views with the
        // worker thread's result.
        myHandler = new MyHandler(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("修改身份证");
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        }
        // The flags only let the layout extend behind the system bars with stable insets; the bars
        // themselves stay visible.
        hideSystemUI();
        initial();
    }

    private void hideSystemUI(){
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    @Override
    protected void onDestroy(){
        if (myHandler != null){
            // Drops any reply still queued so handleMessage does not run for a destroyed screen.
            myHandler.removeCallbacksAndMessages(null);
            myHandler.removeCallbacks(null);
        }
        super.onDestroy();
    }

    private void initial() {
        TextInputLayout textInputLayout = (TextInputLayout) findViewById(R.id.adtvInformation);
        if (textInputLayout.getEditText() != null) {
            // The field is filled in only when a job with an identity exists; the hint is set
            // either way.
            if (patientJob != null && patientJob.hasIdentity()){
                textInputLayout.getEditText().setText(patientJob.getIdentity());
            }
            textInputLayout.setHint("身份证");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.actionbar_item, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            // The home arrow passes on patientJob, which after a successful update holds the Job
            // parsed from the server reply.
            case android.R.id.home:
                Intent intent = new Intent();
                intent.setClass(this, SetActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("patientJob",patientJob);
                intent.putExtras(bundle);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                overridePendingTransition(0, 0);
                finish();
                break;
            case R.id.submit:
                // Ignores repeated taps while a request is pending; MyHandler re-arms canClick
                // when the reply arrives.
                if (canClick){
                    canClick = false;
                    update();
                }
                break;
            default:
                break;
        }
        return true;
    }
    private void showDialog(String info){
        PromptDialog promptDialog = new PromptDialog(this,R.style.transparentFrameWindowStyle,info);
        if (!this.isFinishing()) promptDialog.show();
    }
    /**
     * The loading view is shown before validation, so each early return below has to hide it again
     * and re-arm canClick.
     */
    private void update(){
        startloading();
        TextInputLayout adtvTitle = (TextInputLayout) findViewById(R.id.adtvInformation);
        if(adtvTitle.getEditText() != null){
            // Trimmed, so input made only of spaces, for example "   ", becomes "" and is rejected
            // as empty.
            final String name = adtvTitle.getEditText().getText().toString().trim();
            if (name.length() == 0){
                showDialog("输入不能为空！");
                canClick = true;
                stoploading();
                return;
            }
            if (!InputValidator.isIdCard(name)){
                showDialog("身份证号码错误");
                canClick = true;
                stoploading();
                return;
            }
            // The HTTP call runs off the main thread; its raw reply returns through myHandler
            // tagged as category 1.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SendMessage sendMessage = new SendMessage();
                    sendMessage.setCategory(1);
                    String jsonstring = HttpJob.updateIdentity(patientJob.getId(), name);
                    sendMessage.setJsonString(jsonstring);
                    Message message = new Message();
                    message.obj = sendMessage;
                    myHandler.sendMessage(message);
                }
            }).start();

        }
    }

    /**
     * Called from MyHandler once the reply has passed its checks; on success it returns to
     * SetActivity carrying the updated patientJob.
     */
    private void afterUpdate(String jsonString) {
        if (CommonUtil.empty(jsonString) || jsonString.contains("ERROR")){
            Toast.makeText(this,"修改失败",Toast.LENGTH_LONG).show();
            return;
        }else {
            Toast.makeText(this,"修改成功",Toast.LENGTH_LONG).show();
            Intent intent = new Intent();
            intent.setClass(this, SetActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("patientJob",patientJob);
            intent.putExtras(bundle);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            UserReviseActivity.this.overridePendingTransition(0, 0);
            finish();
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Only the first down event of a press navigates; auto-repeated events from a held key
            // go to super.
            if (event.getRepeatCount() == 0) {
                Intent intent = new Intent();
                intent.setClass(this, SetActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("patientJob", patientJob);
                intent.putExtras(bundle);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                UserReviseActivity.this.overridePendingTransition(0, 0);
                finish();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    private void startloading(){
        findViewById(R.id.ll_load).setVisibility(View.VISIBLE);
    }
    private void stoploading(){
        findViewById(R.id.ll_load).setVisibility(View.GONE);
    }
    /**
     * Holds the activity through a WeakReference so a queued message does not keep a destroyed
     * activity in memory; messages arriving after collection are dropped.
     */
    static class MyHandler extends Handler {
        private WeakReference<UserReviseActivity> mActivity;
        MyHandler(UserReviseActivity activity){
            mActivity = new WeakReference<>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            UserReviseActivity activity = mActivity.get();
            if (activity == null) return;
            // Re-armed before any check, so every reply path, including the failures, allows
            // another submit.
            activity.canClick = true;
            SendMessage message = (SendMessage) msg.obj;
            String jsonString = message.getJsonString();
            // Network availability at reply time is checked first and takes priority over the
            // reply's content.
            if (!Common.isHavaAvailableNetWork(activity.getApplicationContext())){
                activity.showDialog("请检查网络链接情况");
                activity.stoploading();
                return;
            }
            if (CommonUtil.empty(jsonString)){
                activity.showDialog("请检查网络链接情况");
                activity.stoploading();
                return;
            }
            // The exact reply "WRONG_TOKEN" clears the login through JwtUtil and asks the user to
            // sign in again.
            if (jsonString.equals("WRONG_TOKEN")){
                JwtUtil.logout(activity.getApplicationContext());
                activity.showDialog("请重新登录");
                activity.stoploading();
                return;
            }
            // Case-insensitive, so "error" or "Error" anywhere in the reply also counts as a
            // failure.
            if (jsonString.toUpperCase().contains("ERROR")) {
                activity.stoploading();
                activity.showDialog("修改失败");
                return;
            }
            activity.stoploading();
            switch (message.getCategory()) {
                case 1:
                    Job job = JsonStringUtil.jobFromJsonString(jsonString);
                    // A reply that does not parse is reported as a network problem, and an id of 0
                    // or -1 as a failed update; only a real id replaces patientJob.
                    if (job == null) {
                        activity.showDialog("请检查网络链接情况！");
                    } else if (job.getId() == 0 || job.getId() == -1) {
                        activity.showDialog("修改失败！");
                    } else {
                        activity.patientJob = job;
                        activity.afterUpdate(jsonString);
                    }
                    break;
                // Category 2 hands the raw reply to afterUpdate without parsing a Job.
                case 2:
                    switch (jsonString) {
                        case "ERROR":
                            activity.showDialog("修改失败！");
                            break;
                        default:
                            activity.afterUpdate(jsonString);
                            break;
                    }
                    break;

            }

        }
    }
}
