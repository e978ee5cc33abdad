/*
 * Arranges one local and several remote video views inside a frame and reports that arrangement to
 * a recording service. With one child the local view is centred. With two, one view fills the
 * frame and the other is a small inset; `switchVideo` swaps them, and the local inset can be
 * dragged. With three to nine children they form a grid. Separately, `start()` posts a delayed
 * message that rebuilds the layout as fractions of a 1280x720 frame and, when it changed, passes
 * it as JSON to `ISvrRecordCallback`; each handled message queues the next until `stop()`.
 * `addLocalView`/`addRemoteView` only store references, while measure and layout read the child
 * count, so both must stay in step.
 */
package tb.sccengine.video;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import tb.sccengine.R;
import tb.sccengine.svrrecord.SvrRecordModule;

public class VideoLayout extends FrameLayout {
    /**
     * Remote views in the order they were added; index 0 is the one used in the two-view mode, and
     * the grid places them after the local view.
     */
    private List<RemoteVideoView> mlistRemoteVideo = new ArrayList<>();
    ViewDragHelper dragHelper;
    private LocalVideoView mLocalVideoView = null;

    private boolean mbLocalFront = true;          //本地视图是否在上层
    private boolean mbInit = false;

    /**
     * Last dragged position of the local inset. Once `mbLocalDragged` is set, `onLayout` uses this
     * point instead of the default corner, and nothing shown clears it.
     */
    private Point mPointLocalView = new Point();
    private boolean mbLocalDragged = false;

    private ISvrRecordCallback mSvrRecordCallback = null;
    /**
     * Message 1 pushes the recording layout and then calls `start()` again, so it repeats about
     * once a second until `stop()` removes pending messages.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1) {
                _setLayout();
                start();
                return true;
            }
            return false;
        }
    });
    private SvrRecordModule mSvrRecordModule = new SvrRecordModule();
    /**
     * Snapshot built by `checkRecord`, compared against `mLayoutInfoList`, which holds the last
     * snapshot that differed.
     */
    private List<LayoutInfoItem> mNewLayoutInfoList = new ArrayList<>();
    private List<LayoutInfoItem> mLayoutInfoList = new ArrayList<>();


