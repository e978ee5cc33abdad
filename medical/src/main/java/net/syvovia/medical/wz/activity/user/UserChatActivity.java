/*
 * Runs the patient side of a chat with one receiving job, with text, voice, image and video
 * messages. Messages are first read from a local JSON cache and then fetched from the server.
 * Network and download work runs on plain threads or single-thread executors. Each wraps its
 * result in a SendMessage tagged with a numeric category and posts it to myHandler, which does the
 * follow-up on the main thread. Listeners and those posted results share inherited state:
 * messagesDia, patientJob, jobReceived and flags such as isSending and isLoadingMoreMessage. The
 * proximity and accelerometer listeners move voice playback between speaker and earpiece.
 */
package net.syvovia.medical.wz.activity.user;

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

import net.syvovia.medical.wz.activity.InfoActivity;
import net.syvovia.medical.wz.activity.R;
import net.syvovia.medical.wz.activity.extension.UserChatExtensionActivity;
import net.syvovia.medical.wz.activity.image.ImageTouchActivity;
import net.syvovia.medical.wz.activity.service.PushNotificationService;
import net.syvovia.medical.wz.activity.service.UserChatInterface;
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
import net.syvovia.medical.wz.common.util.AudioRecoderUtils;
import net.syvovia.medical.wz.common.util.Common;
import net.syvovia.medical.wz.common.util.InputVerifyUtil;
import net.syvovia.medical.wz.common.util.JsonStringUtil;
import net.syvovia.medical.wz.http.HttpJob;

public class UserChatActivity extends UserChatExtensionActivity{

