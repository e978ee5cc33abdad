/*
 * Signs a patient up through a server-driven third-party scene and shows that scene as an editable
 * list. On every resume, initial() posts the patient's job id, phone, name and, if verified,
 * identity number to HttpPage.query3rd on a worker thread. The reply comes back through MyHandler
 * on the UI thread and goes to initView. initView parses it into the static sceneInfo, shows alert
 * scenes as dialogs and puts the cells of a normal scene into a RecyclerView. The public update
 * methods write edits into sceneInfo, and submit() serializes it and sends it back the same way,
 * so replies replace the scene in place.
 */
package net.syvovia.medical.wz.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.syvovia.medical.wz.activity.R;
import net.syvovia.medical.wz.bean.Job;
import net.syvovia.medical.wz.bean.other.SendMessage;
import net.syvovia.medical.wz.bean.other.thirdparty.NCellInfo;
import net.syvovia.medical.wz.bean.other.thirdparty.NNavInfo;
import net.syvovia.medical.wz.bean.other.thirdparty.NSceneInfo;
import net.syvovia.medical.wz.common.ContextUtil;
import net.syvovia.medical.wz.common.adapter.ThridPartyUserAdapter;
import net.syvovia.medical.wz.common.overide.PromptDialog;
import net.syvovia.medical.wz.common.util.CommonUtil;
import net.syvovia.medical.wz.common.util.Common;
import net.syvovia.medical.wz.common.util.JsonStringUtil;
import net.syvovia.medical.wz.common.util.JwtUtil;
import net.syvovia.medical.wz.http.HttpPage;

