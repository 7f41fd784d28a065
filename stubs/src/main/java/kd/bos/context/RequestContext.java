package kd.bos.context;

import java.util.UUID;

/**
 * Stand-in of the host platform (kd.bos): the current user, organisation and tenant of the calling
 * thread. The driver (or a test) sets them on {@code get()}; a new thread starts from a copy of the defaults.
 */
public class RequestContext implements Cloneable {
    private static final RequestContext DEFAULT = new RequestContext();
    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(DEFAULT::copy);

    private String userId = "1";
    private String userName = "administrator";
    private long orgId = 1L;
    private String tenantId = "tenant";
    private String accountId = "account";
    private String lang = "zh_CN";
    private String globalSessionId = UUID.randomUUID().toString();
    private String traceId = UUID.randomUUID().toString();
    private String clientFullContextPath = "http://localhost:8080/ierp/";

    /** The context of the calling thread. */
    public static RequestContext get() {
        return CURRENT.get();
    }

    /** Makes a copy of {@code ctx} the context of the calling thread, and returns that copy. */
    public static RequestContext copyAndSet(RequestContext ctx) {
        RequestContext c = ctx.copy();
        CURRENT.set(c);
        return c;
    }

    /** Makes {@code ctx} itself the context of the calling thread. */
    public static void set(RequestContext ctx) {
        CURRENT.set(ctx);
    }

    private RequestContext copy() {
        try {
            return (RequestContext) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public String getUserName() {
        return userName;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getClientFullContextPath() {
        return clientFullContextPath;
    }
}
