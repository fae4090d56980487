// Stand-in for the platform API (kd.bos): organisations a user may access.
package kd.bos.permission.api;

import java.util.List;

public class HasPermOrgResult {

    private final boolean allOrgPerm;
    private final List<Long> orgs;

    public HasPermOrgResult(boolean allOrgPerm, List<Long> orgs) {
        this.allOrgPerm = allOrgPerm;
        this.orgs = orgs;
    }

    /** True when the user may access every organisation (the org list is then not a limit). */
    public boolean hasAllOrgPerm() {
        return allOrgPerm;
    }

    public List<Long> getHasPermOrgs() {
        return orgs;
    }
}
