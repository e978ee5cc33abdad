package net.syvovia.medical.wz.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import net.syvovia.medical.wz.activity.doctor.DocHomeActivity;
import net.syvovia.medical.wz.activity.service.PushNotificationService;
import net.syvovia.medical.wz.activity.user.UserHomeActivity;
import net.syvovia.medical.wz.bean.Job;
import net.syvovia.medical.wz.bean.other.SendMessage;
import net.syvovia.medical.wz.common.FileUtil;
import net.syvovia.medical.wz.common.MobileTypeUtil;
import net.syvovia.medical.wz.common.dao.DaoCdDraftMessage;
import net.syvovia.medical.wz.common.dao.DaoCdInfo;
import net.syvovia.medical.wz.common.dao.DaoCdJobJson;
import net.syvovia.medical.wz.common.dao.DaoCdNewVoiceMessage;
import net.syvovia.medical.wz.common.dao.DaoCdNickName;
import net.syvovia.medical.wz.common.util.CommonUtil;
import net.syvovia.medical.wz.common.util.JsonStringUtil;
import net.syvovia.medical.wz.http.HttpJob;
import net.syvovia.medical.wz.http.HttpUtil;

/**
 * 登录界面（启动界面）
 * Signs in with the typed or the stored credentials. Quick register and find password store the
 * credentials they create and come back here, so this screen then signs in by itself; the full
 * register form comes back without them; logging out clears them.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    private MyHandler myHandler = new MyHandler(this);

    /**
     * The credentials of the request in flight; they are stored only when the server accepts them.
     */
    private String username;
    private String password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("登录");
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE);
        }
        hideSystemUI();

        // 记住的用户名密码，存在则自动登录
        SharedPreferences pref = getSharedPreferences("NamePwd", Context.MODE_PRIVATE);
        String name = pref.getString("username", "");
        String pwd = pref.getString("password", "");
        TextInputLayout tilUsername = (TextInputLayout) findViewById(R.id.til_username);
        TextInputLayout tilPassword = (TextInputLayout) findViewById(R.id.til_password);
        if (tilUsername.getEditText() != null) {
            tilUsername.getEditText().setText(name);
        }
        if (pref.getBoolean("isKeep", false) && !CommonUtil.empty(name) && !CommonUtil.empty(pwd)) {
            if (tilPassword.getEditText() != null) {
                tilPassword.getEditText().setText(pwd);
            }
            login(name, pwd);
        }
    }

    private void hideSystemUI() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    @Override
    protected void onDestroy() {
        if (myHandler != null) {
            myHandler.removeCallbacksAndMessages(null);
            myHandler.removeCallbacks(null);
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_login:
                // A request in flight ignores further clicks.
                if (findViewById(R.id.ll_load).getVisibility() == View.VISIBLE) {
                    return;
                }
                TextInputLayout tilUsername = (TextInputLayout) findViewById(R.id.til_username);
                TextInputLayout tilPassword = (TextInputLayout) findViewById(R.id.til_password);
                if (tilUsername.getEditText() == null || tilPassword.getEditText() == null) {
                    showError("页面错误，请联系工程师");
                    return;
                }
                login(tilUsername.getEditText().getText().toString().trim(),
                        tilPassword.getEditText().getText().toString().trim());
                break;
            case R.id.tv_register:
                // RegisterUserActivity goes back by finishing, so this screen stays below it.
                Intent intent = new Intent(this, RegisterUserActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                overridePendingTransition(0, 0);
                break;
            case R.id.tv_register_quickly:
                // Quick register and find password come back by starting this screen again.
                Intent intent1 = new Intent(this, RegisterQuicklyActivity.class);
                intent1.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent1);
                overridePendingTransition(0, 0);
                finish();
                break;
            case R.id.tv_find_pwd:
                Intent intent2 = new Intent(this, RegisterFindPwdActivity.class);
                intent2.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent2);
                overridePendingTransition(0, 0);
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * 登录
     */
    private void login(final String name, final String pwd) {
        if (CommonUtil.empty(name)) {
            showError("用户名不能为空");
            return;
        }
        if (CommonUtil.empty(pwd)) {
            showError("密码不能为空");
            return;
        }
        showError("");
        username = name;
        password = pwd;
        startloading();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String jsonString = HttpJob.query(name, pwd);
                // A null reply tries once more after switching to the spare server address.
                if (jsonString == null && HttpUtil.isSerHttpURL && HttpUtil.count < 1) {
                    HttpUtil.count++;
                    HttpUtil.changeUrl(HttpUtil.count);
                    jsonString = HttpJob.query(name, pwd);
                }
                SendMessage sendMessage = new SendMessage();
                sendMessage.setJsonString(jsonString);
                sendMessage.setCategory(1);
                Message msg = new Message();
                msg.obj = sendMessage;
                myHandler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * 登录之后
     */
    private void afterLogin(String jsonString) {
        if (CommonUtil.empty(jsonString)) {
            stoploading();
            showError("请检查网络情况");
            return;
        }
        Job job = JsonStringUtil.jobFromJsonString(jsonString);
        if (job == null) {
            stoploading();
            showError("登录失败");
            return;
        }
        // id -1 is a refusal; its name carries the server's reason when there is one.
        if (job.getId() == -1) {
            stoploading();
            showError(CommonUtil.empty(job.getName()) ? "用户名或密码错误" : job.getName());
            return;
        }

        // The account's own username, whatever was typed (it may be the phone): the databases and
        // the XMPP account are named after it.
        username = job.getUserName();
        SharedPreferences.Editor editor = getSharedPreferences("NamePwd", Context.MODE_PRIVATE).edit();
        editor.putString("username", username);
        editor.putString("password", password);
        editor.putBoolean("isKeep", true);
        editor.putInt("type", job.isJobDoctor() ? 1 : 0);
        // PushNotificationService reads the signed-in job back from here when it restarts.
        editor.putString("contact_save", jsonString);
        editor.apply();

        // 每个用户一个数据库
        Context context = getApplicationContext();
        DaoCdDraftMessage.createSqlliteDaoManager(username, context);
        DaoCdInfo.createSqlliteDaoManager(username, context);
        DaoCdJobJson.createSqlliteDaoManager(username, context);
        DaoCdNewVoiceMessage.createSqlliteDaoManager(username, context);
        DaoCdNickName.createSqlliteDaoManager(username, context);
        FileUtil.createFolder(context, job);

        PushNotificationService.job = job;
        // Without a vendor push service the app keeps its own XMPP connection.
        if (MobileTypeUtil.getMobileType() == 0) {
            Intent service = new Intent(this, PushNotificationService.class);
            startService(service);
        }

        Intent intent;
        Bundle bundle = new Bundle();
        if (job.isJobDoctor()) {
            intent = new Intent(this, DocHomeActivity.class);
            bundle.putSerializable("job", job);
        } else {
            intent = new Intent(this, UserHomeActivity.class);
            bundle.putSerializable("patientJob", job);
        }
        intent.putExtras(bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    private void showError(String message) {
        TextView tvError = (TextView) findViewById(R.id.tv_error);
        tvError.setText(message);
    }

    private void startloading() {
        findViewById(R.id.ll_load).setVisibility(View.VISIBLE);
    }

    private void stoploading() {
        findViewById(R.id.ll_load).setVisibility(View.GONE);
    }

    /**
     * 静态类解决内存泄漏
     */
    static class MyHandler extends Handler {
        private WeakReference<LoginActivity> mActivity;

        MyHandler(LoginActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LoginActivity activity = mActivity.get();
            SendMessage sendMessage = (SendMessage) msg.obj;
            if (activity != null && sendMessage.getCategory() == 1) {
                activity.afterLogin(sendMessage.getJsonString());
            }
        }
    }
}
