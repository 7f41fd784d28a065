/*
 * Supports the form for adding one summary record. On a new record it presets the summary month to
 * the month before the current one. It limits the org picker to orgs the user may save for that
 * are linked to direct-channel enterprise entities. When an org is picked, it copies that org's
 * entity and the entity's role onto the form.
 */
package kd.imc.sim.formplugin.lqpt;

import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;

public class SimLqptSummaryAddPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    @Override
    public void afterCreateNewData(EventObject e) {
        // 默认当前月的上一月
        getModel().setValue("summarymonth", DateUtils.addMonth(DateUtils.trunc(new Date()), -1));
    }

    @Override
    public void registerListener(EventObject e) {
        BasedataEdit basedataEdit = this.getView().getControl("org");
        basedataEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // A fresh SimLqptSummaryPlugin is built only to reuse getOrgFilter, which reads the
        // request context and queries services but no view or model state.
        beforeF7SelectEvent.setCustomQFilters(new SimLqptSummaryPlugin().getOrgFilter(ImcPermItemEnum.ITEM_SAVE));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if ("org".equals(e.getProperty().getName())) {
            // 根据组织带入实体
            DynamicObject org = BusinessDataServiceHelper.loadSingle("bdm_org", "epinfo", new QFilter("id", "=",
                DynamicObjectUtil.getDynamicObjectLongValue(e.getChangeSet()[0].getNewValue())).toArray());
            if (org != null) {
                DynamicObject epInfo = org.getDynamicObject("epinfo");
                // Only the first change row's new value is read. If the org is missing or has no
                // entity, epinfo and enterpriserole keep whatever values they held before.
                if (epInfo != null) {
                    getModel().setValue("epinfo", epInfo);
                    getModel().setValue("enterpriserole", epInfo.getString("enterpriserole"));
                }
            }
        }
    }
}
