package kd.imc.sim.formplugin.bill.originalbill;

import com.google.common.collect.Maps;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.table.BdmIssueInvSettingConstant;
import kd.imc.bdm.common.constant.table.RedInfoConstant;
import kd.imc.bdm.common.dto.SaleAddrAndPayeeDTO;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.DrawerStrategyHelper;
import kd.imc.bdm.common.helper.ExcelHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.helper.IssueInvSettingHelper;
import kd.imc.bdm.common.helper.cache.MsgAuthSettingCacheHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.DrawerStrategyDTO;
import kd.imc.bdm.common.model.FileField;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.constant.RedConfirmBillRedReasonEnum;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.helper.ExecutorServiceHelper;
import kd.imc.sim.common.helper.RedInfoHelper;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginAddControl;
import kd.imc.sim.untrans.SimFormPluginConstellationUntrans;
import org.apache.poi.ss.usermodel.Row;

public class OriginalBillImportPlugin extends AbstractOriginalBillImportPlugin implements SimFormPluginConstellationUntrans {
    private static final Log LOGGER = LogFactory.getLog(OriginalBillImportPlugin.class);

    /**
     * 校验发票数据并组装校验通过的开票申请单
     *
     * @param list                    数据
     * @return 成功条数（successSize）及组装好的单据（objs）
     */

