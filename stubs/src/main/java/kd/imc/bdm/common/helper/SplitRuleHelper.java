package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Replacement of the base-data module (kd.imc.bdm): the invoice split rule of an org (bdm_split_rule: createorg or shared, isdefault). */
public class SplitRuleHelper {
    /** Sets the org's default split rule into the field (only when the field is empty unless overwrite). */
    public static void bindSplitRuleByOrg(AbstractFormPlugin plugin, String key, long orgId, boolean overwrite) {
        if (!overwrite && plugin.getView().getModel().getValue(key) != null) return;
        DynamicObject rule = BusinessDataServiceHelper.loadSingle("bdm_split_rule", "id,name,isdefault",
                ImcBaseDataHelper.getMergeRuleFilter(orgId).and("isdefault", "=", true).toArray());
        plugin.getView().getModel().setValue(key, rule);
    }
}
