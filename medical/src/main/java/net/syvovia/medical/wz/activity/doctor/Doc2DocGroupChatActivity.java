/*
 * Runs a doctor group chat screen. It shows cached members and messages first, then refreshes them
 * from the server, and sends text, voice, image and video messages. Each network step runs on a
 * worker thread, which wraps its result in a SendMessage tagged with a numeric category and passes
 * it to myHandler instead of touching views. Attachment files and member icons download one at a
 * time through two queues that advance when the previous item completes, attachments before icons.
 * Proximity and accelerometer readings move voice playback between speaker and earpiece. While
 * resumed, the screen registers itself in static fields of PushNotificationService so pushes can
 * trigger a refresh.
 */
package net.syvovia.medical.wz.activity.doctor;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.lzy.imagepicker.ImagePicker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.syvovia.medical.wz.activity.R;
import net.syvovia.medical.wz.activity.extension.Doc2DocGroupChatExtensionActivity;
import net.syvovia.medical.wz.activity.image.ImageTouchActivity;
import net.syvovia.medical.wz.activity.service.Doc2DocGroupChatInterface;
import net.syvovia.medical.wz.activity.service.PushNotificationService;
import net.syvovia.medical.wz.bean.Group;
import net.syvovia.medical.wz.bean.Job;
import net.syvovia.medical.wz.bean.Msg;
import net.syvovia.medical.wz.bean.coredata.CdDraftMsg;
import net.syvovia.medical.wz.bean.coredata.CdJobJson;
import net.syvovia.medical.wz.bean.other.SendMessage;
import net.syvovia.medical.wz.common.FileUtil;
import net.syvovia.medical.wz.common.concurrent.RunableDownload;
import net.syvovia.medical.wz.common.concurrent.RunableDownloadIcon;
import net.syvovia.medical.wz.common.dao.DaoCdDraftMessage;
import net.syvovia.medical.wz.common.dao.DaoCdJobJson;
import net.syvovia.medical.wz.common.dao.DaoCdNewVoiceMessage;
import net.syvovia.medical.wz.common.overide.PressToSpeakListener;
import net.syvovia.medical.wz.common.util.CommonUtil;
import net.syvovia.medical.wz.common.util.AudioRecoderUtils;
import net.syvovia.medical.wz.common.util.Common;
import net.syvovia.medical.wz.common.util.InputVerifyUtil;
import net.syvovia.medical.wz.common.util.JsonStringUtil;
import net.syvovia.medical.wz.http.HttpGroupJob;

/**
 * onCreate must find job and group in the launching intent, because the title, the draft lookup
 * and every query and send read them. onResume registers with the push service and reloads data;
 * onPause stops playback and unregisters. Back and up clean up and move to backActivity(), which
 * subclasses can replace along with setActivity().
 */
public class Doc2DocGroupChatActivity extends Doc2DocGroupChatExtensionActivity {


    /**
     * Receives every worker result, keyed by the SendMessage category. onDestroy clears all of its
     * pending messages and callbacks so no queued result reaches a destroyed screen.
     */
    public MyHandler myHandler = new MyHandler(this);

    //加速度传感器监听，低通滤波去掉重力后判断手机是否在移动
    SensorEventListener accerationSensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Filtering runs only while a voice clip is playing and canSensorManager is set. At
            // other times gravity keeps its last estimate and isMove keeps its last value.
            if (canSensorManager && AudioRecoderUtils.player != null && AudioRecoderUtils.player.isPlaying()) {
                // gravity is an exponential moving average in which each reading moves the
                // estimate 20% of the way. Example: an estimate of 9.8 and a reading of 10.8 give
                // 0.8*9.8 + 0.2*10.8 = 10.0. The linear part is then 10.8 - 10.0 = 0.8.
                final float alpha = 0.8f;
                gravity[0] = alpha * gravity[0] + (1 - alpha) * event.values[0];
                gravity[1] = alpha * gravity[1] + (1 - alpha) * event.values[1];
                gravity[2] = alpha * gravity[2] + (1 - alpha) * event.values[2];

                linear_acceleration[0] = event.values[0] - gravity[0];
                linear_acceleration[1] = event.values[1] - gravity[1];
                linear_acceleration[2] = event.values[2] - gravity[2];

                // The phone counts as moving when the x or z linear component reaches 0.5 in
                // either direction; y is not checked. The 0.8 from the example above sets isMove
                // to true, while readings of 0.3 on both axes clear it on the next sample.
                isMove = linear_acceleration[0] >= 0.5 || linear_acceleration[2] >= 0.5
                        || linear_acceleration[0] <= -0.5 || linear_acceleration[2] <= -0.5;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    //距离传感器监听，贴近耳朵时切换到听筒播放，离开时切换回扬声器播放
    SensorEventListener sensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // This switching happens only during playback and only while canSensorManager is true.
            // setAudioMode clears that flag when the user picks the earpiece by hand, so the
            // sensor stops overriding the choice until the user picks the speaker again.
            if (canSensorManager && AudioRecoderUtils.player != null && AudioRecoderUtils.player.isPlaying()) {
                System.out.println("" + event.values[0]);
                // The cast truncates, so any reading below 1, such as 0.7, becomes 0 and counts as
                // near.
                int distance = (int) event.values[0];
                AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(AUDIO_SERVICE);
                // Near alone is not enough: isMove, set by the accelerometer listener, must also
                // be true. Both listeners must therefore be registered for the earpiece switch to
                // happen.
                if (distance == 0 && isMove) {
                    if (audioManager != null) {
                        audioManager.setSpeakerphoneOn(false);
                        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        if (AudioRecoderUtils.player != null && AudioRecoderUtils.player.isPlaying()) {
                            AudioRecoderUtils.modeReceiver.setVisibility(View.VISIBLE);
                        }
                        localPowerManager = (PowerManager) getSystemService(POWER_SERVICE);
                        if (localPowerManager != null && localWakeLock == null) {
                            // One wake lock object is created on the first near event and reused,
                            // so the isHeld check below also sees a lock acquired on an earlier
                            // event.
                            localWakeLock = localPowerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "MyPower");
                        }
                        // If an earlier near event already holds the lock, this returns before a
                        // second acquire and before the toast repeats.
                        if (localWakeLock.isHeld()) {
                            return;
                        }
                        // The timeout is 30 * 60 * 1000 = 1,800,000 ms, so the screen-off lock
                        // ends on its own after 30 minutes if no far event releases it first.
                        localWakeLock.acquire(30 * 60 * 1000L);
                        Toast.makeText(getApplicationContext(), "已切换到听筒播放模式", Toast.LENGTH_SHORT).show();
                    }
                } else if (audioManager != null && audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
                    // Any event that is not near-and-moving brings communication mode back to
                    // speaker: a far reading, or a near reading while the phone is still.
                    audioManager.setSpeakerphoneOn(true);
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                    AudioRecoderUtils.modeReceiver.setVisibility(View.GONE);
                    // The audio mode is already reset above, so an unheld lock only skips the
                    // release and the toast.
                    if (!localWakeLock.isHeld()) {
                        return;
                    }
                    // With reference counting turned off, this one release drops the lock no
                    // matter how many acquires came before it.
                    localWakeLock.setReferenceCounted(false);
                    localWakeLock.release();
                    Toast.makeText(getApplicationContext(), "已切换到扬声器播放模式", Toast.LENGTH_SHORT).show();
                }
            }

