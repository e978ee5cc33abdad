/*
 * Serializable bean with extended hospital data keyed by an int id: shortName, a govBuild flag, a
 * HospitalLevel reference, the pingyinName string and a location string. isGovBuilded() is its
 * only derived value, and every other member is a plain accessor.
 */
package net.syvovia.medical.wz.bean;

import java.io.Serializable;

/**
 * 医院信息扩展类
 * 
 */
public class HospitalInfo implements Serializable {

	private int id;//id值等于HospitalId
	
	private String shortName;

	/**
	 * 0/1 flag read by isGovBuilded(); only the value 1 yields true, so the default 0 means not.
	 */
	private int govBuild;
	/**
	 * Held as a reference and null until setHospitalLevel is called, including after the id
	 * constructor.
	 */
	private HospitalLevel hospitalLevel;

	private String pingyinName;
	
	private String location;//所在位置信息
	
	public HospitalInfo() {
	}
	
	
	
	/**
	 * Sets only id; every other field keeps its default.
	 */
	public HospitalInfo(int id) {
		this.id = id;
	}
	
	//功能函数
	public boolean isGovBuilded(){
		return govBuild==1?true:false;
	}

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getShortName() {
		return shortName;
	}
	public void setShortName(String shortName) {
		this.shortName = shortName;
	}
	public int getGovBuild() {
		return govBuild;
	}
	public void setGovBuild(int govBuild) {
		this.govBuild = govBuild;
	}
	public HospitalLevel getHospitalLevel() {
		return hospitalLevel;
	}
	public void setHospitalLevel(HospitalLevel hospitalLevel) {
		this.hospitalLevel = hospitalLevel;
	}
	public String getPingyinName() {
		return pingyinName;
	}
	public void setPingyinName(String pingyinName) {
		this.pingyinName = pingyinName;
	}
	public String getLocation() {
		return location;
	}
	public void setLocation(String location) {
		this.location = location;
	}

}
