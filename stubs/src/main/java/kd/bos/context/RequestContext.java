/*
 * Stand-in for the platform's RequestContext: the current user of the request. The host (the
 * example, a test) sets the user before it fires an event or runs a task.
 */
package kd.bos.context;

public class RequestContext {
    private static RequestContext current = new RequestContext(0L);

    private final long userId;

    private RequestContext(long userId) {
        this.userId = userId;
    }

    public static RequestContext get() {
        return current;
    }

    /** makes the given user the current one, as the platform does for a signed-in request */
    public static RequestContext create(long userId) {
        current = new RequestContext(userId);
        return current;
    }

    public long getCurrUserId() {
        return userId;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }
}
