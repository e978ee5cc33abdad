/*
 * Serializable entry for the scroll picker: the text it shows and an id string, both fixed by the
 * constructor.
 */
package net.syvovia.medical.wz.bean.other;

import java.io.Serializable;

/**
 * 滚动选择器中的一项
 */
public class Pickers implements Serializable {

    private String showConetnt;//显示内容
    private String showId;

    public Pickers(String showConetnt, String showId) {
        this.showConetnt = showConetnt;
        this.showId = showId;
    }

    public String getShowConetnt() {
        return showConetnt;
    }
}
