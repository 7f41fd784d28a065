/*
 * Validates red information forms (sim_red_info) before red invoicing, and converts between them
 * and blue invoices, red confirmation bills and red invoices. loadRedInfos is the shared lookup:
 * it splits comma-separated codes, filters by the bill's org when one is set, and throws unless
 * every code exists with status 3. checkRedInfo adds buyer tax number and amount checks;
 * checkRedInfoNotNull adds a check that no other bill uses the codes. The converters build new
 * objects field by field with copy, which skips nulls, and with copyItems, which adds item rows
 * and can flip signs. Only convertRedConfirmBillToRedInfo saves its result.
 */
package kd.imc.sim.common.helper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.table.RedInfoConstant;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.common.dto.allele.AllEleRedConfirmBillUploadResponseDTO;

/**
 * 红字信息表（sim_red_info）：开票前的校验、与蓝票/红字确认单/红票之间的转换
 * status：1 待上传、2 上传失败、3 审核通过、4 已开票
 */
public class RedInfoHelper {

    private static final String RED_INFO = "sim_red_info";
    private static final String STATUS_PASS = "3";
    private static final String STATUS_ISSUED = "4";
    /** 红字信息表来源：开票申请单推送 */
    private static final String SOURCE_BILL = "5";

    private RedInfoHelper() {
    }

    /** 操作结果里某条数据的错误信息 */
    public static ValidationErrorInfo buildValidationErrorInfo(DynamicObject dataEntity, String message) {
        // Row and column indexes are 0 and the error code is the literal "errorcode"; the message
        // is the caller's text.
        return new ValidationErrorInfo("", dataEntity.getPkValue(), 0, 0, "errorcode",
                ResManager.loadKDString("操作失败", "RedInfoHelper_0", "imc-sim-common"), message, ErrorLevel.Error);
    }

    /** 税号对应的核算组织 id，查不到为 0 */
    public static long getTaxOrgId(String taxNo) {
        DynamicObject org = TaxUtils.getOrgDynamicObjectByTaxNo(taxNo);
        return org == null ? 0L : DynamicObjectUtil.getDynamicObjectLongValue(org.get("id"));
    }

