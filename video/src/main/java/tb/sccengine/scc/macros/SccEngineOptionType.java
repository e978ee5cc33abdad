/*
 * Integer keys, numbered 0 to 6, for engine options: server and log server addresses, hardware
 * encoding, preview mirroring, server transcoding, two-party mode and device performance
 * evaluation.
 */
package tb.sccengine.scc.macros;

public class SccEngineOptionType
{
    public static final int kOptionServerURI                = 0; //房间服务器地址
    public static final int kOptionVideoHwOptions           = 1; //视频硬件编码选项
    public static final int kOptionVideoPreviewMirror       = 2; //视频本地镜像预览开关
    public static final int kOptionLogServerURI             = 3; //日志服务器地址
    public static final int kOptionServerTranscoding        = 4; //是否服务器转码
    public static final int kOptionOnlyTwoParticipants      = 5; //只有2人通话
    public static final int kOptionEvaluateDevicePerformance= 6; //是否评估设备性能
}
