/*
 * Lets a patient change their phone number in two steps. getCode validates the number, starts a
 * 60-second countdown on the get-code text and requests an SMS code on a worker thread. The submit
 * menu item runs update, which validates phone and code and sends the change request on another
 * worker thread. Each thread wraps its reply in a SendMessage tagged category 1 (code) or 2
 * (change) and posts it to MyHandler, which calls afterGetCode or afterupdate on the main thread.
 * The ll_load overlay is shown before each request and hidden when its reply is handled, and while
 * it is visible further submits are ignored.
 */
package net.syvovia.medical.wz.activity.user;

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

/**
 * desc 修改患者手机号码界面
 */
public class UserRevisePhoneActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Patient read from the "patientJob" extra. Its id goes into both requests, and it is handed
     * back unchanged to SetActivity when the user leaves without a successful change.
     */
    private Job patientJob;

    /**
     * The handler is created on the main thread with the activity, so replies posted from worker
     * threads are handled there. It keeps only a weak reference to the activity.
     */
    MyHandler myHandler = new MyHandler(this);
    /**
     * The most recent countdown, kept so that onDestroy can cancel it.
     */
    private TimeCount timeCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout supplies til_phone, til_code, tv_get_code and ll_load, which the methods
        // below look up by id.
        setContentView(R.layout.activity_register_quickly);
        // 初始化标题栏
        Toolbar toolbar =  findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("修改手机号码");
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP
                    | ActionBar.DISPLAY_USE_LOGO);   // DISPLAY_SHOW_CUSTOM 允许展示自定义View内容
        }
        patientJob = (Job) getIntent().getSerializableExtra("patientJob");
        //布局延伸到状态栏
        hideSystemUI();
    }
    /**
     * 布局延伸到状态栏下方
     */
    private void hideSystemUI() {
        View decorView = this.getWindow().getDecorView();
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }
    @Override
    protected void onDestroy() {
        // Dropping queued messages and clearing the weak reference means a reply from a thread
        // that is still running is ignored: handleMessage then finds no activity and returns.
        if (myHandler!=null){
            myHandler.removeCallbacksAndMessages(null);
            myHandler.removeCallbacks(null);
            myHandler.mActivity.clear();
        }
        if (timeCount != null) {
            // Cancelling stops onTick and onFinish from writing to the TextView after the screen
            // is gone.
            timeCount.cancel();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_submit_item, menu);
        // Returning true shows the inflated menu, which holds the submit item handled in
        // onOptionsItemSelected.
        return true;
    }


    /**
     * Checks run in order: a missing edit text, then an empty phone or code, then the phone
     * format. A request is sent only if all three pass. Both values are trimmed first, so input
     * made only of spaces counts as empty.
     */
    public void update() {
        TextInputLayout til_phone = (TextInputLayout) findViewById(R.id.til_phone);
        TextInputLayout til_code = (TextInputLayout) findViewById(R.id.til_code);
        String phone;
        String code;
        if (til_phone.getEditText() == null || til_code.getEditText() == null)
            Toast.makeText(getApplicationContext(), "页面错误，请联系工程师", Toast.LENGTH_LONG).show();
        else {
            phone = til_phone.getEditText().getText().toString().trim();
            code = til_code.getEditText().getText().toString().trim();
            if (CommonUtil.empty(phone) || CommonUtil.empty(code)) {
                Toast.makeText(getApplicationContext(), "所有值不能为空", Toast.LENGTH_LONG).show();
            } else if (!InputValidator.isPhone(phone)) {
                Toast.makeText(getApplicationContext(), "请输入正确的手机号", Toast.LENGTH_LONG).show();
            }
            //提交修改请求
            else {
                // The overlay is made visible before the thread starts, so a second tap on submit
                // is ignored until afterupdate hides it.
                startloading();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        SendMessage sm = new SendMessage();
                        // The network call runs off the main thread. Its raw string result, which
                        // may be empty, is passed on as it is.
                        String jsonString = HttpJob.updatePhone(patientJob.getId(), phone, code);
                        // Category 2 routes this reply to afterupdate in MyHandler.
                        sm.setCategory(2);
                        sm.setJsonString(jsonString);
                        Message message = new Message();
                        message.obj = sm;
                        myHandler.sendMessage(message);
                    }
                }).start();
            }
        }
    }

    /**
     * Same validation as update, but only for the phone. When it passes, the countdown starts at
     * once, whatever the SMS request later returns.
     */
    public void getCode(){
        TextInputLayout til_phone = (TextInputLayout) findViewById(R.id.til_phone);
        String phone;
        if (til_phone.getEditText()==null)
            Toast.makeText(getApplicationContext(), "页面错误，请联系工程师", Toast.LENGTH_LONG).show();
        else {
            phone = til_phone.getEditText().getText().toString().trim();
            //若手机号为空或不符合格式则提示重新输入
            if (CommonUtil.empty(phone)){
                Toast.makeText(getApplicationContext(), "手机号码不能为空", Toast.LENGTH_LONG).show();
            }else if (!InputValidator.isPhone(phone)) {
                Toast.makeText(getApplicationContext(), "请输入正确的手机号", Toast.LENGTH_LONG).show();
            } else {
                startloading();
                //开始计时器并获取验证码
                TextView tv_get_code = (TextView) findViewById(R.id.tv_get_code);
                // 60000 ms total with 1000 ms ticks. onTick shows whole seconds and keeps the text
                // disabled, and onFinish restores "获取验证码" and enables it.
                timeCount = new TimeCount(60000, 1000, tv_get_code);
                timeCount.start();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        SendMessage sm = new SendMessage();
                        String jsonString = HttpJob.updatePhoneSendSms(patientJob.getId(), phone);
                        // Category 1 routes this reply to afterGetCode.
                        sm.setCategory(1);
                        sm.setJsonString(jsonString);
                        Message message = new Message();
                        message.obj = sm;
                        myHandler.sendMessage(message);
                    }
                }).start();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only the get-code text is handled here. Submitting goes through the options menu.
        switch (v.getId()) {
            case R.id.tv_get_code:
                getCode();
                break;

        }
    }

    /**
     * The exact replies "ERROR" and "ERROR_CODE" are tested before the broader contains("ERROR").
     * Otherwise a wrong-code reply would show the generic failure. Any other non-empty reply is
     * treated as Job JSON.
     */
    private void afterupdate(String jsonString) {
        stoploading();
        if (CommonUtil.empty(jsonString)){
            showDialog("请检查网络请情况");
        } else if (jsonString.equals("ERROR")) {
            showDialog("注册失败");
        }else if (jsonString.equals("ERROR_CODE")) {
            showDialog("验证码错误请重新获取");
        } else if (jsonString.contains("ERROR")) {
            showDialog("注册失败");
        } else {
            alertAfterupdateSuccess(jsonString);
        }
    }
    /**
     * The countdown started in getCode keeps running whether the SMS request fails or succeeds.
     */
    private void afterGetCode(String jsonString) {
        stoploading();
        if (CommonUtil.empty(jsonString)){
            showDialog("请检查网络请情况");
        } else if (jsonString.contains("ERROR")) {
            showDialog("获取验证码失败");
        } else {
            Toast.makeText(getApplicationContext(), "短信发送成功，5分钟内有效", Toast.LENGTH_LONG).show();
        }
    }
    /**
     * 弹出Dialog提示
     */
    private void showDialog(String message) {
        final PromptDialog promptDialog = new PromptDialog(this, R.style.transparentFrameWindowStyle, message);
        // A dialog is shown only while the activity is not finishing, because a dialog attached to
        // a closing window can fail to show.
        if (!this.isFinishing())
            promptDialog.show();
    }

    /**
     * A reply that parses to a null Job, or to a Job with id -1 or 0, counts as a failure. On
     * success the newly parsed Job, not the one this screen received, is passed to SetActivity.
     */
    private void alertAfterupdateSuccess(String patientString1) {
        if (CommonUtil.empty(patientString1) || patientString1.contains("ERROR")) {
            showDialog("修改失败");
        } else {
            Job job ;
            job = JsonStringUtil.jobFromJsonString(patientString1);
            if (job == null || job.getId() == -1 || job.getId() == 0) {
                showDialog("修改失败");
            }
            else {
                Toast.makeText(getApplicationContext(), "修改成功", Toast.LENGTH_LONG).show();
                Intent intent = new Intent();
                intent.setClass(UserRevisePhoneActivity.this, SetActivity.class);
                // The no-animation flag and overridePendingTransition(0, 0) together suppress both
                // the enter and the exit transition.
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                Bundle bundle = new Bundle();
                bundle.putSerializable("patientJob", job);
                intent.putExtras(bundle);
                startActivity(intent);
                overridePendingTransition(0, 0);
                finish();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            //修改提交
            case R.id.submit:
                // ll_load is GONE only when no request is in flight, so this gates resubmission.
                if (findViewById(R.id.ll_load).getVisibility() == View.GONE)
                    update();

                break;

            //点击左侧返回按钮
            case android.R.id.home:
                // Up navigation starts SetActivity explicitly with the original patient and closes
                // this screen.
                Intent intent = new Intent();
                intent.setClass(UserRevisePhoneActivity.this, SetActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                Bundle bundle = new Bundle();
                bundle.putSerializable("patientJob", patientJob);
                intent.putExtras(bundle);
                startActivity(intent);
                overridePendingTransition(0, 0);
                finish();
                break;
        }
        // Every menu item is reported as handled.
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 点击手机返回按钮
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            // A repeat count of 0 means a held back key triggers this only once. Returning true
            // stops the default back handling from also running.
            Intent intent = new Intent();
            intent.setClass(UserRevisePhoneActivity.this, SetActivity.class);
            //跳转时不使用动画
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            Bundle bundle = new Bundle();
            bundle.putSerializable("patientJob", patientJob);
            intent.putExtras(bundle);
            startActivity(intent);
            //覆盖跳转动画
            overridePendingTransition(0, 0);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 显示加载页
     */
    private void startloading() {
        findViewById(R.id.ll_load).setVisibility(View.VISIBLE);
    }
    private void stoploading() {
        findViewById(R.id.ll_load).setVisibility(View.GONE);
    }

    /**
     * A static nested class, so it holds the TextView it updates but no implicit reference to the
     * activity.
     */
    public static class TimeCount extends CountDownTimer {
        private TextView code;

        TimeCount(long millisInFuture, long countDownInterval,TextView code) {
            super(millisInFuture, countDownInterval);//参数依次为总时长,和计时的时间间隔
            this.code = code;
        }

        @Override
        public void onFinish() {//计时完毕时触发
            code.setText("获取验证码");
            code.setEnabled(true);
        }

        @Override
        public void onTick(long millisUntilFinished){//计时过程显示
            // Integer division truncates. For example, 45300 ms left shows "45s".
            String text=millisUntilFinished / 1000 + "s";
            code.setText(text);
            code.setEnabled(false);
        }
    }

    static class MyHandler extends Handler {
        private final WeakReference<UserRevisePhoneActivity> mActivity;

        MyHandler(UserRevisePhoneActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Null once the activity is collected or onDestroy has cleared the reference, and the
            // reply is then dropped.
            UserRevisePhoneActivity activity = mActivity.get();
            if (activity == null)
                return;
            SendMessage sm = (SendMessage) msg.obj;
            String jsonString = sm.getJsonString();
            // Categories other than 1 and 2 are ignored.
            switch (sm.getCategory()) {
                case 1:
                    //获取验证码结果
                    activity.afterGetCode(jsonString);
                    break;
                case 2:
                    //提交修改信息
                    activity.afterupdate(jsonString);
                    break;
            }
        }
    }
}
