/*
 * Edits one "bdm_split_hs_config" record whose id comes in the "id" custom parameter. On open it
 * copies the record's split rule, number-digit rule, digit limit and fixed split-price quantity
 * into form fields, and picks the radio choice that shows either the quantity panel or the price
 * panel. Save reloads the record by the cached id and writes the four values back. The radio
 * choice itself is never saved and only controls which panels are visible.
 */
package kd.imc.sim.formplugin.bill.billsplit;

import com.google.common.collect.ImmutableSet;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 功能说明：含税拆分规则设置
 **/
public class HsAmountSplitRulePlugin extends AbstractFormPlugin {
    /**
     * 拆分规则
     */
    private static final String GROUP_SPLIT_RULE = "splitrule";
    /**
     * 数量处理规则
     */
    private static final String GROUP_DEAL_NUM_RULE = "dealnum";
    /**
     * 数量位数限制
     */
    private static final String KEY_NUMBER_DIGIT_LIMIT = "numberdigitlimit";
    /**
     * 拆分单价固定数量
     */
    private static final String KEY_SPLIT_PRICE_FIXED_NUM = "splitpricefixednum";


    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 获取配置id
        Object id = this.getView().getFormShowParameter().getCustomParam("id");
        // The id is cached so save, which runs in a later event, can reload the same record.
        this.getPageCache().put("cacheId", id.toString());
        DynamicObject hsConfigDO = BusinessDataServiceHelper.loadSingle(id, "bdm_split_hs_config");
        if (!StringUtils.isEmpty(hsConfigDO.getString(GROUP_SPLIT_RULE))) {
            this.getView().getModel().setValue(GROUP_SPLIT_RULE, hsConfigDO.getString(GROUP_SPLIT_RULE));
        }
        if (!StringUtils.isEmpty(hsConfigDO.getString("numberdigitrule"))) {
            // The record's "numberdigitrule" is shown in the "dealnum" form field, and save writes
            // it back the same way.
            this.getView().getModel().setValue(GROUP_DEAL_NUM_RULE, hsConfigDO.getString("numberdigitrule"));
        }
        if (hsConfigDO.get("numberdigit") != null) {
            this.getView().getModel().setValue(KEY_NUMBER_DIGIT_LIMIT, hsConfigDO.getString("numberdigit"));
        }
        this.getView().getModel().setValue(KEY_SPLIT_PRICE_FIXED_NUM, hsConfigDO.getBigDecimal("splitpricefixednum"));
        // Split rules "1" and "2" select radio value "1" and hide the price panel; any other rule,
        // including an empty one, selects "2" and hides the quantity panel.
        ImmutableSet<String> splitRuleByNum = ImmutableSet.of("1", "2");
        if (splitRuleByNum.contains(hsConfigDO.getString("splitrule"))) {
            this.getView().getModel().setValue("radiogroupfield", "1");
            this.getView().setVisible(Boolean.FALSE, "flexpanelprice");
        } else {
            this.getView().getModel().setValue("radiogroupfield", "2");
            this.getView().setVisible(Boolean.FALSE, "flexpanelnum");
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if (evt.getItemKey().equals("save")) {
            save();
        } else if (evt.getItemKey().equals("exit")) {
            this.getView().close();
        }
    }

    /**
     * 保存设置好的拆分规则
     */
    private void save() {
        // The record is loaded again rather than reused from opening, so only the four edited
        // fields are overwritten on the current stored copy.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(this.getPageCache().get("cacheId"), "bdm_split_hs_config");
        dynamicObject.set("splitrule", this.getModel().getValue(GROUP_SPLIT_RULE));
        dynamicObject.set("numberdigit", this.getModel().getValue(KEY_NUMBER_DIGIT_LIMIT));
        dynamicObject.set("numberdigitrule", this.getModel().getValue(GROUP_DEAL_NUM_RULE));
        dynamicObject.set("splitpricefixednum", this.getModel().getValue(KEY_SPLIT_PRICE_FIXED_NUM));
        ImcSaveServiceHelper.update(dynamicObject);
        this.getView().showSuccessNotification(ResManager.loadKDString("设置含税拆分规则成功。", "HsAmountSplitRulePlugin_0", "imc-sim-formplugin"));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if ("radiogroupfield".equals(name)) {
            // Only the first change entry is read; radio value "1" shows the quantity panels and
            // any other value shows the price panel.
            ChangeData changeData = e.getChangeSet()[0];
            if ("1".equals(changeData.getNewValue())) {
                this.getView().setVisible(Boolean.TRUE, "flexpanelnum");
                this.getView().setVisible(Boolean.TRUE, "flexpanelap5");
                this.getView().setVisible(Boolean.FALSE, "flexpanelprice");
            } else {
                this.getView().setVisible(Boolean.TRUE, "flexpanelprice");
                this.getView().setVisible(Boolean.FALSE, "flexpanelnum");
                this.getView().setVisible(Boolean.FALSE, "flexpanelap5");
            }
        }
    }
}
