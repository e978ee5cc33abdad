/*
 * Installs a touch listener on an image message that tells a tap from a long press. DOWN records
 * the position and time and posts a runnable for 500 ms later. MOVE past 10 px, an UP within 500
 * ms, or CANCEL clears canShow, so the runnable does nothing. If the runnable still finds canShow
 * set, it vibrates and, unless the image is the placeholder, calls operRationImage on the hosting
 * activity with the local file path. A quick UP calls onItemClick instead. The context must be the
 * chat activity that matches the message and the job pair, because each call is a direct cast.
 */
package net.syvovia.medical.wz.common.overide;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.Objects;

import net.syvovia.medical.wz.R;
import net.syvovia.medical.wz.activity.doctor.Doc2DocChatActivity;
import net.syvovia.medical.wz.activity.doctor.Doc2DocGroupChatActivity;
import net.syvovia.medical.wz.activity.doctor.Doc2UserChatActivity;
import net.syvovia.medical.wz.activity.doctor.DocConsulationChatActivity;
import net.syvovia.medical.wz.activity.user.UserChatActivity;
import net.syvovia.medical.wz.bean.Job;
import net.syvovia.medical.wz.bean.Msg;
import net.syvovia.medical.wz.common.FileUtil;

public class TouchListenerOveriedForImageView {

    /**
     * 展示图片放大后的 Popup Window
     */
    public static void showPopupOrImg(View view, ImageView img,
                                      Context context, Job job, Job jobReceived, Msg message,
                                      boolean isLeft) {
        // Each call creates a new listener with its own Handler, replacing any earlier touch
        // listener on the view.
        view.setOnTouchListener(new TouchListener(context, img, job, jobReceived, message, isLeft));
    }

    /**
     * 触摸事件监听器 调用该类的 Activity 必须实现 operRationImage 与 onItemClick 方法
     */
    private static class TouchListener implements View.OnTouchListener {
        private float downX;
        private float downY;
        private long downTime;
        /**
         * Tap threshold in ms, compared on UP. postDelayed below uses a literal 500, so both
         * values must change together.
         */
        private long delay = 500L;
        /**
         * Set on DOWN and cleared by movement beyond 10 px, a short UP or CANCEL. The delayed
         * runnable acts only while it is still true.
         */
        private boolean canShow;
        private Context context;
        private Msg message;
        /**
         * Bound to the Looper of the thread that built the listener, so the delayed runnable runs
         * on that thread.
         */
        private Handler myHandler;
        private Job job;
        private Job jobReceived;
        private ImageView img;
        private boolean isLeft;

