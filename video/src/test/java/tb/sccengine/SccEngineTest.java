/*
 * Calls the SDK's public API directly (SccEngine, its screen-share kit and its server-record kit),
 * checking return codes, callbacks and teardown in one ordered sequence. The engine is a singleton
 * from shareInstance, so the test creates it, keeps every later call inside try, and destroys it
 * in finally so later code finds an engine that is not created. Callbacks are recorded as strings
 * in events and compared after idling the main looper, so that posted callbacks have run. The
 * second test delivers a callback to a JNI handler after its resources are released and expects it
 * to be dropped, with no exception on the calling thread.
 */
package tb.sccengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.SurfaceViewRenderer;

import tb.sccengine.scc.ISccEngineEvHandler;
import tb.sccengine.scc.ISccScreenShareEvHandler;
import tb.sccengine.scc.ISccSvrRecordEvHandler;
import tb.sccengine.scc.SccEngine;
import tb.sccengine.scc.SccScreenShareKit;
import tb.sccengine.scc.SccSvrRecordKit;
import tb.sccengine.scc.bridge.SccScreenShareBridge;
import tb.sccengine.scc.core.SccEngineEvHandlerJNIImpl;
import tb.sccengine.scc.exception.MainThreadException;

/** The SDK's own calls (SccEngine and its two kits) on the stand-in engine. */
@RunWith(RobolectricTestRunner.class)
public class SccEngineTest {

    /**
     * Filled in order by the callbacks of one test; JUnit builds a new instance for each test, so
     * it starts empty.
     */
    private final List<String> events = new ArrayList<>();

