/*
 * Validates an invoice before it is issued, one method per area: party details, drawer and remark,
 * line items, extra elements, vehicle lines and tax-period strings. Most methods return the first
 * error found, or an empty string when all pass, so callers test for emptiness. checkVehicleItem,
 * checkFormat and checkComparedDate throw MsgException instead. Length limits are counted in GBK
 * bytes through lengthMsg and are wider for all-electric invoice types. Date checks share
 * isValidDate, which requires an exact-length strict parse.
 */
package kd.imc.sim.common.service;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import com.google.common.collect.Sets;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.InvoiceUtils;

/**
 * 发票开具前的参数校验：基础信息、附加要素、明细行、车辆明细、所属期格式
 * 各方法返回首个错误信息，通过时返回空串
 */
public class InvoiceCheckService {

    /** 长度超限提示模板：字段描述，字节数 */
    public static final String GBK_LEN_ERR_MSG_TEMPLATE = ResManager.loadKDString("%s长度不能超过%s个字节", "InvoiceCheckService_0", "imc-sim-common");

    /** 不动产面积单位 */
    public static final Set<String> areaUnitSet = Sets.newHashSet("平方米", "亩", "㎡", "平方千米", "公顷", "h㎡", "k㎡", "米");

    /**
     * Tax-period pattern; it is zero-padded, so two periods compare correctly as plain strings.
     */
    private static final String PERIOD_PATTERN = "yyyy-MM";

    private InvoiceCheckService() {
    }

    /**
     * 基础信息：购销方名称、税号、地址电话、银行账号的必填与长度
     *
     * @param isIssue 开票时还要求有明细且价税合计不为 0
     */
    public static String checkBaseParams(DynamicObject invoice, boolean isIssue) {
        String invoiceType = invoice.getString("invoicetype");
        if (StringUtils.isBlank(invoiceType)) {
            return ResManager.loadKDString("发票种类不能为空", "InvoiceCheckService_1", "imc-sim-common");
        }
        if (StringUtils.isBlank(invoice.getString("buyername"))) {
            return ResManager.loadKDString("购方名称不能为空", "InvoiceCheckService_2", "imc-sim-common");
        }
        if (StringUtils.isBlank(invoice.getString("salertaxno"))) {
            return ResManager.loadKDString("销方税号不能为空", "InvoiceCheckService_3", "imc-sim-common");
        }
        // Special invoices and type 08xdp both need a buyer tax number.
        if ((InvoiceUtils.isSpecialInvoice(invoiceType) || "08xdp".equals(invoiceType))
                && StringUtils.isBlank(invoice.getString("buyertaxno"))) {
            return ResManager.loadKDString("专用发票购方税号不能为空", "InvoiceCheckService_4", "imc-sim-common");
        }
        boolean allE = InvoiceUtils.isAllEInvoice(invoiceType);
        // Length errors are concatenated, so one message can report several over-long fields at
        // once, each ended with a semicolon; an empty result means all passed. Limits are 300
        // bytes for all-electric types and 100 otherwise, and the buyer tax number is always
        // limited to 20.
        String msg = lengthMsg(invoice.getString("buyername"), allE ? 300 : 100, ResManager.loadKDString("购方名称", "InvoiceCheckService_5", "imc-sim-common"))
                + lengthMsg(invoice.getString("buyertaxno"), 20, ResManager.loadKDString("购方税号", "InvoiceCheckService_6", "imc-sim-common"))
                + lengthMsg(invoice.getString("buyeraddr"), allE ? 300 : 100, ResManager.loadKDString("购方地址电话", "InvoiceCheckService_7", "imc-sim-common"))
                + lengthMsg(invoice.getString("buyerbank"), allE ? 300 : 100, ResManager.loadKDString("购方银行账号", "InvoiceCheckService_8", "imc-sim-common"))
                + lengthMsg(invoice.getString("saleraddr"), allE ? 300 : 100, ResManager.loadKDString("销方地址电话", "InvoiceCheckService_9", "imc-sim-common"))
                + lengthMsg(invoice.getString("salerbank"), allE ? 300 : 100, ResManager.loadKDString("销方银行账号", "InvoiceCheckService_10", "imc-sim-common"));
        if (!msg.isEmpty()) {
            return msg;
        }
        String buyerTaxNo = invoice.getString("buyertaxno");
        // Checked only when present: 15 to 20 digits or capital letters, so an 18-character
        // all-uppercase value passes, while a 14-character value or one with a lowercase letter
        // fails.
        if (StringUtils.isNotBlank(buyerTaxNo) && !buyerTaxNo.matches("[0-9A-Z]{15,20}")) {
            return ResManager.loadKDString("购方税号须为15至20位数字或大写字母", "InvoiceCheckService_11", "imc-sim-common");
        }
        // Items and a non-zero total are required only when issuing.
        if (isIssue) {
            if (invoice.getDynamicObjectCollection("items").isEmpty()) {
                return ResManager.loadKDString("发票明细不能为空", "InvoiceCheckService_12", "imc-sim-common");
            }
            if (invoice.getBigDecimal("totalamount").signum() == 0) {
                return ResManager.loadKDString("价税合计不能为0", "InvoiceCheckService_13", "imc-sim-common");
            }
        }
        return "";
    }

