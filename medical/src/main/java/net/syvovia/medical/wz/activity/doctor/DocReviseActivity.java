/*
 * Edits one field of a Job (title, good-at text or identity number), chosen by the "title" extra,
 * and saves it to the server. onCreate sets the action bar title and initial prefills the input
 * from the job. The submit menu item calls update, which validates the trimmed input for that
 * field and then calls the matching HttpJob method on a worker thread. The reply is posted to
 * MyHandler, which checks connectivity, the token and error markers, stores the parsed Job in the
 * job field and lets afterUpdate return to SetActivity with it. The canClick flag and the ll_load
 * overlay are held across that whole round trip.
 */
package net.syvovia.medical.wz.activity.doctor;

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

public class DocReviseActivity extends AppCompatActivity {

    /**
     * Job being edited. It is replaced by the parsed server reply after a successful update, so
     * SetActivity receives the new values.
     */
    private Job job;
    /**
     * Field key from the intent: title, username, goodAt or identity as handled below. It is
     * switched on directly, and a switch on a null String throws NullPointerException, so the
     * extra must be present.
     */
    private String title;
    /**
     * Blocks repeat submits while one is being validated or in flight. It is set back to true on
     * every validation failure and when the reply arrives.
     */
    private Boolean canClick = true;

    //----------------------------------------------------------------------------------------------
    private MyHandler myHandler;

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doc_revise_title);

        Intent intent = getIntent();
        job = (Job) intent.getSerializableExtra("job");
        title = (String) intent.getSerializableExtra("title");

        // Created in onCreate, before any request can start. onDestroy clears its queue.
        myHandler = new MyHandler(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // username only sets the action bar title here. initial and update have no branch for
            // it, so its input stays empty, and submitting just releases canClick and hides the
            // overlay.
            switch (title) {
                case "title":
                    actionBar.setTitle("修改职称");
                    break;
                case "username":
                    actionBar.setTitle("修改用户名");
                    break;
                case "goodAt":
                    actionBar.setTitle("修改擅长");
                    break;
                case "identity":
                    actionBar.setTitle("修改身份证");
                    break;
            }

            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_HOME_AS_UP
                    | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
        }

        hideSystemUI();
        initial();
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
    @Override
    protected void onDestroy() {
        // Passing null to removeCallbacksAndMessages matches every token, so all messages and
        // callbacks already queued on this handler are removed.
        if (this.myHandler != null) {
            myHandler.removeCallbacksAndMessages(null);
            myHandler.removeCallbacks(null);
        }
        super.onDestroy();
    }

    //----------------------------------------------------------------------------------------------
    private void initial() {
        // The input is prefilled only when the Job has that field. The hint is set either way.
        TextInputLayout inputLayout = (TextInputLayout) findViewById(R.id.adtvInformation);

        if (inputLayout.getEditText() != null) {
            switch (title) {
                case "title":
                    if (job != null && job.hasTitle()) {
                        inputLayout.getEditText().setText(job.getTitle());
                    }
                    inputLayout.setHint("职称");
                    break;
                case "goodAt":
                    if (job != null && job.hasGoodAt()) {
                        inputLayout.getEditText().setText(job.getGoodAt());
                    }
                    inputLayout.setHint("擅长");
                    break;
                case "identity":
                    if (job != null && job.hasIdentity()) {
                        inputLayout.getEditText().setText(job.getIdentity());
                    }
                    inputLayout.setHint("身份证");
                    break;
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.actionbar_item, menu);
        // Returning true shows the inflated items; the submit id handled in onOptionsItemSelected
        // is checked against this menu.
        return true;
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();

        if (i == android.R.id.home) {
            Intent intent =new Intent();
            intent.setClass(this,SetActivity.class);
            Bundle b=new Bundle();
            b.putSerializable("job",job);
            intent.putExtras(b);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            overridePendingTransition(0,0);
            finish();

        } else if (i == R.id.submit) {
            // canClick is cleared before update, so a second tap while validation or the request
            // runs is ignored. update or MyHandler sets it back.
            if (canClick) {
                canClick = false;
                update();
            }
        }

        // Returns true for every item, so super's item handling never runs.
        return true;
    }

    //----------------------------------------------------------------------------------------------
    private void showDialog(String s) {
        PromptDialog promptDialog = new PromptDialog(this, R.style.transparentFrameWindowStyle, s);
        if (!isFinishing()) {
            promptDialog.show();
        }
    }

    //----------------------------------------------------------------------------------------------
    private void update() {
        // The overlay is shown first. Every early exit below both hides it and sets canClick back,
        // so the submit item is not left locked.
        startloading();
        TextInputLayout inputLayout = (TextInputLayout) findViewById(R.id.adtvInformation);
        if (inputLayout.getEditText() != null) {
            // Input is trimmed first, so whitespace alone counts as empty. Limits apply to the
            // trimmed length: a 16-character title is rejected and a 15-character one passes.
            final String inputInformation = inputLayout.getEditText().getText().toString().trim();

            if (inputInformation.length() == 0) {
                showDialog("输入不能为空！");
                canClick = true;
                stoploading();
                return;
            }

            switch (title) {
                case "title":
                    if (inputInformation.length() > 15) {
                        showDialog("字数太多");
                        canClick = true;
                        stoploading();
                        return;
                    }

                    // Each field posts a category 1 SendMessage carrying the HttpJob reply. The
                    // cases differ only in their validation and in which update call they make.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            SendMessage sendMessage = new SendMessage();
                            sendMessage.setCategory(1);
                            sendMessage.setJsonString(HttpJob.updateTitle(job.getId(), inputInformation));

                            Message msg = new Message();
                            msg.obj = sendMessage;
                            myHandler.sendMessage(msg);
                        }
                    }).start();
                    break;

                case "goodAt":
                    // goodAt allows up to 300 characters, far more than the 15 allowed for title.
                    if (inputInformation.length() > 300) {
                        showDialog("字数太多");
                        canClick = true;
                        stoploading();
                        return;
                    }

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            SendMessage sendMessage = new SendMessage();
                            sendMessage.setCategory(1);
                            sendMessage.setJsonString(HttpJob.updateGoodAt(job.getId(), inputInformation));

                            Message msg = new Message();
                            msg.obj = sendMessage;
                            myHandler.sendMessage(msg);
                        }
                    }).start();
                    break;

                case "identity":
                    // Identity numbers must pass InputValidator.isIdCard; no separate length limit
                    // applies.
                    if (!InputValidator.isIdCard(inputInformation)) {
                        showDialog("身份证号码错误");
                        canClick = true;
                        stoploading();
                        return;
                    }

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            SendMessage sendMessage = new SendMessage();
                            sendMessage.setCategory(1);
                            sendMessage.setJsonString(HttpJob.updateIdentity(job.getId(), inputInformation));

                            Message msg = new Message();
                            msg.obj = sendMessage;
                            myHandler.sendMessage(msg);
                        }
                    }).start();
                    break;

                // Any other key sends nothing and only releases the lock and the overlay.
                default:
                    canClick = true;
                    stoploading();
                    break;
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    private void afterUpdate(String jsonString) {
        // On success, shows a toast and returns to SetActivity with job, which MyHandler has
        // already replaced with the parsed reply. An empty or ERROR reply only shows a failure
        // toast and stays on this screen.
        if (CommonUtil.empty(jsonString) || jsonString.contains("ERROR")) {
            Toast.makeText(this, "修改失败", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, "修改成功", Toast.LENGTH_LONG).show();

            Intent intent =new Intent();
            intent.setClass(this,SetActivity.class);
            Bundle b=new Bundle();
            b.putSerializable("job",job);
            intent.putExtras(b);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            overridePendingTransition(0,0);
            finish();
        }
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event navigates; held-key repeats, with a repeat count above zero,
        // go to super. Returning true consumes the press, so the default finish does not also run.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            Intent intent =new Intent();
            intent.setClass(this,SetActivity.class);
            Bundle b=new Bundle();
            b.putSerializable("job",job);
            intent.putExtras(b);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            overridePendingTransition(0,0);
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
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
         * Weak, so a queued reply does not keep a finished activity alive; a cleared reference
         * makes handleMessage return at once.
         */
        private WeakReference<DocReviseActivity> mActivity;

        MyHandler(DocReviseActivity activity) {
            this.mActivity = new WeakReference<DocReviseActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            DocReviseActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }
            // The lock is released before any check, so every reply, success or failure,
            // re-enables submit.
            activity.canClick = true;
            SendMessage sendMessage = (SendMessage) msg.obj;
            String jsonString = sendMessage.getJsonString();

            // Checks run in this order: current connectivity, empty reply, WRONG_TOKEN, then ERROR
            // in any letter case. Each one shows its dialog, hides the overlay and stops.
            // WRONG_TOKEN also logs out first and asks the user to sign in again.
            if (!Common.isHavaAvailableNetWork(activity.getApplicationContext())) {
                activity.showDialog("请检查网络链接情况");
                activity.stoploading();
                return;
            }

            if (CommonUtil.empty(jsonString)){
                activity.showDialog("请检查网络链接情况");
                activity.stoploading();
                return;
            }

            if (jsonString.equals("WRONG_TOKEN")) {
                JwtUtil.logout(activity.getApplicationContext());
                activity.showDialog("请重新登录");
                activity.stoploading();
                return;
            }

            if(jsonString.toUpperCase().contains("ERROR")){
                activity.stoploading();
                activity.showDialog("修改失败");
                return;
            }

            switch (sendMessage.getCategory()) {
                case 1:
                    // A null parse is reported as a network problem. A Job with id 0 or -1 counts
                    // as a failed update: a reply parsing to id -1 shows 修改失败！ and keeps the old
                    // job.
                    Job job = JsonStringUtil.jobFromJsonString(jsonString);
                    if (job == null) {
                        activity.showDialog("请检查网络链接情况！");
                        activity.stoploading();
                        break;
                    }

                    if (job.getId() == 0 || job.getId() == -1) {
                        activity.showDialog("修改失败！");
                        activity.stoploading();
                        break;
                    }

                    // Stored before afterUpdate, so the job passed back to SetActivity is the
                    // server's version.
                    activity.job = job;
                    activity.afterUpdate(jsonString);
                    break;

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
