/*
 * Receives original-bill ids as "pks", shows their count and totals, and collects the match
 * options to return to the opener as a MatchRequest. afterCreateNewData loads the bills, sums
 * invoiceamount and totaltax, presets the match rule from the org's setting and sets orgid from
 * the first bill. Clicking btnok checks that a match rule is set, fills a MatchRequest from "pks"
 * and the model fields, returns it to the parent and closes the dialog.
 */
package kd.imc.sim.formplugin.bill.matchbill;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.formplugin.bill.matchbill.service.MatchRequest;

public class NegativeBillMatchDialogPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 获取入参
        JSONArray jsonArray = (JSONArray) getView().getFormShowParameter().getCustomParam("pks");
        // Without "pks", the form keeps its defaults: no match rule preset, no tip text and no
        // org.
        if (Objects.isNull(jsonArray)) {
            return;
        }
        // 获取原始单价税合计
        DynamicObject[] bills = BusinessDataServiceHelper.load("sim_original_bill", String.join("," ,
                "orgid", "invoiceamount", "totaltax")
                , new QFilter("id", "in", jsonArray.toArray()).toArray());
        // Both sums start at zero and are rounded only for display; for example, bills of 100.005
        // and 50 give 150.005, shown as 150.01 with HALF_UP.
        BigDecimal amountSum = BigDecimal.ZERO;
        BigDecimal taxSum = BigDecimal.ZERO;
        for (DynamicObject bill : bills) {
            amountSum = amountSum.add(bill.getBigDecimal("invoiceamount"));
            taxSum = taxSum.add(bill.getBigDecimal("totaltax"));
        }
        // The org comes from the first loaded bill, so at least one bill must load; the other
        // bills' orgs are not checked here.
        QFilter filter = ImcBaseDataHelper.getBillMatchSettingFilter(bills[0].get("orgid"));
        DynamicObject matchSetting = BusinessDataServiceHelper.loadSingle("bdm_match_ori_inv_setting", "", filter.toArray());
        // If the org has no match setting, matchrule stays empty, and btnok will then stop with an
        // error.
        if (matchSetting != null) {
            getModel().setValue("matchrule", matchSetting);
        }
        Label tipLabel = getControl("tiplabel");
        tipLabel.setText(String.format(ResManager.loadKDString("本次待处理单据%1$s条，价税合计%2$s元，税额%3$s元。确认继续匹配？",
                "NegativeBillMatchDialogPlugin_0", "imc-sim-formplugin", new Object[0]),
                bills.length, amountSum.setScale(2, BigDecimal.ROUND_HALF_UP), taxSum.setScale(2, BigDecimal.ROUND_HALF_UP)));
        // 获取核算组织
        getModel().setValue("orgid",  bills[0].get("orgid"));
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("btnok".equals(key)) {
            DynamicObject matchrule = (DynamicObject) getModel().getValue("matchrule");
            DynamicObject matchRedConfirmRule = (DynamicObject) getModel().getValue("matchconfirmrule");
            // The match rule is required, while matchconfirmrule is optional and handled below.
            if (matchrule == null) {
                getView().showErrorNotification(ResManager.loadKDString("匹配配置不能为空。",
                        "NegativeBillMatchDialogPlugin_1", "imc-sim-formplugin", new Object[0]));
                return;
            }
            MatchRequest request = new MatchRequest();
            // The same "pks" list received from the opener is passed back unchanged, so the
            // request carries original-bill ids.
            request.setPks((List) getView().getFormShowParameter().getCustomParam("pks"));
            request.setMergeBill((Boolean) getModel().getValue("ismergebill"));
            request.setMergeBillDetail((Boolean) getModel().getValue("ismergebilldetail"));
            request.setRedreason((String) getModel().getValue("redreason"));
            request.setOrgId(DynamicObjectUtil.getDynamicObjectLongValue(getModel().getValue("orgid")));
            request.setMatchRule((Long) matchrule.getPkValue());
            // The red-confirm rule is set only when one was chosen; otherwise the request keeps
            // its own default for it.
            if (Objects.nonNull(getModel().getValue("matchconfirmrule"))) {
                request.setMatchRedConfirmRule((Long) matchRedConfirmRule.getPkValue());
            }
            getView().returnDataToParent(request); //将数据返回给前端界面
            getView().close();
        }
    }

}
