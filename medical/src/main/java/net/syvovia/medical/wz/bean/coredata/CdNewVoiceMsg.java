/*
 * Local record for a voice message: its own Long row id, the message's int id, a time, sender and
 * receiver job ids, group chat data and an isnew flag. It has only plain getters and setters;
 * nothing here validates or derives values.
 */
package net.syvovia.medical.wz.bean.coredata;

import java.util.Date;

/**
 * 新语音消息本地存储类
 * 
 */
public class CdNewVoiceMsg {

	/**
	 * Long key separate from the int id field below; it may be null, which is how the no-arg
	 * constructor leaves it.
	 */
	private Long CdNewVoiceMessage_Id;
	
	private int id;
	private Date time;
	private int jobSend_id;
	private int jobReceived_id;
	private int groupChat;
	private int group_id;
	private int isnew;//0最旧，1为最新信息

	/**
	 * Parameter order matches the field order, starting with the Long key.
	 */
	public CdNewVoiceMsg(Long CdNewVoiceMessage_Id, int id, Date time,
			int jobSend_id, int jobReceived_id, int groupChat, int group_id,
			int isnew) {
		this.CdNewVoiceMessage_Id = CdNewVoiceMessage_Id;
		this.id = id;
		this.time = time;
		this.jobSend_id = jobSend_id;
		this.jobReceived_id = jobReceived_id;
		this.groupChat = groupChat;
		this.group_id = group_id;
		this.isnew = isnew;
	}

	/**
	 * Leaves isnew at 0, which by its code list marks the oldest rather than the newest message.
	 */
	public CdNewVoiceMsg() {
	}
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public Date getTime() {
		return time;
	}
	public void setTime(Date time) {
		this.time = time;
	}
	public int getJobSend_id() {
		return jobSend_id;
	}
	public void setJobSend_id(int jobSend_id) {
		this.jobSend_id = jobSend_id;
	}
	public int getJobReceived_id() {
		return jobReceived_id;
	}
	public void setJobReceived_id(int jobReceived_id) {
		this.jobReceived_id = jobReceived_id;
	}
	public int getGroupChat() {
		return groupChat;
	}
	public void setGroupChat(int groupChat) {
		this.groupChat = groupChat;
	}
	public int getGroup_id() {
		return group_id;
	}
	public void setGroup_id(int group_id) {
		this.group_id = group_id;
	}
	/**
	 * Returns the raw code; only 0 and 1 are described, and any other value passes through
	 * unchanged.
	 */
	public int getIsnew() {
		return isnew;
	}
	public void setIsnew(int isnew) {
		this.isnew = isnew;
	}
	public Long getCdNewVoiceMessage_Id() {
		return this.CdNewVoiceMessage_Id;
	}
	public void setCdNewVoiceMessage_Id(Long CdNewVoiceMessage_Id) {
		this.CdNewVoiceMessage_Id = CdNewVoiceMessage_Id;
	}
	

}
