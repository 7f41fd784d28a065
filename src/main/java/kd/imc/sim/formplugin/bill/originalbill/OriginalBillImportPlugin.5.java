package kd.imc.sim.formplugin.bill.originalbill;
import com.google.common.collect.Sets;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.dto.SaleAddrAndPayeeDTO;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.ExcelHelper;
import kd.imc.bdm.common.helper.SystemParameterHelper;
import kd.imc.bdm.common.helper.cache.TaxClassCodeCheckHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.DrawerStrategyDTO;
import kd.imc.bdm.common.model.FileField;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.MaterialInfoUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.common.helper.BillValidaterHelper;
import kd.imc.sim.common.helper.InvTitleMatchHelper;
import kd.imc.sim.common.helper.MaterialToGoodsInfoHelp;
import kd.imc.sim.common.helper.cache.GoodsInfoCacheHelper;
import kd.imc.sim.common.model.invoice.CoalTypeCodeEnum;
import kd.imc.sim.untrans.SimFormPluginConstellationUntrans;
import org.apache.poi.ss.usermodel.Row;

/**
 * Excel 导入申请管理
 */
public class OriginalBillImportPlugin extends AbstractOriginalBillImportPlugin implements SimFormPluginConstellationUntrans {

    private static final Log LOGGER = LogFactory.getLog(OriginalBillImportPlugin.class);

    /**
     * 标准行数据校验
     */
    private boolean normalRowType(Map<String, FileField> fieldMap, Map<String, String> errMap, boolean isSplit,
                                  boolean isHint, boolean isTobaccoEnterprise, HashSet<Integer> tobaccoHashSet,
                                  Map<String, Object> originalItemMap, Row row, boolean isAllEle, boolean isCutSpec) {
        // All checks run even after one fails, so every error of the row is written at once.
        boolean checkFlag = true;
        /* 公共校验 */
        if (!checkItemCommon(originalItemMap, fieldMap, errMap, isHint, isSplit, isAllEle, isCutSpec)) {
            checkFlag = false;
        }
        String goodsCode = (String) originalItemMap.get("goodscode");
        // Null means the goods code is not a valid tax classification code.
        DynamicObject taxClassCode = TaxClassCodeCheckHelper.geTaxCode(goodsCode);
        if (taxClassCode == null) {
            checkFlag = false;
            ExcelHelper.setErrorMessage(row, fieldMap.get("goodscode"),
                    ResManager.loadKDString("该行“税收分类编码”有误，有效“税收分类编码”应为19位。", "OriginalBillImportPlugin_148",
                            "imc-sim-formplugin", new Object[0]), errMap);
        } else {
            // 赋值税收分类编码id和简称
            originalItemMap.put("taxratecodeid", taxClassCode.getPkValue());
            originalItemMap.put("goodssimplename", taxClassCode.getString("simplename"));
            // 是否卷烟校验
            if (TaxUtils.isTobaccoGoods(goodsCode)) {
                // Each row adds 1 for tobacco goods or 0 otherwise, so after all rows the set
                // shows whether tobacco and other goods were mixed.
                tobaccoHashSet.add(1);
                // 是否电子发票
                if (!InvoiceUtils.isAllEInvoice(originalItemMap.get("invoicetype").toString()) && !isTobaccoEnterprise) {
                    checkFlag = false;
                    ExcelHelper.setErrorMessage(row, fieldMap.get("goodscode"),
                            ResManager.loadKDString(
                                    "“非卷烟企业”不能开“卷烟明细发票”，如企业具备卷烟资质，请进入“发票云>基础资料>企业列表”配置企业资质。",
                                    "OriginalBillImportPlugin_149", "imc-sim-formplugin", new Object[0]),
                            errMap);
                }
            } else {
                tobaccoHashSet.add(0);
            }
            // 校验是否煤炭类是否填写
            if (CoalTypeCodeEnum.coalTypeGoodsCode.contains(goodsCode)
                    && StringUtils.isEmpty(originalItemMap.get("coaltypecode") + "")) {
                checkFlag = false;
                ExcelHelper.setErrorMessage(row, fieldMap.get("coaltypecode"),
                        ResManager.loadKDString("“煤炭种类”不能为空。", "OriginalBillImportPlugin_317",
                                "imc-sim-formplugin", new Object[0]),
                        errMap);
            }
        }
        /* 备注和税率校验 */
        if (!checkTaxpremarkAndTaxRate(originalItemMap, fieldMap, errMap)) {
            checkFlag = false;
        }
        /* 价格和数量校验 */
        if (!checkPriceNum(originalItemMap, fieldMap, errMap, isAllEle)) {
            checkFlag = false;
        }
        // The real-estate check runs only when every earlier check passed, so a row never gets
        // these messages on top of others.
        if (checkFlag) {
            /* 不动产特定业务类型 单价和数量必填 */
            String specialType = (String) originalItemMap.get("specialtype");
            Object isElePaper = originalItemMap.get("iselepaper");
            boolean elePaper = InvoiceUtils.isAllEInvoice((String) originalItemMap.get("invoicetype")) ||
                    AllEleAuthHelper.isElePaper(isElePaper);
            // For all-electronic or electronic-paper invoices with specialtype E05 or E06, rows of
            // type "2" must carry both unit price and quantity.
            if (elePaper && ("E05".equals(specialType) || "E06".equals(specialType)) && "2".equals(originalItemMap.get("rowtype"))) {
                String unitPrice = (String) originalItemMap.get("unitprice");
                if (StringUtils.isBlank(unitPrice)) {
                    checkFlag = false;
                    ExcelHelper.setErrorMessage(row, fieldMap.get("unitprice"),
                            ResManager.loadKDString("不动产特定业务类型“单价”不能为空。", "OriginalBillImportPlugin_150", "imc-sim-formplugin", new Object[0]), errMap);
                }
                String num = (String) originalItemMap.get("num");
                if (StringUtils.isBlank(num)) {
                    checkFlag = false;
                    ExcelHelper.setErrorMessage(row, fieldMap.get("num"),
                            ResManager.loadKDString("不动产特定业务类型“数量”不能为空。", "OriginalBillImportPlugin_151", "imc-sim-formplugin", new Object[0]), errMap);
                }
            }
        }
        return checkFlag;
    }


