/*
 * Serializable description of a scene's nav bar: a title and a map of extra data.
 */
package net.syvovia.medical.wz.bean.other.thirdparty;

import java.io.Serializable;
import java.util.Map;
import net.syvovia.medical.wz.common.util.CommonUtil;

/**
 * The nav bar of a scene: its title and extra data.
 */
public class NNavInfo implements Serializable {

    private String title;
    private Map<String, Object> data;

    /**
     * Only a non-empty title counts, so data may be null or empty and the result is still true.
     */
    public Boolean isHavingValue() {

        return !CommonUtil.empty(this.title);

    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }
}
