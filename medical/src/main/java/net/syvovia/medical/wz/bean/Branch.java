/*
 * Serializable department record that belongs to an agency. The agency and the display text
 * jobInfo can be read but have no setter.
 */
package net.syvovia.medical.wz.bean;

import java.io.Serializable;

/**
 * 科室（机构中的部门）
 */
public class Branch implements Serializable {

    private int id;
    private String name;
    /**
     * Read-only through this class; it stays null unless filled from outside the setters.
     */
    private Agency agency;//所属机构
    private String jobInfo;//科室/机构的显示信息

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

    public Agency getAgency() {
        return agency;
    }

    public String getJobInfo() {
        return jobInfo;
    }
}