    /** 补充信息：备注、开票人、收款人、复核人长度，开票人必填 */
    public static String checkAdditionalParams(DynamicObject invoice) {
        // Presence of the drawer is checked first; its 16-byte limit is checked with the other
        // lengths below.
        if (StringUtils.isBlank(invoice.getString("drawer"))) {
            return ResManager.loadKDString("开票人不能为空", "InvoiceCheckService_14", "imc-sim-common");
        }
        boolean allE = InvoiceUtils.isAllEInvoice(invoice.getString("invoicetype"));
        // The remark allows 450 GBK bytes for all-electric invoices and 230 otherwise. All four
        // length messages are joined as in checkBaseParams.
        return lengthMsg(invoice.getString("remark"), allE ? 450 : 230, ResManager.loadKDString("备注", "InvoiceCheckService_15", "imc-sim-common"))
                + lengthMsg(invoice.getString("drawer"), 16, ResManager.loadKDString("开票人", "InvoiceCheckService_16", "imc-sim-common"))
                + lengthMsg(invoice.getString("payee"), 16, ResManager.loadKDString("收款人", "InvoiceCheckService_17", "imc-sim-common"))
                + lengthMsg(invoice.getString("reviewer"), 16, ResManager.loadKDString("复核人", "InvoiceCheckService_18", "imc-sim-common"));
    }

