/*
 * Validates invoice application bills before issuing, submitting or saving, and fills imported
 * rows with default seller data. validBillInvoice gathers every problem it finds into one list,
 * runs the item checks in checkItems, and passes the list to result, which turns it into an
 * ApiResult whose message is the first error. The E07 helpers and checkExtraInfo instead stop at
 * the first problem by throwing KDBizException, prefixed with the bill number through bizError.
 * dealSetPeriodDateMethod and periodDate keep the combined tax period and its separate start and
 * end fields in step.
 */
package kd.imc.sim.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.KDBizException;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.dto.BillCheckProcessDto;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.dto.SaleAddrAndPayeeDTO;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.service.InvoiceCheckService;

/**
 * 开票申请单（sim_original_bill）开票、提交、保存前的校验
 */
public class BillValidaterHelper {

    /**
     * Entry collection keys: ITEM holds the bill's goods rows, VESSEL the vehicle and vessel tax
     * rows that are read only for specialtype E07.
     */
    private static final String ITEM = "sim_original_bill_item";
    private static final String VESSEL = "vehichevesselships";
    /** 折扣行 */
    private static final String ROW_DISCOUNT = "1";

    private BillValidaterHelper() {
    }

    /** 操作校验失败：把信息记到操作结果上 */
    public static void addErrMessage(ExtendedDataEntity dataEntity, String message, String title, OperationResult result) {
        // Every message goes in with the fixed code errorcode and ErrorLevel.Error, paired with
        // the bill's primary key and its index in the batch.
        result.addErrorInfo(new ValidationErrorInfo("", dataEntity.getBillPkId(), dataEntity.getDataEntityIndex(), 0,
                "errorcode", title, message, ErrorLevel.Error));
    }

    /**
     * 单据开票校验
     *
     * @param bill         开票申请单
     * @param skipRedCheck 不校验红字单据的原蓝票/红字信息（保存时、负数单据自动匹配时）
     * @param process      checkIssue：单据未关闭；checkSubmit：须有开票必要的销方、明细信息；checkBackAll：返回全部错误
     * @return 成功时 errorCode 为 0000；checkBackAll 时 data 为全部错误信息
     */
    public static ApiResult validBillInvoice(DynamicObject bill, boolean skipRedCheck, BillCheckProcessDto process) {
        // Checks never stop early: each failing rule appends a message, so one call can report
        // several problems, in the order the rules run.
        List<String> errors = new ArrayList<>();
        // A missing bill short-circuits with a single error, since every later check reads fields
        // from it.
        if (bill == null) {
            return result(Arrays.asList(ResManager.loadKDString("单据不存在。", "BillValidaterHelper_0", "imc-sim-common")), process);
        }
        String invoiceType = bill.getString("invoicetype");
        if (StringUtils.isBlank(invoiceType)) {
            errors.add(ResManager.loadKDString("“发票种类”不能为空。", "BillValidaterHelper_1", "imc-sim-common"));
        }
        // process is read here without a null check, so callers must always pass one, even though
        // result itself accepts null.
        if (process.isCheckIssue()) {
            if ("1".equals(bill.getString("closestatus"))) {
                errors.add(ResManager.loadKDString("单据已关闭，不能开票。", "BillValidaterHelper_3", "imc-sim-common"));
            }
        }
        // The seller tax number and the digital-invoice buyer and seller rules apply only when
        // issuing or submitting; a plain save skips them.
        if (process.isCheckIssue() || process.isCheckSubmit()) {
            if (StringUtils.isBlank(bill.getString("salertaxno"))) {
                errors.add(ResManager.loadKDString("“销方税号”不能为空。", "BillValidaterHelper_5", "imc-sim-common"));
            }
            // This returns an empty string unless the invoice type is all-electronic, so for other
            // types nothing is added.
            String msg = checkDigitalInvoiceBuyerSellerInfo(bill);
            if (StringUtils.isNotBlank(msg)) {
                errors.add(msg);
            }
        }
        if (StringUtils.isBlank(bill.getString("buyername"))) {
            errors.add(ResManager.loadKDString("“购方名称”不能为空。", "BillValidaterHelper_6", "imc-sim-common"));
        }
        // Special invoices, and type 08xdp as well, need a buyer tax number and must not have
        // buyerproperty 1.
        if (InvoiceUtils.isSpecialInvoice(invoiceType) || "08xdp".equals(invoiceType)) {
            if (StringUtils.isBlank(bill.getString("buyertaxno"))) {
                errors.add(ResManager.loadKDString("专用发票“购方税号”不能为空。", "BillValidaterHelper_7", "imc-sim-common"));
            }
            if ("1".equals(bill.getString("buyerproperty"))) {
                errors.add(ApiErrCodeEnum.INVOICE_OPEN_BUYERPROPERTY_CHECK.getMsg());
            }
        }
        // Item errors land in the same list, after the header errors and before the red and blue
        // total checks.
        checkItems(bill, errors);
        // billproperties -1 marks a red bill; any other value, blank included, is treated as blue.
        boolean red = "-1".equals(bill.getString("billproperties"));
        BigDecimal total = bill.getBigDecimal("totalamount");
        // totalamount must be present, since signum is called on it directly. A zero total passes
        // both branches: red with 0 has signum 0, which is not above 0, and blue with 0 is not
        // below 0.
        if (red && total.signum() > 0) {
            errors.add(ResManager.loadKDString("红字单据的价税合计须为负数。", "BillValidaterHelper_8", "imc-sim-common"));
        } else if (!red && total.signum() < 0) {
            errors.add(ResManager.loadKDString("蓝字单据的价税合计不能为负数。", "BillValidaterHelper_9", "imc-sim-common"));
        }
        // The original-document check is skipped when skipRedCheck is set; otherwise either
        // infocode or blueinvoiceno is enough on its own.
        if (red && !skipRedCheck && StringUtils.isBlank(bill.getString("infocode"))
                && StringUtils.isBlank(bill.getString("blueinvoiceno"))) {
            errors.add(ResManager.loadKDString("红字单据须填写原蓝票号码或红字信息表（确认单）编号。", "BillValidaterHelper_10", "imc-sim-common"));
        }
        return result(errors, process);
    }