            //播放结束后恢复扬声器模式
            if (canSensorManager && AudioRecoderUtils.player != null && !AudioRecoderUtils.player.isPlaying()) {
                // This check runs on the next proximity event after playback has stopped, not at
                // the moment playback ends. Speaker mode and the wake lock are restored only when
                // the sensor next reports a change.
                AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(AUDIO_SERVICE);
                if (audioManager != null && audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
                    audioManager.setSpeakerphoneOn(true);
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                    AudioRecoderUtils.modeReceiver.setVisibility(View.GONE);
                    if (localWakeLock != null && localWakeLock.isHeld()) {
                        localWakeLock.setReferenceCounted(false);
                        localWakeLock.release();
                    }
                    Toast.makeText(getApplicationContext(), "已切换到扬声器播放模式", Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    //录音结束后发送语音消息
    AudioRecoderUtils.OnAudioStatusUpdateListener audioStatusUpdateListener = new AudioRecoderUtils.OnAudioStatusUpdateListener() {
        @Override
        public void onStop(String filePath) {
            // The recorded path is split at its last slash: /a/b/rec.wav gives the file name
            // rec.wav and the directory /a/b.
            File file = new File(filePath);
            String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
            String fileDir = filePath.substring(0, filePath.lastIndexOf("/"));
            // sendMessageVoice returns the local message. Its url and content are then used as the
            // directory and file name of the upload in the worker below.
            final Msg messageVoice = sendMessageVoice(file, fileName, fileDir);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SendMessage sendMessage = new SendMessage();
                    Message msg = new Message();
                    Random rand = new Random();
                    // nextInt(9999) yields a nonce from 0 to 9998, which addMsg receives with the
                    // file.
                    int nonce = rand.nextInt(9999);
                    String jsonString;
                    // A null message leaves jsonString null, but the draft update and the category
                    // 13 hand-off still run with that null.
                    if (messageVoice != null) {
                        jsonString = addMsg(job, group, new File(messageVoice.getUrl(), messageVoice.getContent()), nonce, messageVoice.getContent());
                    } else {
                        jsonString = null;
                    }
                    // The draft record is updated on the worker before the handler is notified, so
                    // the stored record is already updated when the handler sees the result.
                    updateCdDraftMessage(messageVoice, jsonString);
                    sendMessage.setJsonString(jsonString);
                    sendMessage.setMessage(messageVoice);
                    sendMessage.setCategory(13);
                    msg.obj = sendMessage;
                    myHandler.sendMessage(msg);
                }
            }).start();
        }

        @Override
        public void onUpdate(double db, long time) {
        }
    };