    public VideoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.GRAY);
        dragHelper = ViewDragHelper.create(this, 1f, new ViewDragHelper.Callback() {
            @Override
            public boolean tryCaptureView(View view, int i) {
                // Only the local view can be grabbed, and only when exactly two children are
                // shown, which is when it may be the small inset.
                final int childCnt = getChildCount();
                if (view == mLocalVideoView && childCnt == 2) {
                    return true;
                }
                return false;
            }


            @Override
            public int clampViewPositionVertical(View child, int top, int dy) {
                // Keeps the dragged view inside the frame; with height 1000 and a 90-pixel child,
                // top is held within 0..910.
                if (top > getHeight() - child.getHeight()) {
                    top = getHeight() - child.getHeight();
                } else if (top < 0) {
                    top = 0;
                }
                return top;
            }

            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                // Horizontal clamp uses the child's measured width, giving the same 0..(width -
                // child) range as the vertical clamp.
                if (left > getWidth() - child.getMeasuredWidth()) {
                    left = getWidth() - child.getMeasuredWidth();
                } else if (left < 0) {
                    left = 0;
                }
                return left;
            }

            @Override
            public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
                super.onViewPositionChanged(changedView, left, top, dx, dy);
                // Stores the drag position so the next layout pass keeps the inset where the user
                // left it, instead of snapping it back to the corner.
                if (mLocalVideoView == changedView) {
                    mPointLocalView.x = left;
                    mPointLocalView.y = top;
                    mbLocalDragged = true;
                }
            }

            @Override
            public void onViewReleased(View releasedChild, float xvel, float yvel) {
                super.onViewReleased(releasedChild, xvel, yvel);
            }

            @Override
            public int getViewHorizontalDragRange(View child) {
                // A positive range lets the drag helper treat horizontal moves as drags; a child
                // as wide as the frame gives 0.
                return getMeasuredWidth() - child.getMeasuredWidth();
            }

            @Override
            public int getViewVerticalDragRange(View child) {
                return getMeasuredHeight() - child.getMeasuredHeight();
            }
        });
    }

    public void switchVideo() {
        // Both `onMeasure` and `onLayout` read this flag, so `requestLayout` re-sizes and
        // re-positions the two views.
        mbLocalFront = !mbLocalFront;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        int width = r - l;
        int height = b - t;

        final int childCnt = getChildCount();

        // For 0 or more than 9 children no case matches, and children keep only the placement done
        // by `super.onLayout`.
        switch (childCnt) {
            case 1:
                // A single child is taken to be the local view. Forcing the flag back to true
                // means a second view later starts as full-size remote with local inset.
                mbLocalFront = true;
                // Centres the view: with width 1080 and measured width 1080, left is (1080-1080)/2
                // = 0 and right is 1080.
                mLocalVideoView.layout((width - mLocalVideoView.getMeasuredWidth()) / 2, (height - mLocalVideoView.getMeasuredHeight()) / 2,
                        (width + mLocalVideoView.getMeasuredWidth()) / 2, (height + mLocalVideoView.getMeasuredHeight()) / 2);
                break;
            case 2:
                // Dimension resources are returned in pixels, truncated here to whole pixels.
                int videoViewSize = (int) getResources().getDimension(R.dimen.dp90);
                int videoViewMargin = (int) getResources().getDimension(R.dimen.dp4);

                if (mbLocalFront) {
                    mlistRemoteVideo.get(0).layout((width - mlistRemoteVideo.get(0).getMeasuredWidth()) / 2, (height - mlistRemoteVideo.get(0).getMeasuredHeight()) / 2,
                            (width + mlistRemoteVideo.get(0).getMeasuredWidth()) / 2, (height + mlistRemoteVideo.get(0).getMeasuredHeight()) / 2);

                    // Square inset of dp90 in the bottom-left corner, inset by dp4 from the left
                    // and bottom edges, or at its last drag position once it has been dragged.
                    if (mbLocalDragged) {
                        mLocalVideoView.layout(mPointLocalView.x, mPointLocalView.y, mPointLocalView.x + videoViewSize, mPointLocalView.y + videoViewSize);
                    } else {
                        mLocalVideoView.layout(0 + videoViewMargin, height - videoViewSize - videoViewMargin, videoViewSize + videoViewMargin, height - videoViewMargin);
                    }
                } else {
                    // Swapped mode: the remote inset always sits at the default corner, since the
                    // drag helper only captures the local view.
                    mLocalVideoView.layout((width - mLocalVideoView.getMeasuredWidth()) / 2, (height - mLocalVideoView.getMeasuredHeight()) / 2,
                            (width + mLocalVideoView.getMeasuredWidth()) / 2, (height + mLocalVideoView.getMeasuredHeight()) / 2);

                    mlistRemoteVideo.get(0).layout(0 + videoViewMargin, height - videoViewSize - videoViewMargin, videoViewSize + videoViewMargin, height - videoViewMargin);
                }
                break;
            // 3 to 9 children share one grid routine; the grid shape is worked out there from the
            // count.
            case 3:
            case 4:
                _layoutSplitScreen(width, height, childCnt);
                break;
            case 5:
            case 6:
                _layoutSplitScreen(width, height, childCnt);
                break;
            case 7:
            case 8:
            case 9:
                _layoutSplitScreen(width, height, childCnt);
                break;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        final int childCnt = getChildCount();

        switch (childCnt) {
            case 1:
                // Single child gets the frame's own measure specs, so it fills the frame.
                mLocalVideoView.measure(widthMeasureSpec, heightMeasureSpec);
                mbLocalFront = true;
                break;
            case 2:
                int videoViewSize = (int) getResources().getDimension(R.dimen.dp90);
                if (mbLocalFront) {
                    mlistRemoteVideo.get(0).measure(widthMeasureSpec, heightMeasureSpec);

                    // `MeasureSpec.EXACTLY` is the high mode bit, so adding a size below 2^30
                    // gives the same spec as `makeMeasureSpec(size, EXACTLY)`.
                    mLocalVideoView.measure(MeasureSpec.EXACTLY + videoViewSize, MeasureSpec.EXACTLY + videoViewSize);

                    // Moving the inset last in child order draws it above the full-size view; it
                    // also changes the order `checkRecord` walks children in.
                    bringChildToFront(mLocalVideoView);
                } else {
                    mLocalVideoView.measure(widthMeasureSpec, heightMeasureSpec);
                    mlistRemoteVideo.get(0).measure(MeasureSpec.EXACTLY + videoViewSize, MeasureSpec.EXACTLY + videoViewSize);

                    bringChildToFront(mlistRemoteVideo.get(0));
                }
                break;
            case 3:
            case 4:
                // Cells of width/2 by height/2 for 3–4 views, width/2 by height/3 for 5–6, and
                // width/3 by height/3 for 7–9. These match the grid shapes `_layoutSplitScreen`
                // computes.
                for (int i = 0; i < childCnt; i++) {
                    View v = getChildAt(i);
                    v.measure(MeasureSpec.EXACTLY + width / 2, MeasureSpec.EXACTLY + height / 2);
                }
                break;
            case 5:
            case 6:
                for (int i = 0; i < childCnt; i++) {
                    View v = getChildAt(i);
                    v.measure(MeasureSpec.EXACTLY + width / 2, MeasureSpec.EXACTLY + height / 3);
                }
                break;
            case 7:
            case 8:
            case 9:
                for (int i = 0; i < childCnt; i++) {
                    View v = getChildAt(i);
                    v.measure(MeasureSpec.EXACTLY + width / 3, MeasureSpec.EXACTLY + height / 3);
                }
                break;
        }
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true keeps this view receiving the rest of the gesture, so the drag helper
        // sees move and up events.
        dragHelper.processTouchEvent(event);

        return true;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    public void addLocalView(LocalVideoView view) {
        mLocalVideoView = view;
    }

    public void addRemoteView(RemoteVideoView view) {
        mlistRemoteVideo.add(view);
    }

    /**
     * Removes only the first view with this uid. Breaking right after the removal stops the
     * for-each loop before it advances over the changed list.
     */
    public void removeRemoteView(int uid) {
        for (RemoteVideoView v : mlistRemoteVideo) {
            if (v.uid == uid) {
                mlistRemoteVideo.remove(v);
                break;
            }
        }
    }

    private void _layoutSplitScreen(int width, int height, int childCnt) {

        if (childCnt <= 0) return;

        // Traces: 3–4 views give 2 per row; 5 gives 3 per row with 2 rows, then the adjustment
        // below makes it 2 columns by 3 rows; 7–9 give 3 by 3.
        int splitNum = 2;   //每行多少个
        if (childCnt > 9) {
            splitNum = 4;
        } else if (childCnt > 4 && childCnt <= 9) {
            splitNum = 3;
        } else if ((childCnt > 2 && childCnt <= 4) || childCnt == 2) {
            splitNum = 2;
        } else {
            splitNum = 1;
        }

        // Row count is the ceiling of count/perRow: 7 views at 3 per row give 2 + 1 = 3 rows.
        int splitSize = childCnt / splitNum;
        splitSize += childCnt % splitNum == 0 ? 0 : 1;  //共多少行

        if (childCnt > 4 && childCnt <= 6) {
            splitNum -= 1;
            splitSize += 1;
        }

        float x = 0;
        float cellWidth = width / (float) splitNum;
        float cellHeight = height / (float) splitSize;
        // Iterates over the local view plus the remote list, not over the children. The local view
        // takes cell 0 at top-left, and each view goes to column i % splitNum, row i / splitNum.
        int cnt = mlistRemoteVideo.size() + 1;
        Log.e("11", "width=====begin");
        for (int i = 0; i < cnt; i++) {
            FrameLayout layout;
            if (i == 0) {
                layout = mLocalVideoView;
            } else {
                layout = mlistRemoteVideo.get(i - 1);
            }
            int r = i % splitNum;
            int c = i / splitNum;
            // Example: width 1080 with 3 columns gives cellWidth 360; i = 4 lands at column 1, row
            // 1, so left is 360.
            x = r * cellWidth;
            // Each edge comes from truncating its own float product, so neighbouring cells share
            // an edge with no gap or overlap.
            int top = (int) (c * cellHeight);
            int right = (int) ((r + 1) * cellWidth);
            int bottom = (int) ((c + 1) * cellHeight);

            layout.layout((int) x, top, right, bottom);
            Log.d("11", "width==(" + x + "," + top + "," + right + "," + bottom + ")");
        }
        Log.e("11", "width=====end");

    }


    private void _measureSplitScreen(int width, int height, int childCnt, int splitNum, int splitSize) {
        // Gives every child the same cell size; a zero column or row count would divide by zero,
        // so it returns early.
        if (splitNum <= 0 || splitSize <= 0) return;
        int cellWidth = width / splitNum;
        int cellHeight = height / splitSize;
        for (int i = 0; i < childCnt; i++) {
            View v = getChildAt(i);
            v.measure(MeasureSpec.EXACTLY + cellWidth, MeasureSpec.EXACTLY + cellHeight);
        }
    }


    /**
     * Returns true only when the new snapshot differs from the stored one, and then replaces the
     * stored one.
     */
    public boolean checkRecord() {
        mNewLayoutInfoList.clear();

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // Before the first measure pass the size is 0, so nothing is reported and the stored
        // snapshot is kept.
        if (width <= 0 || height <= 0) return false;


        final int childCnt = getChildCount();

        final float RECORD_WIDTH = 1280f;   //录像分辨率
        final float RECORD_HEIGHT = 720f;

        float scale;//缩放背景系数
        // Scale fits the view into 1280x720. For a 1080x1920 portrait frame the ratio 0.5625 is
        // below 1.78, so scale = 720/1920 = 0.375, scaled width 405, centred with offset
        // (1280-405)/2 = 437.5.
        if ((float) width / (float) height > RECORD_WIDTH / RECORD_HEIGHT) {  //横屏
            if (width > RECORD_WIDTH) {
                scale = RECORD_WIDTH / (float) width;
            } else {
                scale = RECORD_WIDTH / (float) width;
            }
        } else {  //竖屏
            if (height > RECORD_HEIGHT) {
                scale = RECORD_HEIGHT / (float) height;
            } else {
                scale = RECORD_HEIGHT / (float) height;
            }
        }


        for (int i = 0; i < childCnt; i++) {
            LayoutInfoItem item = new LayoutInfoItem();
            View v = getChildAt(i);

            if (v instanceof LocalVideoView) {
                LocalVideoView localVideoView = (LocalVideoView) v;
                item.deviceId = localVideoView.sourceId;
                item.uid = localVideoView.uid;
                // Coordinates are fractions of the recording frame; in that example a view at x 0
                // maps to 437.5/1280 ≈ 0.342. `getX()` includes any translation.
                item.x = (((RECORD_WIDTH - scale * width) / 2) + localVideoView.getX() * scale) / RECORD_WIDTH;
                item.y = (((RECORD_HEIGHT - scale * height) / 2) + localVideoView.getY() * scale) / RECORD_HEIGHT;
                item.width = (localVideoView.getMeasuredWidth() * scale) / (double) RECORD_WIDTH;
                item.height = ((double) localVideoView.getMeasuredHeight() * scale) / (double) RECORD_HEIGHT;
                // The local view gets z 1 and remote views keep 0. A child of neither type still
                // adds an item with default fields.
                item.z = 1;
            } else if (v instanceof RemoteVideoView) {
                RemoteVideoView remoteVideoView = (RemoteVideoView) v;
                item.deviceId = remoteVideoView.sourceId;
                item.uid = remoteVideoView.uid;
                item.x = (((RECORD_WIDTH - scale * width) / 2) + remoteVideoView.getX() * scale) / RECORD_WIDTH;
                item.y = (((RECORD_HEIGHT - scale * height) / 2) + remoteVideoView.getY() * scale) / RECORD_HEIGHT;
                item.width = ((double) remoteVideoView.getMeasuredWidth() * scale) / (double) RECORD_WIDTH;
                item.height = ((double) remoteVideoView.getMeasuredHeight() * scale) / (double) RECORD_HEIGHT;
            }

            mNewLayoutInfoList.add(item);
        }

        // Sending happens only on change, so an unchanged layout is not re-sent every second.
        if (!equalList()) {
            mLayoutInfoList.clear();
            mLayoutInfoList.addAll(mNewLayoutInfoList);
            return true;
        } else {
            return false;
        }

    }

    private boolean equalList() {
        // Comparison is by position, so the same views in a new child order, such as after
        // `bringChildToFront`, count as a change.
        int cnt = mLayoutInfoList.size();
        if (cnt != mNewLayoutInfoList.size()) return false;

        for (int i = 0; i < cnt; i++) {
            if (!mLayoutInfoList.get(i).equals(mNewLayoutInfoList.get(i))) return false;
        }
        return true;
    }


    public SvrRecordModule getSvrRecordModule() {
        return mSvrRecordModule;
    }


    public void setSvrRecordCallback(ISvrRecordCallback callback) {
        mSvrRecordCallback = callback;
    }


    public void start() {
        // Each call queues one more message 1 after 1000 ms; `stop()` removes all pending ones.
        mHandler.sendEmptyMessageDelayed(1, 1000L);
    }

    public void stop() {
        mHandler.removeMessages(1);
    }

    private void _setLayout() {
        if (!mSvrRecordModule.uidMinimumIsMe()) {   //只有最小uid才去执行更改录像布局操作
            return;
        }



        // The snapshot is updated even when no callback is set, so an unchanged layout is not sent
        // once a callback arrives later.
        if (!checkRecord()) return;

        if (mSvrRecordCallback != null) {


            Gson gson = new Gson();
            LayoutInfo layoutInfo = new LayoutInfo(mLayoutInfoList);
            // Gson writes the `layout` list, with each item's fields under their field names.
            String textLayoutInfo = gson.toJson(layoutInfo);
            mSvrRecordCallback.sendSvrRecordLayout(textLayoutInfo);
        }
    }

    public class LayoutInfoItem {
        /**
         * Nothing shown sets `content`, so it stays 0 in every item.
         */
        int content = 0;
        String deviceId;
        double x = 0;
        double y = 0;
        double width = 0;
        double height = 0;
        int uid = 0;
        int z = 0;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Compares exact classes, and doubles via `Double.compare`, so any tiny change in a
            // fraction counts as a different layout.
            if (o == null || getClass() != o.getClass()) return false;

            LayoutInfoItem that = (LayoutInfoItem) o;

            if (content != that.content) return false;
            if (Double.compare(that.x, x) != 0) return false;
            if (Double.compare(that.y, y) != 0) return false;
            if (Double.compare(that.width, width) != 0) return false;
            if (Double.compare(that.height, height) != 0) return false;
            if (uid != that.uid) return false;
            if (z != that.z) return false;
            return deviceId != null ? deviceId.equals(that.deviceId) : that.deviceId == null;
        }

        @Override
        public int hashCode() {
            int result;
            long temp;
            result = content;
            temp = Double.doubleToLongBits(x);
            result = 31 * result + (int) (temp ^ (temp >>> 32));
            temp = Double.doubleToLongBits(y);
            result = 31 * result + (int) (temp ^ (temp >>> 32));
            temp = Double.doubleToLongBits(width);
            result = 31 * result + (int) (temp ^ (temp >>> 32));
            temp = Double.doubleToLongBits(height);
            result = 31 * result + (int) (temp ^ (temp >>> 32));
            result = 31 * result + uid;
            result = 31 * result + (deviceId != null ? deviceId.hashCode() : 0);
            result = 31 * result + z;
            return result;
        }
    }

    public class LayoutInfo {
        public List<LayoutInfoItem> layout;

        public LayoutInfo(List<LayoutInfoItem> list) {
            // Keeps the given list itself, not a copy, so it reflects later changes to
            // `mLayoutInfoList`.
            this.layout = list;
        }
    }


    public interface ISvrRecordCallback {
        /**
         * Receives the layout serialized as JSON text.
         */
        public void sendSvrRecordLayout(String mode);
    }

}
