/*
 * Popup offering three video resolutions (sd, hd, hhd) at indices 0, 1 and 2. onViewCreate
 * collects the three text views in that order and marks the current index as selected. Clicks and
 * selectItem change the index and move the selected state. A click is reported to the listener
 * with the new index, and the popup then dismisses itself. onShow places the popup centered under
 * its anchor.
 */
package tb.sccengine;

import android.content.Context;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class VideoResPopwnd extends BasePopupWindows implements PopupWindow.OnDismissListener, View.OnClickListener {

    public final static int HORIZONTAL = 0;
    public final static int VERTICAL = 1;
    private OnActionItemListener mlistenerItem ;

    public interface OnActionItemListener {
        public void onItemClick(VideoResPopwnd mediaPopwindow, View view, int nSelectPos);
    }

    //list中的子Item 显示分辨率的文字
    private TextView mtvSd, mtvHd, mtvHHd;
    private List<TextView> mTextViewList= new ArrayList<TextView>();
    /**
     * Index into mTextViewList of the selected resolution; it starts at 0 (sd).
     */
    public int mnSelectID = 0;

    public VideoResPopwnd(Context context) {
        this(context,VERTICAL);
    }

    public VideoResPopwnd(Context context, int orientation) {
        super(context);
        setContentView(R.layout.popwnd_video_res);
   }

    /**
     * 选中分辨率的id
     * @param nIndex 分辨率序号
     */
    public void selectItem(int nIndex) {
        // Out-of-range indexes are ignored; before onViewCreate the list is empty, so every call
        // is ignored.
        if (nIndex >= mTextViewList.size() || nIndex < 0) {
            return;
        }

        //选中的id
        int nLastSelectID = mnSelectID;
        mnSelectID = nIndex;
        mTextViewList.get(nLastSelectID).setSelected(false);
        mTextViewList.get(mnSelectID).setSelected(true);
    }

    @Override
    public void onShow(View anchor) {
        //设置显示位置
        mwndPop.showAsDropDown(anchor,- (getPopWidth() - anchor.getWidth())/2, anchor.getHeight()/2+(int)mcontext.getResources().getDimension(R.dimen.dp4));
    }

    @Override
    public void onViewCreate(View containView) {
        mtvSd = (TextView) containView.findViewById(R.id.tv_video_res_sd);
        mtvHd = (TextView) containView.findViewById(R.id.tv_video_res_hd);
        mtvHHd = (TextView) containView.findViewById(R.id.tv_video_res_hhd);

        mtvSd.setOnClickListener(this);
        mtvHd.setOnClickListener(this);
        mtvHHd.setOnClickListener(this);

        mTextViewList.add(mtvSd);
        mTextViewList.add(mtvHd);
        mTextViewList.add(mtvHHd);

        //设置默认选中状态
        mTextViewList.get(mnSelectID).setSelected(true);
    }

    @Override
    public void onDismiss() {

    }

    @Override
    public void onClick(View view) {
        for (int i = 0 ; i < mTextViewList.size() ; i++ ) {
            // The clicked view's id picks its index; the loop assumes the three views have
            // distinct ids.
            if (view.getId() == mTextViewList.get(i).getId()) {
                selectItem(i);
                break;
            }
        }

        // Without a listener the selection still changes, but nothing is reported and the popup
        // stays open.
        if(mlistenerItem != null) {
            mlistenerItem.onItemClick(this,view, mnSelectID);
            dismiss();
        }

    }

    public void setOnActionItemClickListener(OnActionItemListener listenerItem) {
        mlistenerItem = listenerItem;
    }
}
