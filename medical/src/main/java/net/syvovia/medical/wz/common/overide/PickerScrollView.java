/*
 * A custom View that draws the scroll picker and turns finger drags into a new selected index.
 * onSizeChanged derives text sizes from the view height. onDraw places up to three items on each
 * side of the selection, all shifted by the live drag distance mMoveLen. onTouchEvent feeds drag
 * deltas to doMove, which changes mCurrentSelected and keeps mMoveLen within half an item spacing.
 * setData and setSelected reset mMoveLen to zero, and the listener hears only about changes made
 * by touch.
 */
package net.syvovia.medical.wz.common.overide;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import net.syvovia.medical.wz.bean.other.Pickers;

/**
 * 滚动选择器
 * <p>
 * Shows a vertical list of {@link Pickers} with the selected one large in the middle and its
 * neighbours smaller and fainter above and below. Dragging moves the selection one item per item
 * height; on release the list settles on the nearest item and, if it changed, tells the
 * {@link onSelectListener}. The list does not wrap around, so the selected index is always the
 * index in the data given to {@link #setData(List)}.
 */
public class PickerScrollView extends View {

    /** 相邻两项的间距与最小字号之比 */
    private static final float MARGIN_ALPHA = 2.8f;
    /** 中间与两边的文字透明度 */
    private static final float MAX_TEXT_ALPHA = 255;
    /**
     * Alpha for items at or beyond the fade distance; drawText blends linearly between this and
     * 255 at the centre line.
     */
    private static final float MIN_TEXT_ALPHA = 120;
    /** 中间上下各画的项数 */
    private static final int VISIBLE_EACH_SIDE = 3;

    private List<Pickers> mDataList = new ArrayList<>();
    /** 选中项的下标 */
    private int mCurrentSelected;
    private Paint mPaint;
    /**
     * These defaults hold only until the first onSizeChanged replaces both sizes from the view
     * height.
     */
    private float mMaxTextSize = 40;
    private float mMinTextSize = 20;
    private int mViewHeight;
    private int mViewWidth;
    /**
     * Y of the last DOWN or MOVE event, so that each MOVE passes doMove only the distance since
     * the previous event.
     */
    private float mLastDownY;
    /** 手指拖动的距离，0 表示选中项正好在中间 */
    private float mMoveLen = 0;
    /**
     * The selection when the finger went down; on release it is compared with the current one so
     * the listener fires only if the gesture changed the item.
     */
    private int mSelectedAtDown;
    /**
     * Optional; when null, touch still changes the selection but nothing is told.
     */
    private onSelectListener mSelectListener;

    public PickerScrollView(Context context) {
        super(context);
        init();
    }

