/*
 * Sets a touch listener on a hold-to-talk button that drives both the recording panel and an
 * AudioRecoderUtils recorder. DOWN starts recording and shows the panel. MOVE switches between the
 * recording and cancel views as the finger crosses the cancel line. UP or CANCEL hides the panel
 * and then stops or cancels the recording. showRecording and reset hold the view changes these
 * steps share.
 */
package net.syvovia.medical.wz.common.overide;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import net.syvovia.medical.wz.common.util.AudioRecoderUtils;
import net.syvovia.medical.wz.common.util.Common;

/**
 * 按住说话
 * <p>
 * Pressing the button starts recording and shows the voice panel; sliding the finger up past
 * {@link #CANCEL_DISTANCE_DP} switches the panel to "cancel"; releasing sends (the recorder calls
 * its listener's onStop(path)) or, in the cancel state, drops the recording.
 */
public class PressToSpeakListener {

    /** 手指上滑超过这个距离（dp）即为取消 */
    private static final float CANCEL_DISTANCE_DP = 50;

    private static final String SPEAK = "按住 说话";
    private static final String RELEASE = "松开 结束";
    private static final String SLIDE_TO_CANCEL = "手指上滑，取消发送";
    private static final String RELEASE_TO_CANCEL = "松开手指，取消发送";

    /**
     * @param inputVoice       按住说话按钮
     * @param rlInputVoiceAnim 录音时显示的整个面板
     * @param tvInput          面板上的提示文字
     * @param context          上下文
     * @param tvSpeak          按钮上的文字
     * @param rlVoiceAnim      录音中的动画部分
     * @param rlCancel         取消发送的图示部分
     * @param audioRecoderUtils 录音工具
     */
    @SuppressLint("ClickableViewAccessibility")
    public static void inputVoice(final View inputVoice, final View rlInputVoiceAnim,
                                  final TextView tvInput, final Context context,
                                  final TextView tvSpeak, final View rlVoiceAnim,
                                  final View rlCancel, final AudioRecoderUtils audioRecoderUtils) {
        // Converted once, when the listener is set, so the threshold is the same physical distance
        // on any screen density.
        final int cancelDistance = Common.dpToPx(context, CANCEL_DISTANCE_DP);
        inputVoice.setOnTouchListener(new View.OnTouchListener() {
            // State of each button: whether the finger is now past the cancel line; it is reset to
            // false on every DOWN.
            private boolean isCancel;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Uses the raw action, so events from a second finger, such as POINTER_DOWN, fall
                // to default and return false.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        isCancel = false;
                        // Sets the pressed state by hand, because returning true from this
                        // listener means the view's own touch handling does not run.
                        v.setPressed(true);
                        tvSpeak.setText(RELEASE);
                        showRecording(rlInputVoiceAnim, rlVoiceAnim, rlCancel, tvInput);
                        audioRecoderUtils.startRecord();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // Y is measured from the button's top edge, so only a finger that far
                        // above the button counts: at density 2 that means Y below -100 px.
                        boolean cancel = event.getY() < -cancelDistance;
                        // The views change only when the state flips, not on every move event.
                        if (cancel != isCancel) {
                            isCancel = cancel;
                            if (cancel) {
                                rlVoiceAnim.setVisibility(View.GONE);
                                rlCancel.setVisibility(View.VISIBLE);
                                tvInput.setText(RELEASE_TO_CANCEL);
                            } else {
                                showRecording(rlInputVoiceAnim, rlVoiceAnim, rlCancel, tvInput);
                            }
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        // The panel and button are restored before the recorder is told, on both
                        // the send path and the cancel path.
                        reset(v, rlInputVoiceAnim, tvSpeak);
                        if (isCancel) {
                            audioRecoderUtils.cancelRecord();
                        } else {
                            // A positive length under MIN_RECORD_TIME brings up the too-short
                            // toast, while 0 or less shows nothing.
                            long time = audioRecoderUtils.stopRecord();
                            if (time > 0 && time < AudioRecoderUtils.MIN_RECORD_TIME) {
                                Toast.makeText(context, "说话时间太短", Toast.LENGTH_SHORT).show();
                            }
                        }
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                        // A cancelled gesture, for example when a parent takes over the touch,
                        // always drops the recording, even if the finger never reached the cancel
                        // zone.
                        reset(v, rlInputVoiceAnim, tvSpeak);
                        audioRecoderUtils.cancelRecord();
                        return true;
                    default:
                        return false;
                }
            }
        });
    }

    /**
     * Shows the whole panel in its recording form; MOVE also uses it to return from the cancel
     * form when the finger slides back down.
     */
    private static void showRecording(View rlInputVoiceAnim, View rlVoiceAnim, View rlCancel, TextView tvInput) {
        rlInputVoiceAnim.setVisibility(View.VISIBLE);
        rlVoiceAnim.setVisibility(View.VISIBLE);
        rlCancel.setVisibility(View.GONE);
        tvInput.setText(SLIDE_TO_CANCEL);
    }

    /**
     * Hides only the outer panel, so the inner animation and cancel views keep their last
     * visibility until the next showRecording.
     */
    private static void reset(View button, View rlInputVoiceAnim, TextView tvSpeak) {
        button.setPressed(false);
        rlInputVoiceAnim.setVisibility(View.GONE);
        tvSpeak.setText(SPEAK);
    }
}