    //表情按钮，切换表情面板和软键盘
    View.OnClickListener btEmojiListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //防止快速重复点击
            if (System.currentTimeMillis() - clickTime >= 300) {
                // Opening either panel leaves voice mode. The voice button icon, the text row and
                // the press-to-speak button are reset before the panel logic runs.
                btVoice.setBackground(getDrawable(R.drawable.nim_message_button_bottom_audio_selector));
                boolean showKeyboard = true;
                isVoice = false;
                findViewById(R.id.ll_input_text).setVisibility(View.VISIBLE);
                findViewById(R.id.btn_press_to_speak).setVisibility(View.GONE);
                // ADJUST_NOTHING stops the window from resizing when the keyboard appears, so the
                // keyboard and the panel can take turns in the same space at the bottom.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                // If the emoji panel is hidden, it is shown and the keyboard is hidden. If it is
                // already shown, the keyboard is raised over it. Clearing showKeyboard in the
                // first branch keeps the second branch from undoing it within the same click.
                if (llEmoji.getVisibility() == View.GONE) {
                    etSendMessage.clearFocus();
                    //使用保存的键盘高度
                    if (llEmoji.getLayoutParams().height == Common.dpToPx(Doc2DocGroupChatActivity.this, 290)) {
                        // The panel is resized only while it still has the 290 dp default, so the
                        // saved height is read at most once. rect_height in the NamePwd
                        // preferences supplies the height, and 290 dp is used if nothing is
                        // stored.
                        SharedPreferences sharedPreferences = getSharedPreferences("NamePwd", MODE_PRIVATE);
                        llEmoji.getLayoutParams().height = sharedPreferences.getInt("rect_height", Common.dpToPx(Doc2DocGroupChatActivity.this, 290));
                        llEmoji.requestLayout();
                    }
                    llEmoji.setVisibility(View.VISIBLE);
                    llShowMore.setVisibility(View.GONE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                    // After 200 ms, a worker posts category 11, so the handler's follow-up runs
                    // after the request to hide the keyboard has been issued.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            SendMessage sendMessage = new SendMessage();
                            Message msg = new Message();
                            sendMessage.setCategory(11);
                            msg.obj = sendMessage;
                            myHandler.sendMessage(msg);
                        }
                    }).start();
                    showKeyboard = false;
                }
                if (llEmoji.getVisibility() == View.VISIBLE && showKeyboard) {
                    // The content height is locked before the keyboard is shown, and category 12
                    // follows 200 ms later. This is the same sequence the focus listener and the
                    // more-panel button use.
                    lockContentViewHeight();
                    etSendMessage.requestFocus();
                    if (imm != null) {
                        imm.showSoftInput(etSendMessage, 0);
                    }
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            SendMessage sendMessage = new SendMessage();
                            Message msg = new Message();
                            sendMessage.setCategory(12);
                            msg.obj = sendMessage;
                            myHandler.sendMessage(msg);
                        }
                    }).start();
                }
            }
            // clickTime is updated on every click, including the ones ignored above. Taps at 0,
            // 200 and 450 ms all fall within 300 ms of the previous tap, so only the first one
            // acts.
            clickTime = System.currentTimeMillis();
        }
    };

    //更多按钮，切换更多面板和软键盘
    View.OnClickListener btShowMoreListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //防止快速重复点击
            if (System.currentTimeMillis() - clickTime >= 300) {
                // Mirrors btEmojiListener with llShowMore and llEmoji swapped. Both listeners
                // share clickTime, so a tap on either button starts the 300 ms gap for both.
                btVoice.setBackground(getDrawable(R.drawable.nim_message_button_bottom_audio_selector));
                boolean showKeyboard = true;
                isVoice = false;
                findViewById(R.id.ll_input_text).setVisibility(View.VISIBLE);
                findViewById(R.id.btn_press_to_speak).setVisibility(View.GONE);
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                if (llShowMore.getVisibility() == View.GONE) {
                    etSendMessage.clearFocus();
                    //使用保存的键盘高度
                    if (llShowMore.getLayoutParams().height == Common.dpToPx(Doc2DocGroupChatActivity.this, 290)) {
                        SharedPreferences sharedPreferences = getSharedPreferences("NamePwd", MODE_PRIVATE);
                        llShowMore.getLayoutParams().height = sharedPreferences.getInt("rect_height", Common.dpToPx(Doc2DocGroupChatActivity.this, 290));
                        llShowMore.requestLayout();
                    }
                    llShowMore.setVisibility(View.VISIBLE);
                    llEmoji.setVisibility(View.GONE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            SendMessage sendMessage = new SendMessage();
                            Message msg = new Message();
                            sendMessage.setCategory(11);
                            msg.obj = sendMessage;
                            myHandler.sendMessage(msg);
                        }
                    }).start();
                    showKeyboard = false;
                }
                if (llShowMore.getVisibility() == View.VISIBLE && showKeyboard) {
                    lockContentViewHeight();
                    etSendMessage.requestFocus();
                    if (imm != null) {
                        imm.showSoftInput(etSendMessage, 0);
                    }
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            SendMessage sendMessage = new SendMessage();
                            Message msg = new Message();
                            sendMessage.setCategory(12);
                            msg.obj = sendMessage;
                            myHandler.sendMessage(msg);
                        }
                    }).start();
                }
            }
            clickTime = System.currentTimeMillis();
        }
    };

    //输入框获得焦点时，如果面板已打开则弹出键盘并修改下划线颜色
    View.OnFocusChangeListener etSendMessageListener = new View.OnFocusChangeListener() {
        @Override
        @RequiresApi(api = 23)
        public void onFocusChange(View v, boolean hasFocus) {
            // Gaining focus raises the keyboard here only while a panel is open, with the same
            // height lock and delayed category 12 as the panel buttons. With both panels closed,
            // the window's own input handling brings up the keyboard.
            if (hasFocus && (llShowMore.getVisibility() == View.VISIBLE || llEmoji.getVisibility() == View.VISIBLE)) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                lockContentViewHeight();
                if (imm != null) {
                    imm.showSoftInput(etSendMessage, 0);
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        SendMessage sendMessage = new SendMessage();
                        Message msg = new Message();
                        sendMessage.setCategory(12);
                        msg.obj = sendMessage;
                        myHandler.sendMessage(msg);
                    }
                }).start();
            }
            // The underline colour follows focus alone, whether or not a panel is open.
            if (hasFocus) {
                findViewById(R.id.view_line).setBackgroundColor(Color.parseColor("#007AFF"));
            } else {
                findViewById(R.id.view_line).setBackgroundColor(Color.parseColor("#42000000"));
            }
        }
    };

    //消息列表滚动，滑到顶部时加载更多历史消息
    RecyclerView.OnScrollListener lvMessageDiaScrollListener = new RecyclerView.OnScrollListener() {
        //分页加载的页码，-1 表示不再加载
        int count;
        //第一个可见消息的位置
        int lastIndex;

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // Any change in scroll state dismisses the long-press popup that operRationImage
            // shows.
            if (popupWindow != null) {
                popupWindow.dismiss();
            }
            // Loading history needs every one of these: a drag that starts with item 0 as the
            // first visible row, paging still on (count not -1), loading allowed, no load already
            // running, and a last move toward the top (isScrollDown is true when dy <= 0).
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING && lastIndex == 0 && count != -1 && isCanLoadMoreMessage
                    && !isLoadingMoreMessage && isScrollDown) {
                // count starts at 0 and is incremented before the query, so the first page request
                // asks for page 1. The next drag at the top asks for page 2, and so on.
                // isLoadingMoreMessage stays true until it is reset elsewhere, which blocks
                // overlapping requests.
                count++;
                startLoading();
                isLoadingMoreMessage = true;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        SendMessage sendMessage = new SendMessage();
                        Message msg = new Message();
                        sendMessage.setJsonString(queryMsg(job, group, count));
                        sendMessage.setCategory(2);
                        msg.obj = sendMessage;
                        myHandler.sendMessage(msg);
                    }
                }).start();
            } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                //隐藏键盘和面板
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(recyclerView.getWindowToken(), 0);
                }
                etSendMessage.clearFocus();
                llShowMore.setVisibility(View.GONE);
                llEmoji.setVisibility(View.GONE);
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // The direction is updated only for moves larger than 4 px, so small jitter keeps the
            // last direction.
            if (Math.abs(dy) > 4) {
                isScrollDown = dy <= 0;
            }
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager instanceof LinearLayoutManager) {
                lastIndex = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
                // With fewer than 15 loaded messages, paging is switched off. count = -1 can never
                // be incremented again, because the increment requires count != -1, so this
                // listener never pages again for the life of the screen.
                if (messagesDia.size() < 15) {
                    isCanLoadMoreMessage = false;
                    count = -1;
                }
            }
        }
    };

    //发送文字消息
    View.OnClickListener btSendListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Taps are ignored while isSending is true. Emptiness is checked on the raw text,
            // while the length check below strips every space, so spaces do not count toward the
            // length limit.
            if (!etSendMessage.getText().toString().isEmpty() && !isSending) {
                String content = etSendMessage.getText().toString().trim();
                if (!InputVerifyUtil.isMessageLength(content.trim().replace(" ", ""))) {
                    showDialog("输入字数过多");
                } else {
                    // The input is cleared before the message is built, so a second tap finds the
                    // field empty and does nothing.
                    etSendMessage.setText("");
                    Msg msg = newMessage();
                    msg.setContent(content);
                    msg.setGroup(group);
                    msg.setJobSend(job);
                    msg.setTime(new Date());
                    // received 2 is also the state that retry sets. downLoadAttachment skips
                    // messages at 2 or above, and onItemClick opens them without checking the file
                    // size.
                    msg.setReceived(2);

                    //保存到本地草稿消息
                    CdDraftMsg cdDraftMsg = new CdDraftMsg();
                    // The draft row is stored before the network send, so a local record exists
                    // even if the send never returns. attachment 0 with an empty url marks it as
                    // text, and groupChat 1 marks it as a group message.
                    cdDraftMsg.setTime(msg.getTime());
                    cdDraftMsg.setJobSend_id(job.getId());
                    cdDraftMsg.setGroup_id(group.getId());
                    cdDraftMsg.setContent(content);
                    cdDraftMsg.setAttachment(0);
                    cdDraftMsg.setUrl("");
                    cdDraftMsg.setGroupChat(1);
                    cdDraftMsg.setSent(2);
                    cdDraftMsg.setScene(scene());
                    DaoCdDraftMessage.saveOrUpdate(cdDraftMsg);

                    RecyclerView.Adapter adapter = lvMessageDia.getAdapter();
                    // No adapter means the list has not been laid out yet, for example when the
                    // group had no history. The list is reset to hold just this message, and the
                    // layout manager and scroll listener are set here because layout() did not run.
                    if (adapter == null) {
                        messagesDia.clear();
                        messagesDia.add(msg);
                        adapter = newMessagesAdapter(true);
                        lvMessageDia.setLayoutManager(new LinearLayoutManager(Doc2DocGroupChatActivity.this));
                        lvMessageDia.setAdapter(adapter);
                        lvMessageDia.addOnScrollListener(lvMessageDiaScrollListener);
                    } else {
                        messagesDia.add(msg);
                    }
                    // Only the new last row is announced, and the list scrolls to it. With 20
                    // earlier messages, the new one is inserted at index 20.
                    if (messagesDia != null && messagesDia.size() > 0) {
                        adapter.notifyItemInserted(messagesDia.size() - 1);
                        lvMessageDia.scrollToPosition(messagesDia.size() - 1);
                    }
                    // Sending runs on a worker thread kept in send, and its result goes to the
                    // handler as category 14.
                    sendMessage(group, job, content, msg);
                }
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // job and group come as serializable extras. group.getName() is read at once for the
        // title, so a missing group extra fails here.
        Intent intent = getIntent();
        job = (Job) intent.getSerializableExtra("job");
        group = (Group) intent.getSerializableExtra("group");

        //初始化toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(group.getName());
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_TITLE);

        }
        // setListener, initVoice and initDraft work on etSendMessage and the other input views, so
        // they run after initView and initHideView. The sensor listeners are registered last.
        hideSystemUI();
        initView();
        initHideView();
        setListener();
        initVoice();
        initDraft();
        initSensorManager();

    }

    /**
     * 隐藏系统的导航栏
     */
    private void hideSystemUI() {
        // The LAYOUT_ flags let content be laid out under the status and navigation bars.
        // LAYOUT_STABLE keeps the insets fixed when the bars change.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }


    @Override
    protected void onDestroy() {
        // removeCallbacksAndMessages(null) drops every pending message and runnable, including
        // delayed ones such as the 600 ms keyboard runnable from layout().
        if (myHandler != null) {
            myHandler.removeCallbacksAndMessages(null);
            myHandler.removeCallbacks(null);
        }
        if (sensorManager != null) {
            // Both listeners are removed here and again on back or up. The sensors keep reporting
            // until one of these paths runs.
            sensorManager.unregisterListener(sensorEventListener);
            sensorManager.unregisterListener(accerationSensorListener);
        }
        super.onDestroy();
    }

    private void stopvoice() {
        // Playback is ended by seeking the shared static player to its duration. The player object
        // itself stays in place.
        if (AudioRecoderUtils.player != null) {
            AudioRecoderUtils.player.seekTo(AudioRecoderUtils.player.getDuration());
        }
    }


    private void setListener() {
        etSendMessage.setOnFocusChangeListener(etSendMessageListener);
        etSendMessage.addTextChangedListener(textWatcher);
        btSend.setOnClickListener(btSendListener);
        btShowMore.setOnClickListener(btShowMoreListener);
        btEmoji.setOnClickListener(btEmojiListener);
        btVoice.setOnClickListener(btVoiceListener);
    }


    private void initVoice() {
        // The recorder receives the tv_mode_receiver label and the system AudioManager. Recording
        // results return through audioStatusUpdateListener, which uploads the clip.
        audioRecoderUtils = new AudioRecoderUtils((TextView) findViewById(R.id.tv_mode_receiver));
        audioRecoderUtils.setmAudioManager((AudioManager) getApplicationContext().getSystemService(AUDIO_SERVICE));
        audioRecoderUtils.setOnAudioStatusUpdateListener(audioStatusUpdateListener);
        // Press-to-speak is wired up only when both storage and microphone permission are already
        // granted. Otherwise both permissions are requested with request code 4, and no
        // press-to-speak setup happens in this call.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}, 4);
        } else {
            PressToSpeakListener.inputVoice(inputVoice, rlInputVoiceAnim, tvInput, this, tvSpeak, rlVoiceAnim, rlCancel, audioRecoderUtils);
        }
    }

    public void initDraft() {
        // Restores unsent text for this job and group. textLength records its length, and layout()
        // later raises the keyboard over this text.
        CdDraftMsg cdDraftMsg = DaoCdDraftMessage.getGroupDraft(job.getId(), group.getId());

        if (cdDraftMsg != null) {
            if (cdDraftMsg.getContent() != null) {
                etSendMessage.setText(cdDraftMsg.getContent());
                textLength = cdDraftMsg.getContent().length();
            }
        }
    }

    private void initSensorManager() {
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            //注册传感器，第一个参数为距离监听器，第二个是传感器类型，第三个是延迟类型
            Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            // Both sensors report at the normal delay. Readings reach the listeners only while
            // canSensorManager allows and a clip is playing, as the listeners themselves check.
            sensorManager.registerListener(sensorEventListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            Sensor sensorAcceleration = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sensorManager.registerListener(accerationSensorListener, sensorAcceleration, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    protected void onResume() {
        // registerChat runs before initial(), so a push that arrives during the reload can already
        // request a refresh. Every resume reloads the cached data and queries members again.
        super.onResume();

        //更新消息记录
        registerChat();

        initial();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback stops and the keyboard hides before unregisterChat, so once paused this screen
        // is no longer registered for refresh pushes.
        stopvoice();
        myHandler.removeCallbacks(send);
        if (imm != null) {
            imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
        }
        unregisterChat();
    }

    /**
     * Publishes this chat to the push service while in the foreground; unregisterChat clears it.
     */
    public void registerChat() {
        PushNotificationService.isDoc2DocGroupChatForeground = true;
        PushNotificationService.doc2DocGroup = group;
        // The callback refreshes only when refresh is true. postRefresh then reaches the handler
        // through a worker and category 6.
        PushNotificationService.doc2DocGroupChatInterface = new Doc2DocGroupChatInterface() {
            @Override
            public void callBackRefresh(boolean refresh) {
                if (refresh) {
                    postRefresh();
                }
            }
        };
    }

    public void unregisterChat() {
        // Resets the three static fields that registerChat set, so the service no longer holds
        // this group or callback.
        PushNotificationService.isDoc2DocGroupChatForeground = false;
        PushNotificationService.doc2DocGroup = null;
        PushNotificationService.doc2DocGroupChatInterface = null;
    }

    /**
     * Asks the handler, from a worker thread, to refresh members and messages (category 6).
     */
    public void postRefresh() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                SendMessage sendMessage = new SendMessage();
                Message msg = new Message();
                sendMessage.setCategory(6);
                msg.obj = sendMessage;
                myHandler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * The screen that back and up return to.
     */
    public Class<?> backActivity() {
        return DocConnectionActivity.class;
    }

    /**
     * The screen the add item opens to manage the group.
     */
    public Class<?> setActivity() {
        return Doc2DocGroupSetActivity.class;
    }

    @Override
    protected void onStop() {
        // shutdownNow interrupts running tasks and drops queued ones in executorService. Upload
        // batches use executorSendService instead, which is not stopped here.
        super.onStop();
        if (executorService != null)
            executorService.shutdownNow();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.actionbar_group_message, menu);
        return true;
    }

    // 加载本地保存的消息
    private void loadData() {

        // Two cached JSON rows are read for this job and group, differing only in the last
        // argument: 1 is parsed as member jobs and 0 as messages. Nothing is laid out unless both
        // rows exist.
        CdJobJson cdJobJson = DaoCdJobJson.getCdJobJson(
                CommonUtil.scene_chat_group,
                job.getId(),
                group.getId(),
                1,
                1);
        CdJobJson cdJobJsonMsg = DaoCdJobJson.getCdJobJson(
                CommonUtil.scene_chat_group,
                job.getId(),
                group.getId(),
                1,
                0);

        if (cdJobJson != null && cdJobJsonMsg != null) {
            groupJobs = JsonStringUtil.groupJobsFromJsonString(cdJobJson.getJsonString());
            messagesDia = JsonStringUtil.msgsFromJsonString(cdJobJsonMsg.getJsonString());
            // A null parse becomes an empty list. A single message with id -1 is also treated as
            // empty, so layout() then shows only the input bar.
            if (messagesDia == null) {
                messagesDia = new ArrayList<>();
            }

            if (messagesDia.size() == 1) {
                if (messagesDia.get(0).getId() == -1) {
                    messagesDia = new ArrayList<>();
                }
            }

            // imageMessages is rebuilt on every load, so it matches the messages just parsed.
            imageMessages = new ArrayList<>();
            for (Msg m : messagesDia) {
                // A .wav attachment from another job is stored in DaoCdNewVoiceMessage the first
                // time its id is seen. Later loads find the row and skip it.
                if (m.getJobSend().getId() != job.getId()) {
                    if (m.getAttachment() == 1) {
                        String tempFile = m.getContent();
                        if (tempFile.contains(".wav")) {
                            if (DaoCdNewVoiceMessage.getCdNeWVoiceMessage(m.getId()) == null) {
                                DaoCdNewVoiceMessage.SaveCdNeWVoiceMessage(m);
                            }
                        }
                    }
                }

                // Every non-.wav attachment, including mp4 videos, goes into imageMessages, the
                // list that onItemClick copies for ImageTouchActivity.
                if (m.getAttachment() == 1) {
                    if (m.getContent().contains(".wav")) {
                        //语音类别文件暂时不处理
                    }else {
                        initImageMessage(m);
                    }
                }
            }

            // scrollPosition 0 makes layout() build a new adapter and layout manager and jump to
            // the newest message.
            int scrollPosition = 0;
            layout(scrollPosition, true);
        }
    }


    public void initImageMessage(Msg msg){
        imageMessages.add(msg);
    }


    public void receviedMessage1() {
        // 建立线程
        startLoading();
        // Queries members again on a worker and reports them as category 9, separate from category
        // 1, which initial() uses for the same query.
        new Thread(new Runnable() {
            @Override
            public void run() {
                SendMessage sendMessage = new SendMessage();
                Message msg = new Message();
                sendMessage.setJsonString(HttpGroupJob.query(job, group));
                sendMessage.setCategory(9);
                msg.obj = sendMessage;
                myHandler.sendMessage(msg);
            }
        }).start();
    }

    public void receviedMessage2() {
        // 建立线程
        startLoading();
        // Queries messages again on a worker and reports them as category 10, separate from
        // category 7, which initial2() uses for the same query.
        new Thread(new Runnable() {
            @Override
            public void run() {
                SendMessage sendMessage = new SendMessage();
                Message msg = new Message();
                sendMessage.setJsonString(queryMsg(job, group));
                sendMessage.setCategory(10);
                msg.obj = sendMessage;
                myHandler.sendMessage(msg);
            }
        }).start();
    }

    // 初始化数据，加载界面和加载消息
    public void initial() {
        // 加载显示消息

        loadData();

        // 建立线程
        startLoading();
        // loadData shows the cached content first. The server query for members follows on a
        // worker and returns as category 1.
        new Thread(new Runnable() {
            @Override
            public void run() {
                SendMessage sendMessage = new SendMessage();
                Message msg = new Message();
                sendMessage.setJsonString(HttpGroupJob.query(job, group));
                sendMessage.setCategory(1);
                msg.obj = sendMessage;
                myHandler.sendMessage(msg);
            }
        }).start();
    }

    // 加载消息
    public void initial2() {

        // 建立线程
        startLoading();
        // The message query from queryMsg(job, group) returns as category 7.
        new Thread(new Runnable() {
            @Override
            public void run() {
                SendMessage sendMessage = new SendMessage();
                Message msg = new Message();
                sendMessage.setJsonString(queryMsg(job, group));
                sendMessage.setCategory(7);
                msg.obj = sendMessage;
                myHandler.sendMessage(msg);
            }
        }).start();
    }


    // 加载头像，如果本地已经存在头像就不去下载了
    public void getJobsInfo() {

        // Each call takes at most one job from iconDownload. layoutDownload calls back in here
        // when its jobIndex is not negative, which moves the queue forward one icon at a time.
        if (iconDownload.size() == 0) {
            return;
        }
        final Job job = iconDownload.poll();
        if (job != null) {
            if (job.getUser() != null) {
                if (job.getUser().getIconInfo() != null) {
                    // An icon whose local file already has the expected size causes no download.
                    // The call ends without taking the next job, so the chain pauses until the
                    // next call from outside.
                    if (!FileUtil.isIconSizeCorrect(this.job, this, job.getUser().getIconInfo())) {
                        downloadIcon(job);
                    }
                }
            }
        }
    }

    private void downloadIcon(final Job job) {
        if (job != null) {
            if (job.getUser() != null) {
                if (job.getUser().getIconInfo() != null) {
                    // The single-thread executor runs the download and then the category 15 notice
                    // in that order, so the notice follows the download task. shutdown still lets
                    // both queued tasks run.
                    RunableDownloadIcon runableDownloadIcon = new RunableDownloadIcon(job, this, this.job);
                    ExecutorService executors = Executors.newSingleThreadExecutor();
                    executors.execute(runableDownloadIcon);
                    executors.execute(new Runnable() {
                        @Override
                        public void run() {
                            SendMessage sendMessage = new SendMessage();
                            sendMessage.setCategory(15);
                            sendMessage.setJob(job);
                            Message msg = new Message();
                            msg.obj = sendMessage;
                            myHandler.sendMessage(msg);
                        }
                    });
                    executors.shutdown();
                }
            }
        }
    }

    public void layoutDownload(int position, int jobIndex) {
        // Refreshes the row for a finished download if it is on screen. The second branch adds one
        // case outside the visible range: with first 5, last 6 and position 4, 6 - 4 = 2, so row 4
        // is refreshed as well. Farther rows are not notified.
        RecyclerView.LayoutManager layoutManager = lvMessageDia.getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
            //获取最后一个可见view的位置
            int lastItemPosition = linearLayoutManager.findLastVisibleItemPosition();
            //获取第一个可见view的位置
            int firstItemPosition = linearLayoutManager.findFirstVisibleItemPosition();
            System.out.println(lastItemPosition + "   " + firstItemPosition + " " + position);
            //文件更新应该更新图片界面
            if (firstItemPosition <= position && position <= lastItemPosition) {
                Log.v("file", "下载完文件更新 messageDia");
                RecyclerView.Adapter adapter = lvMessageDia.getAdapter();

                if (adapter != null) {
                    adapter.notifyItemChanged(position);
                }

            }
            else if (lastItemPosition - position == 2) {
                Log.v("file", "下载完文件更新 messageDia");
                RecyclerView.Adapter adapter = lvMessageDia.getAdapter();

                if (adapter != null) {
                    adapter.notifyItemChanged(position);
                }

            }
        }

        // A negative jobIndex ends here without taking another icon job. sendErrorWarningOnclick
        // calls in with CommonUtil.default_index.
        if (jobIndex < 0) {
            return;
        }

        getJobsInfo();
    }

    //download attachment
    public void layoutDownloadAttachment(int position, int jobIndex) {
        // Uses the same visible-row refresh as layoutDownload. A non-negative jobIndex then
        // continues the attachment queue instead of the icon queue.
        RecyclerView.LayoutManager layoutManager = lvMessageDia.getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
            //获取最后一个可见view的位置
            int lastItemPosition = linearLayoutManager.findLastVisibleItemPosition();
            //获取第一个可见view的位置
            int firstItemPosition = linearLayoutManager.findFirstVisibleItemPosition();
            System.out.println(lastItemPosition + "   " + firstItemPosition + " " + position);
            //文件更新应该更新图片界面
            if (firstItemPosition <= position && position <= lastItemPosition) {
                Log.v("file", "下载完文件更新 messageDia");
                RecyclerView.Adapter adapter = lvMessageDia.getAdapter();

                if (adapter != null) {
                    adapter.notifyItemChanged(position);
                }

            }
            else if (lastItemPosition - position == 2) {
                Log.v("file", "下载完文件更新 messageDia");
                RecyclerView.Adapter adapter = lvMessageDia.getAdapter();

                if (adapter != null) {
                    adapter.notifyItemChanged(position);
                }

            }
        }

        if (jobIndex < 0) {
            return;
        }


        getDownloadAttachmentInfo();
    }


