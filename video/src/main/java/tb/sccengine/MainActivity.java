/*
 * Login screen for joining a room by ID, with a settings dialog for nickname, site address and
 * three feature switches. The join button is enabled only while the room field is non-empty.
 * Clicking it saves the room name and opens RoomActivity with the room ID and the saved nickname
 * as extras. Every value crosses launches through SharedPereferencesUtils: the room field is
 * pre-filled from it, and the dialog reads its initial values from it and writes them back on
 * confirm. Both button handlers go through the shared static debounce isFastDoubleClick.
 */
package tb.sccengine;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class MainActivity extends AppCompatActivity {

    Button mbtnJoin;
    EditText mEtID;
    /**
     * The three switches belong to the settings dialog layout and stay null until _showDialog has
     * inflated it at least once.
     */
    SwitchButton mp2pSwitch;
    SwitchButton mTranscodingSwitch;
    SwitchButton mEvaluateSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        getSupportActionBar().hide();

        mEtID = findViewById(R.id.et_confid);
        // Pre-fills the last joined room; the stored default is an empty string, so a fresh
        // install starts with the join button disabled.
        mEtID.setText(SharedPereferencesUtils.getRoomName(this));
        mbtnJoin = findViewById(R.id.btn_join);
        // Sets the initial state by hand, because afterTextChanged fires only on later edits and
        // not for the text loaded here.
        mbtnJoin.setEnabled(mEtID.getText().length() > 0);

        mEtID.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                mbtnJoin.setEnabled(s.length() > 0);
            }
        });

        mbtnJoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Drops a click that comes within 500 ms of the last accepted click, so one double
                // tap cannot start RoomActivity twice.
                if(isFastDoubleClick()) return;
                final String id = mEtID.getText().toString();

                // Saved before launching so the next time this screen is created, the field is
                // pre-filled with this room.
                SharedPereferencesUtils.setRoomName(MainActivity.this, id);

                Intent intnet = new Intent(MainActivity.this, RoomActivity.class);
                intnet.putExtra("confid", id);
                // The nickname comes from preferences and not from any field on this screen, so it
                // is whatever the settings dialog last saved, or brand plus model.
                intnet.putExtra("userDispalyName", SharedPereferencesUtils.getNickName(MainActivity.this));
                startActivity(intnet);
            }
        });


        findViewById(R.id.tvset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing true skips the first-time check, so the settings dialog opens on every
                // tap.
                _showDialog(true);
            }
        });

        //首次打开App 显示首次配置对话框
        _showDialog(false);
    }

    /**
     * 显示配置对话框
     *
     */
    private void _showDialog(boolean ret) {
        // The dialog opens when the first-time flag is still true or when ret forces it; otherwise
        // the method does nothing.
        if (SharedPereferencesUtils.getIsFirstTime(this) || ret) {
            String siteName = SharedPereferencesUtils.getSitename(this);
            String nickName = SharedPereferencesUtils.getNickName(this);
            boolean p2p = SharedPereferencesUtils.getP2p(this);
            boolean transcoding = SharedPereferencesUtils.getTranscoding(this);
            boolean evaluate = SharedPereferencesUtils.getEvaluate(this);
            View loginView = getLayoutInflater().inflate(R.layout.dlg_first_login, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(loginView);
            // Not cancelable, so back and outside taps do not close it; the sure button is the
            // only exit.
            builder.setCancelable(false);
            final AlertDialog dialog = builder.show();
            final EditText tvSiteName = loginView.findViewById(R.id.tv_siteName);
            tvSiteName.setText(siteName);
            final EditText etNickName = loginView.findViewById(R.id.et_nickname);
            etNickName.setText(nickName);
            mp2pSwitch = loginView.findViewById(R.id.toggleButton_p2p);
            mp2pSwitch.setChecked(p2p);
            mTranscodingSwitch = loginView.findViewById(R.id.toggleButton_transcoding);
            mTranscodingSwitch.setChecked(transcoding);
            mEvaluateSwitch = loginView.findViewById(R.id.toggleButton_evaluate_performance);
            mEvaluateSwitch.setChecked(evaluate);
            Button btnSure = loginView.findViewById(R.id.btn_sure);
            // The dialog is stored on the button and read back in its click handler through
            // getTag.
            btnSure.setTag(dialog);
            btnSure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(isFastDoubleClick()) return;
                    String ccstudentNickName = etNickName.getText().toString();
                    // An empty nickname is replaced in the field itself, so the brand plus model
                    // fallback is what gets saved below.
                    if (ccstudentNickName.equals("")) {
                        etNickName.setText(Build.BRAND + Build.MODEL);
                    }

                    // An empty site field is filled with the fixed default address before saving,
                    // the same value getSitename returns when nothing is stored.
                    if (tvSiteName.getText().toString().equals("")) {
                        tvSiteName.setText("https://sccserver.example");
                    }

                    SharedPereferencesUtils.setNickName(MainActivity.this, etNickName.getText().toString());
                    SharedPereferencesUtils.saveSiteName(MainActivity.this, tvSiteName.getText().toString());
                    SharedPereferencesUtils.setP2p(MainActivity.this, mp2pSwitch.isChecked());
                    SharedPereferencesUtils.setTranscoding(MainActivity.this, mTranscodingSwitch.isChecked());
                    SharedPereferencesUtils.setEvaluate(MainActivity.this, mEvaluateSwitch.isChecked());
                    AlertDialog dialog = (AlertDialog) v.getTag();
                    dialog.dismiss();
                }
            });
            //不再弹出登录界面了
            SharedPereferencesUtils.setIsFirstTime(this, false);
        }
    }

    // 防止连续点击
    private static long slastClickTime;
    /**
     * The timestamp is static and shared by every caller. A click counts only when more than 0 and
     * under 500 ms have passed since the last accepted click, and rejected clicks do not move the
     * timestamp. For example, accepted at 1000, then 1300 is rejected (gap 300), then 1600 is
     * accepted (gap 600). A gap of zero or less is treated as a new click.
     */
    public static boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        long timeD = time - slastClickTime;
        if ( 0 < timeD && timeD < 500) {
            return true;
        }
        slastClickTime = time;
        return false;
    }
}
