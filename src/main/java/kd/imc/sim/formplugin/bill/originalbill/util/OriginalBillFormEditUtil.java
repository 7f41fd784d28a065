/*
 * Holds the field-change handlers of the original bill edit form and the red-bill checks run
 * before save or issue. The edit methods check a new value and show a tip. For red document
 * numbers and the issue time they also restore a value through tipAndReset with change events off,
 * and some fill related fields from stored records. The red checks throw KDBizException per bill,
 * except checkNormalRedReasonInfo, which gathers messages into a CheckResult. For pushed-down
 * bills, amounts cached under bill number plus field name are compared on save and cleared with
 * removeCacheHelperEditAmount.
 */
package kd.imc.sim.formplugin.bill.originalbill.util;

import java.math.BigDecimal;
import java.util.Date;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.table.RedInfoConstant;
import kd.imc.bdm.common.helper.RedConfirmHelper;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.formplugin.bill.originalbill.util.Dto.CheckResult;

/**
 * 原始单据编辑界面字段校验与联动，以及红字单据保存/开票前的校验
 */
public class OriginalBillFormEditUtil {

    /**
     * Accepts an 11-digit mobile number starting with 1, or a 7 to 8 digit landline with an
     * optional area code (0 plus 2 to 3 digits, optional hyphen) and an optional hyphenated
     * extension of up to 6 digits.
     */
    private static final Pattern PHONE = Pattern.compile("^(1\\d{10}|(0\\d{2,3}-?)?\\d{7,8}(-\\d{1,6})?)$");
    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
    /**
     * Blue invoice codes have 10 or 12 digits, blue invoice numbers 8 or 20, and red information
     * table numbers exactly 16.
     */
    private static final Pattern INVOICE_CODE = Pattern.compile("^(\\d{10}|\\d{12})$");
    private static final Pattern INVOICE_NO = Pattern.compile("^(\\d{8}|\\d{20})$");
    private static final Pattern INFO_CODE = Pattern.compile("^\\d{16}$");
    /** 地址电话、开户行账号的最大字节数（GBK） */
    private static final int ADDR_BANK_MAX_BYTES = 100;
    /**
     * Cache key suffixes removed together by removeCacheHelperEditAmount; each key is the bill
     * number followed by the suffix, e.g. B001 and totaltax give B001totaltax.
     */
    private static final String[] AMOUNT_KEYS = {"needCheckTotalAmount", "invoiceamount", "totalamount", "totaltax"};

    private static String msg(String text, String key) {
        return ResManager.loadKDString(text, key, "imc-sim-formplugin");
    }

    /**
     * A bill is red when its billproperties is "-1".
     */
    private static boolean isRed(DynamicObject bill) {
        return "-1".equals(bill.getString("billproperties"));
    }

    /**
     * The value is written between beginInit and endInit so the reset does not fire the field's
     * change handler again, and updateView then shows the restored value.
     */
    private static void tipAndReset(AbstractFormPlugin plugin, String field, Object oldValue, String tip) {
        plugin.getView().showTipNotification(tip);
        plugin.getModel().beginInit();
        plugin.getModel().setValue(field, oldValue);
        plugin.getModel().endInit();
        plugin.getView().updateView(field);
    }

    // ---------------- 红字校验 ----------------

    /**
     * 数电红字单据填写的红字确认单须存在，且单据价税合计不超过确认单
     */
    public static void checkBillRedConfirmBillDO(DynamicObject bill) {
        // Applies only to red all-electronic bills with a non-blank infocode, which for them holds
        // the red confirmation number.
        String confirmNo = bill.getString("infocode");
        if (!isRed(bill) || !InvoiceUtils.isAllEInvoice(bill.getString("invoicetype")) || StringUtils.isBlank(confirmNo)) {
            return;
        }
        DynamicObject confirm = QueryServiceHelper.queryOne("sim_red_confirm_bill", "id,number,totalamount",
                new QFilter("number", "=", confirmNo).toArray());
        if (confirm == null) {
            throw new KDBizException(String.format(msg("单据“%1$s”的红字确认单“%2$s”不存在。", "OriginalBillFormEditUtil_0"),
                    bill.getString("billno"), confirmNo));
        }
        // Totals are compared by absolute value, so a red bill of -1200 against a confirmation of
        // -1000 fails because 1200 exceeds 1000.
        if (bill.getBigDecimal("totalamount").abs().compareTo(confirm.getBigDecimal("totalamount").abs()) > 0) {
            throw new KDBizException(String.format(msg("单据“%1$s”的价税合计超过红字确认单“%2$s”的金额。", "OriginalBillFormEditUtil_1"),
                    bill.getString("billno"), confirmNo));
        }
    }

