/*
 * Runs a two-step password reset. The user enters a phone number and taps tv_get_code, which runs
 * getCode to request an SMS code. The user then submits the phone and code from the toolbar, which
 * runs register. Each request runs HttpJob on a new thread, wraps the reply in a SendMessage
 * (category 1 for the code, 2 for the submit) and posts it to MyHandler, which calls afterGetCode
 * or afterRegister on the main thread. The ll_load view serves as a busy flag: it is shown when a
 * request starts and hidden when the reply is handled, and submit is ignored while it is visible.
 * A successful reset shows a dialog; confirming it saves the credentials to the NamePwd
 * preferences and opens LoginActivity.
 */
package net.syvovia.medical.wz.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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

import net.syvovia.medical.wz.bean.other.SendMessage;
import net.syvovia.medical.wz.common.util.CommonUtil;
import net.syvovia.medical.wz.common.util.InputValidator;
import net.syvovia.medical.wz.http.HttpJob;

/**
 * Uses the same activity_register_quickly layout as the quick registration screen; the action bar
 * title set in onCreate is the visible difference.
 */
public class RegisterFindPwdActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Built during activity construction, so it is bound to the main thread's looper; worker
     * threads post to it and handleMessage runs on the UI thread.
     */
    MyHandler myHandler = new MyHandler(this);
    /**
     * Holds the countdown most recently started by getCode, so onDestroy can cancel it.
     */
    private TimeCount timeCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register_quickly);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("\u91cd\u7f6e\u5bc6\u7801");
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayOptions(
                    ActionBar.DISPLAY_HOME_AS_UP
                            | ActionBar.DISPLAY_USE_LOGO
                            | ActionBar.DISPLAY_SHOW_TITLE
                            | ActionBar.DISPLAY_SHOW_CUSTOM);
        }
        hideSystemUI();
    }

    /**
     * Only lets the content lay out under the system bars at a stable size; no HIDE flag is set,
     * so the bars stay visible.
     */
    private void hideSystemUI() {
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        // Set the content to appear under the system bars so that the
                        // content doesn't resize when the system bars hide and show.
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }


    @Override
    protected void onDestroy() {
        // Cancelling stops later onTick and onFinish calls from writing to tv_get_code after the
        // activity is destroyed.
        if (timeCount != null) {
            timeCount.cancel();
        }
        // Pending replies are dropped here. A worker thread still running can still post
        // afterwards, and handleMessage's null and isFinishing check covers that case.
        if (null != myHandler) {
            myHandler.removeCallbacksAndMessages(null);
            myHandler.removeCallbacks(null);
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // menu_submit_item supplies the submit item handled in onOptionsItemSelected; returning
        // true makes the menu show.
        getMenuInflater().inflate(R.menu.menu_submit_item, menu);

        return true;
    }

    /**
     * Checks the input in order: a missing EditText, an empty phone or code after trimming, then a
     * phone rejected by InputValidator.isPhone. Each failure shows a toast and returns before
     * ll_load is shown, so no request starts.
     */
    public void register() {
        TextInputLayout tilPhone = (TextInputLayout) findViewById(R.id.til_phone);
        TextInputLayout tilCode = (TextInputLayout) findViewById(R.id.til_code);
        if (tilPhone.getEditText() == null || tilCode.getEditText() == null) {
            Toast.makeText(getApplicationContext(), "\u9875\u9762\u9519\u8bef\uff0c\u8bf7\u8054\u7cfb\u5de5\u7a0b\u5e08", Toast.LENGTH_LONG).show();
            return;
        }
        // Trimmed, so a field holding only spaces counts as empty in the check below.
        String phone = tilPhone.getEditText().getText().toString().trim();
        String code = tilCode.getEditText().getText().toString().trim();

        if (CommonUtil.empty(phone) || CommonUtil.empty(code)) {
            Toast.makeText(getApplicationContext(), "\u6240\u6709\u503c\u4e0d\u80fd\u4e3a\u7a7a", Toast.LENGTH_LONG).show();
            return;
        }

        if (!InputValidator.isPhone(phone)) {
            Toast.makeText(getApplicationContext(), "\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u624b\u673a\u53f7", Toast.LENGTH_LONG).show();
            return;
        }

        // Shown before the thread starts and hidden again by afterRegister; while it is visible,
        // onOptionsItemSelected will not call register a second time.
        findViewById(R.id.ll_load).setVisibility(View.VISIBLE);

        // The blocking HttpJob call runs off the main thread, and its result returns only through
        // myHandler. Category 2 makes handleMessage route it to afterRegister.
        new Thread(new Runnable() {

            @Override
            public void run() {
                SendMessage sendMessage = new SendMessage();
                String json = HttpJob.addFindPwd(phone, code);
                sendMessage.setCategory(2);
                sendMessage.setJsonString(json);
                Message msg = new Message();
                msg.obj = sendMessage;
                myHandler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Applies the same phone checks as register but ignores the code field. Once they pass, it
     * shows ll_load, starts a 60-second countdown on tv_get_code and calls HttpJob.sendSmsFindPwd
     * on a worker thread. The reply is posted as category 1 for afterGetCode.
     */
    public void getCode() {
        TextInputLayout tilPhone = (TextInputLayout) findViewById(R.id.til_phone);
        if (tilPhone.getEditText() == null) {
            Toast.makeText(getApplicationContext(), "\u9875\u9762\u9519\u8bef\uff0c\u8bf7\u8054\u7cfb\u5de5\u7a0b\u5e08", Toast.LENGTH_LONG).show();
            return;
        }
        final String phone = tilPhone.getEditText().getText().toString().trim();
        if (CommonUtil.empty(phone)) {
            Toast.makeText(getApplicationContext(), "\u624b\u673a\u53f7\u7801\u4e0d\u80fd\u4e3a\u7a7a", Toast.LENGTH_LONG).show();
            return;
        }
        if (!InputValidator.isPhone(phone)) {
            Toast.makeText(getApplicationContext(), "\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u624b\u673a\u53f7", Toast.LENGTH_LONG).show();
            return;
        }

        findViewById(R.id.ll_load).setVisibility(View.VISIBLE);

        TextView textView = (TextView) findViewById(R.id.tv_get_code);
        // 1000 * 60 = 60000 ms in total, ticking every 1000 ms. The countdown starts before the
        // request is sent and does not depend on the reply.
        timeCount =
                new TimeCount(1000 * 60, 1000, textView);
        timeCount.start();
        new Thread(new Runnable() {

            @Override
            public void run() {
                SendMessage sendMessage = new SendMessage();
                String json = HttpJob.sendSmsFindPwd(phone);
                sendMessage.setCategory(1);
                sendMessage.setJsonString(json);
                Message msg = new Message();
                msg.obj = sendMessage;
                myHandler.sendMessage(msg);
            }
        }).start();
    }

    @Override
    public void onClick(View v) {
        // Only tv_get_code is acted on; clicks on any other view with this listener do nothing.
        if (v.getId() == R.id.tv_get_code) {

            getCode();

        }
    }

    /**
     * Hides ll_load first, so the screen is usable again whatever the outcome. Cases are tested in
     * order: empty reply, exactly ERROR, exactly ERROR_CODE (a separate toast asking for a new
     * code), any other reply containing ERROR, and otherwise success. The ERROR_CODE test must
     * stay ahead of the contains test, which would otherwise catch it.
     */
    private void afterRegister(String s) {
        findViewById(R.id.ll_load).setVisibility(View.GONE);

        if (CommonUtil.empty(s)){
            Toast.makeText(getApplicationContext(), "\u8bf7\u68c0\u67e5\u7f51\u7edc\u8bf7\u60c5\u51b5", Toast.LENGTH_LONG).show();
            return;
        }
        else if (s.equals("ERROR"))
            Toast.makeText(getApplicationContext(), "\u6ce8\u518c\u5931\u8d25", Toast.LENGTH_LONG).show();
        else if (s.equals("ERROR_CODE"))
            Toast.makeText(getApplicationContext(), "\u9a8c\u8bc1\u7801\u9519\u8bef\u8bf7\u91cd\u65b0\u83b7\u53d6", Toast.LENGTH_LONG).show();
        else if (s.contains("ERROR"))
            Toast.makeText(getApplicationContext(), "\u6ce8\u518c\u5931\u8d25", Toast.LENGTH_LONG).show();
        else {
            // The username shown comes from the phone field as it reads now, not from the server
            // reply.
            TextInputLayout tilPhone = (TextInputLayout) findViewById(R.id.til_phone);
            if (tilPhone.getEditText() == null) {
                Toast.makeText(getApplicationContext(), "\u9875\u9762\u9519\u8bef\uff0c\u8bf7\u8054\u7cfb\u5de5\u7a0b\u5e08", Toast.LENGTH_LONG).show();
                return;
            }

            // Two lines: a label with the trimmed phone, then a label with the same password
            // literal that alertAfterRegisterSuccess writes to preferences.
            String namePwdString = "\u7528\u6237\u540d:"
                    + tilPhone.getEditText().getText().toString().trim() + "\n"
                    + "\u521d\u59cb\u5bc6\u7801:"
                    + "000000";
            alertAfterRegisterSuccess(namePwdString);
        }
    }

    /**
     * Hides ll_load. An empty reply then gives a network toast, a reply containing ERROR gives a
     * failure toast, and anything else gives a success toast. The countdown keeps running in every
     * case.
     */
    private void afterGetCode(String s){
        findViewById(R.id.ll_load).setVisibility(View.GONE);
        if (CommonUtil.empty(s)){
            Toast.makeText(getApplicationContext(), "\u8bf7\u68c0\u67e5\u7f51\u7edc\u8bf7\u60c5\u51b5", Toast.LENGTH_LONG).show();
            return;
        }
        else if (s.contains("ERROR"))
            Toast.makeText(getApplicationContext(), "\u83b7\u53d6\u9a8c\u8bc1\u7801\u5931\u8d25", Toast.LENGTH_LONG).show();
        else {
            Toast.makeText(getApplicationContext(), "\u77ed\u4fe1\u53d1\u9001\u6210\u529f\uff0c5\u5206\u949f\u5185\u6709\u6548", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the positive button has a listener. Pressing it re-reads and re-checks the phone field;
     * if the field now fails a check, the user gets a toast, nothing is saved and the screen stays
     * open.
     */
    private void alertAfterRegisterSuccess(String namePwdString){
        final AlertDialog.Builder tDialog =
                new AlertDialog.Builder(RegisterFindPwdActivity.this);
        tDialog.setTitle("\u91cd\u7f6e\u5bc6\u7801\u6210\u529f").setMessage(namePwdString)
                .setPositiveButton("\u786e\u5b9a", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        SharedPreferences sharedPreferences =
                                getSharedPreferences("NamePwd", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        TextInputLayout tilPhone = (TextInputLayout) findViewById(R.id.til_phone);
                        if (tilPhone.getEditText() == null) {
                            Toast.makeText(getApplicationContext(), "\u9875\u9762\u9519\u8bef\uff0c\u8bf7\u8054\u7cfb\u5de5\u7a0b\u5e08", Toast.LENGTH_LONG).show();
                            return;
                        }
                        String phone = tilPhone.getEditText().getText().toString().trim();

                        if (CommonUtil.empty(phone)) {
                            Toast.makeText(getApplicationContext(), "\u6240\u6709\u503c\u4e0d\u80fd\u4e3a\u7a7a", Toast.LENGTH_LONG).show();
                            return;
                        }

                        if (!InputValidator.isPhone(phone)) {
                            Toast.makeText(getApplicationContext(), "\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u624b\u673a\u53f7", Toast.LENGTH_LONG).show();
                            return;
                        }
                        // apply writes to disk in the background but updates the in-memory
                        // preferences at once, so LoginActivity reading NamePwd sees these values.
                        editor.putBoolean("isKeep", true);
                        editor.putString("username", phone.toLowerCase());
                        editor.putString("password", "000000");
                        editor.apply();
                        intent.setClass(RegisterFindPwdActivity.this, LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                        // Together with FLAG_ACTIVITY_NO_ANIMATION, this suppresses the switch
                        // animation.
                        overridePendingTransition(0, 0);
                        // Finishing removes this screen from the back stack, so pressing back in
                        // LoginActivity does not return here.
                        finish();
                    }
                });
        tDialog.show();
    }

    /**
     * Event Handling for Individual menu item selected
     * Identify single menu item by it's id
     * */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow leaves for LoginActivity exactly as the back key does. Every item,
        // including unknown ones, is reported as handled.
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent intent = new Intent();
                intent.setClass(RegisterFindPwdActivity.this, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                overridePendingTransition(0, 0);
                finish();
                break;
            case R.id.submit:
                // A GONE loading view means no request is pending; a tap while either request is
                // running is ignored.
                if(findViewById(R.id.ll_load).getVisibility() == View.GONE)
                    register();
                break;
        }

        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only the first event of a back press (repeat count 0) is handled, so holding the key
        // does not launch LoginActivity repeatedly. All other keys fall through to the default
        // handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)){
            Intent intent = new Intent();
            intent.setClass(RegisterFindPwdActivity.this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Static, so it has no implicit reference to the activity, although it still holds the
     * TextView it updates.
     */
    public static class TimeCount extends CountDownTimer {

        private TextView code;

        TimeCount(long millisInFuture, long countDownInterval, TextView code) {
            super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
            this.code = code;
        }

        @Override
        public void onFinish() {// 计时完毕时触发
            code.setText("\u83b7\u53d6\u9a8c\u8bc1\u7801");
            code.setEnabled(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {// 计时过程显示
            // Integer division truncates: with 42500 ms left, 42500 / 1000 = 42, shown as 42s.
            String s = millisUntilFinished / 1000 + "s";
            code.setText(s);
            // The view is disabled on every tick, which blocks repeat code requests until onFinish
            // enables it again.
            code.setEnabled(false);
        }
    }

    /**
     * Static and holding the activity only weakly, so queued messages cannot keep a destroyed
     * activity alive.
     */
    static class MyHandler extends Handler {
        private final WeakReference<RegisterFindPwdActivity> mActivity;

        MyHandler(RegisterFindPwdActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            RegisterFindPwdActivity activity = mActivity.get();
            // A reply can arrive after the activity was collected or started finishing; it is
            // dropped instead of touching views.
            if (activity == null || activity.isFinishing()) {
                return;
            }
            // Every message posted here carries a SendMessage in obj. Category 1 is an SMS reply,
            // 2 is a submit reply, and any other value is ignored.
            SendMessage sendMessage = (SendMessage) msg.obj;
            String json = sendMessage.getJsonString();
            switch (sendMessage.getCategory()) {
                case 1:
                    activity.afterGetCode(json);
                    break;
                case 2:
                    activity.afterRegister(json);
                    break;
                default:
                    break;
            }
        }
    }
}