//加载界面， addSendError 参数表示是否需要加上发送失败的图标提示 ， scrollPosition 表示加载完之后滚动到那个消息
    public void layout(int scrollPosition, boolean addSendError) {
        //将发送失败的消息修改状态
        if (addSendError) {
            // addSendErrorMessage runs before the list is built, so failed sends appear in their
            // changed state in the first frame.
            addSendErrorMessage();
        }

        // The list is built only when there is at least one real message (first id not -1) and no
        // layout is in progress. Otherwise only the input bar is shown.
        if (!messagesDia.isEmpty() && messagesDia.get(0).getId() != -1 && !isLayingView) {
            isLayingView = true;
            // scrollPosition 0 rebuilds everything and jumps to the newest message. Any other
            // value reuses the adapter with a full data change; only when no adapter exists yet is
            // one created and scrolled to that position.
            if (scrollPosition == 0) {
                RecyclerView.Adapter adapter = newMessagesAdapter(true);

                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
                linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                //让其从上至下显示
                linearLayoutManager.setReverseLayout(false);
                //让其从底部往上显示
                linearLayoutManager.setStackFromEnd(true);
                lvMessageDia.setHasFixedSize(true);
                lvMessageDia.setLayoutManager(linearLayoutManager);
                lvMessageDia.setItemAnimator(new DefaultItemAnimator());
                lvMessageDia.setAdapter(adapter);
                lvMessageDia.addOnScrollListener(lvMessageDiaScrollListener);

                // 跳到位置
                lvMessageDia.scrollToPosition(messagesDia.size() - 1);
                llBottom.setVisibility(View.VISIBLE);
            } else {
                RecyclerView.Adapter adapter = lvMessageDia.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                } else {
                    adapter = newMessagesAdapter(true);
                    lvMessageDia.setAdapter(adapter);
                    lvMessageDia.scrollToPosition(scrollPosition);
                }
            }
            isLayingView = false;
        } else {
            llBottom.setVisibility(View.VISIBLE);
        }


        //自动键盘弹出
        String strMessage = etSendMessage.getText().toString();
        // With fewer than 30 messages and text in the input, such as a restored draft, focus and
        // the keyboard come up after 600 ms, with the cursor at the end of the text.
        if (messagesDia.size() < 30 && !strMessage.isEmpty()) {
            myHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    etSendMessage.requestFocus();
                    etSendMessage.setSelection(etSendMessage.getText().toString().length());
                    imm.showSoftInput(etSendMessage, 0);
                }
            }, 600);
        }

    }


