/*
 * Same four callbacks as ISccSvrRecordEvHandler, which SccSvrRecordEvHandlerJNIImpl calls in turn.
 */
package tb.sccengine.scc.core.svrrecord;

/**
 * 服务端录制回调接口，仅供JNI回调使用
 */
public interface ISccSvrRecordEvHandlerJNI
{
    void onSvrRecordStart();

    void onSvrRecordPause();

    void onSvrRecordResume();

    void onSvrRecordStop();
}
