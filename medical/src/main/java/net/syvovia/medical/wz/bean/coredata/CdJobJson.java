/*
 * Caches a JSON string for a Job in a given scene, together with the job id, a group-chat value,
 * the chat partner id and a step state. Both constructors only assign fields, and each getter and
 * setter passes its value through unchanged.
 */
package net.syvovia.medical.wz.bean.coredata;

/**
 * Job相关JSON本地缓存类
 * 
 */
public class CdJobJson {

	//id,scene,job_id,groupChat,chatToId,jsonString
	//场景1患者和员工，2员工和员工，3员工和员工，4员工和患者
	//1主页tab消息，2患者列表，3员工列表，4聊天，
	private static int SCENE_INDEX_PATIENT=1;
	private static int SCENE_INDEX_DOCTOR=2;
	private static int SCENE_CHAT_PATIENT=3;
	private static int SCENE_CHAT_DOCTOR=4;
	private static int SCENE_MAIN_PATIENT=5;
	private static int SCENE_MAIN_DOCTOR=6;
	private static int SCENE_TALK_INDEX=7;
	
	private Long Id;
	
	/**
	 * Scene code; the SCENE_* constants cover values 1 to 7, and setScene accepts any int without
	 * restricting it to them.
	 */
	private int scene;
	private String jsonString;
	
	private int job_id;
	private int groupChat;
	private int chatToId;
	private int step;//0已读,1会话列表头像，2程序在执行中，3收到其它URL

	/**
	 * Parameter order matches the field order, with Id first and step last.
	 */
	public CdJobJson(Long Id, int scene, String jsonString, int job_id,
			int groupChat, int chatToId, int step) {
		this.Id = Id;
		this.scene = scene;
		this.jsonString = jsonString;
		this.job_id = job_id;
		this.groupChat = groupChat;
		this.chatToId = chatToId;
		this.step = step;
	}

	/**
	 * Leaves Id and jsonString null and every int 0, which for step reads as the read state in its
	 * code list.
	 */
	public CdJobJson() {
	}
	public int getScene() {
		return scene;
	}
	public void setScene(int scene) {
		this.scene = scene;
	}
	public String getJsonString() {
		return jsonString;
	}
	public void setJsonString(String jsonString) {
		this.jsonString = jsonString;
	}
	public int getJob_id() {
		return job_id;
	}
	public void setJob_id(int job_id) {
		this.job_id = job_id;
	}
	public int getGroupChat() {
		return groupChat;
	}
	public void setGroupChat(int groupChat) {
		this.groupChat = groupChat;
	}
	public int getChatToId() {
		return chatToId;
	}
	public void setChatToId(int chatToId) {
		this.chatToId = chatToId;
	}
	public int getStep() {
		return step;
	}
	public void setStep(int step) {
		this.step = step;
	}
	public Long getId() {
		return this.Id;
	}
	public void setId(Long Id) {
		this.Id = Id;
	}
	



}
