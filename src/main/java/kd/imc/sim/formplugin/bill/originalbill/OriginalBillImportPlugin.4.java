package kd.imc.sim.formplugin.bill.originalbill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.TaxRateUtil;
import kd.imc.bdm.file.util.Handle;
import kd.imc.sim.common.enums.MedicalInsuranceTypeEnum;
import kd.imc.sim.common.enums.TravelerCardTypeEnum;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.utils.AllEleLqAddressSplitUtil;
import kd.imc.sim.untrans.SimFormPluginConstellationUntrans;

public class OriginalBillImportPlugin extends AbstractOriginalBillImportPlugin implements SimFormPluginConstellationUntrans {
   /**
     * 填充并校验特殊票种数据
     */
    private void fillInAndCheckSpecialTypeData(Map<String, Object> originalBill, List<Map<String, Object>> extraBillList) {
        // With no extra rows the bill is left untouched, and even the "deduction" default is not
        // set.
        if (kd.bos.orm.util.CollectionUtils.isEmpty(extraBillList)) {
            return;
        }
        String invoiceType = (String) originalBill.get("invoicetype");
        Object isElePaper = originalBill.get("iselepaper");
        // Only fully electronic invoices, or paper invoices issued through the electronic channel,
        // carry special-type data.
        if (!InvoiceUtils.isAllEInvoice(invoiceType) && !AllEleAuthHelper.isElePaper(isElePaper)) {
            return;
        }
        String taxedType = (String) originalBill.get("taxationstyle");

        if (TaxedTypeEnum.all_e_deduction.getValue().equals(taxedType)) {
            fillInAlleDeduction(originalBill, extraBillList);
        } else {
            // Bills that are not of the deduction taxation style always get a deduction of "0".
            originalBill.put("deduction", "0");
        }
        if (StringUtils.isNotEmpty((String)originalBill.get("coaltypecode"))) {
            fillInAlleCoalQuality(originalBill, extraBillList);
        }
        // The header-level fields below (E13, E10, E11, the suffix copy and extra_row) are read
        // from the first extra row only.
        Map<String, Object> extraBill = extraBillList.get(0);
        if (kd.bos.orm.util.CollectionUtils.isEmpty(extraBill)) {
            return;
        }
        String specialType = (String) originalBill.get("specialtype");
        // Types outside the all-electronic special set stop here. Deduction and coal quality have
        // already been filled by then.
        if (!InvoiceSpecialType.allEleSpecialType(specialType)) {
            return;
        }

        if (StringUtils.equals(specialType, "E04")) {
            // 运费单行
            originalBill.put("freights", extraBillList);
        } else if (StringUtils.equals(specialType, "E09")) {
            // 旅客运输单行
            List<Map<String, Object>> travelerList = checkAndDeleteNullTraveler(extraBillList);
            originalBill.put("travelers", travelerList);
        } else if (StringUtils.equals(specialType, "E05")) {
            // Both the bill and every extra row must carry a Boolean "flag". A missing value fails
            // on unboxing.
            boolean flag = (boolean) originalBill.get("flag");
            // 共同购买人单行
            List<Map<String, Object>> coBuyerList = new ArrayList<>(extraBillList.size());
            // 房地产销售单行
            List<Map<String, Object>> estateSaleList = new ArrayList<>(extraBillList.size());
            // 共同购买人标识
            String cobuyerFlag = "0";
            for (int i = 0; i < extraBillList.size(); i++) {
                // A single row with flag false marks the whole bill false.
                if (!(boolean) extraBillList.get(i).get("flag")) {
                    flag = false;
                }
                if ("是".equals(extraBillList.get(i).get("cobuyerflag") + "")) {
                    cobuyerFlag = "1";
                    Map<String, Object> coBuyerMap = new HashMap<>();
                    // A row flagged as co-buyer but with no co-buyer name, card type or number
                    // skips the rest of the loop body. Its estate-sale columns are then not read
                    // either.
                    if (Handle.isEmpty(extraBillList.get(i).get("cobuyer")) && Handle.isEmpty(extraBillList.get(i).get("cobuyercardtype")) && Handle.isEmpty(extraBillList.get(i).get("cobuyercardno"))) {
                        continue;
                    }
                    coBuyerMap.put("cobuyer", extraBillList.get(i).get("cobuyer"));
                    // The card type is imported as its description and stored as its code.
                    coBuyerMap.put("cobuyercardtype", TravelerCardTypeEnum.getCodeByDesc((String) extraBillList.get(i).get("cobuyercardtype")));
                    coBuyerMap.put("cobuyercardno", extraBillList.get(i).get("cobuyercardno"));
                    coBuyerMap.put("extra_row", extraBillList.get(i).get("row"));
                    coBuyerList.add(coBuyerMap);
                }
                Map<String, Object> estateSaleMap = new HashMap<>();
                // An estate-sale entry is dropped only when all the listed columns are empty. The
                // cross-city column alone does not keep a row.
                if (Handle.isEmpty(extraBillList.get(i).get("estateid_E05")) && Handle.isEmpty(extraBillList.get(i).get("simpleaddress_E05")) && Handle.isEmpty(extraBillList.get(i).get("detailaddress_E05")) && Handle.isEmpty(extraBillList.get(i).get("estatecode_E05")) && Handle.isEmpty(extraBillList.get(i).get("onlinecontracteno"))
                        && Handle.isEmpty(extraBillList.get(i).get("landtaxno_E05")) && Handle.isEmpty(extraBillList.get(i).get("approvedprice_E05")) && Handle.isEmpty(extraBillList.get(i).get("actualturnover_E05")) && Handle.isEmpty(extraBillList.get(i).get("areaunit_E05"))) {
                    continue;
                }
                estateSaleMap.put("saleestatecode", extraBillList.get(i).get("estatecode_E05"));
                estateSaleMap.put("onlinecontracteno", extraBillList.get(i).get("onlinecontracteno"));
                String simpleAddress = extraBillList.get(i).get("simpleaddress_E05") + "";
                Map<String, String> adrressMap = AllEleLqAddressSplitUtil.split(simpleAddress);
                estateSaleMap.put("saleprincename", adrressMap.get("province"));
                estateSaleMap.put("salecityname", adrressMap.get("city"));
                estateSaleMap.put("saledetailaddress", adrressMap.get("detail") + extraBillList.get(i).get("detailaddress_E05"));
                estateSaleMap.put("salelandtaxno", extraBillList.get(i).get("landtaxno_E05"));
                String crosscitysign = extraBillList.get(i).get("crosscitysign_E05") + "";
                // "是" maps to "1". Anything else, including a missing value, maps to "0".
                if ("是".equals(crosscitysign)) {
                    estateSaleMap.put("salecrosscitysign", "1");
                } else {
                    estateSaleMap.put("salecrosscitysign", "0");
                }
                estateSaleMap.put("assessmenttaxamount", extraBillList.get(i).get("approvedprice_E05"));
                estateSaleMap.put("actualtotalamount", extraBillList.get(i).get("actualturnover_E05"));
                estateSaleMap.put("saleestateid", extraBillList.get(i).get("estateid_E05"));
                estateSaleMap.put("saleunit", extraBillList.get(i).get("areaunit_E05"));
                estateSaleMap.put("extra_row", extraBillList.get(i).get("row"));
                estateSaleList.add(estateSaleMap);
            }
            coBuyerList.remove(null);
            estateSaleList.remove(null);
            originalBill.put("estatesales", estateSaleList);
            originalBill.put("cobuyerflag", cobuyerFlag);
            originalBill.put("cobuyers", coBuyerList);
            originalBill.put("flag", flag);
        } else if (StringUtils.equals(specialType, "E07")) {
            originalBill.put("vehichevesselships", extraBillList);
        } else if (StringUtils.equals(specialType, "E06")) {
            boolean flag = (boolean) originalBill.get("flag");
            // 不动产租赁单行
            List<Map<String, Object>> estateLeaseList = new ArrayList<>(extraBillList.size());
            for (Map<String, Object> stringObjectMap : extraBillList) {
                if (!(boolean) stringObjectMap.get("flag")) {
                    flag = false;
                }

                Map<String, Object> estateLeaseMap = new HashMap<>();
                // Unlike E05, the vehicle plate and the cross-city sign count as content here, so
                // either one alone keeps the row.
                if (Handle.isEmpty(stringObjectMap.get("estateid_E06")) && Handle.isEmpty(stringObjectMap.get("simpleaddress_E06")) && Handle.isEmpty(stringObjectMap.get("detailaddress_E06")) && Handle.isEmpty(stringObjectMap.get("startleasedate_E06"))
                        && Handle.isEmpty(stringObjectMap.get("endleasedate_E06")) && Handle.isEmpty(stringObjectMap.get("crosscitysign_E06")) && Handle.isEmpty(stringObjectMap.get("areaunit_E06")) && Handle.isEmpty(stringObjectMap.get("carbrandno"))) {
                    continue;
                }
                estateLeaseMap.put("saleestateid", stringObjectMap.get("estateid_E06"));
                String simpleAddress = stringObjectMap.get("simpleaddress_E06") + "";
                Map<String, String> adrressMap = AllEleLqAddressSplitUtil.split(simpleAddress);
                estateLeaseMap.put("saleprincename", adrressMap.get("province"));
                estateLeaseMap.put("salecityname", adrressMap.get("city"));
                estateLeaseMap.put("saledetailaddress", adrressMap.get("detail") + stringObjectMap.get("detailaddress_E06"));
                String crosscitysign = stringObjectMap.get("crosscitysign_E06") + "";
                if ("是".equals(crosscitysign)) {
                    estateLeaseMap.put("salecrosscitysign", "1");
                } else {
                    estateLeaseMap.put("salecrosscitysign", "0");
                }
                estateLeaseMap.put("saleunit", stringObjectMap.get("areaunit_E06"));
                estateLeaseMap.put("leasestartdate", stringObjectMap.get("startleasedate_E06"));
                estateLeaseMap.put("leaseenddate", stringObjectMap.get("endleasedate_E06"));
                estateLeaseMap.put("carbrandno", stringObjectMap.get("carbrandno"));
                estateLeaseMap.put("extra_row", stringObjectMap.get("row"));
                estateLeaseList.add(estateLeaseMap);
            }
            estateLeaseList.remove(null);
            originalBill.put("estatesales", estateLeaseList);
            originalBill.put("flag", flag);
        } else if (StringUtils.equals(specialType, "E13")) {
            String forRegister = (String) extraBill.get("forregister");
            // Only "是" gives "Y". Any other value, including a missing one, gives "N".
            originalBill.put("forregister", "是".equals(forRegister) ? "Y" : "N");
            originalBill.put("chassisno", extraBill.get("chassisno"));
            originalBill.put("engineno", extraBill.get("engineno"));
        } else if (StringUtils.equals(specialType, "E10")) {
            originalBill.put("medicalbizserialno", extraBill.get("E10-medicalbizserialno"));
            originalBill.put("patientname", extraBill.get("E10-patientname"));
            originalBill.put("patientidtypecode", TravelerCardTypeEnum.getCodeByDesc(extraBill.get("E10-patientidtypecode") + ""));
            originalBill.put("patientidno", extraBill.get("E10-patientidno"));
            // Only "男" maps to "1". Any other value, including a missing one, maps to "2".
            originalBill.put("patientgendercode", "男".equals(extraBill.get("E10-patientgendercode")) ? "1" : "2");
            originalBill.put("medicalrecordno", extraBill.get("E10-medicalrecordno"));
            originalBill.put("hospitalizationno", extraBill.get("E10-hospitalizationno"));
            originalBill.put("hospitaldepartment", extraBill.get("E10-hospitaldepartment"));
            originalBill.put("hospitalizationstartdate", extraBill.get("E10-hospitalizationstartdate"));
            originalBill.put("hospitalizationenddate", extraBill.get("E10-hospitalizationenddate"));
            String medicalinstitetypecode = null == extraBill.get("E10-medicalinstitetypecode") ? "" : String.valueOf(extraBill.get("E10-medicalinstitetypecode"));
            // Only the text before the first "-" is kept, e.g. "A-B" becomes "A". A missing value
            // becomes "".
            originalBill.put("medicalinstitetypecode", medicalinstitetypecode.split("-")[0]);
            originalBill.put("othermedicalinstite", extraBill.get("E10-othermedicalinstite"));
            originalBill.put("medicalinsurancetype", MedicalInsuranceTypeEnum.getCodeByDesc(extraBill.get("E10-medicalinsurancetype") + ""));
            originalBill.put("othermedicalinsurtype", extraBill.get("E10-othermedicalinsurtype"));
            originalBill.put("medicalinsuranceno", extraBill.get("E10-medicalinsuranceno"));
            originalBill.put("insurancepoolfundamount", extraBill.get("E10-insurancepoolfundamount"));
            originalBill.put("otherpaymentamount", extraBill.get("E10-otherpaymentamount"));
            originalBill.put("personalaccountamount", extraBill.get("E10-personalaccountamount"));
            originalBill.put("personalcashamount", extraBill.get("E10-personalcashamount"));
            originalBill.put("personalselfpayamount", extraBill.get("E10-personalselfpayamount"));
            originalBill.put("personaloutofamount", extraBill.get("E10-personaloutofamount"));
            originalBill.put("prepaidamount", extraBill.get("E10-prepaidamount"));
            originalBill.put("supplementaryamount", extraBill.get("E10-supplementaryamount"));
            originalBill.put("refundamount", extraBill.get("E10-refundamount"));
            // 住院缴费清单
            List<Map<String, Object>> inpatientCharges = new ArrayList<>(extraBillList.size());
            // Every row becomes a charge line. There is no empty-row skip here, unlike E05 and
            // E06.
            for (int i = 0; i < extraBillList.size(); i++) {
                Map<String, Object> stringObjectMap = extraBillList.get(i);
                Map<String, Object> inpatientChargeMap = new HashMap<>();
                inpatientChargeMap.put("detailseq", stringObjectMap.get("E10-detailseq"));
                inpatientChargeMap.put("expensedetail", stringObjectMap.get("E10-expensedetail"));
                inpatientChargeMap.put("medicalunit", stringObjectMap.get("E10-medicalunit"));
                inpatientChargeMap.put("medicalstandardcode", stringObjectMap.get("E10-medicalstandardcode"));
                // Only "含税" gives "1". Anything else gives "0".
                inpatientChargeMap.put("medicaltaxflag", "含税".equals(stringObjectMap.get("E10-medicaltaxflag")) ? "1" : "0");
                inpatientChargeMap.put("medicalremark", stringObjectMap.get("E10-medicalremark"));
                inpatientChargeMap.put("quantity", stringObjectMap.get("E10-quantity"));
                inpatientChargeMap.put("medicalamount", stringObjectMap.get("E10-medicalamount"));
                // The rate cell must be a String, or the cast throws ClassCastException.
                inpatientChargeMap.put("medicaltaxrate", TaxRateUtil.convertTaxRate((String)stringObjectMap.get("E10-medicaltaxrate")));
                inpatientChargeMap.put("medicaltaxamount", stringObjectMap.get("E10-medicaltaxamount"));
                inpatientCharges.add(inpatientChargeMap);
            }
            originalBill.put("inpatientcharges", inpatientCharges);
        } else if (StringUtils.equals(specialType, "E11")) {
            originalBill.put("medicalbizserialno", extraBill.get("E11-medicalbizserialno"));
            originalBill.put("patientname", extraBill.get("E11-patientname"));
            originalBill.put("patientidtypecode", TravelerCardTypeEnum.getCodeByDesc(extraBill.get("E11-patientidtypecode") + ""));
            originalBill.put("patientidno", extraBill.get("E11-patientidno"));
            originalBill.put("patientgendercode", "男".equals(extraBill.get("E11-patientgendercode")) ? "1" : "2");
            originalBill.put("outpatientno", extraBill.get("E11-outpatientno"));
            originalBill.put("outpatientvisittime", extraBill.get("E11-outpatientvisittime"));
            String medicalinstitetypecode = null == extraBill.get("E11-medicalinstitetypecode") ? "" : String.valueOf(extraBill.get("E11-medicalinstitetypecode"));
            originalBill.put("medicalinstitetypecode", medicalinstitetypecode.split("-")[0]);
            originalBill.put("othermedicalinstite", extraBill.get("E11-othermedicalinstite"));
            originalBill.put("medicalinsurancetype", MedicalInsuranceTypeEnum.getCodeByDesc(extraBill.get("E11-medicalinsurancetype") + ""));
            originalBill.put("othermedicalinsurtype", extraBill.get("E11-othermedicalinsurtype"));
            originalBill.put("medicalinsuranceno", extraBill.get("E11-medicalinsuranceno"));
            originalBill.put("insurancepoolfundamount", extraBill.get("E11-insurancepoolfundamount"));
            originalBill.put("otherpaymentamount", extraBill.get("E11-otherpaymentamount"));
            originalBill.put("personalaccountamount", extraBill.get("E11-personalaccountamount"));
            originalBill.put("personalcashamount", extraBill.get("E11-personalcashamount"));
            originalBill.put("personalselfpayamount", extraBill.get("E11-personalselfpayamount"));
            originalBill.put("personaloutofamount", extraBill.get("E11-personaloutofamount"));
        }
        Set<Map.Entry<String, Object>> entries = extraBill.entrySet();
        for (Map.Entry<String, Object> entry : entries) {
            if (entry.getKey().endsWith(specialType)) {
                // Keys of the first extra row that end with the special-type code are copied onto
                // the bill without the "_" + code suffix, e.g. "estateid_E05" becomes "estateid".
                // The "E10-" and "E11-" prefixed keys do not end with the code and are not copied.
                originalBill.put(entry.getKey().replace('_' + specialType,""), entry.getValue());
            }
        }
        originalBill.put("extra_row",extraBill.get("row"));
        // This runs after the suffix copy, so a "crosscitysign_XXX" column copied above is also
        // turned into "1" for "是" and "0" otherwise. A blank value is left as it is.
        String crossCitySign = (String) originalBill.get("crosscitysign");
        if (StringUtils.isNotBlank(crossCitySign)) {
            originalBill.put("crosscitysign", "是".equals(crossCitySign) ? "1" : "0");
        }

    }
    /**
     * 特殊票种填充扣除额总计
     */
    private void fillInAlleDeduction(Map<String, Object> originalBill, List<Map<String, Object>> extraBillList) {
        BigDecimal sumDeduction = BigDecimal.ZERO;
        for (Map<String, Object> extraBill : extraBillList) {
            // Blank amounts are ignored. Non-numeric ones are blanked in the row itself and are
            // not summed.
            String deductionAmountStr = (String) extraBill.get("deductionamount");
            if (StringUtils.isNotBlank(deductionAmountStr)) {
                if (BigDecimalUtil.isNumber(deductionAmountStr)) {
                    sumDeduction = sumDeduction.add(new BigDecimal(deductionAmountStr));
                } else {
                    extraBill.put("deductionamount", "");
                }
            }
        }
        // The stored deduction list holds the rows with invalid amounts already cleared.
        // toPlainString also keeps a stripped value like 100 from printing as "1E+2".
        originalBill.put("deductions", extraBillList);
        // 使用stripTrailingZeros表示法,去除 300.00 事实等于 300  看到的是300  而非300.00
        originalBill.put("deduction", sumDeduction.stripTrailingZeros().toPlainString());
    }
    /**
     * 填充开票人账号id
     * @param operatorNumberPkMap 开票人账号 编码-主键id 映射
     */
    private void fillInOperator(Map<Object, Object> operatorNumberPkMap, Map<String, Object> originalBill) {
        String invoiceType = (String) originalBill.get("invoicetype");
        Object isElePaper = originalBill.get("iselepaper");
        if (InvoiceUtils.isAllEInvoice(invoiceType) || AllEleAuthHelper.isElePaper(isElePaper)) {
            Object operatorNumber = originalBill.get("operator");
            if (operatorNumber != null) {
                // The code is swapped for the primary key. A code missing from the map leaves the
                // operator null, and a null operator is left as it is.
                originalBill.put("operator", operatorNumberPkMap.get(operatorNumber));
            }
        }
    }

