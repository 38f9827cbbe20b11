/*
 * Stand-in for the platform's PermLogReq: whether a permission change is signed in the log.
 */
package kd.bos.permission.model.perm.req;

public class PermLogReq {
    private Boolean signPermLog;

    public Boolean getSignPermLog() {
        return signPermLog;
    }

    public void setSignPermLog(Boolean signPermLog) {
        this.signPermLog = signPermLog;
    }
}