    /**
     * Validates each goods row, then compares the summed row amount and tax with the header
     * totals.
     */
    private static void checkItems(DynamicObject bill, List<String> errors) {
        DynamicObjectCollection items = bill.getDynamicObjectCollection(ITEM);
        // An empty collection gives one error and returns before the total comparisons, which
        // would otherwise flag any non-zero header amount.
        if (items.isEmpty()) {
            errors.add(ResManager.loadKDString("单据明细不能为空。", "BillValidaterHelper_11", "imc-sim-common"));
            return;
        }
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        for (int i = 0; i < items.size(); i++) {
            DynamicObject item = items.get(i);
            // Messages use 1-based row numbers, so index 0 is reported as row 1.
            int seq = i + 1;
            if (StringUtils.isBlank(item.getString("goodsname"))) {
                errors.add(String.format(ResManager.loadKDString("第%s行明细“商品名称”不能为空。", "BillValidaterHelper_12", "imc-sim-common"), seq));
            } else if (GBKUtils.getGBKLength(item.getString("goodsname")) > 200) {
                errors.add(String.format(ResManager.loadKDString("第%s行明细%s", "BillValidaterHelper_13", "imc-sim-common"), seq,
                        ApiErrCodeEnum.INVOICE_OPEN_GOODNAMEISGBK.getMsg()));
            }
            if (StringUtils.isBlank(item.getString("goodscode"))) {
                errors.add(String.format(ResManager.loadKDString("第%s行明细“商品税收编码”不能为空。", "BillValidaterHelper_14", "imc-sim-common"), seq));
            }
            if (StringUtils.isBlank(item.getString("taxrate"))) {
                errors.add(String.format(ResManager.loadKDString("第%s行明细“税率”不能为空。", "BillValidaterHelper_15", "imc-sim-common"), seq));
            }
            // Zero is rejected but negative row amounts are allowed here; the sign is checked only
            // on the header total.
            if (item.getBigDecimal("amount").signum() == 0) {
                errors.add(String.format(ResManager.loadKDString("第%s行明细“金额”不能为0。", "BillValidaterHelper_16", "imc-sim-common"), seq));
            }
            // Only index 0 is checked, so a discount row at any later position passes.
            if (ROW_DISCOUNT.equals(item.getString("rowtype")) && i == 0) {
                errors.add(ResManager.loadKDString("第1行明细不能为折扣行。", "BillValidaterHelper_17", "imc-sim-common"));
            }
            // Every row, discount rows included, counts towards the sums compared below.
            amount = amount.add(item.getBigDecimal("amount"));
            tax = tax.add(item.getBigDecimal("tax"));
        }
        // compareTo ignores scale, so 100.0 and 100.00 match. A null header field skips its
        // comparison instead of failing it.
        if (bill.get("invoiceamount") != null && amount.compareTo(bill.getBigDecimal("invoiceamount")) != 0) {
            errors.add(ResManager.loadKDString("明细金额合计与单据“不含税金额”不一致。", "BillValidaterHelper_18", "imc-sim-common"));
        }
        if (bill.get("totaltax") != null && tax.compareTo(bill.getBigDecimal("totaltax")) != 0) {
            errors.add(ResManager.loadKDString("明细税额合计与单据“税额”不一致。", "BillValidaterHelper_19", "imc-sim-common"));
        }
    }

