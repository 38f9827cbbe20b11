/*
 * Stand-in for the platform's OperateErrorInfo: one error of an operation.
 */
package kd.bos.entity.operate.result;

public class OperateErrorInfo {
    private String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
