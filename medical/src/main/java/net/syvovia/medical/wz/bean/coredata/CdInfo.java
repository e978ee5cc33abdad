/*
 * Generic local cache row: an int type code picks what kind of list or lookup the entry holds, id
 * keys it within that type, and jsonString and allString carry the cached text with a Date. The
 * constructors and accessors only assign and return fields.
 */
package net.syvovia.medical.wz.bean.coredata;

import java.util.Date;

/**
 * 本地缓存信息类
 * 
 */
public class CdInfo {

//	type 1对话列表2用户列表3好友请求列表4群员增减5用户搜索
//	6读取子域名信息7读取子域名用户信息8子域名新加入成员
//	id uuid ruleId userid agencyid 等
	private Long cdInfoId;
	
	/**
	 * Codes 1 to 8 per the list above; the setter accepts any int without checking.
	 */
	private int type;
	/**
	 * Meaning depends on type, per the note above: a uuid, rule, user or agency id and the like.
	 */
	private int id;
	private String jsonString;
	private String allString;
	private Date time;

	/**
	 * Assigns all six fields in declaration order.
	 */
	public CdInfo(Long cdInfoId, int type, int id, String jsonString,
			String allString, Date time) {
		this.cdInfoId = cdInfoId;
		this.type = type;
		this.id = id;
		this.jsonString = jsonString;
		this.allString = allString;
		this.time = time;
	}

	public CdInfo() {
	}
	
	public Long getCdInfoId() {
		return this.cdInfoId;
	}
	public void setCdInfoId(Long cdInfoId) {
		this.cdInfoId = cdInfoId;
	}
	public int getType() {
		return this.type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public int getId() {
		return this.id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getJsonString() {
		return this.jsonString;
	}
	public void setJsonString(String jsonString) {
		this.jsonString = jsonString;
	}
	public Date getTime() {
		return this.time;
	}
	public void setTime(Date time) {
		this.time = time;
	}
	public String getAllString() {
		return this.allString;
	}
	public void setAllString(String allString) {
		this.allString = allString;
	}
	

}
