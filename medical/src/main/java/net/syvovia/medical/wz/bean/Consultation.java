/*
 * Holds one consultation record as a plain serializable bean: an int result state with its image
 * URL and text, background and patient material each kept as a URL plus text pair, and a Date.
 * Every field is read and written through a matching getter and setter, and hasResult() is the
 * only method that interprets data, treating result==1 as having a result.
 */
package net.syvovia.medical.wz.bean;

import java.io.Serializable;
import java.util.Date;

/**
 * 会诊本地存储子类
 *
 */
public class Consultation implements Serializable {

	/**
	 * Stays 0 unless set by the id constructor or setId; the no-arg constructor leaves every field
	 * at its default, 0 for ints and null for references.
	 */
	private int id;

	private int result;//诊断结果状态
	private String resultUrl;//诊断结果资料图片
	private String resultInfo;//诊断结果介绍

	private String backgroundUrl;
	private String backgroundInfo;
	private String patientUrl;
	private String patientInfo;

	/**
	 * The same Date reference is stored and returned, so mutating the returned Date changes this
	 * bean's value too.
	 */
	private Date predicateTime;

	public Consultation() {
	}


	/**
	 * Sets only id; the result state stays 0, so hasResult() is false until setResult(1).
	 */
	public Consultation(int id) {
		this.id = id;
	}
	
	//功能函数
	public boolean hasResult(){return result==1?true:false;}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Raw state code: hasResult() compares it with exactly 1, so 0, 2 or any other value counts as
	 * no result.
	 */
	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public String getResultUrl() {
		return resultUrl;
	}

	public void setResultUrl(String resultUrl) {
		this.resultUrl = resultUrl;
	}

	public String getResultInfo() {
		return resultInfo;
	}

	public void setResultInfo(String resultInfo) {
		this.resultInfo = resultInfo;
	}

	public String getBackgroundUrl() {
		return backgroundUrl;
	}

	public void setBackgroundUrl(String backgroundUrl) {
		this.backgroundUrl = backgroundUrl;
	}

	public String getBackgroundInfo() {
		return backgroundInfo;
	}

	public void setBackgroundInfo(String backgroundInfo) {
		this.backgroundInfo = backgroundInfo;
	}

	public String getPatientUrl() {
		return patientUrl;
	}

	public void setPatientUrl(String patientUrl) {
		this.patientUrl = patientUrl;
	}

	public String getPatientInfo() {
		return patientInfo;
	}

	public void setPatientInfo(String patientInfo) {
		this.patientInfo = patientInfo;
	}

	public Date getPredicateTime() {
		return predicateTime;
	}

	public void setPredicateTime(Date predicateTime) {
		this.predicateTime = predicateTime;
	}

}
