/*
 * Edits one text value, the consultation's name or the user's nickname in it (chosen by the "work"
 * extra), and returns to DocConsulationSetActivity. onCreate reads the extras and prefills the
 * field. A submit runs update(), which checks the text and posts the server call to a worker
 * thread. The reply comes back as a SendMessage through MyHandler on the main thread. The handler
 * either lets the user retry via allowRetry() or calls afterUpdate(), which always finishes this
 * screen and opens the settings screen with job and group. canClick and the group field are the
 * state shared between these steps.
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
import java.util.List;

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

//优化 Handle 内存泄露
public class DocReviseConsulationActivity extends AppCompatActivity {

    /**
     * Sent unchanged with both server updates and put in the bundle on every exit to the settings
     * screen.
     */
    private Job job;
    /**
     * Prefills the field in the consultation-name mode. After a successful reply the handler
     * replaces it with the Group parsed from that reply, so the settings screen receives the
     * server's copy.
     */
    private Group group;
    /**
     * Used only in the nickname mode, to prefill the field and as the record sent with the new
     * name.
     */
    private GroupJob groupJob;
    /**
     * Created in onCreate on the main thread, so its handleMessage runs on the UI thread and may
     * touch views.
     */
    private MyHandler myHandler;
    /**
     * Blocks a second submit while one is pending. It goes back to true when update() rejects
     * the input locally or when a reply reports a failure that keeps the user on this screen.
     */
    private Boolean canClick=true;
    /**
     * Selects the mode: "ReviseConsulationName" or "ReviseMyName". With any other value the title
     * and field stay unset, and a non-empty submit sends nothing and leaves canClick false.
     */
    private String work;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_revise_group);

        Intent intent = getIntent();
        // Every extra is read as a Serializable and cast; "work" must be a String. Whichever of
        // group and groupJob the mode prefills from must be present.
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
            // The title follows the same work values that initial() and update() switch on.
            switch (work){
                case "ReviseConsulationName":{
                    actionBar.setTitle("修改会诊名称");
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
     * These are layout flags only. Content is laid out as if the status bar were hidden, but no
     * hide flag is set, so the bars stay on screen.
     */
    private void hideSystemUI() {
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    @Override
    protected void onDestroy() {
        // Drops replies already queued. A reply posted later still reaches handleMessage, which
        // ignores it once the activity is gone or finishing.
        if(myHandler!=null){
            myHandler.removeCallbacksAndMessages(null);
            myHandler.removeCallbacks(null);
        }
        super.onDestroy();
    }

    /**
     * Prefills the single input from the record the mode edits and sets the matching hint. Nothing
     * happens if the layout has no EditText.
     */
    private void initial(){
        TextInputLayout textInputLayout = (TextInputLayout) findViewById(R.id.adtvInformation);
        if(textInputLayout.getEditText()!=null){
            switch (work) {
                case "ReviseConsulationName": {
                    textInputLayout.getEditText().setText(group.getName());
                    textInputLayout.setHint("会诊名称");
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
        // The selection handler below acts on the R.id.submit item from this menu.
        getMenuInflater().inflate(R.menu.actionbar_item,menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id){
            case R.id.submit:{
                // A second tap while a request is pending is ignored. update() or the handler's
                // failure branches set canClick back to true.
                if(canClick) {
                    canClick=false;
                    update();
                }
                break;
            }
            // Up navigation starts the settings screen again with job and group, instead of
            // returning to an earlier instance, then finishes. The flag and
            // overridePendingTransition(0, 0) suppress the transition in both directions.
            case android.R.id.home: {
                Intent intent =new Intent();
                intent.setClass(this, DocConsulationSetActivity.class);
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
     * Undoes what update() set before a request: it hides and re-enables the progress layout and
     * allows another submit. It is only called where the user stays on this screen.
     */
    private void allowRetry() {
        canClick=true;
        LinearLayout linearLayout = (LinearLayout)findViewById(R.id.ll_groupRevise);
        linearLayout.setVisibility(View.GONE);
        linearLayout.setEnabled(true);
    }

    /**
     * The dialog is not shown once the activity is finishing, because its window is going away.
     */
    private void showDialog(String msg) {
        PromptDialog promptDialog =new PromptDialog(this,R.style.transparentFrameWindowStyle,msg);
        if (!isFinishing()) {
            promptDialog.show();
        }
    }

    /**
     * Validates the trimmed input, then starts the request for the current mode. Every local
     * rejection resets canClick itself, because no handler message follows.
     */
    private void update(){

        TextInputLayout textInputLayout = (TextInputLayout) findViewById(R.id.adtvInformation);
        if (textInputLayout.getEditText()!=null) {
            // Trimming means "  abc  " is sent as "abc" (length 3), and input made only of spaces
            // counts as empty.
            final String name = textInputLayout.getEditText().getText().toString().trim();
            if (name.length() == 0) {
                showDialog("输入不能为空！");
                canClick=true;
            }else{
                switch (work) {
                    case "ReviseConsulationName": {
                        // The limit applies to the trimmed length: a 15-character name is sent, a
                        // 16-character one is rejected.
                        if (name.length() > 15) {
                            showDialog("输入的会诊过长！");
                            canClick=true;
                        } else {
                            // The progress layout stays visible and disabled until allowRetry()
                            // runs or the screen finishes.
                            final LinearLayout linearLayout = (LinearLayout)findViewById(R.id.ll_groupRevise);
                            linearLayout.setVisibility(View.VISIBLE);
                            linearLayout.setEnabled(false);
                            // The request runs off the main thread. Its result, null or not, comes
                            // back only as a message to myHandler, which reads the fields job and
                            // group when it runs.
                            Thread thread=new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    SendMessage sendMessage = new SendMessage();
                                    String jsonString = HttpGroup.update(job,group,name);
                                    // Category 1 makes the handler parse the reply as a Group.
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
                            final LinearLayout linearLayout = (LinearLayout)findViewById(R.id.ll_groupRevise);
                            linearLayout.setVisibility(View.VISIBLE);
                            linearLayout.setEnabled(false);
                            Thread thread=new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    SendMessage sendMessage = new SendMessage();
                                    String jsonString = HttpGroupJob.update(job,groupJob,name);
                                    // Category 2 makes the handler check for a null reply or the
                                    // literal "ERROR" before calling afterUpdate().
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
     * Every branch leaves this screen for the settings screen with job and group. Only the toast
     * differs, so canClick needs no reset here.
     */
    private void afterUpdate(String jsonString){
        // An empty reply fails without parsing.
        if (CommonUtil.empty(jsonString)) {
            Toast.makeText(DocReviseConsulationActivity.this, "修改失败" , Toast.LENGTH_LONG).show();
            Intent intent =new Intent();
            intent.setClass(DocReviseConsulationActivity.this, DocConsulationSetActivity.class);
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
            switch (work){
                case "ReviseConsulationName":{
                    // In this mode the reply is checked again by parsing it as a GroupJob; a null
                    // result or id -1 is treated as failure.
                    GroupJob groupJob1= JsonStringUtil.groupJobFromJsonString(jsonString);
                    if(groupJob1==null||groupJob1.getId()==-1){
                        Toast.makeText(DocReviseConsulationActivity.this, "修改失败" , Toast.LENGTH_LONG).show();
                        Intent intent =new Intent();
                        intent.setClass(DocReviseConsulationActivity.this, DocConsulationSetActivity.class);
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
                    break;
                }
                case "ReviseMyName":{
                    // The nickname reply is the one GroupJob. A null result or id -1 counts as
                    // failure.
                    GroupJob groupJob1= JsonStringUtil.groupJobFromJsonString(jsonString);
                    if(groupJob1==null||groupJob1.getId()==-1){
                        Toast.makeText(DocReviseConsulationActivity.this, "修改失败" , Toast.LENGTH_LONG).show();
                        Intent intent =new Intent();
                        intent.setClass(DocReviseConsulationActivity.this, DocConsulationSetActivity.class);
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
                    break;
                }
                default:
                    break;
            }
            // Reached when the mode's check passes, or when work matches neither case.
            Toast.makeText(DocReviseConsulationActivity.this, "修改成功" , Toast.LENGTH_LONG).show();
            Intent intent =new Intent();
            intent.setClass(DocReviseConsulationActivity.this, DocConsulationSetActivity.class);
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
        // Only the first event of a held back key navigates. Repeated events and other keys get
        // the default handling.
        if( keyCode == KeyEvent.KEYCODE_BACK &&event.getRepeatCount() == 0 )
        {

            Intent intent =new Intent();
            intent.setClass(this, DocConsulationSetActivity.class);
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
     * Static, and holding the activity only weakly, so a message still queued from the worker
     * thread does not keep a closed activity in memory.
     */
    static class MyHandler extends Handler {
        private WeakReference<DocReviseConsulationActivity> mActivity;

        MyHandler(DocReviseConsulationActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            DocReviseConsulationActivity docReviseConsulationActivity = mActivity.get();
            // Replies for a collected or finishing activity are dropped without touching the UI.
            if (docReviseConsulationActivity == null || docReviseConsulationActivity.isFinishing()) {
                return;
            }

            // In this class only update() posts here, and it always sets obj to a SendMessage with
            // category 1 or 2.
            SendMessage sendMessage=(SendMessage)msg.obj;
            String jsonString=sendMessage.getJsonString();
            int key=sendMessage.getCategory();
            switch (key){
                case 1:{
                    // A null parse is reported as a network problem; an id of 0 or -1 is reported
                    // as a rejected change. Both keep the user here to retry.
                    Group group1=JsonStringUtil.groupFromJsonString(jsonString);
                    if(group1==null){
                        docReviseConsulationActivity.allowRetry();
                        docReviseConsulationActivity.showDialog("请检查网络链接情况！");
                    }
                    else {
                        if(group1.getId()==0||group1.getId()==-1){
                            docReviseConsulationActivity.allowRetry();
                            docReviseConsulationActivity.showDialog("修改失败！");
                        }
                        else{
                            // Stored before afterUpdate(), because afterUpdate() puts group in the
                            // bundle it passes on.
                            docReviseConsulationActivity.group=group1;
                            docReviseConsulationActivity.afterUpdate(jsonString);
                        }
                    }
                    break;
                }
                case 2:{
                    // No reply is reported as a connection problem.
                    if(jsonString==null){
                        docReviseConsulationActivity.allowRetry();
                        docReviseConsulationActivity.showDialog("请检查网络链接情况！");
                        break;
                    }
                    // Only the exact string "ERROR" counts as a rejection here; any other text
                    // goes to afterUpdate(), which parses it.
                    switch (jsonString){
                        case "ERROR":{
                            docReviseConsulationActivity.allowRetry();
                            docReviseConsulationActivity.showDialog("修改失败！");

                            break;
                        }
                        default:{

                            docReviseConsulationActivity.afterUpdate(jsonString);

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
