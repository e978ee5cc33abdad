/*
 * Serializable chat group, either an ordinary group chat or a consultation group. The consult flag
 * tells the two apart.
 */
package net.syvovia.medical.wz.bean;

import java.io.Serializable;

/**
 * 群（群聊或会诊群）
 */
public class Group implements Serializable {

    private int id;
    private String name;
    private int consult;//是否是会诊群，1表示是，0表示否

    //功能函数
    public boolean isGroupConsult(){
        // True only when consult is exactly 1; 0 and any other value, such as 2, give false.
        return consult==1?true:false;
    }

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

    public int getConsult() {
        return consult;
    }

    public void setConsult(int consult) {
        this.consult = consult;
    }
}
