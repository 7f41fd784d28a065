/*
 * Form plugin for a print-result dialog: when the dialog's data is created, it reads the keys,
 * type and state sent by the opener, loads those records, and fills labels with either a success
 * summary or the details of the sheet that failed. initView first switches between the success
 * rows and the failure rows, and then each branch writes its own labels. No state is kept between
 * calls.
 */
package kd.imc.sim.formplugin.issuing.paperprint;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.PrintTypeEnum;
import kd.imc.sim.formplugin.issuing.paperprint.control.PrintInvoiceControl;

import org.apache.commons.lang3.StringUtils;

public class InvoicePrintSuccessPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        // The opener must pass "keys" as a JSON array string and must also pass "type" and
        // "state"; a missing one fails at toString or at the Boolean cast.
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // 单据主键
        JSONArray keys = JSONArray.parseArray(customParams.get("keys").toString());
        // 打印类型
        String typeFlag = customParams.get("type").toString();
        // 打印标识
        boolean successState = (Boolean) customParams.get("state");
        // 查询单据
        String formId = PrintInvoiceControl.getFormId(typeFlag);
        // load[0] is read next, so at least one key must resolve to a record; if the result is
        // empty, that line throws an index error.
        DynamicObject[] load = BusinessDataServiceHelper.load(keys.toArray(),
                EntityMetadataCache.getDataEntityType(formId));
        // 单据类型
        String invoiceType = InvoiceType.getDescription(load[0].getString("invoicetype"));

        // The error toast appears only on failure and only when printErrorMsg is non-empty; the
        // failure labels below are filled either way.
        if (!successState && !StringUtils.isEmpty((String) formShowParameter.getCustomParam("printErrorMsg"))) {
            this.getView().showErrorNotification((String) formShowParameter.getCustomParam("printErrorMsg"));
        }
        // Called before the branches so that the list-print branch can afterwards hide the range
        // rows that initView has just shown.
        initView(successState);
        if (successState) {
            if (PrintTypeEnum.INVOICE_PRINT.getType().equals(typeFlag)) {
                // Codes and numbers are sorted separately as strings, so the first and last
                // entries are the lexical minimum and maximum and need not come from the same
                // record. For example, "00000012" and "00000009" give the range
                // "00000009-00000012"; this matches numeric order only for equal-length strings.
                ArrayList<String> codeList = new ArrayList<>(load.length);
                ArrayList<String> noList = new ArrayList<>(load.length);
                for (DynamicObject dObject : load) {
                    codeList.add(dObject.getString("invoicecode"));
                    noList.add(dObject.getString("invoiceno"));
                }
                Collections.sort(codeList);
                Collections.sort(noList);

                Integer success = load.length;
                // %1$s receives the invoice type description and %2$s the number of loaded
                // records, so three records give a count of 3.
                String successnoStr = ResManager.loadKDString("本次共打印%1$s%2$s张。", "InvoicePrintSuccessPlugin_4",
                        "imc-sim-formplugin", new Object[0]);
                Label successno = this.getView().getControl("successno");
                successno.setText(String.format(successnoStr, invoiceType, success));
                String invoicecodeStr = "%s-%s";
                Label invoicecode = this.getView().getControl("invoicecode");
                invoicecode.setText(String.format(invoicecodeStr, codeList.get(0), codeList.get(codeList.size() - 1)));
                String invoicenoStr = "%s-%s";
                Label invoiceno = this.getView().getControl("invoiceno");
                invoiceno.setText(String.format(invoicenoStr, noList.get(0), noList.get(noList.size() - 1)));
            } else {
                Integer success = load.length;
                String successnoStr = ResManager.loadKDString("本次共打印%1$s清单%2$s张。", "InvoicePrintSuccessPlugin_5",
                        "imc-sim-formplugin", new Object[0]);
                Label successno = this.getView().getControl("successno");
                successno.setText(String.format(successnoStr, invoiceType, success));


                // List printing shows no code or number range, so both range rows are hidden again
                // here.
                this.getView().setVisible(Boolean.FALSE, "invoicecodeflex");
                this.getView().setVisible(Boolean.FALSE, "invoicenoflex");
            }
        } else {
            // Failure wording: QD_PRINT selects the list message, and any other type falls back to
            // the plain invoice message.
            String successnoStr = "";
            if (PrintTypeEnum.QD_PRINT.getType().equals(typeFlag)) {
                successnoStr =
                        ResManager.loadKDString("第%1$s张%2$s清单打印失败。", "InvoicePrintSuccessPlugin_6",
                                "imc-sim-formplugin", new Object[0]);
            } else {
                successnoStr =
                        ResManager.loadKDString("第%1$s张%2$s打印失败。", "InvoicePrintSuccessPlugin_7",
                                "imc-sim-formplugin", new Object[0]);
            }
            Label successno = this.getView().getControl("successno");
            // defeatNum is the position of the failing sheet and fills %1$s; the type description
            // fills %2$s.
            successno.setText(String.format(successnoStr, customParams.get("defeatNum"), invoiceType));
            Label invoicecode = this.getView().getControl("invcode");
            // The failure path also requires "invoicecode" and "invoiceno" in the custom params,
            // because toString is called on both.
            invoicecode.setText(customParams.get("invoicecode").toString());
            Label invoiceno = this.getView().getControl("invno");
            invoiceno.setText(customParams.get("invoiceno").toString());
        }
    }

    // 根据结果展示内容
    private void initView(Boolean success) {
        // The failure rows (invcode/invno) and the success rows (invoicecode/invoiceno) are always
        // shown as opposites of each other.
        this.getView().setVisible(!success, "invcodeflex");
        this.getView().setVisible(!success, "invnoflex");
        this.getView().setVisible(success, "invoicecodeflex");
        this.getView().setVisible(success, "invoicenoflex");
    }
}
