/*
 * Bundles a named scene with its table and navigation descriptions and a map parsed from a data
 * string; isHavingValue reports whether all of them are present and filled.
 */
package net.syvovia.medical.wz.bean.other.thirdparty;

import java.util.Map;

import net.syvovia.medical.wz.common.util.CommonUtil;
import net.syvovia.medical.wz.common.util.Common;

public class NSceneInfo {

    private String name;
    private NTableInfo tableInfo;
    private NNavInfo navInfo;

    private Map<String, Object> data;

    public NSceneInfo(String name, NTableInfo tableInfo, NNavInfo navInfo, String data) {
        this.name = name;
        this.tableInfo = tableInfo;
        this.navInfo = navInfo;

        this.data = Common.transStringToMap(data);
    }

    public Boolean isHavingValue() {

        // Each null check comes before its isHavingValue call, and && stops at the first false, so
        // a missing table or nav returns false instead of throwing; the name must also pass
        // Common.isHavingActivity.
        return !CommonUtil.empty(this.name)
                && this.tableInfo != null && tableInfo.isHavingValue()
                && this.navInfo != null && navInfo.isHavingValue()
                && Common.isHavingActivity(this.name);

    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public NTableInfo getTableInfo() {
        return tableInfo;
    }

    public void setTableInfo(NTableInfo tableInfo) {
        this.tableInfo = tableInfo;
    }

    public NNavInfo getNavInfo() {
        return navInfo;
    }

    public void setNavInfo(NNavInfo navInfo) {
        this.navInfo = navInfo;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }
}
