/*
 * Serializable chat message, for either a one-to-one chat (receiver set) or a group chat (group
 * set), with groupChat choosing between them. It holds the text or attachment data and a received
 * state that also marks local sending. equalsSelf matches a message built on this device against
 * its copy by time, content and attachment type.
 */
package net.syvovia.medical.wz.bean;

import java.io.Serializable;
import java.util.Date;

/**
 * 消息类（一对一或群聊）
 */
public class Msg implements Serializable {

    private int id;
    private int uuid;
    private Date time;
    private Job jobSend;//发送者
    private Job jobReceived;//接收者（一对一）
    private Group group;//所属群（群聊）
    private int groupChat;//0一对一，1群聊
    private String content;//文字内容，附件时为文件名
    private int attachment;//0无附件，1图片，2语音，-1其它
    private String url;//附件地址
    private int size;//附件字节数
    private int received;//小于2为服务器上的消息（是否已读），2正在发送，其它为发送结果

    public Msg() {
    }

    /**
     * Sets only the id; every other field keeps its default (null, or 0 for numbers).
     */
    public Msg(int id) {
        this.id = id;
    }

    //功能函数
    public boolean isGroupMsg(){
        // Only a value of exactly 1 counts as a group message.
        return groupChat==1?true:false;
    }

    /**
     * The same message as built on this device: equal time (to the millisecond), content and
     * attachment type. Messages without a time never match.
     */
    public boolean equalsSelf(Msg msg){
        // id and uuid are not compared. For example, two messages both timed at 1700000000123 ms,
        // with content "hi" and attachment 0, match even when one has id 0 and the other id 57. A
        // time that differs by 1 ms does not match.
        if (msg == null || time == null || msg.getTime() == null)
            return false;
        if (time.getTime() != msg.getTime().getTime() || attachment != msg.getAttachment())
            return false;
        // Two null contents count as equal; a null against a non-null content does not.
        return content == null ? msg.getContent() == null : content.equals(msg.getContent());
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getUuid() {
        return uuid;
    }

    public void setUuid(int uuid) {
        this.uuid = uuid;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public Job getJobSend() {
        return jobSend;
    }

    public void setJobSend(Job jobSend) {
        this.jobSend = jobSend;
    }

    public Job getJobReceived() {
        return jobReceived;
    }

    public void setJobReceived(Job jobReceived) {
        this.jobReceived = jobReceived;
    }

    public Group getGroup() {
        return group;
    }

    public void setGroup(Group group) {
        this.group = group;
    }

    public int getGroupChat() {
        return groupChat;
    }

    public void setGroupChat(int groupChat) {
        this.groupChat = groupChat;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getAttachment() {
        return attachment;
    }

    public void setAttachment(int attachment) {
        this.attachment = attachment;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getReceived() {
        return received;
    }

    public void setReceived(int received) {
        this.received = received;
    }
}