//加载attachment
    public void downLoadAttachment(List<Msg> messages) {
        // length records whether the queue was empty before this batch. Only then does a new chain
        // start; a non-empty queue is left for the chain already draining it. Example: an empty
        // queue plus three files needing download gives length 0, so downloading starts.
        int length = messagesDownload.size();
        for (Msg m : messages) {
            // Outgoing messages (received 2 or above) and text are skipped, as are attachments
            // whose local file already has the right size.
            if (m.getReceived() < 2 && m.getAttachment() == 1) {
                if (!FileUtil.isFileSizeCorrect(m, job, getApplicationContext())) {
                    messagesDownload.add(m);
                }
            }
        }
        if (length == 0)
            getDownloadAttachmentInfo();
    }
// 加载attachment
    public void getDownloadAttachmentInfo() {
        // An empty attachment queue hands over to the icon queue, so attachments download before
        // icons.
        if (messagesDownload.size() == 0) {
            getJobsInfo();
        } else {
            // The file is checked again on poll, since it may have been completed after it was
            // queued. If it is already complete, no download follows and the next queued item is
            // taken at once.
            Msg message = messagesDownload.poll();
            if (message.getReceived() < 2 && message.getAttachment() == 1) {
                if (!FileUtil.isFileSizeCorrect(message, job, getApplicationContext())) {
                    downloadAttachment(message);
                    // lastMessage records the attachment being downloaded, and the chain stops
                    // until the completion of that download calls back in.
                    lastMessage = message;
                    return;
                }
            }
            // An item that needs no download is skipped, and the next item is taken at once by
            // this recursive call.
            getDownloadAttachmentInfo();
        }
    }