    public PickerScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PickerScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setColor(Color.parseColor("#333333"));
    }

    public void setOnSelectListener(onSelectListener listener) {
        mSelectListener = listener;
    }

    /**
     * 设置数据，选中第一项
     */
    public void setData(List<Pickers> datas) {
        // A null list becomes an empty one so that the isEmpty checks in the other methods cover
        // it.
        mDataList = datas != null ? datas : new ArrayList<Pickers>();
        mCurrentSelected = 0;
        mMoveLen = 0;
        invalidate();
    }

    /**
     * 选中第 selected 项（超出范围时取最近的一项），不回调监听
     */
    public void setSelected(int selected) {
        if (mDataList.isEmpty())
            return;
        // Clamps into 0 to size-1: with 5 items, -2 becomes 0 and 9 becomes 4.
        mCurrentSelected = Math.max(0, Math.min(selected, mDataList.size() - 1));
        mMoveLen = 0;
        invalidate();
    }

    /**
     * @return 选中项的显示内容，没有数据时为 null
     */
    public String getSelect() {
        if (mDataList.isEmpty())
            return null;
        return mDataList.get(mCurrentSelected).getShowConetnt();
    }

    /**
     * @return 选中项的下标
     */
    public int getmCurrentSelected() {
        return mCurrentSelected;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mViewHeight = h;
        mViewWidth = w;
        // 中间一项占高度的 1/7 左右，两边最小为其一半
        mMaxTextSize = mViewHeight / 7f;
        mMinTextSize = mMaxTextSize / 2f;
    }

    /** 相邻两项中心的距离 */
    private float itemSpace() {
        // Depends on mMinTextSize, so the spacing follows the view height once onSizeChanged has
        // run; before that it is 2.8 × 20 = 56.
        return MARGIN_ALPHA * mMinTextSize;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Draws nothing until a size is known, because text sizes and the centre line both come
        // from mViewHeight.
        if (mDataList.isEmpty() || mViewHeight == 0)
            return;
        // At most seven items are drawn: with 10 items and index 1 selected, from is 0 and to is
        // 4, so only one item shows above the selection.
        int from = Math.max(0, mCurrentSelected - VISIBLE_EACH_SIDE);
        int to = Math.min(mDataList.size() - 1, mCurrentSelected + VISIBLE_EACH_SIDE);
        for (int i = from; i <= to; i++) {
            // Each item sits a whole number of spacings from the centre line, and the drag
            // distance shifts them all together.
            float offset = (i - mCurrentSelected) * itemSpace() + mMoveLen;
            drawText(canvas, mDataList.get(i).getShowConetnt(), offset);
        }
    }

    /**
     * 在距中线 offset 处画一项，离中线越远字越小越淡
     */
    private void drawText(Canvas canvas, String text, float offset) {
        // The scale falls to zero a quarter of the view height from the centre: with height 700 an
        // item 140 px away gets scale 1 − (140/175)² = 0.36, so size 50 × 0.36 + 50 = 68 and alpha
        // 135 × 0.36 + 120 ≈ 168.
        float scale = parabola(mViewHeight / 4f, offset);
        float size = (mMaxTextSize - mMinTextSize) * scale + mMinTextSize;
        mPaint.setTextSize(size);
        mPaint.setAlpha((int) ((MAX_TEXT_ALPHA - MIN_TEXT_ALPHA) * scale + MIN_TEXT_ALPHA));
        float y = mViewHeight / 2f + offset;
        Paint.FontMetricsInt fmi = mPaint.getFontMetricsInt();
        // Moves the baseline so that the middle of the glyphs, halfway between the font's top and
        // bottom, lands on y rather than the baseline itself.
        float baseline = y - (fmi.bottom / 2f + fmi.top / 2f);
        // Null text is drawn as an empty string so that Canvas.drawText is never given null.
        canvas.drawText(text == null ? "" : text, mViewWidth / 2f, baseline, mPaint);
    }

    /**
     * 抛物线：x 为 0 时 1，|x| 达到 zero 时 0
     */
    private float parabola(float zero, float x) {
        float f = (float) (1 - Math.pow(x / zero, 2));
        // Negative values are clamped to 0, so items past the fade distance keep the minimum size
        // and alpha instead of shrinking further.
        return f < 0 ? 0 : f;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mDataList.isEmpty())
            return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a scrolling parent from taking over the gesture, so vertical drags stay
                // with this picker until release.
                getParent().requestDisallowInterceptTouchEvent(true);
                mLastDownY = event.getY();
                mSelectedAtDown = mCurrentSelected;
                break;
            case MotionEvent.ACTION_MOVE:
                doMove(event.getY() - mLastDownY);
                mLastDownY = event.getY();
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Settling is immediate and has no animation: doMove already moved to the nearest
                // item once a drag passed half a spacing, so dropping the offset snaps that item
                // to the centre.
                mMoveLen = 0;
                invalidate();
                // ACTION_CANCEL takes this path too, so a cancelled gesture that moved the
                // selection still reports it.
                if (mCurrentSelected != mSelectedAtDown && mSelectListener != null) {
                    mSelectListener.onSelect(mDataList.get(mCurrentSelected));
                }
                break;
        }
        // Returns true for every action while there is data, so the view keeps getting the rest of
        // the gesture.
        return true;
    }

    /**
     * 拖动 dy：超过半项就换到上一项或下一项；到头时最多拖出半项
     */
    private void doMove(float dy) {
        float space = itemSpace();
        mMoveLen += dy;
        // A loop, so one large move can step several items: with spacing 140 and mMoveLen 300 the
        // index drops twice and mMoveLen ends at 20.
        while (mMoveLen > space / 2 && mCurrentSelected > 0) {
            // 往下拖，上一项进入中间
            mCurrentSelected--;
            mMoveLen -= space;
        }
        while (mMoveLen < -space / 2 && mCurrentSelected < mDataList.size() - 1) {
            // 往上拖，下一项进入中间
            mCurrentSelected++;
            mMoveLen += space;
        }
        // Reached only at an end of the list: with spacing 140, dragging down 200 px while the
        // first item is selected leaves mMoveLen at 70, not 200.
        if (mMoveLen > space / 2)
            mMoveLen = space / 2;
        if (mMoveLen < -space / 2)
            mMoveLen = -space / 2;
    }

    /**
     * 选中回调
     */
    public interface onSelectListener {
        /**
         * Gets the newly selected item; onTouchEvent calls it only on release, and setData or
         * setSelected never call it.
         */
        void onSelect(Pickers pickers);
    }
}
