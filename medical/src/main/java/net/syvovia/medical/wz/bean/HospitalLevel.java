/*
 * Serializable hospital grade, made of only an id and a display name.
 */
package net.syvovia.medical.wz.bean;

import java.io.Serializable;

/**
 * 医院等级
 */
public class HospitalLevel implements Serializable {

    private int id;
    private String name;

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
}