public class UserSignActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Created with the activity, so its messages are handled on the UI thread; worker threads only
     * ever post to it.
     */
    private MyHandler myHandler = new MyHandler(this);
    private Job patientJob;
    /**
     * Static, so it is shared by every instance and outlives this one; initView, the update
     * methods and submit all read and replace it.
     */
    public static NSceneInfo sceneInfo;
    /**
     * Set from the scene in initView and used by updateNLabelCell.
     */
    private List<NCellInfo> cells;
    /**
     * Name of the remote action passed to query3rd by initial(); submit() takes its action as a
     * parameter instead.
     */
    private String actionName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doc_sign);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM
                    | ActionBar.DISPLAY_HOME_AS_UP
                    | ActionBar.DISPLAY_USE_LOGO
                    | ActionBar.DISPLAY_SHOW_TITLE);
        }

        // Both extras are read before any request runs, because initial() dereferences patientJob.
        patientJob = (Job) getIntent().getSerializableExtra("patientJob");
        actionName = (String) getIntent().getSerializableExtra("actionName");

        // With no action name there is nothing to query, so the user is told signing is not
        // possible and the activity finishes.
        if (CommonUtil.empty(actionName)){
            Toast.makeText(this,"无法签约",Toast.LENGTH_LONG).show();
            finish();
        }
        // Lets content lay out behind the status bar while keeping a stable inset.
        hideSystemUI();
        initDoctorView();
    }

    private void hideSystemUI() {
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate on the first start and again each time the activity returns, so the
        // scene is refetched every time.
        initial(); // refresh
    }

    private void initDoctorView() {

        // Only the layout is set here; the adapter arrives later from initView once a scene is
        // parsed.
        RecyclerView rcView = (RecyclerView) findViewById(R.id.rc_3rd);
        LinearLayoutManager linearLayout = new LinearLayoutManager(ContextUtil.getContext());
        linearLayout.setOrientation(LinearLayoutManager.VERTICAL);
        linearLayout.setReverseLayout(false);
        rcView.setHasFixedSize(true);
        rcView.setLayoutManager(linearLayout);
    }

    private void initView(String jsonString) {
        // Empty replies and replies containing ERROR leave the current scene untouched.
        if (CommonUtil.empty(jsonString))return;
        if (jsonString.contains("ERROR"))return;

        // Kept so any reply that is not a showable scene can be undone and sceneInfo goes back to
        // the last good scene.
        NSceneInfo previousScene = sceneInfo;
        sceneInfo = JsonStringUtil.nSceneInfoFromJsonString(jsonString);
        // Any scene whose name contains Alert is a message, not a form. Its alert text uses ';' as
        // a line break, so "a;b" shows on two lines.
        if (sceneInfo != null && sceneInfo.getName() != null && sceneInfo.getName().contains("Alert")){
            String strAlert = ((String) sceneInfo.getData().get("alert")).replace(";", "\n");

            if (sceneInfo.getName().equals("AlertError")){
                showDialog(strAlert, new PromptDialog.SelectDialogListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        if (view.getId() == R.id.tv_cancel && !CommonUtil.empty(sendJson)){
                            // Cancel puts back the scene last submitted, so the user's entries
                            // survive the error. Before any submit the current scene stays. The
                            // list is not rebuilt here because the branch returns before the
                            // adapter is set.
                            sceneInfo  = JsonStringUtil.nSceneInfoFromJsonString(sendJson);
                        }
                    }
                });
                // Restored at once, before the user answers the dialog, so edits to the old scene
                // stay in place.
                sceneInfo = previousScene;
                return;
            }

            // For other alert scenes, cancelling closes the activity.
            showDialog(strAlert, new PromptDialog.SelectDialogListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    if (view.getId() == R.id.tv_cancel){
                        finish();
                    }
                }
            });
            sceneInfo = previousScene;
            return;
        }

        // Only a scene with values is shown; it sets the title and rebuilds the adapter, which
        // discards the previous list.
        if (sceneInfo != null && sceneInfo.isHavingValue()){
            NNavInfo navInfo = sceneInfo.getNavInfo();
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(navInfo.getTitle());
            }

            cells = sceneInfo.getTableInfo().getCells();
            ThridPartyUserAdapter adapter = new ThridPartyUserAdapter(cells, R.layout.adapter_sign, this, sceneInfo.getName());
            RecyclerView rcCtView1 = (RecyclerView) findViewById(R.id.rc_3rd);
            rcCtView1.setAdapter(adapter);
        } else {
            sceneInfo = previousScene;
        }
    }

    /**
     * Holds the activity weakly so a pending reply does not keep a closed activity alive; the
     * reply is dropped if it has been collected.
     */
    static class MyHandler extends Handler {
        private WeakReference<UserSignActivity> mActivity;
        MyHandler(UserSignActivity activity) {
            mActivity = new WeakReference<UserSignActivity>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            UserSignActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }
            SendMessage smg = (SendMessage) msg.obj;
            String aString = smg.getJsonString();
            // Checked first, so even a non-empty reply is discarded when no network is available
            // at handling time.
            if (!Common.isHavaAvailableNetWork(activity.getApplicationContext())) {
                activity.showDialog("请检查网络链接情况");
                activity.stoploading();
                return;
            }
            if (CommonUtil.empty(aString)) {
                activity.showDialog("请检查网络链接情况");
                activity.stoploading();
                return;
            }

            // WRONG_TOKEN is matched exactly and before the ERROR check; it logs the user out and
            // asks them to sign in again.
            if (aString.equals("WRONG_TOKEN")) {
                JwtUtil.logout(activity.getApplicationContext());
                activity.showDialog("请重新登录");
                activity.stoploading();
                return;
            }

            if (aString.contains("ERROR")) {
                activity.stoploading();
                activity.showDialog("获取数据失败");
                return;
            }

            // Both initial() and submit() post category 1. Any other category returns without
            // hiding the loading view.
            if (smg.getCategory() == 1) {
                activity.initView(aString);
                activity.stoploading();
                return;
            }
        }
    }

    @Override
    public void onClick(View v) {
    }

    private void initial() {
        startloading();

        new Thread(new Runnable() {
            @Override
            public void run() {
                SendMessage sg = new SendMessage();
                // This local shadows the field of the same name, so the first request is never
                // kept for resending.
                String sendJson = "";
                // Hand-built JSON with single quotes; each string value is escaped by quoteValue
                // so a quote in a name cannot end the value.
                String baseJson =  "{'job_id':"
                        + patientJob.getId()
                        + ",'phone':'"
                        + quoteValue(patientJob.getUser().getPhone())
                        + "','name':'"
                        + quoteValue(patientJob.getUser().getName())
                        + "'}";
                // The identity number is sent only for verified users; otherwise the three-field
                // body is used.
                if (!patientJob.getUser().isIdentityVerified()) {
                    sendJson = baseJson;
                } else {
                    sendJson =  "{'job_id':"
                            + patientJob.getId()
                            + ",'phone':'"
                            + quoteValue(patientJob.getUser().getPhone())
                            + "','name':'"
                            + quoteValue(patientJob.getUser().getName())
                            + "','idCard':'"
                            + quoteValue(patientJob.getUser().getIdentity())
                            + "'}";
                }
                // Blocking network call, which is why it runs on this thread; the reply is passed
                // to the UI thread through myHandler.
                sendJson = HttpPage.query3rd(actionName, sendJson);
                sg.setJsonString(sendJson);
                sg.setCategory(1);
                Message msg = new Message();
                msg.obj = sg;
                myHandler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Escapes backslashes before quotes so the backslashes added for quotes are not doubled. For
     * O'Neil this gives O\'Neil, and a\b gives a\\b. A null becomes the text null.
     */
    private static String quoteValue(Object value) {
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'");
    }

    public void updateNLabelCell(String newStr, int index) {
        // The guard returns when index is past the end: with 3 cells, index 3 fails because 3 < 4.
        if (sceneInfo == null
                || sceneInfo.getTableInfo() == null
                || sceneInfo.getTableInfo().getCells() == null
                || sceneInfo.getTableInfo().getCells().size() < index + 1
                ) return;
        // The scene gets the trimmed text that submit() will send, while the shown list gets the
        // text as typed and only that row is redrawn.
        sceneInfo.getTableInfo().getCells().get(index).setRightLabel(newStr.trim());

        cells.get(index).setRightLabel(newStr);
        RecyclerView rcCtView1 = (RecyclerView) findViewById(R.id.rc_3rd);
        ThridPartyUserAdapter adapter = (ThridPartyUserAdapter) rcCtView1.getAdapter();
        adapter.notifyItemChanged(index);
    }

    /**
     * Updates only the scene and does not redraw, so the visible row keeps whatever the user
     * typed.
     */
    public void updateNLabelTextCell(String newStr, int index) {
        if (sceneInfo == null
                || sceneInfo.getTableInfo() == null
                || sceneInfo.getTableInfo().getCells() == null
                || sceneInfo.getTableInfo().getCells().size() < index + 1
                ) return;

        sceneInfo.getTableInfo().getCells().get(index).setRightLabel(newStr.trim());
    }

    /**
     * A picker's single choice is stored as a one-element list in the first component slot,
     * replacing any earlier choice.
     */
    public void updateNLabelPickCell(String newStr, int index) {
        if (sceneInfo == null
                || sceneInfo.getTableInfo() == null
                || sceneInfo.getTableInfo().getCells() == null
                || sceneInfo.getTableInfo().getCells().size() < index + 1
                ) return;

        NCellInfo nCellInfo = sceneInfo.getTableInfo().getCells().get(index);
        List<String> list = new ArrayList<>();
        list.add(newStr.trim());
        nCellInfo.setComponentData0(list);
    }

    /**
     * Component index 0 writes the first slot; any other value writes the second, so each slot
     * holds one trimmed id.
     */
    public void updateNIconMultiPickCell(String strID, int index, int componentIndex) {
        if (sceneInfo == null
                || sceneInfo.getTableInfo() == null
                || sceneInfo.getTableInfo().getCells() == null
                || sceneInfo.getTableInfo().getCells().size() < index + 1) return;
        NCellInfo nCellInfo = sceneInfo.getTableInfo().getCells().get(index);
        List<String> list = new ArrayList<>();
        list.add(strID.trim());

        if (componentIndex == 0) {
            nCellInfo.setComponentData0(list);
        } else {
            nCellInfo.setComponentData1(list);
        }
    }

    /**
     * Same storage as updateNIconMultiPickCell, for cells that show labels instead of icons.
     */
    public void updateNLabelMultiPickCell(String strID, int index, int componentIndex) {
        if (sceneInfo == null
                || sceneInfo.getTableInfo() == null
                || sceneInfo.getTableInfo().getCells() == null
                || sceneInfo.getTableInfo().getCells().size() < index + 1) return;
        NCellInfo nCellInfo = sceneInfo.getTableInfo().getCells().get(index);
        List<String> list = new ArrayList<>();
        list.add(strID.trim());

        if (componentIndex == 0) {
            nCellInfo.setComponentData0(list);
        } else {
            nCellInfo.setComponentData1(list);
        }
    }

    /**
     * Holds the JSON of the last scene submitted. A submit whose type is not "scene" resends it,
     * and once it holds one, cancelling an AlertError dialog rebuilds sceneInfo from it.
     */
    private String sendJson = "";

    /**
     * For type "scene", the current sceneInfo is serialized into sendJson before the check, so a
     * scene that fails validation still becomes the one kept for resending.
     */
    public void submit(String actionStr, String typeStr) {
        startloading();

        RecyclerView mRecyclerView = (RecyclerView) findViewById(R.id.rc_3rd);
        // Hides the soft keyboard so the loading view and any dialog are not covered.
        InputMethodManager imm = (InputMethodManager) getSystemService(UserSignActivity.this.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(mRecyclerView.getWindowToken(), 0);
        }

        if (typeStr.equals("scene")) {
            sendJson = JsonStringUtil.toJsonString(sceneInfo);

            // A table that is not in the right state is not sent, and the user is told values
            // cannot be empty.
            if (sceneInfo.getTableInfo() != null && !sceneInfo.getTableInfo().isRightState()) {
                stoploading();
                showDialog("值不能为空");
                return;
            }
        }

        // Other types resend the last submitted scene. Before any scene submit there is nothing to
        // send, so the call only stops the loading view.
        if (CommonUtil.empty(sendJson)) {
            stoploading();
            return;
        }

        // Copied into a final local so the thread sends this snapshot even if the field changes
        // before it runs.
        final String finalSendJson = sendJson;
        new Thread(new Runnable() {
            @Override
            public void run() {
                SendMessage sg = new SendMessage();
                String sendJsonX = HttpPage.query3rd(actionStr, finalSendJson);
                sg.setJsonString(sendJsonX);
                sg.setCategory(1);
                Message msg = new Message();
                msg.obj = sg;
                myHandler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Shown only while the activity is not finishing, since a dialog needs a live window.
     */
    private void showDialog(String str) {
        PromptDialog dialog = new PromptDialog(this,
                R.style.transparentFrameWindowStyle, str);
        if (!this.isFinishing()) {
            dialog.show();
        }
    }

    private void showDialog(String str, PromptDialog.SelectDialogListener listener) {
        PromptDialog dialog = new PromptDialog(this,
                R.style.transparentFrameWindowStyle, str, listener);
        if (!this.isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Up and Back both return to UserHomeActivity with the same patientJob and no animation, then
     * finish this activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent(UserSignActivity.this, UserHomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            Bundle bundle = new Bundle();
            bundle.putSerializable("patientJob", patientJob);
            intent.putExtras(bundle);
            startActivity(intent);
            overridePendingTransition(0,0);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(UserSignActivity.this, UserHomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            Bundle bundle = new Bundle();
            bundle.putSerializable("patientJob", patientJob);
            intent.putExtras(bundle);
            startActivity(intent);
            overridePendingTransition(0,0);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shows the loading view. Every reply path in MyHandler for category 1 hides it again, as do
     * the early returns in submit().
     */
    private void startloading() {
        findViewById(R.id.ll_load).setVisibility(View.VISIBLE);
    }

    private void stoploading() {
        findViewById(R.id.ll_load).setVisibility(View.GONE);
    }

}