    /**
     * Builds the ApiResult shared by the public checks: success with the OK code and message when
     * the list is empty, otherwise the FAIL code with the first error as the message.
     */
    private static ApiResult result(List<String> errors, BillCheckProcessDto process) {
        ApiResult result = new ApiResult();
        if (errors.isEmpty()) {
            result.setSuccess(true);
            result.setErrorCode(ApiErrCodeEnum.OK.getCode());
            result.setMessage(ApiErrCodeEnum.OK.getMsg());
            return result;
        }
        result.setSuccess(false);
        result.setErrorCode(ErrorType.FAIL.getCode());
        result.setMessage(errors.get(0));
        // The full list is attached as data only when process asks for checkBackAll; a null
        // process, as passed by checkRedNormalInfo, never attaches it.
        if (process != null && process.isCheckBackAll()) {
            result.setData(errors);
        }
        return result;
    }

    /** 数电票的购销方信息：购方名称必填，专票购方税号必填，税号 15~20 位，名称、地址长度不超过 300 字节 */
    public static String checkDigitalInvoiceBuyerSellerInfo(DynamicObject bill) {
        String invoiceType = bill.getString("invoicetype");
        // Non-all-electronic types return an empty string at once, which callers read as no
        // problem.
        if (!InvoiceUtils.isAllEInvoice(invoiceType)) {
            return "";
        }
        // Unlike validBillInvoice, this reports only the first failing rule, and each message
        // carries the bill number.
        String billNo = bill.getString("billno");
        String buyerTaxNo = bill.getString("buyertaxno");
        if (StringUtils.isBlank(bill.getString("buyername"))) {
            return String.format(ResManager.loadKDString("单据“%s”：数电票“购方名称”不能为空。", "BillValidaterHelper_20", "imc-sim-common"), billNo);
        }
        if ("08xdp".equals(invoiceType) && StringUtils.isBlank(buyerTaxNo)) {
            return String.format(ResManager.loadKDString("单据“%s”：数电专票“购方税号”不能为空。", "BillValidaterHelper_21", "imc-sim-common"), billNo);
        }
        // Length is counted in characters: an 18-character number passes, a 14- or 21-character
        // one fails. A blank number skips this rule, which can happen only for types other than
        // 08xdp.
        if (StringUtils.isNotBlank(buyerTaxNo) && (buyerTaxNo.length() < 15 || buyerTaxNo.length() > 20)) {
            return String.format(ResManager.loadKDString("单据“%s”：“购方税号”须为15至20位。", "BillValidaterHelper_22", "imc-sim-common"), billNo);
        }
        // Fields are checked in this order and the first one over 300 GBK bytes is reported, with
        // its field key put into the shared template.
        for (String field : new String[]{"buyername", "buyeraddr", "buyerbank", "saleraddr", "salerbank"}) {
            if (GBKUtils.getGBKLength(bill.getString(field)) > 300) {
                return String.format(ResManager.loadKDString("单据“%1$s”：%2$s", "BillValidaterHelper_23", "imc-sim-common"), billNo,
                        String.format(InvoiceCheckService.GBK_LEN_ERR_MSG_TEMPLATE, field, 300));
            }
        }
        return "";
    }

