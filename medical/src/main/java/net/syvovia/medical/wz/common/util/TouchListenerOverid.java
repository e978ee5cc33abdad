/*
 * Makes a view draggable after press-and-hold. drag installs a listener that records where and
 * when the finger went down. Once 300 ms have passed since then, each move shifts the view by the
 * finger's offset through layout.
 */
package net.syvovia.medical.wz.common.util;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

public class TouchListenerOverid {

    public static void drag(View view) {
        final long delay = 300;
        view.setOnTouchListener(new TouchListener(delay));
    }

    private static class TouchListener implements View.OnTouchListener {
        private long delay;

        private float downX;
        private float downY;
        private long downTime;

        private TouchListener(long delay) {
            this.delay = delay;
        }

        /**
         * 触摸监听
         */
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            boolean touch = false;
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // 触摸按下的时候记录触摸屏坐标以及触摸时间
                    downX = event.getX();
                    downY = event.getY();
                    downTime = System.currentTimeMillis();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // 如果触摸时间超出延迟
                    if (System.currentTimeMillis() - downTime >= delay) {
                        // 灵活计算偏移量
                        float offsetX = event.getX() - downX;
                        float offsetY = event.getY() - downY;
                        // Moves when either axis changed, so only a step with no change at all
                        // is skipped.
                        if (offsetX != 0 || offsetY != 0) {
                            // getX is relative to the view, which moves with the finger, so the
                            // down point stays the grab point. For example, a down at x 40
                            // followed by a move to x 55 shifts the view by 15, after which the
                            // finger reads near 40 again. The int cast truncates, so an offset of
                            // 0.6 moves nothing.
                            int left = (int) (view.getLeft() + offsetX);
                            int right = (int) (view.getRight() + offsetX);
                            int top = (int) (view.getTop() + offsetY);
                            int bottom = (int) (view.getBottom() + offsetY);
                            // 在原来位置上重新布局
                            view.layout(left, top, right, bottom);
                        }
                        // Consuming moves past the delay keeps them from the view's own
                        // onTouchEvent. The down and any earlier moves return false, so moves
                        // reach this listener only if the view itself takes the down, as a
                        // clickable view does.
                        touch = true;
                    }
                    break;
            }
            return touch;
        }
    }
}
