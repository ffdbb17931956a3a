package kd.bos.context;

/** Stand-in of the host's per-thread request context; the host example fills it from the headers. */
public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(() -> new RequestContext(0L, null, null, null, ""));

    private final long currUserId;
    private final String userName;
    private final String tenantId;
    private final String orgId;
    private final String clientFullContextPath;

    public RequestContext(long currUserId, String userName, String tenantId, String orgId, String clientFullContextPath) {
        this.currUserId = currUserId;
        this.userName = userName;
        this.tenantId = tenantId;
        this.orgId = orgId;
        this.clientFullContextPath = clientFullContextPath;
    }

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static void set(RequestContext context) {
        CURRENT.set(context);
    }

    public long getCurrUserId() { return currUserId; }
    public String getUserName() { return userName; }
    public String getTenantId() { return tenantId; }
    public String getOrgId() { return orgId; }
    public String getClientFullContextPath() { return clientFullContextPath; }
}
