/*
 * Checks that the current user holds a permission item for the organisations of the selected
 * records. Both checks find each record's organisation through orgOf, collect the distinct ids and
 * ask PermissionHelper about each id, throwing KDBizException at the first refusal. The first
 * check also demands that all records share a single organisation.
 */
package kd.imc.sim.common.helper;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;

/**
 * 所选数据的组织权限校验
 */
public class CheckCurrentOrgHelper {

    private CheckCurrentOrgHelper() {
    }

    /**
     * Prefers orgid and falls back to org only when orgid resolves to 0; a record with neither
     * yields 0, which is then checked like any other id.
     */
    private static long orgOf(DynamicObject data) {
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(data.get("orgid"));
        return orgId != 0L ? orgId : DynamicObjectUtil.getDynamicObjectLongValue(data.get("org"));
    }

    /** 所选数据须属于同一组织，且当前用户有该组织的相应权限，否则报错 */
    public static void checkPermissonAndIsSameOrg(AbstractFormPlugin plugin, ImcPermItemEnum permItem, DynamicObject[] datas) {
        Set<Long> orgIds = new HashSet<>();
        for (DynamicObject data : datas) {
            orgIds.add(orgOf(data));
        }
        // The same-organisation rule is tested before permissions, so a mixed selection reports
        // that error even when every organisation is permitted. An empty array passes both loops
        // without any permission call.
        if (orgIds.size() > 1) {
            throw new KDBizException(ResManager.loadKDString("请选择同一组织的数据。", "CheckCurrentOrgHelper_0", "imc-sim-common"));
        }
        for (Long orgId : orgIds) {
            if (!PermissionHelper.checkOrgPermission(plugin, permItem, orgId)) {
                throw new KDBizException(String.format(ResManager.loadKDString("您没有所选组织的“%s”权限。", "CheckCurrentOrgHelper_1",
                        "imc-sim-common"), permItem.getDescription()));
            }
        }
    }

    /** 所选数据的组织都须有相应权限，返回这些组织 */
    public static Set<Long> checkSelectRowsCurrentAuthor(AbstractFormPlugin plugin, ImcPermItemEnum permItem, DynamicObject[] datas) {
        // LinkedHashSet keeps first-seen order, so the permission checks and the returned ids
        // follow the selection order.
        Set<Long> orgIds = new LinkedHashSet<>();
        for (DynamicObject data : datas) {
            orgIds.add(orgOf(data));
        }
        for (Long orgId : orgIds) {
            if (!PermissionHelper.checkOrgPermission(plugin, permItem, orgId)) {
                throw new KDBizException(String.format(ResManager.loadKDString("您没有所选数据组织的“%s”权限。", "CheckCurrentOrgHelper_2",
                        "imc-sim-common"), permItem.getDescription()));
            }
        }
        return orgIds;
    }

    /**
     * Returns the same set and throws the same errors as the three-argument overload.
     */
    public static Set<Long> checkSelectRowsCurrentAuthor(AbstractFormPlugin plugin, ImcPermItemEnum permItem, String entity, DynamicObject[] datas) {
        return checkSelectRowsCurrentAuthor(plugin, permItem, datas);
    }
}
