package tb.sccengine;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import tb.sccengine.scc.bridge.SccEngineBridge;

/** Test support: the way into a room as a user takes it, and the clock. */
final class Rooms {

    static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private Rooms() {
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A tap after MainActivity's double-click guard (500 ms of wall-clock time) has passed. */
    static void tap(View view) {
        try {
            Thread.sleep(510);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Start screen: type the room id, tap Join; returns the intent that starts the room. */
    static Intent joinFromStart(String roomId) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.et_confid)).setText(roomId);
        tap(main.findViewById(R.id.btn_join));
        return shadowOf(main).getNextStartedActivity();
    }

    /** Grants the permissions, joins through the start screen and waits for the join answer. */
    static ActivityController<RoomActivity> enter(String roomId) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PERMISSIONS);
        ActivityController<RoomActivity> room =
                Robolectric.buildActivity(RoomActivity.class, joinFromStart(roomId)).setup();
        idle(10);
        return room;
    }

    static SccEngineBridge engine() {
        return SccEngineBridge.last();
    }

    /** A remote user joins, starts audio and video (uid's stream "v" + uid). */
    static void remoteUser(int uid, String name) {
        engine().remoteJoin(uid, name);
        engine().remoteAudioStart(uid);
        engine().remoteVideoStart(uid, "v" + uid);
        idle(10);
    }

    static String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView()).getText().toString();
    }
}
