package kd.imc.sim.formplugin.bill.originalbill;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.ExcelHelper;
import kd.imc.bdm.common.helper.cache.MsgAuthSettingCacheHelper;
import kd.imc.bdm.common.model.FileField;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.RegexUtil;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.untrans.SimFormPluginConstellationUntrans;
import org.apache.poi.ss.usermodel.Row;

public class OriginalBillImportPlugin extends AbstractOriginalBillImportPlugin implements SimFormPluginConstellationUntrans {

    /**
     * Maps a bill line's amount, tax and unit price into item fields. The item must already hold a
     * numeric "taxrate", and num must be numeric even when unitPrice is blank. hsbz "0" means
     * amountStr excludes tax; any other value, blank included, is treated as tax-inclusive.
     * Example: amount 100, tax 13, hsbz "0" gives taxamount 113 and amount 100.
     */
    private void fillInPrice(String amountStr, String tax, String hsbz, String num, String unitPrice,
                             Map<String, Object> item, boolean isAllEle, boolean isVehicle) {

        // "taxamount" holds the tax-inclusive total, not the tax itself. The unit price given is
        // the tax-exclusive one, so only the inclusive unit price is derived.
        if ("0".equals(hsbz)) {
            //不含税
            BigDecimal taxAmount = new BigDecimal(amountStr).add(new BigDecimal(tax));
            item.put("taxamount", taxAmount.toPlainString());
            item.put("amount", amountStr);
            item.put("unitprice", unitPrice);

            BigDecimal numBig = new BigDecimal(num);
            String taxRate = (String) item.get("taxrate");
            if (!StringUtils.isBlank(unitPrice)) {
                BigDecimal taxUnitPriceByBHS = PriceHelper.getTaxUnitPriceByBHS(new BigDecimal(taxRate), numBig, taxAmount, new BigDecimal(unitPrice), isAllEle);
                item.put("taxunitprice", taxUnitPriceByBHS.toPlainString());
            }
        } else {
            //含税
            BigDecimal amount = new BigDecimal(amountStr).subtract(new BigDecimal(tax));
            item.put("taxamount", amountStr);
            item.put("amount", amount.toPlainString());
            item.put("taxunitprice", unitPrice);

            BigDecimal numBig = new BigDecimal(num);
            String taxRate = (String) item.get("taxrate");
            if (!StringUtils.isBlank(unitPrice)) {
                BigDecimal unitPriceByHS = PriceHelper.getUnitPriceByHS(new BigDecimal(taxRate), numBig, amount, new BigDecimal(unitPrice), isAllEle);
                item.put("unitprice", unitPriceByHS.toPlainString());
            }
        }
        //数电交通工具数量为1时，单价取金额
        if (isAllEle && isVehicle && StringUtils.isNotBlank(num) && new BigDecimal(num).compareTo(BigDecimal.ONE) == 0 && StringUtils.isNotBlank(item.get("amount"))) {
            item.put("unitprice", item.get("amount"));
        }
    }

    /**
     * 计算税额
     *
     * @param taxRateStr   税率
     * @param hsbz         含税标志 1含税 0不含税
     * @param amountStr    金额
     * @param deductionStr 扣除额
     * @return 税额
     */
    private BigDecimal calcTax(String taxRateStr, String hsbz, String amountStr, String deductionStr) {
        // A deduction is subtracted before tax is computed, and a blank deduction counts as zero.
        // Rate "0.015" uses its own divisors. Results are rounded HALF_UP to 2 places, and
        // non-numeric input throws NumberFormatException.
        BigDecimal taxRate = new BigDecimal(taxRateStr);
        BigDecimal amount = new BigDecimal(amountStr).subtract(StringUtils.isBlank(deductionStr)? BigDecimal.ZERO : new BigDecimal(deductionStr));
        BigDecimal tax;
        if ("0".equals(hsbz)) {
            // Tax-exclusive: amount × rate, divided by 1.035 only for rate "0.015". Example: 1000
            // at 0.015 gives 15 / 1.035 = 14.49, while 1000 at 0.13 gives 130.00.
            tax = amount.multiply(taxRate)
                    .divide("0.015".equals(taxRateStr) ? new BigDecimal("1.035") : BigDecimal.ONE, 2, RoundingMode.HALF_UP);
        } else {
            // Tax-inclusive: amount × rate / (1 + rate), with 1.05 as the divisor for rate
            // "0.015". Example: 1130 at 0.13 gives 130.00, and 1050 at 0.015 gives 15.75 / 1.05 =
            // 15.00.
            tax = amount.multiply(taxRate)
                    .divide(BigDecimal.ONE.add("0.015".equals(taxRateStr) ? new BigDecimal("0.05") : taxRate), 2, RoundingMode.HALF_UP);
        }
        return tax;
    }

