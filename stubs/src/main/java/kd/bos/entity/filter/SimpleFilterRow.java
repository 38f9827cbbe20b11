/*
 * Stand-in for the platform's SimpleFilterRow: one row of a FilterCondition (field, compare type
 * id, values, and the base-data ids behind the values).
 */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class SimpleFilterRow {
    private Object parent;
    private String leftBracket;
    private String compareType;
    private String fieldName;
    private String rightBracket;
    private String logic;
    private List<FilterValue> value;
    private List<FilterValue> baseDataIds = new ArrayList<>();

    public SimpleFilterRow(Object parent, String leftBracket, String compareType, String fieldName,
                           String rightBracket, String logic, List<FilterValue> value) {
        this.parent = parent;
        this.leftBracket = leftBracket;
        this.compareType = compareType;
        this.fieldName = fieldName;
        this.rightBracket = rightBracket;
        this.logic = logic;
        this.value = value;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public List<FilterValue> getValue() {
        return value;
    }

    public List<FilterValue> getBaseDataIds() {
        return baseDataIds;
    }

    public void setBaseDataIds(List<FilterValue> baseDataIds) {
        this.baseDataIds = baseDataIds;
    }
}