// 加载attachment
    public void downloadAttachment(final Msg msg) {
        ExecutorService exec = Executors.newSingleThreadExecutor();
        // One single-thread executor downloads the file and then posts category 4 with the
        // message. The notice therefore follows the download, and shutdown lets both tasks run.
        exec.execute(new RunableDownload(job, msg, true, getApplicationContext()));
        exec.execute(new Runnable() {
            @Override
            public void run() {
                SendMessage sendMessage = new SendMessage();
                sendMessage.setCategory(4);
                sendMessage.setMessage(msg);
                Message msg = new Message();
                msg.obj = sendMessage;
                myHandler.sendMessage(msg);
            }
        });
        exec.shutdown();
    }

    public void sendErrorWarningOnclick(final Group group, final Job job, final String message, final Msg willSendMessage) {
        // Retry first finds the failed message in the list, marks it as sending (received 2) and
        // refreshes its row. Messages that have a time are compared with equalsSelf and the rest
        // with equals, and only the first match changes.
        for (Msg msg : messagesDia) {
            if (msg.getTime() != null) {
                if (msg.equalsSelf(willSendMessage)) {
                    msg.setReceived(2);
                    layoutDownload(messagesDia.indexOf(msg), CommonUtil.default_index);
                    break;
                }
            } else {
                if (msg.equals(willSendMessage)) {
                    msg.setReceived(2);
                    layoutDownload(messagesDia.indexOf(msg), CommonUtil.default_index);
                    break;
                }
            }
        }
        // Text is resent through the send thread with isSending set and reported as category 3.
        // Attachments upload again from their url and content and report as category 5, without
        // setting isSending.
        if (willSendMessage.getAttachment() == 0) {

            startLoading();
            isSending = true;
            send = new Thread(new Runnable() {
                @Override
                public void run() {
                    SendMessage sendMessage = new SendMessage();
                    Message msg = new Message();
                    Random rand = new Random();
                    int nonce = rand.nextInt(9999);
                    String jsonString = addMsg(group, job, nonce, message);
                    updateCdDraftMessage(willSendMessage, jsonString);
                    sendMessage.setMessage(willSendMessage);
                    sendMessage.setJsonString(jsonString);
                    sendMessage.setCategory(3);
                    msg.obj = sendMessage;
                    myHandler.sendMessage(msg);
                }
            });
            send.start();

        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SendMessage sendMessage = new SendMessage();
                    Message msg = new Message();
                    Random rand = new Random();
                    int nonce = rand.nextInt(9999);
                    String jsonString = addMsg(job, group, new File(willSendMessage.getUrl(), willSendMessage.getContent()), nonce, willSendMessage.getContent());
                    updateCdDraftMessage(willSendMessage, jsonString);
                    sendMessage.setJsonString(jsonString);
                    sendMessage.setMessage(willSendMessage);
                    sendMessage.setCategory(5);
                    msg.obj = sendMessage;
                    myHandler.sendMessage(msg);
                }
            }).start();

        }
    }
