package net.syvovia.medical.wz.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.ui.ImageGridActivity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import net.syvovia.medical.wz.bean.Job;
import net.syvovia.medical.wz.bean.other.SendMessage;
import net.syvovia.medical.wz.common.concurrent.RunableDownloadIcon;
import net.syvovia.medical.wz.common.util.CommonUtil;
import net.syvovia.medical.wz.common.util.JsonStringUtil;
import net.syvovia.medical.wz.common.util.JwtUtil;
import net.syvovia.medical.wz.http.HttpJob;

/**
 * 修改头像：pick one image, upload it, and go back to SetActivity under the same extra key
 * ("job" for a doctor, "patientJob" for a patient).
 */
public class IconActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request code of the image picker; the picker answers with result code 1004.
     */
    private static final int REQUEST_CODE = 732;

    private Job job;
    private Job patientJob;
    /**
     * Path of the picked image, null until one is picked.
     */
    private String iconPath;
    private MyHandler myHandler = new MyHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_icon);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("修改头像");
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE);
        }
        // Exactly one of the two is given; the same key is handed back to SetActivity.
        job = (Job) getIntent().getSerializableExtra("job");
        patientJob = (Job) getIntent().getSerializableExtra("patientJob");
        hideSystemUI();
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
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_submit_item, menu);
        return true;
    }

    /**
     * 选择图片
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_choose:
            case R.id.iv_icon:
                ImagePicker.getInstance().setSelectLimit(1);
                Intent intent = new Intent(this, ImageGridActivity.class);
                startActivityForResult(intent, REQUEST_CODE);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CODE || resultCode != ImagePicker.RESULT_CODE_ITEMS || data == null) {
            return;
        }
        ArrayList<String> select = data.getStringArrayListExtra("result_items");
        if (select == null || select.isEmpty()) {
            return;
        }
        String path = select.get(0);
        // The avatar is an image; a picked video is refused.
        if (path.substring(path.lastIndexOf(".") + 1).equals("mp4")) {
            Toast.makeText(getApplicationContext(), "请选择图片", Toast.LENGTH_LONG).show();
            return;
        }
        iconPath = path;
        ImageView ivIcon = (ImageView) findViewById(R.id.iv_icon);
        Glide.with(this)
                .load(Uri.fromFile(new File(iconPath)))
                .fitCenter()
                .into(ivIcon);
    }

    /**
     * 上传头像
     */
    private void upload() {
        if (CommonUtil.empty(iconPath)) {
            Toast.makeText(getApplicationContext(), "请选择图片", Toast.LENGTH_LONG).show();
            return;
        }
        final Job owner = job != null ? job : patientJob;
        final File file = new File(iconPath);
        startloading();
        new Thread(new Runnable() {
            @Override
            public void run() {
                SendMessage sendMessage = new SendMessage();
                sendMessage.setJsonString(HttpJob.updateIcon(owner.getId(), file.getName(), file));
                sendMessage.setCategory(1);
                Message message = new Message();
                message.obj = sendMessage;
                myHandler.sendMessage(message);
            }
        }).start();
    }

    private void afterUpload(String jsonString) {
        stoploading();
        if (CommonUtil.empty(jsonString)) {
            Toast.makeText(getApplicationContext(), "请检查网络情况", Toast.LENGTH_LONG).show();
            return;
        }
        if (jsonString.equals("WRONG_TOKEN")) {
            JwtUtil.logout(getApplicationContext());
            finish();
            return;
        }
        if (jsonString.equals("ERROR_SIZE")) {
            Toast.makeText(getApplicationContext(), "图片过大", Toast.LENGTH_LONG).show();
            return;
        }
        if (jsonString.contains("ERROR")) {
            Toast.makeText(getApplicationContext(), "修改失败", Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(getApplicationContext(), "修改成功", Toast.LENGTH_LONG).show();
        // A reply that is the updated job replaces the one given; its new icon is fetched into the
        // local icon folder where the lists look for it, and the settings open once it is there.
        final Job updated = JsonStringUtil.jobFromJsonString(jsonString);
        if (updated != null && updated.getId() > 0) {
            if (job != null) {
                job = updated;
            } else {
                patientJob = updated;
            }
            if (updated.haseIcon()) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        new RunableDownloadIcon(updated, getApplicationContext(), updated).run();
                        myHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                backToSet();
                            }
                        });
                    }
                }).start();
                return;
            }
        }
        backToSet();
    }

    /**
     * 返回设置界面，extra key 与传入时相同
     */
    private void backToSet() {
        Intent intent = new Intent(this, SetActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        Bundle bundle = new Bundle();
        if (job != null) {
            bundle.putSerializable("job", job);
        } else {
            bundle.putSerializable("patientJob", patientJob);
        }
        intent.putExtras(bundle);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                backToSet();
                break;
            case R.id.submit:
                if (findViewById(R.id.ll_load).getVisibility() == View.GONE) {
                    upload();
                }
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            backToSet();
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

    /**
     * 静态类解决内存泄漏
     */
    static class MyHandler extends Handler {
        private WeakReference<IconActivity> mActivity;

        MyHandler(IconActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            IconActivity activity = mActivity.get();
            SendMessage sendMessage = (SendMessage) msg.obj;
            if (activity != null && sendMessage.getCategory() == 1) {
                activity.afterUpload(sendMessage.getJsonString());
            }
        }
    }
}