    /** 附加要素校验，不通过时抛出 */
    public static void checkExtraInfo(DynamicObject bill) {
        // A blank message from checkExtraItems means the extra elements passed.
        String msg = InvoiceCheckService.checkExtraItems(bill);
        if (StringUtils.isNotBlank(msg)) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据“%1$s”：%2$s", "BillValidaterHelper_23", "imc-sim-common"),
                    bill.getString("billno"), msg));
        }
    }

    /** 红字单据的常规校验：价税合计须为负数且有明细 */
    public static ApiResult checkRedNormalInfo(BillVo bill) {
        // At most one error is collected, so the list is sized 1.
        List<String> errors = new ArrayList<>(1);
        // A null total counts as invalid, and so does zero, since signum 0 is not negative.
        if (bill.getTotalamount() == null || bill.getTotalamount().signum() >= 0) {
            errors.add(String.format(ResManager.loadKDString("红字单据“%s”的价税合计须为负数。", "BillValidaterHelper_24", "imc-sim-common"), bill.getBillno()));
        } else if (bill.getItems() != null && bill.getItems().isEmpty()) {
            errors.add(String.format(ResManager.loadKDString("红字单据“%s”的明细不能为空。", "BillValidaterHelper_25", "imc-sim-common"), bill.getBillno()));
        }
        // Passing a null process means the error list is never attached as data.
        return result(errors, null);
    }

    /**
     * 商品明细行数（不含折扣行）
     *
     * @param rowType 为空时统计全部非折扣行，否则只统计该行性质的行
     */
    public static int countItemNumMethod(DynamicObjectCollection items, String rowType) {
        // A null collection counts as zero rows.
        if (items == null) {
            return 0;
        }
        // With rowType null, every row not marked as a discount is counted, blank rowtype
        // included; with a value, only exact matches count, so passing the discount marker counts
        // discount rows instead.
        return (int) items.stream().filter(item -> rowType == null ? !ROW_DISCOUNT.equals(item.getString("rowtype"))
                : rowType.equals(item.getString("rowtype"))).count();
    }

    /** 代收车船税（E07）：只能开数电普票，只能一行明细，保险单号、所属期、车牌/船舶号、车辆识别代码必填 */
    public static void dealCheckVessalVehicheMethod(DynamicObject bill) {
        // Bills of any other special type are left untouched.
        if (!"E07".equals(bill.getString("specialtype"))) {
            return;
        }
        String billNo = bill.getString("billno");
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(VESSEL);
        // Checks run in a fixed order and the first failure throws, so a wrong invoice type is
        // reported before any detail-row problem.
        if (!"10xdp".equals(bill.getString("invoicetype"))) {
            throw bizError(billNo, ResManager.loadKDString("“代收车船税”特殊票种只能开具“数电票（普通发票）”。", "BillValidaterHelper_26", "imc-sim-common"));
        }
        if (rows.isEmpty()) {
            throw bizError(billNo, ResManager.loadKDString("特殊票种类型为：“代收车船税”明细数据不能为空。", "BillValidaterHelper_27", "imc-sim-common"));
        }
        // Exactly one detail row is allowed, so the loop below runs once and seq is always 1 in
        // its messages.
        if (rows.size() > 1) {
            throw bizError(billNo, ResManager.loadKDString("代收车船税特定信息，只支持填写一行明细。", "BillValidaterHelper_28", "imc-sim-common"));
        }
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            int seq = i + 1;
            // length() counts characters, not GBK bytes, for the 40-character limits here.
            if (StringUtils.isBlank(row.getString("policyno")) || row.getString("policyno").length() > 40) {
                throw bizError(billNo, String.format(ResManager.loadKDString("代收车船税明细第%s行，保险单号不能为空且不能超过40个字符", "BillValidaterHelper_29", "imc-sim-common"), seq));
            }
            if (StringUtils.isBlank(row.getString("shipsno")) || row.getString("shipsno").length() > 40) {
                throw bizError(billNo, String.format(ResManager.loadKDString("代收车船税明细第%s行，车牌号/船舶登记号不能为空且不能超过40个字符", "BillValidaterHelper_30", "imc-sim-common"), seq));
            }
            if (StringUtils.isBlank(row.getString("vehiclecode"))) {
                throw bizError(billNo, String.format(ResManager.loadKDString("代收车船税明细第%s行，“车辆识别代码”、“车架号码”不能为空", "BillValidaterHelper_31", "imc-sim-common"), seq));
            }
            // Uses perioddate, or start and end joined by a space when perioddate is blank, so
            // either input form gets validated.
            String periodDate = periodDate(row);
            // The format message is built before the call so checkComparedDate can throw it; any
            // RuntimeException it raises is rethrown with the bill-number prefix.
            String err = String.format(ResManager.loadKDString("代收车船税明细第%s行，税款所属期格式不正确，必须是：yyyy-MM+空格+yyyy-MM，且起不能晚于止", "BillValidaterHelper_32", "imc-sim-common"), seq);
            try {
                InvoiceCheckService.checkComparedDate(periodDate, err);
            } catch (RuntimeException e) {
                throw bizError(billNo, e.getMessage());
            }
        }
        // Units are checked on the goods items, not the vessel rows: a blank unit or a discount
        // row passes, and any unit other than 辆 fails.
        for (DynamicObject item : bill.getDynamicObjectCollection(ITEM)) {
            if (!ROW_DISCOUNT.equals(item.getString("rowtype")) && StringUtils.isNotBlank(item.getString("unit")) && !"辆".equals(item.getString("unit"))) {
                throw bizError(billNo, ResManager.loadKDString("“商品明细”，单位栏应为“辆”。", "BillValidaterHelper_33", "imc-sim-common"));
            }
        }
    }

    /** 代收车船税：所属期“起 止”与 periodstartdate/periodenddate 互相补齐 */
    public static void dealSetPeriodDateMethod(DynamicObject bill) {
        // Only E07 bills carry vessel rows that need this normalising.
        if (!"E07".equals(bill.getString("specialtype"))) {
            return;
        }
        for (DynamicObject row : bill.getDynamicObjectCollection(VESSEL)) {
            String periodDate = periodDate(row);
            // The value is split on single spaces: yyyy-MM yyyy-MM gives two parts and fills all
            // three fields, while a value with no space, or with two spaces between the parts,
            // gives another count and leaves the row unchanged.
            String[] parts = periodDate == null ? new String[0] : periodDate.split(" ");
            if (parts.length == 2) {
                // Writing perioddate back matters when it was rebuilt from start and end, so the
                // combined field gets filled too.
                row.set("perioddate", periodDate);
                row.set("periodstartdate", parts[0]);
                row.set("periodenddate", parts[1]);
            }
        }
    }

    /**
     * Falls back to start and end only when perioddate is blank and a start exists; otherwise the
     * stored perioddate, possibly blank, is returned.
     */
    private static String periodDate(DynamicObject row) {
        String periodDate = row.getString("perioddate");
        if (StringUtils.isBlank(periodDate) && StringUtils.isNotBlank(row.getString("periodstartdate"))) {
            periodDate = row.getString("periodstartdate") + " " + row.getString("periodenddate");
        }
        return periodDate;
    }

    /**
     * Returns the exception instead of throwing it, so callers write throw bizError(...) and the
     * compiler sees each branch end.
     */
    private static KDBizException bizError(String billNo, String msg) {
        return new KDBizException(String.format(ResManager.loadKDString("单据“%1$s”：%2$s", "BillValidaterHelper_23", "imc-sim-common"), billNo, msg));
    }

    /** 导入时未填销方信息的单据，以组织的默认销方信息、开票人等补齐 */
    public static void setSaleInfoByTaxNo(List<Map<String, Object>> invoiceList, SaleAddrAndPayeeDTO saleInfo) {
        // Nothing is filled when either the seller data or the row list is missing.
        if (saleInfo == null || invoiceList == null) {
            return;
        }
        // Each key is filled on its own, so a row that keeps its own seller name can still receive
        // the default drawer.
        for (Map<String, Object> invoice : invoiceList) {
            fill(invoice, "salertaxno", saleInfo.getSaleTaxNo());
            fill(invoice, "salername", saleInfo.getSaleName());
            fill(invoice, "saleraddr", saleInfo.getInvoiceAddr());
            fill(invoice, "salerbank", saleInfo.getOpenUserBank());
            fill(invoice, "drawer", saleInfo.getDrawer());
            fill(invoice, "payee", saleInfo.getPayee());
            fill(invoice, "reviewer", saleInfo.getReviewer());
        }
    }

    private static void fill(Map<String, Object> map, String key, String value) {
        Object old = map.get(key);
        // Existing non-blank values are never overwritten, and a blank default never replaces
        // anything.
        if ((old == null || StringUtils.isBlank(old.toString())) && StringUtils.isNotBlank(value)) {
            map.put(key, value);
        }
    }
}
