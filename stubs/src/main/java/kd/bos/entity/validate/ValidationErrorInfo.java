/*
 * Stand-in for the platform's ValidationErrorInfo: an error of a validated record and row.
 */
package kd.bos.entity.validate;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidationErrorInfo extends OperateErrorInfo {
    private Object pkValue;
    private int rowIndex;
    private int dataEntityIndex;
    private String errorCode;
    private ErrorLevel level;
    private String title;

    public Object getPkValue() {
        return pkValue;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public void setDataEntityIndex(int dataEntityIndex) {
        this.dataEntityIndex = dataEntityIndex;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    public void setLevel(ErrorLevel level) {
        this.level = level;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
