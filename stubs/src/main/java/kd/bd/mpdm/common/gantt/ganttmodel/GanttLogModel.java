/*
 * Stand-in for the planning module's GanttLogModel: an operation log entry (entity, bill number,
 * bill form, operation number and name, result, fail cause). The result is "1" unless set.
 */
package kd.bd.mpdm.common.gantt.ganttmodel;

public class GanttLogModel {
    private final String entityNumber;
    private final String billNo;
    private final Object billId;
    private final Object data;
    private String billFormId;
    private String number;
    private String name;
    private String result = "1";
    private String failCause;

    public GanttLogModel(String entityNumber, String billNo, Object billId, Object data) {
        this.entityNumber = entityNumber;
        this.billNo = billNo;
        this.billId = billId;
        this.data = data;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getBillNo() {
        return billNo;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getFailCause() {
        return failCause;
    }

    public void setFailCause(String failCause) {
        this.failCause = failCause;
    }
}
