/*
 * Holds shared save-time checks for original bills, built on the fields that onPreparePropertys
 * loads for sim_original_bill. Validation failures surface as KDBizException, so a save stops at
 * the first failed rule. Red-bill checks either look up the blue invoice in sim_vatinvoice and
 * compare its remaining reversible amount and tax with the bill's surplus values, or branch on
 * invoice type to check the applicant or the red-reason data. The header tax rate is derived from
 * the item lines and is kept only when every line agrees.
 */
package kd.imc.sim.formplugin.bill.originalbill.op;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.formplugin.bill.originalbill.util.Dto.CheckResult;
import kd.imc.sim.formplugin.bill.originalbill.util.OriginalBillFormEditUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 原始单据保存插件
 *
 */
public abstract class AbstractOriginalBillSavePlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adds the bill's field keys to the operation so the data entities carry the fields read
        // by the helpers below.
        e.getFieldKeys().addAll(PropertieUtil.addFieldKey("sim_original_bill", true));
    }

    /**
     * 校验对应蓝票剩余可红冲金额、税额是否小于拟开红票金额、税额
     */
    public static void checkNormalRedBlueInvoiceSurplusAmount(DynamicObject originBillDynamicObject) {
        String blueInvoiceNo = originBillDynamicObject.getString("blueinvoiceno");
        String invoiceType = originBillDynamicObject.getString("invoicetype");

        // 蓝票号码为空、专票或全电发票不校验，直接返回
        if (StringUtils.isBlank(blueInvoiceNo) || InvoiceUtils.isSpecialInvoice(invoiceType) || InvoiceUtils.isAllEInvoice(invoiceType)) {
            return;
        }
        // Matches on invoice number alone; the invoice code is not part of the filter.
        QFilter qFilter = new QFilter("invoiceno", "=", blueInvoiceNo);
        // The lookup is limited to the bill's own org, or the current request's org when the bill
        // has none, so a blue invoice with the same number in another org is not found.
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(originBillDynamicObject.get("orgid"));
        qFilter.and("orgid", "=", orgId == 0 ? RequestContext.get().getOrgId() : orgId);
        // Loads only the two reversible fields, so the checks below can read nothing else from the
        // invoice.
        DynamicObject invoice = QueryServiceHelper.queryOne("sim_vatinvoice", "remainredamount,canredtaxamount",
            qFilter.toArray());
        // With no matching blue invoice the check passes silently.
        if (null == invoice) {
            return;
        }
        BigDecimal remainRedAmount = invoice.getBigDecimal("remainredamount");
        BigDecimal canRedTaxAmount = invoice.getBigDecimal("canredtaxamount");
        // The bill's surplus is compared by absolute value, so a negative red amount is checked by
        // size: remaining 100 against surplus -120 gives 100 < 120 and throws, while a surplus of
        // -100 passes.
        if (remainRedAmount.compareTo(BigDecimalUtil.abs(originBillDynamicObject.getBigDecimal("surplusamount"))) < 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("\u5269\u4f59\u53ef\u7ea2\u51b2\u91d1\u989d\u5fc5\u987b\u5927\u4e8e\u62df\u5f00\u7ea2\u7968\u91d1\u989d,\u5bf9\u5e94\u84dd\u7968\u5269\u4f59\u53ef\u7ea2\u51b2\u91d1\u989d\u4e3a\u201c%s\u201d",
                "AbstractOriginalBillSavePlugin_0", "imc-sim-formplugin"),
                remainRedAmount.setScale(2, RoundingMode.HALF_UP)));
        }

        // 可红冲税额
        if (canRedTaxAmount.compareTo(BigDecimalUtil.abs(originBillDynamicObject.getBigDecimal("surplustax"))) < 0) {
            // Same absolute-value rule as the amount check, applied to surplustax against
            // canredtaxamount.
            throw new KDBizException(String.format(ResManager.loadKDString("\u5269\u4f59\u53ef\u7ea2\u51b2\u7a0e\u989d\u5fc5\u987b\u5927\u4e8e\u62df\u5f00\u7ea2\u7968\u7a0e\u989d,\u5bf9\u5e94\u84dd\u7968\u5269\u4f59\u53ef\u7ea2\u51b2\u7a0e\u989d\u4e3a\u201c%s\u201d",
                "AbstractOriginalBillSavePlugin_1", "imc-sim-formplugin"),
                canRedTaxAmount.setScale(2, RoundingMode.HALF_UP)));
        }
    }

    /**
     * 红冲信息校验
     */
    protected static void billSavePluginCheckRed(DynamicObject bill) {
        // Only special invoices that are not electronic paper take the applicant branch; every
        // other case, including special electronic paper, goes to the red-reason check.
        if (InvoiceUtils.isSpecialInvoice(bill.getString("invoicetype")) && !AllEleAuthHelper.isElePaper(bill.get("iselepaper"))) {
            // 专票（非电子纸票）红票校验申请方
            if ("-1".equals(bill.getString("billproperties")) && (StringUtils.isNotBlank(bill.getString("blueinvoicecode")) || StringUtils.isNotBlank(bill.getString("infocode"))) && StringUtils.isBlank(bill.getString("applicant"))) {
                // Thrown only when billproperties is "-1", a blue invoice code or info code is
                // filled, and the applicant is blank.
                throw new KDBizException(String.format(ResManager.loadKDString("\u5355\u636e\u201c%s\u201d\u672a\u586b\u5199\u7533\u8bf7\u65b9\u3002", "AbstractOriginalBillSavePlugin_2", "imc-sim-formplugin"), bill.getString("billno")));
            }
        } else {
            // 其他发票校验红冲原因信息
            CheckResult result = OriginalBillFormEditUtil.checkNormalRedReasonInfo(new DynamicObject[]{bill}, Boolean.FALSE, Boolean.TRUE);
            ArrayList<String> errMsgList = result.getErrMsgList();
            if (!errMsgList.isEmpty()) {
                // Only the first collected message is raised, even when the check reports several.
                throw new KDBizException(errMsgList.get(0));
            }
        }
    }

    /**
     * 设置单据税率，【单据税率】只有当前单据明细只有一个税率的情况下才保存
     * 没有明细或者多个明细税率，单据税率都设置null
     */
    public static void setBillTaxRate(DynamicObject bill) {
        // When the bill lacks either field, the method returns without touching billtaxrate.
        if (!DynamicObjectUtil.checkDynamicObjectHasField(bill, "billtaxrate") || !DynamicObjectUtil.checkDynamicObjectHasField(bill, "sim_original_bill_item")) {
            return;
        }
        DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
        if (CollectionUtils.isEmpty(items)) {
            bill.set("billtaxrate", null);
            return;
        }
        Set<String> taxRateSet = new HashSet<>(4);
        DynamicObject firstItem = items.get(0);
        // 校验有无此字段
        if (!DynamicObjectUtil.checkDynamicObjectHasField(firstItem, "taxrate")) {
            // With no taxrate field on the first line, the header rate is cleared instead of left
            // stale.
            bill.set("billtaxrate", null);
            return;
        }
        for (DynamicObject item : items) {
            // The set collapses duplicates: lines "0.13" and "0.13" leave one entry, while "0.13"
            // and "0.06" leave two.
            taxRateSet.add(item.getString("taxrate"));
        }
        // One distinct rate is copied to the header; two or more set it to null.
        bill.set("billtaxrate", taxRateSet.size() == 1 ? taxRateSet.toArray()[0] : null);
    }
}
