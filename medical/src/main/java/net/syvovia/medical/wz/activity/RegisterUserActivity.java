/*
 * Collects registration fields from a list of input rows into a static User, validates them when
 * the submit menu item is tapped, and sends the registration request on a background thread. Rows
 * report their text by position through getRegisterDate, which must fill the User before register
 * reads it. register shows the loading view, which also blocks further submits, then posts the
 * server reply as a category-1 SendMessage to MyHandler. The handler holds the activity weakly and
 * runs afterRegister on the main thread, which hides the loading view on failure or opens
 * LoginActivity and finishes on success.
 */
package net.syvovia.medical.wz.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import net.syvovia.medical.wz.bean.User;
import net.syvovia.medical.wz.bean.other.SendMessage;
import net.syvovia.medical.wz.common.adapter.RegisterAdapter;
import net.syvovia.medical.wz.common.util.CommonUtil;
import net.syvovia.medical.wz.common.util.Common;
import net.syvovia.medical.wz.common.util.InputValidator;
import net.syvovia.medical.wz.common.util.RandomValue;
import net.syvovia.medical.wz.http.HttpJob;

public class RegisterUserActivity extends AppCompatActivity {

    /**
     * 静态 user
     */
    private static User user = new User();

    /**
     * Handler
     */
    private MyHandler myHandler = new MyHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The field is static, so without this reset values typed in an earlier instance would
        // still be set when a new screen opens.
        user = new User();
        setContentView(R.layout.activity_register_user);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // 设置 toolbar
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // actionBar 非空
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("注册");
            actionBar.setDisplayShowCustomEnabled(true);
            // setDisplayOptions replaces every display flag at once, so this call decides the
            // final bar look over the separate setters above.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO |
                    ActionBar.DISPLAY_HOME_AS_UP |
                    ActionBar.DISPLAY_SHOW_CUSTOM |
                    ActionBar.DISPLAY_SHOW_TITLE);
        }
        hideSystemUI();
        initListView();
    }

    /**
     * 隐藏系统 UI
     */
    private void hideSystemUI() {
        // Only layout flags are set, so content is drawn behind the system bars with stable
        // insets; no hide flag is given.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /**
     * 用户信息列表
     */
    private void initListView() {
        RecyclerView listviewTips = (RecyclerView) findViewById(R.id.rc_register);
        // The adapter receives this activity, giving it a way to call getRegisterDate for each
        // row.
        RegisterAdapter initTipsAdapter = new RegisterAdapter(this, R.layout.adapter_register);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        layoutManager.setReverseLayout(false);
        // Tells the RecyclerView that adapter changes do not alter its own size, so it need not
        // re-measure itself on each change.
        listviewTips.setHasFixedSize(true);
        listviewTips.setLayoutManager(layoutManager);
        // Item 动画
        listviewTips.setItemAnimator(new DefaultItemAnimator());
        listviewTips.setAdapter(initTipsAdapter);
    }

    /**
     * 获取注册时的信息
     *
     * @param positionAdapter 适配器位置
     * @param date            注册信息
     */
    public void getRegisterDate(int positionAdapter, String date) {
        // Maps a row position to one User field; positions outside 0 to 8 fall to default and the
        // text is dropped.
        switch (positionAdapter) {
            case 0:
                user.setUsername(date);
                break;
            case 1:
                user.setDeviceToken(date);
                break;
            case 2:
                user.setIconInfo(date);
                break;
            case 3:
                user.setName(date);
                break;
            case 4:
                user.setEmail(date);
                break;
            case 5:
                user.setPhone(date);
                break;
            case 6:
                user.setIdentity(date);
                break;
            case 7:
                user.setHomeAddress(date);
                break;
            case 8:
                user.setProfile(date);
                break;
            default:
                break;
        }
    }

    /**
     * 注册
     */
    private void register() {
        String username = user.getUsername();
        final String pwd = user.getDeviceToken();
        String iconInfo = user.getIconInfo();
        String emailTem = user.getEmail();
        final String phone = user.getPhone();
        final String identity = user.getIdentity();
        final String homeAddressTem = user.getHomeAddress();
        final String profileTem = user.getProfile();

        // Empty optional fields are replaced with the fixed text "暂无", e.g. an empty email becomes
        // "暂无", so the empty checks below can only fail for username, pwd, iconInfo, phone or
        // identity.
        final String email = CommonUtil.empty(emailTem) ? "暂无" : emailTem;
        final String homeAddress = CommonUtil.empty(homeAddressTem) ? "暂无" : homeAddressTem;
        final String profile = CommonUtil.empty(profileTem) ? "暂无" : profileTem;


        if (!CommonUtil.empty(username) && !CommonUtil.empty(pwd) && !CommonUtil.empty(iconInfo)
                && !CommonUtil.empty(email) && !CommonUtil.empty(phone) && !CommonUtil.empty(identity)
                && !CommonUtil.empty(homeAddress) && !CommonUtil.empty(profile)) {

            // Checks run in order and stop at the first failure, so only one toast is shown per
            // submit.
            if (!InputValidator.lengthLessVar40(username)) {
                Toast.makeText(getApplicationContext(), "用户名过长", Toast.LENGTH_LONG).show();
                return;
            }
            if (!InputValidator.lengthLessVar290(homeAddress)) {
                Toast.makeText(getApplicationContext(), "地址过长", Toast.LENGTH_LONG).show();
                return;
            }
            if (!InputValidator.lengthLessVar990(profile)) {
                Toast.makeText(getApplicationContext(), "个人简介过长", Toast.LENGTH_LONG).show();
                return;
            }

            boolean validateIdCard = InputValidator.isIdCard(user.getIdentity());
            if (!validateIdCard) {
                Toast.makeText(getApplicationContext(), "身份证号码格式错误", Toast.LENGTH_LONG).show();
                return;
            }

            // An email left empty was replaced above, so only a typed email goes through the
            // format check.
            if (!email.equals("暂无")) {
                boolean isEmail = InputValidator.isEmail(user.getEmail());
                if (!isEmail) {
                    Toast.makeText(getApplicationContext(), "邮箱格式错误", Toast.LENGTH_LONG).show();
                    return;
                }
            }

            boolean isPhone = InputValidator.isPhone(user.getPhone());
            if (!isPhone) {
                Toast.makeText(getApplicationContext(), "手机号吗格式错误", Toast.LENGTH_LONG).show();
                return;
            }

            // pwd comes from the device token field and iconInfo from the icon info field;
            // registration goes on only when both texts match exactly.
            if (!pwd.equals(iconInfo)) {
                Toast.makeText(getApplicationContext(), "两次输入密码不同", Toast.LENGTH_LONG).show();
                return;
            }

            // Sex and birthday are derived from the identity number, which the check above has
            // already accepted.
            final int sex = Common.getSexByIdentity(identity);
            final String birthday = Common.getBirthdayByIdentity(identity);
            // The display name is generated randomly from the sex rather than typed, so its length
            // is checked separately.
            final String name = RandomValue.getChineseName(sex);

            if (!InputValidator.lengthLessVar40(name)) {
                Toast.makeText(getApplicationContext(), "昵称过长", Toast.LENGTH_LONG).show();
                return;
            }

            // The anonymous Runnable can only capture final locals, so the non-final username is
            // copied here.
            final String finalUsername = username;
            // Showing the loading view before starting the thread is what makes
            // onOptionsItemSelected ignore further submits while the request runs.
            findViewById(R.id.ll_load).setVisibility(View.VISIBLE);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SendMessage sendMessageObject = new SendMessage();
                    // HttpJob.add runs on this worker thread; only its returned text is passed
                    // back through the handler.
                    sendMessageObject.setJsonString(HttpJob.add(finalUsername, pwd, name, sex, birthday, phone, email, identity, homeAddress, profile));
                    // Category 1 is the value MyHandler checks before calling afterRegister.
                    sendMessageObject.setCategory(1);
                    Message msg = new Message();
                    msg.obj = sendMessageObject;
                    myHandler.sendMessage(msg);
                }
            }).start();
        } else {
            Toast.makeText(getApplicationContext(), "所有值不能为空", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 注册之后
     *
     * @param strResult 返回 String
     */
    private void afterRegister(String strResult) {
        // An empty reply is treated as a network problem; the loading view is hidden so the user
        // can submit again.
        if (CommonUtil.empty(strResult)) {
            findViewById(R.id.ll_load).setVisibility(View.GONE);
            Toast.makeText(getApplicationContext(), "请检查网络情况", Toast.LENGTH_LONG).show();

        } else if (strResult.contains("ERROR")) {
            findViewById(R.id.ll_load).setVisibility(View.GONE);
            Toast.makeText(getApplicationContext(), "注册失败", Toast.LENGTH_LONG).show();

        } else {
            Intent intent = new Intent(RegisterUserActivity.this, LoginActivity.class);
            // 静默跳转; the sign-in screen that opened this one is below it: come back to that one
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            overridePendingTransition(0, 0);
            startActivity(intent);
            Toast.makeText(getApplicationContext(), "注册成功", Toast.LENGTH_LONG).show();
            // The loading view is left visible on this path because the activity is closing.
            finish();
        }
    }

    /**
     * 菜单
     *
     * @param menu 菜单
     * @return （超级）创建菜单
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_submit_item, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * onKeyDown
     *
     * @param keyCode 按键码
     * @param event   按键事件
     * @return （超级）按下按键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key finishes the activity and then still passes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 菜单栏选择项监听
     *
     * @param item 菜单栏选择项
     * @return （超级）选择项
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // 点击事件 id 号码
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.submit:
                // The loading view doubles as an in-flight flag: submit is acted on only while it
                // is GONE.
                if (findViewById(R.id.ll_load).getVisibility() == View.GONE) {
                    register();
                }
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 静态类解决内存泄漏
     */
    static class MyHandler extends Handler {

        /**
         * A weak reference keeps a pending reply from holding a closed activity in memory.
         */
        private WeakReference<RegisterUserActivity> mActivity;

        MyHandler(RegisterUserActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // May be null when the activity has been collected; the reply is then dropped.
            RegisterUserActivity theActivity = mActivity.get();

            SendMessage sendMessageObject = (SendMessage) msg.obj;
            String jsonString = sendMessageObject.getJsonString();

            // 超类 handleMessage(msg)
            super.handleMessage(msg);
            // Messages of any other category, or arriving after the activity is gone, are ignored.
            if (theActivity != null && sendMessageObject.getCategory() == 1) {
                theActivity.afterRegister(jsonString);
            }
        }
    }
}