    /**
     * Checks tax rate against the preferential-policy fields and may rewrite "policycontants".
     * Every failing rule adds its own error, so the method does not stop at the first. It returns
     * false if any rule failed, and a non-numeric rate throws.
     */
    private boolean checkTaxpremarkAndTaxRate(Map<String, Object> itemMap, Map<String, FileField> fieldMap, Map<String, String> errMap) {
        boolean flag = true;
        Row row = (Row) itemMap.get("row");
        String taxRate = (String) itemMap.get("taxrate");
        String invoiceType = (String) itemMap.get("invoicetype");
        String zzstsgl = (String) itemMap.get("policycontants");
        String taxpremark = (String) itemMap.get("policylogo");
        if (StringUtils.isBlank(taxRate)) {
            //税率
            flag = false;
            ExcelHelper.setErrorMessage(row, fieldMap.get("taxrate"), ResManager.loadKDString("“税率”不能为空。", "OriginalBillImportPlugin_179", "imc-sim-formplugin"), errMap);
        } else if (BigDecimal.ZERO.compareTo(new BigDecimal(taxRate)) == 0) {
            if (InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode().equals(invoiceType)
                    || InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode().equals(invoiceType)) {
                //0税率不支持开专票
                flag = false;
                ExcelHelper.setErrorMessage(row, fieldMap.get("taxrate"), ResManager.loadKDString("0税率不支持开专票。", "OriginalBillImportPlugin_180", "imc-sim-formplugin"), errMap);
            }
            // Only "0" forces the ordinary zero-rate content. Any other taxpremark on a zero rate,
            // blank included, must name one of the three exempt contents below.
            if ("0".equals(taxpremark)) {
                //不享受优惠政策时取普通零税率
                zzstsgl = "普通零税率";
                itemMap.put("policycontants", "普通零税率");
            } else {
                if (!"免税".equals(zzstsgl) && !"不征税".equals(zzstsgl) && !"出口退税".equals(zzstsgl)) {
                    //明细税率为零，享受优惠内容不合法，这时只能为：免税，不征税或出口退税
                    flag = false;
                    ExcelHelper.setErrorMessage(row, fieldMap.get("policycontants"),
                            ResManager.loadKDString("明细税率为零, 享受优惠内容不合法，只能为“出口退税，免税，不征税”中的一种。", "OriginalBillImportPlugin_185", "imc-sim-formplugin"), errMap);
                }
            }
        } else {
            //明细税率不为零
            if ("1".equals(taxpremark)) {
                if ("免税".equals(zzstsgl) || "不征税".equals(zzstsgl) || "出口退税".equals(zzstsgl)) {
                    //享受优惠内容不合法
                    flag = false;
                    ExcelHelper.setErrorMessage(row, fieldMap.get("policycontants"),
                            ResManager.loadKDString("享受优惠内容不合法", "OriginalBillImportPlugin_186", "imc-sim-formplugin"), errMap);
                }
            }
        }
        // With the flag "1", content is required whatever the rate. Otherwise content is cleared
        // unless the rate is zero, which keeps the value set or checked above.
        if ("1".equals(taxpremark)) {
            //享受优惠政策时，“优惠政策内容”不能为空
            if (StringUtils.isBlank(zzstsgl)) {
                flag = false;
                ExcelHelper.setErrorMessage(row, fieldMap.get("policycontants"),
                        ResManager.loadKDString("享受优惠政策时，“优惠政策内容”不能为空。", "OriginalBillImportPlugin_187", "imc-sim-formplugin"), errMap);
            }
        } else if (StringUtils.isBlank(taxRate) || BigDecimal.ZERO.compareTo(new BigDecimal(taxRate)) != 0) {
            //明细税率不为零，不享受优惠政策时，“享受优惠内容”需要清空
            itemMap.put("policycontants", "");
        }
        return flag;
    }