//正常的发送文字类消息
    private void sendMessage(final Group group, final Job job, final String message, final Msg willSendMessage) {


        // btSendListener ignores taps while isSending is true; this method only sets the flag.
        startLoading();
        isSending = true;

        send = new Thread(new Runnable() {
            @Override
            public void run() {
                SendMessage sendMessage = new SendMessage();
                Message msg = new Message();
                Random rand = new Random();
                int nonce = rand.nextInt(9999);
                // The text overload of addMsg takes group before job, the reverse of the file
                // overload used for attachments.
                String jsonString = addMsg(group, job, nonce, message);
                updateCdDraftMessage(willSendMessage, jsonString);
                sendMessage.setMessage(willSendMessage);
                sendMessage.setJsonString(jsonString);
                sendMessage.setCategory(14);
                msg.obj = sendMessage;
                myHandler.sendMessage(msg);
            }
        });
        send.start();

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {

                    // 得到图片的Uri
                    Uri selectedImageUri = data.getData();
                    // Only DISPLAY_NAME is read from the content URI, to use as the upload file
                    // name. If the query returns no cursor, Common.getPhotoFileName() supplies a
                    // name.
                    String[] filePathColumn = {MediaStore.MediaColumns.DISPLAY_NAME};

                    if (selectedImageUri != null) {
                        String filename;
                        Cursor cursor = getContentResolver().query(selectedImageUri, filePathColumn, null,
                                null, null);
                        if (cursor != null) {
                            cursor.moveToFirst();
                            int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
                            filename = cursor.getString(columnIndex);
                            cursor.close();
                        } else {
                            filename = Common.getPhotoFileName();
                        }

                        Bitmap bitmap = null;

                        try {
                            // Any failure while opening or decoding leaves bitmap null, and
                            // nothing is sent for that pick.
                            bitmap = Common.getBitmapNail(Objects.requireNonNull(getContentResolver().openInputStream(selectedImageUri)));

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (bitmap != null) {
                            sendMessageAttachment(bitmap, filename);
                        }
                    }
                }
                break;

            case REQUEST_CODE:
                if (resultCode == ImagePicker.RESULT_CODE_ITEMS
                        && data != null) {
                    ArrayList<String> imageList = data.getStringArrayListExtra("result_items");
                    if (imageList != null) {
                        String fileUrl;

                        List<Msg> messages1 = new ArrayList<>();
                        for (String url : imageList) {

                            //判断文件类型,是不是mp4视频
                            String mediaType = url.substring(url.lastIndexOf(".") + 1);
                            boolean isVideo = mediaType.equals("mp4");

                            //如果是图片文件
                            if (!isVideo) {
                                Bitmap bitmap = null;
                                try {
                                    bitmap = Common.getBitmapNail(new FileInputStream(url));
                                    // A positive angle from readPictureDegree rotates the
                                    // thumbnail through toturn before it is sent.
                                    int degree = readPictureDegree(url);
                                    if (degree > 0) {
                                        if (bitmap != null) {
                                            bitmap = toturn(bitmap, degree);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (bitmap != null) {
                                    fileUrl = url.substring(url.lastIndexOf("/") + 1);
                                    // Images are collected in messages1 and uploaded together by
                                    // SendImage after the loop. Each video starts its own upload
                                    // thread as soon as it is copied.
                                    Msg message = sendMessageAttachment(bitmap, fileUrl);
                                    messages1.add(message);
                                }
                            }
                            else {
                                final String fileUrlPart = url.substring(url.lastIndexOf("/") + 1);
                                File tempFile = new File(getCacheDir(), fileUrlPart);

                                //删除缓存中的旧文件
                                if (tempFile.exists()) {
                                    // Both outcomes leave tempFile at the same cache path, and
                                    // copyFile then writes the chosen video there.
                                    boolean isDeleteSuccess = tempFile.delete();
                                    if (isDeleteSuccess) {
                                        tempFile = new File(getCacheDir(), fileUrlPart);
                                    }
                                }

                                //开始复制
                                Common.copyFile(url, tempFile.getPath());

                                //开始发送视频
                                final Msg messageVideo = sendMessageVideo(tempFile, fileUrlPart);

                                // The video upload reports as category 13, the same category as
                                // image and voice uploads.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        SendMessage sendMessage = new SendMessage();
                                        Message msg = new Message();
                                        Random rand = new Random();
                                        int nonce = rand.nextInt(9999);
                                        String jsonString = addMsg(job, group, new File(messageVideo.getUrl(), messageVideo.getContent()), nonce, messageVideo.getContent());
                                        updateCdDraftMessage(messageVideo, jsonString);
                                        sendMessage.setJsonString(jsonString);
                                        sendMessage.setMessage(messageVideo);
                                        sendMessage.setCategory(13);
                                        msg.obj = sendMessage;
                                        myHandler.sendMessage(msg);
                                    }
                                }).start();
                            }
                        }

                        SendImage(messages1);

                    }
                }
                break;
        }

    }

    private void SendImage(List<Msg> messages) {
        ExecutorService exec ;

        // Every batch ends with shutdown() below, so an earlier batch's executor is already shut
        // down here and is only replaced: its queued uploads still run. Both branches end with a
        // fresh single-thread executor.
        if (executorSendService != null && !executorSendService.isShutdown() && !executorSendService.isTerminated()) {
            executorSendService.shutdownNow();
            exec = Executors.newSingleThreadExecutor();
            executorSendService = exec;
        } else {
            exec = Executors.newSingleThreadExecutor();
            executorSendService = exec;
        }

        // Each message becomes one task on a single thread, so the uploads in a batch run one at a
        // time in list order. Each upload posts its own category 13 result.
        for (final Msg msg : messages) {
            exec.execute(new Runnable()  {
                @Override
                public void run() {
                    SendMessage sendMessage = new SendMessage();
                    Message msgObject = new Message();
                    Random rand = new Random();
                    int nonce = rand.nextInt(9999);
                    String jsonString = addMsg(job, group, new File(msg.getUrl(), msg.getContent()), nonce, msg.getContent());
                    updateCdDraftMessage(msg, jsonString);
                    sendMessage.setJsonString(jsonString);
                    sendMessage.setMessage(msg);
                    sendMessage.setCategory(13);
                    msgObject.obj = sendMessage;
                    myHandler.sendMessage(msgObject);
                }
            });
        }

        // shutdown only stops new submissions; the uploads already queued still run.
        exec.shutdown();

    }


    public void onItemClick(Msg msg) {
        // Only attachments open here. They need either a local file of the expected size or
        // received above 1, which marks them as sent from this device.
        if (msg.getAttachment() == 1) {
            if (FileUtil.isFileSizeCorrect(msg, job, this) || msg.getReceived() > 1) {
                //查看
                ImageTouchActivity.messages=new ArrayList<>();
                ImageTouchActivity.messages.addAll(imageMessages);

                Intent intentAttachment = new Intent(this,ImageTouchActivity.class);
                intentAttachment.putExtra("message",msg);
                intentAttachment.putExtra("job",job);
                startActivity(intentAttachment);
                overridePendingTransition(0, 0);

            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Up does the same cleanup as back in onKeyDown: hide the keyboard, save the draft,
            // stop the voice, stop executorService and unregister both sensors. It then starts
            // backActivity() with the job and finishes.
            case android.R.id.home:
                //隐藏键盘
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(etSendMessage.getWindowToken(), 0);
                }

                saveDraft();
                //停止播放声音并
                stopVoice();

                if (executorService != null) {
                    executorService.shutdownNow();
                }
                sensorManager.unregisterListener(sensorEventListener);
                sensorManager.unregisterListener(accerationSensorListener);

                Intent intentHome = new Intent();
                //  传递
                Bundle bundleHome = new Bundle();
                intentHome.setClass(this, backActivity());
                bundleHome.putSerializable("job", job);
                intentHome.putExtras(bundleHome);
                intentHome.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intentHome);
                overridePendingTransition(0, 0);
                finish();

                return true;
            // The add item opens setActivity() with job and group and finishes this screen, so
            // returning means building the chat again from its intent.
            case R.id.add:
                Intent intent = new Intent();
                //  传递
                Bundle bundle = new Bundle();

                intent.setClass(this, setActivity());
                bundle.putSerializable("job", job);
                bundle.putSerializable("group", group);

                intent.putExtras(bundle);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                overridePendingTransition(0, 0);
                finish();
                return true;


            // Every other item is consumed by returning true without any action.
            default:
                return true;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event (repeat count 0) is handled. Repeats from a held key go to
        // super.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            saveDraft();
            //停止播放声音
            stopVoice();

            if (executorService != null) {
                executorService.shutdownNow();
            }
            sensorManager.unregisterListener(sensorEventListener);
            sensorManager.unregisterListener(accerationSensorListener);

            Intent intent = new Intent();
            //  传递
            Bundle bundle = new Bundle();
            intent.setClass(this, backActivity());
            bundle.putSerializable("job", job);
            intent.putExtras(bundle);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @SuppressLint("RtlHardcoded")
    public void operRationImage(View view, Context context, final Msg message, final String fileUrl, MotionEvent event, boolean isLeftAlign) {
        // Shows a 100 x 150 dp popup at the raw touch point, measured from the top-left of the
        // screen. When isOverStep(event) holds, the popup moves up by 126 dp for left-aligned
        // bubbles or 150 dp for right-aligned ones, and right-aligned bubbles also shift it 100 dp
        // left.
        View popupView = LayoutInflater.from(this).inflate(R.layout.popuwindows_contact_send, null, false);
        this.popupWindow = new PopupWindow(popupView, Common.dpToPx(this, 100), Common.dpToPx(this, 150), false);
        ColorDrawable cd = new ColorDrawable(0x80000000);
        popupWindow.setBackgroundDrawable(cd);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);
        popupWindow.setElevation(Common.dpToPx(context, 10));
        popupWindow.setClippingEnabled(true);
        if (isLeftAlign) {
            if (isOverStep(event)) {
                popupWindow.showAtLocation(view, Gravity.TOP | Gravity.LEFT, (int) event.getRawX(), (int) event.getRawY() - Common.dpToPx(this, 126));
            } else {
                popupWindow.showAtLocation(view, Gravity.TOP | Gravity.LEFT, (int) event.getRawX(), (int) event.getRawY());
            }
        } else {
            if (isOverStep(event)) {
                popupWindow.showAtLocation(view, Gravity.TOP | Gravity.LEFT, (int) event.getRawX() - Common.dpToPx(this, 100), (int) event.getRawY() - Common.dpToPx(this, 150));
            } else {
                popupWindow.showAtLocation(view, Gravity.TOP | Gravity.LEFT, (int) event.getRawX() - Common.dpToPx(this, 100), (int) event.getRawY());
            }
        }
        // The message content is passed as mediaType, and the video save uses it as the file name.
        popupwindowItemOnClick(context, popupView, message, popupWindow, fileUrl, message.getContent());
    }

    private void popupwindowItemOnClick(final Context context, View popupView, final Msg message, final PopupWindow pop, final String fileUrl, final String mediaType) {


        TextView tvForward = popupView.findViewById(R.id.tv_forward);
        TextView tvSave = popupView.findViewById(R.id.tv_save);
        TextView tvCopy = popupView.findViewById(R.id.tv_copy);
        TextView tvSwitchModeVoice = popupView.findViewById(R.id.tv_switch_mode_voice);

        // Text shows copy. A .wav attachment shows the audio-mode switch, with a label that offers
        // the mode opposite to the current one. Other attachments show save. Forward is never
        // hidden here.
        if (message.getAttachment() == 0) {
            tvSave.setVisibility(View.GONE);
            tvCopy.setVisibility(View.VISIBLE);
            tvSwitchModeVoice.setVisibility(View.GONE);
        } else {
            if (message.getContent().contains(".wav")) {

                //修改名称扬声器播放模式
                AudioManager audioManager = (AudioManager) context.getSystemService(AUDIO_SERVICE);
                if (audioManager != null) {
                    if (audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
                        tvSwitchModeVoice.setText("使用扬声器模式");
                    } else {
                        tvSwitchModeVoice.setText("使用听筒模式");
                    }
                }

                tvCopy.setVisibility(View.GONE);
                tvSave.setVisibility(View.GONE);
                tvSwitchModeVoice.setVisibility(View.VISIBLE);

            } else {
                tvCopy.setVisibility(View.GONE);
                tvSave.setVisibility(View.VISIBLE);
                tvSwitchModeVoice.setVisibility(View.GONE);
            }
        }

        tvForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The message and job go to DocForwardActivity, and this screen stays open beneath
                // it.
                pop.dismiss();

                Intent intent = new Intent();
                //  传递
                Bundle bundle = new Bundle();
                bundle.putSerializable("job", job);
                bundle.putSerializable("msg", message);
                intent.setClass(Doc2DocGroupChatActivity.this, DocForwardActivity.class);
                intent.putExtras(bundle);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        });


        tvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pop.dismiss();
                // Saving needs storage write permission. Without it, permission is requested with
                // code 2 and nothing is saved, so the user must tap save again after granting it.
                int hasWriteExternalPermission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (hasWriteExternalPermission == PackageManager.PERMISSION_GRANTED) {

                    // The same case-sensitive extension test as in the picker decides the branch:
                    // anything other than mp4 is decoded from the app files directory as an image.
                    if(!fileUrl.substring(fileUrl.lastIndexOf(".") + 1).equals("mp4")){
                        //不是视频保存
                        Bitmap bitmap=null;
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // A sample size of 1 decodes at full resolution. A missing file leaves
                        // bitmap null, and the save stops there.
                        options.inSampleSize = 1;
                        File file = new File(context.getFilesDir(), fileUrl);
                        InputStream fis =null;
                        try {
                            fis = new FileInputStream(file);
                            bitmap = BitmapFactory.decodeStream(fis, null, options);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                if (fis != null) {
                                    fis.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (bitmap == null) {
                            Toast.makeText(context, "保存失败", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The decoded bitmap is added to the device image store with a fixed title
                        // and description.
                        MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "title", "description");

                    }else{
                        //视频保存
                        File fromFile = new File(context.getFilesDir(), fileUrl);
                        // The video is copied to FileUtil.saveVideoPath followed by the content
                        // name, and the copy is then registered in the external video table.
                        File saveFile = new File(FileUtil.saveVideoPath+mediaType);
                        Common.copyFile(fromFile.getPath(),saveFile.getPath());
                        ContentResolver localContentResolver = getContentResolver();
                        ContentValues localContentValues = Common.getVideoContentValues(saveFile);
                        localContentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, localContentValues);
                    }
                    // This toast follows both the image and the video branch.
                    Toast.makeText(context, "保存相册成功", Toast.LENGTH_SHORT).show();
                } else {
                    //不具有获取权限，需要进行权限申请
                    ActivityCompat.requestPermissions(Doc2DocGroupChatActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                }
            }
        });


        tvCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pop.dismiss();
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // Only the message content is copied, as plain text.
                ClipData clip = ClipData.newPlainText("Label", message.getContent());
                if (clipboard != null) {
                    clipboard.setPrimaryClip(clip);
                }

                Toast toast = Toast.makeText(Doc2DocGroupChatActivity.this, "已经复制到剪贴板", Toast.LENGTH_LONG);
                toast.show();

            }
        });


        tvSwitchModeVoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //切换听筒模式

                setAudioMode(Doc2DocGroupChatActivity.this);
                pop.dismiss();
            }
        });

    }

    @SuppressLint("ShowToast")
    public void setAudioMode(Context context) {
        // Switches playback between speaker and earpiece by hand. Choosing the speaker sets
        // canSensorManager so the proximity listener may switch again; choosing the earpiece
        // clears it, so the sensor stops switching until the speaker is chosen.
        AudioManager audioManager = (AudioManager) context.getSystemService(AUDIO_SERVICE);
        if (audioManager != null) {
            if (audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
                audioManager.setSpeakerphoneOn(true);
                // Both branches point the volume keys at the music stream, whichever output is
                // chosen.
                setVolumeControlStream(AudioManager.STREAM_MUSIC);
                audioManager.setMode(AudioManager.MODE_NORMAL);
                AudioRecoderUtils.modeReceiver.setVisibility(View.GONE);
                canSensorManager = true;
                Toast.makeText(context, "已切换到扬声器播放模式", Toast.LENGTH_LONG).show();

            } else {
                audioManager.setSpeakerphoneOn(false);
                setVolumeControlStream(AudioManager.STREAM_MUSIC);
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                // The earpiece label is shown only if a clip is playing at this moment. Switching
                // before playback leaves it hidden.
                if (AudioRecoderUtils.player != null && AudioRecoderUtils.player.isPlaying()) {
                    AudioRecoderUtils.modeReceiver.setVisibility(View.VISIBLE);
                }
                canSensorManager = false;
                Toast.makeText(context, "已切换到听筒播放模式", Toast.LENGTH_LONG).show();
            }
        }
    }

}
