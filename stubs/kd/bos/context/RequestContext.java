// Stand-in for the platform API (kd.bos): who is calling (user, org, tenant), bound to the thread; the run sets it.
package kd.bos.context;

import java.io.Serializable;
import java.util.UUID;

import kd.bos.lang.Lang;

public class RequestContext implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final InheritableThreadLocal<RequestContext> CURRENT = new InheritableThreadLocal<>();
    private static volatile RequestContext global = new RequestContext();

    private String userId = "1";
    private long orgId = 1L;
    private String tenantId = "tenant";
    private String accountId = "account";
    private String userName = "user";
    private String traceId = UUID.randomUUID().toString();
    private Lang lang = Lang.zh_CN;

    public static RequestContext get() {
        RequestContext ctx = CURRENT.get();
        return ctx == null ? global : ctx;
    }

    /** Installs a copy of the context on the current thread and returns it. */
    public static RequestContext copyAndSet(RequestContext ctx) {
        RequestContext copy = ctx.copy();
        CURRENT.set(copy);
        return copy;
    }

    public static void set(RequestContext ctx) {
        CURRENT.set(ctx);
    }

    /** The context every thread sees unless it has set its own (the host sets it from the run). */
    public static void setGlobal(RequestContext ctx) {
        global = ctx;
        CURRENT.remove();
    }

    public RequestContext copy() {
        RequestContext c = new RequestContext();
        c.userId = userId;
        c.orgId = orgId;
        c.tenantId = tenantId;
        c.accountId = accountId;
        c.userName = userName;
        c.traceId = traceId;
        c.lang = lang;
        return c;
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

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getTraceId() {
        return traceId;
    }

    public Lang getLang() {
        return lang;
    }
}
