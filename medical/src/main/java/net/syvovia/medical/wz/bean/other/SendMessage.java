/*
 * Serializable payload that worker threads hand to a Handler. The receiver reads category to learn
 * which business case a message belongs to, and from that which of the other fields to use. A
 * message can carry the raw JSON returned by the server, a Msg, a Job, a GroupJob and an index.
 */
package net.syvovia.medical.wz.bean.other;

import java.io.Serializable;
import net.syvovia.medical.wz.bean.GroupJob;
import net.syvovia.medical.wz.bean.Job;
import net.syvovia.medical.wz.bean.Msg;

/**
 * 线程发往Handler的消息体，category区分业务
 */
public class SendMessage implements Serializable {

    /**
     * This class fixes no set of values for category; the code that sends and the code that
     * handles messages must agree on them.
     */
    private int category;
    private String jsonString;//服务器返回
    private Msg message;
    private Job job;
    private GroupJob groupJob;
    private int index;

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public String getJsonString() {
        return jsonString;
    }

    public void setJsonString(String jsonString) {
        this.jsonString = jsonString;
    }

    public Msg getMessage() {
        return message;
    }

    public void setMessage(Msg message) {
        this.message = message;
    }

    public Job getJob() {
        return job;
    }

    public void setJob(Job job) {
        this.job = job;
    }

    public GroupJob getGroupJob() {
        return groupJob;
    }

    public void setGroupJob(GroupJob groupJob) {
        this.groupJob = groupJob;
    }

    public int getIndex() {
        return index;
    }
}
