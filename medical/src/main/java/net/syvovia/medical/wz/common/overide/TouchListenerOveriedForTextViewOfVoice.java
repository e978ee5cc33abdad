/*
 * Handles touches on a voice message. The caller builds the public TouchListener and attaches it
 * with showVoice. A still press held for 500 ms vibrates and calls operRationImage, with a null
 * path, on UserChatActivity or Doc2UserChatActivity. Unlike the image and text listeners, DOWN and
 * a quick UP return false, so the view's own touch handling also sees the tap. resetAnim rewinds
 * and stops every playback animation held in the shared list.
 */
package net.syvovia.medical.wz.common.overide;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

import net.syvovia.medical.wz.activity.doctor.Doc2UserChatActivity;
import net.syvovia.medical.wz.activity.user.UserChatActivity;
import net.syvovia.medical.wz.bean.Job;
import net.syvovia.medical.wz.bean.Msg;
import net.syvovia.medical.wz.common.myInterface.VoiceIsPlayingInterface;

public class TouchListenerOveriedForTextViewOfVoice {
    /**
     * 为语音消息设置触摸监听
     */
    public static void showVoice(View view, TouchListener touchListener) {
        // The listener is built by the caller, so setVoiceIsPlayingInterface can be applied to the
        // same instance that gets attached here.
        view.setOnTouchListener(touchListener);
    }

    /**
     * 触摸事件监听器 调用该类的 Activity 必须实现 operRationImage 方法
     */
    public static class TouchListener implements View.OnTouchListener {
        private float downX;
        private float downY;
        private long downTime;
        /**
         * Tap threshold in ms. It must match the literal 500 passed to postDelayed.
         */
        private long delay = 500L;
        /**
         * Set on DOWN and cleared by movement beyond 10 px, a short UP or CANCEL. The delayed
         * runnable acts only while it is still true.
         */
        private boolean canShow;
        private Context context;
        private Msg message;
        private Handler myHandler;
        private boolean isContactAdapter;
        private Job job;
        private AnimationDrawable animationDrawable;
        /**
         * List shared with the caller. resetAnim appends the given drawable if it is missing and
         * rewinds every entry.
         */
        private List<AnimationDrawable> mAnimationDrawables;
        private boolean isLeft;
        private VoiceIsPlayingInterface voiceIsPlayingInterface;

        /**
         * @param context 上下文
         * @param message 消息
         */
        public TouchListener(Context context, Job job, Msg message,
                             boolean isContactAdapter, AnimationDrawable animationDrawable,
                             List<AnimationDrawable> mAnimationDrawables, boolean isLeft) {
            this.context = context;
            this.job = job;
            this.message = message;
            this.isContactAdapter = isContactAdapter;
            this.animationDrawable = animationDrawable;
            this.mAnimationDrawables = mAnimationDrawables;
            this.isLeft = isLeft;
            myHandler = new Handler();
        }

        /**
         * Stores the callback in this listener. It can be set after construction.
         */
        public void setVoiceIsPlayingInterface(VoiceIsPlayingInterface voiceIsPlayingInterface) {
            this.voiceIsPlayingInterface = voiceIsPlayingInterface;
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(final View view, final MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getRawX();
                    downY = event.getRawY();
                    canShow = true;
                    // 记录 DOWN 时间
                    downTime = System.currentTimeMillis();
                    // Each new DOWN removes any callback still pending from an earlier press.
                    myHandler.removeCallbacksAndMessages(null);
                    // Keeps a copy of DOWN for the delayed runnable, because the framework
                    // recycles MotionEvent objects.
                    final MotionEvent downEvent = MotionEvent.obtain(event);
                    myHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            float currentX = Math.abs(downEvent.getRawX() - downX);
                            float currentY = Math.abs(downEvent.getRawY() - downY);
                            if (currentX < 10 && currentY < 10 && canShow) {
                                // Covers direct chats only: the user side goes to UserChatActivity
                                // and the doctor side to Doc2UserChatActivity. Group messages just
                                // vibrate.
                                if (job.getDoctor() == 0) {
                                    //震动
                                    view.performHapticFeedback(
                                            HapticFeedbackConstants.LONG_PRESS,
                                            HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
                                    if (message.getGroupChat() == 0) {
                                        ((UserChatActivity) context).operRationImage(view, context, message, null, downEvent, isLeft);
                                    }
                                } else {
                                    //震动
                                    view.performHapticFeedback(
                                            HapticFeedbackConstants.LONG_PRESS,
                                            HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
                                    if (message.getGroupChat() == 0) {
                                        ((Doc2UserChatActivity) context).operRationImage(view, context, message, null, downEvent, isLeft);
                                    }
                                }
                            }
                        }
                    }, 500);
                    // Returning false for DOWN lets the view's own onTouchEvent see the press,
                    // which it needs to recognise a later click.
                    return false;
                case MotionEvent.ACTION_MOVE:
                    float currentX = Math.abs(event.getRawX() - downX);
                    float currentY = Math.abs(event.getRawY() - downY);
                    if (currentX > 10 || currentY > 10) {
                        canShow = false;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    long time = System.currentTimeMillis() - downTime;
                    if (time < delay) {
                        // 不让 PopupWindow 展示
                        canShow = false;
                        // A quick UP also returns false, so the view's own handling completes the
                        // tap, for example by calling its click listener.
                        return false;
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    canShow = false;
                    myHandler.removeCallbacksAndMessages(null);
                    break;
                default:
                    break;
            }
            // MOVE, a long UP and CANCEL are consumed. After a long press the view therefore gets
            // no UP and reports no click.
            return true;
        }

        /**
         * Adds the given drawable to the shared list if it is absent, then stops every tracked
         * animation on its first frame. The result is that no voice message still looks like it is
         * playing.
         */
        private void resetAnim(AnimationDrawable animationDrawable) {

            if (!mAnimationDrawables.contains(animationDrawable)) {

                mAnimationDrawables.add(animationDrawable);

            }

            for (AnimationDrawable item : mAnimationDrawables) {

                // Selects frame 0 before stopping so each icon rests on its first frame rather
                // than where playback stopped.
                item.selectDrawable(0);// 选择第一帧

                item.stop();

            }
        }
    }
}
