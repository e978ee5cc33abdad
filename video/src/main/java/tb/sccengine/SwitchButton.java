/*
 * Draws a two-state toggle in code, reusing one Paint and one RectF on every draw. A finger lift
 * becomes performClick, which flips the state, redraws and calls the listener before the standard
 * click handling. setChecked changes the state without a callback.
 */
package tb.sccengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * On/off switch drawn as a rounded track with a round thumb: green with the thumb on the right
 * when checked, gray with the thumb on the left otherwise. A tap toggles it and tells the
 * listener.
 */
public class SwitchButton extends View {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(SwitchButton buttonView, boolean isChecked);
    }

    private boolean mChecked;
    private OnCheckedChangeListener mListener;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    public SwitchButton(Context context) {
        this(context, null);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public boolean isChecked() {
        return mChecked;
    }

    /**
     * Redraws on a change; the listener hears only taps, not this call.
     */
    public void setChecked(boolean checked) {
        if (mChecked != checked) {
            mChecked = checked;
            invalidate();
        }
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mListener = listener;
    }

    @Override
    public boolean performClick() {
        // The state flips first, so the listener receives the new value.
        setChecked(!mChecked);
        if (mListener != null) {
            mListener.onCheckedChanged(this, mChecked);
        }
        return super.performClick();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false when disabled lets the event go to the parent; when enabled, every event
        // is consumed so the later ACTION_UP reaches this view.
        if (!isEnabled()) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            performClick();
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // Asks for 48 by 28 dp, converted with the screen density; resolveSize keeps this inside
        // an AT_MOST limit and gives way to an EXACTLY size. At density 2 the request is 96 by 56
        // px.
        setMeasuredDimension(resolveSize((int) (48 * density), widthMeasureSpec),
                resolveSize((int) (28 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        // r is half the height, so the track's corner radius makes its ends semicircles, and the
        // thumb centre sits r from either end with radius 0.8r; at 96 by 56 px, r is 28 and the
        // thumb sits at x 28 or 68 with radius 22.4.
        float r = h / 2;
        mPaint.setColor(mChecked ? Color.parseColor("#4CAF50") : Color.parseColor("#BDBDBD"));
        mRect.set(0, 0, w, h);
        canvas.drawRoundRect(mRect, r, r, mPaint);
        mPaint.setColor(Color.WHITE);
        canvas.drawCircle(mChecked ? w - r : r, r, r * 0.8f, mPaint);
    }
}
