/*
 * Records microphone audio as 16-bit mono 8 kHz PCM into a timestamped .wav file. startRecord
 * writes a zero-length 44-byte header and starts a background thread that appends samples and
 * posts volume and elapsed time to the main thread, at least 100 ms apart. stopRecord and
 * cancelRecord both end the session through finishRecording, which stops the recorder and joins
 * the thread before the file is touched. stopRecord then either deletes a clip shorter than one
 * second or patches the header lengths and passes the path to the listener. Audio focus is held
 * while a recording runs, and the static player, label and AudioManager are shared by every
 * instance.
 */
package net.syvovia.medical.wz.common.util;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

import net.syvovia.medical.wz.common.ContextUtil;
import net.syvovia.medical.wz.common.FileUtil;

/**
 * 录音与语音播放
 * <p>
 * Records 16-bit mono PCM with AudioRecord into a .wav file under {@link FileUtil#saveVoicePath}
 * and reports the path through {@link OnAudioStatusUpdateListener#onStop(String)}. Voice
 * messages are played by the screens through the shared static {@link #player}; {@link
 * #modeReceiver} is the "听筒模式" label they show while the receiver is used.
 */
public class AudioRecoderUtils {

    private static final String TAG = "AudioRecoderUtils";

    /** 语音消息共用的播放器，同一时间只播放一条 */
    public static MediaPlayer player;
    /** 听筒播放提示 */
    public static TextView modeReceiver;
    /**
     * This field is shared by all instances. setmAudioManager sets it, or getAudioManager fills it
     * lazily from the application context.
     */
    public static AudioManager mAudioManager;

    /** 少于这个时长（毫秒）的录音不发送 */
    public static final long MIN_RECORD_TIME = 1000;

    /**
     * 8000 samples/s × 1 channel × 2 bytes gives 16000 bytes of PCM per second, which is the byte
     * rate written into the header.
     */
    private static final int SAMPLE_RATE = 8000;
    private static final int CHANNEL = AudioFormat.CHANNEL_IN_MONO;
    private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    /** 音量回调间隔 */
    private static final int UPDATE_INTERVAL = 100;

