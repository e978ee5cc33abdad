/*
 * Shows a settings list for a signed-in account, serving a doctor when the intent carries a "job"
 * extra and a patient otherwise, and routes each tapped row to an editing screen, an expert-status
 * toggle or logout. onCreate reads both extras, then initInfoView builds a SetAdapter from
 * whichever is present and wires a click listener whose position switch differs per role. The
 * expert toggle runs an HTTP call on a worker thread and posts a SendMessage with category 1 to
 * MyHandler. MyHandler checks the reply on the main thread and passes a success to
 * afterUpdateExpert, which rebuilds the list. Logout clears the stored credentials, unregisters
 * push according to the device type and restarts at LoginActivity.
 */
package net.syvovia.medical.wz.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.huawei.hms.support.api.push.HuaweiPush;
import com.meizu.cloud.pushsdk.PushManager;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.lang.ref.WeakReference;

import net.syvovia.medical.wz.R;
import net.syvovia.medical.wz.activity.doctor.DocHomeActivity;
import net.syvovia.medical.wz.activity.doctor.DocReviseActivity;
import net.syvovia.medical.wz.activity.doctor.DocRevisePasswordActivity;
import net.syvovia.medical.wz.activity.doctor.DocRevisePhoneActivity;
import net.syvovia.medical.wz.activity.service.PushNotificationService;
import net.syvovia.medical.wz.activity.user.UserHomeActivity;
import net.syvovia.medical.wz.activity.user.UserReviseActivity;
import net.syvovia.medical.wz.activity.user.UserRevisePasswordActivity;
import net.syvovia.medical.wz.activity.user.UserRevisePhoneActivity;
import net.syvovia.medical.wz.bean.Job;
import net.syvovia.medical.wz.bean.other.SendMessage;
import net.syvovia.medical.wz.common.ContextUtil;
import net.syvovia.medical.wz.common.MobileTypeUtil;
import net.syvovia.medical.wz.common.adapter.SetAdapter;
import net.syvovia.medical.wz.common.myInterface.OnItemClickListener;
import net.syvovia.medical.wz.common.overide.PromptDialog;
import net.syvovia.medical.wz.common.overide.QuitDialog;
import net.syvovia.medical.wz.common.push.HuaweiPushRevicer;
import net.syvovia.medical.wz.common.push.MeizuPushRevicer;
import net.syvovia.medical.wz.common.util.CommonUtil;
import net.syvovia.medical.wz.common.util.Common;
import net.syvovia.medical.wz.common.util.JsonStringUtil;
import net.syvovia.medical.wz.common.util.JwtUtil;
import net.syvovia.medical.wz.http.HttpJob;

