/*
 * Serves as the shared base of chat screens. It wires the input bar (text field, voice toggle,
 * emoji and more panels), keeps the shown conversation in messagesDia behind a RecyclerView, and
 * keeps outgoing messages as pending draft rows until the server answers. Subclasses supply the
 * scene, the adapter and the loading and layout hooks, and onCreate must run first, then initView,
 * because initHideView, initDraft and the send methods read the views and jobs it sets. Background
 * work posts SendMessage objects to MyHandler, which branches on their category to show a full
 * list, prepend an older page, append a received message or settle a send. A settled send deletes
 * its draft on success or stores it with sent 3, and addSendErrorMessage later merges such drafts
 * back into the list.
 */
package net.syvovia.medical.wz.activity.extension;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.media.ExifInterface;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.ui.ImageGridActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ExecutorService;

import net.syvovia.medical.wz.activity.R;
import net.syvovia.medical.wz.bean.Agency;
import net.syvovia.medical.wz.bean.Job;
import net.syvovia.medical.wz.bean.Msg;
import net.syvovia.medical.wz.bean.coredata.CdDraftMsg;
import net.syvovia.medical.wz.bean.coredata.CdInfo;
import net.syvovia.medical.wz.bean.coredata.CdJobJson;
import net.syvovia.medical.wz.bean.other.SendMessage;
import net.syvovia.medical.wz.common.adapter.DocMessagesDiaAdapter;
import net.syvovia.medical.wz.common.adapter.EmojiAdapter;
import net.syvovia.medical.wz.common.adapter.ViewPagerAdapter;
import net.syvovia.medical.wz.common.dao.DaoCdDraftMessage;
import net.syvovia.medical.wz.common.dao.DaoCdInfo;
import net.syvovia.medical.wz.common.dao.DaoCdJobJson;
import net.syvovia.medical.wz.common.dao.DaoCdNewVoiceMessage;
import net.syvovia.medical.wz.common.overide.ComparatorMessageOverid;
import net.syvovia.medical.wz.common.overide.PressToSpeakListener;
import net.syvovia.medical.wz.common.util.CommonUtil;
import net.syvovia.medical.wz.common.util.AudioRecoderUtils;
import net.syvovia.medical.wz.common.util.Common;
import net.syvovia.medical.wz.common.util.EmojiUtils;
import net.syvovia.medical.wz.common.util.JsonStringUtil;
import net.syvovia.medical.wz.common.util.JwtUtil;
import net.syvovia.medical.wz.http.HttpMsg;
import net.syvovia.medical.wz.http.HttpUtil;

/**
 * Subclasses must implement scene(), the adapter factory and the loading and layout hooks that
 * MyHandler calls; the concrete methods here act on messagesDia, lvMessageDia and the draft tables
 * through them.
 */
public abstract class DocChatExtensionActivity extends AppCompatActivity {
    /**
     * sendJob() returns job as the sender, and jobReceived is the chat partner; both come from the
     * launch Intent in initView, and draft, cache and contact keys are built from their ids, so
     * they must be set before any of those calls.
     */
    public Job job, jobReceived;
    public Agency agency;
    public InputMethodManager imm;
    public TextView secondPage, secondPage_emoji;
    public TextView fristPage, fristPage_emoji;
    public TextView username;

    /**
     * Static, so one list is shared by every instance of any subclass; onCreate and showMessages
     * replace it with a new empty list, and showMessages does so before handing attachments to
     * initImageMessage.
     */
    public static List<Msg> imageMessages;

    public ProgressBar load;
    /**
     * The rows the RecyclerView adapter shows; the send methods append at the end and scroll
     * there. After any change here the matching notify call must follow, and a list whose first
     * entry has id -1 is treated throughout as holding no real messages.
     */
    public List<Msg> messagesDia;
    public RecyclerView lvMessageDia;
    public LinearLayout llShowMore;
    public LinearLayout llEmoji;
    public RelativeLayout rlInputVoiceAnim;
    public RelativeLayout rlVoiceAnim;
    public RelativeLayout rlCancel;
    public ImageButton btShowMore;
    public ImageButton btEmoji;
    public ImageButton btVoice;
    public Button btSend;
    public TextView tvInput;
    public LinearLayout llBottom;
    public TextView tvSpeak;
    public LinearLayout inputVoice;

    public EditText etSendMessage;
    /**
     * Name of a file inside getFilesDir() that the request-code 2 permission result decodes and
     * inserts into the media store; it must be set before that permission request is made.
     */
    public String saveFilename;
    /**
     * Compared by id and size in handler case 4; when the finished download matches it, the whole
     * adapter is refreshed instead of a single row.
     */
    public Msg lastMessage;

    public View inflated_emoji;
    public View inflated_more;
    public View inflated_voice_anim;

    public Thread send;
    public long clickTime;

    public PopupWindow popupWindow;
    public ExecutorService executorSendService;
    public ExecutorService executorSendServiceIcon;
    public ExecutorService executorService;
    public Queue<Msg> messagesDownload = new LinkedList();
    /**
     * Handler case 13 appends each job whose info it has just stored here before calling
     * downLoadAttachment.
     */
    public Queue<Job> iconDownload = new LinkedList();
    public boolean isLayingView = false;
    /**
     * Cleared by handler case 2 when an older page comes back null, led by an id -1 entry, or
     * holding fewer than 15 messages.
     */
    public boolean isCanLoadMoreMessage = true;
    public boolean isLoadingMoreMessage = false;
    /**
     * Set to true by each send method here, and set back to false on every exit of handler cases
     * 3, 5, 11 and 12, including failures and a WRONG_TOKEN answer.
     */
    public boolean isSending = false;
    public boolean isScrollDown = false;
    /**
     * Starts true, so the first startLoading call does nothing until stopLoading has run once; the
     * flag keeps repeated calls from toggling visibility again.
     */
    private boolean isLoading = true;
    public boolean isVoice = false;
    public boolean canSensorManager = true;
    public boolean isMove = false;
    public PowerManager.WakeLock localWakeLock = null;
    public PowerManager localPowerManager = null;
    public SensorManager sensorManager;
    public AudioRecoderUtils audioRecoderUtils;
    public float[] gravity = new float[3];
    public float[] linear_acceleration = new float[3];
    /**
     * Time of the newest message that still shows its time stamp. A later sent or received message
     * keeps its own time only if it is more than 90 minutes (5,400,000 ms) past this value,
     * otherwise its time is cleared; while this is null, every such message loses its time.
     */
    public Date lastShowTime;
    public View rootView;

    /**
     * Only sets the layout, the input method manager and a fresh shared imageMessages list; the
     * subclass must then call initView before any method that touches views or jobs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_chat);
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imageMessages = new ArrayList<>();
    }

    /**
     * Inflates the three ViewStubs, caches every view the other methods use, then reads job,
     * jobReceived and agency from the Intent extras. A ViewStub leaves the hierarchy once
     * inflated, so a second call fails on the null stub; initHideView reads inflated_more and
     * inflated_emoji and must come after this.
     */
    public void initView() {
        ViewStub stubEmoji = (ViewStub) findViewById(R.id.stub_emoji);
        ViewStub stubMore = (ViewStub) findViewById(R.id.stub_more);
        ViewStub stubVoiceAnim = (ViewStub) findViewById(R.id.stub_voice_anim);
        inflated_emoji = stubEmoji.inflate();
        inflated_more = stubMore.inflate();
        inflated_voice_anim = stubVoiceAnim.inflate();
        llShowMore = (LinearLayout) inflated_more.findViewById(R.id.llAddMore);
        llEmoji = (LinearLayout) inflated_emoji.findViewById(R.id.llEmoji);
        tvInput = (TextView) inflated_voice_anim.findViewById(R.id.tv_input);
        rlInputVoiceAnim = (RelativeLayout) inflated_voice_anim.findViewById(R.id.view_talk);
        rlVoiceAnim = (RelativeLayout) inflated_voice_anim.findViewById(R.id.rl_input);
        rlCancel = (RelativeLayout) inflated_voice_anim.findViewById(R.id.rl_cancle);

        btShowMore = (ImageButton) findViewById(R.id.btMore);
        btEmoji = (ImageButton) findViewById(R.id.btEmoji);
        btVoice = (ImageButton) findViewById(R.id.btVoice);
        llBottom = (LinearLayout) findViewById(R.id.ll_bottom);
        tvSpeak = (TextView) findViewById(R.id.tv_speak);
        inputVoice = (LinearLayout) findViewById(R.id.btn_press_to_speak);
        btSend = (Button) findViewById(R.id.btSend);
        etSendMessage = (EditText) findViewById(R.id.etSend);
        fristPage = (TextView) inflated_more.findViewById(R.id.tv_page_frist);
        secondPage = (TextView) inflated_more.findViewById(R.id.tv_page_second);
        fristPage_emoji = (TextView) inflated_emoji.findViewById(R.id.tv_page_frist_emoji);
        secondPage_emoji = (TextView) inflated_emoji.findViewById(R.id.tv_page_second_emoji);
        lvMessageDia = (RecyclerView) findViewById(R.id.lvMessagesDia);
        load = (ProgressBar) findViewById(R.id.progressBar);
        // The launch Intent must carry a "doc2UserJobReceived" Job, since initDraft, saveDraft,
        // draftOf and the contact keys call getId() on jobReceived.
        Intent i_getvalue = getIntent();
        job = (Job) i_getvalue.getSerializableExtra("job");
        jobReceived = (Job) i_getvalue.getSerializableExtra("doc2UserJobReceived");
        agency = (Agency) i_getvalue.getSerializableExtra("agency");
    }

