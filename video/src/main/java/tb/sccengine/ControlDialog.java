package tb.sccengine;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

/**
 * Room controls shown from the toolbar: start and stop of the server recording. The buttons call
 * RoomActivity.onBtnSvrRecord through android:onClick.
 */
public class ControlDialog extends Dialog {

    public ControlDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dlg_control);
        setCanceledOnTouchOutside(true);
    }
}
