package kd.imc.sim.formplugin.bill.originalbill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.imc.bdm.common.constant.CheckPhoneEnum;
import kd.imc.bdm.common.dto.SaleAddrAndPayeeDTO;
import kd.imc.bdm.common.helper.ExcelHelper;
import kd.imc.bdm.common.model.FileField;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.ComboEditUtil;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.untrans.SimFormPluginConstellationUntrans;

import org.apache.commons.collections.CollectionUtils;
import org.apache.poi.ss.usermodel.Row;

public class OriginalBillImportPlugin extends AbstractOriginalBillImportPlugin implements SimFormPluginConstellationUntrans {

    /**
     * 征税方式为差额征税-差额开票时校验差额明细
     */
    private boolean checkAllEleDeduction(Map<String, String> errMap, Map<String, Object> originalBill, DynamicObject bill, Map<String, FileField> extraFieldMap, Map<String, FileField> fieldMap) {
        String taxationStyle = (String) originalBill.get("taxationstyle");
        // Any other taxation style needs no deduction rows and passes.
        if (!TaxedTypeEnum.all_e_deduction.getValue().equals(taxationStyle)) {
            return true;
        }
        //征税方式为差额征税-差额开票，差额明细必填
        List<Map<String, Object>> deductionList = (List<Map<String, Object>>) originalBill.get("deductions");
        // With the all-deduction style, at least one deduction row is required. The error is
        // attached to the taxation style cell of the main row.
        if (CollectionUtils.isEmpty(deductionList)) {
            ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("taxationstyle"), ResManager.loadKDString("征税方式为差额征税-差额开票，差额明细必填", "OriginalBillImportPlugin_244", "imc-sim-formplugin", new Object[0]), errMap);
            return false;
        }
        //校验明细值
        boolean checkFlag = true;
        for (Map<String, Object> deductionItem : deductionList) {
            Row row = (Row) deductionItem.get("row");
            // A false "flag" fails the whole check without adding a message here. The value must
            // be a Boolean, because unboxing a missing entry throws.
            if (!(boolean) deductionItem.get("flag")) {
                checkFlag = false;
            }
            String evidenceType = (String) deductionItem.get("evidencetype");
            if (StringUtils.isBlank(evidenceType)) {
                checkFlag = false;
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("evidencetype"), ResManager.loadKDString("“凭证类型”不能为空。", "OriginalBillImportPlugin_267", "imc-sim-formplugin", new Object[0]), errMap);
                // Without a type none of the type rules can apply, so the other checks for this
                // row are skipped.
                continue;
            }
            String evidenceAmountStr = (String) deductionItem.get("evidenceamount");
            // Invalid or blank amounts fall back to 0 after the error is recorded, so the
            // comparison below still runs safely.
            BigDecimal evidenceAmount = BigDecimal.ZERO;
            if (!StringUtils.isBlank(evidenceAmountStr) && BigDecimalUtil.isNumber(evidenceAmountStr)) {
                evidenceAmount = new BigDecimal(evidenceAmountStr);
            } else {
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("evidenceamount"), ResManager.loadKDString("请填写“凭证合计金额”。", "OriginalBillImportPlugin_246", "imc-sim-formplugin", new Object[0]), errMap);
                checkFlag = false;
            }

            String deductionAmountStr = (String) deductionItem.get("deductionamount");
            BigDecimal deductionAmount = BigDecimal.ZERO;
            if (!StringUtils.isBlank(deductionAmountStr) && BigDecimalUtil.isNumber(deductionAmountStr)) {
                deductionAmount = new BigDecimal(deductionAmountStr);
            } else {
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("deductionamount"), ResManager.loadKDString("请填写“本次扣除金额”。", "OriginalBillImportPlugin_247", "imc-sim-formplugin", new Object[0]), errMap);
                checkFlag = false;
            }

            String deductionedAmountStr = (String) deductionItem.get("deductionedamount");
            BigDecimal deductionedAmount = BigDecimal.ZERO;
            if (StringUtils.isNotBlank(deductionedAmountStr) && BigDecimalUtil.isNumber(deductionedAmountStr)) {
                deductionedAmount = new BigDecimal(deductionedAmountStr);
            }

            // The limit check runs only when a non-zero evidence amount was given. A missing
            // deducted amount counts as 0. For example, evidence 100 with 30 already deducted
            // allows at most 70, so 80 is rejected.
            if (evidenceAmount.compareTo(BigDecimal.ZERO) != 0 && deductionAmount.compareTo(evidenceAmount.subtract(deductionedAmount)) > 0) {
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("deductionamount"), ResManager.loadKDString("“本次扣除金额”应小于等于“凭证合计金额-已扣除金额”。", "OriginalBillImportPlugin_248", "imc-sim-formplugin", new Object[0]), errMap);
                checkFlag = false;
            }

            if (StringUtils.isNotBlank(evidenceType)) {
                // The combo values are loaded again for every deduction row.
                List<String> comboValues = ComboEditUtil.getComboValues("sim_original_bill", String.format("%s.%s", "deductions", "evidencetype"));
                // 凭证类型须为下拉可选值
                if (!comboValues.contains(evidenceType)) {
                    ExcelHelper.setErrorMessage(row, extraFieldMap.get("evidencetype"), ResManager.loadKDString("“凭证类型”不正确。", "OriginalBillImportPlugin_249", "imc-sim-formplugin", new Object[0]), errMap);
                    checkFlag = false;
                }
            }

            //校验：不同凭证类型下各字段填写情况
            switch (evidenceType) {
                // evidenceType is never blank here, because blank values hit the continue above,
                // so this switch cannot receive null. Each branch checks the fields its type needs
                // and blanks the ones it does not use, so stale columns are not copied into the
                // bill.
                case "13":
                case "14":
                    if (checkMapValueNull(deductionItem, "etaxinvoiceno")) {
                        checkFlag = false;
                        ExcelHelper.setErrorMessage(row, extraFieldMap.get("etaxinvoiceno"), ResManager.loadKDString("“数电票号码”不能为空。", "OriginalBillImportPlugin_245", "imc-sim-formplugin", new Object[0]), errMap);
                    }
                    if (checkMapValueNull(deductionItem, "invoicedate")) {
                        checkFlag = false;
                        ExcelHelper.setErrorMessage(row, extraFieldMap.get("invoicedate"), ResManager.loadKDString("开票日期不能为空", "OriginalBillImportPlugin_250", "imc-sim-formplugin", new Object[0]), errMap);
                    }
                    deductionItem.put("deductioninvoicecode", "");
                    deductionItem.put("deductioninvoiceno", "");
                    deductionItem.put("evidenceno", "");
                    break;
                case "02":
                case "03":
                    // 未填数电票号码时，发票代码与发票号码必填
                    String etaxInvoiceNo = (String) deductionItem.get("etaxinvoiceno");
                    // The invoice code and number are needed only when no e-tax invoice number is
                    // given. The invoice date is always required.
                    if (StringUtils.isBlank(etaxInvoiceNo)) {
                        if (checkMapValueNull(deductionItem, "deductioninvoicecode")) {
                            checkFlag = false;
                            ExcelHelper.setErrorMessage(row, extraFieldMap.get("deductioninvoicecode"), ResManager.loadKDString("“发票代码/凭证代码”不能为空。", "OriginalBillImportPlugin_252", "imc-sim-formplugin", new Object[0]), errMap);
                        }
                        if (checkMapValueNull(deductionItem, "deductioninvoiceno")) {
                            checkFlag = false;
                            ExcelHelper.setErrorMessage(row, extraFieldMap.get("deductioninvoiceno"), ResManager.loadKDString("发票号码不能为空", "OriginalBillImportPlugin_253", "imc-sim-formplugin", new Object[0]), errMap);
                        }
                    }
                    if (checkMapValueNull(deductionItem, "invoicedate")) {
                        checkFlag = false;
                        ExcelHelper.setErrorMessage(row, extraFieldMap.get("invoicedate"), ResManager.loadKDString("开票日期不能为空", "OriginalBillImportPlugin_250", "imc-sim-formplugin", new Object[0]), errMap);
                    }
                    break;
                case "09":
                    deductionItem.put("etaxinvoiceno", "");
                    deductionItem.put("deductioninvoicecode", "");
                    deductionItem.put("deductioninvoiceno", "");
                    deductionItem.put("evidenceno", "");
                    if (checkMapValueNull(deductionItem, "deductionremark")) {
                        checkFlag = false;
                        ExcelHelper.setErrorMessage(row, extraFieldMap.get("deductionremark"), ResManager.loadKDString("“备注”不能为空。", "OriginalBillImportPlugin_254", "imc-sim-formplugin", new Object[0]), errMap);
                    }
                    break;
                case "12":
                    if (checkMapValueNull(deductionItem, "evidenceno")) {
                        checkFlag = false;
                        ExcelHelper.setErrorMessage(row, extraFieldMap.get("evidenceno"), ResManager.loadKDString("“凭证号码”不能为空。", "OriginalBillImportPlugin_256", "imc-sim-formplugin", new Object[0]), errMap);
                    }
                    if (checkMapValueNull(deductionItem, "invoicedate")) {
                        checkFlag = false;
                        ExcelHelper.setErrorMessage(row, extraFieldMap.get("invoicedate"), ResManager.loadKDString("开票日期不能为空", "OriginalBillImportPlugin_250", "imc-sim-formplugin", new Object[0]), errMap);
                    }
                    deductionItem.put("etaxinvoiceno", "");
                    deductionItem.put("deductioninvoicecode", "");
                    deductionItem.put("deductioninvoiceno", "");
                    break;
                case "16":
                case "07":
                case "05":
                case "06":
                    // 凭证类型为16时，发票代码为必填
                    if ("16".equals(evidenceType)) {
                        if (checkMapValueNull(deductionItem, "deductioninvoicecode")) {
                            checkFlag = false;
                            ExcelHelper.setErrorMessage(row, extraFieldMap.get("deductioninvoicecode"), ResManager.loadKDString("“发票代码/凭证代码”不能为空。", "OriginalBillImportPlugin_252", "imc-sim-formplugin", new Object[0]), errMap);
                        }
                    } else {
                        deductionItem.put("deductioninvoicecode", "");
                    }
                    if (checkMapValueNull(deductionItem, "evidenceno")) {
                        checkFlag = false;
                        ExcelHelper.setErrorMessage(row, extraFieldMap.get("evidenceno"), ResManager.loadKDString("“凭证号码”不能为空。", "OriginalBillImportPlugin_256", "imc-sim-formplugin", new Object[0]), errMap);
                    }
                    deductionItem.put("etaxinvoiceno", "");
                    deductionItem.put("deductioninvoiceno", "");
                    break;
                default:
                    deductionItem.put("deductioninvoicecode", "");
                    deductionItem.put("deductioninvoiceno", "");
                    deductionItem.put("etaxinvoiceno", "");
                    deductionItem.put("invoicedate", "");
            }
        }
        // The bill's deduction entries are replaced only when every row passed. On any failure the
        // bill is left as it was. Clearing first makes a re-import replace the entries instead of
        // appending to them.
        if (checkFlag) {
            DynamicObjectCollection deductions = bill.getDynamicObjectCollection("deductions");
            deductions.clear();
            for (Map<String, Object> deduction : deductionList) {
                DynamicObject billItem = deductions.addNew();
                DynamicObjectUtil.map2DynamicObject(deduction, billItem);
            }
        }
        return checkFlag;
    }

    /**
     * For electronic invoices, when checkPhone equals the default code, a phone or an email must
     * be given. Other invoice types and other settings always pass.
     */
    private boolean checkOrigianlBillCustPhoneAndEmail(Map<String, String> errMap, Map<String, Object> originalBill, Map<String, FileField> fieldMap, String checkPhone) {
        String invoiceType = (String) originalBill.get("invoicetype");
        if (InvoiceUtils.isEtcInvoice(invoiceType) && CheckPhoneEnum.DEFAULT.getCode().equals(checkPhone)) {
            String buyerPhone = (String) originalBill.get("buyerphone");
            String buyerEmail = (String) originalBill.get("buyeremail");
            if (StringUtils.isBlank(buyerPhone) && StringUtils.isBlank(buyerEmail)) {
                ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("buyerphone"), ResManager.loadKDString("开电子发票时“交付手机”与“交付邮箱”请至少填写一项。", "OriginalBillImportPlugin_255", "imc-sim-formplugin", new Object[0]), errMap);
                return false;
            }
        }
        return true;
    }

    /**
     * 填充明细表数据 业务自动填充 例如 单据编号
     */
    private void fillInData(List<Map<String, Object>> list) {
        for (int i = 0; i < list.size(); i++) {
            Map<String, Object> map = list.get(i);
            // 单据BillNo为空 自动填充一个billno
            String billNo = (String) map.get("billno");
            if (StringUtils.isBlank(billNo)) {
                // The default number uses the index after earlier inserts. For rows A (with a
                // discount) and B, both blank, A gets billno0, its discount copy inherits billno0,
                // and B gets billno2.
                map.put("billno", "billno" + i);
            }
            // 转化Excel数据格式为数据库格式
            convertExcelDataToDbData(map);
            // 写入默认值
            writeDefaultData(map);

            // 折扣行处理
            String rowType = (String) map.get("rowtype");
            if ("1".equals(rowType)) {
                //修正折扣行处理，如果折扣额是正数则改为负数
                String discountAmountStr = (String) map.get("amount");
                if (StringUtils.isNotBlank(discountAmountStr) && BigDecimalUtil.isNumber(discountAmountStr)) {
                    // Discount amounts are stored as negative with two decimals. For example,
                    // "12.345" becomes -12.35, and "-5" becomes -5.00.
                    BigDecimal discountAmount = new BigDecimal(discountAmountStr).setScale(2, RoundingMode.HALF_UP);
                    if (!MathUtils.bigDecimalIsNegativeValue(discountAmount)) {
                        discountAmount = discountAmount.negate();
                    }
                    map.put("amount", discountAmount.toPlainString());
                }
                // A discount row marks the goods row just before it as discounted by changing its
                // type from "2" to "3".
                if (i > 0 && "2".equals(list.get(i - 1).get("rowtype"))) {
                    list.get(i - 1).put("rowtype", "3");
                }
                clearDiscountRowData(map);
            } else if ("0".equals(rowType)) {
                // For a "0" row the amount is taken from the discount amount, or left blank when
                // that value is not numeric.
                String discountAmount = (String) map.get("discountamount");
                if (StringUtils.isNotBlank(discountAmount) && BigDecimalUtil.isNumber(discountAmount)) {
                    map.put("amount", BigDecimalUtil.transToPoint(discountAmount));
                } else {
                    map.put("amount", "");
                }
                clearDiscountRowData(map);
            }

            // Restore the original row type, because clearDiscountRowData set it to "1". For a "0"
            // row this keeps "0". A row with no rowtype gets null here.
            map.put("rowtype", rowType);

            //分为货物行及折扣行导入
            String discountAmountStr = (String) map.get("discountamount");
            if (StringUtils.isNotBlank(discountAmountStr)) {
                map.put("discountamount", "");
                map.put("rowtype", "3");

                //折扣行只需部分字段，复制后清除多余值
                Map<String, Object> discountMap = new HashMap<>(map.size());
                map.forEach(discountMap::put);
                clearDiscountRowData(discountMap);
                discountMap.put("tax", "");

                BigDecimal discountAmount = new BigDecimal(discountAmountStr).setScale(2, RoundingMode.HALF_UP);
                if (!MathUtils.bigDecimalIsNegativeValue(discountAmount)) {
                    discountAmount = discountAmount.negate();
                }
                discountMap.put("amount", discountAmount.toPlainString());
                // Skip past the discount row inserted next so it is not processed again. Because
                // list.size() is re-read each pass, the loop still reaches every original row.
                i++;
                list.add(i, discountMap);
            }
        }
    }

    /**
     * 折扣行不需要的数据清除
     */
    private void clearDiscountRowData(Map<String, Object> map) {
        map.put("unitprice", "");
        map.put("taxunitprice", "");
        map.put("num", "");
        map.put("rowtype", "1");
        map.put("discountamount", "");
        map.put("discountrate", "");
        map.put("specification", "");
        map.put("unit", "");
        map.put("deduction", "");
    }

    /**
     * 填充销方 购方信息
     */
    private void fillInSaleAndBuyerData(Map<String, Object> map, SaleAddrAndPayeeDTO info, Map<String, DynamicObject> bueryAddrMap) {
        //购方
        String buyertaxno = "";
        String buyerbank = "";
        String buyeraddr = "";
        String buyerphone = "";
        String buyeremail = "";

        boolean isPerson = "1".equals(map.get("buyerproperty"));
        String buyername = (String) map.get("buyername");
        // The Excel values are cached as the "ori" fields before the buyer lookup below fills the
        // buyer fields.
        fillInMapValue(map, "oribuyername", buyername);//原始缓存购方名称
        fillInMapValue(map, "oribuyeraddr", map.get("buyeraddr"));//原始缓存购方地址
        fillInMapValue(map, "oribuyerbank", map.get("buyerbank"));//原始缓存购方银行

        // The match is by buyer name only. With no match, every buyer field is filled with an
        // empty string.
        DynamicObject obj = bueryAddrMap.get(buyername);
        if (obj != null) {
            // Person buyers never take the tax number, bank or address from the match, only the
            // phone and email.
            if (!isPerson) {//企业
                buyertaxno = obj.getString("taxno");
                buyerbank = obj.getString("openingbank");
                buyeraddr = obj.getString("addr");
            }
            buyerphone = obj.getString("mobilephone");
            buyeremail = obj.getString("email");
        }

        fillInMapValue(map, "buyertaxno", buyertaxno);
        fillInMapValue(map, "buyeraddr", buyeraddr);
        fillInMapValue(map, "buyerbank", buyerbank);
        fillInMapValue(map, "buyerphone", buyerphone);
        fillInMapValue(map, "buyeremail", buyeremail);

        fillInMapValue(map, "salername", info.getSaleName());
        fillInMapValue(map, "salertaxno", info.getSaleTaxNo());
        fillInMapValue(map, "saleraddr", info.getInvoiceAddr());
        fillInMapValue(map, "salerbank", info.getOpenUserBank());
    }

}