        /**
         * @param context 上下文
         * @param message 消息
         */
        private TouchListener(Context context, ImageView img, Job job, Job jobReceived, Msg message,
                              boolean isLeft) {
            this.context = context;
            this.job = job;
            this.jobReceived = jobReceived;
            this.message = message;
            this.img = img;
            this.isLeft = isLeft;
            myHandler = new Handler();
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
                    // Each new DOWN removes the callback posted by the previous one, so canShow
                    // only guards the current press.
                    myHandler.removeCallbacksAndMessages(null);
                    // The framework reuses MotionEvent objects after dispatch, so a copy of DOWN
                    // is kept for the delayed runnable and passed to operRationImage.
                    final MotionEvent downEvent = MotionEvent.obtain(event);
                    myHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // downEvent is a copy of this same DOWN, so these distances are
                            // measured from the press's own start. Finger movement is actually
                            // caught in MOVE through canShow.
                            float currentX = Math.abs(downEvent.getRawX() - downX);
                            float currentY = Math.abs(downEvent.getRawY() - downY);
                            if (currentX < 10 && currentY < 10 && canShow) {
                                // Direct chats vibrate first. The path is built from FileUtil's
                                // folder for job plus the last segment of the message URL.
                                if (!message.isGroupMsg()) {
                                    //震动
                                    view.performHapticFeedback(
                                            HapticFeedbackConstants.LONG_PRESS,
                                            HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
                                    // Comparing constant states detects the ic_no_image
                                    // placeholder. A missing image still vibrates but gets no
                                    // menu.
                                    if (!Objects.equals(img.getDrawable().getConstantState(), Objects.requireNonNull(ContextCompat.getDrawable(context, R.mipmap.ic_no_image)).getConstantState())) {
                                        String fileName = Uri.parse(message.getUrl()).getLastPathSegment();
                                        String path = FileUtil.getFolderName(job) + "/" + fileName;
                                        // A non-doctor job goes to UserChatActivity. A doctor job
                                        // goes to Doc2DocChatActivity for a doctor receiver and to
                                        // Doc2UserChatActivity otherwise. A wrong context type
                                        // makes the cast throw ClassCastException.
                                        if (!job.isJobDoctor()) {
                                            ((UserChatActivity) context).operRationImage(view, context, message, path, downEvent, isLeft);
                                        }
                                        if (jobReceived != null && job.isJobDoctor()) {
                                            if (jobReceived.isJobDoctor()) {
                                                ((Doc2DocChatActivity) context).operRationImage(view, context, message, path, downEvent, isLeft);
                                            }
                                            if (!jobReceived.isJobDoctor()) {
                                                ((Doc2UserChatActivity) context).operRationImage(view, context, message, path, downEvent, isLeft);
                                            }
                                        }
                                    }
                                } else {
                                    //震动
                                    view.performHapticFeedback(
                                            HapticFeedbackConstants.LONG_PRESS,
                                            HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
                                    if (!Objects.equals(img.getDrawable().getConstantState(), Objects.requireNonNull(ContextCompat.getDrawable(context, R.mipmap.ic_no_image)).getConstantState())) {
                                        String fileName = Uri.parse(message.getUrl()).getLastPathSegment();
                                        String path = FileUtil.getFolderName(job) + "/" + fileName;
                                        // A group message goes to Doc2DocGroupChatActivity only
                                        // when both jobs are doctors and the group is not a
                                        // consultation. Every other case, including a null
                                        // jobReceived, goes to DocConsulationChatActivity.
                                        if (jobReceived != null && job.isJobDoctor() && jobReceived.isJobDoctor() &&
                                                !message.getGroup().isGroupConsult()) {
                                            ((Doc2DocGroupChatActivity) context).operRationImage(view, context, message, path, downEvent, isLeft);
                                        } else {
                                            ((DocConsulationChatActivity)context).operRationImage(view,context,message,path,downEvent,isLeft);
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
                    // Moving more than 10 px on either axis makes the gesture a scroll. The
                    // pending runnable still fires but finds canShow false.
                    if (currentX > 10 || currentY > 10) {
                        canShow = false;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    long time = System.currentTimeMillis() - downTime;
                    // For example, an UP at 300 ms is a tap: canShow is cleared before the 500 ms
                    // runnable fires, and onItemClick runs. An UP at 600 ms does nothing here,
                    // because the runnable has already handled the long press.
                    if (time < delay) {
                        // 不让 PopupWindow 展示
                        canShow = false;
                        // Tap routing mirrors the long-press routing, but group messages choose
                        // only by isGroupConsult. For a doctor job in a direct chat, jobReceived
                        // must be non-null here.
                        if (!message.isGroupMsg()) {
                            if (!job.isJobDoctor()) {
                                ((UserChatActivity) context).onItemClick(message);
                            }
                            if (job.isJobDoctor()) {
                                if (jobReceived.isJobDoctor()) {
                                    ((Doc2DocChatActivity) context).onItemClick(message);
                                }
                                if (!jobReceived.isJobDoctor()) {
                                    ((Doc2UserChatActivity) context).onItemClick(message);
                                }
                            }
                        } else {
                            if (!message.getGroup().isGroupConsult()) {
                                ((Doc2DocGroupChatActivity) context).onItemClick(message);
                            }
                            if(message.getGroup().isGroupConsult()){
                                ((DocConsulationChatActivity)context).onItemClick(message);
                            }
                        }
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    canShow = false;
                    // CANCEL also drops the pending runnable, not just the flag.
                    myHandler.removeCallbacksAndMessages(null);
                    break;
                default:
                    break;
            }
            // Returning true consumes every event, so the view's own click and long-click handling
            // never runs. This listener does both jobs.
            return true;
        }
    }

}
