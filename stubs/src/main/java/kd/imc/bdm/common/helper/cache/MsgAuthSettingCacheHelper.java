package kd.imc.bdm.common.helper.cache;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.CheckPhoneEnum;

/** Replacement of the base-data module (kd.imc.bdm): the org's buyer phone/e-mail check setting (bdm_msg_auth_setting: org, checkphone; "1" = required for e-invoices). */
public class MsgAuthSettingCacheHelper {
    /** The org's setting; "" when it has none (no check). */
    public static String getCacheCheckPhoneByOrgId(Long orgId) {
        DynamicObject s = QueryServiceHelper.queryOne("bdm_msg_auth_setting", "checkphone", new QFilter("org", "=", orgId == null ? 0L : orgId).toArray());
        return s == null || s.getString("checkphone") == null ? "" : s.getString("checkphone");
    }

    public static boolean isCheckPhone(Long orgId) { return CheckPhoneEnum.DEFAULT.getCode().equals(getCacheCheckPhoneByOrgId(orgId)); }
}