    /**
     * The same listener object is passed to both request and abandon, which is how
     * abandonAudioFocus releases the focus that requestAudioFocus took. Focus changes are only
     * logged.
     */
    private static final AudioManager.OnAudioFocusChangeListener focusChangeListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    Log.v(TAG, "audio focus " + focusChange);
                }
            };

    /**
     * The handler is bound to the main looper, so the listener's onUpdate runs on the UI thread
     * even though samples are read on recordThread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnAudioStatusUpdateListener audioStatusUpdateListener;
    private AudioRecord audioRecord;
    private Thread recordThread;
    /**
     * The flag is volatile because finishRecording clears it on the calling thread while the loop
     * in writeAudio reads it on recordThread.
     */
    private volatile boolean isRecording;
    private String filePath;
    private long startTime;

    public AudioRecoderUtils(TextView modeReceiver) {
        AudioRecoderUtils.modeReceiver = modeReceiver;
    }

    public void setmAudioManager(AudioManager audioManager) {
        mAudioManager = audioManager;
    }

    public void setOnAudioStatusUpdateListener(OnAudioStatusUpdateListener audioStatusUpdateListener) {
        this.audioStatusUpdateListener = audioStatusUpdateListener;
    }

    /**
     * 开始录音；已经在录音时不做任何事
     */
    public void startRecord() {
        // A second call while a recording runs leaves the running session untouched.
        if (isRecording)
            return;
        File dir = new File(FileUtil.saveVoicePath);
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e(TAG, "cannot create " + dir.getPath());
            return;
        }
        // getMinBufferSize returns a negative error code for unsupported parameters. The fallback
        // of SAMPLE_RATE * 2 = 16000 bytes holds one second of 16-bit mono audio.
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING);
        if (bufferSize <= 0)
            bufferSize = SAMPLE_RATE * 2;
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL, ENCODING, bufferSize);
            // A recorder can be constructed and still fail to initialise, for example when the
            // microphone is unavailable. It is released here so its native resource is freed.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                Log.e(TAG, "AudioRecord not initialized");
                audioRecord.release();
                audioRecord = null;
                return;
            }
            filePath = FileUtil.saveVoicePath + System.currentTimeMillis() + ".wav";
            // The header must be written before any PCM so that the samples start at byte 44,
            // which fillWavHeader relies on when it computes the data length.
            final FileOutputStream out = new FileOutputStream(filePath);
            // 先写入占位的文件头，结束时填入长度
            out.write(wavHeader(0));
            requestAudioFocus();
            audioRecord.startRecording();
            // isRecording is set only after startRecording succeeds, so a failure above leaves the
            // instance idle and a later startRecord can try again.
            isRecording = true;
            startTime = System.currentTimeMillis();
            // These locals are copied into finals for the Runnable. The thread keeps its own
            // reference to the recorder even after finishRecording nulls audioRecord.
            final AudioRecord record = audioRecord;
            final int size = bufferSize;
            recordThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    writeAudio(record, out, size);
                }
            });
            recordThread.start();
        } catch (IOException | IllegalStateException | IllegalArgumentException | SecurityException e) {
            e.printStackTrace();
            isRecording = false;
            if (audioRecord != null) {
                audioRecord.release();
                audioRecord = null;
            }
        }
    }

    /** 录音线程：写入 PCM 数据并定时回调音量与时长 */
    private void writeAudio(AudioRecord record, FileOutputStream out, int bufferSize) {
        byte[] buffer = new byte[bufferSize];
        long lastUpdate = 0;
        try {
            while (isRecording) {
                // read blocks until data arrives. A negative error code ends the loop, and 0
                // simply loops again.
                int read = record.read(buffer, 0, buffer.length);
                if (read > 0) {
                    out.write(buffer, 0, read);
                    final long now = System.currentTimeMillis();
                    // This throttles UI callbacks. Because lastUpdate starts at 0, the first chunk
                    // always reports, and after that at most one post is made per 100 ms.
                    if (now - lastUpdate >= UPDATE_INTERVAL) {
                        lastUpdate = now;
                        // The level is computed now because the next read overwrites buffer before
                        // the posted Runnable runs.
                        final double db = decibel(buffer, read);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (audioStatusUpdateListener != null) {
                                    // now - startTime is the elapsed time when the chunk was read,
                                    // for example 2350 ms after startRecording.
                                    audioStatusUpdateListener.onUpdate(db, now - startTime);
                                }
                            }
                        });
                    }
                } else if (read < 0) {
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // The stream is closed in finally, so the file is complete by the time
                // finishRecording's join returns and fillWavHeader sees its final length.
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 结束录音。时长不少于 {@link #MIN_RECORD_TIME} 时回调 onStop(文件路径)，否则删除文件。
     *
     * @return 录音时长（毫秒），没有在录音时为 0
     */
    public long stopRecord() {
        if (!finishRecording())
            return 0;
        // The elapsed time is measured after the recording thread has been joined. For example,
        // 800 ms is under MIN_RECORD_TIME, so the file is deleted and 800 is still returned to the
        // caller.
        long time = System.currentTimeMillis() - startTime;
        if (time < MIN_RECORD_TIME) {
            deleteFile();
            return time;
        }
        // The header is patched before onStop, so the listener receives a file whose lengths match
        // its data.
        fillWavHeader(filePath);
        if (audioStatusUpdateListener != null) {
            audioStatusUpdateListener.onStop(filePath);
        }
        return time;
    }

    /**
     * 取消录音并删除文件
     */
    public void cancelRecord() {
        if (finishRecording()) {
            deleteFile();
        }
    }

    /** 停止录音线程并释放 AudioRecord；没有在录音时返回 false */
    private boolean finishRecording() {
        if (!isRecording || audioRecord == null)
            return false;
        // The flag is cleared before stop so that the writer's loop exits on its next check.
        isRecording = false;
        try {
            audioRecord.stop();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        if (recordThread != null) {
            try {
                // join waits for writeAudio to write its last chunk and close the file. Without
                // it, releasing the recorder and patching or deleting the file could overlap with
                // those writes.
                recordThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            recordThread = null;
        }
        audioRecord.release();
        audioRecord = null;
        abandonAudioFocus();
        return true;
    }

    private void deleteFile() {
        if (filePath != null) {
            File file = new File(filePath);
            if (file.exists() && !file.delete()) {
                Log.e(TAG, "cannot delete " + filePath);
            }
        }
    }

    /** 把实际的数据长度写入 wav 文件头 */
    private static void fillWavHeader(String path) {
        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(path, "rw");
            // Everything after the 44-byte header is PCM. For example, a 3-second clip is 44 +
            // 48000 bytes, which gives a dataLength of 48000.
            long dataLength = file.length() - 44;
            file.seek(0);
            file.write(wavHeader(dataLength));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** 44 字节的 PCM wav 文件头 */
    private static byte[] wavHeader(long dataLength) {
        // Builds the standard RIFF/WAVE header. The RIFF size is dataLength + 36, which is the
        // 44-byte header minus the 8-byte RIFF id and size fields. It continues with fmt chunk
        // size 16, format 1 (PCM), 1 channel, 8000 Hz, byte rate 16000, block align 2, 16 bits per
        // sample, and finally the data chunk size.
        int channels = 1;
        int bitsPerSample = 16;
        long byteRate = SAMPLE_RATE * channels * bitsPerSample / 8;
        long totalLength = dataLength + 36;
        byte[] header = new byte[44];
        header[0] = 'R';
        header[1] = 'I';
        header[2] = 'F';
        header[3] = 'F';
        writeInt(header, 4, totalLength);
        header[8] = 'W';
        header[9] = 'A';
        header[10] = 'V';
        header[11] = 'E';
        header[12] = 'f';
        header[13] = 'm';
        header[14] = 't';
        header[15] = ' ';
        writeInt(header, 16, 16);
        header[20] = 1;
        header[21] = 0;
        header[22] = (byte) channels;
        header[23] = 0;
        writeInt(header, 24, SAMPLE_RATE);
        writeInt(header, 28, byteRate);
        header[32] = (byte) (channels * bitsPerSample / 8);
        header[33] = 0;
        header[34] = (byte) bitsPerSample;
        header[35] = 0;
        header[36] = 'd';
        header[37] = 'a';
        header[38] = 't';
        header[39] = 'a';
        writeInt(header, 40, dataLength);
        return header;
    }

    /**
     * Writes value as four little-endian bytes, as RIFF requires; for example, 16000 (0x3E80)
     * becomes 80 3E 00 00.
     */
    private static void writeInt(byte[] b, int offset, long value) {
        b[offset] = (byte) (value & 0xff);
        b[offset + 1] = (byte) ((value >> 8) & 0xff);
        b[offset + 2] = (byte) ((value >> 16) & 0xff);
        b[offset + 3] = (byte) ((value >> 24) & 0xff);
    }

    /** 一段 16 位 PCM 数据的音量（分贝） */
    private static double decibel(byte[] buffer, int length) {
        long sum = 0;
        int samples = length / 2;
        for (int i = 0; i + 1 < length; i += 2) {
            // Each sample is rebuilt low byte first. Masking the low byte stops sign extension,
            // while the shifted high byte carries the sign.
            short sample = (short) ((buffer[i] & 0xff) | (buffer[i + 1] << 8));
            // A squared sample is at most 32768² = 2^30, which fits in an int. The long sum avoids
            // overflow across a whole chunk.
            sum += sample * sample;
        }
        // Silence returns 0 instead of log10(0), which would be negative infinity.
        if (samples == 0 || sum == 0)
            return 0;
        double rms = Math.sqrt(sum / (double) samples);
        // The level is in dB relative to a sample value of 1. An RMS of 1000 gives 60 dB, and full
        // scale gives about 90 dB.
        return 20 * Math.log10(rms);
    }

    /**
     * 获取音频焦点，让其它应用暂停播放
     */
    public static void requestAudioFocus() {
        AudioManager audioManager = getAudioManager();
        if (audioManager != null) {
            // AUDIOFOCUS_GAIN_TRANSIENT asks other apps to pause for a short time. The result is
            // ignored, so recording goes ahead whether or not focus is granted.
            audioManager.requestAudioFocus(focusChangeListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
    }

    /**
     * 释放音频焦点
     */
    public static void abandonAudioFocus() {
        AudioManager audioManager = getAudioManager();
        if (audioManager != null) {
            audioManager.abandonAudioFocus(focusChangeListener);
        }
    }

    /** 还没有聊天界面设置时，从应用取得 AudioManager */
    private static AudioManager getAudioManager() {
        // The manager is taken from the application context only while no screen has set one and
        // ContextUtil has a context; otherwise null is returned and the focus calls are skipped.
        if (mAudioManager == null && ContextUtil.getContext() != null) {
            mAudioManager = (AudioManager) ContextUtil.getContext().getSystemService(Context.AUDIO_SERVICE);
        }
        return mAudioManager;
    }

    /**
     * 录音状态回调
     */
    public interface OnAudioStatusUpdateListener {
        /**
         * 录音中
         *
         * @param db   当前音量（分贝）
         * @param time 已录时长（毫秒）
         */
        void onUpdate(double db, long time);

        /**
         * 录音结束
         *
         * @param filePath 录音文件路径
         */
        void onStop(String filePath);
    }
}