    /**
     * 填写开票人、收款人、复核人信息
     */
    private void fillInDrawerInfo(DrawerStrategyDTO strategy, DynamicObject devDynamicObject,
                                  Map<String, Object> originalBill) {
        // Each role is resolved on its own, with its own strategy and name.
        originalBill.put("drawer", getDrawer(strategy, devDynamicObject, originalBill, "drawer"));
        originalBill.put("payee", getDrawer(strategy, devDynamicObject, originalBill, "payee"));
        originalBill.put("reviewer", getDrawer(strategy, devDynamicObject, originalBill, "reviewer"));

    }


    /**
     * 获取开票人 收款人等数据
     */
    private String getDrawer(DrawerStrategyDTO strategy, DynamicObject devDynamicObject,
                             Map<String, Object> originalBill, String key) {
        String str = (String) originalBill.get(key);
        // The strategy of this role decides the value. An unlisted strategy keeps the imported
        // value.
        switch (getStrategy(strategy, key)) {
            case "0":// 当前操作人
                // Strategy "0" overwrites any value from the sheet with the current user.
                str = RequestContext.get().getUserName();
                break;
            case "1":// 单据上已有值优先，为空时取当前操作人（收款人、复核人为空）
                String currentName = RequestContext.get().getUserName();
                // Under strategy "1" only the drawer falls back to the current user; a blank payee
                // or reviewer stays blank.
                if ("payee".equals(key) || "reviewer".equals(key)) {
                    currentName = "";
                }
                str = StringUtils.isBlank(str) ? currentName : str;
                break;
            case "2":
                // Strategy "2" takes the name from the device record under the same key.
                str = devDynamicObject.getString(key);
                break;
            case "3":
            case "4":// 指定人
                // Strategies "3" and "4" both use the fixed name from the strategy.
                str = getSPecialUser(strategy, key);
                break;
            default:
                break;
        }
        return str;
    }

    /**
     * 获取人员策略参数
     */
    private String getStrategy(DrawerStrategyDTO strategy, String key) {
        // An unknown key falls back to "0", the current operator.
        String strategyStr = "0";
        switch (key) {
            case "drawer":
                strategyStr = strategy.getDrawerStrategy();
                break;
            case "reviewer":
                strategyStr = strategy.getReviewerStrategy();
                break;
            case "payee":
                strategyStr = strategy.getPayeeStrategy();
                break;
            default:
                break;
        }
        return strategyStr;
    }

