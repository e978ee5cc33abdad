/*
 * Carries extended profile data for a doctor as a serializable bean keyed by an int id: free text
 * such as profile, phone, titles, good-at and honor, and credential groups that pair a number or
 * text with an image URL for title, license and registration. Two ints, expert and inquiry,
 * complete it. Only isDoctorExpert() derives anything, reading expert as a 0/1 flag, while every
 * other member is a plain accessor with no validation. Job reads title and goodAt from this class
 * when it exposes a doctor's details.
 */
package net.syvovia.medical.wz.bean;

import java.io.Serializable;

/**
 * 医生信息扩展类
 * 
 */
public class DoctorInfo implements Serializable  {

	private int id;//id值等于JobId,即JobDoctor_id
	
	private String profile;//个人简介
	private String phone;//个人手机号
	
	private String title;//医生当前职称（未认证）
	private String titleInfo;//医生当前职称（已认证）
	private String titleUrl;
	private String licenseNum;//医师执业证编号
	private String licenseInfo;
	private String licenseUrl;
	private String registerNum;//医生注册号
	private String registerUrl;
	private String registerInfo;
	private String officeTitle;
	private String academicTitle;
	
	/**
	 * Flag read by isDoctorExpert(): exactly 1 means expert, and 0, negative or any other value
	 * means not.
	 */
	private int expert;
	private String goodAt;
	private String honor;
	
	/**
	 * Changed only through setInquiry; no method in this class increments it.
	 */
	private int inquiry;//询问量

	public DoctorInfo() {
	}
	
	
	
	/**
	 * Creates a bean with only id set: every String stays null and both ints stay 0, so
	 * isDoctorExpert() returns false until setExpert(1) is called.
	 */
	public DoctorInfo(int id) {
		this.id = id;
	}
	
	//功能函数
	public boolean isDoctorExpert(){
		// Equality with 1 rather than a non-zero test: expert=1 gives true, expert=2 gives false.
		return expert==1?true:false;
	}



	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getProfile() {
		return profile;
	}
	public void setProfile(String profile) {
		this.profile = profile;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	/**
	 * Job.hasTitle() and Job.getTitle() read this field, not titleInfo, so a doctor with only
	 * titleInfo set shows an empty title there.
	 */
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getTitleUrl() {
		return titleUrl;
	}
	public void setTitleUrl(String titleUrl) {
		this.titleUrl = titleUrl;
	}
	public String getTitleInfo() {
		return titleInfo;
	}
	public void setTitleInfo(String titleInfo) {
		this.titleInfo = titleInfo;
	}
	public String getLicenseNum() {
		return licenseNum;
	}
	public void setLicenseNum(String licenseNum) {
		this.licenseNum = licenseNum;
	}
	public String getLicenseUrl() {
		return licenseUrl;
	}
	public void setLicenseUrl(String licenseUrl) {
		this.licenseUrl = licenseUrl;
	}
	public String getLicenseInfo() {
		return licenseInfo;
	}
	public void setLicenseInfo(String licenseInfo) {
		this.licenseInfo = licenseInfo;
	}
	public String getRegisterNum() {
		return registerNum;
	}
	public void setRegisterNum(String registerNum) {
		this.registerNum = registerNum;
	}
	public String getRegisterUrl() {
		return registerUrl;
	}
	public void setRegisterUrl(String registerUrl) {
		this.registerUrl = registerUrl;
	}
	public String getRegisterInfo() {
		return registerInfo;
	}
	public void setRegisterInfo(String registerInfo) {
		this.registerInfo = registerInfo;
	}
	public String getOfficeTitle() {
		return officeTitle;
	}
	public void setOfficeTitle(String officeTitle) {
		this.officeTitle = officeTitle;
	}
	public String getAcademicTitle() {
		return academicTitle;
	}
	public void setAcademicTitle(String academicTitle) {
		this.academicTitle = academicTitle;
	}
	public int getExpert() {
		return expert;
	}
	public void setExpert(int expert) {
		this.expert = expert;
	}
	/**
	 * Job.getGoodAt() returns an empty string instead when this is null.
	 */
	public String getGoodAt() {
		return goodAt;
	}
	public void setGoodAt(String goodAt) {
		this.goodAt = goodAt;
	}
	public String getHonor() {
		return honor;
	}
	public void setHonor(String honor) {
		this.honor = honor;
	}
	public int getInquiry() {
		return inquiry;
	}
	public void setInquiry(int inquiry) {
		this.inquiry = inquiry;
	}
	

}
