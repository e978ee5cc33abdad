/*
 * Serializable bean for a user account, holding the login name, real name, phone, ID card number
 * and whether it is verified, avatar path, email, home address, profile text and push device
 * token. Each field is read and written through a plain accessor, except the verification flag: it
 * is stored as an int and read as a boolean through isIdentityVerified.
 */
package net.syvovia.medical.wz.bean;

import java.io.Serializable;

/**
 * 用户类（一个用户在各机构中有不同的Job）
 */
public class User implements Serializable {

    private int id;
    private String username;//登录名
    private String name;//真实姓名
    private String phone;
    private String identity;//身份证号
    /**
     * Stored as an int rather than a boolean; the helper below turns it into true or false for
     * callers.
     */
    private int identityVerified;//身份证是否已认证，1表示是，0表示否
    private String iconInfo;//头像路径
    private String email;
    private String homeAddress;
    private String profile;//个人简介
    private String deviceToken;//推送设备标识

    //功能函数
    public boolean isIdentityVerified(){
        // Only the value 1 counts as verified, so 0 and any other number, such as 2 or -1, return
        // false.
        return identityVerified==1?true:false;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public String getIconInfo() {
        return iconInfo;
    }

    public void setIconInfo(String iconInfo) {
        this.iconInfo = iconInfo;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getHomeAddress() {
        return homeAddress;
    }

    public void setHomeAddress(String homeAddress) {
        this.homeAddress = homeAddress;
    }

    public String getProfile() {
        return profile;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }
}
