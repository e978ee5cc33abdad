/*
 * Builds a remote participant's video tile: a gray layout with one name label across its top,
 * reached through getTVDisplayName, plus public sourceId and uid fields that callers use to tag
 * the tile.
 */
package tb.sccengine.video;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import tb.sccengine.R;

public class RemoteVideoView extends FrameLayout
{
    private TextView mtvDisplayName;

    public String sourceId;
    public int uid = 0;

    public RemoteVideoView(@NonNull Context context)
    {
        super(context);

        setBackgroundColor(Color.GRAY);

        mtvDisplayName = new TextView(context);
        // Sample text shown until a caller sets the real name.
        mtvDisplayName.setText("demo12345678");
        // Uses the same id as the local tile's name label.
        mtvDisplayName.setId(R.id.tv_local_name_open);
        mtvDisplayName.setGravity(Gravity.CENTER);
        float fs = context.getResources().getDimension(R.dimen.fontsize10);
        // getDimension returns pixels, so the size is applied in pixels, as on the local tile.
        mtvDisplayName.setTextSize(TypedValue.COMPLEX_UNIT_PX, fs);
        // Passes touches on the label to this tile's FrameLayout touch handling, so touching the
        // name acts on the tile.
        mtvDisplayName.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                return RemoteVideoView.super.onTouchEvent(event);
            }
        });


        // No gravity is set, so the label sits at the top, unlike the local tile's bottom label.
        FrameLayout.LayoutParams l=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        addView(mtvDisplayName,l);

    }

    public TextView getTVDisplayName()
    {
        return mtvDisplayName;
    }
}
