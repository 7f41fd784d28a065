/*
 * Issues invoices for selected original bills. issuePush loads the bills by id, rejects a mix of
 * invoice kinds through checkOnlyType, reads the device-selection parameters, passes everything to
 * IssueInvoiceControlHelper.issueInvoice, then shows either a success count or a per-bill failure
 * list and refreshes the view.
 */
package kd.imc.sim.formplugin.bill.originalbill.control;

import java.util.Arrays;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.formplugin.issuing.helper.IssueInvoiceControlHelper;

/**
 * 原始单据开票：票种一致性校验、按所选设备同步生成待开发票并推送开票
 */
public class OriginalBillPluginIssueControl {

    /**
     * 所选单据不能同时包含数电票和非数电票
     */
    public static void checkOnlyType(DynamicObject[] bills) {
        // Counts the all-electronic bills; a mix throws, while all or none passes. For example, 1
        // of 3 throws, and an empty array passes with a count of 0.
        long allE = Arrays.stream(bills).filter(b -> InvoiceUtils.isAllEInvoice(b.getString("invoicetype"))).count();
        if (allE != 0 && allE != bills.length) {
            throw new KDBizException(ResManager.loadKDString("不能同时选择数电发票和非数电发票（纸质/电子）的单据开票，请重新选择。",
                    "OriginalBillPluginIssueControl_0", "imc-sim-formplugin"));
        }
    }

    /**
     * 按设备选择弹窗返回的参数（jqbh、terminalNo、account、isMergeBill、isMergeBillDetail、is2MQ）开票，提示结果并刷新
     */
    public static void issuePush(AbstractFormPlugin plugin, Object[] billIds, Map<String, Object> params) {
        DynamicObject[] bills = BusinessDataServiceHelper.load(billIds, EntityMetadataCache.getDataEntityType("sim_original_bill"));
        // When no bill loads, only a tip is shown and no refresh runs.
        if (bills.length == 0) {
            plugin.getView().showTipNotification(ResManager.loadKDString("未查询到相关开票申请单。", "OriginalBillPluginIssueControl_1", "imc-sim-formplugin"));
            return;
        }
        checkOnlyType(bills);
        // Missing parameters become empty strings; the flags are set only for Boolean.TRUE, so a
        // string "true" counts as false, and is2MQ maps to autoIssue 1.
        String jqbh = str(params.get("jqbh"));
        String terminalNo = str(params.get("terminalNo"));
        String account = str(params.get("account"));
        int autoIssue = Boolean.TRUE.equals(params.get("is2MQ")) ? 1 : 0;
        Map<String, Object> result = IssueInvoiceControlHelper.issueInvoice(bills, jqbh, terminalNo, account, autoIssue,
                Boolean.TRUE.equals(params.get("isMergeBill")), Boolean.TRUE.equals(params.get("isMergeBillDetail")));
        @SuppressWarnings("unchecked")
        Map<Long, String> failed = (Map<Long, String>) result.get("failedInfo");
        if (failed == null || failed.isEmpty()) {
            plugin.getView().showSuccessNotification(String.format(ResManager.loadKDString("%s张单据已提交开票。", "OriginalBillPluginIssueControl_2",
                    "imc-sim-formplugin"), bills.length));
        } else {
            StringBuilder msg = new StringBuilder();
            // Failure lines follow the order of the loaded bills as "billno：reason"; the final
            // line break is trimmed, and the count shown is failed.size().
            for (DynamicObject bill : bills) {
                String reason = failed.get(bill.getLong("id"));
                if (reason != null) {
                    msg.append(bill.getString("billno")).append("：").append(reason).append("\r\n");
                }
            }
            plugin.getView().showErrorNotification(String.format(ResManager.loadKDString("%1$s张单据开票失败：%2$s", "OriginalBillPluginIssueControl_3",
                    "imc-sim-formplugin"), failed.size(), msg.toString().trim()));
        }
        // The refresh runs after both success and failure.
        plugin.getView().invokeOperation("refresh");
    }

    private static String str(Object value) {
        return value == null ? "" : String.valueOf(value);
    }
}
