/*
 * Holds a table's cells and section count and judges them as a whole: each of the three checks
 * passes only when every cell passes its own test.
 */
package net.syvovia.medical.wz.bean.other.thirdparty;

import java.util.List;
import java.util.Map;

import net.syvovia.medical.wz.common.util.Common;

public class NTableInfo {

    private List<NCellInfo> cells;
    private int numSections;

    private Map<String, Object> data;

    public NTableInfo(List<NCellInfo> cells, int numSections, String data) {
        this.cells = cells;
        this.numSections = numSections;

        this.data = Common.transStringToMap(data);
    }

    public Boolean isHavingValue() {

        // A zero section count fails even when cells exist, and an empty list gives false rather
        // than a vacuous true.
        if (cells == null || cells.size() == 0 || numSections == 0)
            return false;

        for (NCellInfo cellInfo : cells) {
            // One null or incomplete cell rejects the whole table.
            if (cellInfo == null || !cellInfo.isHavingValue()) {
                return false;
            }
        }

        return true;
    }

    public Boolean isRightState() {

        if (cells == null || cells.size() == 0)
            return false;

        for (NCellInfo cellInfo : cells) {
            if (!cellInfo.isRightState()) {
                return false;
            }
        }

        return true;
    }
    /**
     * True when every cell is an NLabelCell or NCenterButtonCell; for example, one label cell plus
     * one center button gives true, and adding an NLabelPickCell makes it false.
     */
    public Boolean isOnlyShow() {

        if (cells == null || cells.size() == 0)
            return false;
        for (NCellInfo cellInfo : cells) {
            if (!(cellInfo.getName().equals("NLabelCell")||cellInfo.getName().equals("NCenterButtonCell"))) {
                return false;
            }
        }

        return true;
    }

    public List<NCellInfo> getCells() {
        return cells;
    }

    public void setCells(List<NCellInfo> cells) {
        this.cells = cells;
    }

    public int getNumSections() {
        return numSections;
    }

    public void setNumSections(int numSections) {
        this.numSections = numSections;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }
}