    /**
     * 明细行：名称、税率必填，金额与税额同号，折扣行不能是首行且须跟在被折扣行后，
     * 明细金额合计须等于表头合计金额
     *
     * @param isIssue 开票时金额不能为 0
     */
    public static String checkParams(DynamicObject invoice, boolean isIssue) {
        DynamicObjectCollection items = invoice.getDynamicObjectCollection("items");
        BigDecimal sumAmount = BigDecimal.ZERO;
        BigDecimal sumTax = BigDecimal.ZERO;
        for (int i = 0; i < items.size(); i++) {
            DynamicObject item = items.get(i);
            // Messages use 1-based row numbers.
            int seq = i + 1;
            if (StringUtils.isBlank(item.getString("goodsname"))) {
                return String.format(ResManager.loadKDString("第%s行明细商品名称不能为空", "InvoiceCheckService_19", "imc-sim-common"), seq);
            }
            // Both a null value and one whose string is blank count as missing.
            if (item.get("taxrate") == null || StringUtils.isBlank(item.getString("taxrate"))) {
                return String.format(ResManager.loadKDString("第%s行明细税率不能为空", "InvoiceCheckService_20", "imc-sim-common"), seq);
            }
            BigDecimal amount = item.getBigDecimal("amount");
            BigDecimal tax = item.getBigDecimal("tax");
            if (isIssue && amount.signum() == 0) {
                return String.format(ResManager.loadKDString("第%s行明细金额不能为0", "InvoiceCheckService_21", "imc-sim-common"), seq);
            }
            // Amount and tax may not have opposite signs, and zero on either side passes. For
            // example, amount -100 with tax 13 gives -1 × 1 = -1 and fails, while amount 100 with
            // tax 0 passes.
            if (amount.signum() * tax.signum() < 0) {
                return String.format(ResManager.loadKDString("第%s行明细金额与税额符号不一致", "InvoiceCheckService_22", "imc-sim-common"), seq);
            }
            // A row of type 1 must directly follow a row of type 2, so it can never be the first
            // row; a type 1 row after any other row type fails.
            if ("1".equals(item.getString("rowtype")) && (i == 0 || !"2".equals(items.get(i - 1).getString("rowtype")))) {
                return String.format(ResManager.loadKDString("第%s行折扣行须紧跟在被折扣行之后", "InvoiceCheckService_23", "imc-sim-common"), seq);
            }
            // Sums include every row, discount rows too, so negative discount amounts reduce the
            // totals compared below.
            sumAmount = sumAmount.add(amount);
            sumTax = sumTax.add(tax);
        }
        // Totals are compared only when there are items and the header value is set. compareTo
        // ignores scale, so 100.00 equals 100.
        if (!items.isEmpty() && invoice.get("invoiceamount") != null
                && sumAmount.compareTo(invoice.getBigDecimal("invoiceamount")) != 0) {
            return ResManager.loadKDString("明细金额合计与发票合计金额不一致", "InvoiceCheckService_24", "imc-sim-common");
        }
        if (!items.isEmpty() && invoice.get("totaltax") != null && sumTax.compareTo(invoice.getBigDecimal("totaltax")) != 0) {
            return ResManager.loadKDString("明细税额合计与发票合计税额不一致", "InvoiceCheckService_25", "imc-sim-common");
        }
        return "";
    }

    /** 附加要素（extra 分录）：名称、值必填，名称不能重复，日期类型（2）须为 yyyy-MM-dd */
    public static String checkExtraItems(DynamicObject invoice) {
        DynamicObjectCollection extras = invoice.getDynamicObjectCollection("extra");
        Set<String> names = new HashSet<>(extras.size());
        for (int i = 0; i < extras.size(); i++) {
            DynamicObject extra = extras.get(i);
            String name = extra.getString("extrainfoname");
            String value = extra.getString("extrainfovalue");
            // Rows with both name and value blank are skipped entirely and never count as
            // duplicates.
            if (StringUtils.isBlank(name) && StringUtils.isBlank(value)) {
                continue;
            }
            int seq = i + 1;
            if (StringUtils.isBlank(name)) {
                return String.format(ResManager.loadKDString("第%s行附加要素名称不能为空", "InvoiceCheckService_26", "imc-sim-common"), seq);
            }
            // Set.add returns false for a name already seen, so the second occurrence in row order
            // is reported by name.
            if (!names.add(name)) {
                return String.format(ResManager.loadKDString("附加要素“%s”重复", "InvoiceCheckService_27", "imc-sim-common"), name);
            }
            if (StringUtils.isBlank(value)) {
                return String.format(ResManager.loadKDString("附加要素“%s”的值不能为空", "InvoiceCheckService_28", "imc-sim-common"), name);
            }
            // Type 2 values must be real calendar dates, so both 2023-02-30 and 2023-2-1 fail.
            if ("2".equals(extra.getString("extrainfotype")) && !isValidDate(value, "yyyy-MM-dd")) {
                return String.format(ResManager.loadKDString("附加要素“%s”须为yyyy-MM-dd格式的日期", "InvoiceCheckService_29", "imc-sim-common"), name);
            }
            // Name and value are each limited to 200 GBK bytes, and the element name is the
            // description in both messages.
            String msg = lengthMsg(name, 200, name) + lengthMsg(value, 200, name);
            if (!msg.isEmpty()) {
                return msg;
            }
        }
        return "";
    }