    private Map<String, Object> checkOriginalBill(List<Map<String, Object>> list, Map<String, FileField> fieldMap,
                                                  List<Map<String, Object>> extraList, Map<String, FileField> extraFieldMap,
                                                  Map<String, String> errMap) {

        // Each bill number becomes one task on a fixed pool. A bill is added to objs only when
        // every check passes. Failures are written to errMap against the bill's Excel cells, and
        // the bill is dropped.
        boolean fieldRouted = BillHelper.isOriginalBillFieldConditionConfigured();

        // 当根据业务字段路由时，状态获取需要到具体的表单实体里
        Map<Object, String> originalBillStatusOrgMap = fieldRouted ? null : new ConcurrentHashMap<>(1);
        Map<Object, String> comprehensiveStatusOrgMap = fieldRouted ? null : new ConcurrentHashMap<>(1);
        // Rows are grouped by billno in file order, so a bill's header and items must share one
        // billno. Collectors.groupingBy throws NullPointerException on a null key, so every row
        // must carry a billno. Two groups in one file can never share a billno because grouping
        // already merges them.
        Map<String/* 单据编号 */, List<Map<String, Object>>/* 单据发票明细 */> invoiceListMap =
                list.stream().collect(Collectors.groupingBy(map -> (String) map.get("billno"),
                        LinkedHashMap::new, Collectors.toList()));

        //扩展字段（按单据编号分组）
        Map<String/* 单据编号 */, List<Map<String, Object>>/* 扩展行 */> extraMap =
                extraList.stream().collect(Collectors.groupingBy(k -> (String) k.get("billno"),
                        LinkedHashMap::new, Collectors.toList()));

        Set<Map.Entry<String, List<Map<String, Object>>>> entries = invoiceListMap.entrySet();
        ExecutorService executorService = ExecutorServiceHelper.newFixedExcecutorService();
        //统计所有线程是否运行完
        CountDownLatch countdownlatch = new CountDownLatch(entries.size());
        // 成功条数
        AtomicLong successSize = new AtomicLong(0);
        // Sequence numbers count down from 9999 in group order: the first bill gets batchNumber +
        // "9999", the second batchNumber + "9998". Past 10000 bills the suffix reaches 0 and then
        // goes negative.
        int serialNo = 9999;
        String batchNumber = "100_" + UUID.getBatchNumber() + '_';
        //批量插入的数据，线程安全的List
        List<DynamicObject> originBillDynamicObjectList = Collections.synchronizedList(new ArrayList<>(invoiceListMap.size()));
        // Captured on the calling thread and copied into each worker, so RequestContext.get()
        // there returns the importing user for the permission check and creator.
        RequestContext context = RequestContext.get();

        // 导入excel使用的字段集合, 用于对导入功能进行配置
        Set<String> importFieldSet = new HashSet<>(fieldMap.size());
        for (Map.Entry<String, FileField> entry : fieldMap.entrySet()) {
            importFieldSet.add(entry.getKey());
        }

        //处理自定义字段
        List<FileField> isvFieldList = ExcelHelper.getIsvFieldList(fieldMap);
        Map<String, Object> isvValMap = new HashMap<>(16);
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("sim_original_bill");

        // These maps are keyed by org id so that lookups are made once per org rather than once
        // per bill. Each follows the same containsKey/get/put pattern.
        Map<Long, Map<Object, Object>> orgOperatorNumberPkMap = new HashMap<>(4);
        Map<Long, Map<String, DynamicObject>> orgBueryAddrMap = new HashMap<>(4);
        Map<Long, SaleAddrAndPayeeDTO> orgSaleAddrAndPayeeDTOMap = new HashMap<>(4);
        Map<Long, DynamicObject> orgIssueInvSettingMap = new HashMap<>(4);
        Map<Long, Boolean> orgIsTobaccoEnterpriseMap = new HashMap<>(4);
        Map<Long, String> orgCheckPhoneMap = new HashMap<>(4);
        Map<Long, Long> orgTaxOrgIdMap = new HashMap<>(4);
        Map<Long, DrawerStrategyDTO> orgDrawerStrategyMap = new HashMap<>(4);

        for (Map.Entry<String, List<Map<String, Object>>> entry : entries) {
            // 设置单据序列号
            String originbillseq = batchNumber + serialNo;
            // The sequence is written on the calling thread before submission, so numbering
            // follows file order, not task completion order. The first row of a group carries the
            // bill header fields.
            entry.getValue().get(0).put("originbillseq", originbillseq);
            serialNo--;
            executorService.execute(() -> {
                try {
                    RequestContext.copyAndSet(context);

                    // 单据行
                    Map<String, Object> originalBill = entry.getValue().get(0);
                    Row invoiceRow = (Row) originalBill.get("row");
                    boolean checkFlag = true;
                    String error = "";

                    // An unresolved org code stops this bill here. The finally block still counts
                    // the latch down.
                    if (StringUtils.isBlank(originalBill.get("orgid"))) {
                        ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("billno"),
                                String.format(
                                ResManager.loadKDString("组织编码%s在系统中不存在。", "OriginalBillImportPlugin_313",
                                        "imc-sim-formplugin", new Object[0]), originalBill.get("orgcode")),
                                errMap);
                        return;
                    }

                    Long orgId = Long.parseLong(originalBill.get("orgid").toString());
                    // checkPermission returns 1 when the user holds the import permission on the
                    // org. Any other value rejects the bill.
                    if (PermissionServiceHelper.checkPermission(
                            Long.valueOf(Long.parseLong(RequestContext.get().getUserId())),
                            orgId, "sim", "sim_original_bill", ImcPermItemEnum.IMC_IMPORT.getPermId()) != 1) {
                        ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("billno"),
                                String.format(
                                ResManager.loadKDString("当前用户没有%s组织的“开票申请单导入”权限。", "OriginalBillImportPlugin_314",
                                        "imc-sim-formplugin", new Object[0]), originalBill.get("orgcode")),
                                errMap);
                        return;
                    }
                    // 创建单据
                    DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
                    DynamicObjectUtil.map2DynamicObject(originalBill, bill);
                    // 创建人
                    bill.set("creator", RequestContext.get().getUserId());


                    // 根据当前组织查询开票人
                    Map<Object, Object> operatorNumberPkMap;
                    if (orgOperatorNumberPkMap.containsKey(orgId)) {
                        operatorNumberPkMap = orgOperatorNumberPkMap.get(orgId);
                    } else {
                        Map<Object, DynamicObject> operatorMap = BusinessDataServiceHelper.loadFromCache("bdm_operator_info",
                                "number", ImcBaseDataHelper.getOperatorFilter(orgId).toArray());
                        operatorNumberPkMap = operatorMap.values().stream().collect(
                                Collectors.toMap(k -> k.get("number"), DataEntityBase::getPkValue));
                        orgOperatorNumberPkMap.put(orgId, operatorNumberPkMap);
                    }

                    // 根据组织和购方名称获取购方地址信息
                    Map<String, DynamicObject> bueryAddrMap = getBueryAddrMap(orgBueryAddrMap, orgId, (String) originalBill.get("buyername"));

                    // 获取销方地址及账号
                    SaleAddrAndPayeeDTO saleAddrAndPaye;
                    if (orgSaleAddrAndPayeeDTOMap.containsKey(orgId)) {
                        saleAddrAndPaye = orgSaleAddrAndPayeeDTOMap.get(orgId);
                    } else {
                        // The result is cached per org, so later bills of the same org reuse the
                        // seller data derived from the first bill seen for it.
                        saleAddrAndPaye = OriginalBillPluginAddControl.getAddrAndPayee(TaxUtils.getSaleInfoByOrg(orgId),
                                bill);
                        orgSaleAddrAndPayeeDTOMap.put(orgId, saleAddrAndPaye);
                    }

                    // 字段超长处理方式：拆分或提示
                    boolean isSplit, isHint;
                    if (orgIssueInvSettingMap.containsKey(orgId)) {
                        DynamicObject issueInvSetting = orgIssueInvSettingMap.get(orgId);
                        // fieldtolong picks split or hint for over-long fields. Any other value
                        // leaves both flags false.
                        isSplit = BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue()
                                .equals(issueInvSetting.getString("fieldtolong"));
                        isHint = BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT.getValue()
                                .equals(issueInvSetting.getString("fieldtolong"));
                    } else {
                        DynamicObject issueInvSetting = IssueInvSettingHelper.getIssueInvSetting(orgId);
                        isSplit = BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue()
                                .equals(issueInvSetting.getString("fieldtolong"));
                        isHint = BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT.getValue()
                                .equals(issueInvSetting.getString("fieldtolong"));
                        orgIssueInvSettingMap.put(orgId, issueInvSetting);
                    }

                    boolean isTobaccoEnterprise;
                    if (orgIsTobaccoEnterpriseMap.containsKey(orgId)) {
                        isTobaccoEnterprise = orgIsTobaccoEnterpriseMap.get(orgId);
                    } else {
                        // 判断销方是否为烟草企业
                        isTobaccoEnterprise = TaxUtils.isTobaccoEnterprise(saleAddrAndPaye.getSaleTaxNo().toUpperCase());
                        orgIsTobaccoEnterpriseMap.put(orgId, isTobaccoEnterprise);
                    }

                    //查询组织的手机号校验配置
                    String checkPhone;
                    if (orgCheckPhoneMap.containsKey(orgId)) {
                        checkPhone = orgCheckPhoneMap.get(orgId);
                    } else {
                        checkPhone = MsgAuthSettingCacheHelper.getCacheCheckPhoneByOrgId(orgId);
                        orgCheckPhoneMap.put(orgId, checkPhone);
                    }

                    long taxOrgId;
                    if (orgTaxOrgIdMap.containsKey(orgId)) {
                        taxOrgId = orgTaxOrgIdMap.get(orgId);
                    } else {
                        taxOrgId = RedInfoHelper.getTaxOrgId(saleAddrAndPaye.getSaleTaxNo());
                        orgTaxOrgIdMap.put(orgId, taxOrgId);
                    }

                    DrawerStrategyDTO drawerStrategy;
                    if (orgDrawerStrategyMap.containsKey(orgId)) {
                        drawerStrategy = orgDrawerStrategyMap.get(orgId);
                    } else {
                        // 开票信息-查询开票人策略-缓存
                        drawerStrategy = DrawerStrategyHelper.getDrawerStrategyFromCache(orgId);
                        orgDrawerStrategyMap.put(orgId, drawerStrategy);
                    }

                    // 设置设备信息
                    DynamicObject devDynamicObject;
                    // The machine number comes from the form, not the file. When it is blank, an
                    // empty equipment object is used for every bill.
                    if (StringUtils.isBlank(getModel().getValue("jqbh"))) {
                        devDynamicObject = BusinessDataServiceHelper.newDynamicObject("bdm_tax_equipment");
                    } else {
                        // 开票机号
                        devDynamicObject = EquipmentUtil.getEquipmentDynamicObject(orgId, getModel().getValue("jqbh"));
                    }

                    try {
                        // A match failure is only recorded here. It is reported at the error check
                        // below, which also skips the duplicate query.
                        matchingOriginalBill(entry.getValue(), saleAddrAndPaye, orgId);
                    } catch (MsgException e) {
                        error = e.getErrorMsg();
                    }

                    // 根据业务规则设置电子票面
                    Object salerTaxNo = originalBill.get("salertaxno");
                    Object invoiceType = originalBill.get("invoicetype");
                    // iselepaper is set before isAllEle is computed, so a paper type promoted to
                    // electronic is treated as all-electric from here on.
                    if (AllEleAuthHelper.elePaperSetValue(salerTaxNo, invoiceType)) {
                        originalBill.put("iselepaper", "1");
                    }
                    // 判断是否是全电发票
                    boolean isAllEle = InvoiceUtils.isAllEInvoice((String) invoiceType)
                            || "1".equals(originalBill.get("iselepaper"));

                    // 重复：组织+开票申请单编号
                    QFilter qFilter = new QFilter("orgid", "=", orgId).and("billno", "=",
                            entry.getKey());

                    if (StringUtils.isNotEmpty(error)) {
                        // 单据匹配失败
                        ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("billno"), error, errMap);
                        return;
                    } else if (QueryServiceHelper.exists("sim_original_bill", qFilter.toArray())) {
                        ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("billno"),
                                ResManager.loadKDString("当前组织下“开票申请单编号”已存在。", "OriginalBillImportPlugin_134",
                                        "imc-sim-formplugin", new Object[0]),
                                errMap);
                        return;
                    }

                    List<Map<String, Object>> extraBillList = extraMap.get(entry.getKey());
                    // 填充特殊类型数据
                    fillInAndCheckSpecialTypeData(originalBill, extraBillList);

                    // 校验机动车
                    if (!checkMotorVehicle(entry.getValue(), fieldMap, errMap)) {
                        checkFlag = false;
                    }

                    // 开票人
                    fillInOperator(operatorNumberPkMap, originalBill);

                    // 填充销方、购方信息
                    fillInSaleAndBuyerData(originalBill, saleAddrAndPaye, bueryAddrMap);

                    // 主单校验，作为错误信息预处理
                    Map<String, String> billErrMap = new HashMap<>(entry.getValue().size());
                    // 主单校验
                    checkOrigianlBillMain(billErrMap, originalBill, fieldMap);

                    // 扣除额校验
                    checkDeduction(originalBill, entry, fieldMap, billErrMap);

                    // 折扣校验
                    checkDiscount(entry, fieldMap, billErrMap);

                    // 填充开票信息
                    fillInDrawerInfo(drawerStrategy, devDynamicObject, originalBill);

                    // 单据校验有错误，汇总到错误信息并标记失败
                    if (billErrMap.size() != 0) {
                        errMap.putAll(billErrMap);
                        checkFlag = false;
                    }

                    // 组装待导入开票明细
                    DynamicObject originBillDynamicObject = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
                    DynamicObjectUtil.map2DynamicObject(originalBill, originBillDynamicObject);
                    ExcelHelper.setIsvField(originBillDynamicObject, originalBill, mainEntityType, isvFieldList, isvValMap);

                    // 待导入开票申请单头金额合计,初始
                    BigDecimal totalTax, totalAmount, totalTaxAmount, totalAmountAllDiscount, totalTaxAmountAllDiscount;
                    // These totals include gift rows. The AllDiscount pair only sums rows of type
                    // "2" and is the base for prorating a whole-bill discount.
                    totalTax = totalAmount = totalTaxAmount = BigDecimal.ZERO;
                    // 不含税金额(整单折扣用)
                    totalAmountAllDiscount = totalTaxAmountAllDiscount = BigDecimal.ZERO;
                    // 待导入开票申请单行表
                    List<Map<String, Object>> itemList = entry.getValue();
                    DynamicObjectCollection originBillDynamicObjectCollection = originBillDynamicObject
                            .getDynamicObjectCollection("sim_original_bill_item");
                    // 明细税率集合
                    Set<String> taxRateSet = new HashSet<>(originBillDynamicObjectCollection.size());

                    try {
                        // 优化性能，在for循环外部定义一些全局变量
                        HashSet<Integer> tobaccoHashSet = new HashSet<>();
                        int allDiscountSize = 0;
                        BigDecimal allDiscountAmount = null;
                        HashSet<Integer> allDiscountSet = new HashSet<>();
                        String deduction = null;

                        // 行性质
                        String rowType;
                        // 备注长度校验
                        String remark = (String) originalBill.get("invoiceremark");
                        // Remark limits: all-electric bills allow 450 characters, and other bills
                        // allow 230 GBK bytes, where a Chinese character counts as 2. For example,
                        // 120 Chinese characters are 240 bytes and exceed the limit. With cutting
                        // enabled, the remark is truncated instead of rejected.
                        boolean isCut = InvoiceUtils.isCutRemark(orgId);
                        if (isAllEle) {
                            // String.valueOf(null) is "null", so a missing remark passes this
                            // check.
                            if (String.valueOf(remark).length() > 450) {
                                if (isCut) {
                                    remark = InvoiceUtils.cutRemarkChar(remark, 450);
                                } else {
                                    ExcelHelper.setErrorMessage(invoiceRow,
                                                    fieldMap.get("invoiceremark"),
                                                    String.format(
                                                    ResManager.loadKDString("“备注”字符长度应小于等于%s个字符。",
                                                            "OriginalBillImportPlugin_326", "imc-sim-formplugin",
                                                            new Object[0]),
                                                            450),
                                                    errMap);
                                    checkFlag = false;
                                }
                            }
                        } else {
                            if (GBKUtils.getGBKLength(remark) > 230) {
                                if (isCut) {
                                    remark = GBKUtils.cutGBKString(remark, 230);
                                } else {
                                    ExcelHelper.setErrorMessage(invoiceRow,
                                            fieldMap.get("invoiceremark"),
                                                    String.format(
                                                    ResManager.loadKDString(
                                                            "“备注”字节长度应小于等于%s个字节,一个汉字占两个字节。",
                                                            "OriginalBillImportPlugin_327", "imc-sim-formplugin",
                                                            new Object[0]),
                                                            230),
                                                    errMap);
                                    checkFlag = false;
                                }
                            }
                        }
                        // Writes back the possibly truncated remark.
                        originalBill.put("invoiceremark", remark);
                        List<Map<String, Object>> newItemList = new ArrayList<>();

                        boolean isCutSpec = InvoiceUtils.isCutSpecification(orgId);
                        for (int i = 0; i < itemList.size(); i++) {
                            Map<String, Object> originalItemMap = itemList.get(i);
                            String policylogo = (String) originalItemMap.get("policylogo");
                            // A blank policy flag defaults to "0".
                            if (StringUtils.isBlank(policylogo)) {
                                originalItemMap.put("policylogo", "0");
                            }
                            Row row = (Row) originalItemMap.get("row");
                            // 行数据初始化校验未通过
                            if (!(Boolean) originalItemMap.get("flag")) {
                                checkFlag = false;
                            }
                            // 把扣除额取出来，最后设置到行上

                            String deductionItem = (String) originalItemMap.get("deduction");
                            // The last non-empty deduction among the rows wins.
                            if (!StringUtils.isEmpty(deductionItem)) {
                                deduction = deductionItem;
                            }
                            rowType = (String) originalItemMap.get("rowtype");

                            // Row type "0" is the whole-bill discount. It must be the first row
                            // and is not copied to newItemList, because discount lines are
                            // generated from it below.
                            if ("0".equals(rowType)) {
                                // 处理整单折扣行
                                if (i != 0) {
                                    checkFlag = false;
                                    ExcelHelper.setErrorMessage(row, fieldMap.get("amount"),
                                                    ResManager.loadKDString("整单折扣行需位于“单据首行”。",
                                                    "OriginalBillImportPlugin_135", "imc-sim-formplugin",
                                                    new Object[0]),
                                            errMap);
                                }

                                String allDiscountAmountStr = (String) originalItemMap
                                        .get("amount");
                                if (StringUtils.isEmpty(allDiscountAmountStr)) {
                                    checkFlag = false;
                                    ExcelHelper.setErrorMessage(row, fieldMap.get("amount"),
                                                    ResManager.loadKDString("整单折扣行的“折扣金额”不能为空。",
                                                    "OriginalBillImportPlugin_136", "imc-sim-formplugin",
                                                    new Object[0]),
                                            errMap);
                                }else{
                                    allDiscountAmount = new BigDecimal(allDiscountAmountStr);
                                }

                                if(MathUtils.isZero(new BigDecimal(allDiscountAmountStr))){
                                    checkFlag = false;
                                    ExcelHelper.setErrorMessage(row, fieldMap.get("amount"),
                                            ResManager.loadKDString("整单折扣行的“折扣金额”不能为0。",
                                                    "OriginalBillImportPlugin_137", "imc-sim-formplugin",
                                                    new Object[0]),
                                            errMap);
                                }

                                // The set holds 1 for a whole-bill discount row and 0 for any
                                // other row, so a set of just {1} means the bill has only discount
                                // rows.
                                allDiscountSize++;
                                allDiscountSet.add(1);
                            } else {
                                boolean normalRowTypeCheckFlag = normalRowType(fieldMap, errMap, isSplit, isHint,
                                        isTobaccoEnterprise, tobaccoHashSet, originalItemMap, row, isAllEle, isCutSpec);
                                if(!normalRowTypeCheckFlag){
                                    checkFlag = false;
                                }
                                newItemList.add(originalItemMap);
                                // 整单折扣行存在，则计算折扣金额计算需要的总金额和总税额
                                if (allDiscountAmount != null) {
                                    // 只算普通行的，赠品不算
                                    if ("2".equals(rowType)) {
                                        totalAmountAllDiscount = totalAmountAllDiscount
                                                .add(new BigDecimal(originalItemMap.get("amount").toString()));
                                        totalTaxAmountAllDiscount = totalTaxAmountAllDiscount
                                                .add(new BigDecimal(originalItemMap.get("taxamount").toString()));
                                    }
                                }
                                // A row without tax fails the bill and is left out of the totals.
                                if (null != originalItemMap.get("tax")) {
                                    // 这里总各种金额是包含赠品的
                                    totalTaxAmount = totalTaxAmount
                                            .add(new BigDecimal(originalItemMap.get("taxamount").toString()));
                                    totalAmount = totalAmount
                                            .add(new BigDecimal(originalItemMap.get("amount").toString()));
                                    totalTax = totalTax.add(new BigDecimal(originalItemMap.get("tax").toString()));
                                } else {
                                    checkFlag = false;
                                }
                                allDiscountSet.add(0);
                            }
                        }

                        // 负数单据的折扣行校验
                        for (Map<String, Object> originalItemMap : itemList) {
                            rowType = (String) originalItemMap.get("rowtype");

                            // 如果为负数
                            if (totalAmount.compareTo(BigDecimal.ZERO) < 0
                                    && totalTaxAmount.compareTo(BigDecimal.ZERO) < 0) {
                                if (allDiscountAmount != null) {
                                    checkFlag = false;
                                    ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("rowtype"),
                                                ResManager.loadKDString("“负数单据”不能有“整单折扣行”。",
                                                "OriginalBillImportPlugin_138", "imc-sim-formplugin",
                                                new Object[0]),
                                        errMap);
                                }
                                // 负数单 明细行出现折扣行或 整单折扣行 报错
                                if ("1".equals(rowType) || "0".equals(rowType)) {
                                    checkFlag = false;
                                    ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("rowtype"),
                                            ResManager.loadKDString("“负数单据”不能有“折扣行”或“整单折扣行”。",
                                                    "OriginalBillImportPlugin_139", "imc-sim-formplugin",
                                                    new Object[0]),
                                            errMap);
                                }
                            }
                        }