    /**
     * Every background result reaches the UI through this handler. onDestroy empties its queue, so
     * results still pending when the screen closes are dropped and never touch the destroyed
     * views.
     */
    public UserChatExtensionActivity.MyHandler myHandler = new UserChatExtensionActivity.MyHandler(this);
    /**
     * Keeps a low-pass estimate of gravity and sets isMove when the phone is moving. It only does
     * this while a voice clip is playing and canSensorManager is true. The proximity listener
     * below needs isMove before it switches to the earpiece, so a phone lying still near an object
     * does not switch.
     */
    SensorEventListener accerationSensorListener = new SensorEventListener() {
        public void onSensorChanged(SensorEvent event) {

            if(canSensorManager && AudioRecoderUtils.player!=null && AudioRecoderUtils.player.isPlaying()) {
                // alpha is calculated as t / (t + dT)
                // with t, the low-pass filter's time-constant
                // and dT, the event delivery rate
                final float alpha = (float) 0.8;
                // With alpha 0.8 each new reading moves the estimate 20% of the way. For example,
                // with gravity[0] = 0 and a reading of 1.0, gravity[0] becomes 0.2 and
                // linear_acceleration[0] becomes 0.8.
                gravity[0] = alpha * gravity[0] + (1 - alpha) * event.values[0];
                gravity[1] = alpha * gravity[1] + (1 - alpha) * event.values[1];
                gravity[2] = alpha * gravity[2] + (1 - alpha) * event.values[2];
                linear_acceleration[0] = event.values[0] - gravity[0];
                linear_acceleration[1] = event.values[1] - gravity[1];
                linear_acceleration[2] = event.values[2] - gravity[2];
                // Only the x and z axes count, with a threshold of 0.5 in either direction. In the
                // example above, 0.8 sets isMove to true, while readings that settle near the
                // gravity estimate set it back to false.
                isMove = linear_acceleration[0] >= 0.5 || linear_acceleration[2] >= 0.5 ||
                        linear_acceleration[0] <= -0.5 || linear_acceleration[2] <= -0.5;
            }
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };
    /**
     * Proximity listener that moves playback to the earpiece when something is near and the phone
     * is moving. It moves playback back to the speaker when the object goes away or playback
     * stops. Both paths also manage the proximity wake lock, which turns the screen off.
     */
    SensorEventListener sensorEventListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {

            if(canSensorManager &&  AudioRecoderUtils.player!=null && AudioRecoderUtils.player.isPlaying()) {
                // Prints each proximity reading to standard output.
                System.out.println("" + event.values[0]);
                // The reading is truncated, so only values below 1 count as near. For example, 0.9
                // becomes 0 and 5.0 becomes 5.
                int value = (int) event.values[0];

                AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                // Near and moving: the listener selects call mode with the speakerphone off, so
                // audio comes from the earpiece. The receiver-mode label is shown only while the
                // clip is still playing.
                if (value == 0 && isMove) {
                    if (audioManager != null) {
                        audioManager.setSpeakerphoneOn(false);
                        audioManager.setMode(AudioManager.MODE_IN_CALL);
                        if(AudioRecoderUtils.player!=null && AudioRecoderUtils.player.isPlaying()) {
                            AudioRecoderUtils.modeReceiver.setVisibility(View.VISIBLE);
                        }

                        // The wake lock is created once and kept in the field, so later events
                        // reuse the same lock and the far branch can release it.
                        localPowerManager = ((PowerManager)getSystemService(POWER_SERVICE));
                        if (localPowerManager != null && localWakeLock == null) {
                            localWakeLock = localPowerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "MyPower");
                        }
                        // An already-held lock means the switch was done on an earlier event;
                        // returning here avoids acquiring again and repeating the toast. The
                        // 10-minute timeout on acquire bounds how long the screen can stay off.
                        if (localWakeLock.isHeld()) {
                            return;
                        } else {
                            localWakeLock.acquire(10*60*1000L /*10 minutes*/);
                            Toast.makeText(getApplicationContext(), "已切换到听筒播放模式", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    // Far, or near but still: this branch acts only if the mode is currently call
                    // mode, and then restores normal mode with the speakerphone on.
                    if (audioManager != null) {
                        int currAudioMode = audioManager.getMode();
                        if (currAudioMode == AudioManager.MODE_IN_CALL) {
                            audioManager.setSpeakerphoneOn(true);
                            audioManager.setMode(AudioManager.MODE_NORMAL);
                            AudioRecoderUtils.modeReceiver.setVisibility(View.GONE);
                            // setReferenceCounted(false) makes one release free the lock however
                            // many times it was acquired. When the lock is not held, the toast is
                            // skipped.
                            if (!localWakeLock.isHeld()) {
                                return;
                            } else {
                                localWakeLock.setReferenceCounted(false);
                                localWakeLock.release(); // 释放设备电源锁
                                Toast.makeText(getApplicationContext(), "已切换到扬声器播放模式", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            }

            // Playback has ended, but call mode may still be set from the earpiece switch. Any
            // later sensor event restores speaker mode and releases the lock here, so the next
            // clip does not start in earpiece mode.
            if(canSensorManager && AudioRecoderUtils.player!=null && !AudioRecoderUtils.player.isPlaying()){
                AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                if (audioManager != null) {
                    int currAudioMode = audioManager.getMode();
                    if (currAudioMode == AudioManager.MODE_IN_CALL) {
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
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }


    };
    /**
     * Sends each finished recording as a voice message. The path is split at its last '/': for
     * example "/a/b/rec.wav" gives fileName "rec.wav" and fileDir "/a/b". sendMessageVoice builds
     * the Msg, and the upload then runs on its own thread.
     */
    AudioRecoderUtils.OnAudioStatusUpdateListener audioStatusUpdateListener = new AudioRecoderUtils.OnAudioStatusUpdateListener() {
        // 录音结束后发送语音消息
        @Override
        public void onStop(String filePath) {
            File file = new File(filePath);
            String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
            String fileDir = filePath.substring(0, filePath.lastIndexOf("/"));
            final Msg m = sendMessageVoice(file, fileName, fileDir);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SendMessage sendmsg = new SendMessage();
                    Message msg = new Message();
                    String jsonString;
                    // The request code is a random number from 0 to 9998, passed along with the
                    // upload.
                    int requestCode = new Random().nextInt(9999);
                    if(m!=null) {
                        // The file to upload is rebuilt from the message, with its url as the
                        // directory and its content as the file name. When sendMessageVoice
                        // returned null, no upload happens and a null reply is passed on.
                        jsonString = addMsg(patientJob.getId(), jobReceived.getId(), requestCode, new File(m.getUrl(), m.getContent()), m.getContent());
                    }else {
                        jsonString = null;
                    }
                    // The local draft record is updated with the server reply, which may be null,
                    // before the result is posted as category 11.
                    updateCdDraftMessage(m, jsonString);
                    sendmsg.setJsonString(jsonString);
                    sendmsg.setMessage(m);
                    sendmsg.setCategory(11);
                    msg.obj = sendmsg;
                    myHandler.sendMessage(msg);
                }
            }).start();
        }

        // Level and time updates during recording are ignored on this screen.
        @Override
        public void onUpdate(double db, long time) {

        }
    };
    /**
     * Emoji button. The first tap swaps the keyboard for the emoji panel, and a second tap while
     * the panel is open brings the keyboard back. Taps within 300 ms of the previous tap are
     * ignored.
     */
    View.OnClickListener btEmojiListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // 忽略300毫秒内的重复点击
            if(System.currentTimeMillis() - clickTime >= 300) {
                // Any tap leaves voice mode: the voice button icon is reset and the text row
                // replaces the press-to-speak button.
                btVoice.setBackground(getDrawable(R.drawable.nim_message_button_bottom_audio_selector));
                boolean showInput = true;
                isVoice = false;
                findViewById(R.id.ll_input_text).setVisibility(View.VISIBLE);
                findViewById(R.id.btn_press_to_speak).setVisibility(View.GONE);
                // ADJUST_NOTHING keeps the keyboard from resizing the window while it and the
                // panel swap places, which would otherwise make the message list jump.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                if(llEmoji.getVisibility() == View.GONE) {
                    etSendMessage.clearFocus();
                    // A panel still at its default 290 dp takes the keyboard height saved as
                    // "rect_height" in the "NamePwd" preferences, so the panel fills the space the
                    // keyboard used. If nothing is saved, it stays at 290 dp.
                    if(llEmoji.getLayoutParams().height == Common.dpToPx(UserChatActivity.this, 290)) {
                        SharedPreferences sp = getSharedPreferences("NamePwd", Context.MODE_PRIVATE);
                        llEmoji.getLayoutParams().height = sp.getInt("rect_height", Common.dpToPx(UserChatActivity.this, 290));
                        llEmoji.requestLayout();
                    }
                    llEmoji.setVisibility(View.VISIBLE);
                    llShowMore.setVisibility(View.GONE);
                    if(imm!=null) {
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                    // Category 9 is posted about 200 ms later, after the keyboard has had time to
                    // hide.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            SendMessage sendmsg = new SendMessage();
                            Message m = new Message();
                            sendmsg.setCategory(9);
                            m.obj = sendmsg;
                            myHandler.sendMessage(m);
                        }
                    }).start();
                    // Clearing showInput stops the next check from undoing this branch in the same
                    // tap, since the panel has just been made visible.
                    showInput = false;
                }
                // The panel was already open, so the keyboard comes back. The content height is
                // locked first so the list does not move while the keyboard covers the panel.
                // Category 10 follows about 200 ms later.
                if(llEmoji.getVisibility() == View.VISIBLE && showInput) {
                    lockContentViewHeight();
                    etSendMessage.requestFocus();
                    if(imm!=null) {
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
                            SendMessage sendmsg = new SendMessage();
                            Message m = new Message();
                            sendmsg.setCategory(10);
                            m.obj = sendmsg;
                            myHandler.sendMessage(m);
                        }
                    }).start();
                }
            }
            // clickTime is updated on every tap, including ignored ones, so a run of quick taps
            // keeps pushing the 300 ms window forward.
            clickTime = System.currentTimeMillis();
        }
    };
    /**
     * "More" button. It follows the same steps as the emoji button, but with the two panels in
     * swapped roles: this panel is opened and the emoji panel hidden, and the same 300 ms
     * debounce, saved height and delayed categories 9 and 10 apply.
     */
    View.OnClickListener btShowMoreListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // 忽略300毫秒内的重复点击
            if(System.currentTimeMillis() - clickTime >= 300) {
                btVoice.setBackground(getDrawable(R.drawable.nim_message_button_bottom_audio_selector));
                boolean showInput = true;
                isVoice = false;
                findViewById(R.id.ll_input_text).setVisibility(View.VISIBLE);
                findViewById(R.id.btn_press_to_speak).setVisibility(View.GONE);
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                if(llShowMore.getVisibility() == View.GONE) {
                    etSendMessage.clearFocus();
                    if(llShowMore.getLayoutParams().height == Common.dpToPx(UserChatActivity.this, 290)) {
                        SharedPreferences sp = getSharedPreferences("NamePwd", Context.MODE_PRIVATE);
                        llShowMore.getLayoutParams().height = sp.getInt("rect_height", Common.dpToPx(UserChatActivity.this, 290));
                        llShowMore.requestLayout();
                    }
                    llShowMore.setVisibility(View.VISIBLE);
                    llEmoji.setVisibility(View.GONE);
                    if(imm!=null) {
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
                            SendMessage sendmsg = new SendMessage();
                            Message m = new Message();
                            sendmsg.setCategory(9);
                            m.obj = sendmsg;
                            myHandler.sendMessage(m);
                        }
                    }).start();
                    showInput = false;
                }
                if(llShowMore.getVisibility() == View.VISIBLE && showInput) {
                    lockContentViewHeight();
                    etSendMessage.requestFocus();
                    if(imm!=null) {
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
                            SendMessage sendmsg = new SendMessage();
                            Message m = new Message();
                            sendmsg.setCategory(10);
                            m.obj = sendmsg;
                            myHandler.sendMessage(m);
                        }
                    }).start();
                }
            }
            clickTime = System.currentTimeMillis();
        }
    };
    /**
     * Reacts to the input box gaining or losing focus. The keyboard handling depends on whether
     * one of the two panels is open, and the underline color follows the focus.
     */
    View.OnFocusChangeListener etSendMessageListener = new View.OnFocusChangeListener() {
        @Override
        @RequiresApi(api = 23)
        public void onFocusChange(View v, boolean hasFocus) {
            // Focus while a panel is open: the layout stays fixed and its height locked, so the
            // keyboard appears over the panel. Category 10 is posted about 200 ms later.
            if(hasFocus && (llShowMore.getVisibility() == View.VISIBLE || llEmoji.getVisibility() == View.VISIBLE)) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                lockContentViewHeight();
                if(imm!=null) {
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
                        SendMessage sendmsg = new SendMessage();
                        Message m = new Message();
                        sendmsg.setCategory(10);
                        m.obj = sendmsg;
                        myHandler.sendMessage(m);
                    }
                }).start();
            }
            // Focus with no panel open: ADJUST_RESIZE lets the keyboard shrink the window, so the
            // list stays visible above it.
            if(hasFocus && llShowMore.getVisibility() != View.VISIBLE && llEmoji.getVisibility() != View.VISIBLE) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
            if(hasFocus) {
                // The underline is blue while focused. Otherwise it is translucent black, whose
                // ARGB alpha byte is 0x42.
                findViewById(R.id.view_line).setBackgroundColor(Color.parseColor("#007AFF"));
            }
            if(!hasFocus) {
                findViewById(R.id.view_line).setBackgroundColor(Color.parseColor("#42000000"));
            }
        }
    };
    /**
     * Loads older history when the user drags down at the top of the list, and closes the keyboard
     * and panels on any other drag. count is the history page passed to queryMsg, and -1 stops any
     * further loading. lastIndex is the first visible row.
     */
    RecyclerView.OnScrollListener lvMessageDiaScrollListener = new RecyclerView.OnScrollListener() {
        int count;
        int lastIndex;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Direction changes of 4 px or less are ignored, so small jitters do not flip it.
            // isScrollDown becomes true when dy is zero or negative, meaning the list moves toward
            // its first row.
            if(Math.abs(dy) > 4) {
                isScrollDown = dy <= 0;
            }
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if(layoutManager instanceof LinearLayoutManager) {
                lastIndex = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
                // With fewer than 15 messages, loading stops for good. count stays -1, and the
                // drag check below requires count != -1.
                if(messagesDia.size() < 15) {
                    isCanLoadMoreMessage = false;
                    count = -1;
                }
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // Any change of scroll state closes the message popup, which would otherwise stay at
            // its old position.
            if(popupWindow!=null) {
                popupWindow.dismiss();
            }
            // 滑到顶部时加载更多历史消息
            if(newState == RecyclerView.SCROLL_STATE_DRAGGING && lastIndex == 0 && count != -1 && isCanLoadMoreMessage
                    && !isLoadingMoreMessage && isScrollDown) {
                // Loading requires all of these at once: dragging, row 0 visible, paging not
                // disabled, not already loading, and moving toward the top. count goes up before
                // the query, so the first request passes page 1. isLoadingMoreMessage blocks
                // further requests while this one runs, and the result arrives as category 2.
                count++;
                startLoading();
                isLoadingMoreMessage = true;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        SendMessage sendmsg = new SendMessage();
                        Message m = new Message();
                        sendmsg.setJsonString(queryMsg(patientJob.getId(), jobReceived.getId(), count));
                        sendmsg.setCategory(2);
                        m.obj = sendmsg;
                        myHandler.sendMessage(m);
                    }
                }).start();
            } else if(newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if(inputManager != null) {
                    inputManager.hideSoftInputFromWindow(etSendMessage.getWindowToken(), 0);
                }
                etSendMessage.clearFocus();
                llShowMore.setVisibility(View.GONE);
                llEmoji.setVisibility(View.GONE);
            }
        }
    };
    /**
     * Send button. Nothing happens while a send is running (isSending). Otherwise the message is
     * shown at once, a local draft is saved, and the upload is started.
     */
    View.OnClickListener btSendListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(!etSendMessage.getText().toString().isEmpty() && !isSending) {
                String content = etSendMessage.getText().toString().trim();
                // The length check ignores spaces, and text over the limit stays in the box with a
                // warning.
                if(!InputVerifyUtil.isMessageLength(content.trim().replace(" ", ""))) {
                    Toast.makeText(UserChatActivity.this, "输入字数过多", Toast.LENGTH_LONG).show();
                } else {
                    // The box is cleared before the upload, and the trimmed text is what gets
                    // sent.
                    etSendMessage.setText("");
                    Msg msg = new Msg();
                    msg.setContent(content);
                    msg.setJobReceived(jobReceived);
                    msg.setJobSend(patientJob);
                    msg.setTime(new Date());
                    // Received state 2 is the value the retry path also sets. downLoadAttachment
                    // only fetches messages below 2, so messages sent from here are never
                    // downloaded.
                    msg.setReceived(2);
                    // A draft record with sent = 2 is stored before the network call. sendMessage
                    // then calls updateCdDraftMessage with the server reply on its worker thread.
                    CdDraftMsg draftMsg = new CdDraftMsg();
                    draftMsg.setTime(msg.getTime());
                    draftMsg.setJobSend_id(patientJob.getId());
                    draftMsg.setJobReceived_id(jobReceived.getId());
                    draftMsg.setContent(content);
                    draftMsg.setAttachment(0);
                    draftMsg.setUrl("");
                    draftMsg.setGroupChat(0);
                    draftMsg.setSent(2);
                    draftMsg.setScene(scene());
                    DaoCdDraftMessage.saveOrUpdate(draftMsg);
                    RecyclerView.Adapter mAdapter = lvMessageDia.getAdapter();
                    // No adapter yet means the chat had no messages. The list is reset to just
                    // this one and the RecyclerView is set up the same way layout does for
                    // position 0, with stackFromEnd keeping the newest row at the bottom.
                    if(mAdapter == null) {
                        messagesDia.clear();
                        messagesDia.add(msg);
                        RecyclerView.Adapter newAdapter = newMessagesAdapter(false);
                        LinearLayoutManager layoutManager = new LinearLayoutManager(UserChatActivity.this);
                        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                        layoutManager.setReverseLayout(false);
                        layoutManager.setStackFromEnd(true);
                        lvMessageDia.setHasFixedSize(true);
                        lvMessageDia.setLayoutManager(layoutManager);
                        lvMessageDia.setItemAnimator(new DefaultItemAnimator());
                        lvMessageDia.setAdapter(newAdapter);
                        lvMessageDia.addOnScrollListener(lvMessageDiaScrollListener);
                    } else {
                        // Otherwise the message is appended, and only the new last row is
                        // inserted, so the existing rows keep their state.
                        messagesDia.add(msg);
                        mAdapter.notifyItemInserted(messagesDia.size() - 1);
                    }
                    // The list jumps to the new last row so the sent message is visible.
                    if(messagesDia != null && messagesDia.size() > 0) {
                        lvMessageDia.scrollToPosition(messagesDia.size() - 1);
                    }
                    sendMessage(patientJob.getId(), jobReceived.getId(), content, msg);
                }
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initView has to run first, because jobReceived is read for the title just below and the
        // views are used by setListener and initVoice.
        initView();

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar!=null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(jobReceived.getName());

            actionBar.setDisplayShowCustomEnabled(true);
            // Logo, up arrow, title and custom view are all enabled together, which replaces the
            // options set just above.
            actionBar.setDisplayOptions(
                    ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_HOME_AS_UP
                            | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
        }

        // Lays the content out behind the status and navigation bars without hiding them, since
        // only LAYOUT_* flags are set.
        hideSystemUI();

        initHideView();

        setListener();

        initVoice();

        // initDraft runs after the listeners are set, so the text watcher already sees any
        // restored draft text.
        initDraft();

        // Sensors are registered once here and unregistered on the back-key and home paths and in
        // onDestroy.
        initSensorManager();

    }

    private void hideSystemUI() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /**
     * Pending handler messages and runnables are removed before the views go away. This includes
     * the 600 ms focus task that layout may have posted. The sensor listeners are also
     * unregistered here, in case the screen closed by another path.
     */
    @Override
    protected void onDestroy() {
        if(myHandler!=null){
            myHandler.removeCallbacksAndMessages(null);
            myHandler.removeCallbacks(null);
        }
        if(sensorManager!=null) {
            sensorManager.unregisterListener(sensorEventListener);
            sensorManager.unregisterListener(accerationSensorListener);
        }
        super.onDestroy();
    }

    /**
     * Connects the input row, panels and list to the listener fields above. layout removes the
     * scroll listener and adds it again when it rebuilds the list.
     */
    private void setListener(){
        btSend.setOnClickListener(btSendListener);
        btShowMore.setOnClickListener(btShowMoreListener);
        btEmoji.setOnClickListener(btEmojiListener);
        btVoice.setOnClickListener(btVoiceListener);
        etSendMessage.setOnFocusChangeListener(etSendMessageListener);
        etSendMessage.addTextChangedListener(textWatcher);
        lvMessageDia.addOnScrollListener(lvMessageDiaScrollListener);

    }

    private void initVoice(){
        // The recorder is given the receiver-mode label and the audio manager that the playback
        // code switches.
        audioRecoderUtils = new AudioRecoderUtils((TextView) findViewById(R.id.tv_mode_receiver));
        AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        audioRecoderUtils.setmAudioManager(audioManager);
        // 录音回调
        audioRecoderUtils.setOnAudioStatusUpdateListener(audioStatusUpdateListener);

        //申请读写权限
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // If either storage or microphone permission is missing, the press-to-speak button is
            // not wired here. Request code 4 identifies the permission result.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.RECORD_AUDIO}, 4);
        }else {
            PressToSpeakListener.inputVoice(inputVoice, rlInputVoiceAnim ,tvInput,this,tvSpeak,rlVoiceAnim,rlCancel,audioRecoderUtils);
        }
    }

    /**
     * Registers both the proximity and accelerometer listeners at normal rate. Both stay
     * registered until the back, up or destroy paths unregister them.
     */
    private void initSensorManager(){
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        if (sensorManager != null) {
            Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            sensorManager.registerListener(sensorEventListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            Sensor sensor2 = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sensorManager.registerListener(accerationSensorListener, sensor2, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    protected void onResume() {
        // Each time the screen returns, the chat is published to the push service first and then
        // reloaded from cache and server. A push that arrives during the reload can therefore
        // already call postRefresh.
        super.onResume();

        registerChat();

        initial();
    }

    /**
     * Publishes this chat to the push service while in the foreground. unregisterChat clears all
     * three fields again.
     */
    public void registerChat() {
        PushNotificationService.isUserChatForeground = true;
        PushNotificationService.userJobReceived = jobReceived ;

        // Only refreshes marked as coming from the server trigger a fetch, and the fetch runs
        // through postRefresh.
        PushNotificationService.userChatInterface = new UserChatInterface() {
            @Override
            public void callBackRefresh(final boolean isServer) {
                if(isServer) {
                    postRefresh();
                }
            }
        };
    }

    public void unregisterChat() {
        // Called from onPause, so the push service sees no open chat while the screen is in the
        // background.
        PushNotificationService.isUserChatForeground = false;
        PushNotificationService.userJobReceived=null;
        PushNotificationService.userChatInterface = null;
    }

    /**
     * Asks the handler, from a worker thread, to fetch the newest message (category 6).
     */
    public void postRefresh() {
        // The thread does no work of its own. It only posts category 6, and the handler does the
        // fetch and update on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                SendMessage sendmsg = new SendMessage();
                Message m = new Message();
                sendmsg.setCategory(6);
                m.obj = sendmsg;
                myHandler.sendMessage(m);
            }
        }).start();
    }

    /**
     * Ends playback by seeking to the clip's duration instead of stopping, so the player object
     * stays in place.
     */
    private void stopvoice() {

        if (AudioRecoderUtils.player != null){
            if(AudioRecoderUtils.player != null) {
                AudioRecoderUtils.player.seekTo(AudioRecoderUtils.player.getDuration());
            }
        }
    }

    @Override
    protected void onPause() {
        // While the screen is paused, the keyboard is closed, the clip is ended and the chat is
        // unregistered. The sensors stay registered.
        super.onPause();
        if(imm!=null) {
            imm.hideSoftInputFromWindow(rootView.getWindowToken(),0); //强制隐藏键盘
        }

        stopvoice();

        unregisterChat();
    }

    /**
     * Collects the non-voice attachments shown in order by the image viewer that onItemClick
     * opens.
     */
    public void initImageMessage(Msg msg) {
        imageMessages.add(msg);
    }

    /**
     * 读取消息
     */
    private void loadData() {

        // Reads the cached conversation for this scene and pair of jobs. If nothing is cached, the
        // list is not rebuilt here, and initial relies on the server reply instead.
        CdJobJson cdJobJson = DaoCdJobJson.getCdJobJson(scene(),patientJob.getId(), jobReceived.getId(),0, 0);
        if(cdJobJson!=null){
            messagesDia = JsonStringUtil.msgsFromJsonString(cdJobJson.getJsonString());

            // A single message with id -1 counts as an empty conversation, the same test layout
            // uses to show only the input bar.
            if(messagesDia==null || (messagesDia.size()==1 && messagesDia.get(0).getId()==-1)){
                messagesDia =new ArrayList<>();
            }
            imageMessages = new ArrayList<>();
            // One pass over the messages does two things. Voice clips (".wav") from the other side
            // that are not yet in the new-voice table are added to it. Attachments that are not
            // ".wav" start a fresh gallery list.
            for(final Msg msg: messagesDia) {
                if(msg.getJobSend().getId() !=patientJob.getId() && msg.getAttachment()==1 && msg.getContent().contains(".wav") && DaoCdNewVoiceMessage.getCdNeWVoiceMessage(msg.getId())==null) {
                    DaoCdNewVoiceMessage.SaveCdNeWVoiceMessage(msg);
                }
                if(msg.getAttachment() == 1 && !msg.getContent().contains(".wav")) {
                    initImageMessage(msg);
                }
            }
            try {
                if(messagesDia.size()>0) {
                    // The newest message's new-voice record is then removed. Any failure is only
                    // printed, so loading goes on.
                    DaoCdNewVoiceMessage.deleteCdNeWVoiceMessage(messagesDia.get(messagesDia.size() - 1));
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
            // The list is rebuilt from position 0, and because isInitial is true, unsent messages
            // are added first.
            layout(0,true);
        }
    }

    /**
     * Fetches the newest messages on a worker thread and posts them as category 8.
     */
    public void receviedMessage(){
        startLoading();
        new Thread(new Runnable() {
            @Override
            public void run() {
                SendMessage sendmsg = new SendMessage();
                Message m = new Message();
                sendmsg.setJsonString(queryMsg(patientJob.getId(), jobReceived.getId()));
                sendmsg.setCategory(8);
                m.obj = sendmsg;
                myHandler.sendMessage(m);
            }
        }).start();
    }

    /**
     * The cached conversation is shown right away, and the server copy follows as category 1.
     */
    public void initial() {
        loadData();
        startLoading();
        new Thread(new Runnable() {
            @Override
            public void run() {
                SendMessage sendmsg = new SendMessage();
                Message m = new Message();
                sendmsg.setJsonString(queryMsg(patientJob.getId(),jobReceived.getId()));
                sendmsg.setCategory(1);
                m.obj = sendmsg;
                myHandler.sendMessage(m);
            }
        }).start();
    }
    /**
     * Fetches the receiving job's record rather than messages, and posts it as category 13.
     */
    public void initial2() {

        startLoading();

        new Thread(new Runnable() {
            @Override
            public void run() {
                SendMessage sendmsg = new SendMessage();
                Message m = new Message();
                sendmsg.setJsonString(HttpJob.getJob(jobReceived.getId()));
                sendmsg.setCategory(13);
                m.obj = sendmsg;
                myHandler.sendMessage(m);
            }
        }).start();
    }

    /**
     * Shows messagesDia in the list. Position 0 builds a new adapter and scrolls to the newest
     * row. Any other position keeps the current adapter and only refreshes it, so the scroll
     * position stays where it is after older history is added.
     */
    public void layout(final int positon, final boolean isInitial) {

        if(isInitial) {
            // Only the initial load adds the unsent messages kept by addSendErrorMessage, so later
            // refreshes do not add them twice.
            addSendErrorMessage();
        }

        // With no messages, or only the id -1 placeholder, the list is left as it is and only the
        // input bar is shown.
        if(messagesDia.isEmpty() || messagesDia.get(0).getId()==-1) {
            llBottom.setVisibility(View.VISIBLE);
        } else {
            // isLayingView is set and cleared within this one call on the main thread, so only a
            // call nested inside the rebuild takes the else branch.
            if(!isLayingView) {
                isLayingView = true;
                int firstPosition = positon;
                if (firstPosition == 0) {
                    RecyclerView.Adapter mAdapter = newMessagesAdapter(false);
                    LinearLayoutManager layoutManager = new LinearLayoutManager(UserChatActivity.this);
                    layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                    layoutManager.setReverseLayout(false);
                    layoutManager.setStackFromEnd(true);
                    lvMessageDia.setHasFixedSize(true);
                    lvMessageDia.setLayoutManager(layoutManager);
                    lvMessageDia.setItemAnimator(new DefaultItemAnimator());
                    lvMessageDia.setAdapter(mAdapter);
                    // The listener is removed before it is added, so repeated rebuilds do not
                    // register it more than once.
                    lvMessageDia.removeOnScrollListener(lvMessageDiaScrollListener);
                    lvMessageDia.addOnScrollListener(lvMessageDiaScrollListener);
                    lvMessageDia.scrollToPosition(messagesDia.size() - 1);
                    llBottom.setVisibility(View.VISIBLE);
                } else {
                    // If an adapter exists, the whole list is refreshed. If not, one is created
                    // and the list scrolls to firstPosition.
                    RecyclerView.Adapter mAdapter = lvMessageDia.getAdapter();
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    } else {
                        mAdapter = newMessagesAdapter(false);
                        lvMessageDia.setAdapter(mAdapter);
                        lvMessageDia.scrollToPosition(firstPosition);
                    }
                }
                isLayingView = false;
            } else {
                llBottom.setVisibility(View.VISIBLE);
            }
        }
        // In a short chat with draft text, the input is focused 600 ms later with the caret at the
        // end and the keyboard shown. For a restored draft "hello", the caret goes to index 5.
        if(messagesDia.size()<30 && !etSendMessage.getText().toString().isEmpty()) {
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

    /**
     * Takes one job per call from iconDownload and downloads its icon only when the stored icon
     * size check fails. When the queue is empty, the download chain ends here.
     */
    public void getJobsInfo() {
        if(iconDownload.size() == 0) {
            return;
        }else {
            Job j = iconDownload.poll();
            if (j != null && j.getUser() != null && j.getUser().getIconInfo() != null && !FileUtil.isIconSizeCorrect(patientJob,this, j.getUser().getIconInfo())) {
                downloadIcon(j);
            }
        }
    }

    /**
     * The single-thread executor runs the download and then the category 15 post in order, so the
     * post always comes after the download. shutdown still lets both queued tasks finish.
     */
    private void downloadIcon(final Job j) {
        if (j == null || j.getUser() == null || j.getUser().getIconInfo() == null) { return;}
        Runnable icon = new RunableDownloadIcon(j,this,patientJob);

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(icon);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                SendMessage sendmsg = new SendMessage();
                sendmsg.setCategory(15);
                sendmsg.setJob(j);
                Message m = new Message();
                m.obj = sendmsg;
                myHandler.sendMessage(m);
            }
        });
        executor.shutdown();
    }

    /**
     * Queues incoming attachments (received below 2) whose local file fails the size check. The
     * queue size is read before adding, so a new chain starts only when none was running. For
     * example, adding 3 to an empty queue starts one, while adding to a queue with 2 pending just
     * extends it.
     */
    public void downLoadAttachment(final List<Msg> messages) {
        int size = messagesDownload.size();
        for(Msg msg : messages) {
            if (msg.getReceived() < 2 && msg.getAttachment() == 1 && !FileUtil.isFileSizeCorrect(msg,patientJob,getApplicationContext())) {
                messagesDownload.add(msg);
            }
        }

        if(size==0) {
            getDownloadAttachmentInfo();
        }

    }

    /**
     * Takes the next queued attachment. When the queue is empty, the chain moves on to avatar
     * icons.
     */
    public void getDownloadAttachmentInfo() {

        if(messagesDownload.size() == 0) {
            getJobsInfo();
            return;
        }

        Msg msg = messagesDownload.poll();

        // The check is repeated because a file may have been completed since it was queued. A
        // skipped item recurses straight to the next one, so the depth grows with the number
        // skipped in a row.
        if(msg.getReceived() < 2 && msg.getAttachment() == 1 && !FileUtil.isFileSizeCorrect(msg,patientJob,getApplicationContext())) {
            downloadAttachment(msg);

            lastMessage = msg;
        } else {
            getDownloadAttachmentInfo();
        }
    }

    /**
     * The download runs first and category 4 is posted after it on the same single-thread
     * executor, so the handler only sees finished downloads.
     */
    public void downloadAttachment(final Msg m) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new RunableDownload(patientJob,m,true,getApplicationContext()));
        executor.execute(new Runnable() {
            @Override
            public void run() {
                SendMessage sendmsg = new SendMessage();
                sendmsg.setCategory(4);
                sendmsg.setMessage(m);
                Message msg = new Message();
                msg.obj = sendmsg;
                myHandler.sendMessage(msg);
            }
        });
        executor.shutdown();
    }

    /**
     * After a download, the row at position is refreshed only if it is on screen, or if it lies
     * exactly two rows above lastPosition. For example, with rows 10 to 20 visible, row 15 is
     * refreshed and row 25 is not.
     */
    public void layoutDownloadAttachment(int position, int size) {
        RecyclerView.LayoutManager layoutManager = lvMessageDia.getLayoutManager();
        if(layoutManager instanceof  LinearLayoutManager) {
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager)layoutManager;
            int lastPosition = linearLayoutManager.findLastVisibleItemPosition();
            int firstPosition = linearLayoutManager.findFirstVisibleItemPosition();

            System.out.println(lastPosition+"   "+firstPosition+" "+position);
            if(firstPosition<=position && position<=lastPosition) {
                Log.v("file", "下载完文件更新 messageDia");
                RecyclerView.Adapter mAdapter = lvMessageDia.getAdapter();
                if (mAdapter != null) {
                    mAdapter.notifyItemChanged(position);
                }
            }else if((lastPosition - position)==2) {
                Log.v("file", "下载完文件更新 messageDia");
                RecyclerView.Adapter mAdapter = lvMessageDia.getAdapter();
                if (mAdapter != null) {
                    mAdapter.notifyItemChanged(position);
                }
            }
        }

        // A negative size stops the chain. Any other value moves on to the next queued attachment.
        if(size<0) {
            return;
        }
        getDownloadAttachmentInfo();
    }

    /**
     * Sets the received state of the sent message that matches msg2 and redraws its row.
     * equalsSelf is used when both messages have a time, and equals otherwise. Only the first
     * match is changed.
     */
    public void afterSendMoreImage(Msg msg2,int receviedInt){

        for (Msg msg : messagesDia) {

            if (msg.getTime() != null && msg2.getTime() != null) {
                if (msg.equalsSelf(msg2)) {
                    msg.setReceived(receviedInt);
                    int position = messagesDia.indexOf(msg);
                    if(receviedInt == 1 || receviedInt == 4) {
                        // For states 1 and 4, the time is kept only if it is more than 90 minutes
                        // after lastShowTime, which then moves forward. For example, with
                        // lastShowTime at 10:00, a message at 11:45 (105 minutes) keeps its time,
                        // while one at 11:00 has it cleared. When lastShowTime is null, the time
                        // is always cleared.
                        if(lastShowTime!=null && (msg.getTime().getTime() - lastShowTime.getTime()) > 90 * 60 * 1000) {
                            lastShowTime = msg.getTime();
                        }else {
                            msg.setTime(null);
                        }
                    }

                    layoutDownload(position);
                    break;
                }
            }else {
                if(msg.equals(msg2)){
                    msg.setReceived(receviedInt);
                    int position = messagesDia.indexOf(msg);
                    layoutDownload(position);
                    break;
                }
            }
        }

    }

    /**
     * Retries a failed message. The matching row goes back to state 2 and is redrawn, then the
     * send is repeated the same way as the first attempt.
     */
    public void sendErrorWarningOnclick(final int job_id, final int jobReceived_id, final String content, final Msg willSendMessage) {

        for (Msg msg : messagesDia) {

            if (msg.getTime() != null && willSendMessage.getTime() != null) {
                if (msg.equalsSelf(willSendMessage)) {
                    msg.setReceived(2);
                    int position = messagesDia.indexOf(msg);
                    layoutDownload(position);
                    break;
                }
            }else {
                if(msg.equals(willSendMessage)){
                    msg.setReceived(2);
                    int position = messagesDia.indexOf(msg);
                    layoutDownload(position);
                    break;
                }
            }
        }

        // Text is sent again with the ids that were passed in and posted as category 3, with
        // isSending blocking the send button meanwhile. Attachments are uploaded again from the
        // file named by url and content, using the screen's own job ids, and posted as category 5.
        if(willSendMessage.getAttachment() == 0) {
            startLoading();
            isSending = true;
            send = new Thread(new Runnable() {
                @Override
                public void run() {

                    SendMessage sendmsg = new SendMessage();
                    Message m = new Message();
                    String jsonString;
                    int requestCode = new Random().nextInt(9999);
                    jsonString = addMsg(job_id, jobReceived_id, requestCode, content);
                    updateCdDraftMessage(willSendMessage,jsonString);
                    sendmsg.setMessage(willSendMessage);
                    sendmsg.setJsonString(jsonString);
                    sendmsg.setCategory(3);
                    m.obj = sendmsg;
                    myHandler.sendMessage(m);

                }
            });
            send.start();
        }else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SendMessage sendmsg = new SendMessage();
                    Message m = new Message();
                    String jsonString;
                    int requestCode = new Random().nextInt(9999);
                    jsonString = addMsg(patientJob.getId(), jobReceived.getId(), requestCode, new File(willSendMessage.getUrl(), willSendMessage.getContent()), willSendMessage.getContent());
                    updateCdDraftMessage(willSendMessage,jsonString);
                    sendmsg.setJsonString(jsonString);
                    sendmsg.setMessage(willSendMessage);
                    sendmsg.setCategory(5);
                    m.obj = sendmsg;
                    myHandler.sendMessage(m);
                }
            }).start();
        }
    }

    /**
     * Uploads one text message on the thread kept in send. isSending is set before the thread
     * starts, so the send button refuses new text until the handler gets category 12.
     */
    private void sendMessage(final int job_id, final int jobReceived_id, final String content, final Msg willSendMessage) {
        startLoading();
        isSending = true;
        send = new Thread(new Runnable() {
            @Override
            public void run() {

                SendMessage sendmsg = new SendMessage();
                Message m = new Message();
                String jsonString;
                int requestCode = new Random().nextInt(9999);
                jsonString = addMsg(job_id, jobReceived_id, requestCode, content);
                updateCdDraftMessage(willSendMessage,jsonString);
                sendmsg.setMessage(willSendMessage);
                sendmsg.setJsonString(jsonString);
                sendmsg.setCategory(12);
                m.obj = sendmsg;
                myHandler.sendMessage(m);

            }
        });
        send.start();
    }
    /**
     * Handles the two picker results. Code 1 is a single gallery image. REQUEST_CODE is the
     * multi-select picker, which can return both images and videos.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if(requestCode ==  1){
            // 从相册返回的数据
            if(resultCode == RESULT_OK) {
                Uri uri = data.getData();
                String fileName = null;
                // 获取图片名称
                String[] filePathColumn = {MediaStore.MediaColumns.DISPLAY_NAME};
                if (uri != null) {
                    ContentResolver cr = UserChatActivity.this.getContentResolver();
                    Cursor cursor = cr.query(uri, filePathColumn, null, null, null);
                    if (cursor != null) {
                        cursor.moveToFirst();
                        // getColumnIndexOrThrow throws if the provider has no display-name column.
                        // A null cursor falls back to a generated photo name.
                        int nameIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
                        fileName = cursor.getString(nameIndex);
                        cursor.close();
                    } else {
                        fileName = Common.getPhotoFileName();
                    }
                    Bitmap bmp = null;
                    try {
                        // A decode error is only printed and leaves bmp null, and then no message
                        // is created.
                        bmp = Common.getBitmapNail(Objects.requireNonNull(getContentResolver().openInputStream(uri)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if(bmp!=null) {
                        sendMessageAttachment(bmp, fileName);
                    }
                }
            }
        }else if(requestCode == REQUEST_CODE){
            // 从图片/视频选择器返回的数据
            if(resultCode == ImagePicker.RESULT_CODE_ITEMS){
                if(data != null){
                    final List<Msg> messages = new ArrayList<>();

                    ArrayList<String> select = data.getStringArrayListExtra("result_items");
                    if(select != null) {
                        for (String s : select) {
                            // The text after the last '.' decides the path. For example,
                            // "/x/clip.mp4" gives "mp4" and is sent as a video, and anything else
                            // is sent as an image.
                            if (!s.substring(s.lastIndexOf(".") + 1).equals("mp4")) {
                                Bitmap bitmap = null;
                                try {
                                    bitmap = Common.getBitmapNail(new FileInputStream(s));
                                    // Images are rotated by the angle readPictureDegree reports,
                                    // but only when it is positive.
                                    int degree = readPictureDegree(s);
                                    if (degree > 0 && bitmap != null) {
                                        bitmap = toturn(bitmap, degree);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if(bitmap!=null) {
                                    // Images are only collected here. SendImage uploads them all
                                    // after the loop, in selection order.
                                    messages.add(sendMessageAttachment(bitmap, s.substring(s.lastIndexOf("/") + 1)));
                                }
                            } else {
                                String cameraVideoName = s.substring(s.lastIndexOf("/") + 1);
                                File cameraVideo = new File(s);
                                // The video is copied into the cache directory under its own name,
                                // and any earlier copy with that name is deleted first. Each video
                                // is then uploaded at once on its own thread and posted as
                                // category 11.
                                File videoCompress = new File(getCacheDir(), cameraVideoName);
                                if (videoCompress.exists()) {
                                    if (videoCompress.delete()) {
                                        videoCompress = new File(getCacheDir(), cameraVideoName);
                                    }
                                }
                                Common.copyFile(s, videoCompress.getPath());
                                final Msg m = sendMessageVideo(videoCompress, cameraVideoName);
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        SendMessage sendmsg = new SendMessage();
                                        Message msg = new Message();
                                        String jsonString;
                                        int requestCode = new Random().nextInt(9999);
                                        if(m!=null) {
                                            jsonString = addMsg(patientJob.getId(), jobReceived.getId(), requestCode, new File(m.getUrl(), m.getContent()), m.getContent());
                                        }else {
                                            jsonString = null;
                                        }
                                        updateCdDraftMessage(m, jsonString);
                                        sendmsg.setJsonString(jsonString);
                                        sendmsg.setMessage(m);
                                        sendmsg.setCategory(11);
                                        msg.obj = sendmsg;
                                        myHandler.sendMessage(msg);
                                    }
                                }).start();
                            }
                        }
                        SendImage(messages);
                    }

                }
            }
        }
        // super is called for every request code, including the two handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Uploads a batch of images one at a time, in order. Calling it again while a previous batch
     * is still running calls shutdownNow on that batch's executor before the new one is made.
     */
    private void SendImage(final List<Msg> messages) {
        // 准备线程池
        if (executorSendService != null && !executorSendService.isShutdown() && !executorSendService.isTerminated()) {
            executorSendService.shutdownNow();
            executorSendService = Executors.newSingleThreadExecutor();
        } else {
            executorSendService = Executors.newSingleThreadExecutor();
        }
        for(final Msg m : messages) {
            executorSendService.execute(new Runnable() {
                @Override
                public void run() {
                    SendMessage sendmsg = new SendMessage();
                    Message msg = new Message();
                    String jsonString;
                    int requestCode = new Random().nextInt(9999);
                    if(m!=null) {
                        jsonString = addMsg(patientJob.getId(), jobReceived.getId(), requestCode, new File(m.getUrl(), m.getContent()), m.getContent());
                    }else {
                        jsonString = null;
                    }
                    updateCdDraftMessage(m, jsonString);
                    sendmsg.setJsonString(jsonString);
                    sendmsg.setMessage(m);
                    sendmsg.setCategory(11);
                    msg.obj = sendmsg;
                    myHandler.sendMessage(msg);
                }
            });
        }
        // shutdown only stops new tasks, so every upload queued above still runs, and each posts
        // category 11.
        executorSendService.shutdown();
    }

    /**
     * Only attachments open the viewer. The gallery list is copied into ImageTouchActivity's
     * static field before the start, so the viewer can page through all images.
     */
    public void onItemClick(Msg message) {
        if(message.getAttachment() == 1 ){

            ImageTouchActivity.messages = new ArrayList<>();
            ImageTouchActivity.messages.addAll(imageMessages);
            Intent intent = new Intent(this,ImageTouchActivity.class);
            intent.putExtra("message",message);
            intent.putExtra("job",patientJob);
            startActivity(intent);
            overridePendingTransition(0, 0);

        }
    }
    /*
     * actionbar 的回调事件
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // add opens a search screen and closes the chat. info opens the receiver's details and
        // leaves the chat open. home tears down the same way as the back key. It returns true for
        // every item, including unknown ids.
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        switch(item.getItemId()){
            case R.id.add:
                // Opened from the message list the chat knows no agency: the search starts at the
                // agencies then.
                intent.setClass(this, agency != null ? UserSearchDoctorActivity.class : UserSearchAgencyActivity.class);
                // The backtype extra is passed through unchanged, so the search screen can still
                // return to the right place.
                bundle.putSerializable("backtype", getIntent().getSerializableExtra("backtype"));
                bundle.putSerializable("job",job);
                bundle.putSerializable("patientJob",patientJob);
                bundle.putSerializable("doc2UserJobReceived",jobReceived);
                bundle.putSerializable("agency",agency);
                intent.putExtras(bundle);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                overridePendingTransition(0, 0);
                UserChatActivity.this.finish();
                break;
            case R.id.info:
                intent = new Intent();
                bundle = new Bundle();
                intent.setClass(this, InfoActivity.class);
                bundle.putSerializable("jobReceived",jobReceived);
                intent.putExtras(bundle);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                overridePendingTransition(0, 0);
                break;
            case android.R.id.home:
                // Up navigation does the same teardown as onKeyDown: it closes the keyboard, saves
                // the draft, stops voice, stops executorService, unregisters the sensors, opens
                // backIntent and finishes.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(etSendMessage.getWindowToken(), 0); //强制隐藏键盘
                }

                saveDraft();

                stopVoice();

                if(executorService!=null){
                    executorService.shutdownNow();
                }

                sensorManager.unregisterListener(sensorEventListener);
                sensorManager.unregisterListener(accerationSensorListener);

                intent = backIntent();
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                overridePendingTransition(0, 0);
                UserChatActivity.this.finish();
        }
        return true;
    }
    /**
     * The screen that back and up return to, with the identities it needs: the message list, or
     * doctor search when the chat was opened from an agency.
     */
    public Intent backIntent() {
        Intent intent = new Intent();
        // backtype is read as a String and passed on unchanged, so the target screen can find its
        // own way back.
        String s = (String)getIntent().getSerializableExtra("backtype");
        if(agency==null) {
            intent.setClass(this, UserMessageMainActivity.class);
        }

        if(agency!=null) {
            intent.setClass(this, UserSearchDoctorActivity.class);
        }
        Bundle bundle = new Bundle();
        bundle.putSerializable("job",job);
        bundle.putSerializable("patientJob",patientJob);
        bundle.putSerializable("agency",agency);
        bundle.putSerializable("backtype",s);
        intent.putExtras(bundle);
        return intent;
    }

    /**
     * The screen a message is forwarded from.
     */
    public Class<?> forwardActivity() {
        // popupwindowItemOnClick starts this screen for the forward action.
        return UserForwardActivity.class;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The info menu is added to whatever the parent class inflated. Returning true shows the
        // menu.
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.actionbar_info, menu);

        return true;
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press acts, since event.getRepeatCount() must be 0, so holding the key
        // does not run the teardown twice.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            saveDraft();

            stopVoice();

            if(executorService!=null){
                executorService.shutdownNow();
            }

            sensorManager.unregisterListener(sensorEventListener);
            sensorManager.unregisterListener(accerationSensorListener);

            Intent intent = backIntent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            overridePendingTransition(0, 0);
            UserChatActivity.this.finish();

            return true;  //阻止代码继续往下执行，不会被屏蔽掉。
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shows the long-press menu for a message, 100 × 150 dp, at the touch point. showLeft opens it
     * to the right of the finger; otherwise it is moved left by its width so it ends at the
     * finger. isOverStep lifts it above the touch. For example, with rawX 500 and 100 dp equal to
     * 200 px, the right-side menu starts at x = 300.
     */
    @SuppressLint("RtlHardcoded")
    public void operRationImage(final View view, final Context context, final Msg message,final String filename, final MotionEvent event, final boolean showLeft) {
        // 一个自定义的布局，作为显示的内容
        View contentView = LayoutInflater.from(this).inflate(R.layout.popuwindows_contact_send, null, false);
        popupWindow = new PopupWindow(contentView,
                Common.dpToPx(this,100),
                Common.dpToPx(this,150), false);

        // The background is half-transparent black (alpha byte 0x80). The window is not focusable
        // but closes on outside touches, and onScrollStateChanged also closes it.
        ColorDrawable dw = new ColorDrawable(0x80000000);
        popupWindow.setBackgroundDrawable(dw);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);
        popupWindow.setElevation(Common.dpToPx(context, 10));
        popupWindow.setClippingEnabled(true);
       if(showLeft) {
           if(isOverStep(event)) {
               // The left-side menu is lifted 126 dp, while the right-side one is lifted by its
               // full 150 dp height.
               popupWindow.showAtLocation(view, Gravity.TOP | Gravity.LEFT, (int)event.getRawX(),
                       (int)event.getRawY()- Common.dpToPx(this,126));
           }else {
               popupWindow.showAtLocation(view, Gravity.TOP | Gravity.LEFT, (int)event.getRawX(),
                       (int)event.getRawY());

           }

        }else {
           if(isOverStep(event)) {
               popupWindow.showAtLocation(view, Gravity.TOP | Gravity.LEFT, (int)event.getRawX()-Common.dpToPx(this,100),
                       (int)event.getRawY()- Common.dpToPx(this, 150));
           }else {
               popupWindow.showAtLocation(view, Gravity.TOP | Gravity.LEFT, (int)event.getRawX()-Common.dpToPx(this,100),
                       (int)event.getRawY());
           }

        }

        // The message content is passed as the second file name, which the video save uses for the
        // destination file.
        popupwindowItemOnClick(context,contentView,message, popupWindow,filename,message.getContent());
    }

    /**
     * Sets which actions the popup shows. Forward always appears. Copy appears for text
     * (attachment 0), the speaker/earpiece toggle for ".wav" clips, and Save for other
     * attachments. Each click closes the popup first.
     */
    private void popupwindowItemOnClick(final Context context, final View contentView, final Msg message, final PopupWindow window, final String filename,final String filename2) {

        TextView textView = contentView.findViewById(R.id.tv_forward);
        TextView saveView = contentView.findViewById(R.id.tv_save);
        TextView copyView = contentView.findViewById(R.id.tv_copy);
        TextView modeView = contentView.findViewById(R.id.tv_switch_mode_voice);
        if(message.getAttachment() == 0){
            saveView.setVisibility(View.GONE);
            copyView.setVisibility(View.VISIBLE);
            modeView.setVisibility(View.GONE);
        }else if(message.getContent().contains(".wav")){
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if(audioManager!=null) {
                // The toggle label names the mode the tap will switch to, based on the current
                // audio mode.
                if(audioManager.getMode() == AudioManager.MODE_IN_CALL) {
                    modeView.setText("使用扬声器模式");
                }else {
                    modeView.setText("使用听筒模式");
                }
            }
            copyView.setVisibility(View.GONE);
            saveView.setVisibility(View.GONE);
            modeView.setVisibility(View.VISIBLE);
        }else{
            copyView.setVisibility(View.GONE);
            saveView.setVisibility(View.VISIBLE);
            modeView.setVisibility(View.GONE);
        }
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                window.dismiss();

                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putSerializable("job",patientJob);
                bundle.putSerializable("msg",message);
                intent.setClass(UserChatActivity.this, forwardActivity());
                intent.putExtras(bundle);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        });
        saveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                window.dismiss();
                // Without storage permission, the file name is kept in saveFilename and permission
                // is requested with code 2, so the save can be retried after the result.
                if (ContextCompat.checkSelfPermission(getApplicationContext(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    // Images are decoded at full size (inSampleSize 1) from the app's files
                    // directory and added to the image store. A missing file shows the failure
                    // toast and returns.
                    if(!filename.substring(filename.lastIndexOf(".")+1).equals("mp4")) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 1;
                        Bitmap bmp = null;
                        File file = new File(context.getFilesDir(), filename);
                        InputStream filestream = null;

                        try {
                            filestream = new FileInputStream(file);
                            if(filestream!=null) {
                                bmp = BitmapFactory.decodeStream(filestream, null, options);
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            Toast.makeText(context, "保存相册失败", Toast.LENGTH_SHORT).show();
                            return;
                        } finally {
                            if(filestream!=null){
                                try {
                                    filestream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        MediaStore.Images.Media.insertImage(getContentResolver(), bmp, "title", "description");
                    }else {
                        // Videos are copied to a fixed external folder under their content name
                        // and then added to the video store with the values Common builds.
                        File sourceFile = new File(context.getFilesDir(), filename);
                        File destinationFile = new File("/storage/emulated/0/JCamera/"+filename2);
                        Common.copyFile(sourceFile.getPath(), destinationFile.getPath());
                        ContentResolver contentResolver = getContentResolver();
                        ContentValues contentValues = Common.getVideoContentValues(destinationFile);
                        contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,contentValues);
                    }
                    Toast.makeText(context, "保存相册成功", Toast.LENGTH_SHORT).show();

                } else {
                    saveFilename = filename;
                    String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    ActivityCompat.requestPermissions(UserChatActivity.this, perms, 2);
                }
            }
        });
        copyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                window.dismiss();

                ClipboardManager c = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

                // Only the message content is copied, under the label "Label".
                ClipData clip = ClipData.newPlainText("Label", message.getContent());

                if (c != null) {
                    c.setPrimaryClip(clip);
                }
                Toast.makeText(UserChatActivity.this,"已经复制到剪贴板",Toast.LENGTH_LONG).show();
            }
        });

        modeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAudioMode(UserChatActivity.this);
                window.dismiss();
            }
        });
    }
    /**
     * Manual toggle between speaker and earpiece. Choosing the speaker sets canSensorManager to
     * true, so the proximity and motion listeners can switch modes again. Choosing the earpiece
     * sets it to false, so they cannot switch it back while it is in use.
     */
    @SuppressLint("ShowToast")
    public void setAudioMode(Context context) {

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        if (audioManager != null) {
            int currAudioMode = audioManager.getMode();
            if (currAudioMode == AudioManager.MODE_IN_CALL) {
                audioManager.setSpeakerphoneOn(true);
                audioManager.setMode(AudioManager.MODE_NORMAL);
                AudioRecoderUtils.modeReceiver.setVisibility(View.GONE);
                canSensorManager = true;
                Toast.makeText(context, "已切换到扬声器播放模式", Toast.LENGTH_LONG).show();
            } else {
                audioManager.setSpeakerphoneOn(false);
                audioManager.setMode(AudioManager.MODE_IN_CALL);
                // The receiver-mode label is shown only while a clip is actually playing.
                if(AudioRecoderUtils.player!=null && AudioRecoderUtils.player.isPlaying()) {
                    AudioRecoderUtils.modeReceiver.setVisibility(View.VISIBLE);
                }
                canSensorManager = false;
                Toast.makeText(context, "已切换到听筒播放模式", Toast.LENGTH_LONG).show();

            }

        }
    }

}
