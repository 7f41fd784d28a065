package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Replacement of the base-data module (kd.imc.bdm): the org's buyer-title address settings (bdm_invice_title_adr_ctr by org); null when it has none. */
public class InvTitleSettingHelper {
    public static DynamicObject getInvTitleSetting(long orgId) {
        return BusinessDataServiceHelper.loadSingle("bdm_invice_title_adr_ctr", "org,iscomplete", new QFilter("org", "=", orgId).toArray());
    }
}
