/*
 * Lets a doctor replace the phone number on their Job using an SMS code. getCode, reached from
 * onClick for tv_get_code, validates the number, starts a 60-second countdown on that view and
 * asks HttpJob to send an SMS. update validates the phone and code and calls HttpJob.updatePhone.
 * Both calls run on worker threads, and their results return through MyHandler: category 1 goes to
 * afterGetCode and 2 to afterupdate. On success SetActivity is reopened with the Job decoded from
 * the server reply. ll_load serves as the busy indicator and submission guard, and onDestroy
 * clears pending messages and the timer.
 */
package net.syvovia.medical.wz.activity.doctor;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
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
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import net.syvovia.medical.wz.activity.R;
import net.syvovia.medical.wz.activity.SetActivity;
import net.syvovia.medical.wz.bean.Job;
import net.syvovia.medical.wz.bean.other.SendMessage;
import net.syvovia.medical.wz.common.overide.PromptDialog;
import net.syvovia.medical.wz.common.util.CommonUtil;
import net.syvovia.medical.wz.common.util.InputValidator;
import net.syvovia.medical.wz.common.util.JsonStringUtil;
import net.syvovia.medical.wz.http.HttpJob;

public class DocRevisePhoneActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Created on the main thread, so results posted from worker threads are delivered on the UI
     * thread.
     */
    MyHandler myHandler = new MyHandler(this);
    private Job job;
    /**
     * The current resend countdown; it is replaced on each getCode and cancelled in onDestroy.
     */
    private TimeCount time;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_quickly);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("修改手机号码");
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayOptions(
                    ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_HOME_AS_UP |
                            ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
        }
        job = (Job) getIntent().getSerializableExtra("job");
        hideSystemUI();
    }

    private void hideSystemUI() {
        final View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    @Override
    protected void onDestroy() {
        if (myHandler != null) {
            // Drops queued responses so none reach afterupdate or afterGetCode after the activity
            // is destroyed.
            myHandler.removeCallbacksAndMessages(null);
            myHandler.removeCallbacks(null);
        }
        if (time != null) {
            // Stops the countdown so it no longer writes to the destroyed screen's TextView.
            time.cancel();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_submit_item, menu);
        return true;
    }

    public void update() {
        TextInputLayout tilEdtPhone = findViewById(R.id.til_phone);
        TextInputLayout tilEdtCode = findViewById(R.id.til_code);
        EditText edtPhone;
        EditText edtCode;

        // Both TextInputLayouts must wrap an EditText; if either does not, the page is treated as
        // broken and only a toast is shown.
        if (tilEdtPhone.getEditText() != null &&
                tilEdtCode.getEditText() != null) {
            edtPhone = tilEdtPhone.getEditText();
            edtCode = tilEdtCode.getEditText();
            final String phone = edtPhone.getText().toString().trim();
            final String code = edtCode.getText().toString().trim();

            // Fields are checked for emptiness first, then the phone format with
            // InputValidator.isPhone; the code itself is checked only by the server.
            if (CommonUtil.empty(phone) || CommonUtil.empty(code)) {
                Toast.makeText(getApplicationContext(), "所有值不能为空", Toast.LENGTH_LONG).show();
                return;
            }
            if (!InputValidator.isPhone(phone)) {
                Toast.makeText(getApplicationContext(), "请输入正确的手机号", Toast.LENGTH_LONG).show();
                return;
            }
            // Marks the screen busy; afterupdate hides ll_load first, whatever the outcome.
            startloading();
            new Thread() {
                public void run() {
                    SendMessage message = new SendMessage();
                    // Category 2 routes this result to afterupdate.
                    String string = HttpJob.updatePhone(job.getId(), phone, code);
                    message.setCategory(2);
                    message.setJsonString(string);
                    Message msg = new Message();
                    msg.obj = message;
                    myHandler.sendMessage(msg);
                }
            }.start();
        } else {
            Toast.makeText(getApplicationContext(), "页面错误，请联系工程师", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Validates the phone the same way update does. It then shows the busy view and starts the
     * countdown, which disables tv_get_code on its ticks, before the SMS request goes out as
     * category 1.
     */
    public void getCode() {
        TextInputLayout tilEdtPhone = findViewById(R.id.til_phone);
        EditText edtPhone;
        if (tilEdtPhone.getEditText() != null) {
            edtPhone = tilEdtPhone.getEditText();
        } else {
            Toast.makeText(getApplicationContext(), "页面错误，请联系工程师", Toast.LENGTH_LONG).show();
            return;
        }
        final String phone = edtPhone.getText().toString().trim();
        if (CommonUtil.empty(phone)) {
            Toast.makeText(getApplicationContext(), "手机号码不能为空", Toast.LENGTH_LONG).show();
            return;
        }
        if (!InputValidator.isPhone(phone)) {
            Toast.makeText(getApplicationContext(), "请输入正确的手机号", Toast.LENGTH_LONG).show();
            return;
        }
        startloading();
        TextView tv = findViewById(R.id.tv_get_code);
        // Cancels any running countdown first so two timers never write to the same TextView.
        if (time != null) {
            time.cancel();
        }
        // 60000 ms in total, ticking every 1000 ms; the label counts down in seconds until
        // onFinish restores it.
        time = new TimeCount(60000, 1000, tv);
        time.start();
        new Thread() {
            public void run() {
                SendMessage message = new SendMessage();
                String string = HttpJob.updatePhoneSendSms(job.getId(), phone);
                message.setCategory(1);
                message.setJsonString(string);
                Message msg = new Message();
                msg.obj = message;
                myHandler.sendMessage(msg);
            }
        }.start();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_get_code) {
            getCode();
        }
    }

    /**
     * Response order matters. Empty means a network problem. Exactly "ERROR" is a failure, and
     * exactly "ERROR_CODE" means a wrong code. Because "ERROR_CODE" also contains "ERROR", it must
     * be tested before the general contains check. Anything left goes to alertAfterupdateSuccess.
     */
    private void afterupdate(String message) {
        stoploading();
        if (CommonUtil.empty(message)) {
            showDialog("请检查网络请情况");
        } else {
            if (message.equals("ERROR")) {
                showDialog("注册失败");
                return;
            }
            if (message.equals("ERROR_CODE")) {
                showDialog("验证码错误请重新获取");
                return;
            }
            if (message.contains("ERROR")) {
                showDialog("注册失败");
                return;
            }
            alertAfterupdateSuccess(message);
        }
    }

    /**
     * Only reports the outcome; the countdown started in getCode keeps running even when sending
     * fails.
     */
    private void afterGetCode(String message) {
        stoploading();
        if (CommonUtil.empty(message)) {
            showDialog("请检查网络请情况");
            return;
        } else if (message.contains("ERROR")) {
            showDialog("获取验证码失败");
            return;
        }
        Toast.makeText(getApplicationContext(), "短信发送成功，5分钟内有效", Toast.LENGTH_LONG).show();
    }

    private void showDialog(String message) {
        PromptDialog dialog = new PromptDialog(this, R.style.transparentFrameWindowStyle, message);
        if (!isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Checks the result again, then decodes a Job from it. A null Job or an id of -1 or 0 means no
     * usable Job came back; for example a decoded id of 0 shows the failure dialog.
     */
    private void alertAfterupdateSuccess(String result) {
        if (CommonUtil.empty(result) ||
                result.contains("ERROR")) {
            showDialog("修改失败");
            return;
        }
        // This local shadows the field, so SetActivity receives the Job decoded from the server
        // reply, not the one received at launch.
        Job job = JsonStringUtil.jobFromJsonString(result);
        if (job == null ||
                job.getId() == -1 ||
                job.getId() == 0) {
            showDialog("修改失败");
            return;
        }
        Toast.makeText(getApplicationContext(), "修改成功", Toast.LENGTH_LONG).show();
        Intent intent = new Intent();
        intent.setClass(DocRevisePhoneActivity.this, SetActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        Bundle bundle = new Bundle();
        bundle.putSerializable("job", job);
        intent.putExtras(bundle);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.submit:
                // The ll_load visibility check ignores submit while a request is pending.
                if (findViewById(R.id.ll_load).getVisibility() == View.GONE)
                    update();
                break;
            case android.R.id.home:
                Intent intent = new Intent();
                intent.setClass(this, SetActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                Bundle bundle = new Bundle();
                bundle.putSerializable("job", job);
                intent.putExtras(bundle);
                startActivity(intent);
                overridePendingTransition(0, 0);
                finish();
                break;
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Acts only on the first back event (repeat count 0) and returns true, so the default back
        // handling does not also run.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            Intent intent = new Intent();
            intent.setClass(this, SetActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            Bundle bundle = new Bundle();
            bundle.putSerializable("job", job);
            intent.putExtras(bundle);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void startloading() {
        findViewById(R.id.ll_load).setVisibility(View.VISIBLE);
    }

    private void stoploading() {
        findViewById(R.id.ll_load).setVisibility(View.GONE);
    }

    static class MyHandler extends Handler {

        private final WeakReference<DocRevisePhoneActivity> mActivity;

        MyHandler(DocRevisePhoneActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            // The weak reference lets the activity be collected during a request; late results are
            // then discarded.
            DocRevisePhoneActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }
            SendMessage sendMessage = (SendMessage) message.obj;
            String jsonString = sendMessage.getJsonString();
            switch (sendMessage.getCategory()) {
                case 1:
                    theActivity.afterGetCode(jsonString);
                    break;
                case 2:
                    theActivity.afterupdate(jsonString);
                    break;
            }
        }
    }

    /**
     * While counting, it shows the seconds left and keeps the view disabled so no new code can be
     * requested; onFinish restores the label and enables the view.
     */
    public static class TimeCount extends CountDownTimer {

        private TextView code;

        TimeCount(long millisInFuture, long countDownInterval, TextView code) {
            super(millisInFuture, countDownInterval);
            this.code = code;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates, so 59999 ms left shows "59s".
            String time = millisUntilFinished / 1000 + "s";
            code.setText(time);
            code.setEnabled(false);
        }

        @Override
        public void onFinish() {
            code.setText("获取验证码");
            code.setEnabled(true);
        }
    }
}
