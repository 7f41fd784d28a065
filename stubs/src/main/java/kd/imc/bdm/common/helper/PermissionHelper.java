package kd.imc.bdm.common.helper;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;

/** Replacement of the base-data module (kd.imc.bdm): permission checks, asked of the host's PermissionServiceHelper. */
public class PermissionHelper {
    private static final String APP = "sim";

    private static String entityOf(AbstractFormPlugin plugin) { return plugin.getView().getEntityId(); }

    public static boolean hasPermission(String app, String entity, long orgId, ImcPermItemEnum item) {
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), orgId, app, entity, item.getPermId()) == 1;
    }

    /** Throws when the current user lacks the permission item on the entity in the org. */
    public static void checkPermission(String app, String entity, long orgId, ImcPermItemEnum item) {
        if (!hasPermission(app, entity, orgId, item)) {
            throw new KDBizException(String.format("无“%s”的“%s”权限，请联系管理员。", entity, item.getDescription()));
        }
    }

    public static void checkPermission(String app, String entity, ImcPermItemEnum item) {
        checkPermission(app, entity, RequestContext.get().getOrgId(), item);
    }

    public static void checkPermission(AbstractFormPlugin plugin, ImcPermItemEnum item) {
        checkPermission(APP, entityOf(plugin), RequestContext.get().getOrgId(), item);
    }

    public static boolean checkOrgPermission(AbstractFormPlugin plugin, ImcPermItemEnum item, Long orgId) {
        return hasPermission(APP, entityOf(plugin), orgId == null ? RequestContext.get().getOrgId() : orgId, item);
    }

    public static boolean checkOrgPermission(AbstractFormPlugin plugin, ImcPermItemEnum item, String entity, long orgId) {
        return hasPermission(APP, entity, orgId, item);
    }
}
