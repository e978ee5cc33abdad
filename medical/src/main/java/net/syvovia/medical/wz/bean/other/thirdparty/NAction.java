package net.syvovia.medical.wz.bean.other.thirdparty;

import java.io.Serializable;
import java.util.Map;
import net.syvovia.medical.wz.common.util.CommonUtil;

/**
 * An action attached to a cell: a name and its data.
 */
public class NAction implements Serializable {

    private String name;
    private Map<String, Object> data;

    /**
     * Needs a name and at least one data entry.
     */
    public Boolean isHavingValue() {

        return !CommonUtil.empty(this.name)
                && this.data != null && this.data.size() > 0;

    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }
}
