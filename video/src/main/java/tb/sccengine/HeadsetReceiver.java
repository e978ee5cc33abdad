/*
 * Listens for wired-plug and Bluetooth-headset connection broadcasts once registerReceiver has
 * run, and turns each one into a loudspeaker on or off call on the engine. The wired state is kept
 * in this instance, while the Bluetooth state is static so isBluetoothConnnected can answer for
 * any caller. Each branch checks the other state before it chooses the route.
 */
package tb.sccengine;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tb.sccengine.scc.SccEngine;

/**
 * Sends audio to the earpiece route while a wired or Bluetooth headset is on and back to the
 * loudspeaker when it is taken off. SensorBroadcaster reads the Bluetooth state to leave the
 * route alone meanwhile.
 */
public class HeadsetReceiver extends BroadcastReceiver {

    /**
     * Static, so it can be read without the receiver instance; only a CONNECTED or DISCONNECTED
     * broadcast changes it.
     */
    private static boolean sbBluetoothConnected = false;

    private Context mContext;
    private SccEngine mSccEngine;
    /**
     * Lets unregisterReceiver run before registerReceiver, or twice, without calling
     * Context.unregisterReceiver for a receiver that is not registered.
     */
    private boolean mbRegistered = false;
    /**
     * Remembered so that a Bluetooth disconnect returns to the earpiece, not the loudspeaker,
     * while a wired headset is still in.
     */
    private boolean mbWiredPlugged = false;
    private Logger LOG = LoggerFactory.getLogger(HeadsetReceiver.class);

    public HeadsetReceiver(Context context, SccEngine sccEngine) {
        mContext = context;
        mSccEngine = sccEngine;
    }

    public static boolean isBluetoothConnnected() {
        return sbBluetoothConnected;
    }

    public void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        mContext.registerReceiver(this, filter);
        mbRegistered = true;
    }

    public void unregisterReceiver() {
        if (mbRegistered) {
            mContext.unregisterReceiver(this);
            mbRegistered = false;
        }
    }

    public void destroy() {
        mContext = null;
        mSccEngine = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
            // A missing state extra reads as 0, so it counts as unplugged.
            boolean plugged = intent.getIntExtra("state", 0) == 1;
            LOG.debug("headset plugged " + plugged);
            mbWiredPlugged = plugged;
            // A wired headset pulled out while Bluetooth is on keeps the Bluetooth route.
            if (plugged || !sbBluetoothConnected) {
                _setLoudspeaker(!plugged);
            }
        } else if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
            // Defaulting to DISCONNECTED makes an intent without the extra a disconnect;
            // CONNECTING and DISCONNECTING match neither branch and change nothing.
            int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
            if (state == BluetoothProfile.STATE_CONNECTED) {
                sbBluetoothConnected = true;
                _setLoudspeaker(false);
            } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                sbBluetoothConnected = false;
                _setLoudspeaker(!mbWiredPlugged);
            }
            LOG.debug("bluetooth headset connected " + sbBluetoothConnected);
        }
    }

    /**
     * Skipped once destroy has dropped the engine.
     */
    private void _setLoudspeaker(boolean on) {
        if (mSccEngine != null) {
            mSccEngine.setLoudspeakerStatus(on);
        }
    }
}
