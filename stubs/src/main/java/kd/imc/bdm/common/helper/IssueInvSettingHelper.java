package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Replacement of the base-data module (kd.imc.bdm): the org's issue settings (bdm_issue_inv_setting by org); an unsaved empty setting when it has none. */
public class IssueInvSettingHelper {
    public static DynamicObject getIssueInvSetting(Long orgId) {
        DynamicObject s = BusinessDataServiceHelper.loadSingle("bdm_issue_inv_setting", "org,fieldtolong", new QFilter("org", "=", orgId == null ? 0L : orgId).toArray());
        return s != null ? s : BusinessDataServiceHelper.newDynamicObject("bdm_issue_inv_setting");
    }
}
