package kd.imc.bdm.common.helper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.table.RedReasonEnum;
import kd.imc.bdm.common.util.InvoiceUtils;

/**
 * Replacement of the base-data module (kd.imc.bdm): rules on red confirm bills (sim_red_confirm_bill: number,
 * confirmstatus "01"/"04" usable, uploadstatus, applicant "1" buyer/"2" seller/"3" third party, totals) and the
 * invoicing bills that use them (sim_original_bill.infocode).
 */
public class RedConfirmHelper {
    private static final String CONFIRM = "sim_red_confirm_bill";

    /** Confirm bills not yet taken by an invoicing bill. */
    public static QFilter getBillUsedFilter() {
        Set<String> used = new HashSet<>();
        for (DynamicObject b : QueryServiceHelper.query("sim_original_bill", "infocode", new QFilter("infocode", "!=", "").toArray())) {
            if (StringUtils.isNotBlank(b.getString("infocode"))) used.add(b.getString("infocode"));
        }
        return new QFilter("number", "not in", used);
    }

    /** Uploaded confirm bills in a usable status (01 no confirmation needed, 04 confirmed) not yet used. */
    public static QFilter getNormalUsefulFilter() {
        return new QFilter("confirmstatus", "in", Arrays.asList("01", "04")).and("uploadstatus", "=", "1").and(getBillUsedFilter());
    }

    public static QFilter getFilter(String number, long orgId) { return new QFilter("number", "=", number).and("org", "=", orgId); }

    /** A fully-electronic red bill. */
    public static boolean isRedConfirmBill(DynamicObject bill) {
        return InvoiceUtils.isAllEInvoice(bill.getString("invoicetype"))
                && ("B".equals(bill.getString("billsourcetype")) || bill.getBigDecimal("totalamount").signum() < 0);
    }

    /** Throws when an invoice was already issued for any of the confirm bill numbers (comma-separated). */
    public static void checkInvoiceExistConfirmBillNo(String numbers) {
        if (StringUtils.isBlank(numbers)) return;
        for (DynamicObject inv : QueryServiceHelper.query("sim_vatinvoice", "infocode,invoiceno", new QFilter("infocode", "in", Arrays.asList(numbers.split(","))).toArray())) {
            throw new KDBizException(String.format("红字确认单%s已开具红字发票%s。", inv.getString("infocode"), inv.getString("invoiceno")));
        }
    }

    /** The bill's confirm bill must exist, be usable and agree with the bill's totals. */
    public static void checkOriginalBillRedConfirmInfo(DynamicObject bill) {
        String no = bill.getString("infocode");
        DynamicObject c = BusinessDataServiceHelper.loadSingle(CONFIRM, "number,confirmstatus,totalamount,totaltax", new QFilter("number", "=", no).toArray());
        if (c == null) throw new KDBizException(String.format("单据%s的红字确认单%s不存在。", bill.getString("billno"), no));
        if (!"01".equals(c.getString("confirmstatus")) && !"04".equals(c.getString("confirmstatus"))) {
            throw new KDBizException(String.format("单据%s的红字确认单%s不是可开票状态。", bill.getString("billno"), no));
        }
        BigDecimal billAmount = bill.getBigDecimal("totalamount").abs(), confirmAmount = c.getBigDecimal("totalamount").abs();
        if (billAmount.compareTo(confirmAmount) != 0) {
            throw new KDBizException(String.format("单据%s的金额%s与红字确认单%s的金额%s不一致。", bill.getString("billno"), billAmount, no, confirmAmount));
        }
    }

    /** No other invoicing bill may use the same confirm bill. */
    public static void checkRedConfirmBillNoUsed(DynamicObject bill) {
        String no = bill.getString("infocode");
        if (StringUtils.isBlank(no)) return;
        DynamicObject other = QueryServiceHelper.queryOne("sim_original_bill", "billno", new QFilter("infocode", "=", no).and("id", "!=", bill.getPkValue()).toArray());
        if (other != null) throw new KDBizException(String.format("红字确认单%s已被单据%s使用。", no, other.getString("billno")));
    }

    public static String matchBillRedReason(Object reason) { return reason == null ? null : matchBillRedReason(reason.toString()); }

    /** The bill's red reason code for a confirm bill's reason (code or text). */
    public static String matchBillRedReason(String reason) {
        if (StringUtils.isBlank(reason)) return reason;
        String byText = RedReasonEnum.getTypeCodeByDescreption(reason);
        return byText != null ? byText : reason.trim();
    }

    /** The tax number that entered the confirm bill and so may revoke it. */
    public static String getRedConfirmRevokeTaxNo(DynamicObject confirm) {
        return "1".equals(confirm.getString("applicant")) ? confirm.getString("buyertaxno") : confirm.getString("salertaxno");
    }
}