    /**
     * 红字单据所填的红字信息表编号（逗号分隔）须都存在、已审核通过且未开票，
     * 购方税号须一致，单据价税合计（负数）的绝对值不能超过信息表合计
     */
    public static void checkRedInfo(String infoCode, DynamicObject bill) {
        // A blank code skips every check, whereas checkRedInfoNotNull throws on blank.
        if (StringUtils.isBlank(infoCode)) {
            return;
        }
        String billNo = bill.getString("billno");
        BigDecimal infoTotal = BigDecimal.ZERO;
        // loadRedInfos throws first if any code is missing, already issued, or not passed.
        for (DynamicObject redInfo : loadRedInfos(infoCode, bill)) {
            String buyerTaxNo = bill.getString("buyertaxno");
            // Tax numbers are compared only when both sides are non-blank, so a missing tax number
            // on either side passes.
            if (StringUtils.isNotBlank(buyerTaxNo) && StringUtils.isNotBlank(redInfo.getString("buyertaxno"))
                    && !buyerTaxNo.equals(redInfo.getString("buyertaxno"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据“%1$s”的购方税号与红字信息表“%2$s”不一致。", "RedInfoHelper_1", "imc-sim-common"),
                        billNo, redInfo.getString("infocode")));
            }
            // Absolute values are summed because red amounts are negative. Example: forms of -100
            // and -50 give 150, so a bill of -160 fails and a bill of -150 passes.
            infoTotal = infoTotal.add(redInfo.getBigDecimal("totalamount").abs());
        }
        if (bill.getBigDecimal("totalamount").abs().compareTo(infoTotal) > 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据“%1$s”的价税合计超过红字信息表“%2$s”的金额。", "RedInfoHelper_2", "imc-sim-common"),
                    billNo, infoCode));
        }
    }

    /** 选中的红字信息表须都存在、可开票，且未被其他单据使用 */
    public static void checkRedInfoNotNull(String infoCodes, DynamicObject bill) {
        if (StringUtils.isBlank(infoCodes)) {
            throw new KDBizException(ResManager.loadKDString("红字信息表编号不能为空。", "RedInfoHelper_3", "imc-sim-common"));
        }
        // Called for its checks only; the returned forms are discarded.
        loadRedInfos(infoCodes, bill);
        String billNo = bill.getString("billno");
        for (String code : infoCodes.split(",")) {
            // Uses a like match with wildcards around each trimmed code, so any bill whose
            // infocode field contains the code is found.
            QFilter filter = new QFilter("infocode", "like", "%" + code.trim() + "%");
            // Excludes the current bill by number when it has one, so re-checking a saved bill
            // does not flag itself. A bill without a number is checked against all bills.
            if (StringUtils.isNotBlank(billNo)) {
                filter.and("billno", "!=", billNo);
            }
            DynamicObject used = QueryServiceHelper.queryOne("sim_original_bill", "billno", filter.toArray());
            if (used != null) {
                throw new KDBizException(String.format(ResManager.loadKDString("红字信息表编号“%1$s”已被单据“%2$s”使用。", "RedInfoHelper_4", "imc-sim-common"),
                        code, used.getString("billno")));
            }
        }
    }

    private static DynamicObject[] loadRedInfos(String infoCodes, DynamicObject bill) {
        // Blank entries from stray commas, as in "A,,B ", are dropped after trimming.
        String[] codes = Arrays.stream(infoCodes.split(",")).map(String::trim).filter(StringUtils::isNotEmpty).toArray(String[]::new);
        QFilter filter = new QFilter("infocode", "in", codes);
        // An orgid of 0 turns the org filter off.
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(bill.get("orgid"));
        if (orgId != 0L) {
            filter.and("org", "=", orgId);
        }
        DynamicObject[] redInfos = BusinessDataServiceHelper.load(RED_INFO, "infocode,status,buyertaxno,totalamount,org", filter.toArray());
        for (String code : codes) {
            // Each code needs an exact, case-sensitive match among the loaded rows; a form outside
            // the org filter counts as missing.
            DynamicObject redInfo = Arrays.stream(redInfos).filter(r -> code.equals(r.getString("infocode"))).findFirst().orElse(null);
            if (redInfo == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("红字信息表“%s”不存在。", "RedInfoHelper_5", "imc-sim-common"), code));
            }
            // The issued check runs before the pass check, so status 4 gets its own message.
            if (STATUS_ISSUED.equals(redInfo.getString("status"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("红字信息表“%s”已开票。", "RedInfoHelper_6", "imc-sim-common"), code));
            }
            if (!STATUS_PASS.equals(redInfo.getString("status"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("红字信息表“%s”未审核通过。", "RedInfoHelper_7", "imc-sim-common"), code));
            }
        }
        return redInfos;
    }

    /** 由专票蓝票生成销方申请的红字信息表（待上传），金额取负数 */
    public static DynamicObject convertInvoice2RedInfo(DynamicObject invoice, SaleInfo saleInfo) {
        DynamicObject redInfo = BusinessDataServiceHelper.newDynamicObject(RED_INFO);
        copy(invoice, redInfo, "invoicetype", "buyername", "buyertaxno", "buyeraddr", "buyerbank", "saleraddr", "salerbank",
                "jqbh", "specialtype", "drawer", "remark");
        // Seller data comes from saleInfo when it is given, otherwise from the invoice itself.
        redInfo.set("salertaxno", saleInfo == null ? invoice.getString("salertaxno") : saleInfo.getSaleTaxNo());
        redInfo.set("salername", saleInfo == null ? invoice.getString("salername") : saleInfo.getSaleName());
        redInfo.set("org", saleInfo == null ? invoice.get("orgid") : saleInfo.getOrgId());
        redInfo.set("originalinvoicecode", invoice.getString("invoicecode"));
        redInfo.set("originalinvoiceno", invoice.getString("invoiceno"));
        redInfo.set("originalissuetime", invoice.getDate("issuetime"));
        redInfo.set("applicant", RedInfoConstant.ApplicantEnum.SALER.getCode());
        redInfo.set("infosource", "2");
        redInfo.set("status", "1");
        // billno is "HZ" followed by the current millisecond time and the invoice number; the same
        // value also becomes infoserialno.
        redInfo.set("billno", "HZ" + System.currentTimeMillis() + invoice.getString("invoiceno"));
        redInfo.set("infoserialno", redInfo.getString("billno"));
        for (String f : new String[]{"invoiceamount", "totaltax", "totalamount"}) {
            // abs then negate makes each amount negative whatever the invoice's sign: 100 and -100
            // both become -100.
            redInfo.set(f, invoice.getBigDecimal(f).abs().negate());
        }
        redInfo.set("createtime", new Date());
        // With negate set, item rows are flipped only when the invoice's invoiceamount is not
        // negative.
        copyItems(invoice, redInfo, true);
        return redInfo;
    }

    /** 税局返回的是红字信息表编号：按红字确认单生成审核通过的红字信息表并保存 */
    public static DynamicObject convertRedConfirmBillToRedInfo(DynamicObject redConfirmBill, AllEleRedConfirmBillUploadResponseDTO response) {
        DynamicObject redInfo = BusinessDataServiceHelper.newDynamicObject(RED_INFO);
        copy(redConfirmBill, redInfo, "invoicetype", "buyername", "buyertaxno", "salername", "salertaxno", "originalinvoicecode",
                "originalinvoiceno", "originalissuetime", "invoiceamount", "totaltax", "totalamount", "specialtype", "applicant");
        redInfo.set("org", redConfirmBill.get("org"));
        // infocode is taken from the number in the tax bureau's response.
        redInfo.set("infocode", response.getRedConfirmBillNo());
        redInfo.set("billno", redConfirmBill.getString("billno"));
        redInfo.set("infoserialno", redConfirmBill.getString("orderno"));
        redInfo.set("infosource", SOURCE_BILL);
        // The form is created already at status 3, so loadRedInfos accepts it straight away.
        redInfo.set("status", STATUS_PASS);
        redInfo.set("createtime", new Date());
        copyItems(redConfirmBill, redInfo, false);
        // Saved here, whereas the other converters leave saving to the caller.
        SaveServiceHelper.save(new DynamicObject[]{redInfo});
        return redInfo;
    }

    /** 红冲开票前，删除由该红字信息表生成但未开具的待开发票 */
    public static void queryWaitInvoiceByInfoCodeThenDelete(DynamicObject redInfo) {
        String infoCode = redInfo.getString("infocode");
        if (StringUtils.isBlank(infoCode)) {
            return;
        }
        // Only invoices whose issue status is none or failed are deleted; any other invoice with
        // this infocode stays.
        DeleteServiceHelper.delete("sim_vatinvoice", new QFilter("infocode", "=", infoCode)
                .and("issuestatus", "in", new String[]{IssueStatusEnum.none.getCode(), IssueStatusEnum.failed.getCode()}).toArray());
    }

    /** 由审核通过的红字信息表组装待开的红字发票 */
    public static DynamicObject redInfoToInvoice(DynamicObject redInfo) {
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        copy(redInfo, invoice, "invoicetype", "buyername", "buyertaxno", "buyeraddr", "buyerbank", "salername", "salertaxno",
                "saleraddr", "salerbank", "jqbh", "infocode", "specialtype", "drawer", "payee", "reviewer", "remark",
                "originalinvoicecode", "originalinvoiceno");
        invoice.set("orgid", redInfo.get("org"));
        invoice.set("blueinvoicecode", redInfo.getString("originalinvoicecode"));
        invoice.set("blueinvoiceno", redInfo.getString("originalinvoiceno"));
        invoice.set("issuetype", "1");
        // Status none leaves the invoice pending, which is the state
        // queryWaitInvoiceByInfoCodeThenDelete later deletes.
        invoice.set("issuestatus", IssueStatusEnum.none.getCode());
        // orderno falls back to infocode when infoserialno is blank.
        invoice.set("orderno", StringUtils.defaultIfBlank(redInfo.getString("infoserialno"), redInfo.getString("infocode")));
        for (String f : new String[]{"invoiceamount", "totaltax", "totalamount"}) {
            invoice.set(f, redInfo.getBigDecimal(f).abs().negate());
        }
        copyItems(redInfo, invoice, true);
        return invoice;
    }

    private static void copy(DynamicObject src, DynamicObject dst, String... fields) {
        for (String f : fields) {
            Object v = src.get(f);
            // Null source values are skipped, so the new object keeps its own value for those
            // fields.
            if (v != null) {
                dst.set(f, v);
            }
        }
    }

    /** 复制明细；negate 时来源为蓝字（合计为正）的金额、税额、数量逐行变号（折扣行变正），来源已是红字的保持 */
    private static void copyItems(DynamicObject src, DynamicObject dst, boolean negate) {
        DynamicObjectCollection to = dst.getDynamicObjectCollection("items");
        for (DynamicObject item : src.getDynamicObjectCollection("items")) {
            DynamicObject row = to.addNew();
            copy(item, row, "goodsname", "goodscode", "specification", "unit", "unitprice", "taxrate", "rowtype", "policylogo",
                    "policycontants", "taxpremark", "num", "amount", "tax", "taxamount");
            if (negate) {
                for (String f : new String[]{"num", "amount", "tax", "taxamount"}) {
                    if (item.get(f) != null) {
                        // The sign rule reads the parent's invoiceamount, not the row. With
                        // invoiceamount 100, a row num of 2 becomes -2 and a discount row amount
                        // of -10 becomes 10; with invoiceamount -100, rows are copied unchanged.
                        row.set(f, src.getBigDecimal("invoiceamount").signum() < 0 ? item.getBigDecimal(f) : item.getBigDecimal(f).negate());
                    }
                }
            }
        }
    }
}