    /**
     * 机动车（E14 或机动车发票）的明细行：数量须为正整数，单位须为“辆”；折扣行不校验
     *
     * @param index 从 0 开始的行号
     */
    public static void checkVehicleItem(String specialType, String invoiceType, String rowType, int index, String num,
                                        String unitPrice, String unit) {
        // Reads as (neither E14 nor an all-electric vehicle type) or a type 1 row; such rows are
        // not checked.
        if (!"E14".equals(specialType) && !InvoiceUtils.isAllEVehicleInv(invoiceType) || "1".equals(rowType)) {
            return;
        }
        int seq = index + 1;
        BigDecimal n;
        try {
            // Blank or unparseable quantities become null and fall into the integer error below.
            n = StringUtils.isBlank(num) ? null : new BigDecimal(num.trim());
        } catch (NumberFormatException e) {
            n = null;
        }
        // Zero and fractions are rejected: 2.00 strips to 2 with scale 0 and passes, while 1.5
        // keeps scale 1 and fails. Negative whole numbers pass.
        if (n == null || n.signum() == 0 || n.stripTrailingZeros().scale() > 0) {
            throw new MsgException(String.format(ResManager.loadKDString("第%s行机动车明细数量须为整数", "InvoiceCheckService_30", "imc-sim-common"), seq));
        }
        // Dots and minus signs are removed before the digit test, so values such as 12.50 or -3
        // reach the parse. A blank price fails the digit test because the emptied string is not
        // numeric, and a zero price fails the last test. All these cases share one message.
        if (!StringUtils.isNumeric(StringUtils.remove(StringUtils.remove(StringUtils.trimToEmpty(unitPrice), '.'), '-'))
                || StringUtils.isBlank(unitPrice) || new BigDecimal(unitPrice.trim()).signum() == 0) {
            throw new MsgException(String.format(ResManager.loadKDString("第%s行机动车明细单价不能为空", "InvoiceCheckService_31", "imc-sim-common"), seq));
        }
        // Exact match, so a unit with surrounding spaces fails.
        if (!"辆".equals(unit)) {
            throw new MsgException(String.format(ResManager.loadKDString("第%s行机动车明细单位须为“辆”", "InvoiceCheckService_32", "imc-sim-common"), seq));
        }
    }

    /** 所属期 yyyy-MM */
    public static boolean isValidDateFormat(String date) {
        return isValidDate(date, PERIOD_PATTERN);
    }

    /** 所属期须为“yyyy-MM 空格 yyyy-MM”，否则抛出给定信息 */
    public static void checkFormat(String periodDate, String errMsg) {
        // The period must split on a single space into exactly two parts; null gives zero parts
        // and fails.
        String[] parts = periodDate == null ? new String[0] : periodDate.split(" ");
        if (parts.length != 2 || !isValidDateFormat(parts[0]) || !isValidDateFormat(parts[1])) {
            throw new MsgException(errMsg);
        }
    }

    /** 所属期起不能晚于所属期止，否则抛出给定信息 */
    public static void checkComparedDate(String periodDate, String errMsg) {
        // The format is validated first, so the split below always yields two valid periods.
        checkFormat(periodDate, errMsg);
        String[] parts = periodDate.split(" ");
        // Plain string comparison is chronological for zero-padded yyyy-MM. For example, 2023-05
        // 2023-03 fails, while equal periods pass.
        if (parts[0].compareTo(parts[1]) > 0) {
            throw new MsgException(errMsg);
        }
    }

    private static boolean isValidDate(String date, String pattern) {
        // The length check rejects input the parser would otherwise accept: narrow fields such as
        // 2023-1, or trailing text such as 2023-01x, because parse stops once the pattern is
        // consumed.
        if (date == null || date.length() != pattern.length()) {
            return false;
        }
        // A new formatter is made per call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        // Strict mode rejects out-of-range fields such as month 13 instead of rolling them over.
        format.setLenient(false);
        try {
            format.parse(date);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    private static String lengthMsg(String value, int max, String desc) {
        // Counts GBK bytes, where a Chinese character takes two; null or empty values pass. The
        // trailing semicolon separates messages when callers join several results.
        if (StringUtils.isNotEmpty(value) && GBKUtils.getGBKLength(value) > max) {
            return String.format(GBK_LEN_ERR_MSG_TEMPLATE, desc, max) + ";";
        }
        return "";
    }
}