    /**
     * 获取人员策略上的指定姓名参数
     */
    private String getSPecialUser(DrawerStrategyDTO strategy, String key) {
        // An unknown key gives an empty name.
        String speicialUser = "";
        switch (key) {
            case "drawer":
                speicialUser = strategy.getDrawerName();
                break;
            case "reviewer":
                speicialUser = strategy.getReviewerName();
                break;
            case "payee":
                speicialUser = strategy.getPayeeName();
                break;
            default:
                break;
        }
        return speicialUser;
    }

    private boolean checkItemCommon(Map<String, Object> originalItemMap, Map<String, FileField> fieldMap,
                                    Map<String, String> errMap, boolean isHint, boolean isSplit, boolean isAllEle, boolean isCutSpec) {
        boolean flag = true;
        Row row = (Row) originalItemMap.get("row");
        // 商品名称校验
        String goodsName = (String) originalItemMap.get("goodsname");
        if (StringUtils.isBlank(goodsName)) {
            flag = false;
            ExcelHelper.setErrorMessage(row, fieldMap.get("goodsname"),
                    ResManager.loadKDString("商品名称不能为空", "OriginalBillImportPlugin_152", "imc-sim-formplugin",
                            new Object[0]),
                    errMap);
        }
        // 计量单位长度校验
        String unit = (String) originalItemMap.get("unit");
        // The unit limit is 22 GBK bytes. isSplit takes precedence and truncates. Otherwise isHint
        // reports an error. With neither flag the long unit is kept unchanged.
        if (StringUtils.isNotBlank(unit) && GBKUtils.getGBKLength(unit).intValue() > 22) {
            if (isSplit) {
                originalItemMap.put("unit", GBKUtils.cutGBKString(unit, 22));
            } else if (isHint) {
                flag = false;
                ExcelHelper.setErrorMessage(row, fieldMap.get("unit"), ApiErrCodeEnum.INVOICE_OPEN_GOODUNIT.getMsg(),
                        errMap);
            }
        }
        String specification = (String) originalItemMap.get("specification");
        // All-electric invoices limit the specification to 150 characters. Other invoices limit it
        // to 40 GBK bytes. In both cases isCutSpec truncates instead of reporting an error.
        if (isAllEle) {
            if (StringUtils.isNotBlank(specification) && specification.length() > 150) {
                if (isCutSpec) {
                    originalItemMap.put("specification", InvoiceUtils.cutSpecificationChar(specification, 150));
                } else {
                    flag = false;
                    ExcelHelper.setErrorMessage(row, fieldMap.get("specification"),
                            ApiErrCodeEnum.INVOICE_OPEN_SPECIFICATION1.getMsg(), errMap);
                }
            }
        } else {
            // 规格型号长度校验
            if (StringUtils.isNotBlank(specification)
                    && GBKUtils.getGBKLength(specification).intValue() > 40) {
                if (isCutSpec) {
                    originalItemMap.put("specification",
                            GBKUtils.cutGBKString(specification, 40));
                } else {
                    flag = false;
                    ExcelHelper.setErrorMessage(row, fieldMap.get("specification"),
                            ApiErrCodeEnum.INVOICE_OPEN_SPECIFICATION.getMsg(), errMap);
                }
            }
        }
        // 商品名称长度校验
        String simpleName = "*" + originalItemMap.get("goodssimplename") + "*";
        // The length limit applies to the goods name with "*short name*" in front. With isSplit
        // the stored name becomes that prefixed text cut to 100 characters. Otherwise only the
        // bare name is checked against 100, and only when isHint is set.
        if ((simpleName + goodsName).length() > 100 && isSplit) {
            originalItemMap.put("goodsname",
                    StringUtils.substring(simpleName + goodsName, 0, 100));
        } else if (goodsName.length() > 100 && isHint) {
            flag = false;
            ExcelHelper.setErrorMessage(row, fieldMap.get("goodsname"),
                    ApiErrCodeEnum.INVOICE_OPEN_GOODNAMELENGTH.getMsg(), errMap);
        }
        return flag;
    }

