package kd.imc.bdm.common.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** Replacement of the base-data module (kd.imc.bdm): invoicing orgs (bdm_org) and id filters. */
public class OrgHelper {
    public static QFilter getIdFilter(Collection<?> ids) { return getIdFilter(ids, "id"); }

    public static QFilter getIdFilter(Collection<?> ids, String field) { return new QFilter(field, "in", ids == null ? new ArrayList<>() : ids); }

    /** Orgs authorised for invoicing: the bdm_org records bound to an enterprise. */
    public static List<Long> getAuthOrgs() {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject o : QueryServiceHelper.query("bdm_org", "id,epinfo", null)) {
            if (o.getLong("epinfo") != 0L) ids.add(o.getLong("id"));
        }
        return ids;
    }

    /** All orgs under the org (children, grandchildren...), not the org itself. */
    public static List<Long> getChildrenOrgIds(long orgId) {
        List<Long> result = new ArrayList<>();
        List<Long> level = new ArrayList<>();
        level.add(orgId);
        while (!level.isEmpty()) {
            List<Long> next = new ArrayList<>();
            for (DynamicObject o : QueryServiceHelper.query("bdm_org", "id", new QFilter("parent", "in", level).toArray())) {
                long id = o.getLong("id");
                if (id != orgId && !result.contains(id)) next.add(id);
            }
            result.addAll(next);
            level = next;
        }
        return result;
    }

    /** Enterprises (bdm_enterprise_baseinfo ids) of the orgs the current user has permission on. */
    public static Set<Long> getUserHasPermEpPk() {
        HasPermOrgResult perm = PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId());
        QFilter f = perm.hasAllOrgPerm() ? null : new QFilter("id", "in", perm.getHasPermOrgs());
        Set<Long> eps = new HashSet<>();
        for (DynamicObject o : QueryServiceHelper.query("bdm_org", "epinfo", f == null ? null : f.toArray())) {
            if (o.getLong("epinfo") != 0L) eps.add(o.getLong("epinfo"));
        }
        return eps;
    }
}
