/*
 * Drives RoomActivity under Robolectric with fake proximity readings and headset broadcasts, and
 * checks AudioManager's speakerphone flag after each one. Each test stores its activity controller
 * in room so close can take it through pause, stop and destroy. The expected routes follow
 * HeadsetReceiver: a wired plug or a Bluetooth connect selects the earpiece, and a Bluetooth
 * disconnect returns to the loudspeaker only when no wired headset is in.
 */
package tb.sccengine;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSensor;

/** Proximity and headsets switch between earpiece and loudspeaker. */
@RunWith(RobolectricTestRunner.class)
public class AudioRouteTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    private ActivityController<RoomActivity> room;

    /**
     * Every test must assign room before it ends, since this runs after each one.
     */
    @After
    public void close() {
        room.pause().stop().destroy();
    }

    /**
     * values[0] carries the distance; with the range of 8 set in proximitySensor, 0 is the near
     * reading and 8 the far one.
     */
    private void proximity(Sensor sensor, float distance) {
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[]{distance}).build());
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        Rooms.idle(10);
    }

    /**
     * Registers a proximity sensor with the shadow SensorManager; the tests that use it call this
     * before the room is created.
     */
    private Sensor proximitySensor() {
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(sensor).setMaximumRange(8);
        shadowOf(sensors).addSensor(sensor);
        return sensor;
    }

    @Test
    public void proximityAndHeadsetsChooseTheRoute() {
        Sensor sensor = proximitySensor();
        room = Rooms.enter("71");

        proximity(sensor, 0);                                  // at the ear
        assertFalse(audio.isSpeakerphoneOn());
        proximity(sensor, 8);                                  // away
        assertTrue(audio.isSpeakerphoneOn());

        broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertFalse(audio.isSpeakerphoneOn());
        // HeadsetReceiver only calls setLoudspeakerStatus, so the AudioManager wired flag is set
        // here by hand; the next assertion needs a far reading to leave the earpiece in place
        // while that flag is on.
        audio.setWiredHeadsetOn(true);
        proximity(sensor, 8);                                  // left alone with a headset on
        assertFalse(audio.isSpeakerphoneOn());
        audio.setWiredHeadsetOn(false);
        // The flag is cleared before the unplug; with Bluetooth off, state 0 turns the loudspeaker
        // on.
        broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertTrue(audio.isSpeakerphoneOn());

        // Connect sets the static Bluetooth flag and picks the earpiece; the far reading after it
        // must not bring the loudspeaker back.
        broadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
        assertTrue(HeadsetReceiver.isBluetoothConnnected());
        assertFalse(audio.isSpeakerphoneOn());
        proximity(sensor, 8);
        assertFalse(audio.isSpeakerphoneOn());
        // No wired headset is in at this point, so the disconnect calls for the loudspeaker.
        broadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED));
        assertFalse(HeadsetReceiver.isBluetoothConnnected());
        assertTrue(audio.isSpeakerphoneOn());
    }

    @Test
    public void bluetoothOffWithAWiredHeadsetInKeepsTheEarpiece() {
        room = Rooms.enter("73");
        broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        // Trace: the plug stores wired as true and connect keeps the earpiece; the disconnect then
        // sets the loudspeaker to !true, which is false, so the earpiece stays until the final
        // unplug turns the loudspeaker on.
        broadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
        broadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED));
        assertFalse(audio.isSpeakerphoneOn());
        broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertTrue(audio.isSpeakerphoneOn());
    }

    @Test
    public void firstEntryAsksThePermissionsThenChoosesTheRoute() {
        Sensor sensor = proximitySensor();
        ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        // With every permission denied, the loop below expects one request for each entry in
        // Rooms.PERMISSIONS.
        shadowApp.denyPermissions(Rooms.PERMISSIONS);                // a new install
        // The activity stays paused while the requests are answered and is resumed only after all
        // of them are granted.
        room = Robolectric.buildActivity(RoomActivity.class, Rooms.joinFromStart("72")).setup().pause();
        for (int i = 0; i < Rooms.PERMISSIONS.length; i++) {        // the dialog asks one at a time
            ShadowActivity.PermissionsRequest asked = shadowOf(room.get()).getLastRequestedPermission();
            shadowApp.grantPermissions(asked.requestedPermissions);
            // Each answer grants the permission in the shadow application and reports it to the
            // activity, one result per request.
            room.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
        }
        room.resume();
        Rooms.idle(10);

        proximity(sensor, 0);
        assertFalse(audio.isSpeakerphoneOn());
        proximity(sensor, 8);
        assertTrue(audio.isSpeakerphoneOn());
        broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertFalse(audio.isSpeakerphoneOn());
        broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertTrue(audio.isSpeakerphoneOn());
    }
}