    /**
     * 匹配销方信息、购方抬头及开票项
     */
    private void matchingOriginalBill(List<Map<String, Object>> invoiceList, SaleAddrAndPayeeDTO saleAddrAndPaye,
                                      long orgId) {
        // MsgException is rethrown so its message reaches the user. Any other error is only
        // logged, and the import continues with whatever matching had finished.
        try {
            BillValidaterHelper.setSaleInfoByTaxNo(invoiceList, saleAddrAndPaye);
            LOGGER.info("匹配购方抬头：{}", Integer.valueOf(invoiceList.size()));
            InvTitleMatchHelper.matchInvTitle(invoiceList, Long.valueOf(orgId));

            // 校验是否开启了编码模块
            boolean goodsInfoSwitch = getGoodsInfoSwitch(orgId);
            boolean isCompletion = MaterialToGoodsInfoHelp.getCompletion(orgId);
            LOGGER.info(String.format("OriginalBillImportPlugin checkOriginalBill: %s", Boolean.valueOf(goodsInfoSwitch)));

            Map<String, List<DynamicObject>> goodsNameMap = new HashMap<>(invoiceList.size());
            Map<String, List<DynamicObject>> goodsCodeMap = new HashMap<>(invoiceList.size());
            // The lookups run only when one of the two switches is on; otherwise both maps stay
            // empty.
            if (goodsInfoSwitch || isCompletion) {
                //获取物料设置中的物料编码与名称
                Set<String> codeSet = Sets.newHashSet();
                Set<String> nameSet = Sets.newHashSet();
                Set<String> materialTypeSet = Sets.newHashSet();
                MaterialToGoodsInfoHelp.intiQuerySet(codeSet, nameSet, materialTypeSet, invoiceList);
                MaterialInfoUtil.getInstance(orgId, nameSet, codeSet, materialTypeSet, false);
                goodsNameMap = GoodsInfoCacheHelper.getGoodsInfoList("name", orgId, nameSet);
                goodsCodeMap = GoodsInfoCacheHelper.getGoodsInfoList("number", orgId, codeSet);
            }
            Map<String, String> checkGoodsCodeMap = new HashMap<>(8);
            if (goodsInfoSwitch) {
                for (Map<String, Object> detail : invoiceList) {
                    String spbm = (String) detail.get("spbm");
                    String goodsName = (String) detail.get("goodsname");
                    //检查发票行数据是否映射完整，若数据完整不需要重复查询数据
                    boolean checkGoodsInfo = checkGoodsInfo(detail);
                    if (checkGoodsInfo) {
                        LOGGER.info(String.format("编号：%s，名称：%s数据已完整，不需要进行开票项映射", spbm, goodsName));
                        continue;
                    }
                    fillInGoodsInfo(detail, goodsNameMap, goodsCodeMap, false, false);
                    // A hit in either goods-info map ends the matching for this row; only
                    // unmatched rows fall through to the journal and institute lookups.
                    if (goodsCodeMap.containsKey(spbm) || goodsNameMap.containsKey(goodsName)) {
                        LOGGER.info(String.format("名称作为开票项已经匹配完成，直接返回 code:%s name:%s", spbm, goodsName));
                        continue;
                    }
                    MaterialToGoodsInfoHelp.matchGoodsInfoJournal(detail, spbm, goodsName);
                    // A code already recorded for this goods name is reused instead of another
                    // lookup. The map is handed to setGoodsInfoByInstitute, the only call here
                    // that can fill it.
                    String goodsCode = checkGoodsCodeMap.get(goodsName);
                    if (StringUtils.isBlank(goodsCode)) {
                        MaterialToGoodsInfoHelp.setGoodsInfoByInstitute(detail, checkGoodsCodeMap);
                    } else {
                        detail.put("goodscode", goodsCode);
                    }
                }
            } else if (isCompletion) {
                boolean isCompletionPolicylogo = MaterialToGoodsInfoHelp.getCompletionPolicylogo(orgId);
                for (Map<String, Object> detail : invoiceList) {
                    fillInGoodsInfo(detail, goodsNameMap, goodsCodeMap, true, isCompletionPolicylogo);
                }
            }
        } catch (MsgException msg) {
            throw msg;
        } catch (Exception e) {
            LOGGER.error("开票申请单导入匹配物料异常 " + e.getMessage());
        } finally {
            // Clears what MaterialInfoUtil.getInstance loaded, also when matching failed.
            MaterialInfoUtil.clear();
        }
    }

