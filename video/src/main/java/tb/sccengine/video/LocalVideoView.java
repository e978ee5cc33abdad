/*
 * Builds the local participant's video tile: a black layout with a name label at the bottom and a
 * hidden audio icon at the top right. A separately inflated placeholder holds its own audio icon,
 * name and audio status text. showDefaultView swaps the placeholder in or out and hides the bottom
 * name while the placeholder is shown. Getters hand out the child views so callers can set text
 * and icons, and the public sourceId and uid fields let callers tag the tile.
 */
package tb.sccengine.video;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import tb.sccengine.R;

public class LocalVideoView extends FrameLayout
{
    private ImageView mImageViewAudioOpen;
    private ImageView mImageViewAudioClose;

    private TextView mtvOpenDisplayName;
    private TextView mtvCloseDisplayName;

    private TextView mtvAudioStatus;

    private View mVideoDefaultView;
    private boolean mbShowDefaultView = false;

    public String sourceId;
    public int uid = 0;

    public LocalVideoView(@NonNull Context context)
    {
        super(context);

        setBackgroundColor(Color.parseColor("#FF000000"));

        mtvOpenDisplayName = new TextView(context);
        // Sample text shown until a caller sets the real name.
        mtvOpenDisplayName.setText("demo12345678");
        mtvOpenDisplayName.setId(R.id.tv_local_name_open);
        mtvOpenDisplayName.setGravity(Gravity.CENTER);
        mtvOpenDisplayName.setEllipsize(TextUtils.TruncateAt.END);
        float fs = context.getResources().getDimension(R.dimen.fontsize10);
        // getDimension returns pixels, so the size is applied in pixels.
        mtvOpenDisplayName.setTextSize(TypedValue.COMPLEX_UNIT_PX, fs);
        mtvOpenDisplayName.setMaxLines(1);
        // Passes touches on the label to this tile's FrameLayout touch handling, so touching the
        // name acts on the tile; the returned value decides whether the event is consumed.
        mtvOpenDisplayName.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                return LocalVideoView.super.onTouchEvent(event);
            }
        });

        FrameLayout.LayoutParams  l = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        l.gravity = Gravity.BOTTOM;
        addView(mtvOpenDisplayName,l);

        mImageViewAudioOpen = new ImageView(context);
        // Hidden at first; callers reveal it through getImageViewAudio.
        mImageViewAudioOpen.setVisibility(View.GONE);
        mImageViewAudioOpen.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mImageViewAudioOpen.setImageResource(R.mipmap.ic_toolbar_audio_disable);
        // getDimension returns pixels and the cast truncates; for example, 14dp at density 1.5
        // gives 21.
        int Widouthei = (int)context.getResources().getDimension(R.dimen.dp14);
        FrameLayout.LayoutParams p=new FrameLayout.LayoutParams(Widouthei,Widouthei);
        p.gravity = Gravity.TOP|Gravity.RIGHT;
        int XYOffset = (int)context.getResources().getDimension(R.dimen.dp4);
        p.setMargins(XYOffset,XYOffset,XYOffset,XYOffset);
        addView(mImageViewAudioOpen,p);

        // Inflated once here but attached only by showDefaultView(true).
        _loadVideoDefaultView(context,this);
    }

    public TextView getTVOpenDisplayName()
    {
        return mtvOpenDisplayName;
    }
    public ImageView getImageViewAudio()
    {
        return mImageViewAudioOpen;
    }

    /**
     * Refers to the placeholder's icon, which exists even while the placeholder is detached.
     */
    public ImageView getImageViewAudioDefault()
    {
        return mImageViewAudioClose;
    }

    public TextView getTvAudioStatus()
    {
        return mtvAudioStatus;
    }

    public TextView getTvCloseDisplayName()
    {
        return mtvCloseDisplayName;
    }

    public void showDefaultView(boolean bShow)
    {
        // Repeating the current value returns early, so the placeholder is never added twice; a
        // view can have only one parent.
        if(mbShowDefaultView == bShow)
        {
            return;
        }

        mbShowDefaultView = bShow;

        if(mbShowDefaultView)
        {
            getTVOpenDisplayName().setVisibility(View.GONE);
            // Added last, so it fills the tile and draws above the label and icon.
            addView(mVideoDefaultView,new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
        }
        else
        {
            getTVOpenDisplayName().setVisibility(View.VISIBLE);
            removeView(mVideoDefaultView);
        }
    }

    private void _loadVideoDefaultView(Context context,ViewGroup parent)
    {
        // With attachToRoot false, the parent only supplies layout parameters; showDefaultView
        // attaches the view later.
        mVideoDefaultView =  LayoutInflater.from(context).inflate(R.layout.layout_video_defaultview,parent,false);

        mImageViewAudioClose = mVideoDefaultView.findViewById(R.id.iv_audio_status);
        mtvCloseDisplayName = mVideoDefaultView.findViewById(R.id.tv_local_name_close);
        mtvAudioStatus = mVideoDefaultView.findViewById(R.id.tv_audio_status);

        float fs = context.getResources().getDimension(R.dimen.fontsize10);
        // Matches the pixel text size of the bottom label.
        mtvCloseDisplayName.setTextSize(TypedValue.COMPLEX_UNIT_PX, fs);
    }
}
