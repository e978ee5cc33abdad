/*
 * Shows a server-defined form for the job passed in and sends the user's entries back. onResume
 * posts a patient record built from the job's user to HttpPage.query3rd under the intent's
 * actionName. MyHandler returns the reply to the main thread and filters network, token and error
 * replies; initView then parses it into the static sceneInfo and renders its cells. The update
 * methods write user input into sceneInfo's cells, and submit serializes sceneInfo into sendJson
 * and posts it along the same path, so each reply either renders the next scene or raises an
 * alert. Back and Up return to DocHomeActivity with the same job.
 */
package net.syvovia.medical.wz.activity.doctor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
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
import net.syvovia.medical.wz.common.adapter.ThridPartyAdapter;
import net.syvovia.medical.wz.common.overide.PromptDialog;
import net.syvovia.medical.wz.common.util.CommonUtil;
import net.syvovia.medical.wz.common.util.Common;
import net.syvovia.medical.wz.common.util.JsonStringUtil;
import net.syvovia.medical.wz.common.util.JwtUtil;
import net.syvovia.medical.wz.http.HttpPage;

public class DocSignActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Static, so it is shared by every instance and outlives this activity. When initView returns
     * it holds either the scene that was there before or a newly parsed scene that passed its
     * checks; the update methods and submit read and change it in place.
     */
    public static NSceneInfo sceneInfo;
    private Job job;
    /**
     * Names the server action each request is posted under; an empty value ends the activity in
     * onCreate.
     */
    private String actionName;
    /**
     * Rows of the scene last rendered by initView, the same list handed to the adapter.
     */
    private List<NCellInfo> cells;

    /**
     * Built while the activity is constructed on the main thread, so the Handler binds to the main
     * looper.
     */
    private MyHandler myHandler = new MyHandler(this);
    /**
     * Holds the last scene that was serialized. It starts empty; once it holds a scene,
     * AlertError's cancel rebuilds sceneInfo from it.
     */
    private String sendJson = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doc_sign);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP);
        }
        job = (Job) getIntent().getSerializableExtra("job");
        actionName = (String) getIntent().getSerializableExtra("actionName");
        // finish() does not end onCreate, so the view setup below still runs before the activity
        // closes.
        if (CommonUtil.empty(actionName)) {
            Toast.makeText(this, "无法签约", Toast.LENGTH_LONG).show();
            finish();
        }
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
        // Runs on every resume, so returning to this screen reloads the first scene and replaces
        // whatever form was shown.
        initial();
    }

    /**
     * Only the layout manager is set here; the adapter arrives with the first usable scene in
     * initView.
     */
    private void initDoctorView() {
        RecyclerView rc_3rd = findViewById(R.id.rc_3rd);
        LinearLayoutManager layoutManager = new LinearLayoutManager(ContextUtil.getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        layoutManager.setReverseLayout(false);
        rc_3rd.setHasFixedSize(true);
        rc_3rd.setLayoutManager(layoutManager);
    }

    private void initView(String json) {
        // MyHandler reports empty and "ERROR" replies before calling this, so these returns are
        // silent.
        if (CommonUtil.empty(json)) {
            return;
        }
        if (json.contains("ERROR")) {
            return;
        }
        // Kept so sceneInfo can be restored when the reply is an alert or has no usable content.
        NSceneInfo previousScene = sceneInfo;
        sceneInfo = JsonStringUtil.nSceneInfoFromJsonString(json);
        // Any scene whose name contains "Alert" is shown as a message rather than a form, and its
        // text comes from the "alert" entry of its data map.
        if (sceneInfo != null && sceneInfo.getName() != null && sceneInfo.getName().contains("Alert")) {
            String alert = (String) sceneInfo.getData().get("alert");
            // Semicolons separate lines in the alert text, so "a;b" shows as "a" and "b" on two
            // lines.
            alert = alert.replace(";", "\n");
            // For "AlertError", cancelling rebuilds sceneInfo from the last serialized scene when
            // one exists; for any other alert, cancelling closes the screen.
            if (sceneInfo.getName().equals("AlertError")) {
                showDialog(alert, new PromptDialog.SelectDialogListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        switch (view.getId()) {
                            case R.id.tv_cancel:
                                if (!CommonUtil.empty(sendJson))
                                    sceneInfo = JsonStringUtil.nSceneInfoFromJsonString(sendJson);
                                break;
                        }
                    }
                });
            } else {
                showDialog(alert, new PromptDialog.SelectDialogListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        switch (view.getId()) {
                            case R.id.tv_cancel:
                                finish();
                                break;
                        }
                    }
                });
            }
            // Restored right after the dialog is shown, so the alert scene never replaces the
            // current form.
            sceneInfo = previousScene;
            return;
        }
        // A null parse or a scene reporting no value leaves the previous scene and the shown list
        // unchanged.
        if (sceneInfo == null || !sceneInfo.isHavingValue()) {
            sceneInfo = previousScene;
            return;
        }
        NNavInfo navInfo = sceneInfo.getNavInfo();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(navInfo.getTitle());
        }
        cells = sceneInfo.getTableInfo().getCells();
        // The adapter gets this activity and the scene name along with the cells.
        ThridPartyAdapter thridPartyAdapter = new ThridPartyAdapter(cells, R.layout.adapter_sign, this, sceneInfo.getName());
        RecyclerView recyclerView = findViewById(R.id.rc_3rd);
        recyclerView.setAdapter(thridPartyAdapter);
    }

    /**
     * Shows the spinner and fetches the first scene on a worker thread; the reply reaches initView
     * through MyHandler.
     */
    private void initial() {
        startloading();
        new Thread(new Runnable() {
            @Override
            public void run() {
                SendMessage sendMessage = new SendMessage();
                // Single-quoted JSON-like text in which each user field goes through quoteValue.
                // job and its user are read on the worker thread, so both must be non-null.
                String patient = "{'job_id':" + job.getId() + ",'phone':'" + quoteValue(job.getUser().getPhone()) + "','name':'" + quoteValue(job.getUser().getName()) + "','idCard':'" + quoteValue(job.getUser().getIdentity()) + "'}";
                String jsonString = HttpPage.query3rd(actionName, patient);
                sendMessage.setJsonString(jsonString);
                sendMessage.setCategory(1);
                Message message = new Message();
                message.obj = sendMessage;
                myHandler.sendMessage(message);
            }
        }).start();
    }

    /**
     * Backslashes are doubled before quotes are escaped; in the other order, the backslash added
     * before a quote would itself be doubled. Example: O'Neil becomes O\'Neil and a\b becomes
     * a\\b. A null value becomes the text "null" through String.valueOf.
     */
    private static String quoteValue(Object value) {
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Stores the trimmed text as the right label of the cell at position, and it is the only
     * update method that also redraws the row. Positions at or past the end are ignored: with 3
     * cells, position 3 fails because 3 < 4 and returns, while position 2 passes. Expects the
     * RecyclerView to already hold the ThridPartyAdapter set by initView.
     */
    public void updateNLabelCell(String text, int position) {
        if (sceneInfo == null || sceneInfo.getTableInfo() == null || sceneInfo.getTableInfo().getCells() == null)
            return;
        if (sceneInfo.getTableInfo().getCells().size() < position + 1) {
            return;
        }
        NCellInfo cellInfo = (NCellInfo) sceneInfo.getTableInfo().getCells().get(position);
        cellInfo.setRightLabel(text.trim());
        // The cells list of the rendered scene receives the text without trimming.
        cells.get(position).setRightLabel(text);
        RecyclerView recyclerView = findViewById(R.id.rc_3rd);
        ThridPartyAdapter adapterIn = (ThridPartyAdapter) recyclerView.getAdapter();
        adapterIn.notifyItemChanged(position);
    }

    /**
     * Same bounds rule as updateNLabelCell, but only the trimmed label is stored and no row is
     * redrawn.
     */
    public void updateNLabelTextCell(String text, int position) {
        if (sceneInfo == null || sceneInfo.getTableInfo() == null || sceneInfo.getTableInfo().getCells() == null)
            return;
        if (sceneInfo.getTableInfo().getCells().size() < position + 1) {
            return;
        }
        NCellInfo cellInfo = (NCellInfo) sceneInfo.getTableInfo().getCells().get(position);
        cellInfo.setRightLabel(text.trim());
    }

    /**
     * The picked value is wrapped in a new one-element list that replaces componentData0 entirely.
     */
    public void updateNLabelPickCell(String text, int position) {
        if (sceneInfo == null || sceneInfo.getTableInfo() == null || sceneInfo.getTableInfo().getCells() == null)
            return;
        if (sceneInfo.getTableInfo().getCells().size() < position + 1) {
            return;
        }
        NCellInfo cellInfo = (NCellInfo) sceneInfo.getTableInfo().getCells().get(position);
        List<String> componentData1 = new ArrayList<>();
        componentData1.add(text.trim());
        cellInfo.setComponentData0(componentData1);
    }

    /**
     * comPosition 0 writes componentData0, and any other value, such as 1 or 2, writes
     * componentData1; either way the list is replaced by a new one-element list holding the
     * trimmed text.
     */
    public void updateNIconMultiPickCell(String text, int position, int comPosition) {
        if (sceneInfo == null || sceneInfo.getTableInfo() == null || sceneInfo.getTableInfo().getCells() == null)
            return;
        if (sceneInfo.getTableInfo().getCells().size() < position + 1) {
            return;
        }
        NCellInfo cellInfo = (NCellInfo) sceneInfo.getTableInfo().getCells().get(position);
        List<String> componentData1 = new ArrayList<>();
        componentData1.add(text.trim());
        if (comPosition == 0) {
            cellInfo.setComponentData0(componentData1);
        } else {
            cellInfo.setComponentData1(componentData1);
        }
    }

    /**
     * Same handling as updateNIconMultiPickCell, with the same bounds rule and comPosition split.
     */
    public void updateNLabelMultiPickCell(String text, int position, int comPosition) {
        if (sceneInfo == null || sceneInfo.getTableInfo() == null || sceneInfo.getTableInfo().getCells() == null)
            return;
        if (sceneInfo.getTableInfo().getCells().size() < position + 1) {
            return;
        }
        NCellInfo cellInfo = (NCellInfo) sceneInfo.getTableInfo().getCells().get(position);
        List<String> componentData1 = new ArrayList<>();
        componentData1.add(text.trim());

        if (comPosition == 0) {
            cellInfo.setComponentData0(componentData1);
        } else {
            cellInfo.setComponentData1(componentData1);
        }
    }

    /**
     * The actionName parameter, not the field, selects the server action for this request.
     */
    public void submit(String actionName, String type) {
        startloading();
        final RecyclerView recyclerView = findViewById(R.id.rc_3rd);
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(recyclerView.getWindowToken(), 0);
        }

        // Only type "scene" re-serializes sceneInfo; any other type resends the last sendJson, and
        // if none has been stored yet the call just hides the spinner.
        if (type.equals("scene")) {
            // sendJson is written before validation, so a form that fails the check still becomes
            // the snapshot that an AlertError cancel rebuilds from.
            sendJson = JsonStringUtil.toJsonString(sceneInfo);
            if (sceneInfo.getTableInfo() != null) {
                // A false isRightState stops the submit locally, before any request is sent.
                boolean rightState = sceneInfo.getTableInfo().isRightState();
                if (!rightState) {
                    stoploading();
                    showDialog("值不能为空");
                    return;
                }
            }
        }

        if (CommonUtil.empty(sendJson)) {
            stoploading();
            return;
        }
        // Copied into a final local so the worker sends this snapshot even if sendJson changes
        // before the thread runs.
        final String finalSendJson = sendJson;
        new Thread(new Runnable() {
            @Override
            public void run() {
                SendMessage sendMessage = new SendMessage();
                String jsonString = HttpPage.query3rd(actionName, finalSendJson);
                sendMessage.setJsonString(jsonString);
                sendMessage.setCategory(1);
                Message message = new Message();
                message.obj = sendMessage;
                myHandler.sendMessage(message);
            }
        }).start();
    }

    private void showDialog(String message) {
        PromptDialog normalDialog = new PromptDialog(this, R.style.transparentFrameWindowStyle, message);
        if (!isFinishing()) {
            normalDialog.show();
        }
    }

    /**
     * The listener receives the dialog's item clicks, and initView reacts only to the cancel view.
     */
    private void showDialog(String message, PromptDialog.SelectDialogListener selectDialogListener) {
        PromptDialog normalDialog = new PromptDialog(this, R.style.transparentFrameWindowStyle, message, selectDialogListener);
        if (!isFinishing()) {
            normalDialog.show();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up and the Back key both open DocHomeActivity with the same job and finish this
            // screen without animation.
            Intent intent = new Intent(this, DocHomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            Bundle bundle = new Bundle();
            bundle.putSerializable("job", job);
            intent.putExtras(bundle);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(this, DocHomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            Bundle bundle = new Bundle();
            bundle.putSerializable("job", DocSignActivity.this.job);
            intent.putExtras(bundle);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }


    private void startloading() {
        View ll_load = findViewById(R.id.ll_load);
        ll_load.setVisibility(View.VISIBLE);
    }

    private void stoploading() {
        View ll_load = findViewById(R.id.ll_load);
        ll_load.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Static with a WeakReference, so pending replies do not keep a finished activity in memory.
     * There is no sequence check, so every accepted reply is rendered in the order it arrives.
     */
    static class MyHandler extends Handler {
        private WeakReference<DocSignActivity> mActivity;

        MyHandler(DocSignActivity mActivity) {
            this.mActivity = new WeakReference<>(mActivity);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            DocSignActivity activity = mActivity.get();
            // the activity may already be gone when the request returns
            if (activity == null) {
                return;
            }
            Context context = activity.getApplicationContext();
            SendMessage sendMessage = (SendMessage) msg.obj;
            String bodyString = sendMessage.getJsonString();
            // Connectivity is checked on arrival, so a reply that comes back while offline is
            // shown as a network problem.
            if (!Common.isHavaAvailableNetWork(context)) {
                activity.showDialog("请检查网络链接情况");
                activity.stoploading();
                return;
            }
            if (CommonUtil.empty(bodyString)) {
                activity.showDialog("请检查网络链接情况");
                activity.stoploading();
                return;
            }
            // Checked before the "ERROR" substring test, so an expired token logs the user out
            // instead of showing a generic error.
            if (bodyString.equals("WRONG_TOKEN")) {
                JwtUtil.logout(context);
                activity.showDialog("请重新登录");
                activity.stoploading();
                return;
            }
            if (bodyString.contains("ERROR")) {
                activity.stoploading();
                activity.showDialog("获取数据失败");
                return;
            }
            // Both the first load and submit use category 1, so every accepted reply goes through
            // initView, and the spinner is hidden after rendering.
            switch (sendMessage.getCategory()) {
                case 1:
                    activity.initView(bodyString);
                    activity.stoploading();
                    break;
            }
        }
    }
}