    /**
     * Validates bill header fields. Errors are reported only through errMap, since nothing is
     * returned, and several errors can be raised for one row.
     */
    private void checkOrigianlBillMain(Map<String, String> errMap, Map<String, Object> originalBill,
                                       Map<String, FileField> fieldMap) {
        checkNull(errMap, originalBill, fieldMap.get("buyername"));
        String invoiceType = (String) originalBill.get("invoicetype");
        Object isElePaper = originalBill.get("iselepaper");
        String buyerProperty = (String) originalBill.get("buyerproperty");
        if ("0".equals(buyerProperty)) {
            //单位
            String buyerTaxNo = (String) originalBill.get("buyertaxno");
            if (StringUtils.isNotBlank(buyerTaxNo)) {
                // checkTaxNo and the format regex can each add an error for the same cell.
                checkTaxNo(errMap, originalBill, fieldMap.get("buyertaxno"), true);
                if (!RegexUtil.isNsrsbh(buyerTaxNo, true)) {
                    ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("buyertaxno"), ResManager.loadKDString("购方“纳税人识别号”格式不正确。", "OriginalBillImportPlugin_188", "imc-sim-formplugin"), errMap);
                }
            } else {
                // A blank buyer tax number is accepted only for common (non-special) invoice
                // types.
                if (!InvoiceUtils.isCommonInvoice(invoiceType)) {
                    //非普票类型必须录入纳税人识别号
                    ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("buyertaxno"), ResManager.loadKDString("“购方纳税人识别号”不能为空。", "OriginalBillImportPlugin_189", "imc-sim-formplugin"), errMap);
                }
            }
        } else if ("1".equals(buyerProperty)) {
            //个人
            if (InvoiceUtils.isSpecialInvoice(invoiceType) || InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(invoiceType)) {
                ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("buyerproperty"), ResManager.loadKDString("“个人”不能开“专票”。", "OriginalBillImportPlugin_190", "imc-sim-formplugin"), errMap);
            }
            String buyerTaxNo = (String) originalBill.get("buyertaxno");
            if (StringUtils.isNotBlank(buyerTaxNo)) {
                if (!RegexUtil.isNsrsbh((String) originalBill.get("buyertaxno"), true)) {
                    ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("buyertaxno"), ResManager.loadKDString("购方“身份证号”格式不正确。", "OriginalBillImportPlugin_191", "imc-sim-formplugin"), errMap);
                }
            }
        }
        if (InvoiceUtils.isSpecialInvoice(invoiceType)) {
            //专票必填
            checkNull(errMap, originalBill, fieldMap.get("buyerbank"));
            checkNull(errMap, originalBill, fieldMap.get("buyeraddr"));
        }
        if (!InvoiceUtils.isAllEInvoice(invoiceType) && !AllEleAuthHelper.isElePaper(isElePaper)) {
            //非数电票必填销方银行及地址
            checkNull(errMap, originalBill, fieldMap.get("salerbank"));
            checkNull(errMap, originalBill, fieldMap.get("saleraddr"));
        }


        String buyerPhone = (String) originalBill.get("buyerphone");
        if (StringUtils.isNotBlank(buyerPhone)) {
            if (!StringUtils.isPhoneNumberValid(buyerPhone)) {
                // A bad phone format is an error only when the current organisation's setting
                // enables phone checking; otherwise it passes.
                if (MsgAuthSettingCacheHelper.isCheckPhone(RequestContext.get().getOrgId())) {
                    ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("buyerphone"),
                            ResManager.loadKDString("“交付手机”格式不正确。", "OriginalBillImportPlugin_192", "imc-sim-formplugin"), errMap);
                }
            }
        }
        String buyerEmail = (String) originalBill.get("buyeremail");
        if (StringUtils.isNotBlank(buyerEmail)) {
            String[] strArr = buyerEmail.split(";");
            if (strArr.length <= 10) {
                for (String deliveryAddr : strArr) {
                    if (!StringUtils.isEmail(deliveryAddr)) {
                        ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("buyeremail"), ResManager.loadKDString("“交付邮箱”格式不正确。", "OriginalBillImportPlugin_194", "imc-sim-formplugin"), errMap);
                        break;
                    }
                }
            } else {
                ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("buyeremail"), ResManager.loadKDString("“交付邮箱”个数应小于等于10个。", "OriginalBillImportPlugin_193", "imc-sim-formplugin"), errMap);

            }
        }
    }

    /**
     * Validates the bill's special invoice type. Types that belong only to all-electronic invoices
     * are rejected on other invoice kinds. An all-electronic bill with a type outside that set
     * passes without checks. Returns false when any check failed.
     */
    private boolean checkAllEleSpecialType(Map<String, String> errMap,
                                           Map<String, Object> originalBill, DynamicObject billObject,
                                           Map<String, FileField> extraFieldMap, Map<String, FileField> fieldMap,
                                           List<Map<String, Object>> itemList) {
        String invoiceType = (String) originalBill.get("invoicetype");
        String specialType = (String) originalBill.get("specialtype");
        Object isElePaper = originalBill.get("iselepaper");
        if (!InvoiceUtils.isAllEInvoice(invoiceType) && !AllEleAuthHelper.isElePaper(isElePaper)) {
            //非数电票
            if (InvoiceSpecialType.allEleSpecialType(specialType)) {
                ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("specialtype"), String.format(
                        ResManager.loadKDString("当前发票种类为“%1$s”,不支持数电的特殊票种“%2$s”。", "OriginalBillImportPlugin_260", "imc-sim-formplugin", new Object[0])
                        , InvoiceType.getDescription(invoiceType),InvoiceSpecialType.InvoiceSpecialTypeEnum.getDescriptionByCode(specialType))
                        , errMap);
                return false;
            }
            return true;
        } else if (InvoiceSpecialType.allEleSpecialType(specialType)) {
            boolean checkFlag = true;
            Row extraRow = (Row) originalBill.get("extra_row");
            // These six types carry no row in sheet 2, so only the others require one.
            if (!("E01".equals(specialType)
                    || "E18".equals(specialType)
                    || "E12".equals(specialType)
                    || "E14".equals(specialType)
                    || "E26".equals(specialType)
                    || "E27".equals(specialType))) {
                //非E01/E18/E12/E14/E26/E27时需校验工作表2的特定业务信息
                if (extraRow == null) {
                    //工作表2没有
                    ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("billno"), ResManager.loadKDString("工作表“2-特定业务信息”没有对应的“开票申请单编号”。", "OriginalBillImportPlugin_268", "imc-sim-formplugin"), errMap);
                    // Returns at once: without sheet-2 data the per-type checks below are not run.
                    checkFlag = false;
                    return checkFlag;
                } else {
                    // "flag" must be set whenever extra_row is present; a null value would fail on
                    // unboxing.
                    if (!(Boolean) originalBill.get("flag")) {
                        checkFlag = false;
                    }
                    //检验数电票的 特定票种 发生地地址
                    String simpleAddress = (String) originalBill.get("simpleaddress");
                    if (StringUtils.isNotBlank(simpleAddress)) {
                        // The address must match an administrative-division name exactly. On a
                        // match its primary key is stored on the bill.
                        QFilter qFilter = new QFilter("name", "=", simpleAddress);
                        DynamicObject admindivision = BusinessDataServiceHelper.loadSingleFromCache("bdm_admindivision", qFilter.toArray());
                        if (admindivision == null) {
                            //特定票种 数电票的发生地 不正确
                            ExcelHelper.setErrorMessage(extraRow, extraFieldMap.get("simpleaddress_" + specialType),
                                    String.format(ResManager.loadKDString("%s不正确。", "OriginalBillImportPlugin_196", "imc-sim-formplugin", new Object[0]),
                                            "E03".equals(specialType)?
                                                    ResManager.loadKDString("建筑服务发生地", "OriginalBillImportPlugin_197", "imc-sim-formplugin", new Object[0])
                                                    : ResManager.loadKDString("不动产地址", "OriginalBillImportPlugin_198", "imc-sim-formplugin", new Object[0]))
                                    , errMap);
                            // The entered address is replaced by the marker "error" after a failed
                            // lookup.
                            originalBill.put("simpleaddress", "error");
                            checkFlag = false;
                        }else {
                            billObject.set("simpleaddress", admindivision.getPkValue());
                        }
                    }
                }
            }
            switch (specialType) {
                case "E03":
                    //数电建筑服务
                    if (!checkAllEleBuildType(specialType, extraRow, originalBill, extraFieldMap, errMap)) {
                        checkFlag = false;
                    }
                    break;
                case "E06":
                    //数电不动产
                    if (!checkAllEleEstateSaleType(billObject, specialType, originalBill, extraFieldMap, errMap, fieldMap)) {
                        checkFlag = false;
                    }
                    break;
                case "E05":
                    //数电不动产
                    if (!checkAllEleEstateSaleType(billObject, specialType, originalBill, extraFieldMap, errMap, fieldMap)) {
                        checkFlag = false;
                    }
                    break;
                case "E04":
                    //数电货物运输
                    if (!checkAllEleFreight(extraRow, originalBill, extraFieldMap, errMap, fieldMap)) {
                        checkFlag = false;
                    }
                    break;
                case "E01":
                    //数电成品油
                    if (!checkAllEleOil(originalBill, fieldMap, errMap)) {
                        checkFlag = false;
                    }
                    break;
                case "E18":
                    //数电烟草制品
                    if (!checkAllEleTobacco(originalBill, fieldMap, errMap, itemList)) {
                        checkFlag = false;
                    }
                    break;
                case "E12":
                    //数电农产品销售
                    if (!checkFarmProduceSale(originalBill, fieldMap, errMap, itemList)) {
                        checkFlag = false;
                    }
                    break;
                case "E09":
                    //旅客运输服务，特定要素全为空时不校验
                    boolean flag = checkTravelerIsAllNull(originalBill);
                    if (flag) {
                        checkFlag = true;
                    } else {
                        if (!checkAllEleTraveler(extraRow, originalBill, billObject, extraFieldMap, errMap, fieldMap)) {
                            checkFlag = false;
                        }
                    }
                    break;
                case "E07":
                    //数电车船类特定要素
                    if (!checkAllEleVesselVehiche(extraRow, originalBill, billObject, extraFieldMap, errMap, fieldMap)) {
                        checkFlag = false;
                    }
                    // checkFlag also reflects earlier failures, so the ship period is set only if
                    // every check so far passed.
                    if (checkFlag) {
                        setVesselVehicheShipPeriodDateMethod(originalBill, billObject);
                    }
                    break;
                case "E13":
                    String chassisNo = (String) originalBill.get("chassisno");
                    String engineNo = (String) originalBill.get("engineno");
                    // Chassis and engine numbers are limited to 40 characters each; blank values
                    // are not checked.
                    if (StringUtils.isNotBlank(chassisNo) && chassisNo.length() > 40) {
                        ExcelHelper.setErrorMessage(extraRow, extraFieldMap.get("chassisno"), ResManager.loadKDString("“底盘号/机架号”长度不能超过40。", "OriginalBillImportPlugin_322", "imc-sim-formplugin"), errMap);
                        checkFlag = false;
                    }
                    if (StringUtils.isNotBlank(engineNo) && engineNo.length() > 40) {
                        ExcelHelper.setErrorMessage(extraRow, extraFieldMap.get("engineno"), ResManager.loadKDString("“发动机号码”长度不能超过40。", "OriginalBillImportPlugin_323", "imc-sim-formplugin"), errMap);
                        checkFlag = false;
                    }
                    break;
                default:
                    break;
            }
            if (InvoiceSpecialType.allEleSpecialOneRow(specialType)) {
                // Only items whose rowtype is "2" are counted. These types allow at most one such
                // item line.
                List l = billObject.getDynamicObjectCollection("sim_original_bill_item").stream().filter(dy -> "2".equals(dy.getString("rowtype"))).collect(Collectors.toList());
                if (l.size() > 1) {
                    checkFlag = false;
                    ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("specialtype"), String.format(
                            ResManager.loadKDString("%s只允许有一行商品行", "OriginalBillImportPlugin_199", "imc-sim-formplugin", new Object[0]
                    ), InvoiceSpecialType.InvoiceSpecialTypeEnum.getDescriptionByCode(specialType))
                            , errMap);
                }
            }
            return checkFlag;
        } else {
            return true;
        }
    }
}
