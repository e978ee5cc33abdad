/*
 * Carries one push payload. send_id and alert only have getters, while type and time can also be
 * changed after the object exists.
 */
package net.syvovia.medical.wz.xmpp;

import java.util.Date;

/**
 * 推送消息体（XMPP消息或厂商推送消息的内容，JSON）
 */
public class XmppMsg {

    private int send_id;//发送者（Job或群）的id，-1为系统消息
    private String alert;//提醒文字，"SILENCE"为静默
    private int type;//0为聊天消息，1为系统消息
    private Date time;

    public int getSend_id() {
        return send_id;
    }

    public String getAlert() {
        return alert;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }
}
