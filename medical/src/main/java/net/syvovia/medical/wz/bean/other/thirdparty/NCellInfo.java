/*
 * Describes one table cell built from string input: the constructor splits two comma-separated
 * strings into option lists and turns a data string into a map through Common helpers.
 * isHavingValue checks that the cell is named and labeled and that Common accepts its name, while
 * isRightState applies a rule chosen by the name. NTableInfo runs both over every cell, so these
 * answers decide whether a whole table counts as filled and valid.
 */
package net.syvovia.medical.wz.bean.other.thirdparty;

import java.util.List;
import java.util.Map;

import net.syvovia.medical.wz.common.util.CommonUtil;
import net.syvovia.medical.wz.common.util.Common;

public class NCellInfo {

    private String name;
    private int section;
    private int row;
    private String leftLabel;
    private int leftLabelNail;
    private String rightLabel;
    private int accessoryType;
    private NAction action;
    private List<String> componentData0;
    private List<String> componentData1;

    private Map<String, Object> data;

    /**
     * The lists and the map are parsed only here; the setters take ready-built collections, so
     * values set later skip the string parsing.
     */
    public NCellInfo(String name, int section, int row, String leftLabel, int leftLabelNail, String rightLabel, int accessoryType, NAction action, String componentData0Str, String componentData1Str, String data) {
        this.name = name;
        this.section = section;
        this.row = row;
        this.leftLabel = leftLabel;
        this.leftLabelNail = leftLabelNail;
        this.rightLabel = rightLabel;
        this.accessoryType = accessoryType;
        this.action = action;
        this.componentData0 = Common.transStringToList(componentData0Str, ",");
        this.componentData1 = Common.transStringToList(componentData1Str, ",");

        this.data = Common.transStringToMap(data);
    }

    /**
     * A null rightLabel or either null list fails every kind, NLabelCell and NCenterButtonCell
     * included, because this guard runs before the name is examined.
     */
    public Boolean isRightState(){

        if (rightLabel == null || componentData0 == null || componentData1 == null)
            return false;

        if (this.name.equals("NLabelCell")) {
            return true;
        } else if (this.name.equals("NLabelTextCell")) {
            // A text cell is right only when rightLabel is not CommonUtil.empty.
            return !CommonUtil.empty(rightLabel);
        } else if (this.name.equals("NLabelPickCell")) {
            // A pick cell passes with zero or one option; a componentData0 of two entries returns
            // false.
            return componentData0 == null || componentData0.size() <= 1;
        } else if (this.name.equals("NLabelMultiPickCell")) {
            // Both lists must hold at most one entry; for example, sizes one and zero give true,
            // while sizes one and three give false.
            return !(componentData0 != null && componentData0.size() > 1) && !(componentData1 != null && componentData1.size() > 1);
        } else if (this.name.equals("NIconMultiPickCell")) {
            return !(componentData0 != null && componentData0.size() > 1) && !(componentData1 != null && componentData1.size() > 1);
        } else if (this.name.equals("NCenterButtonCell")) {
            return true;
        } else {
            // Any name outside the six listed kinds is never in the right state.
            return false;
        }
    }

    public Boolean isHavingValue() {

        // Every part must hold; the name must also be one that Common.isHavingCell accepts, so a
        // rejected name gives false even with both labels set.
        return !CommonUtil.empty(this.name)
                && !CommonUtil.empty(this.leftLabel)
                && Common.isHavingCell(this.name);

    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSection() {
        return section;
    }

    public void setSection(int section) {
        this.section = section;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public String getLeftLabel() {
        return leftLabel;
    }

    public void setLeftLabel(String leftLabel) {
        this.leftLabel = leftLabel;
    }

    public int getLeftLabelNail() {
        return leftLabelNail;
    }

    public void setLeftLabelNail(int leftLabelNail) {
        this.leftLabelNail = leftLabelNail;
    }

    public String getRightLabel() {
        return rightLabel;
    }

    public void setRightLabel(String rightLabel) {
        this.rightLabel = rightLabel;
    }

    public int getAccessoryType() {
        return accessoryType;
    }

    public void setAccessoryType(int accessoryType) {
        this.accessoryType = accessoryType;
    }

    public NAction getAction() {
        return action;
    }

    public void setAction(NAction action) {
        this.action = action;
    }

    public List<String> getComponentData0() {
        return componentData0;
    }

    public void setComponentData0(List<String> componentData0) {
        this.componentData0 = componentData0;
    }

    public List<String> getComponentData1() {
        return componentData1;
    }

    public void setComponentData1(List<String> componentData1) {
        this.componentData1 = componentData1;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }
}