    /**
     * 专票红字单据：销方申请须填写红字信息表编号或原蓝票代码号码，购方申请须填写红字信息表编号（16 位数字）
     */
    public static void checkBillRedInfoDO(DynamicObject bill) {
        String infoCode = bill.getString("infocode");
        boolean saler = RedInfoConstant.ApplicantEnum.SALER.getCode().equals(bill.getString("applicant"));
        boolean hasBlue = StringUtils.isNotBlank(bill.getString("blueinvoicecode")) && StringUtils.isNotBlank(bill.getString("blueinvoiceno"));
        // A blank infocode is accepted only when the seller applied and both blue invoice code and
        // number are filled; a buyer application always needs infocode, and the message names what
        // that applicant missed.
        if (StringUtils.isBlank(infoCode) && (!saler || !hasBlue)) {
            throw new KDBizException(String.format(saler ? msg("单据“%s”销方申请时须填写红字信息表编号或原蓝票代码、号码。", "OriginalBillFormEditUtil_2")
                    : msg("单据“%s”购方申请时须填写红字信息表编号。", "OriginalBillFormEditUtil_3"), bill.getString("billno")));
        }
        // A filled infocode must be exactly 16 digits whatever the applicant.
        if (StringUtils.isNotBlank(infoCode) && !INFO_CODE.matcher(infoCode).matches()) {
            throw new KDBizException(String.format(msg("单据“%s”的红字信息表编号须为16位数字。", "OriginalBillFormEditUtil_4"), bill.getString("billno")));
        }
    }

    /**
     * 红字信息表不能被其他单据使用
     */
    public static void checkInfoCode(String infoCode, String billNo, Object oldValue, long orgId) {
        // Blank numbers and a number unchanged from oldValue are not checked, so a bill is never
        // reported for its own number.
        if (StringUtils.isBlank(infoCode) || infoCode.equals(oldValue)) {
            return;
        }
        // Other bills are those with a different billno; an orgId of 0 drops the organisation
        // filter and searches all organisations.
        QFilter filter = new QFilter("infocode", "=", infoCode).and("billno", "!=", billNo);
        if (orgId != 0L) {
            filter.and("orgid", "=", orgId);
        }
        DynamicObject used = QueryServiceHelper.queryOne("sim_original_bill", "billno", filter.toArray());
        if (used != null) {
            throw new KDBizException(String.format(msg("红字信息表编号“%1$s”已被单据“%2$s”使用。", "OriginalBillFormEditUtil_5"),
                    infoCode, used.getString("billno")));
        }
    }

    /**
     * Checks every bill instead of stopping at the first failing one.
     */
    public static CheckResult checkNormalRedReasonInfo(DynamicObject[] bills, Boolean checkBlueInvoice, Boolean checkRedReason) {
        return checkNormalRedReasonInfo(bills, checkBlueInvoice, checkRedReason, true);
    }

