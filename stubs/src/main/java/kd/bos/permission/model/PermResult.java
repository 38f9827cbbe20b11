/*
 * Stand-in for the platform's PermResult: ok, or not ok with a message.
 */
package kd.bos.permission.model;

public class PermResult {
    private final boolean ok;
    private final String msg;

    public PermResult(boolean ok, String msg) {
        this.ok = ok;
        this.msg = msg;
    }

    public static PermResult ok() {
        return new PermResult(true, "");
    }

    public boolean isOk() {
        return ok;
    }

    public String getMsg() {
        return msg;
    }
}
