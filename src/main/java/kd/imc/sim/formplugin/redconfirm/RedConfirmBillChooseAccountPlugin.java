/*
 * Drives a dialog where the user picks the tax bureau account for an action on red confirmation
 * bills, and hands the choice back to the opening form. On creation it fills the account dropdown
 * for the caller's tax number and preselects an account. It also shows a hint that matches the
 * operation key and totals the amount and tax of the selected bills. When OK is clicked, it adds
 * the account, and the account's drawer if an account is set, to the custom parameters and returns
 * them to the parent.
 */
package kd.imc.sim.formplugin.redconfirm;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.util.ViewUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description  选择开票账号
 **/
public class RedConfirmBillChooseAccountPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String taxNo = (String) formShowParameter.getCustomParam("taxNo");
        DynamicObject accountObj = AllEleAuthHelper.getAccountByTaxNo(taxNo);
        // The pair's value is the dropdown map of accounts, and its key serves below as the
        // default when no valid earlier choice was passed in.
        Pair<String, Map<String, String>> accountList = AllEleAuthHelper.getAccountList(accountObj, true);
        ViewUtil.setDropDownViewData(this, "account", accountList.getValue());
        //如果预先选中过，并且在accountList内，则默认带出。
        String account = (String) formShowParameter.getCustomParam("account");
        // An earlier choice wins only if it is still among the offered accounts; otherwise the
        // pair's key is used if it is non-blank, and if both fail the field is left unset.
        if (StringUtils.isNotBlank(account) && accountList.getValue().containsKey(account)) {
            this.getView().getModel().setValue("account", account);
        } else if (StringUtils.isNotBlank(accountList.getKey())) {
            this.getView().getModel().setValue("account", accountList.getKey());
        }
        String operateKey = (String) formShowParameter.getCustomParam("operateKey");
        this.getModel().setValue("operatekey", operateKey);
        Label labelAp = this.getControl("labelap");
        // The hint panel is shown by default and hidden only for the btn_red key; keys other than
        // the two matched below keep the label's existing text.
        this.getView().setVisible(Boolean.TRUE, "flexpanelap1");
        if (RedConfirmBatchEnum.CONFIRMING.getOpKey().equals(operateKey)) {
            labelAp.setText(ResManager.loadKDString("当本企业为“销方”，“红字确认单”确认后，电子税局将自动开票，红票开票人为确认人。", "RedConfirmBillChooseAccountPlugin_0", "imc-sim-formplugin", new Object[0]));
        } else if ("batch_red".equals(operateKey)) {
            labelAp.setText(ResManager.loadKDString("当红字确认单电子税局已“自动开票”，点击“红冲”操作可获取税局已开具的红票。", "RedConfirmBillChooseAccountPlugin_1", "imc-sim-formplugin", new Object[0]));
        } else if (RedConfirmBatchEnum.RED.getOpKey().equals(operateKey)) {
            this.getView().setVisible(Boolean.FALSE, "flexpanelap1");
        }

        JSONArray pkIds = formShowParameter.getCustomParam("pkIds");
        // pkIds goes straight into the in filter, and only the two total fields are read.
        DynamicObjectCollection redConfirms = QueryServiceHelper.query("sim_red_confirm_bill",
                String.join(",", "totaltax", "totalamount"), new QFilter("id", "in", pkIds).toArray());
        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal totalTax = BigDecimal.ZERO;
        // Sums at full precision and rounds half up to two decimals only for display, so 10.004
        // plus 10.004 shows as 20.01 rather than 20.00.
        for (DynamicObject redConfirm : redConfirms) {
            totalAmount = totalAmount.add(redConfirm.getBigDecimal("totalamount"));
            totalTax = totalTax.add(redConfirm.getBigDecimal("totaltax"));
        }
        Label summaryLabel = this.getControl("summarylabel");
        // The count is of bills the query actually found, which can be fewer than the ids passed
        // in.
        summaryLabel.setText(String.format(ResManager.loadKDString("总计提交“红字确认单”%1$s条，“价税合计”%2$s元，税额%3$s元。", "RedConfirmBillChooseAccountPlugin_2", "imc-sim-formplugin", new Object[0]),
                redConfirms.size(), totalAmount.setScale(2, java.math.RoundingMode.HALF_UP),
                totalTax.setScale(2, java.math.RoundingMode.HALF_UP)));


    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        if ("btnok".equals(control.getKey())) {
            // Returns the custom parameters with account and drawer added, so the parent also gets
            // the entries the dialog was opened with.
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            customParams.put("account", this.getModel().getValue("account"));
            if (StringUtils.isNotBlank(this.getModel().getValue("account"))) {
                // taxNo must be present among the custom parameters here, since toString is called
                // on it.
                customParams.put("drawer", AllEleAuthHelper.getDrawerByAccount(customParams.get("taxNo").toString(),
                        this.getModel().getValue("account").toString()));
            }
            this.getView().returnDataToParent(customParams);
            this.getView().close();
        }
    }
}
