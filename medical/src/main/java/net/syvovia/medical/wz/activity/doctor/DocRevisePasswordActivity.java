/*
 * Lets a doctor change the login password for the account held in the Job passed in as the "job"
 * extra. The three password fields are set only through the public getUpdateDate, keyed by flag.
 * The submit menu item validates them and calls HttpJob.updatePwd on a worker thread. The response
 * string comes back to the UI thread through MyHandler as category 1 and is classified in
 * afterupdate. On success the new password is saved locally and SetActivity is reopened with the
 * same Job, the same way back and home leave the screen.
 */
package net.syvovia.medical.wz.activity.doctor;

import android.content.Context;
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
import net.syvovia.medical.wz.common.adapter.JobDocUpdatePwdAdapter;
import net.syvovia.medical.wz.common.overide.PromptDialog;
import net.syvovia.medical.wz.common.util.CommonUtil;
import net.syvovia.medical.wz.common.util.JwtUtil;
import net.syvovia.medical.wz.http.HttpJob;

public class DocRevisePasswordActivity extends AppCompatActivity {

    /**
     * Created on the main thread during construction, so messages sent from the worker thread in
     * update are handled on the UI thread.
     */
    private MyHandler myHandler = new MyHandler(this);
    /**
     * Its id identifies the account in the update request, and it is handed back to SetActivity on
     * every exit path.
     */
    private Job job;
    /**
     * These three fields stay null until getUpdateDate sets them; update refuses to send if any is
     * empty.
     */
    private String oldPwd;
    private String newPwd1;
    private String newPwd2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_user);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("修改密码");
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayOptions(
                    ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_HOME_AS_UP |
                    ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
        }
        job = (Job) getIntent().getSerializableExtra("job");
        hideSystemUI();
        initListView();
    }

    private void hideSystemUI() {
        final View decorView = getWindow().getDecorView();
        // Lays content out behind the status bar with stable insets; no HIDE flags are set, so the
        // bars stay visible.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    private void initListView() {
        RecyclerView recyclerView = findViewById(R.id.rc_register);
        JobDocUpdatePwdAdapter adapter = new JobDocUpdatePwdAdapter(this, R.layout.adapter_register, 0);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        layoutManager.setReverseLayout(false);
        // Tells RecyclerView that adapter content changes don't change its own size, so item
        // updates avoid a full relayout.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    /**
     * Stores one trimmed value per call: flag 0 is the old password, 1 the new one, 2 the
     * confirmation; any other flag is ignored. For example getUpdateDate(1, " abc ") sets newPwd1
     * to "abc". data must be non-null because trim is called on it.
     */
    public void getUpdateDate(int flag, String data) {
        switch (flag) {
            case 0:
                oldPwd = data.trim();
                break;
            case 1:
                newPwd1 = data.trim();
                break;
            case 2:
                newPwd2 = data.trim();
                break;
        }
    }

    private void showDialog(String message) {
        PromptDialog dialog = new PromptDialog(this, R.style.transparentFrameWindowStyle, message);
        // The isFinishing check keeps a dialog from being attached to a window that is going away.
        if (!isFinishing()) {
            dialog.show();
        }
    }

    private void update() {
        // Emptiness is checked before equality, and either failure only shows a dialog without
        // sending anything.
        if (CommonUtil.empty(oldPwd) ||
                CommonUtil.empty(newPwd1) ||
                CommonUtil.empty(newPwd2)) {
            showDialog("值不能为空");
            return;
        }
        if (!newPwd1.equals(newPwd2)) {
            showDialog("两次输入的密码不同");
            return;
        }
        // Showing ll_load marks the screen busy; onOptionsItemSelected ignores submit while it is
        // visible, so repeated taps don't start parallel requests.
        startloading();
        new Thread(new Runnable() {
            @Override
            public void run() {
                SendMessage message = new SendMessage();
                // Runs on the worker thread because the call performs the network request; its raw
                // string result is routed back as category 1.
                String json = HttpJob.updatePwd(job.getId(), oldPwd, newPwd1);
                message.setJsonString(json);
                message.setCategory(1);
                Message msg = new Message();
                msg.obj = message;
                myHandler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Decides by the raw response. Empty means no answer and points to the network. Exactly
     * "WRONG_TOKEN" logs out and asks for a new login. Any text containing "ERROR" is a failure,
     * and anything else counts as success; for example "ERROR_PWD" shows the failure dialog.
     */
    private void afterupdate(String message) {
        if (CommonUtil.empty(message)) {
            stoploading();
            showDialog("请检查网络情况");
        } else if (message.equals("WRONG_TOKEN")) {
            stoploading();
            JwtUtil.logout(getApplicationContext());
            showDialog("请重新登录");
        } else {
            if (message.contains("ERROR")) {
                stoploading();
                findViewById(R.id.ll_load).setVisibility(View.GONE);
                showDialog("修改失败");
            } else {
                // Keeps the locally stored password under "password" in "NamePwd" in step with the
                // server; apply writes it asynchronously.
                SharedPreferences sharedPreferences = this.getSharedPreferences("NamePwd", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("password", newPwd1);
                editor.apply();
                // Stops before navigating if the activity is already closing, for example when the
                // user left while the request was running.
                if (isFinishing()) {
                    return;
                }
                Intent intent = new Intent(this, SetActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("job", job);
                intent.putExtras(bundle);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                // Together with FLAG_ACTIVITY_NO_ANIMATION, this suppresses the transition
                // animation.
                overridePendingTransition(0, 0);
                startActivity(intent);
                Toast.makeText(getApplicationContext(), "修改成功", Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_submit_item, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back rebuilds SetActivity with the Job instead of relying on the back stack, then closes
        // this screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(this, SetActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("job", job);
            intent.putExtras(bundle);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            overridePendingTransition(0, 0);
            startActivity(intent);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.submit:
                // ll_load visibility doubles as the busy flag: submit does nothing while a request
                // is pending.
                if (findViewById(R.id.ll_load).getVisibility() == View.GONE)
                    update();
                break;
            case android.R.id.home:
                Intent intent = new Intent(this, SetActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("job", job);
                intent.putExtras(bundle);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                overridePendingTransition(0, 0);
                startActivity(intent);
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void startloading() {
        findViewById(R.id.ll_load).setVisibility(View.VISIBLE);
    }

    private void stoploading() {
        findViewById(R.id.ll_load).setVisibility(View.GONE);
    }

    //handler
    static class MyHandler extends Handler {

        private WeakReference<DocRevisePasswordActivity> mActivity;

        MyHandler(DocRevisePasswordActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            // The weak reference lets the activity be collected while a request is in flight; a
            // response arriving after that is dropped.
            DocRevisePasswordActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }
            SendMessage sendMessage = (SendMessage) message.obj;
            String jsonString = sendMessage.getJsonString();
            super.handleMessage(message);
            // Only category 1, the password update result, is acted on.
            switch (sendMessage.getCategory()) {
                case 1:
                    theActivity.afterupdate(jsonString);
                    break;
            }
        }
    }
}
