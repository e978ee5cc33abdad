/*
 * App-side callbacks, one for each server-recording state change.
 */
package tb.sccengine.scc;

/**
 * 服务端录制事件回调，在主线程上调用。
 */
public interface ISccSvrRecordEvHandler {

    void onSvrRecordStart();

    void onSvrRecordPause();

    void onSvrRecordResume();

    void onSvrRecordStop();
}