    /**
     * 填充默认的数据
     */
    private void writeDefaultData(Map<String, Object> map) {
        map.put("creator", RequestContext.get().getUserId());
        map.put("jqbh", getModel().getValue("jqbh"));
        map.put("confirmstate", "0"); // 确认状态,未确认
        map.put("validstate", "0");
        map.put("split", "1");
        map.put("priority", "0");
        map.put("billsource", "1");
        map.put("systemsource", "Kingdee_Excel");
        map.put("billsourcetype", "A");
    }

    private void writeBillMainData(DynamicObject obj, BigDecimal invoiceAmount, BigDecimal totalTax,
                                   BigDecimal totalTaxAmount) {
        obj.set("billdate", new Date());
        obj.set("createdate", new Date());
        // The buyer tax number is stored in upper case, whatever case the sheet used.
        obj.set("buyertaxno", obj.getString("buyertaxno").toUpperCase());
        // The mode 4 is BigDecimal.ROUND_HALF_UP, so totals are rounded half up to two places,
        // e.g. 12.345 becomes 12.35 and 12.344 becomes 12.34.
        totalTaxAmount = totalTaxAmount.setScale(2, 4);
        obj.set("totalamount", totalTaxAmount);
        // The original and surplus fields start equal to the totals, since nothing has been
        // invoiced from the bill yet.
        obj.set("oldtotalamount", totalTaxAmount);
        invoiceAmount = invoiceAmount.setScale(2, 4);
        obj.set("invoiceamount", invoiceAmount);
        obj.set("surplusamount", invoiceAmount);
        totalTax = totalTax.setScale(2, 4);
        obj.set("totaltax", totalTax);
        obj.set("surplustax", totalTax);
        // A total of exactly zero counts as a positive bill ("1"); only a negative total gives
        // "-1".
        obj.set("billproperties",
                totalTaxAmount.compareTo(BigDecimal.ZERO) >= 0 ? "1" :
                        "-1");
        obj.set("producttype", "1");
    }

    private void writeBillShowConfig(DynamicObject obj, Set<String> importFieLdSet) {
        // 是否显示购方开户行
        if (!importFieLdSet.contains("showbuyerbank") || obj.get("showbuyerbank") == null) {
            obj.set("showbuyerbank", SystemParameterHelper.getBdmParameterBoolean(
                    RequestContext.get().getOrgId(), "showbuyerbank"));
        }
        // 是否显示购方地址电话
        if (!importFieLdSet.contains("showbuyeraddresstel") || obj.get("showbuyeraddresstel") == null) {
            obj.set("showbuyeraddresstel", SystemParameterHelper.getBdmParameterBoolean(
                    RequestContext.get().getOrgId(), "showbuyeraddresstel"));
        }
        // 是否显示销方开户行
        if (!importFieLdSet.contains("showsalerbank") || obj.get("showsalerbank") == null) {
            obj.set("showsalerbank", SystemParameterHelper
                    .getBdmParameterBoolean(RequestContext.get().getOrgId(), "showsalerbank"));
        }
        // 是否显示销方地址电话
        if (!importFieLdSet.contains("showsaleraddresstel") || obj
                .get("showsaleraddresstel") == null) {
            obj.set("showsaleraddresstel", SystemParameterHelper.getBdmParameterBoolean(
                    RequestContext.get().getOrgId(), "showsaleraddresstel"));
        }
    }


    private void writeRemainAmount(Map<String, Object> originalBill, DynamicObject originalItem) {
        // Rounding happens before the remaining fields are copied, so the remaining amount and tax
        // start equal to the rounded values.
        originalItem.set("taxamount", originalItem.getBigDecimal("taxamount").setScale(2, 4));
        originalItem.set("amount", originalItem.getBigDecimal("amount").setScale(2, 4));
        originalItem.set("tax", originalItem.getBigDecimal("tax").setScale(2, 4));
        // 保存申请明细剩余可申请开票金额数量
        // 根据含税标志来判断 剩余可申请开票金额是含税金额还是不含税金额 0 无税金额 1 含税金额
        String hsbz = (String) originalBill.get("hsbz");
        // A hsbz of "0" makes the remaining amount the amount without tax. Any other value,
        // including none, uses the amount with tax.
        originalItem.set("remainvalidamount",
                "0".equals(hsbz) ? originalItem.get("amount")
                        : originalItem.get("taxamount"));
        // 申请明细剩余可申请开票税额
        originalItem.set("remainvalidtax", originalItem.get("tax"));
        // 申请明细剩余可申请开票数量
        originalItem.set("remainvalidnum", originalItem.get("num"));
    }
    
}