    @Test
    public void sdkCalls() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SccEngine engine = SccEngine.shareInstance();
        // Before create, calls return 6.
        assertEquals(6, engine.joinRoom("1", "me", 0, "", null));         // not created
        assertEquals(0, engine.create(app, null));
        try {
            // A second create returns 8 while the first instance is alive.
            assertEquals(8, engine.create(app, null));
            engine.setEngineHandler(new ISccEngineEvHandler() {
                @Override public void onJoinRoom(long roomId, int uid, int result) { events.add("join " + roomId + " " + result); }
                @Override public void onRoomReady() { events.add("ready"); }
                @Override public void onLeaveRoom(int result) { events.add("leave " + result); }
            });
            // Options are checked by value type: option 0 and option 4 with an int both return 3,
            // option 4 with a byte returns 0, and option 1 with a String returns 5.
            assertEquals(3, engine.setOption(0, 5));
            assertEquals(3, engine.setOption(4, 1));
            assertEquals(0, engine.setOption(4, (byte) 1));
            assertEquals(5, engine.setOption(1, "x"));
            // Interface id 5 gives null; ids 4 and 7 are fetched further down.
            assertNull(engine.getInterface(5));

            engine.setOption(0, "https://127.0.0.1");
            engine.joinRoom("42", "me", 0, "", null);
            Rooms.idle(10);
            // A successful join reports room 42 with result 0 and then ready, in that order.
            assertEquals("[join 42 0, ready]", events.toString());

            FrameLayout box = new FrameLayout(app);
            assertEquals(0, engine.addOrUpdateVideoCanvas(box, 7, 2, "v7"));
            // Adding the same container, uid and stream a second time returns 600.
            assertEquals(600, engine.addOrUpdateVideoCanvas(box, 7, 2, "v7"));
            // Video is drawn by a WebRTC SurfaceViewRenderer placed inside the given container.
            assertTrue(box.getChildAt(0) instanceof SurfaceViewRenderer);
            assertEquals(0, engine.removeVideoCanvas(box));
            // Removing a canvas that is already removed returns 500.
            assertEquals(500, engine.removeVideoCanvas(box));
            assertEquals(0, engine.addOrUpdatePreviewCanvas(box, 2));
            assertEquals(0, engine.removePreviewCanvas(box));
            // Adding and then removing the preview leaves the container empty.
            assertEquals(0, box.getChildCount());

            engine.setLoudspeakerStatus(true);
            // The loudspeaker call is checked through AudioManager's speakerphone flag.
            assertTrue(((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());

            SccScreenShareKit share = (SccScreenShareKit) engine.getInterface(4);
            share.setSccScreenShareHandler(new ISccScreenShareEvHandler() {
                @Override public void onScreenShareStart(int uid, String sourceId, long errCode) { events.add("share " + uid + " " + sourceId); }
                @Override public void onScreenShareStop(int uid) { events.add("share stop " + uid); }
            });
            // The bridge fires a remote share start for uid 9 with source s9, and idling delivers
            // it to the kit's handler.
            SccScreenShareBridge.last().remoteShareStart(9, "s9");
            Rooms.idle(10);
            // Subscribing before a canvas is registered for the uid returns 600; once the canvas
            // exists the same call returns 0 and the bridge records the subscription.
            assertEquals(600, share.subscribeScreenShare(9, true));        // no canvas for 9 yet
            assertEquals(0, share.addOrUpdateCanvas(box, 9, 0, ""));
            assertEquals(0, share.subscribeScreenShare(9, true));
            assertTrue(SccScreenShareBridge.last().isSubscribed(9));
            assertEquals(0, share.removeCanvas(box));
            // As with video canvases, a second removal returns 500.
            assertEquals(500, share.removeCanvas(box));

            SccSvrRecordKit record = (SccSvrRecordKit) engine.getInterface(7);
            record.setSccSvrRecordHandler(new ISccSvrRecordEvHandler() {
                @Override public void onSvrRecordStart() { events.add("rec start"); }
                @Override public void onSvrRecordPause() { events.add("rec pause"); }
                @Override public void onSvrRecordResume() { events.add("rec resume"); }
                @Override public void onSvrRecordStop() { events.add("rec stop"); }
            });
            // Start is called with null and 1, then each later call fires its matching handler in
            // call order.
            assertEquals(0, record.start(null, 1));
            record.pause();
            record.resume();
            record.stop();
            engine.leaveRoom();
            Rooms.idle(10);
            // The first two events, join and ready, are skipped; leaveRoom reports result 0 last.
            assertEquals("[share 9 s9, rec start, rec pause, rec resume, rec stop, leave 0]",
                    events.subList(2, events.size()).toString());

            Throwable[] offMain = new Throwable[1];
            Thread t = new Thread(() -> {
                // An engine call from a thread other than main throws MainThreadException, which
                // is caught here and checked after join.
                try { engine.startAudio(); } catch (Throwable e) { offMain[0] = e; }
            });
            t.start();
            t.join();
            assertTrue(offMain[0] instanceof MainThreadException);
        } finally {
            // Clears the handler first; destroy must return 0 whether or not an assertion above
            // failed.
            engine.setEngineHandler(null);
            assertEquals(0, engine.destroy());
        }
        // After destroy the engine is not created again: calls return 6 and interfaces are null.
        assertEquals(6, engine.startAudio());
        assertNull(engine.getInterface(7));
    }

    @Test
    public void lateEngineCallbackAfterReleaseIsDropped() throws Exception {
        // The wrapper passes engine callbacks on to the given handler; only onUserJoin is
        // overridden.
        SccEngineEvHandlerJNIImpl jni = new SccEngineEvHandlerJNIImpl(new ISccEngineEvHandler() {
            @Override public void onUserJoin(int uid, String name, String userId) { events.add("join " + uid); }
        });
        // Resources are released before any callback arrives.
        jni.destroyRes();
        Throwable[] thrown = new Throwable[1];
        Thread engineThread = new Thread(() -> {
            // The callback runs on a separate thread, as an engine thread would call it, and must
            // neither throw nor reach the handler.
            try { jni.onUserJoin(7, "A", "a"); } catch (Throwable e) { thrown[0] = e; }
        });
        engineThread.start();
        engineThread.join();
        // Idling runs anything the call posted to the main looper, so an empty list also shows
        // that nothing was queued for later.
        Rooms.idle(10);
        assertNull(thrown[0]);
        assertTrue(events.isEmpty());
    }
}
