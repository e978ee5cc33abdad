/*
 * Serializable institution record (hospital and the like) with an id, a name, an address and a
 * phone. The address has only a getter, so it can't be set through this class's own methods.
 */
package net.syvovia.medical.wz.bean;

import java.io.Serializable;

/**
 * 机构（医院等）
 */
public class Agency implements Serializable {

    private int id;
    private String name;
    private String address;
    private String phone;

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

    public String getAddress() {
        return address;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
