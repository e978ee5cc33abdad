package tb.sccengine;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * A focusable popup built from one layout. Subclasses find their views in onViewCreate and place
 * the popup in onShow.
 */
public abstract class BasePopupWindows {

    protected PopupWindow mwndPop;
    protected Context mcontext;
    private View mContentView;

    public BasePopupWindows(Context context) {
        mcontext = context;
        mwndPop = new PopupWindow(context);
        mwndPop.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        mwndPop.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        mwndPop.setFocusable(true);
        mwndPop.setBackgroundDrawable(new ColorDrawable(0));
        if (this instanceof PopupWindow.OnDismissListener) {
            mwndPop.setOnDismissListener((PopupWindow.OnDismissListener) this);
        }
    }

    public void setContentView(int layoutId) {
        mContentView = LayoutInflater.from(mcontext).inflate(layoutId, null);
        mwndPop.setContentView(mContentView);
        onViewCreate(mContentView);
    }

    public abstract void onViewCreate(View containView);

    public abstract void onShow(View anchor);

    /**
     * Width of the content as it measures unconstrained.
     */
    public int getPopWidth() {
        mContentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return mContentView.getMeasuredWidth();
    }

    public void dismiss() {
        if (mwndPop.isShowing()) {
            mwndPop.dismiss();
        }
    }

    /**
     * Shows the popup at the anchor, or closes it when it is already showing.
     *
     * @param bOutsideDismiss a touch outside the popup closes it
     */
    public void showWnd(View anchor, boolean bOutsideDismiss) {
        if (mwndPop.isShowing()) {
            mwndPop.dismiss();
            return;
        }
        mwndPop.setOutsideTouchable(bOutsideDismiss);
        onShow(anchor);
    }
}