    /**
     * 红字普票（非纸质专票）校验：原蓝票号码必填；checkRedReason 时红冲原因必填；checkBlueInvoice 时原蓝票须存在且金额足够，
     * 并用蓝票补全原蓝票代码、开票日期（补全的单据放入 updateList）。checkAll 为 false 时遇到第一张错误单据即停止
     */
    public static CheckResult checkNormalRedReasonInfo(DynamicObject[] bills, Boolean checkBlueInvoice, Boolean checkRedReason, boolean checkAll) {
        CheckResult result = new CheckResult();
        for (DynamicObject bill : bills) {
            // Blue bills and paper special invoices (special but not all-electronic) are skipped;
            // every other red bill is checked.
            if (!isRed(bill) || (InvoiceUtils.isSpecialInvoice(bill.getString("invoicetype"))
                    && !InvoiceUtils.isAllEInvoice(bill.getString("invoicetype")))) {
                continue;
            }
            // Error count before this bill, used below to tell whether this bill added an error.
            int before = result.getErrMsgList().size();
            String billNo = bill.getString("billno");
            String blueNo = bill.getString("blueinvoiceno");
            // The blue invoice number is required only when infocode is also blank.
            if (StringUtils.isBlank(blueNo) && StringUtils.isBlank(bill.getString("infocode"))) {
                result.getErrMsgList().add(String.format(msg("单据编号“%s”：未填写原蓝票号码。", "OriginalBillFormEditUtil_6"), billNo));
            }
            // Boolean.TRUE.equals treats a null flag as false.
            if (Boolean.TRUE.equals(checkRedReason) && StringUtils.isBlank(bill.getString("redreason"))) {
                result.getErrMsgList().add(String.format(msg("单据编号“%s”：未填写红冲原因。", "OriginalBillFormEditUtil_7"), billNo));
            }
            if (Boolean.TRUE.equals(checkBlueInvoice) && StringUtils.isNotBlank(blueNo)) {
                // Only blue invoices with issuetype "0" are matched, narrowed by invoice code when
                // the bill has one.
                QFilter filter = new QFilter("invoiceno", "=", blueNo).and("issuetype", "=", "0");
                if (StringUtils.isNotBlank(bill.getString("blueinvoicecode"))) {
                    filter.and("invoicecode", "=", bill.getString("blueinvoicecode"));
                }
                DynamicObject blue = QueryServiceHelper.queryOne("sim_vatinvoice", "invoicecode,issuetime,totalamount", filter.toArray());
                if (blue == null) {
                    result.getErrMsgList().add(String.format(msg("单据编号“%1$s”：原蓝票“%2$s”不存在。", "OriginalBillFormEditUtil_8"), billNo, blueNo));
                } else if (bill.getBigDecimal("totalamount").abs().compareTo(blue.getBigDecimal("totalamount")) > 0) {
                    result.getErrMsgList().add(String.format(msg("单据编号“%1$s”：红冲金额超过原蓝票“%2$s”的价税合计。", "OriginalBillFormEditUtil_9"), billNo, blueNo));
                } else if (StringUtils.isBlank(bill.getString("blueinvoicecode")) && StringUtils.isNotBlank(blue.getString("invoicecode"))
                        || bill.getDate("originalissuetime") == null && blue.getDate("issuetime") != null) {
                    if (StringUtils.isBlank(bill.getString("blueinvoicecode"))) {
                        bill.set("blueinvoicecode", blue.getString("invoicecode"));
                    }
                    if (bill.getDate("originalissuetime") == null) {
                        bill.set("originalissuetime", blue.getDate("issuetime"));
                    }
                    result.getUpdateList().add(bill);
                }
            }
            // With checkAll false, the loop stops after the first bill that added an error; bills
            // already placed in updateList stay there.
            if (!checkAll && result.getErrMsgList().size() > before) {
                break;
            }
        }
        return result;
    }

    // ---------------- 金额缓存（下推单据） ----------------

    /**
     * 下推单据保存时价税合计、金额、税额须与打开时缓存的下推金额一致
     */
    public static void systemSourceSaveDataCheck(DynamicObject bill) {
        String billNo = bill.getString("billno");
        for (String field : new String[]{"invoiceamount", "totaltax", "totalamount"}) {
            String cached = CacheHelper.get(billNo + field);
            // A field without a cached value is skipped; compareTo ignores scale, so a cached
            // 100.0 matches a bill value of 100.00.
            if (StringUtils.isNotBlank(cached) && new BigDecimal(cached).compareTo(bill.getBigDecimal(field)) != 0) {
                throw new KDBizException(String.format(msg("单据“%1$s”为下推单据，金额合计不能修改（原值 %2$s）。", "OriginalBillFormEditUtil_10"),
                        billNo, cached));
            }
        }
    }

    public static void removeCacheHelperEditAmount(String billNo) {
        for (String key : AMOUNT_KEYS) {
            CacheHelper.remove(billNo + key);
        }
    }

    // ---------------- 界面字段编辑 ----------------

    /** 纸电票：不支持特定业务，清空特定业务类型和附加信息 */
    public static void clearElePaperOtherData(IDataModel model) {
        model.setValue("specialtype", "00");
        model.deleteEntryData("extra");
    }

    public static void editINVOICETYPE(AbstractFormPlugin plugin, Object newValue, Object oldValue) {
        String type = newValue == null ? "" : String.valueOf(newValue);
        boolean allE = InvoiceUtils.isAllEInvoice(type);
        // Machine and terminal numbers do not apply to all-electronic invoices, so they are hidden
        // and cleared.
        plugin.getView().setVisible(!allE, "jqbh", "terminalno");
        if (allE) {
            plugin.getModel().setValue("jqbh", null);
            plugin.getModel().setValue("terminalno", null);
        }
        // 非专票不需要红字信息表申请方
        if (!InvoiceUtils.isSpecialInvoice(type) && StringUtils.isNotBlank(plugin.getModel().getValue("applicant"))) {
            plugin.getModel().setValue("applicant", "");
        }
        // infocode holds a red confirmation number for all-electronic bills and a 16-digit
        // information table number otherwise, so it is cleared when the type moves between these
        // groups; a switch within a group keeps it.
        if (oldValue != null && !String.valueOf(oldValue).equals(type) && InvoiceUtils.isAllEInvoice(String.valueOf(oldValue)) != allE) {
            plugin.getModel().setValue("infocode", "");
        }
    }

