/*
 * Lets the user change their password by entering the old password once and the new one twice in
 * three rows that JobUpdatePwdAdapter shows in a RecyclerView. getUpdateDate stores each row's
 * text by index, and the submit item calls update(). update() requires all three values and two
 * matching new passwords, shows the loading view and runs HttpJob.updatePwd on a worker thread.
 * The reply goes as a category-1 SendMessage through MyHandler to afterupdate. On success,
 * afterupdate saves the new password in the "NamePwd" preferences and returns to SetActivity with
 * patientJob. The loading view's visibility also serves as the guard against a second submit.
 */
package net.syvovia.medical.wz.activity.user;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import net.syvovia.medical.wz.common.adapter.JobUpdatePwdAdapter;
import net.syvovia.medical.wz.common.overide.PromptDialog;
import net.syvovia.medical.wz.common.util.CommonUtil;
import net.syvovia.medical.wz.http.HttpJob;

/**
 * 修改用户密码
 */

public class UserRevisePasswordActivity extends AppCompatActivity {
    private Job patientJob;

    /**
     * Null until getUpdateDate sets them; update() rejects null or empty values before any
     * request.
     */
    private String oldPwd;
    private String newPwd1;
    private String newPwd2;
    /**
     * Initialised when the activity is constructed on the main thread, so replies are handled on
     * the UI thread.
     */
    private MyHandler myHandler = new MyHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_user);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("修改密码");
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO|ActionBar.DISPLAY_SHOW_CUSTOM|ActionBar.DISPLAY_HOME_AS_UP|ActionBar.DISPLAY_SHOW_TITLE);
        }
        Intent intent = getIntent();
        patientJob = (Job) intent.getSerializableExtra("patientJob");
        hideSystemUI();
        initListView();
    }

    private void hideSystemUI(){
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    private void initListView(){
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rc_register);
        // The adapter gets this activity, through which row text can reach getUpdateDate.
        JobUpdatePwdAdapter adapter = new JobUpdatePwdAdapter(this,R.layout.adapter_register,0);
        LinearLayoutManager mLayoutManger = new LinearLayoutManager(getApplicationContext());
        mLayoutManger.setOrientation(LinearLayoutManager.VERTICAL);
        mLayoutManger.setReverseLayout(false);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(mLayoutManger);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    /**
     * which = 0 is the old password and 1 and 2 are the new one and its repeat; any other index is
     * ignored. Text is trimmed, so " abc " is stored as "abc".
     */
    public void getUpdateDate(int which, String content){
        switch(which){
            case 0:
                oldPwd = content.trim();
                break;
            case 1:
                newPwd1 = content.trim();
                break;
            case 2:
                newPwd2 = content.trim();
                break;
            default:
                break;
        }
    }
    private void showDialog(String str){
        PromptDialog promptDialog = new PromptDialog(this,R.style.transparentFrameWindowStyle,str);
        if (!this.isFinishing()) promptDialog.show();
    }
    private void update(){
        // For example, new values "abc" and "abd" give the mismatch dialog and no request is sent.
        if (CommonUtil.empty(oldPwd) || CommonUtil.empty(newPwd1) || CommonUtil.empty(newPwd2)){
            showDialog("值不能为空");
            return;
        }
        if (!newPwd1.equals(newPwd2)){
            showDialog("两次输入的密码不同");
            return;
        }
        // The loading view appears only after validation passes, so the early returns above need
        // no cleanup; it stays visible until afterupdate.
        startloading();
        new Thread(new Runnable() {
            @Override
            public void run() {
                    SendMessage sendMessage = new SendMessage();
                    // Only newPwd1 is sent, since the check above has already made it equal to
                    // newPwd2.
                    String jsonString = HttpJob.updatePwd(patientJob.getId(),oldPwd,newPwd1);
                    sendMessage.setJsonString(jsonString);
                    sendMessage.setCategory(1);
                    Message message = new Message();
                    message.obj = sendMessage;
                    myHandler.sendMessage(message);
            }
        }).start();
    }

    /**
     * Runs on the main thread via MyHandler; an empty reply is reported as a network problem and
     * one containing "ERROR" as a failed change.
     */
    private void afterupdate(String jsonString){
        if (CommonUtil.empty(jsonString)){
            stoploading();
            showDialog("请检查网络情况");
            return;
        }
        if (jsonString.contains("ERROR")){
            stoploading();
            findViewById(R.id.ll_load).setVisibility(View.GONE);
            showDialog("修改失败");
        }else{
            // Keeps the locally stored password under "password" in line with the new one; apply()
            // writes in the background.
            SharedPreferences.Editor editor = getSharedPreferences("NamePwd", MODE_PRIVATE).edit();
            editor.putString("password",newPwd1);
            editor.apply();
            // Skips navigation if the screen is already closing.
            if (isFinishing()) {
                return;
            }
            Intent intent = new Intent(this, SetActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("patientJob",patientJob);
            intent.putExtras(bundle);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            UserRevisePasswordActivity.this.overridePendingTransition(0, 0);
            startActivity(intent);
            Toast.makeText(getApplicationContext(),"修改成功",Toast.LENGTH_LONG).show();
            finish();
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.menu_submit_item, menu);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every back-key event returns to SetActivity with patientJob and finishes this screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(this, SetActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("patientJob",patientJob);
            intent.putExtras(bundle);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            UserRevisePasswordActivity.this.overridePendingTransition(0, 0);
            startActivity(intent);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home:
                Intent intent = new Intent(this, SetActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("patientJob",patientJob);
                intent.putExtras(bundle);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                UserRevisePasswordActivity.this.overridePendingTransition(0, 0);
                startActivity(intent);
                finish();
                break;

            case R.id.submit:
                // A visible loading view means a request is in flight, so submits are ignored
                // until afterupdate hides it.
                if (findViewById(R.id.ll_load).getVisibility() == View.GONE) {
                    update();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void startloading(){
        findViewById(R.id.ll_load).setVisibility(View.VISIBLE);
    }
    private void stoploading(){
        findViewById(R.id.ll_load).setVisibility(View.GONE);
    }

    /**
     * Holds the activity weakly and drops a reply that arrives after it has been collected.
     */
    static class MyHandler extends Handler {
        private WeakReference<UserRevisePasswordActivity> mActivity;
        MyHandler(UserRevisePasswordActivity activity){
            mActivity = new WeakReference<>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            UserRevisePasswordActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }
            SendMessage message = (SendMessage) msg.obj;
            String jsonString = message.getJsonString();
            super.handleMessage(msg);
            // Only category 1, the password update, is routed to afterupdate; other categories are
            // ignored.
            switch (message.getCategory()){
                case 1:
                    activity.afterupdate(jsonString);
                    break;
            }
        }
    }
}
