/*
 * Holds the fields of one push-token record. The constructor sets the XMPP route, and url and
 * otherPusher are set afterwards for a vendor route.
 */
package net.syvovia.medical.wz.xmpp;

import net.syvovia.medical.wz.bean.Job;

/**
 * 设备推送令牌：上传给服务器（JSON），说明向哪个Job、经哪条通道推送。
 * otherPusher 0为本应用的XMPP通道（host、port、appName、deviceId），其它为厂商推送（与
 * MobileTypeUtil的编号相同：1小米，2华为，3魅族），url为厂商给出的token。
 */
public class AndroidToken {

    private Job job;
    private String host;
    private int port;
    private String appName;
    private String deviceId;
    private String url;
    /**
     * Stays 0, the XMPP channel, unless setOtherPusher is called.
     */
    private int otherPusher;

    public AndroidToken(Job job, String host, int port, String appName, String deviceId) {
        this.job = job;
        this.host = host;
        this.port = port;
        this.appName = appName;
        this.deviceId = deviceId;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setOtherPusher(int otherPusher) {
        this.otherPusher = otherPusher;
    }
}