    public static void editBUYERPHONE(AbstractFormPlugin plugin, Object newValue) {
        // Spaces are removed before matching, so 138 0000 0000 passes; a bad number only shows a
        // tip and the value stays.
        String phone = newValue == null ? "" : String.valueOf(newValue).replace(" ", "");
        if (StringUtils.isNotBlank(phone) && !PHONE.matcher(phone).matches()) {
            plugin.getView().showTipNotification(msg("购方手机号码格式不正确。", "OriginalBillFormEditUtil_11"));
        }
    }

    public static void editBUYEREMAIL(AbstractFormPlugin plugin, Object newValue) {
        String value = newValue == null ? "" : String.valueOf(newValue).trim();
        if (value.isEmpty()) {
            return;
        }
        // Addresses may be separated by ASCII or full-width commas and semicolons. The first bad
        // address is reported and the rest are not checked. A trailing separator yields no empty
        // part, but a doubled separator gives an empty address that fails.
        for (String email : value.split("[,;，；]")) {
            if (!EMAIL.matcher(email.trim()).matches()) {
                plugin.getView().showTipNotification(String.format(msg("购方邮箱“%s”格式不正确。", "OriginalBillFormEditUtil_12"), email));
                return;
            }
        }
    }

    public static void editBUYERBANK(AbstractFormPlugin plugin, Object newValue) {
        checkGbkLength(plugin, newValue, msg("购方开户行及账号超长（最多100字节）。", "OriginalBillFormEditUtil_13"));
    }

    public static void editBUYERADDR(AbstractFormPlugin plugin, Object newValue) {
        checkGbkLength(plugin, newValue, msg("购方地址及电话超长（最多100字节）。", "OriginalBillFormEditUtil_14"));
    }

    private static void checkGbkLength(AbstractFormPlugin plugin, Object value, String tip) {
        // Length is counted in GBK bytes, where a Chinese character takes two, so 50 Chinese
        // characters fit exactly and 51 exceed the limit; an overlong value only produces a tip.
        if (value != null && String.valueOf(value).getBytes(java.nio.charset.Charset.forName("GBK")).length > ADDR_BANK_MAX_BYTES) {
            plugin.getView().showTipNotification(tip);
        }
    }

    /** 购方申请不需要原蓝票信息 */
    public static void editAPPLICANT(AbstractFormPlugin plugin, Object newValue) {
        // Only a seller applicant sees the blue invoice fields; for any other value they are
        // hidden and cleared.
        boolean saler = RedInfoConstant.ApplicantEnum.SALER.getCode().equals(newValue);
        plugin.getView().setVisible(saler, "blueinvoicecode", "blueinvoiceno");
        if (!saler) {
            plugin.getModel().setValue("blueinvoicecode", "");
            plugin.getModel().setValue("blueinvoiceno", "");
        }
    }

    /** 红字信息表编号：须为 16 位数字且未被其他单据使用；带出原蓝票代码号码 */
    public static void editINFOCODE(AbstractFormPlugin plugin, Object billNo, Object newValue, Object oldValue) {
        String infoCode = newValue == null ? "" : String.valueOf(newValue).trim();
        // An emptied infocode is accepted without checks and leaves the blue invoice fields as
        // they are.
        if (infoCode.isEmpty()) {
            return;
        }
        if (!INFO_CODE.matcher(infoCode).matches()) {
            tipAndReset(plugin, "infocode", oldValue, msg("红字信息表编号须为16位数字。", "OriginalBillFormEditUtil_15"));
            return;
        }
        // The uniqueness check is limited to the bill's organisation.
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(plugin.getModel().getValue("orgid"));
        try {
            checkInfoCode(infoCode, billNo == null ? "" : String.valueOf(billNo), oldValue, orgId);
        } catch (KDBizException e) {
            tipAndReset(plugin, "infocode", oldValue, e.getMessage());
            return;
        }
        // The blue invoice code and number are filled from the red information table only when a
        // record with this number exists.
        DynamicObject redInfo = QueryServiceHelper.queryOne("sim_red_info", "blueinvoicecode,blueinvoiceno",
                new QFilter("infocode", "=", infoCode).toArray());
        if (redInfo != null) {
            plugin.getModel().setValue("blueinvoicecode", redInfo.getString("blueinvoicecode"));
            plugin.getModel().setValue("blueinvoiceno", redInfo.getString("blueinvoiceno"));
        }
    }