                        // 整单折扣行的校验--开始
                        if (allDiscountAmount != null) {
                            // 整单折扣时不能有扣除额
                            if (!StringUtils.isEmpty(deduction)) {
                                checkFlag = false;
                                ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("amount"),
                                        ResManager.loadKDString("整单折扣，不能有“扣除额”。",
                                                "OriginalBillImportPlugin_140", "imc-sim-formplugin",
                                                new Object[0]),
                                        errMap);
                            }
                            // 如果折扣行存在，和普通行对比折扣金额
                            if ("1".equals(originalBill.get("hsbz"))) {
                                // 折扣金额应小于累计含税金额
                                if (allDiscountAmount.compareTo(totalTaxAmountAllDiscount) >= 0) {
                                    checkFlag = false;
                                    ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("discountamount"),
                                            String.format(
                                            ResManager.loadKDString("整单折扣行的“折扣金额”应小于等于%s。",
                                                    "OriginalBillImportPlugin_259", "imc-sim-formplugin",
                                                    new Object[0]),
                                            totalTaxAmountAllDiscount),
                                        errMap);
                                }
                            } else {
                                // 折扣金额应小于累计不含税金额
                                if (allDiscountAmount.compareTo(totalAmountAllDiscount) >= 0) {
                                    checkFlag = false;
                                    ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("discountamount"),
                                            String.format(
                                            ResManager.loadKDString("整单折扣行的“折扣金额”应小于等于%s。",
                                                    "OriginalBillImportPlugin_259", "imc-sim-formplugin",
                                                    new Object[0]),
                                            totalAmountAllDiscount),
                                        errMap);
                                }
                            }
                        }

                        // 折扣行和整单折扣，不能全是整单折扣行
                        if (allDiscountSet.size() == 1 && allDiscountSet.iterator().next() == 1) {
                            checkFlag = false;
                            ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("billno"),
                                    ResManager.loadKDString("不能全部为“整单折扣行”。",
                                            "OriginalBillImportPlugin_142", "imc-sim-formplugin",
                                            new Object[0]),
                                    errMap);
                        }

                        // 不能有两行及以上整单折扣行
                        if (allDiscountSize > 1) {
                            checkFlag = false;
                            ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("billno"),
                                    ResManager.loadKDString("“整单折扣行”只能有一行。",
                                            "OriginalBillImportPlugin_143", "imc-sim-formplugin",
                                            new Object[0]),
                                    errMap);
                        }

                        // 整单折扣行的校验--结束

                        // 若原金额为正数需变为负数
                        if(allDiscountAmount != null && !MathUtils.bigDecimalIsNegativeValue(allDiscountAmount)){
                            allDiscountAmount = allDiscountAmount.negate();
                        }

                        // 剩余整单折扣金额，默认为全额
                        BigDecimal surplusAllDiscountAmount = allDiscountAmount;
                        // newItemList.size() is read on every pass because discount lines are
                        // inserted during the loop.
                        for (int i = 0; i < newItemList.size(); i++) {
                            Map<String, Object> originalItemMap = newItemList.get(i);

                            // 存明细
                            saveOriginBillItem(originalBill, originBillDynamicObjectCollection, originalItemMap, i);

                            // 收集明细税率，用于设置头上的税率
                            String itemTaxRate = (String) originalItemMap.get("taxrate");
                            if (StringUtils.isNotBlank(itemTaxRate)) {
                                taxRateSet.add(itemTaxRate);
                            }

                            // 根据整单折扣行的金额，去插入折扣行
                            if (allDiscountAmount != null && !"1".equals(originalItemMap.get("rowtype"))
                                    && !"3".equals(newItemList.get(i).get("rowtype"))) {
                                // 根据整单折扣金额，总不含税，总税额，算出折扣比例，根据折扣比例算出对应折扣行的金额
                                // 若原金额为正数需变为负数
                                if(surplusAllDiscountAmount != null && !MathUtils.bigDecimalIsNegativeValue(surplusAllDiscountAmount)){
                                    surplusAllDiscountAmount = surplusAllDiscountAmount.negate();
                                }
                                boolean isLastLine = false;
                                // This is checked before insertion, so it is true only for the
                                // last original row.
                                if (i == newItemList.size() - 1) {
                                    isLastLine = true;
                                }
                                Map<String, Object> newDiscountMap = addZKLineByAllDiscount(
                                        allDiscountAmount, totalAmountAllDiscount, totalTaxAmountAllDiscount,
                                        originalItemMap, itemTaxRate, isLastLine, surplusAllDiscountAmount);
                                surplusAllDiscountAmount = (BigDecimal) newDiscountMap.get("surplusAllDiscountAmount");
                                newItemList.add(++i, newDiscountMap);
                                saveOriginBillItem(originalBill, originBillDynamicObjectCollection, newDiscountMap, i);
                                // Generated lines are negative, so the header totals become net of
                                // the discount.
                                totalTaxAmount = totalTaxAmount.add(new BigDecimal(newDiscountMap.get("taxamount").toString()));
                                totalAmount = totalAmount.add(new BigDecimal(newDiscountMap.get("amount").toString()));
                                totalTax = totalTax.add(new BigDecimal(newDiscountMap.get("tax").toString()));
                            }
                        }

                        // 非全电发票时，明细中既有卷烟明细又有其它明细需要报错
                        if (!InvoiceUtils.isAllEInvoice(originalBill.get("invoicetype").toString())) {
                            // tobaccoHashSet is filled by normalRowType. Holding two values means
                            // tobacco rows are mixed with other rows, which only all-electric
                            // bills allow.
                            if (tobaccoHashSet.size() == 2) {
                                checkFlag = false;
                                ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("goodscode"),
                                    ResManager.loadKDString("开具卷烟发票：明细只能有“卷烟明细”。",
                                        "OriginalBillImportPlugin_144", "imc-sim-formplugin",
                                        new Object[0]),
                                    errMap);
                            }
                        }
                        String specialType = originBillDynamicObject.getString("specialtype");
                        // A value of 1 selects the tobacco special type: "E18" for all-electric,
                        // "11" otherwise. On an empty set, next() throws and the catch below fails
                        // the bill.
                        if (StringUtils.isBlank(specialType) || StringUtils.equals(specialType, "00")) {
                            if (tobaccoHashSet.iterator().next() == 1) {
                                originBillDynamicObject.set("specialtype",
                                        InvoiceUtils.isAllEInvoice(originBillDynamicObject.getString("invoicetype")) ? "E18" : "11");
                            } else if (tobaccoHashSet.iterator().next() == 0) {
                                // 保持为00-不涉及
                                originBillDynamicObject.set("specialtype", "00");
                            }
                        }

                        // 全电特殊票种校验
                        if (!checkAllEleSpecialType(errMap, originalBill, originBillDynamicObject, extraFieldMap, fieldMap, itemList)) {
                            checkFlag = false;
                        }

                        // 全电扣除额校验
                        if (checkFlag && !checkAllEleDeduction(errMap, originalBill, originBillDynamicObject, extraFieldMap, fieldMap)) {
                            checkFlag = false;
                        }

                        // 全电煤炭发票校验
                        if (checkFlag && !checkAllEleCoalQuality(errMap, originalBill, originBillDynamicObject, extraFieldMap, fieldMap)) {
                            checkFlag = false;
                        }

                        // 手机/邮箱校验
                        if (totalAmount.compareTo(BigDecimal.ZERO) > 0
                                && !checkOrigianlBillCustPhoneAndEmail(errMap, originalBill, fieldMap, checkPhone)) {
                            checkFlag = false;
                        }

                    } catch (Exception e) {
                        LOGGER.error("明细校验出错" + e.getMessage(), e);
                        checkFlag = false;
                    }

                    // 设置红蓝字标记,和红冲申请信息
                    // 价税合计为负数时才校验红冲申请信息
                    if (totalTaxAmount.compareTo(BigDecimal.ZERO) < 0) {
                        if (StringUtils.isNotBlank(originalBill.get("infocode"))) {
                            // 信息表编号不为空，查红字信息表或红字确认单
                            DynamicObject redInfo;
                            // All-electric bills look up a red confirmation bill by number with
                            // applicant "2". Other bills look up a red info form by infocode with
                            // the seller as applicant.
                            if (isAllEle) {
                                QFilter filter = ImcBaseDataHelper.getRedConfirmFilter(orgId)
                                        .and(new QFilter("applicant", "=", "2"))
                                        .and(new QFilter("number", "=", originalBill.get("infocode")));
                                redInfo = BusinessDataServiceHelper.loadSingle("sim_red_confirm_bill",
                                        PropertieUtil.getAllPropertiesSplitByComma("sim_red_confirm_bill", false), filter.toArray());
                            } else {
                                QFilter filter = ImcBaseDataHelper.getRedConfirmFilter(orgId)
                                        .and(new QFilter("applicant", "=", RedInfoConstant.ApplicantEnum.SALER.getCode()))
                                        .and(new QFilter("infocode", "=", originalBill.get("infocode")));
                                redInfo = BusinessDataServiceHelper.loadSingle("sim_red_info",
                                        PropertieUtil.getAllPropertiesSplitByComma("sim_red_info", false), filter.toArray());
                            }

                            if (null == redInfo) {
                                checkFlag = false;
                                ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("infocode"),
                                        String.format(
                                                ResManager.loadKDString("红字信息表或红字确认单%s不存在。",
                                                        "OriginalBillImportPlugin_315", "imc-sim-formplugin", new Object[0]),
                                                originalBill.get("infocode")),
                                        errMap);
                            } else {
                                // The entity name shows which of the two tables supplied the
                                // record, since their field sets differ.
                                if ("sim_red_confirm_bill".equals(redInfo.getDataEntityType().getName())) {
                                    originBillDynamicObject.set("redreason",
                                            RedConfirmBillRedReasonEnum.getBillCodeByCode(redInfo.getString("redreason")));
                                    originBillDynamicObject.set("originalissuetime", redInfo.getDate("originalissuetime"));
                                    originBillDynamicObject.set("blueinvoicetype", redInfo.getString("originalinvoicetype"));
                                    originBillDynamicObject.set("blueinvoicecode", redInfo.getString("originalinvoicecode"));
                                    originBillDynamicObject.set("blueinvoiceno", redInfo.getString("originalinvoiceno"));
                                } else {
                                    originBillDynamicObject.set("originalissuetime", redInfo.getDate("originalissuetime"));
                                    originBillDynamicObject.set("blueinvoicecode", redInfo.getString("originalinvoicecode"));
                                    originBillDynamicObject.set("blueinvoiceno", redInfo.getString("originalinvoiceno"));
                                }
                            }
                        } else if (StringUtils.isNotBlank(originalBill.get("blueinvoiceno"))) {
                            // 蓝字发票号码不空，查发票
                            QFilter filter = InvoiceQFilterUtil
                                    .getInvoiceByCodeAndNo(originalBill.get("blueinvoicecode") + "", originalBill.get("blueinvoiceno") + "")
                                    .and("orgid", "=", orgId);
                            DynamicObject invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                                    String.join(",", "id", "issuetime","invoicetype"), filter.toArray());

                            if (null == invoice) {
                                checkFlag = false;
                                ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("blueinvoiceno"),
                                        ResManager.loadKDString("“蓝票”不存在。", "OriginalBillImportPlugin_316",
                                                "imc-sim-formplugin", new Object[0]),
                                        errMap);
                            } else {
                                originBillDynamicObject.set("originalissuetime", invoice.getDate("issuetime"));
                                originBillDynamicObject.set("blueinvoicetype", invoice.getString("invoicetype"));
                                originBillDynamicObject.set("redreason",
                                        RedConfirmBillRedReasonEnum.getBillCodeByStr((String) originalBill.get("redreason")));
                            }
                        } else if (StringUtils.isNotBlank(originalBill.get("redreason"))) {
                            originBillDynamicObject.set("redreason",
                                    RedConfirmBillRedReasonEnum.getBillCodeByStr((String) originalBill.get("redreason")));
                        }
                        if (isAllEle) {
                            originBillDynamicObject.set("salerorbuyer", "0");
                        } else {
                            originBillDynamicObject.set("applicant", RedInfoConstant.ApplicantEnum.SALER.getCode());
                        }
                    } else {
                        originBillDynamicObject.set("redreason", null);
                        originBillDynamicObject.set("blueinvoicecode", null);
                        originBillDynamicObject.set("blueinvoiceno", null);
                        originBillDynamicObject.set("infocode", null);
                    }

                    // 最后检查errMap中是否有信息
                    if (null != errMap && !errMap.isEmpty()) {
                        checkFlag = false;
                    }

                    if (checkFlag) {
                        // The count adds the bill's row count, not one per bill.
                        successSize.getAndAdd(entry.getValue().size());
                        // 明细只有一种税率时设置到头上
                        originBillDynamicObject.set("billtaxrate",
                                taxRateSet.size() == 1 ? taxRateSet.toArray()[0] : null);
                        String originalBillStatus;
                        String comprehensiveStatus;
                        // With field routing, the status depends on this bill's values. Otherwise
                        // it is resolved once per org and cached.
                        if (fieldRouted) {
                            originalBillStatus = BillHelper.getBillStatusByTableName("sim_original_bill", "1", orgId.longValue(), originBillDynamicObject);
                            comprehensiveStatus = BillHelper.getComprehensiveStatusByBillStatus(originalBillStatus);
                        } else {
                            if (originalBillStatusOrgMap.containsKey(orgId)) {
                                originalBillStatus = originalBillStatusOrgMap.get(orgId);
                                comprehensiveStatus = comprehensiveStatusOrgMap.get(orgId);
                            } else {
                                originalBillStatus = BillHelper.getBillStatusByTableName("sim_original_bill", "1", orgId.longValue());
                                comprehensiveStatus = BillHelper.getComprehensiveStatusByBillStatus(originalBillStatus);
                                originalBillStatusOrgMap.put(orgId, originalBillStatus);
                                comprehensiveStatusOrgMap.put(orgId, comprehensiveStatus);
                            }
                        }

                        originBillDynamicObject.set("billstatus", originalBillStatus);
                        originBillDynamicObject.set("comprehensivestatus", comprehensiveStatus);
                        originBillDynamicObject.set("taxorg", taxOrgId);

                        // 写入单据金额、税额、价税合计
                        writeBillMainData(originBillDynamicObject, totalAmount, totalTax, totalTaxAmount);
                        // 写入单据字段显示配置
                        writeBillShowConfig(originBillDynamicObject, importFieldSet);

                        originBillDynamicObject.set("itemcount",
                                originBillDynamicObject.getDynamicObjectCollection("sim_original_bill_item").size());

                        originBillDynamicObjectList.add(originBillDynamicObject);
                    }
                } catch (Exception e) {
                    LOGGER.error(String.format("单据编号%s校验出错", entry.getKey()), e);
                    Row invoiceRow = (Row) entry.getValue().get(0).get("row");
                    ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("billno"), e.getMessage(), errMap);
                } finally {
                    countdownlatch.countDown();
                }
            });
        }

        try {
            // The pool is shut down only after all tasks finish. An interrupted wait is rethrown
            // as KDBizException.
            countdownlatch.await();
            executorService.shutdown();
        } catch (Exception e) {
            throw new KDBizException(e.toString());
        }

        Map<String, Object> returnMap = Maps.newHashMapWithExpectedSize(2);
        // The success count is narrowed from long to int.
        returnMap.put("successSize", successSize.intValue());
        returnMap.put("objs", originBillDynamicObjectList);
        return returnMap;
    }
}
