/*
 * Represents a person's role in an organization, linking a Branch, a User and, for doctors, a
 * DoctorInfo, with several int fields used as 0/1 flags. The has* helpers check the linked User or
 * DoctorInfo for null, and the matching get* helpers call them first, so callers get an empty
 * string or a fixed default icon path instead of a NullPointerException when a link or its field
 * is missing. Role tests combine patient and doctor: isJobDoctor needs patient==0 and doctor==1,
 * and the title, expert and good-at lookups all depend on it.
 */
package net.syvovia.medical.wz.bean;

import java.io.Serializable;

/**
 * 部门(机构中的不同角色（患者,员工,？）)扩展类
 * 
 */
public class Job implements Serializable {

	private int id;//id值等于JobId,即JobDoctor_id
	
	private String name;
	
    private Branch branch;
    private User user;
	
	private int patient;//是否是患者，1表示是，0表示否
	private int doctor;//是否是医生，1表示是，0表示否
    private DoctorInfo doctorInfo;//当且仅当doctor=1时，存储doctor_id的扩展信息

	private int advisory;//是否可被咨询Job,1表示是，0表示否
	private int consult;//是否可被会诊Job,1表示是，0表示否
	
	private int active;//是否是正常用户（可被检索到），1表示是，0表示否
	private int worked;//1代表在该机构/地点曾经工作,0代表在该地从未工作过
	private int newContacts;//1代表新加入，0代表以前就有

	public Job() {
	}
	
	public Job(int id) {
		this.id = id;
	}
	
	//功能函数
	//判断是否有图标
	public boolean haseIcon(){
		// True only when user is set and its icon info is non-null; getIconInfo() relies on this
		// check before it dereferences user.
		return (user!=null && user.getIconInfo()!=null)?true:false;
	}
	 
	public boolean hasTitle(){
		// Needs the doctor role as well as a non-null doctorInfo, so a DoctorInfo attached to a
		// patient or staff Job is ignored; patient=0, doctor=1 with a title set gives true.
		return isJobDoctor() && doctorInfo!=null && doctorInfo.getTitle()!=null?true:false;
	}
	
	public boolean hasExpert(){
		// Checks only the role and that doctorInfo exists, not the expert flag, so an attached
		// DoctorInfo with expert=0 still yields true.
		return isJobDoctor() && doctorInfo!=null?true:false;
	}
	
	public boolean hasGoodAt(){
		return isJobDoctor() && doctorInfo!=null && doctorInfo.getGoodAt()!=null?true:false;
	}
	
	public boolean hasUsername(){
		return (user!=null && user.getUsername()!=null)?true:false;
	}
	
	public boolean hasIdentity(){
		return (user!=null && user.getIdentity()!=null)?true:false;
	}
	
	public boolean hasPhone(){
		return (user!=null && user.getPhone()!=null)?true:false;
	}
	
	public String getIconInfo(){
		// Falls back to a fixed relative image path when there is no user or no icon info.
		return haseIcon()?user.getIconInfo():"2018/123.jpg";
	}
	
	public String getTitle(){
		// Returns an empty string rather than null whenever hasTitle() is false, including for
		// non-doctor roles.
		return hasTitle()?doctorInfo.getTitle():"";
	}
	
	public String getGoodAt(){
		return hasGoodAt()?doctorInfo.getGoodAt():"";
	}
	
	public String getUserName(){
		return hasUsername()?user.getUsername():"";
	}

	public String getIdentity(){
		return hasIdentity()?user.getIdentity():"";
	}
	
	public String getPhone(){
		return hasPhone()?user.getPhone():"";
	}
	
	public boolean isJobPatient(){
		return patient==1?true:false;
	}
	public boolean isJobAgency(){
		// The doctor==1 || doctor==0 clause excludes other doctor values: patient=0 with doctor 0
		// or 1 gives true, while patient=0 with doctor=2 gives false.
		return patient==0 && (doctor==1 || doctor==0)?true:false;
	}
	/**
	 * With patient=1, every role test except isJobPatient is false, whatever doctor holds.
	 */
	public boolean isJobDoctor(){return patient==0 && doctor==1?true:false;}
	public boolean isJobStaff(){return patient==0 && doctor==0?true:false;}
	public boolean canAdvisory(){return advisory==1?true:false;}
	public boolean canConsultation(){return consult==1?true:false;}
	public boolean isActived(){return active==1?true:false;}
	public boolean isWorkedBefore(){return worked==1?true:false;}
	public boolean hasNewContacts(){return newContacts==1?true:false;}

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public Branch getBranch() {
		return branch;
	}
	public void setBranch(Branch branch) {
		this.branch = branch;
	}
	public User getUser() {
		return user;
	}
	public void setUser(User user) {
		this.user = user;
	}
	public int getPatient() {
		return patient;
	}
	public void setPatient(int patient) {
		this.patient = patient;
	}
	public int getDoctor() {
		return doctor;
	}
	public void setDoctor(int doctor) {
		this.doctor = doctor;
	}
	public DoctorInfo getDoctorInfo() {
		return doctorInfo;
	}
	public void setDoctorInfo(DoctorInfo doctorInfo) {
		this.doctorInfo = doctorInfo;
	}
	public int getAdvisory() {
		return advisory;
	}
	public void setAdvisory(int advisory) {
		this.advisory = advisory;
	}
	public int getConsult() {
		return consult;
	}
	public void setConsult(int consult) {
		this.consult = consult;
	}
	public int getActive() {
		return active;
	}
	public void setActive(int active) {
		this.active = active;
	}
	public int getWorked() {
		return worked;
	}
	public void setWorked(int worked) {
		this.worked = worked;
	}
	public int getNewContacts() {
		return newContacts;
	}
	public void setNewContacts(int newContacts) {
		this.newContacts = newContacts;
	}
	
	
	

}
