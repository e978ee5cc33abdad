/*
 * Holds one video view: its container, its renderer, its native render handle (0 once released),
 * and the uid and stream it shows.
 */
package tb.sccengine.scc;

import android.view.ViewGroup;

import org.webrtc.SurfaceViewRenderer;

final class VideoCanvas {
	// parent engine
	final SccEngine engine;
	
	// member attribute
	ViewGroup container;
	SurfaceViewRenderer renderer;
	int uid;
	String streamId;
	long renderHandle;
	
	VideoCanvas(SccEngine tbsccEngine) {
        engine = tbsccEngine;
    }
}
