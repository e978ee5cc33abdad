/*
 * Attaches a touch listener to a text message that turns a still press of 500 ms into a long
 * press. DOWN stores the position and time and posts a delayed runnable. MOVE beyond 10 px, an
 * early UP or CANCEL clears canShow. If canShow survives, the runnable vibrates and calls
 * operRationImage with a null path on the chat activity that matches the job and the chat type. A
 * quick tap has no action of its own, and the listener consumes every event.
 */
package net.syvovia.medical.wz.common.overide;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import net.syvovia.medical.wz.activity.doctor.Doc2DocChatActivity;
import net.syvovia.medical.wz.activity.doctor.Doc2DocGroupChatActivity;
import net.syvovia.medical.wz.activity.doctor.Doc2UserChatActivity;
import net.syvovia.medical.wz.activity.doctor.DocConsulationChatActivity;
import net.syvovia.medical.wz.activity.user.UserChatActivity;
import net.syvovia.medical.wz.bean.Job;
import net.syvovia.medical.wz.bean.Msg;

public class TouchListenerOveriedForTextView {

    /**
     * 展示文本的 Popup Window
     */
    public static void showPopup(View view, Context context,
                                 Job job, Msg message, boolean isLeft, Job jobReceived) {
        // Installs a fresh listener, with its own Handler, on each call.
        view.setOnTouchListener(new TouchListener(context, job, message, isLeft, jobReceived));
    }

    /**
     * 触摸事件监听器 调用该类的 Activity 必须实现 operRationImage 方法
     */
    private static class TouchListener implements View.OnTouchListener {
        private float downX;
        private float downY;
        private long downTime;
        /**
         * Tap threshold in ms, which must match the literal 500 passed to postDelayed.
         */
        private long delay = 500L;
        /**
         * Set on DOWN and cleared by movement, a short UP or CANCEL. The runnable acts only while
         * it is still true.
         */
        private boolean canShow;
        private Context context;
        private Msg message;
        private Handler myHandler;
        private Job job;
        private Job jobReceived;
        private boolean isLeft;

        /**
         * @param context 上下文
         * @param message 消息
         */
        private TouchListener(Context context, Job job, Msg message, boolean isLeft, Job jobReceived) {
            this.context = context;
            this.message = message;
            this.job = job;
            this.isLeft = isLeft;
            myHandler = new Handler();
            this.jobReceived = jobReceived;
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
                    // Copies DOWN because the framework recycles MotionEvent objects. The copy
                    // outlives this call and is passed to operRationImage.
                    final MotionEvent downEvent = MotionEvent.obtain(event);
                    myHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            float currentX = Math.abs(downEvent.getRawX() - downX);
                            float currentY = Math.abs(downEvent.getRawY() - downY);
                            if (currentX < 10 && currentY < 10 && canShow) {
                                // For a non-doctor job (getDoctor() is 0), only direct chats get a
                                // menu. A group message just vibrates.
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
                                    // Doctor routing picks the activity by receiver type for a
                                    // direct chat and by isGroupConsult for a group chat. Text has
                                    // no file, so path is null.
                                    if (message.getGroupChat() == 0) {
                                        // For a doctor's direct chat, jobReceived must be
                                        // non-null.
                                        if (jobReceived.isJobDoctor()) {
                                            ((Doc2DocChatActivity) context).operRationImage(view, context, message, null, downEvent, isLeft);
                                        } else {
                                            ((Doc2UserChatActivity) context).operRationImage(view, context, message, null, downEvent, isLeft);
                                        }
                                    } else {
                                        if(message.getGroup().isGroupConsult()){
                                            ((DocConsulationChatActivity)context).operRationImage(view,context,message,null,downEvent,isLeft);
                                        }else{
                                            ((Doc2DocGroupChatActivity) context).operRationImage(view, context, message, null, downEvent, isLeft);
                                        }
                                    }
                                }
                            }
                        }
                    }, 500);
                    break;
                case MotionEvent.ACTION_MOVE:
                    float currentX = Math.abs(event.getRawX() - downX);
                    float currentY = Math.abs(event.getRawY() - downY);
                    if (currentX > 10 || currentY > 10) {
                        canShow = false;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    long time = System.currentTimeMillis() - downTime;
                    // A quick UP only cancels the pending long press. The runnable still fires at
                    // 500 ms and returns without acting.
                    if (time < delay) {
                        // 不让 PopupWindow 展示
                        canShow = false;
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    canShow = false;
                    myHandler.removeCallbacksAndMessages(null);
                    break;
                default:
                    break;
            }
            // Consuming every event keeps the view's own click and long-click handling from
            // running.
            return true;
        }
    }

}
