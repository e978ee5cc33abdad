/*
 * Edits one text value, a group chat's name or the user's nickname in it (chosen by the "work"
 * extra), and returns to Doc2DocGroupSetActivity. onCreate reads the extras and prefills the
 * field. A submit runs update(), which checks the text and posts the server call to a worker
 * thread. The reply comes back as a SendMessage through MyHandler on the main thread. The handler
 * either calls endBusy() so the user can retry, or calls afterUpdate(), which always finishes this
 * screen and opens the settings screen with job and group.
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
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import net.syvovia.medical.wz.activity.R;
import net.syvovia.medical.wz.bean.Group;
import net.syvovia.medical.wz.bean.GroupJob;
import net.syvovia.medical.wz.bean.Job;
import net.syvovia.medical.wz.bean.other.SendMessage;
import net.syvovia.medical.wz.common.overide.PromptDialog;
import net.syvovia.medical.wz.common.util.CommonUtil;
import net.syvovia.medical.wz.common.util.JsonStringUtil;
import net.syvovia.medical.wz.http.HttpGroup;
import net.syvovia.medical.wz.http.HttpGroupJob;

public class DocReviseGroupActivity extends AppCompatActivity {

    /**
     * Sent unchanged with both server updates and put in the bundle on every exit to the settings
     * screen.
     */
    private Job job;
    /**
     * Prefills the field in the group-name mode. After a successful reply the handler replaces it
     * with the parsed Group, so the settings screen gets the server's copy.
     */
    private Group group;
    /**
     * Used only in the nickname mode, to prefill the field and as the record sent with the new
     * name.
     */
    private GroupJob groupJob;
    /**
     * Created in onCreate on the main thread, so replies are handled on the UI thread.
     */
    private MyHandler myHandler;
    /**
     * Blocks a second submit while one is pending. It goes back to true when update() rejects
     * the input locally or when a request fails and the user stays on this screen.
     */
    private Boolean canClick=true;
    /**
     * "ReviseGroupName" or "ReviseMyName". Any other value leaves the title and field unset, and a
     * non-empty submit then sends nothing while canClick stays false.
     */
    private String work;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_revise_group);

        Intent intent = getIntent();
        // Every extra is read as a Serializable and cast. The record that the mode prefills from
        // must be present.
        job= (Job) intent.getSerializableExtra("job");
        group= (Group) intent.getSerializableExtra("group");
        work= (String) intent.getSerializableExtra("work");
        groupJob= (GroupJob) intent.getSerializableExtra("groupJob");

        myHandler=new MyHandler(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            switch (work){
                case "ReviseGroupName":{
                    actionBar.setTitle("修改群名称");
                    break;
                }
                case "ReviseMyName":{
                    actionBar.setTitle("修改昵称");
                    break;
                }
                default:
                    break;
            }
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayOptions(29);
        }

        hideSystemUI();
        initial();

    }

    /**
     * Lays content out behind the status bar. The bars stay visible because no hide flag is set.
     */
    private void hideSystemUI() {
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }
    @Override
    protected void onDestroy() {
        // Removes replies still queued. Anything posted later reaches handleMessage, which checks
        // only whether the activity was collected.
        if(myHandler!=null){
            myHandler.removeCallbacksAndMessages(null);
            myHandler.removeCallbacks(null);
        }
        super.onDestroy();
    }
    /**
     * Prefills the input from the record the mode edits and sets the matching hint. Nothing
     * happens without an EditText.
     */
    private void initial(){

        TextInputLayout textInputLayout = findViewById(R.id.adtvInformation);
        if(textInputLayout.getEditText()!=null){
            switch (work) {
                case "ReviseGroupName": {
                    textInputLayout.getEditText().setText(group.getName());
                    textInputLayout.setHint("群聊名称");
                    break;
                }
                case "ReviseMyName":{
                    textInputLayout.getEditText().setText(groupJob.getName());
                    textInputLayout.setHint("昵称");
                    break;
                }
                default:
                    break;
            }

        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.actionbar_item,menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id){
            case R.id.submit:{
                // Ignores repeat taps while a request is pending.
                if(canClick) {
                    canClick=false;
                    update();
                }
                break;
            }
            // Starts the settings screen again with job and group, without animation, and finishes
            // this one.
            case android.R.id.home: {
                Intent intent =new Intent();
                intent.setClass(this, Doc2DocGroupSetActivity.class);
                Bundle bundle=new Bundle();
                bundle.putSerializable("job",job);
                bundle.putSerializable("group",group);
                intent.putExtras(bundle);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                overridePendingTransition(0, 0);
                finish();
                break;
            }
            default:
                break;
        }
        return true;
    }
    /**
     * The dialog is not shown on an activity that is finishing.
     */
    private void showDialog(String msg) {
        PromptDialog promptDialog =new PromptDialog(this,R.style.transparentFrameWindowStyle,msg);
        if (!isFinishing()) {
            promptDialog.show();
        }
    }

    /**
     * Reverses update()'s busy state: it hides and re-enables the progress layout and allows
     * another submit. Called only from failure replies that keep the user here.
     */
    private void endBusy() {
        LinearLayout linearLayout = findViewById(R.id.ll_groupRevise);
        linearLayout.setVisibility(View.GONE);
        linearLayout.setEnabled(true);
        canClick=true;
    }

    /**
     * Rejects empty or overlong input locally, resetting canClick because no reply will follow.
     * Otherwise it shows the progress layout and starts the request for the mode.
     */
    private void update(){

        TextInputLayout textInputLayout = findViewById(R.id.adtvInformation);
        if (textInputLayout.getEditText()!=null) {
            // The text is trimmed first, so "  ab  " is sent as "ab" and input made only of spaces
            // is empty.
            final String name = textInputLayout.getEditText().getText().toString().trim();
            if (name.length() == 0) {
                showDialog("输入不能为空！");
                canClick=true;
            }else{
                switch (work) {
                    case "ReviseGroupName": {
                        // 15 trimmed characters pass; 16 are rejected.
                        if (name.length() > 15) {
                            showDialog("输入的群名过长！");
                            canClick=true;
                        } else {
                            final LinearLayout linearLayout =  findViewById(R.id.ll_groupRevise);
                            linearLayout.setVisibility(View.VISIBLE);
                            linearLayout.setEnabled(false);
                            // The call runs on a worker thread, and its result reaches the UI only
                            // through myHandler. Category 1 makes the handler parse the reply as a
                            // Group.
                            Thread thread=new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    SendMessage sendMessage = new SendMessage();
                                    String jsonString = HttpGroup.update(job,group,name);
                                    sendMessage.setCategory(1);
                                    sendMessage.setJsonString(jsonString);
                                    Message message = new Message();
                                    message.obj = sendMessage;
                                    myHandler.sendMessage(message);
                                }
                            });
                            thread.start();
                        }
                        break;
                    }
                    case "ReviseMyName":{
                        if (name.length() > 15) {
                            showDialog("输入的昵称过长！");
                            canClick=true;
                        } else {
                            final LinearLayout linearLayout = findViewById(R.id.ll_groupRevise);
                            linearLayout.setVisibility(View.VISIBLE);
                            linearLayout.setEnabled(false);
                            Thread thread=new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    SendMessage sendMessage = new SendMessage();
                                    String jsonString = HttpGroupJob.update(job,groupJob,name);
                                    // Category 2 makes the handler screen the reply for null or
                                    // "ERROR".
                                    sendMessage.setCategory(2);
                                    sendMessage.setJsonString(jsonString);
                                    Message message = new Message();
                                    message.obj = sendMessage;
                                    myHandler.sendMessage(message);
                                }
                            });
                            thread.start();
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }


    }

    /**
     * All branches finish this screen and open the settings screen with job and group. Only the
     * toast text differs.
     */
    private void afterUpdate(String jsonString){
        if (CommonUtil.empty(jsonString)) {
            Toast.makeText(DocReviseGroupActivity.this, "修改失败" , Toast.LENGTH_LONG).show();
            Intent intent =new Intent();
            intent.setClass(DocReviseGroupActivity.this, Doc2DocGroupSetActivity.class);
            Bundle bundle=new Bundle();
            bundle.putSerializable("job",job);
            bundle.putSerializable("group",group);
            intent.putExtras(bundle);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
        }
        else {
            // Both modes are checked the same way: the reply is parsed as a GroupJob, and null or
            // id -1 counts as failure.
            GroupJob groupJob1= JsonStringUtil.groupJobFromJsonString(jsonString);
            if(groupJob1==null||groupJob1.getId()==-1){
                Toast.makeText(DocReviseGroupActivity.this, "修改失败" , Toast.LENGTH_LONG).show();
                Intent intent =new Intent();
                intent.setClass(DocReviseGroupActivity.this, Doc2DocGroupSetActivity.class);
                Bundle bundle=new Bundle();
                bundle.putSerializable("job",job);
                bundle.putSerializable("group",group);
                intent.putExtras(bundle);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                overridePendingTransition(0, 0);
                finish();
                return;
            }
            Toast.makeText(DocReviseGroupActivity.this, "修改成功" , Toast.LENGTH_LONG).show();
            Intent intent =new Intent();
            intent.setClass(DocReviseGroupActivity.this, Doc2DocGroupSetActivity.class);
            Bundle bundle=new Bundle();
            bundle.putSerializable("job",job);
            bundle.putSerializable("group",group);
            intent.putExtras(bundle);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
        }
    }


    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event)
    {
        // Only the first back event navigates; held-key repeats and other keys go to the default
        // handling.
        if( keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 )
        {

            Intent intent =new Intent();
            intent.setClass(this, Doc2DocGroupSetActivity.class);
            Bundle bundle=new Bundle();
            bundle.putSerializable("job",job);
            bundle.putSerializable("group",group);
            intent.putExtras(bundle);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
            return true;
        }


        return super.onKeyDown( keyCode, event );
    }
    /**
     * Static, and holding the activity through a WeakReference, so a pending message does not keep
     * a closed activity alive.
     */
    static class MyHandler extends Handler {
        private WeakReference<DocReviseGroupActivity> mActivity;

        MyHandler(DocReviseGroupActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            DocReviseGroupActivity docReviseGroupActivity = mActivity.get();
            // Returns only when the activity has been collected. A reply for a finishing activity
            // is still handled.
            if (docReviseGroupActivity == null) {
                return;
            }

            SendMessage sendMessage=(SendMessage)msg.obj;
            String jsonString=sendMessage.getJsonString();
            switch (sendMessage.getCategory()){
                case 1:{
                    // A null parse is shown as a network problem, and id 0 or -1 as a rejected
                    // change. Both allow a retry.
                    Group group1=JsonStringUtil.groupFromJsonString(jsonString);
                    if(group1==null){
                        docReviseGroupActivity.endBusy();
                        docReviseGroupActivity.showDialog("请检查网络链接情况！");
                    }
                    else {
                        if(group1.getId()==0||group1.getId()==-1){
                            docReviseGroupActivity.endBusy();
                            docReviseGroupActivity.showDialog("修改失败！");
                        }else{
                            // Stored first, because afterUpdate() bundles group for the settings
                            // screen.
                            docReviseGroupActivity.group =group1;
                            docReviseGroupActivity.afterUpdate(jsonString);
                        }
                    }
                    break;
                }
                case 2:{
                    // No reply is reported as a connection problem.
                    if(jsonString==null){
                        docReviseGroupActivity.endBusy();
                        docReviseGroupActivity.showDialog("请检查网络链接情况！");
                        break;
                    }
                    // Only the exact string "ERROR" is a rejection. Other text goes to
                    // afterUpdate() for parsing.
                    switch (jsonString){
                        case "ERROR":{
                            docReviseGroupActivity.endBusy();
                            docReviseGroupActivity.showDialog("修改失败！");

                            break;
                        }
                        default:{

                            docReviseGroupActivity.afterUpdate(jsonString);

                            break;
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }
}
