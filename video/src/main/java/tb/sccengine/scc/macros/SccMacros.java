/*
 * Holds the identifier string naming the default video device.
 */
package tb.sccengine.scc.macros;

public class SccMacros
{
    public static String kDefaultVideoSource = "video-default"; //默认视频设备
}