    /**
     * Hooks keyboard detection onto every global layout pass, then builds the two-page more panel
     * and the two-page emoji panel, each with a pager whose pair of dots tracks the selected page.
     */
    public void initHideView() {
        rootView = findViewById(R.id.ll_chat);
        // Runs on every layout pass of the chat root, so detectKeyBoardState is called often and
        // must stay cheap; it is how the panels learn the keyboard height.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                //判断窗口可见区域大小
                detectKeyBoardState();
            }
        });
        /*
        初始化More页面
        */
        ViewPager vp = (ViewPager) inflated_more.findViewById(R.id.viewpager);
        LayoutInflater inflater = getLayoutInflater();
        View viewFrist = inflater.inflate(R.layout.viewpager_frist, null);
        // Only the first more page gets click handlers, for the gallery picker and the camera; the
        // second page is shown as inflated.
        View viewSecond = inflater.inflate(R.layout.viewpager_second, null);
        //添加点击事件
        viewFrist.findViewById(R.id.iv_picture).setOnClickListener(btAddPictureListener);       //添加图片
        viewFrist.findViewById(R.id.iv_photo).setOnClickListener(btAddTakePhotoListener);       //添加拍摄

        final List<View> viewList = new ArrayList<>();
        viewList.add(viewFrist);
        viewList.add(viewSecond);

        PagerAdapter adapter = new ViewPagerAdapter(viewList);
        vp.setAdapter(adapter);
        vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                // Swaps the solid and hollow circle drawables so the filled dot marks the selected
                // page; only positions 0 and 1 are handled.
                switch (position) {
                    case 0:
                        fristPage.setBackground(getDrawable(R.drawable.textview_solidcircle));
                        secondPage.setBackground(getDrawable(R.drawable.textview_circle));
                        break;
                    case 1:
                        fristPage.setBackground(getDrawable(R.drawable.textview_circle));
                        secondPage.setBackground(getDrawable(R.drawable.textview_solidcircle));
                        break;
                }
            }
        });
        /*
        初始化Emoji页面
        */
        ViewPager vp_emoji = (ViewPager) inflated_emoji.findViewById(R.id.vp_emoji);
        final List<View> viewList_emoji = new ArrayList<>();
        // Builds grid pages 1 and 2 only, covering names 0 to 55 of getExpressionRes; page 3 would
        // take the rest, which is empty with the current 56 names.
        View viewFrist_emoji = getGridChildView(1);
        View viewSecond_emoji = getGridChildView(2);
        viewList_emoji.add(viewFrist_emoji);
        viewList_emoji.add(viewSecond_emoji);
        PagerAdapter adapterEmoji = new ViewPagerAdapter(viewList_emoji);
        vp_emoji.setAdapter(adapterEmoji);
        vp_emoji.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        fristPage_emoji.setBackground(getDrawable(R.drawable.textview_solidcircle));
                        secondPage_emoji.setBackground(getDrawable(R.drawable.textview_circle));
                        break;
                    case 1:
                        fristPage_emoji.setBackground(getDrawable(R.drawable.textview_circle));
                        secondPage_emoji.setBackground(getDrawable(R.drawable.textview_solidcircle));
                        break;
                }
            }
        });
    }

    /**
     * Restores the saved text draft for this sender, receiver and scene, rendering emoji codes
     * through EmojiUtils, and seeds textLength with the raw draft length so the watcher measures
     * later edits against it.
     */
    public void initDraft() {
        CdDraftMsg cdDraftMsg = DaoCdDraftMessage.getDraft(sendJob().getId(), jobReceived.getId(), scene());
        if (cdDraftMsg != null && cdDraftMsg.getContent() != null) {
            etSendMessage.setText(EmojiUtils.getSmiledText(getApplicationContext(), cdDraftMsg.getContent()));
            textLength = cdDraftMsg.getContent().length();
        }
    }

    /**
     * Keeps the latest time among messages that have a time and a received value below 2, so rows
     * with received 2 or more never set the baseline. Example: times 10:00, 11:00 and 09:00 give
     * 11:00; an empty list leaves lastShowTime as it was.
     */
    public void initLsatShowTime(List<Msg> messages) {
        for (Msg msg : messages) {
            if (msg.getTime() != null && msg.getReceived() < 2) {
                if (lastShowTime == null) {
                    lastShowTime = msg.getTime();
                } else if (msg.getTime().getTime() > lastShowTime.getTime()) {
                    lastShowTime = msg.getTime();
                }
            }
        }
    }

    /**
     * Request code for both picker launches; the camera path reuses it after the grant arrives in
     * case 3 of onRequestPermissionsResult.
     */
    public static final int REQUEST_CODE = 732;

    /**
     * Opens the image grid picker with at most 3 images selectable; the chosen images come back
     * under REQUEST_CODE.
     */
    View.OnClickListener btAddPictureListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ImagePicker.getInstance().setSelectLimit(3);
            Intent intent = new Intent(DocChatExtensionActivity.this, ImageGridActivity.class);
            startActivityForResult(intent, REQUEST_CODE);
        }
    };
    /**
     * Needs storage, audio and camera permissions together; if any one is not granted it asks for
     * all three under request code 3, and onRequestPermissionsResult then opens the camera only if
     * every one was granted.
     */
    View.OnClickListener btAddTakePhotoListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int permission1 = ContextCompat.checkSelfPermission(DocChatExtensionActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int permission2 = ContextCompat.checkSelfPermission(DocChatExtensionActivity.this, Manifest.permission.RECORD_AUDIO);
            int permission3 = ContextCompat.checkSelfPermission(DocChatExtensionActivity.this, Manifest.permission.CAMERA);
            if (permission1 == PackageManager.PERMISSION_GRANTED && permission2 == PackageManager.PERMISSION_GRANTED && permission3 == PackageManager.PERMISSION_GRANTED) { //有调用相机内存卡语音权限
                ImagePicker.getInstance().setSelectLimit(3);
                Intent intent = new Intent(DocChatExtensionActivity.this, ImageGridActivity.class);
                intent.putExtra("TAKE", true); // 是否是直接打开相机
                startActivityForResult(intent, REQUEST_CODE);
            } else {
                ActivityCompat.requestPermissions(DocChatExtensionActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA}, 3);
            }
        }
    };
    /**
     * Length of the input as last seen by afterTextChanged; initDraft seeds it, and the watcher
     * derives how many characters one edit added from the difference.
     */
    public int textLength;
    public TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Whitespace-only input counts as empty, so the send button appears only once there is
            // a visible character, and the more button takes its place otherwise.
            if (s.toString().trim().length() > 0) {
                btShowMore.setVisibility(View.GONE);
                findViewById(R.id.btSend).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.btSend).setVisibility(View.GONE);
                btShowMore.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // change is the number of characters this edit added; textLength is moved to the new
            // length at once, so the next edit is measured from here.
            int change = etSendMessage.getText().length() - textLength;
            textLength = etSendMessage.getText().length();
            // Re-renders the last two characters when the text is non-empty and either at least
            // two characters arrived at once or the field now holds exactly two. Example: with
            // textLength 5, pasting "ab" gives length 7 and change 2, so characters 5 and 6 are
            // re-rendered; typing one character gives change 1 and is left alone.
            if (!(s.toString().equals("") || (change < 2 && etSendMessage.getText().length() != 2))) {
                // 把最后两个字符替换成表情
                etSendMessage.removeTextChangedListener(textWatcher);
                // The listener was removed just before so that s.replace does not call this
                // watcher again from inside itself; it is added back right after the replace.
                Editable msgEditable = etSendMessage.getText();
                // Positions are taken from the end of the field, so an insertion in the middle of
                // the text still re-renders the last two characters.
                int emojiStart = etSendMessage.getText().length() - 2;
                int emojiEnd = emojiStart + 2;
                s.replace(emojiStart, emojiEnd, EmojiUtils.getSmiledText(DocChatExtensionActivity.this, msgEditable.toString().substring(emojiStart)));
                //恢复监听
                etSendMessage.addTextChangedListener(textWatcher);
            }
        }
    };

    /**
     * Toggles between typing and press-to-speak. Back to text shows the text row, focuses it and
     * opens the keyboard; to voice hides the text row, both panels and the keyboard; in each case
     * the button's drawable switches to offer the other mode.
     */
    public View.OnClickListener btVoiceListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isVoice) {
                isVoice = false;
                findViewById(R.id.ll_input_text).setVisibility(View.VISIBLE);
                findViewById(R.id.btn_press_to_speak).setVisibility(View.GONE);
                etSendMessage.requestFocus();
                if (imm != null) {
                    imm.showSoftInput(etSendMessage, 0);
                }
                // The divider under the input is coloured only on this path; the voice path leaves
                // its colour as it was.
                findViewById(R.id.view_line).setBackgroundColor(Color.parseColor("#007AFF"));
                btVoice.setBackground(getDrawable(R.drawable.nim_message_button_bottom_audio_selector));
            } else {
                isVoice = true;
                findViewById(R.id.ll_input_text).setVisibility(View.GONE);
                findViewById(R.id.btn_press_to_speak).setVisibility(View.VISIBLE);
                llShowMore.setVisibility(View.GONE);
                llEmoji.setVisibility(View.GONE);

                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                btVoice.setBackground(getDrawable(R.drawable.nim_message_button_bottom_text_selector));
            }
        }
    };

    /**
     * Builds one emoji grid page: i of 1, 2 or 3 picks a slice of getExpressionRes, and a delete
     * entry is always appended as the last cell, so pages 1 and 2 hold 29 cells. Any other i gives
     * a page with only the delete cell.
     */
    private View getGridChildView(int i) {
        View view = View.inflate(this, R.layout.viewpager_frist_gridview, null);
        GridView gridView = (GridView) view.findViewById(R.id.gv_emoji);
        List<String> list = getExpressionRes();
        List<String> list1 = new ArrayList<>();
        if (i == 1) {
            // subList excludes its end index, so page 1 holds list items 0 to 27 (28 names).
            List<String> list2 = list.subList(0, 28);
            list1.addAll(list2);
        } else if (i == 2) {
            // Page 2 holds list items 28 to 55 (28 names).
            List<String> list2 = list.subList(28, 56);
            list1.addAll(list2);
        } else if (i == 3) {
            // With 56 names this slice is empty, leaving page 3 with only the delete cell.
            List<String> list2 = list.subList(56, list.size());
            list1.addAll(list2);
        }

        list1.add("delete_expression");
        final EmojiAdapter gridViewAdapter = new EmojiAdapter(this, 1, list1);
        gridView.setAdapter(gridViewAdapter);

        // A tap on a name appends its emoji text; a tap on the delete cell removes one character
        // before the cursor, or two when those two form a known emoji key. Any exception is
        // printed and the input is left as it was.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String filename = (String) gridViewAdapter.getItem(position);
                try {
                    if (filename != null && !filename.equals("delete_expression")) {
                        // 表情文字存放在 EmojiUtils 中同名的静态字段里
                        Field field = EmojiUtils.class.getDeclaredField(filename);
                        // getDeclaredField throws when EmojiUtils has no field of exactly that
                        // name, which the catch below absorbs; setAccessible lets a private field
                        // be read, and get(null) reads it without an instance.
                        field.setAccessible(true);
                        etSendMessage.append(EmojiUtils.getSmiledText(
                                DocChatExtensionActivity.this, (String) field.get(null)));
                    } else {
                        if (!TextUtils.isEmpty(etSendMessage
                                .getText())) {
                            int selectionStart = etSendMessage
                                    .getSelectionStart();
                            if (selectionStart > 0) {
                                String body = etSendMessage.getText()
                                        .toString().substring(0, selectionStart);
                                // Example: with the cursor at 6 and characters 4 and 5 forming an
                                // EmojiUtils key, both are deleted; otherwise only character 5
                                // goes. A cursor at 1 deletes the single character before it.
                                if (selectionStart >= 2) {
                                    if (EmojiUtils.containsKey(body.substring(selectionStart - 2).toString())) {
                                        etSendMessage.getEditableText().delete(selectionStart - 2, selectionStart);
                                    } else {
                                        etSendMessage.getEditableText().delete(selectionStart - 1, selectionStart);
                                    }
                                } else {
                                    etSendMessage.getEditableText().delete(selectionStart - 1, selectionStart);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        return view;
    }

    /**
     * Builds names from the numbers 0 to 70 and skips the 15 listed ones, so it returns 56 names.
     * Numbers below 10 get three zeros and the rest two, e.g. 5 gives "emoji_0005" and 42 gives
     * "emoji_0042"; the page slices in getGridChildView rely on this count.
     */
    public List<String> getExpressionRes() {
        List<String> reslist = new ArrayList<>();
        for (int i = 0; i <= 70; i++) {
            if (i != 11 && i != 12 && i != 24 && i != 25 && i != 27 && i != 26 && i != 29 && i != 36 && i != 37 && i != 38 && i != 53 && i != 61 && i != 66 && i != 67 && i != 68) {
                String filename = i < 10 ? "emoji_000" + i : "emoji_00" + i;
                reslist.add(filename);
            }
        }
        return reslist;
    }

    /**
     * Merges this chat's stored send drafts into messagesDia, drops stale ones from the database,
     * then sorts, adjusts times and recomputes lastShowTime. size starts at the list length and
     * grows with each draft that is added or dropped by the 15 rule; once it reaches 15, older
     * drafts are deleted instead of shown.
     */
    public void addSendErrorMessage() {
        int size;
        Long timeEnd = (long) 0;
        Msg timeMessage = null;
        List<CdDraftMsg> cdDraftMsgs = drafts();
        if (messagesDia == null) {
            messagesDia = new ArrayList<>();
        }
        size = messagesDia.size();
        // timeEnd is the time of the last row and timeMessage the first row, but only for a
        // non-empty list not led by id -1; otherwise they stay 0 and null, so every draft passes
        // the first test below.
        if (messagesDia.size() > 0 && messagesDia.get(0).getId() != -1) {
            timeEnd = messagesDia.get(messagesDia.size() - 1).getTime().getTime();
            timeMessage = messagesDia.get(0);
        }

        if (cdDraftMsgs != null && cdDraftMsgs.size() > 0) {
            // A lone id -1 row is discarded so the drafts replace it rather than sit beside it.
            if (messagesDia.size() == 1 && messagesDia.get(0).getId() == -1) {
                messagesDia = new ArrayList<>();
            }
            for (CdDraftMsg cdDraftMsg : cdDraftMsgs) {
                Msg msg = newMessage();
                // A draft newer than the last row, and not at the first row's exact time, is
                // shown. Example: last row at 12:00, a draft at 12:05 is added; a draft at 11:50
                // falls to the checks below.
                if (cdDraftMsg.getTime().getTime() > timeEnd && (timeMessage == null || cdDraftMsg.getTime().getTime() != timeMessage.getTime().getTime())) {
                    msg.setTime(cdDraftMsg.getTime());
                    msg.setContent(cdDraftMsg.getContent());
                    msg.setAttachment(cdDraftMsg.getAttachment());
                    msg.setUrl(cdDraftMsg.getUrl());
                    msg.setReceived(cdDraftMsg.getSent());
                    msg.setGroupChat(cdDraftMsg.getGroupChat());
                    messagesDia.add(msg);
                    size++;
                } else if (size >= 15) {
                    DaoCdDraftMessage.delete(cdDraftMsg);
                    size++;
                } else if (timeMessage != null && cdDraftMsg.getTime().getTime() == timeMessage.getTime().getTime()) {
                    DaoCdDraftMessage.delete(cdDraftMsg);
                } else {
                    // An older draft below the limit is shown as well; the sort afterwards moves
                    // it to its place.
                    msg.setTime(cdDraftMsg.getTime());
                    msg.setContent(cdDraftMsg.getContent());
                    msg.setAttachment(cdDraftMsg.getAttachment());
                    msg.setUrl(cdDraftMsg.getUrl());
                    msg.setReceived(cdDraftMsg.getSent());
                    msg.setGroupChat(cdDraftMsg.getGroupChat());
                    messagesDia.add(msg);
                    size++;
                }
            }
        }
        //排序
        ComparatorMessageOverid c = new ComparatorMessageOverid();
        // The sort must come before adjustTime and initLsatShowTime, because the drafts were
        // appended at the end whatever their time.
        Collections.sort(messagesDia, c);
        messagesDia = Common.adjustTime(messagesDia);
        initLsatShowTime(messagesDia);
    }

    /**
     * Takes the gap between the root view's height and the bottom of the visible window frame as
     * the keyboard height, and passes on only gaps above 320 px. Example: root height 1920 and
     * visible bottom 1100 give 820, so refreshFrame(820) runs; a 100 px gap is ignored.
     */
    private void detectKeyBoardState() {
        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);
        //获取屏幕的高度
        Rect rect = new Rect();
        rootView.getHitRect(rect);
        int screenHeight = rootView.getRootView().getHeight();
        //计算出键盘的高度
        int heightDifference = screenHeight - r.bottom;
        if (heightDifference > 320) {
            refreshFrame(heightDifference);
        }
    }

    /**
     * Resizes the more and emoji panels to the keyboard height and stores it under "rect_height",
     * but only while the more panel's height still equals dpToPx(290) and the keyboard is below
     * dpToPx(300); after one resize the height no longer matches, so later calls return early.
     */
    public void refreshFrame(int keyBoardHeight) {
        if (keyBoardHeight == llShowMore.getLayoutParams().height) {
            return;
        }
        // Example: if dpToPx gives 870 for 290 and 900 for 300, a panel at 870 and a keyboard of
        // 820 lead to a resize to 820, while a keyboard of 950 is left alone.
        if (llShowMore.getLayoutParams().height != Common.dpToPx(this, 290) || keyBoardHeight >= Common.dpToPx(this, 300)) {
            return;
        }
        // The height goes into the same "NamePwd" preferences that hold the contact keys; apply()
        // writes it asynchronously.
        SharedPreferences pref = getSharedPreferences("NamePwd", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("rect_height", keyBoardHeight);
        editor.apply();
        llShowMore.getLayoutParams().height = keyBoardHeight;
        llShowMore.requestLayout();
        llEmoji.getLayoutParams().height = keyBoardHeight;
        llEmoji.requestLayout();

    }

    /**
     * Each request code resumes the action that asked for permission: 1 opens a gallery picker, 2
     * saves saveFilename to the media store, 3 opens the camera picker and 4 starts
     * press-to-speak. Codes 1 and 2 look only at the first result, and code 4 runs whatever the
     * results are.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // Opens a generic image picker on the internal media store under request code 1, which
            // is separate from the ImagePicker flow under REQUEST_CODE.
            case 1:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intentFromGallery = new Intent(Intent.ACTION_GET_CONTENT);
                    intentFromGallery.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intentFromGallery.setDataAndType(MediaStore.Images.Media.INTERNAL_CONTENT_URI, "image/*");

                    intentFromGallery.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivityForResult(intentFromGallery, 1);
                }
                break;
            case 2:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 1;
                    FileInputStream in = null;
                    Bitmap bitmap;
                    // saveFilename must name a file in getFilesDir(). If the file is missing,
                    // bitmap is null and nothing is saved.
                    File file = new File(getFilesDir(), saveFilename);
                    try {
                        in = new FileInputStream(file);
                        bitmap = BitmapFactory.decodeStream(in, null, options);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        bitmap = null;
                    } finally {
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // The toast shows only when decoding produced a bitmap; a file that cannot be
                    // opened or decoded skips the save without notice.
                    if (bitmap != null) {
                        MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "title", "description");
                        Toast.makeText(this, "保存相册成功", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            // Matches the request made by btAddTakePhotoListener. It opens the camera picker with
            // a select limit of 3 only when every requested permission is granted.
            case 3:
                if (!allGranted(grantResults)) {
                    break;
                }
                ImagePicker.getInstance().setSelectLimit(3);
                Intent intent = new Intent(DocChatExtensionActivity.this, ImageGridActivity.class);
                intent.putExtra("TAKE", true); // 是否是直接打开相机
                startActivityForResult(intent, REQUEST_CODE);
                break;
            // Hands the press-to-speak button, its animation views and audioRecoderUtils to
            // PressToSpeakListener.inputVoice.
            case 4:
                PressToSpeakListener.inputVoice(inputVoice, rlInputVoiceAnim, tvInput, this, tvSpeak, rlVoiceAnim, rlCancel, audioRecoderUtils);
                break;
        }
    }

    /**
     * Returns true only for a non-empty array in which every entry is PERMISSION_GRANTED; an empty
     * array, such as after a cancelled request, counts as denied.
     */
    private static boolean allGranted(int[] grantResults) {
        if (grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Pins the list at its current pixel height with weight 0, so it keeps that height when the
     * space below it changes; the params take effect at the next layout pass, and
     * unlockContentViewHeight or hideMoreOfShow undo it.
     */
    public void lockContentViewHeight() {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) lvMessageDia.getLayoutParams();
        params.height = lvMessageDia.getHeight(); //限制ListView的高度
        params.weight = 0;
    }

    /**
     * Restores weight 1 so the list fills the remaining space again, and puts the window back into
     * resize mode for the keyboard; handler case 9 calls it.
     */
    public void unlockContentViewHeight() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) lvMessageDia.getLayoutParams();
        params.weight = 1;
    }

    /**
     * Same as unlockContentViewHeight but also hides both panels; handler case 10 calls it.
     */
    public void hideMoreOfShow() {
        llShowMore.setVisibility(View.GONE);
        llEmoji.setVisibility(View.GONE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) lvMessageDia.getLayoutParams();
        params.weight = 1;
    }

    /**
     * Stores the current input, trimmed, as this chat's text draft with sent 5 and draft 1, which
     * keeps it apart from the send drafts made by draftOf that drafts() lists. An empty field
     * still saves an empty draft.
     */
    public void saveDraft() {
        CdDraftMsg cdDraftMsg = new CdDraftMsg();
        cdDraftMsg.setTime(new Date());
        cdDraftMsg.setJobSend_id(sendJob().getId());
        cdDraftMsg.setJobReceived_id(jobReceived.getId());
        String result = "";
        if (etSendMessage != null && etSendMessage.getText() != null)
            result = etSendMessage.getText().toString();
        cdDraftMsg.setContent(result.trim());
        cdDraftMsg.setAttachment(0);
        cdDraftMsg.setUrl("");
        cdDraftMsg.setGroupChat(0);
        cdDraftMsg.setSent(5);
        cdDraftMsg.setDraft(1);
        cdDraftMsg.setScene(scene());
        DaoCdDraftMessage.saveOrUpdateDraft(cdDraftMsg);
        // With no list, an empty list or a list led by an id -1 row, the receiver is also kept as
        // a contact.
        if (messagesDia == null || messagesDia.size() == 0 || messagesDia.get(0).getId() == -1) {
            saveContactRecevied();
        }
    }

    /**
     * Writes the receiver's name under "<receiver id>_contact" in the "NamePwd" preferences, e.g.
     * "42_contact" for id 42; deleteContactRecevied removes the same key.
     */
    public void saveContactRecevied() {
        SharedPreferences pref = getSharedPreferences("NamePwd", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(jobReceived.getId() + "_contact", jobReceived.getName());
        editor.apply();
    }

    public void deleteContactRecevied() {
        SharedPreferences pref = getSharedPreferences("NamePwd", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(jobReceived.getId() + "_contact");
        editor.apply();
    }

    /**
     * True when the touch y is greater than the visible window bottom minus dpToPx(48) minus
     * dpToPx(150). Example: visible bottom 1800 px, and if those come to 144 and 450 px, a touch
     * at y 1300 gives 1750 > 1656 and returns true, while y 1000 gives 1450 and returns false.
     */
    public boolean isOverStep(MotionEvent event) {
        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);

        int touchY = (int) event.getRawY();
        return Common.dpToPx(this, 150) + touchY > (r.bottom - Common.dpToPx(this, 48)); //地下留出48dp 触摸
    }

    /**
     * Maps the EXIF orientation of the file at path to 90, 180 or 270 degrees; normal orientation,
     * any other tag value, a missing tag or an unreadable file all give 0, and the result can be
     * passed to toturn.
     */
    public static int readPictureDegree(String path) {
        int degree = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch(orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return degree;
    }

    /**
     * Returns a bitmap rotated clockwise by degree with filtering, so width and height swap for 90
     * and 270; the input bitmap is not recycled here.
     */
    public static Bitmap toturn(Bitmap img, int degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        int width = img.getWidth();
        int height = img.getHeight();
        img = Bitmap.createBitmap(img, 0, 0, width, height, matrix, true);
        return img;
    }

    /**
     * Puts a voice message on screen before it is uploaded: it is built with received 2, its byte
     * size is recorded, it is saved as a pending draft and appended to the list. The handler later
     * settles the same message by its time through draftOf and afterSendMessage, so the returned
     * message must be the one posted with the result.
     */
    public Msg sendMessageVoice(File file, String name, String url) {
        startLoading();
        isSending = true;
        Msg message = newMessage();
        message.setContent(name);
        message.setTime(new Date());
        message.setUrl(url);
        message.setAttachment(1);
        // available() on a freshly opened file stream gives its length in bytes; if opening fails,
        // size stays 0 and the message still goes ahead.
        int size = 0;
        try {
            FileInputStream fis = new FileInputStream(file);
            size = fis.available();
            fis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        message.setSize(size);
        message.setReceived(2);
        //保存草稿
        CdDraftMsg cdDraftMsg = draftOf(message);
        DaoCdDraftMessage.saveOrUpdate(cdDraftMsg);

        //刷新布局
        RecyclerView.Adapter adapter = lvMessageDia.getAdapter();

        // When no adapter is attached yet, the list is cleared, which also drops any id -1 row,
        // and a vertical adapter stacked from the end is attached; otherwise the row is appended
        // and announced with notifyItemInserted. This voice path builds the adapter with false,
        // the image and video paths with true.
        if(adapter == null){
            messagesDia.clear();
            messagesDia.add(message);
            adapter = newMessagesAdapter(false);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
            linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            linearLayoutManager.setReverseLayout(false);
            linearLayoutManager.setStackFromEnd(true);
            lvMessageDia.setHasFixedSize(true);
            lvMessageDia.setLayoutManager(linearLayoutManager);
            lvMessageDia.setItemAnimator(new DefaultItemAnimator());
            lvMessageDia.setAdapter(adapter);
        }else{
            messagesDia.add(message);
            adapter.notifyItemInserted(messagesDia.size() - 1);
        }

        //刷新后定位到最后一个
        if (messagesDia != null && messagesDia.size() > 0) {
            lvMessageDia.scrollToPosition(messagesDia.size() - 1);
        }
        return message;
    }
    /**
     * Same flow as sendMessageVoice, except that the url is the app cache directory instead of a
     * given one, and a newly built adapter gets true.
     */
    public Msg sendMessageVideo(File file, String name) {
        startLoading();
        isSending = true;
        Msg message = newMessage();
        message.setContent(name);
        message.setTime(new Date());
        String url = getCacheDir().getAbsolutePath();
        message.setUrl(url);
        message.setAttachment(1);
        int size = 0;
        try {
            FileInputStream fis = new FileInputStream(file);
            size = fis.available();
            fis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        message.setSize(size);
        message.setReceived(2);
        //保存草稿
        CdDraftMsg cdDraftMsg = draftOf(message);
        DaoCdDraftMessage.saveOrUpdate(cdDraftMsg);

        //刷新布局
        RecyclerView.Adapter adapter = lvMessageDia.getAdapter();

        if(adapter == null){
            messagesDia.clear();
            messagesDia.add(message);
            adapter = newMessagesAdapter(true);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
            linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            linearLayoutManager.setReverseLayout(false);
            linearLayoutManager.setStackFromEnd(true);
            lvMessageDia.setHasFixedSize(true);
            lvMessageDia.setLayoutManager(linearLayoutManager);
            lvMessageDia.setItemAnimator(new DefaultItemAnimator());
            lvMessageDia.setAdapter(adapter);
        }else{
            messagesDia.add(message);
            adapter.notifyItemInserted(messagesDia.size() - 1);
        }

        //刷新后定位到最后一个
        if (messagesDia != null && messagesDia.size() > 0) {
            lvMessageDia.scrollToPosition(messagesDia.size() - 1);
        }
        return message;
    }
    /**
     * Saves bitmap into the cache directory under filename with each '/' turned into '_', then
     * follows the sendMessageVoice flow with the cache directory as url. Example: "img/2/a.jpg" is
     * stored as "img_2_a.jpg", which is also the message content.
     */
    public Msg sendMessageAttachment(Bitmap bitmap, String filename) {
        startLoading();
        isSending = true;
        String name = filename.replace("/", "_");
        File file = new File(getCacheDir(), name);
        // An existing file of that name is deleted first, so a repeated name replaces the earlier
        // image.
        if(file.exists()){
            file.delete();
            file = new File(getCacheDir(), name);
        }
        file = Common.saveBitmapToFile(bitmap, file);
        Msg message = newMessage();
        message.setContent(name);
        message.setTime(new Date());
        String url = getCacheDir().getAbsolutePath();
        message.setUrl(url);
        message.setAttachment(1);
        int size = 0;
        try {
            FileInputStream fis = new FileInputStream(file);
            size = fis.available();
            fis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        message.setSize(size);
        message.setReceived(2);
        //保存草稿
        CdDraftMsg cdDraftMsg = draftOf(message);
        DaoCdDraftMessage.saveOrUpdate(cdDraftMsg);

        //刷新布局
        RecyclerView.Adapter adapter = lvMessageDia.getAdapter();
        if(adapter == null){
            messagesDia.clear();
            messagesDia.add(message);
            adapter = newMessagesAdapter(true);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
            linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            linearLayoutManager.setReverseLayout(false);
            linearLayoutManager.setStackFromEnd(true);
            lvMessageDia.setHasFixedSize(true);
            lvMessageDia.setLayoutManager(linearLayoutManager);
            lvMessageDia.setItemAnimator(new DefaultItemAnimator());
            lvMessageDia.setAdapter(adapter);
        }else{
            messagesDia.add(message);
            adapter.notifyItemInserted(messagesDia.size() - 1);
        }

        //刷新后定位到最后一个
        if (messagesDia != null && messagesDia.size() > 0) {
            lvMessageDia.scrollToPosition(messagesDia.size() - 1);
        }
        return message;
    }
    //    接收到新消息后刷新布局  刷新消息布局
    public void updateLayoutAfterRecive() {
        // Announces only the last row as inserted, so the caller must already have appended
        // exactly one message to messagesDia; with no adapter attached nothing is notified.
        RecyclerView.Adapter adapter = lvMessageDia.getAdapter();
        if (adapter != null) {
            adapter.notifyItemInserted(messagesDia.size() - 1);
            //刷新后定位到最后一个
            if (messagesDia != null && messagesDia.size() > 0) {
                lvMessageDia.scrollToPosition(messagesDia.size() - 1);
            }
        }
    }

    //    刷新消息布局
    public void afterSendMessage(Msg message, int sent) {
        // Finds the sent row: rows with a time match by equalsSelf, rows whose time was cleared
        // match by equals. It stores the result code in received and, for codes 1 and 4, applies
        // the 90-minute time rule; the loop breaks right after any change, which keeps the
        // for-each from continuing over the reordered list.
        for (Msg m : messagesDia) {
            if (m.getTime() != null) {
                if (m.equalsSelf(message)) {
                    m.setReceived(sent);
                    int index = messagesDia.indexOf(m);
                    // A row that is no longer last when its send succeeds gets the current time
                    // and moves to the end. Example: the row at index 3 of 6 is removed and
                    // re-added at index 5, announced with notifyItemMoved(3, 5), then positions 5
                    // and 3 are redrawn.
                    if (index < messagesDia.size() - 1 && (sent == 1 || sent == 4)) {
                        m.setTime(new Date());
                        // The time is kept only if more than 90 minutes past lastShowTime, which
                        // then advances; otherwise it is cleared. Example: lastShowTime 10:00,
                        // success at 11:31 keeps the time and moves the baseline, success at 11:20
                        // clears it.
                        if (lastShowTime != null && m.getTime().getTime() - lastShowTime.getTime() > 5400000L) {
                            lastShowTime = m.getTime();
                        } else {
                            m.setTime(null);
                        }
                        RecyclerView.Adapter adapter = lvMessageDia.getAdapter();
                        if (adapter != null) {
                            Msg msgTemp = messagesDia.get(index);
                            messagesDia.remove(index);
                            messagesDia.add(msgTemp);
                            adapter.notifyItemMoved(index, messagesDia.size() - 1);
                            //刷新后定位到最后一个
                            if (messagesDia != null && messagesDia.size() > 0) {
                                lvMessageDia.scrollToPosition(messagesDia.size() - 1);
                            }
                            adapter.notifyItemChanged(messagesDia.size() - 1);
                            adapter.notifyItemChanged(index);
                        }

                    } else {
                        // A row that is already last, or one with a failure code, stays in place;
                        // only codes 1 and 4 pass through the time rule, and the row is redrawn
                        // only if layoutDownload finds it near the screen.
                        if (sent == 1 || sent == 4) {
                            if (lastShowTime != null && m.getTime().getTime() - lastShowTime.getTime() > 5400000L) {
                                lastShowTime = m.getTime();
                            } else {
                                m.setTime(null);
                            }
                        }
                        layoutDownload(index);
                    }
                    break;
                }
            } else if (m.equals(message)) {
                m.setReceived(sent);
                layoutDownload(messagesDia.indexOf(m));
                break;
            }
        }
    }

    /**
     * Redraws one row only if it is near the screen: inside the visible range, or exactly two
     * positions above the last visible one. Other rows are bound again when scrolled into view,
     * and a layout manager that is not a LinearLayoutManager gets no redraw.
     */
    public void layoutDownload(int index) {
        RecyclerView.LayoutManager layoutManager = lvMessageDia.getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
            //获取最后一个可见的ItemPosition
            int lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
            int firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();
            System.out.println(lastVisibleItem + "   " + firstVisibleItem);
            if (firstVisibleItem <= index && index <= lastVisibleItem) {
                Log.v("file", "下载完文件更新 messageDia");
                RecyclerView.Adapter adapter = lvMessageDia.getAdapter();
                if (adapter != null) {
                    adapter.notifyItemChanged(index);
                }
            } else {
                if ((lastVisibleItem - index) == 2) {
                    Log.v("file", "下载完文件更新 messageDia");
                    RecyclerView.Adapter adapter = lvMessageDia.getAdapter();
                    if (adapter != null) {
                        adapter.notifyItemChanged(index);
                    }
                }
            }
        }
    }

    /**
     * Settles a pending draft for a result by the same rule as handler cases 3, 5, 11 and 12: with
     * no network or a null result it is saved with sent 3, otherwise it is deleted; the list is
     * not touched.
     */
    public void updateCdDraftMessage(Msg message, String result) {
        CdDraftMsg cdDraftMsg = null;
        if (message != null) {
            cdDraftMsg = draftOf(message);
        }
        if (!Common.isHavaAvailableNetWork(getApplicationContext()) || result == null) {
            if (cdDraftMsg != null) {
                cdDraftMsg.setSent(3);
                DaoCdDraftMessage.saveOrUpdate(cdDraftMsg);
            }
        } else {
            DaoCdDraftMessage.delete(cdDraftMsg);
        }
    }

    /**
     * Stops and frees the shared static player; a failing reset is printed and ignored so that
     * release and clearing the field still happen.
     */
    public void stopVoice() {
        if (AudioRecoderUtils.player != null) {
            try {
                AudioRecoderUtils.player.reset();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // 释放播放器资源
            AudioRecoderUtils.player.release();
            AudioRecoderUtils.player = null;
        }
    }

    /**
     * Looks the spinner up again on each call and shows it only when isLoading is false;
     * stopLoading mirrors it, and if no progressBar view is found the flag stays as it was.
     */
    public void startLoading() {
        load = (ProgressBar) findViewById(R.id.progressBar);
        if (!isLoading && load != null) {
            isLoading = true;
            load.setVisibility(View.VISIBLE);
        }
    }

    public void stopLoading() {
        load = (ProgressBar) findViewById(R.id.progressBar);
        if (isLoading && load != null) {
            isLoading = false;
            load.setVisibility(View.GONE);
        }
    }


    /**
     * Shows a full message list answered by the server: caches it, records new voice messages from
     * the other side and the images for the viewer, then lays the list out from the bottom.
     */
    public void showMessages(String result) {
        stopLoading();
        messagesDia = new ArrayList<>();
        // The list is replaced wholesale by the parsed answer, and the same raw string is cached
        // for this scene before any processing.
        messagesDia = JsonStringUtil.msgsFromJsonString(result);
        //更新缓存
        saveCache(result);
        imageMessages = new ArrayList<>();
        for (Msg msg1 : messagesDia) {
            // Only messages from the other side are checked for voice: a .wav attachment not yet
            // in the new-voice store is saved there once, so repeated loads do not add it twice.
            if (msg1.getJobSend() != null && msg1.getJobSend().getId() != sendJob().getId()) {
                //是否为语音
                if (msg1.getAttachment() == 1 && msg1.getContent().contains(".wav")) {
                    if (DaoCdNewVoiceMessage.getCdNeWVoiceMessage(msg1.getId()) == null) {
                        DaoCdNewVoiceMessage.SaveCdNeWVoiceMessage(msg1);
                    }
                }
            }
            // Each attachment (attachment 1) whose content lacks ".wav", from either side, goes to
            // initImageMessage after imageMessages was emptied above.
            if (msg1.getAttachment() == 1 && !msg1.getContent().contains(".wav")) {
                initImageMessage(msg1);
            }
        }

        // The last row is then removed from the new-voice store; this reads the last index, so the
        // parsed list must not be empty.
        DaoCdNewVoiceMessage.deleteCdNeWVoiceMessage(messagesDia.get(messagesDia.size() - 1));

        // Hands the finished list to the subclass to lay out from position 0 as an initial load.
        layout(0, true);
    }

    /**
     * The job that sends in this chat. The patient side sends as its patient job.
     */
    public Job sendJob() {
        return job;
    }

    /**
     * Scene under which this chat keeps its drafts and its cached message list.
     */
    public abstract int scene();

    /**
     * A new message from sendJob() to this chat's receiver.
     */
    public Msg newMessage() {
        Msg msg = new Msg();
        msg.setJobSend(sendJob());
        msg.setJobReceived(jobReceived);
        return msg;
    }

    /**
     * The pending draft row (sent 2) of a message of this chat. Its time must equal the message
     * time: the result handler rebuilds the draft from message.getTime() to delete it or mark it
     * failed.
     */
    public CdDraftMsg draftOf(Msg msg) {
        CdDraftMsg cdDraftMsg = new CdDraftMsg();
        cdDraftMsg.setTime(msg.getTime());
        cdDraftMsg.setJobSend_id(sendJob().getId());
        cdDraftMsg.setJobReceived_id(jobReceived.getId());
        cdDraftMsg.setContent(msg.getContent());
        cdDraftMsg.setAttachment(msg.getAttachment());
        cdDraftMsg.setUrl(msg.getUrl());
        cdDraftMsg.setGroupChat(msg.getGroupChat());
        cdDraftMsg.setSent(2);
        cdDraftMsg.setScene(scene());
        return cdDraftMsg;
    }

    /**
     * This chat's pending and failed messages (drafts with draft 0), oldest first.
     */
    public List<CdDraftMsg> drafts() {
        return DaoCdDraftMessage.getCdDraftMessage(sendJob().getId(), jobReceived.getId(), scene());
    }

    /**
     * Caches a server answer as this chat's message list.
     */
    public void saveCache(String jsonString) {
        CdJobJson cdJobJson = new CdJobJson();
        cdJobJson.setScene(scene());
        cdJobJson.setJob_id(sendJob().getId());
        cdJobJson.setJsonString(jsonString);
        cdJobJson.setStep(0);
        cdJobJson.setGroupChat(0); //是否群组消息
        cdJobJson.setChatToId(jobReceived.getId()); //聊天对象Id 群组Id或者个人job_id
        DaoCdJobJson.updateOrSave(cdJobJson);
    }

    /**
     * The adapter this chat shows messagesDia with.
     */
    public abstract RecyclerView.Adapter newMessagesAdapter(boolean isContactAdapter);

    /**
     * Puts an older page of messages on top of the list.
     */
    public abstract void setLoadMoreData(List<Msg> list);

    public String queryMsg(int send_id, int received_id) {
        return HttpMsg.query(send_id, received_id);
    }

    public String queryMsg(int send_id, int received_id, int count) {
        return HttpMsg.query(send_id, received_id, count);
    }

    public String addMsg(int send_id, int received_id, int uuid, String content) {
        return HttpMsg.add(send_id, received_id, uuid, content);
    }

    public String addMsg(int send_id, int received_id, int uuid, File file, String docFileName) {
        return HttpMsg.add(send_id, received_id, uuid, file, docFileName);
    }

    /**
     * Marks a multi-image send result: matches the row like afterSendMessage but never moves or
     * re-stamps it, so the images keep their places. The equalsSelf match needs both times set;
     * otherwise equals is used.
     */
    public void afterSendMoreImage(Msg msg2, int receviedInt) {
        for (Msg msg : messagesDia) {
            if (msg.getTime() != null && msg2.getTime() != null) {
                if (msg.equalsSelf(msg2)) {
                    msg.setReceived(receviedInt);
                    int position = messagesDia.indexOf(msg);
                    // For results 1 and 4 the time is kept only past the 90-minute gap since
                    // lastShowTime; otherwise it is cleared so the row shows no time.
                    if (receviedInt == 1 || receviedInt == 4) {
                        if (lastShowTime != null && (msg.getTime().getTime() - lastShowTime.getTime()) > 90 * 60 * 1000) {
                            lastShowTime = msg.getTime();
                        } else {
                            msg.setTime(null);
                        }
                    }
                    layoutDownload(position);
                    break;
                }
            } else {
                if (msg.equals(msg2)) {
                    msg.setReceived(receviedInt);
                    layoutDownload(messagesDia.indexOf(msg));
                    break;
                }
            }
        }
    }

    // Supplied by each chat screen; the result handler calls them.
    public abstract void initial();

    public abstract void initial2();

    public abstract void layout(int positon, boolean isInitial);

    public abstract void receviedMessage();

    public abstract void initImageMessage(Msg msg);

    public abstract void downLoadAttachment(List<Msg> messages);

    public abstract void layoutDownloadAttachment(int position, int size);

    public abstract void getJobsInfo();

    /**
     * Receives every SendMessage posted by background work and updates the activity on this
     * handler's thread, branching on getCategory(); the weak reference lets a closed activity be
     * collected, and a message arriving after that is dropped.
     */
    public static class MyHandler extends Handler {
        /**
         * Instances of static inner classes do not hold an implicit
         * reference to their outer class.
         */
        private final WeakReference<DocChatExtensionActivity> mActivity;

        public MyHandler(DocChatExtensionActivity activity) {
            mActivity = new WeakReference<DocChatExtensionActivity>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            DocChatExtensionActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }
            SendMessage sendMessage = (SendMessage) message.obj;
            String result = sendMessage.getJsonString();
            // Categories: 1 and 8 load a full list or one new message with a single address retry,
            // 2 prepends an older page, 3, 5, 11 and 12 settle sends, 4 refreshes a downloaded
            // row, 6 and 15 call subclass hooks, 7 reports a forward, 9 and 10 restore the layout,
            // and 13 stores fetched job info.
            switch (sendMessage.getCategory()) {
                // Full load. A null answer with HttpUtil.isSerHttpURL set retries once on another
                // address: count 0 becomes 1, changeUrl(1) runs and initial() reloads; a second
                // null answer finds count 1, keeps it at 1 and only stops the spinner.
                case 1:
                    if (!Common.isHavaAvailableNetWork(activity.getApplicationContext())) {
                        //    没网不处理
                        activity.stopLoading();
                        break;
                    }
                    if (result == null) {
                        //    连接服务器错误
                        //    修改地址重试
                        if (HttpUtil.isSerHttpURL) {
                            if (HttpUtil.count < 1) {
                                HttpUtil.count++;
                                HttpUtil.changeUrl(HttpUtil.count);
                                activity.initial();
                            } else {
                                HttpUtil.count = 1;
                                activity.stopLoading();
                            }
                        }
                        break;
                    }
                    // WRONG_TOKEN logs out and returns without touching the list or the spinner.
                    if (result.equals("WRONG_TOKEN")) {
                        JwtUtil.logout(activity.getApplicationContext());
                        return;
                    }
                    // initial2 runs only after showMessages has rebuilt the list.
                    activity.showMessages(result);
                    activity.initial2();
                    break;
                // Older page. A null list or a first id of -1 stops further loading and shows
                // nothing; a page of fewer than 15 messages is still shown but marked as the last
                // one.
                case 2:
//      下拉加载消息
                    if (!Common.isHavaAvailableNetWork(activity.getApplicationContext()) || result == null) {
                        //    没网不处理
                        activity.stopLoading();
                        break;
                    }
                    if (result.equals("WRONG_TOKEN")) {
                        JwtUtil.logout(activity.getApplicationContext());
                        return;
                    }
                    activity.stopLoading();
                    List<Msg> list = JsonStringUtil.msgsFromJsonString(result);
                    if (list == null || list.get(0).getId() == -1) {
                        activity.isCanLoadMoreMessage = false;
                        break;
                    } else if (list.size() < 15) {
                        activity.isCanLoadMoreMessage = false;
                    }
                    for (Msg msg1 : list) {
                        if (msg1.getAttachment() == 1 && !msg1.getContent().contains(".wav")) {
                            activity.initImageMessage(msg1);
                        }
                    }
                    // The page is reversed and time-adjusted before setLoadMoreData puts it on
                    // top; without an adapter the page is not shown, although its images were
                    // already handed to initImageMessage above.
                    Collections.reverse(list);
                    list = Common.adjustTime(list);
                    RecyclerView.Adapter adapter = activity.lvMessageDia.getAdapter();
                    if (adapter != null) {
                        //下拉要往顶部刷新
                        activity.setLoadMoreData(list);
                        activity.downLoadAttachment(list);
                    }
                    activity.isLoadingMoreMessage = false;
                    break;
                // Text send result. On no network or a null answer the draft is stored with sent 3
                // and the row marked 3, and if the chat holds just one row with received 2, the
                // receiver is kept as a contact.
                case 3:
//    普通发送消息
                    Msg msg = sendMessage.getMessage();
                    CdDraftMsg cdDraftMsg = null;
                    if (msg != null) {
                        cdDraftMsg = activity.draftOf(msg);
                    }
                    if (!Common.isHavaAvailableNetWork(activity.getApplicationContext()) || result == null) {
                        //    没网不处理
                        activity.stopLoading();
                        if (activity.messagesDia != null && activity.messagesDia.size() == 1 && activity.messagesDia.get(0).getReceived() == 2) {
                            activity.saveContactRecevied();
                        }
                        if (cdDraftMsg != null) {
                            cdDraftMsg.setSent(3);
                            DaoCdDraftMessage.saveOrUpdate(cdDraftMsg);
                        }
                        if (msg != null) {
                            activity.afterSendMessage(msg, 3);
                        }
                        activity.isSending = false;
                        break;
                    }
                    if (result.equals("WRONG_TOKEN")) {
                        JwtUtil.logout(activity.getApplicationContext());
                        activity.isSending = false;
                        break;
                    }
                    // Success: the draft is deleted, the answer is cached as the list, the row is
                    // marked 1 (possibly moved to the end by afterSendMessage) and the input is
                    // cleared; a single real row means the contact key is removed.
                    if (cdDraftMsg != null) {
                        DaoCdDraftMessage.delete(cdDraftMsg);
                    }
                    //更新缓存
                    activity.saveCache(result);
                    if (msg != null) {
                        activity.afterSendMessage(msg, 1);
                    }
                    activity.stopLoading();
                    if (activity.messagesDia != null && activity.messagesDia.size() == 1) {
                        if (activity.messagesDia.get(0).getId() != -1) {
                            activity.deleteContactRecevied();
                        }
                    }
                    activity.etSendMessage.setText("");
                    activity.etSendMessage.findFocus();
                    activity.isSending = false;
                    break;
                // Download finished. Only rows with received below 2 are handled; the position
                // comes from Msg equality, and sendMessage.getIndex() is passed on to
                // layoutDownloadAttachment unchanged.
                case 4:
//    刷新下载布局
                    Msg msgLoaded = sendMessage.getMessage();
                    if (msgLoaded != null && msgLoaded.getReceived() < 2) {
                        int index = activity.messagesDia.indexOf(sendMessage.getMessage());
                        if (activity.lastMessage != null && activity.lastMessage.getId() == msgLoaded.getId() &&
                                activity.lastMessage.getSize() == msgLoaded.getSize()) {
                            adapter = activity.lvMessageDia.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        activity.layoutDownloadAttachment(index, sendMessage.getIndex());
                    }
                    break;
                // Attachment send result with the failure path of case 3; success marks the row 4
                // instead of 1 and leaves the input alone. The server's copy is then downloaded
                // with received 4 and the local message's time, so it carries the same time as the
                // row already shown.
                case 5:
                    msg = sendMessage.getMessage();
                    cdDraftMsg = null;
                    if (msg != null) {
                        cdDraftMsg = activity.draftOf(msg);
                    }
                    if (!Common.isHavaAvailableNetWork(activity.getApplicationContext()) || result == null) {
                        //    没网不处理
                        activity.stopLoading();
                        if (activity.messagesDia != null && activity.messagesDia.size() == 1 && activity.messagesDia.get(0).getReceived() == 2) {
                            activity.saveContactRecevied();
                        }
                        if (cdDraftMsg != null) {
                            cdDraftMsg.setSent(3);
                            DaoCdDraftMessage.saveOrUpdate(cdDraftMsg);
                        }
                        if (msg != null) {
                            activity.afterSendMessage(msg, 3);
                        }
                        activity.isSending = false;
                        break;
                    }
                    if (result.equals("WRONG_TOKEN")) {
                        JwtUtil.logout(activity.getApplicationContext());
                        activity.isSending = false;
                        break;
                    }
                    if (cdDraftMsg != null) {
                        DaoCdDraftMessage.delete(cdDraftMsg);
                    }
                    activity.saveCache(result);
                    if (msg != null) {
                        activity.afterSendMessage(msg, 4);
                    }
                    if (activity.messagesDia != null && activity.messagesDia.size() == 1) {
                        if (activity.messagesDia.get(0).getId() != -1) {
                            activity.deleteContactRecevied();
                        }
                    }
                    activity.stopLoading();
                    //下载返回的附件消息
                    list = JsonStringUtil.msgsFromJsonString(result);
                    if (list != null && list.size() > 0 && list.get(0).getId() != -1 && list.get(0).getAttachment() == 1) {
                        List<Msg> list1 = new ArrayList<>();
                        Msg msgDown = list.get(0);
                        msgDown.setReceived(4);
                        if (msg != null && msg.getTime() != null) {
                            msgDown.setTime(msg.getTime());
                        }
                        list1.add(msgDown);
                        activity.downLoadAttachment(list1);
                    }
                    activity.isSending = false;
                    break;
                // Calls the subclass hook receviedMessage and nothing else.
                case 6:
//    接收服务器信息的消息
                    activity.receviedMessage();
                    break;
                // Forward result. A null answer becomes the string "null" so the SUCCESS test can
                // run; any answer other than SUCCESS, WRONG_TOKEN included after its logout, shows
                // the failure toast.
                case 7:
                    activity.stopLoading();
                    if (Common.isHavaAvailableNetWork(activity.getApplicationContext()) && result != null) {
                        if (result.equals("WRONG_TOKEN")) {
                            JwtUtil.logout(activity.getApplicationContext());
                        }
                    } else if (result == null) {
                        result = "null";
                    }
                    if (!result.equals("SUCCESS")) {
                        Toast.makeText(activity, "转发企业云失败", Toast.LENGTH_LONG).show();
                    }
                    break;
                // One new message. Network, retry and token handling match case 1; a real first
                // entry is stored as a new voice message if needed, checked for duplicates and
                // appended, and the raw answer is then cached whether or not anything was
                // appended.
                case 8:
                    if (!Common.isHavaAvailableNetWork(activity.getApplicationContext())) {
                        //    没网不处理
                        activity.stopLoading();
                        break;
                    }
                    if (result == null) {
                        //    连接服务器错误
                        //    修改地址重试
                        if (HttpUtil.isSerHttpURL) {
                            if (HttpUtil.count < 1) {
                                HttpUtil.count++;
                                HttpUtil.changeUrl(HttpUtil.count);
                                activity.initial();
                            } else {
                                HttpUtil.count = 1;
                                activity.stopLoading();
                            }
                        }
                        break;
                    }
                    if (result.equals("WRONG_TOKEN")) {
                        JwtUtil.logout(activity.getApplicationContext());
                        return;
                    }
                    activity.stopLoading();
                    list = JsonStringUtil.msgsFromJsonString(result);
                    Msg msgNew;
                    if (list != null && list.size() > 0 && list.get(0).getId() != -1) {
                        msgNew = list.get(0);
                        // A voice message is stored only once, and when it is, the first row of
                        // the list is removed from the new-voice store.
                        if (msgNew.getAttachment() == 1 && msgNew.getContent().contains(".wav")) {
                            if (DaoCdNewVoiceMessage.getCdNeWVoiceMessage(msgNew.getId()) == null) {
                                DaoCdNewVoiceMessage.SaveCdNeWVoiceMessage(msgNew);
                                DaoCdNewVoiceMessage.deleteCdNeWVoiceMessage(activity.messagesDia.get(0));
                            }
                        }

                        int size = 0;
                        if (activity.messagesDia != null) {
                            size = activity.messagesDia.size();
                        }
                        // 与列表末尾已有的消息重复时不再添加
                        Boolean isNew = true;
                        // && binds tighter than ||, so this reads: list null, or (id differs from
                        // the last row and from the second-to-last row); a match with either of
                        // those two sets isNew to false at once.
                        if (activity.messagesDia == null || (size <= 0 || msgNew.getId() != activity.messagesDia.get(activity.messagesDia.size() - 1).getId())
                                && (activity.messagesDia == null || (size <= 1 || msgNew.getId() != activity.messagesDia.get(activity.messagesDia.size() - 2).getId()))) {
                            // Then rows from index size-3 down to 1 are compared; index 0 is not.
                            // Example: size 5 compares indices 4 and 3 above, then 2 and 1 here;
                            // with 2 rows or fewer this loop does not run.
                            for (int i = size - 3; i > 0 && size > 2; i--) {
                                if (msgNew.getId() == activity.messagesDia.get(i).getId()) {
                                    isNew = false;
                                    break;
                                }
                            }
                        } else {
                            isNew = false;
                        }
                        if (isNew) {
                            if (list.get(0).getAttachment() == 1) {
                                List<Msg> list1 = new ArrayList<>();
                                list1.add(list.get(0));
                                activity.downLoadAttachment(list1);
                            }
                            // Same 90-minute rule as afterSendMessage: the message keeps its time
                            // only if more than 90 minutes past lastShowTime, which then advances;
                            // with lastShowTime null it loses its time.
                            if (activity.lastShowTime != null && msgNew.getTime().getTime() - activity.lastShowTime.getTime() > 5400000L) {
                                activity.lastShowTime = msgNew.getTime();
                            } else {
                                msgNew.setTime(null);
                            }
                            // Here the image test checks for "wav" anywhere in the content, while
                            // the voice test above checks for ".wav".
                            if (msgNew.getAttachment() == 1 && !msgNew.getContent().contains("wav")) {
                                activity.initImageMessage(msgNew);
                            }
                            activity.messagesDia.add(msgNew);
                            activity.updateLayoutAfterRecive();
                        }
                    }
                    //更新缓存
                    activity.saveCache(result);
                    break;
                // 9 and 10 let background code restore the list's weight on this handler's thread;
                // 10 also hides both panels.
                case 9:
                    activity.unlockContentViewHeight();
                    break;
                case 10:
                    activity.hideMoreOfShow();
                    break;
                // Multi-image send result. On failure the row is marked 3 and a non-voice
                // attachment is handed to initImageMessage again with received 3; on success the
                // row is marked 4 in place, the image is handed over again with 4, and the server
                // copy is downloaded as in case 5.
                case 11:
                    msg = sendMessage.getMessage();
                    cdDraftMsg = null;
                    if (msg != null) {
                        cdDraftMsg = activity.draftOf(msg);
                    }
                    if (!Common.isHavaAvailableNetWork(activity.getApplicationContext()) || result == null) {
                        //    没网不处理
                        activity.stopLoading();
                        if (activity.messagesDia != null && activity.messagesDia.size() == 1 && activity.messagesDia.get(0).getReceived() == 2) {
                            activity.saveContactRecevied();
                        }
                        if (cdDraftMsg != null) {
                            cdDraftMsg.setSent(3);
                            DaoCdDraftMessage.saveOrUpdate(cdDraftMsg);
                        }
                        if (msg != null) {
                            activity.afterSendMessage(msg, 3);
                            if (msg.getAttachment() == 1 && !msg.getContent().contains("wav")) {
                                msg.setReceived(3);
                                activity.initImageMessage(msg);
                            }
                        }
                        activity.isSending = false;
                        break;
                    }
                    if (result.equals("WRONG_TOKEN")) {
                        JwtUtil.logout(activity.getApplicationContext());
                        activity.isSending = false;
                        break;
                    }
                    if (cdDraftMsg != null) {
                        DaoCdDraftMessage.delete(cdDraftMsg);
                    }
                    activity.saveCache(result);
                    if (msg != null) {
                        activity.afterSendMoreImage(msg, 4);
                        if (msg.getAttachment() == 1 && !msg.getContent().contains("wav")) {
                            msg.setReceived(4);
                            activity.initImageMessage(msg);
                        }
                    }
                    if (activity.messagesDia != null && activity.messagesDia.size() == 1) {
                        if (activity.messagesDia.get(0).getId() != -1) {
                            activity.deleteContactRecevied();
                        }
                    }
                    //下载返回的附件消息
                    list = JsonStringUtil.msgsFromJsonString(result);
                    if (list != null && list.size() > 0 && list.get(0).getId() != -1 && list.get(0).getAttachment() == 1) {
                        List<Msg> list1 = new ArrayList<>();
                        Msg msgDownMore = list.get(0);
                        msgDownMore.setReceived(4);
                        if (msg != null && msg.getTime() != null) {
                            msgDownMore.setTime(msg.getTime());
                        }
                        list1.add(msgDownMore);
                        activity.downLoadAttachment(list1);
                    }
                    activity.stopLoading();
                    activity.isSending = false;
                    break;
                // Send result settled in place: like case 3, but success goes through
                // afterSendMoreImage with 1, so the row keeps its position instead of moving to
                // the end.
                case 12:
                    msg = sendMessage.getMessage();
                    cdDraftMsg = null;
                    if (msg != null) {
                        cdDraftMsg = activity.draftOf(msg);
                    }
                    if (!Common.isHavaAvailableNetWork(activity.getApplicationContext()) || result == null) {
                        //    没网不处理
                        activity.stopLoading();
                        if (activity.messagesDia != null && activity.messagesDia.size() == 1 && activity.messagesDia.get(0).getReceived() == 2) {
                            activity.saveContactRecevied();
                        }
                        if (cdDraftMsg != null) {
                            cdDraftMsg.setSent(3);
                            DaoCdDraftMessage.saveOrUpdate(cdDraftMsg);
                        }
                        if (msg != null) {
                            activity.afterSendMessage(msg, 3);
                        }
                        activity.isSending = false;
                        break;
                    }
                    if (result.equals("WRONG_TOKEN")) {
                        JwtUtil.logout(activity.getApplicationContext());
                        activity.isSending = false;
                        break;
                    }
                    if (cdDraftMsg != null) {
                        DaoCdDraftMessage.delete(cdDraftMsg);
                    }
                    activity.saveCache(result);
                    if (msg != null) {
                        activity.afterSendMoreImage(msg, 1);
                    }
                    if (activity.messagesDia != null && activity.messagesDia.size() == 1) {
                        if (activity.messagesDia.get(0).getId() != -1) {
                            activity.deleteContactRecevied();
                        }
                    }
                    activity.etSendMessage.setText("");
                    activity.etSendMessage.findFocus();
                    activity.stopLoading();
                    activity.isSending = false;
                    break;
                // Job info refresh. A real job is stored as a CdInfo row of type 0 with its user's
                // icon info and its full JSON and queued in iconDownload; then, as also after a
                // failed parse, attachments for the whole list are requested again.
                case 13:
//                    刷新头像
                    if (!Common.isHavaAvailableNetWork(activity.getApplicationContext())) {
                        //    没网不处理
                        activity.stopLoading();
                        break;
                    }
                    if (result == null) {
                        //    连接服务器错误
                        activity.stopLoading();
                        break;
                    }
                    if (result.equals("WRONG_TOKEN")) {
                        JwtUtil.logout(activity.getApplicationContext());
                        return;
                    }
                    activity.stopLoading();
                    Job job = JsonStringUtil.jobFromJsonString(result);
                    if (job != null && job.getId() != -1) {
                        CdInfo cdInfo = new CdInfo();
                        cdInfo.setId(job.getId());
                        cdInfo.setType(0);
                        cdInfo.setJsonString(job.getUser().getIconInfo());
                        cdInfo.setAllString(JsonStringUtil.toJsonString(job));
                        DaoCdInfo.updateOrSave(cdInfo);
                        activity.iconDownload.add(job);
                        activity.downLoadAttachment(activity.messagesDia);
                    } else {
                        activity.downLoadAttachment(activity.messagesDia);
                    }
                    break;
                // Calls getJobsInfo and then falls into default, which only breaks.
                case 15:
                    activity.getJobsInfo();
                default:
                    break;
            }
        }
    }
}
