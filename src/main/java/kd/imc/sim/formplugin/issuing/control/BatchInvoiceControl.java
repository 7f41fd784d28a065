/*
 * Static helpers for batch issuing. checkSelectData checks a selection and returns its single
 * invoice type. doBatchInvoice or doBatchVehicleInvoice then stamp device and terminal, or device
 * and account, onto the invoices and hand them to IssueInvoiceMqHelper. checkAsyncInvoiceIssuing
 * is a separate guard against reissuing an invoice that is still in progress.
 */
package kd.imc.sim.formplugin.issuing.control;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;

/**
 * 批量开票：选择数据校验，提交开票队列
 */
public class BatchInvoiceControl {

    private BatchInvoiceControl() {
    }

    /**
     * 批量开票（或作废重开）的选择校验：同一组织、同一发票种类；待开数据不能是已开票、已提交或开票中。返回发票种类
     */
    public static String checkSelectData(DynamicObject[] invoices, boolean isWait) {
        // Rejecting an empty selection first guarantees the final iterator().next() has an
        // element.
        if (invoices == null || invoices.length == 0) {
            throw new KDBizException(ResManager.loadKDString("请至少选中一行数据。", "BatchInvoiceControl_0", "imc-sim-formplugin"));
        }
        Set<String> types = new HashSet<>(2);
        Set<Long> orgs = new HashSet<>(2);
        for (DynamicObject invoice : invoices) {
            // A null type counts as "", so null and "" are one type, while "" and "X" are two.
            types.add(StringUtils.defaultString(invoice.getString("invoicetype")));
            orgs.add(DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("orgid")));
            String status = invoice.getString("issuestatus");
            // Status is checked inside the loop, so the first invoice with a bad status is
            // reported before any organization or type mismatch. When isWait is false, status is
            // not checked at all.
            if (isWait && (IssueStatusEnum.ok.getCode().equals(status) || IssueStatusEnum.submit.getCode().equals(status)
                    || IssueStatusEnum.underway.getCode().equals(status))) {
                throw new KDBizException(String.format(ResManager.loadKDString("流水号“%s”已开票、已提交或开票中，不能重复开票。", "BatchInvoiceControl_1",
                        "imc-sim-formplugin"), invoice.getString("orderno")));
            }
        }
        // Organization is checked before type, so a mixed selection reports the organization error
        // first.
        if (orgs.size() > 1) {
            throw new KDBizException(ResManager.loadKDString("请选择同一组织的数据。", "BatchInvoiceControl_2", "imc-sim-formplugin"));
        }
        if (types.size() > 1) {
            throw new KDBizException(ResManager.loadKDString("请选择同一发票种类的数据。", "BatchInvoiceControl_3", "imc-sim-formplugin"));
        }
        return types.iterator().next();
    }

    /** 按所选设备、终端批量提交开票队列（设备为空时保留发票原设备） */
    public static void doBatchInvoice(String devNo, String terminalNo, DynamicObject[] invoices) {
        submit(devNo, "terminalno", terminalNo, invoices);
    }

    /** 机动车发票批量提交开票队列：税控设备或数电账号 */
    public static void doBatchVehicleInvoice(String devNo, String account, DynamicObject[] invoices) {
        submit(devNo, "account", account, invoices);
    }

    /** 非空的设备编号与 field 值写入各发票后提交开票队列 */
    private static void submit(String devNo, String field, String value, DynamicObject[] invoices) {
        for (DynamicObject invoice : invoices) {
            // A blank device number keeps the invoice's existing jqbh, and a blank value keeps the
            // existing terminal or account. The changes are made only in memory before the
            // invoices are submitted.
            if (StringUtils.isNotBlank(devNo)) {
                invoice.set("jqbh", devNo);
            }
            if (StringUtils.isNotBlank(value)) {
                invoice.set(field, value);
            }
        }
        IssueInvoiceMqHelper.submitInvoice2MQ(invoices);
    }

    /** 发票已提交税局、结果待返回（开票中）时不能再次开具，避免重复开票 */
    public static boolean checkAsyncInvoiceIssuing(DynamicObject invoice) {
        // Only the underway status counts; an invoice in submit status returns false.
        return IssueStatusEnum.underway.getCode().equals(invoice.getString("issuestatus"));
    }
}
