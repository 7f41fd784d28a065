/*
 * Loads application bills and invoices, and undoes invoice links when bills are deleted.
 * queryInvoice loads invoices one code/number pair at a time and skips pairs without a number;
 * invalidBillDelete clears billstatus on those invoices and saves them. redBillDelete removes
 * relation rows whose source is a deleted red bill. It then clears billstatus on each bill's blue
 * invoice through invalidBillDelete, leaving out pairs that the caller passes in invalidCodeNos.
 */
package kd.imc.sim.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;

/**
 * 开票申请单查询及删除后的发票处理
 */
public class OriginalBillHelper {

    private static final String ORIGINAL_BILL = "sim_original_bill";

    private OriginalBillHelper() {
    }

    /** 按 id 查询开票申请单（含明细），按单据编号排序 */
    public static DynamicObject[] queryOriginalbillsByIds(Object[] ids) {
        return queryOriginalbillsByIds(ids, "billno asc");
    }

    /**
     * Loads every property of sim_original_bill through PropertieUtil. Null or empty ids return an
     * empty array without querying.
     */
    public static DynamicObject[] queryOriginalbillsByIds(Object[] ids, String orderBy) {
        if (ids == null || ids.length == 0) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load(ORIGINAL_BILL, PropertieUtil.getAllPropertiesSplitByComma(ORIGINAL_BILL, true),
                new QFilter("id", "in", ids).toArray(), orderBy);
    }

    /** 按发票代码、号码查询发票 */
    public static DynamicObject[] queryInvoice(List<Pair<String, String>> codeNos) {
        List<DynamicObject> invoices = new ArrayList<>(codeNos.size());
        for (Pair<String, String> codeNo : codeNos) {
            // Only a blank number is skipped; a blank code still queries, and InvoiceQFilterUtil
            // decides how it matches.
            if (StringUtils.isBlank(codeNo.getRight())) {
                continue;
            }
            invoices.addAll(Arrays.asList(BusinessDataServiceHelper.load("sim_vatinvoice",
                    "billstatus,invoicecode,invoiceno,invoicestatus",
                    InvoiceQFilterUtil.getInvoiceByCodeAndNo(codeNo.getLeft(), codeNo.getRight()).toArray())));
        }
        return invoices.toArray(new DynamicObject[0]);
    }

    /** 删除单据溯源（作废来源）的单据后，发票的单据状态清空，可再次溯源 */
    public static void invalidBillDelete(List<Pair<String, String>> codeNos) {
        DynamicObject[] invoices = queryInvoice(codeNos);
        for (DynamicObject invoice : invoices) {
            invoice.set("billstatus", "");
        }
        // The save is skipped when nothing matched.
        if (invoices.length > 0) {
            ImcSaveServiceHelper.update(invoices);
        }
    }

    /** 删除红冲来源的单据后，删除单据与发票的关联，并清空蓝票的单据状态 */
    public static void redBillDelete(List<DynamicObject> redBills, List<Pair<String, String>> invalidCodeNos) {
        if (redBills == null || redBills.isEmpty()) {
            return;
        }
        Object[] ids = redBills.stream().map(DynamicObject::getPkValue).toArray();
        // Deletes relations keyed on the red bills as source, without the cancel filter used
        // elsewhere.
        DeleteServiceHelper.delete("sim_bill_inv_relation", new QFilter("sbillid", "in", ids).toArray());
        List<Pair<String, String>> blueCodeNos = new ArrayList<>(redBills.size());
        for (DynamicObject bill : redBills) {
            Pair<String, String> blue = Pair.of(bill.getString("blueinvoicecode"), bill.getString("blueinvoiceno"));
            // Pair.equals compares both sides, so a blue invoice already listed in invalidCodeNos
            // is left out here.
            if (!invalidCodeNos.contains(blue)) {
                blueCodeNos.add(blue);
            }
        }
        invalidBillDelete(blueCodeNos);
    }
}
