/*
 * Mutable record for a locally stored chat message, covering drafts and sent messages by the draft
 * field's codes. It holds sender and receiver job ids, text content, an attachment type with its
 * URL, group chat data, send state, the draft jump scene and a separate scene int. The full
 * constructor sets every field at once, while the no-arg constructor leaves the boxed Id and the
 * references null and every int at 0. The accessors pass values through without checking them
 * against the code lists.
 */
package net.syvovia.medical.wz.bean.coredata;

import java.util.Date;

/**
 * 消息草稿本地存储类
 *
 */
public class CdDraftMsg {

	/**
	 * Boxed Long, so it can hold null, which is what the no-arg constructor leaves it as.
	 */
	private Long Id;
	
	private Date time;
	private int uuid;
	private int jobSend_id;
	private int jobReceived_id;
	private String content;
	private int attachment;//0无附件，1图片，2语音，-1其它
	private String url;
	private int groupChat;
	private int group_id;
	private int sent;// -1正在发送，0发送失败，1发送成功
	private int draft;//-1为非草稿，其它则为跳转场景：1首页，2员工到聊天，3域名到聊天，4患者到聊天，5、首页到聊天，7消息列表
	private int scene;//场景

	/**
	 * Parameter order differs from field order: uuid comes last, after scene, so a positional call
	 * ends with draft, scene, uuid, for example -1, 0, 5.
	 */
	public CdDraftMsg(Long Id, Date time, int jobSend_id,
			int jobReceived_id, String content, int attachment, String url,
			int groupChat, int group_id, int sent, int draft, int scene, int uuid) {
		this.Id = Id;
		this.time = time;
		this.jobSend_id = jobSend_id;
		this.jobReceived_id = jobReceived_id;
		this.content = content;
		this.attachment = attachment;
		this.url = url;
		this.groupChat = groupChat;
		this.group_id = group_id;
		this.sent = sent;
		this.draft = draft;
		this.scene = scene;
		this.uuid = uuid;
	}

	/**
	 * Leaves Id, time, content and url null and every int 0, which by the field codes reads as no
	 * attachment and a failed send.
	 */
	public CdDraftMsg() {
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
	public int getSent() {
		return sent;
	}
	public void setSent(int sent) {
		this.sent = sent;
	}
	public int getDraft() {
		return draft;
	}
	public void setDraft(int draft) {
		this.draft = draft;
	}
	public int getUuid() {
		return uuid;
	}
	public void setUuid(int uuid) {
		this.uuid = uuid;
	}
	/**
	 * Returns the boxed Id, which may be null; unboxing it into a long would then throw
	 * NullPointerException.
	 */
	public Long getId() {
		return this.Id;
	}
	public void setId(Long Id) {
		this.Id = Id;
	}
	public int getScene() {
		return this.scene;
	}
	public void setScene(int scene) {
		this.scene = scene;
	}



}
