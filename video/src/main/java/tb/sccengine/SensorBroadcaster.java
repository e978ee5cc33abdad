/*
 * Switches call audio between earpiece and loudspeaker using the proximity sensor, a little like a
 * phone call. registerSensor looks up the sensor and attaches the listener, and each reading then
 * calls setLoudspeakerStatus on the SccEngine. While a wired headset is on, or HeadsetReceiver
 * reports Bluetooth connected, readings are ignored and output is left alone. destroy clears the
 * engine, so later readings return early. unregisterSensor detaches the listener.
 */
package tb.sccengine;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tb.sccengine.scc.SccEngine;

public class SensorBroadcaster {
    private Context mContext;
    private SensorManager msensorManager; // 注册传感器管理者
    /**
     * Set only in registerSensor; the listener reads its maximum range, so events are expected
     * only after registration.
     */
    private Sensor mProximiny; // 距离传感器操作类
    private AudioManager mAudioManager;
    private Logger LOG = null;
    private SccEngine mSccEngine = null;

    public SensorBroadcaster(Context context, SccEngine sccEngine) {
        LOG = LoggerFactory.getLogger(SensorBroadcaster.class);
        mContext = context;
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        mSccEngine = sccEngine;
    }

    public void destroy() {
        msensorManager = null;
        mSccEngine = null;
        mAudioManager = null;
    }

    /**
     * Uses the context passed here for the sensor service, not the one stored in the constructor.
     */
    public void registerSensor(Context context) {
        msensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (null != msensorManager
                && null != mSensorListener) {
            mProximiny = msensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            msensorManager.registerListener(mSensorListener, mProximiny, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void unregisterSensor() {
        if (null != msensorManager
                && null != mSensorListener) {
            msensorManager.unregisterListener(mSensorListener);
        }
    }

    private SensorEventListener mSensorListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            // After destroy the engine is null and every reading is ignored.
            if (mSccEngine == null) {
                return;
            }
            // 通过事件对象，获取每次距离值
            float f_v = event.values[0];
            float f_maxProximiny = mProximiny.getMaximumRange();
            // The sensor's maximum range is capped at 5.0 before comparing. With a maximum of 8
            // and a reading of 5, the cap makes the limit 5, and 5 < 5 is false, so it counts as
            // far.
            if (f_maxProximiny > 5.0) {
                LOG.debug("f_maxProximiny > 5.0" + f_maxProximiny);
                f_maxProximiny = 5.0f;
            }

            // A reading below the capped limit means something is near the phone, such as a face
            // during a call, so audio goes to the earpiece; otherwise to the loudspeaker.
            if (f_v < f_maxProximiny)
            {
                // 靠近手机
                if (mAudioManager.isWiredHeadsetOn()) {
                    LOG.error("onSensorChanged isWiredHeadsetOn");
                    return;
                }

                if (HeadsetReceiver.isBluetoothConnnected()) {
                    LOG.error("onSensorChanged isBluetoothConnnected");
                    return;
                }

                //听筒播放
                mSccEngine.setLoudspeakerStatus(false);
            } else {
                // 远离手机
                if (mAudioManager.isWiredHeadsetOn()) {
                    LOG.error("onSensorChanged isWiredHeadsetOn");
                    return;
                }

                if (HeadsetReceiver.isBluetoothConnnected()) {
                    LOG.error("onSensorChanged isBluetoothConnnected");
                    return;
                }

                // 扬声器播放
                mSccEngine.setLoudspeakerStatus(true);
            }
        }


        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };
}