    /** 数电红字确认单编号：确认单须存在且未被使用，带出原蓝票号码、开票日期、红冲原因 */
    public static void editRedConfirmBill(AbstractFormPlugin plugin, Object newValue, Object oldValue) {
        String number = newValue == null ? "" : String.valueOf(newValue).trim();
        if (number.isEmpty()) {
            return;
        }
        // The confirmation is read by number; on a miss the previous infocode is restored, since
        // the confirmation number is kept in that field.
        DynamicObject confirm = BusinessDataServiceHelper.loadSingle("sim_red_confirm_bill",
                "number,originalinvoiceno,originalissuetime,originalinvoicetype,redreason", new QFilter("number", "=", number).toArray());
        if (confirm == null) {
            tipAndReset(plugin, "infocode", oldValue, String.format(msg("红字确认单“%s”不存在。", "OriginalBillFormEditUtil_16"), number));
            return;
        }
        try {
            // Passes 0L, so uniqueness is checked across all organisations.
            checkInfoCode(number, String.valueOf(plugin.getModel().getValue("billno")), oldValue, 0L);
        } catch (KDBizException e) {
            tipAndReset(plugin, "infocode", oldValue, e.getMessage());
            return;
        }
        plugin.getModel().setValue("blueinvoiceno", confirm.getString("originalinvoiceno"));
        plugin.getModel().setValue("originalissuetime", confirm.getDate("originalissuetime"));
        // RedConfirmHelper.matchBillRedReason maps the confirmation's red reason to the bill's own
        // red reason value.
        plugin.getModel().setValue("redreason", RedConfirmHelper.matchBillRedReason(confirm.getString("redreason")));
    }

    public static void editBLUEINVOICECODE(AbstractFormPlugin plugin, Object newValue) {
        String code = newValue == null ? "" : String.valueOf(newValue).trim();
        // A malformed code only shows a tip and skips the lookup; an empty code still triggers the
        // lookup, which then matches by number alone.
        if (!code.isEmpty() && !INVOICE_CODE.matcher(code).matches()) {
            plugin.getView().showTipNotification(msg("原蓝票代码须为10位或12位数字。", "OriginalBillFormEditUtil_17"));
            return;
        }
        fillBlueInvoice(plugin);
    }

    public static void editBLUEINVOICECONO(AbstractFormPlugin plugin, Object newValue) {
        String no = newValue == null ? "" : String.valueOf(newValue).trim();
        if (!no.isEmpty() && !INVOICE_NO.matcher(no).matches()) {
            plugin.getView().showTipNotification(msg("原蓝票号码须为8位或20位数字。", "OriginalBillFormEditUtil_18"));
            return;
        }
        fillBlueInvoice(plugin);
    }

    /** 按原蓝票代码号码找到蓝票时带出开票日期 */
    private static void fillBlueInvoice(AbstractFormPlugin plugin) {
        // Reads the current model values rather than a handler's new value, so both blue invoice
        // handlers share it; without a number nothing is looked up.
        Object no = plugin.getModel().getValue("blueinvoiceno");
        if (StringUtils.isBlank(no)) {
            return;
        }
        QFilter filter = new QFilter("invoiceno", "=", no);
        Object code = plugin.getModel().getValue("blueinvoicecode");
        if (StringUtils.isNotBlank(code)) {
            filter.and("invoicecode", "=", code);
        }
        DynamicObject blue = QueryServiceHelper.queryOne("sim_vatinvoice", "issuetime", filter.toArray());
        // Only the issue time is taken, and only when the invoice exists and has one.
        if (blue != null && blue.getDate("issuetime") != null) {
            plugin.getModel().setValue("originalissuetime", blue.getDate("issuetime"));
        }
    }

    /** 原发票开具时间不能晚于当前时间 */
    public static void editORIGINALISSUETIME(AbstractFormPlugin plugin, Object newValue) {
        // A future time is cleared to null rather than restored to the previous value.
        if (newValue instanceof Date && ((Date) newValue).after(new Date())) {
            tipAndReset(plugin, "originalissuetime", null, msg("原发票开具时间不能晚于当前时间。", "OriginalBillFormEditUtil_19"));
        }
    }
}