    /**
     * 根据整单折扣额 生成折扣行信息
     * @param allDiscountAmount 整单折扣额
     * @param totalAmount 整单不含税金额
     * @param totalTaxAmount 整单含税金额
     * @param itemTaxRate 税率
     * @param isLastLine 是否为最后一行
     * @param surplusAllDiscountAmount 剩余未分摊的整单折扣额
     */
    private Map<String, Object> addZKLineByAllDiscount(BigDecimal allDiscountAmount, BigDecimal totalAmount, BigDecimal totalTaxAmount, Map<String, Object> originalItemMap, String itemTaxRate, boolean isLastLine, BigDecimal surplusAllDiscountAmount) {
        BigDecimal discountAmount, discountTax, discountTaxAmount;
        Map<String, Object> newDiscountMap = new HashMap<>(originalItemMap.size());
        if("1".equals(originalItemMap.get("hsbz"))){
            //含税折扣额
            BigDecimal itemTaxAmount = new BigDecimal(originalItemMap.get("taxamount").toString());
            if(isLastLine){
                discountTaxAmount = surplusAllDiscountAmount;
            }else {
                //折扣行含税金额 = 明细行合计含税金额 / 整单含税金额 * 整单折扣额
                discountTaxAmount = itemTaxAmount.divide(totalTaxAmount, 20, RoundingMode.HALF_UP).multiply( allDiscountAmount).setScale(2, RoundingMode.HALF_UP);
            }

            // The last line takes whatever is left rather than its proportional share, so the
            // discount lines always add up to the whole-bill discount. For example, 10.00 spread
            // over three lines of 100 each gives 3.33, 3.33 and then 10.00 - 6.66 = 3.34 on the
            // last line.
            surplusAllDiscountAmount = surplusAllDiscountAmount.subtract(discountTaxAmount);
            //折扣行不含税金额 = 折扣行含税金额 / (1 + 折扣行税率)
            discountAmount = discountTaxAmount.divide( BigDecimal.ONE.add(new BigDecimal(itemTaxRate)), 2, RoundingMode.HALF_UP);
            //折扣行税额 = 折扣行含税金额 - 折扣行不含税金额
            discountTax = discountTaxAmount.subtract(discountAmount);
        }else{
            //不含税折扣额
            BigDecimal itemAmount = new BigDecimal(originalItemMap.get("amount").toString());
            if(isLastLine){
                discountAmount = surplusAllDiscountAmount;
            }else {
                //折扣行不含税金额 = 明细行合计不含税金额 / 整单不含税金额 * 整单折扣额
                discountAmount = itemAmount.divide(totalAmount, 20, RoundingMode.HALF_UP).multiply(allDiscountAmount).setScale(2, RoundingMode.HALF_UP);
            }
            surplusAllDiscountAmount = surplusAllDiscountAmount.subtract(discountAmount);
            // Tax is rounded on its own and then added, e.g. 3.33 * 0.13 = 0.4329, which rounds to
            // 0.43, for a total of 3.76.
            discountTax = discountAmount.multiply( new BigDecimal(itemTaxRate)).setScale(2, RoundingMode.HALF_UP);
            discountTaxAmount = discountAmount.add(discountTax);

        }
        // Every field of the item is copied first. The three amounts are put after
        // clearDiscountRowData, so the computed values are the ones returned.
        originalItemMap.forEach(newDiscountMap::put);
        //更新修改折扣行
        clearDiscountRowData(newDiscountMap);
        newDiscountMap.put("tax", discountTax);
        newDiscountMap.put("amount", discountAmount);
        newDiscountMap.put("taxamount", discountTaxAmount);
        // The remaining amount goes back to the caller in the map. The caller has to pass it in as
        // surplusAllDiscountAmount for the next line, starting from the full discount.
        newDiscountMap.put("surplusAllDiscountAmount",surplusAllDiscountAmount);
        return newDiscountMap;
    }

    /**
     * 保存原始单据明细项
     * @param originalBill 原始单据
     * @param originBillItem 原始单据明细项集合
     * @param originalItemMap 明细项信息
     * @param index 明细项行号
     */
    private DynamicObject saveOriginBillItem(Map<String, Object> originalBill, DynamicObjectCollection originBillItem, Map<String, Object> originalItemMap, int index) {
        DynamicObject billItem = originBillItem.addNew();
        // 根据导入信息生成原始单据项
        DynamicObjectUtil.map2DynamicObject(originalItemMap, billItem);
        // Only the saved object changes. The import map still holds "3", and setting this after
        // map2DynamicObject keeps it from being overwritten.
        if ("3".equals(originalItemMap.get("rowtype"))) {
            // 行性质为3的明细按2保存
            billItem.set("rowtype", "2");
        }
        // index is zero-based, so seq starts at 1.
        billItem.set("seq", index + 1);
        // 拆分行剩余金额处理
        writeRemainAmount(originalBill, billItem);
        return billItem;
    }

}