public class SetActivity extends AppCompatActivity
{
  /*设置列表
   * 退出==>清空记住的密码==>返回登陆界面
   */
  private Job job;
  /**
   * Patient session, used only when job is null; every branch tests job first, so the doctor role
   * wins if both extras are present.
   */
  private Job patientJob;
  /**
   * Created with the activity so worker threads can post results back to it; MyHandler holds the
   * activity only weakly, so a pending request does not keep a finished activity alive.
   */
  private MyHandler myHandler = new MyHandler(this);

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_set);

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setTitle("设置");
      actionBar.setDisplayShowCustomEnabled(true);
      actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_USE_LOGO);
    }

    // 获取传过来的数据
    Intent intent = getIntent();
    // Either extra may be absent, and getSerializableExtra returns null for a missing key; a
    // non-null job means the doctor role, otherwise patientJob is used.
    job = (Job) intent.getSerializableExtra("job");
    patientJob = (Job) intent.getSerializableExtra("patientJob");
    hideSystemUI();//内容延伸到状态栏下
    initInfoView();
  }

  // Lays the content out under the status bar with a stable layout.
  private void hideSystemUI()
  {
    // LAYOUT_FULLSCREEN lets the content draw behind the status bar and LAYOUT_STABLE keeps the
    // insets fixed; no HIDE flag is set, so the bars stay visible.
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
  }

  /*
  *退出当前账户，清除记住的用户名密码
   */
  public void quit()
  {
    // The "NamePwd" preferences hold the remembered login; clearing them before leaving means
    // LoginActivity opens without the previous credentials.
    SharedPreferences pref = getSharedPreferences("NamePwd", MODE_PRIVATE);
    Common.clearLog(pref);
    //退出应用时注销推送
    stopSer();
    Intent intent = new Intent(this, LoginActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    // NEW_TASK with CLEAR_TASK drops every activity in the task, so Back from the login screen
    // cannot return to a signed-in page.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);//清空之前开启的其他Activity
    startActivity(intent);
    // Passing 0, 0 turns off the transition animation, as every navigation in this class does.
    overridePendingTransition(0, 0);
    finish();
  }

  //注销推送
  private void stopSer()
  {
    //根据手机类型判断
    int mobileType = MobileTypeUtil.getMobileType();
    // Each case shuts down a different push channel, chosen by the integer MobileTypeUtil returns;
    // any other value matches no case and leaves push untouched.
    switch (mobileType) {
      case 2:
        // Without a Huawei API client there is nothing to unregister, so the method returns early.
        if (ContextUtil.getClient() == null) {
          return;
        }
        if (ContextUtil.getClient().isConnected()) {
          // deleteToken runs on a new thread rather than the UI thread; a failure is only logged,
          // so logout goes ahead whether or not the token is removed.
          new Thread() {
            @Override
            public void run()
            {
              String token = HuaweiPushRevicer.huaweiToken;
              Log.i("huawei", "删除Token：" + token);
              // A null or empty token, for example before the receiver has stored one, skips the
              // delete call.
              if (!TextUtils.isEmpty(token)) {
                try {
                  HuaweiPush.HuaweiPushApi.deleteToken(ContextUtil.getClient(), token);
                }
                catch (Exception e) {
                  Log.i("huawei", "删除Token失败:" + e.getMessage());
                }
              }
            }
          }.start();
        }
        else {
          Log.i("huawei", "注销token失败，原因：HuaweiApiClient未连接");
          // When the client is not connected, no token is deleted on this pass; connect() only
          // starts a connection attempt.
          ContextUtil.getClient().connect();
        }
        break;
      case 1:
        // Pauses MiPush delivery for the application context.
        MiPushClient.pausePush(ContextUtil.getContext(), null);
        break;
      case 3:
        // The final false turns the Meizu push switch off for the token held by MeizuPushRevicer.
        PushManager.switchPush(ContextUtil.getContext(), "YOUR_MEIZU_APP_ID", "YOUR_MEIZU_APP_KEY", MeizuPushRevicer.meizuToken, false);
        break;
      case 0:
        // The static job field of the service is cleared first so it no longer holds the
        // logged-out session, then the service is stopped.
        PushNotificationService.job = null;
        Intent service = new Intent();
        service.setClass(this, PushNotificationService.class);
        stopService(service);
        break;
    }
  }

  /*
  *弹出询问对话框
   */
  private void showDialog(QuitDialog.SelectDialogListener selectDialogListener, String title, String msg)
  {
    // The listener receives taps inside the dialog; each caller checks the tapped view id against
    // R.id.tv_submit so it acts only on confirmation.
    QuitDialog dialog = new QuitDialog(SetActivity.this, R.style.transparentFrameWindowStyle, selectDialogListener, title, msg);
    // A finishing activity has no usable window for a dialog, so nothing is shown then.
    if (!this.isFinishing()) {
      dialog.show();
    }
  }

  /*
  *初始化展示信息
   */
  private void initInfoView()
  {
    RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rc_set);
    // A vertical, non-reversed layout puts row 0 at the top, so adapter positions line up with the
    // switch cases below.
    LinearLayoutManager manager = new LinearLayoutManager(ContextUtil.getContext());
    manager.setOrientation(LinearLayoutManager.VERTICAL);
    manager.setReverseLayout(false);
    recyclerView.setHasFixedSize(true);
    recyclerView.setLayoutManager(manager);

    // The doctor adapter is built when job is present, otherwise the patient adapter;
    // afterUpdateExpert calls this method again after a successful toggle, creating a fresh
    // adapter and listener from the updated job.
    SetAdapter setAdapter = null;
    if (job != null) {
      setAdapter = new SetAdapter(getApplicationContext(), R.layout.adapter_set, job);
    }
    if (job == null) {
      setAdapter = new SetAdapter(getApplicationContext(), R.layout.adapter_set, patientJob);
    }
    setAdapter.setOnItemClickListener(new OnItemClickListener()
    {
      @Override
      public void onItemClick(View view, int position)
      {
        // Doctor and patient lists number their rows differently; the doctor switch returns at its
        // end, so the patient switch below runs only when job is null.
        if (job != null) {
          switch (position) {
            case 0:
              // Each navigation passes the current session, starts the target without animation
              // and finishes this activity, so this screen is not kept beneath the new one.
              Intent intent = new Intent(SetActivity.this, IconActivity.class);
              intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
              Bundle bundle = new Bundle();
              bundle.putSerializable("job", job);
              intent.putExtras(bundle);
              startActivity(intent);
              overridePendingTransition(0, 0);
              finish();
              break;
            case 1:
              Intent intent1 = new Intent(SetActivity.this, DocReviseActivity.class);
              intent1.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
              Bundle bundle1 = new Bundle();
              bundle1.putSerializable("job", job);
              // The "title" extra selects what DocReviseActivity edits; this case, case 3 and case
              // 6 open the same activity with "title", "goodAt" and "identity".
              bundle1.putSerializable("title", "title");
              intent1.putExtras(bundle1);
              startActivity(intent1);
              overridePendingTransition(0, 0);
              finish();
              break;
            case 2:
              // The dialog text offers the opposite of the current state, e.g. a doctor whose
              // isDoctorExpert() is false sees 切换为专家.
              final String title = job.getDoctorInfo().isDoctorExpert() ? "切换为普通医生" : "切换为专家";
              showDialog(new QuitDialog.SelectDialogListener()
              {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                  int viewId = view.getId();
                  if (viewId == R.id.tv_submit) {
                    // When hasExpert() is false the confirmation does nothing: no loading view and
                    // no request.
                    if (!job.hasExpert()) {
                      return;
                    }
                    // The loading overlay stays visible until MyHandler or afterUpdateExpert calls
                    // stoploading on one of their result paths.
                    startloading();
                    new Thread(new Runnable()
                    {
                      @Override
                      public void run()
                      {
                        SendMessage send = new SendMessage();
                        String tMe = null;
                        // The request sends the inverse of the current flag: a non-expert gets
                        // updateExpert(id, 1); for an expert this branch is skipped and the
                        // ternary issues updateExpert(id, 0). job is not changed on this thread,
                        // so one tap makes exactly one request.
                        if (!job.getDoctorInfo().isDoctorExpert()) {
                          tMe = HttpJob.updateExpert(job.getId(), 1);
                        }
                        tMe = (job.getDoctorInfo().isDoctorExpert())
                            ? HttpJob.updateExpert(job.getId(), 0)
                            : tMe;
                        send.setJsonString(tMe);
                        // Category 1 is the value MyHandler dispatches to afterUpdateExpert.
                        send.setCategory(1);
                        Message msg = new Message();
                        msg.obj = send;
                        // The handler was created on the main thread, so the reply is handled and
                        // the views are changed there, not on this worker.
                        myHandler.sendMessage(msg);
                      }
                    }).start();


                  }
                }
              }, title, "提示");
              break;
            case 3:
              Intent intent3 = new Intent(SetActivity.this, DocReviseActivity.class);
              intent3.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
              Bundle bundle3 = new Bundle();
              bundle3.putSerializable("job", job);
              bundle3.putSerializable("title", "goodAt");
              intent3.putExtras(bundle3);
              startActivity(intent3);
              overridePendingTransition(0, 0);
              finish();
              break;
            // Positions 4, 5 and 9 have no action in the doctor list.
            case 4:
              break;
            case 5:
              break;
            case 6:
              Intent intent6 = new Intent(SetActivity.this, DocReviseActivity.class);
              intent6.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
              Bundle bundle6 = new Bundle();
              bundle6.putSerializable("job", job);
              bundle6.putSerializable("title", "identity");
              intent6.putExtras(bundle6);
              startActivity(intent6);
              overridePendingTransition(0, 0);
              finish();
              break;
            case 7:
              Intent intent7 = new Intent(SetActivity.this, DocRevisePhoneActivity.class);
              intent7.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
              Bundle bundle7 = new Bundle();
              bundle7.putSerializable("job", job);
              intent7.putExtras(bundle7);
              startActivity(intent7);
              overridePendingTransition(0, 0);
              finish();
              break;
            case 8:
              Intent intent8 = new Intent(SetActivity.this, DocRevisePasswordActivity.class);
              intent8.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
              Bundle bundle8 = new Bundle();
              bundle8.putSerializable("job", job);
              intent8.putExtras(bundle8);
              startActivity(intent8);
              overridePendingTransition(0, 0);
              finish();
              break;
            //空位置
            case 9:
              break;
            case 10:
              // Logout asks for confirmation first; quit() runs only when the submit view is
              // tapped.
              showDialog(new QuitDialog.SelectDialogListener()
              {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                  int viewId = view.getId();
                  if (viewId == R.id.tv_submit) {
                    quit();
                  }
                }
              }, null, null);
              break;
          }
          return;
        }
        // Patient rows: 0 icon, 2 profile, 3 phone, 4 password and 6 logout, each passing
        // patientJob instead of job.
        switch (position) {
          case 0:
            Intent intent = new Intent(SetActivity.this, IconActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            Bundle bundle = new Bundle();
            bundle.putSerializable("patientJob", patientJob);
            intent.putExtras(bundle);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
            break;
          // Patient positions 1 and 5 have no action.
          case 1:
            break;
          case 2:
            Intent intent2 = new Intent(SetActivity.this, UserReviseActivity.class);
            intent2.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            Bundle bundle2 = new Bundle();
            bundle2.putSerializable("patientJob", patientJob);
            intent2.putExtras(bundle2);
            startActivity(intent2);
            overridePendingTransition(0, 0);
            finish();
            break;
          case 3:
            Intent intent3 = new Intent(SetActivity.this, UserRevisePhoneActivity.class);
            intent3.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            Bundle bundle3 = new Bundle();
            bundle3.putSerializable("patientJob", patientJob);
            intent3.putExtras(bundle3);
            startActivity(intent3);
            overridePendingTransition(0, 0);
            finish();
            break;
          case 4:
            Intent intent4 = new Intent(SetActivity.this, UserRevisePasswordActivity.class);
            intent4.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            Bundle bundle4 = new Bundle();
            bundle4.putSerializable("patientJob", patientJob);
            intent4.putExtras(bundle4);
            startActivity(intent4);
            overridePendingTransition(0, 0);
            finish();
            break;
          case 5:
            break;
          case 6:
            // As for doctors, logout (position 6 here, 10 for doctors) is confirmed before quit().
            showDialog(new QuitDialog.SelectDialogListener()
            {
              @Override
              public void onItemClick(AdapterView<?> parent, View view, int position, long id)
              {
                int viewId = view.getId();
                if (viewId == R.id.tv_submit) {
                  quit();
                }
              }
            }, null, null);
            break;
        }
      }
    });
    recyclerView.setAdapter(setAdapter);
  }

  //弹出提示框
  private void showDialog(String msg)
  {
    // Single-argument overload used for result and error messages; unlike the other showDialog it
    // takes no listener and only shows text.
    PromptDialog dialog = new PromptDialog(SetActivity.this, R.style.transparentFrameWindowStyle, msg);
    if (!this.isFinishing()) {
      dialog.show();
    }
  }

  /*
  *验证更换医生类型是否有效，刷新页面
   */
  private void afterUpdateExpert(String msg)
  {
    // Repeats MyHandler's empty and ERROR checks on the raw reply; each branch hides the loading
    // view before returning.
    if (CommonUtil.empty(msg)) {
      showDialog("请检查网络链接情况");
      stoploading();
      return;
    }
    if (msg.contains("ERROR")) {
      stoploading();
      showDialog("修改失败");
      return;
    }
    stoploading();
    // The reply body is parsed as the updated job, replacing the field so later taps and
    // navigation carry the new expert state; initInfoView then rebuilds the list from it.
    job = JsonStringUtil.jobFromJsonString(msg);
    initInfoView();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // The toolbar up arrow returns to the home screen for the current role, passing the session
    // along, and finishes this screen.
    if (item.getItemId() == android.R.id.home) {
      if (job != null) {
        Intent intent = new Intent(SetActivity.this, DocHomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        Bundle bundle = new Bundle();
        bundle.putSerializable("job", job);
        intent.putExtras(bundle);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
      }
      else {
        Intent intent = new Intent(SetActivity.this, UserHomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        Bundle bundle = new Bundle();
        bundle.putSerializable("patientJob", patientJob);
        intent.putExtras(bundle);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
      }
    }
    // Calling super last keeps the default handling for any other menu item.
    return super.onOptionsItemSelected(item);
  }

  /**
   * 按下返回键
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // Back mirrors the up arrow but also clears the task as it starts the home screen, so the
    // stack holds only that screen.
    switch (keyCode) {
      case KeyEvent.KEYCODE_BACK:
        if (job != null) {
          Intent intent = new Intent(SetActivity.this, DocHomeActivity.class);
          intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
          Bundle bundle = new Bundle();
          bundle.putSerializable("job", job);
          intent.putExtras(bundle);
          startActivity(intent);
          overridePendingTransition(0, 0);
          finish();
          // Returning true marks the key as consumed in the doctor branch.
          return true;
        }
        else {
          Intent intent = new Intent(SetActivity.this, UserHomeActivity.class);
          intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
          Bundle bundle = new Bundle();
          bundle.putSerializable("patientJob", patientJob);
          intent.putExtras(bundle);
          startActivity(intent);
          overridePendingTransition(0, 0);
          finish();
        }
        break;
      default:
        break;
    }
    return super.onKeyDown(keyCode, event);
  }

  /*
  *开始等待界面
   */
  private void startloading()
  {
    // R.id.ll_load is the overlay shown during the expert request; GONE in stoploading also frees
    // its layout space.
    findViewById(R.id.ll_load).setVisibility(View.VISIBLE);
  }

  /*
 *终止等待界面
  */
  private void stoploading()
  {
    findViewById(R.id.ll_load).setVisibility(View.GONE);
  }

  /**
   * Static so it holds no implicit reference to the activity; the WeakReference is its only link.
   */
  static class MyHandler extends Handler
  {
    private WeakReference<SetActivity> mActivity;

    MyHandler(SetActivity activity)
    {
      mActivity = new WeakReference<>(activity);
    }

    @Override
    public void handleMessage(Message msg)
    {
      super.handleMessage(msg);
      // Every message posted here carries a SendMessage in obj; the cast fails for any other
      // payload.
      SendMessage tempMessage = (SendMessage) msg.obj;
      final SetActivity activity = mActivity.get();
      // If the activity has already been collected, the reply is dropped.
      if (activity == null) {
        return;
      }
      String tempResult = tempMessage.getJsonString();
      // The checks run in order: no network, empty reply, WRONG_TOKEN, then any ERROR text; each
      // shows its prompt, hides the loading view and stops.
      if (!Common.isHavaAvailableNetWork(activity.getApplicationContext())) {
        activity.showDialog("请检查网络链接情况");
        activity.stoploading();
        return;
      }
      if (CommonUtil.empty(tempResult)) {
        activity.showDialog("请检查网络链接情况");
        activity.stoploading();
        return;
      }
      // An exact WRONG_TOKEN reply ends the session through JwtUtil.logout before asking the user
      // to sign in again.
      if (tempResult.equals("WRONG_TOKEN")) {
        JwtUtil.logout(activity.getApplicationContext());
        activity.showDialog("请重新登录");
        activity.stoploading();
        return;
      }
      if (tempResult.contains("ERROR")) {
        activity.stoploading();
        activity.showDialog("修改失败");
        return;
      }
      // Only category 1 is dispatched, to afterUpdateExpert.
      if (tempMessage.getCategory() == 1) {
        activity.afterUpdateExpert(tempResult);
      }
    }
  }
}
