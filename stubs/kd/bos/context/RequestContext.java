// Stand-in for the host platform's API (not part of the product): the current user and org, taken from the data file's "context".
package kd.bos.context;

public class RequestContext {
    private static volatile RequestContext current = new RequestContext(0L, "", 0L);
    private final long userId;
    private final String userName;
    private final long orgId;

    public RequestContext(long userId, String userName, long orgId) {
        this.userId = userId;
        this.userName = userName;
        this.orgId = orgId;
    }

    public static RequestContext get() {
        return current;
    }

    public static RequestContext getOrCreate() {
        return current;
    }

    public static void set(RequestContext context) {
        current = context;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public long getCurrUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public long getOrgId() {
        return orgId;
    }

    @Override
    public String toString() {
        return "RequestContext{user=" + userId + ", org=" + orgId + "}";
    }
}
