/*
 * Checks and tidies invoice application bills when they are saved, and stops the save by throwing
 * KDBizException at the first rule a bill breaks. onAddValidators runs first and rewrites each
 * bill in place: it fills some bill numbers, trims the buyer name, counts the items, sets the bill
 * tax rate and empties special-item collections that do not fit the bill's taxation style or
 * special type. beforeExecuteOperationTransaction then limits the batch size and runs a chain of
 * checks on each bill. Those checks cover decimal precision, header totals against item sums,
 * buyer and item rules, foreign-currency totals, discount-row tax rates and a full invoice
 * validation. The public static checks read everything they need from the bill passed in, plus
 * configuration and database lookups.
 */
package kd.imc.sim.formplugin.bill.originalbill.op;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.constant.CheckPhoneEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.table.OriginalBillConstant;
import kd.imc.bdm.common.dto.BillCheckProcessDto;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.CurrencyHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.helper.InvoiceValidHelper;
import kd.imc.bdm.common.helper.SystemParameterHelper;
import kd.imc.bdm.common.helper.cache.MsgAuthSettingCacheHelper;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.helper.BillValidaterHelper;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.service.InvoiceCheckService;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.formplugin.bill.originalbill.util.OriginalBillFormEditUtil;
import kd.imc.sim.untrans.SimFormPluginConstellationUntrans;

/**
 * @description 申请单保存插件
 */
public class InvoiceOriginalBillSavePlugin extends AbstractOriginalBillSavePlugin implements SimFormPluginConstellationUntrans {
    /**
     * Logger for the save-check timing line and for the traces written when validation fails or a
     * header total does not match.
     */
    private static final Log LOG = LogFactory.getLog(InvoiceOriginalBillSavePlugin.class);

    /**
     * Changes each bill before validators run, so the later checks and the saved data see the
     * cleaned collections and derived fields. It registers no validator itself. It throws only
     * when an E05 bill with the co-buyer flag set has incomplete co-buyer rows.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {

        // Null when the event carries no entities; the loop below is then skipped entirely.
        DynamicObject[] objs = e.getDataEntities();


        if (objs != null) {
            for (DynamicObject obj : objs) {
                //特殊来源类型自动生成单号
                if (StringUtils.isBlank(obj.getString("billno")) && OriginalBillConstant.isSpecialSourcType(obj.getString("billsourcetype"))) {
                    // A number is generated only when the bill number is blank and
                    // OriginalBillConstant marks the source type as special. The result is the
                    // INV_ prefix followed by a batch number from UUID.getBatchNumber. A blank
                    // number on any other source type is left blank.
                    obj.set("billno", "INV_" + UUID.getBatchNumber());
                }

                // Only leading and trailing whitespace is removed; a blank or null buyer name is
                // left unchanged.
                if (StringUtils.isNotBlank(obj.getString("buyername"))) {
                    obj.set("buyername", obj.getString("buyername").trim());
                }
                //处理明细总数
                obj.set("itemcount", obj.getDynamicObjectCollection("sim_original_bill_item").size());
                // 处理单据税率
                setBillTaxRate(obj);
                // 特定项：处理扣除额
                if (!TaxedTypeEnum.all_e_deduction.getValue().equals(obj.getString("taxationstyle"))) {
                    // Deduction rows are kept only for the all_e_deduction taxation style; any
                    // other style empties the collection before saving.
                    DynamicObjectCollection items = obj.getDynamicObjectCollection("deductions");
                    items.clear();
                }

                if (TaxedTypeEnum.all_e_deduction.getValue().equals(obj.getString("taxationstyle"))) {
                    // Even under the deduction style, the rows are dropped for a negative header
                    // amount or when billproperties is -1. For example, an invoiceamount of
                    // -100.00 clears them.
                    if (obj.getBigDecimal("invoiceamount").compareTo(BigDecimal.ZERO) < 0 || "-1".equals(obj.getString("billproperties"))) {
                        DynamicObjectCollection items = obj.getDynamicObjectCollection("deductions");
                        items.clear();
                    }
                }

                // 特定项：处理货物运输服务
                if (!"E04".equals(obj.getString("specialtype"))) {
                    // Freight rows survive only on E04 bills.
                    DynamicObjectCollection items = obj.getDynamicObjectCollection("freights");
                    items.clear();
                }
                // 特定项：处理旅客运输服务
                if (!"E09".equals(obj.getString("specialtype"))) {
                    // Traveler rows survive only on E09 bills. This also means
                    // dealCheckTraveleServiceMethod later sees travelers only on E09 bills.
                    DynamicObjectCollection items = obj.getDynamicObjectCollection("travelers");
                    items.clear();
                }
                // 特定项：处理不动产信息、共同购买信息
                if (!"E05".equals(obj.getString("specialtype")) && !"E06".equals(obj.getString("specialtype"))) {
                    // The field check keeps bill types whose entity has no estatesales or cobuyers
                    // field from being touched. On those types nothing is cleared.
                    if (DynamicObjectUtil.checkDynamicObjectHasField(obj, "estatesales")) {
                        clearCollection(obj.getDynamicObjectCollection("estatesales"));
                    }
                    if (DynamicObjectUtil.checkDynamicObjectHasField(obj, "cobuyers")) {
                        clearCollection(obj.getDynamicObjectCollection("cobuyers"));
                    }
                } else {
                    // Only blue bills (billproperties 1) of type E05 or E06 get co-buyer handling
                    // here. Other billproperties values leave the estate and co-buyer rows as they
                    // are.
                    if ("1".equals(obj.getString("billproperties"))) {
                        int size = 0;
                        for (DynamicObject dynamicObject : obj.getDynamicObjectCollection("sim_original_bill_item")) {
                            if (dynamicObject.getInt("rowtype") != 1) {
                                size++;
                            }
                        }
                        int estateSize = obj.getDynamicObjectCollection("estatesales").size();

                        if (estateSize == 0 && "E06".equals(obj.getString("specialtype"))) {
                            estateSize = 1;
                        }
                        if ("E05".equals(obj.getString("specialtype"))) {
                            //处理共同购货方
                            if (obj.getBoolean("cobuyerflag")) {
                                // checkCoBuyer returns a message instead of throwing, and a
                                // non-blank message becomes the save error. For example, a ticked
                                // flag with no co-buyer rows fails with the 'detail cannot be
                                // empty' text.
                                String msg = checkCoBuyer((DynamicObjectCollection) obj.get("cobuyers"));
                                if (StringUtils.isNotBlank(msg)) {
                                    throw new KDBizException(msg);
                                }
                            }

                        } else {//处理共同购货方
                            // The else branch means E06 here, whose co-buyer rows are always
                            // discarded.
                            if (DynamicObjectUtil.checkDynamicObjectHasField(obj, "cobuyers")) {
                                clearCollection(obj.getDynamicObjectCollection("cobuyers"));
                            }
                        }
                    }

                }
                // 特定项：处理车船行程信息
                if (!"E07".equals(obj.getString("specialtype"))) {
                    // Vehicle and vessel itinerary rows survive only on E07 bills.
                    DynamicObjectCollection itemObjectCollection = obj.getDynamicObjectCollection("vehichevesselships");
                    itemObjectCollection.clear();
                }
            }
        }
    }


    /**
     * Runs every per-bill save check before the save transaction. Bills are handled in array
     * order, and the first failure throws and aborts the whole batch. Incomplete bills get only
     * the total check. When forced goods matching is off, every bill stops after its total check
     * and skips the remaining checks.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Start time for the duration logged at the end.
        long starttime = System.currentTimeMillis();
        DynamicObject[] arr = e.getDataEntities();
        // Close statuses for the whole batch are queried once here. For bills that
        // BotpHelper.isFromAr accepts, checkCloseStatusClosed may replace the map, and later bills
        // then use the new map.
        HashMap<Object, String> billStatusMap = BotpHelper.queryBillsCloseStatus(arr);
        // Read once per batch. When false, every check after checkTotalAmount is skipped for all
        // bills.
        Boolean isForceGoodsMatch = BotpHelper.isForceGoodsMatch();
        // Caches EnterpriseHelper.isLqptChannel by seller tax number, so several bills from one
        // seller in a batch trigger a single lookup.
        HashMap<String, Boolean> isLqptChannelMap = new HashMap<>(1);
        if (arr != null && arr.length > 0) {
            // The limit is read from configuration as text and parsed on every save. With a limit
            // of 500, a batch of 501 bills is refused before any single bill is checked.
            String sizeLimit = ImcConfigUtil.getValue(CacheKeyEnum.SIM_ORIGINAL_BILL_SAVE_LIMIT);
            if (arr.length > Integer.parseInt(sizeLimit)) {
                // The operation is marked cancelled as well as interrupted by the exception.
                e.setCancel(true);
                throw new KDBizException(String.format(ResManager.loadKDString("批量保存申请单数量不能超过%s个", "InvoiceOriginalBillSavePlugin_82", "imc-sim-formplugin", new Object[]{sizeLimit}), sizeLimit));
            }
            for (DynamicObject originBillDynamicObject : arr) {
                // The edit-status rule applies unless checkBillStateWhileSave is configured as 1.
                // Any other value means only bills that BillStatusEnum.isEditStatus accepts may be
                // saved.
                if (!"1".equals(ImcConfigUtil.getValue("checkBillStateWhileSave", "checkBillStateWhileSave")) && !BillStatusEnum.isEditStatus(originBillDynamicObject.getString("billstatus"))) {
                    throw new KDBizException(ResManager.loadKDString("单据“%s”：只有暂存或无需审批的单据才能保存。", "InvoiceOriginalBillSavePlugin_65", "imc-sim-formplugin", new Object[]{originBillDynamicObject.getString("billno")}));
                }
                String systemSource = originBillDynamicObject.getString("systemsource");
                // The two-decimal precision check runs only for bills whose billsource
                // BotpHelper.isFromBotp accepts.
                if (BotpHelper.isFromBotp(originBillDynamicObject.getString("billsource"))) {
                    checkAmountPrision(originBillDynamicObject);
                }

                // Runs before checkTotalAmount so that E14 unit prices are already derived when
                // that method compares quantity × unit price against the amount.
                calcVehicleUnitPrice(originBillDynamicObject);

                //允许保存不完整的单据 可继续开票(1)
                if (BotpHelper.isBillNotComplete(originBillDynamicObject.getString("billcomplete"))) {
                    checkTotalAmount(originBillDynamicObject);
                    continue;
                }
                //仅提交时校验金额的单据，按配置强制校验
                if (BotpHelper.onlySubmitCheck(originBillDynamicObject)) {
                    if ("1".equals(ImcConfigUtil.getValue("originalBillSave", "forceCheckItemAmount"))) {
                        checkTotalAmount(originBillDynamicObject);
                    }
                } else {
                    //保存时校验
                    checkTotalAmount(originBillDynamicObject);
                }

                // Without forced goods matching, nothing past the total check runs for this bill.
                if (!isForceGoodsMatch) {
                    continue;
                }

                // Wrapped in a one-element array because the helper works on arrays; only the
                // current bill is processed.
                BotpHelper.dealPushArFields(new DynamicObject[]{originBillDynamicObject});
                if (BotpHelper.isFromAr(systemSource)) {
                    // Receives the whole batch and the current map, and returns the map used by
                    // the following bills.
                    billStatusMap = BotpHelper.checkCloseStatusClosed(arr, billStatusMap, originBillDynamicObject);
                }

                // Checks the lengths of textfield1 to textfield5 only.
                checkLength(originBillDynamicObject);
                //处理基本校验
                simpleCheckInvoiceInfoDO(originBillDynamicObject, false);
                //服务行和明细做判断
                dealCheckTraveleServiceMethod(originBillDynamicObject);

                //明细详情
                BillValidaterHelper.dealCheckVessalVehicheMethod(originBillDynamicObject);
                //附加信息
                BillValidaterHelper.checkExtraInfo(originBillDynamicObject);
                //校验数电票购销方信息
                String errorMsg = BillValidaterHelper.checkDigitalInvoiceBuyerSellerInfo(originBillDynamicObject);
                // A blank message means the buyer and seller information passed.
                if (StringUtils.isNotBlank(errorMsg)) {
                    throw new KDBizException(errorMsg);
                }


                // Checks foreign-currency sums only when fromcurr is foreign. Also checks the
                // extra exchange fields when the system source is the one BotpHelper.isFromArZANGU
                // accepts.
                checkFromAmount(originBillDynamicObject);
                //校验单据行的税率是否和折扣行的税率一致。
                checkSameTaxRate(originBillDynamicObject);

                // Setting checkBackAll lets the error branch below read the result data as a list
                // of messages and report them together.
                BillCheckProcessDto billCheckProcessDto = new BillCheckProcessDto(false, false);
                billCheckProcessDto.setCheckBackAll(true);
                ApiResult apiResult = BillValidaterHelper.validBillInvoice(originBillDynamicObject, true, billCheckProcessDto);

                // A success code in any letter case is only logged here. The next condition treats
                // it the same as OK.
                if ("success".equalsIgnoreCase(apiResult.getErrorCode())) {
                    LOG.info("InvoiceOriginalBillSavePlugin setCancel,code:" + apiResult.getErrorCode());
                }
                //只要返回结果不等于OK或者success 那么等同于错误
                if (!apiResult.getErrorCode().equals(ApiErrCodeEnum.OK.getCode()) && !"success".equalsIgnoreCase(apiResult.getErrorCode())) {
                    //接下来进入错误分支
                    LOG.info("InvoiceOriginalBillSavePlugin setCancel,code:" + apiResult.getErrorCode());
                    // When checkBackAll is still set, every message in the result data goes into
                    // one exception, one per line. For example, two errors give "e1\ne2\n". A null
                    // or empty list falls back to the result message.
                    if (billCheckProcessDto.isCheckBackAll()) {
                        List<String> list = (List<String>) apiResult.getData();
                        if (list == null || list.isEmpty()) {
                            throw new KDBizException(apiResult.getMessage());
                        } else {
                            StringBuilder stringBuilder = new StringBuilder();
                            for (String error : list) {
                                stringBuilder.append(error).append("\n");
                            }
                            throw new KDBizException(stringBuilder.toString());
                        }
                    } else {
                        throw new KDBizException(apiResult.getMessage());
                    }
                }

                // 根据缓存信息查询销方信息
                LOG.info("updateTaxOrgByCache");
                // Tax-organization data is refreshed from the cache only after all validation has
                // passed, so a rejected bill is never changed by this step.
                IssueInvoiceService.updateTaxOrgByCache(originBillDynamicObject);

                // 同步保存时修改是否增删改状态, 导入保存时可能会异步校验,所以此处不维护
                if (!"1".equals(ImcConfigUtil.getValue("editableNotChange", "editableNotChange")) && !BotpHelper.isFromXMY(systemSource) && BotpHelper.isBotpSystemSource(systemSource)) {
                    originBillDynamicObject.set("editable", "1");
                }
                Boolean isLqptChannel;
                // Reuses the answer for a seller tax number already seen in this batch; otherwise
                // it queries once and stores the result.
                if (isLqptChannelMap.containsKey(originBillDynamicObject.getString("salertaxno"))) {
                    isLqptChannel = isLqptChannelMap.get(originBillDynamicObject.getString("salertaxno"));
                } else {
                    isLqptChannel = EnterpriseHelper.isLqptChannel(originBillDynamicObject.getString("salertaxno"));
                    isLqptChannelMap.put(originBillDynamicObject.getString("salertaxno"), isLqptChannel);
                }
                //减按征税时校验减按征税类型
                if ("3".equals(originBillDynamicObject.getString("taxationstyle")) && !isLqptChannel){
                    if (StringUtils.isEmpty(originBillDynamicObject.getString("reductiontaxtype"))){
                        throw new KDBizException(ResManager.loadKDString("征税方式为减按征税时，减按征税类型不能为空。", "InvoiceOriginalBillSavePlugin_72", "imc-sim-formplugin", new Object[0]));

                    }
                }

                //设置开始周期，结束周期
                BillValidaterHelper.dealSetPeriodDateMethod(originBillDynamicObject);
            }
        }
        long endtime = System.currentTimeMillis();
        // Integer division of milliseconds, so 1999 ms is logged as 0s and 2500 ms as 2s.
        LOG.info("保存校验耗时："+((endtime-starttime)/1000)+"s");


    }

    /**
     * 税控发票不支持旅客运输服务校验
     *
     * @param originBillDynamicObject
     */
    private void dealCheckTraveleServiceMethod(DynamicObject originBillDynamicObject) {
        String billNo = originBillDynamicObject.getString("billno");
        String invoiceType = originBillDynamicObject.getString("invoicetype");
        String specialType = originBillDynamicObject.getString("specialtype");

        // Throws only when all three hold: the invoice type is one that checkIsTaxInvoice accepts,
        // the special type is E09 and at least one traveler row exists. An E09 bill with no
        // traveler rows passes.
        boolean flag = InvoiceType.checkIsTaxInvoice(invoiceType);
        DynamicObjectCollection dynamicObjectCollection = originBillDynamicObject.getDynamicObjectCollection("travelers");

        if (flag && "E09".equals(specialType) && dynamicObjectCollection != null && dynamicObjectCollection.size() > 0) {
            String errorMsg = ResManager.loadKDString("开具税控发票时，不能够支持旅客运输服务。", "InvoiceOriginalBillSavePlugin_66", "imc-sim-formplugin", new Object[0]);
            throw new KDBizException(errorMsg);
        }


    }

    /**
     * 特定业务类型E14的明细单价计算
     *
     * @param originBillDynamicObject
     */
    private void calcVehicleUnitPrice(DynamicObject originBillDynamicObject) {
        String specialType = originBillDynamicObject.getString("specialtype");
        // Only E14 bills are changed; every other special type returns at once.
        if (!"E14".equals(specialType)) {
            return;
        }
        DynamicObjectCollection items = originBillDynamicObject.getDynamicObjectCollection("sim_original_bill_item");
        if (items == null || items.isEmpty()) {
            return;
        }
        for(DynamicObject item : items) {
            BigDecimal num = item.getBigDecimal("num");
            // compareTo is used so that 1, 1.0 and 1.000 all count as a quantity of one. For num
            // 1.00 and amount 88.50 the unit price becomes 88.50. Rows with any other quantity, or
            // with a null amount, keep their price.
            if(num != null && num.compareTo(BigDecimal.ONE) == 0) {
                // 单价=金额
                BigDecimal amount = item.getBigDecimal("amount");
                if (amount != null) {
                    item.set("unitprice", amount);
                }
            }
        }
    }

    /**
     * Rejects a pushed bill if any item amount, tax or tax-inclusive amount, or the header total,
     * invoice amount or total tax, has more than two decimals. Items are checked first, in order,
     * with their 1-based row number. The header fields come last with row 0, so the first
     * offending value decides the message.
     */
    private void checkAmountPrision(DynamicObject bill) {
        String billNo = bill.getString("billno");

        // 校验单据行的金额/税额/含税金额
        DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
        for (int i = 0; i < items.size(); i++) {
            DynamicObject row = items.get(i);
            BigDecimal amount = row.getBigDecimal("amount");
            BigDecimal tax = row.getBigDecimal("tax");
            BigDecimal taxAmount = row.getBigDecimal("taxamount");
            checkPrision(billNo, ResManager.loadKDString("金额", "InvoiceOriginalBillSavePlugin_73", "imc-sim-formplugin", new Object[0]), amount, i + 1);
            checkPrision(billNo, ResManager.loadKDString("税额","InvoiceOriginalBillSavePlugin_74", "imc-sim-formplugin", new Object[0]), tax, i + 1);
            checkPrision(billNo, ResManager.loadKDString("含税金额","InvoiceOriginalBillSavePlugin_75", "imc-sim-formplugin", new Object[0]), taxAmount, i + 1);
        }
        // 校验单据头的合计含税金额/合计金额/合计税额
        checkPrision(billNo, ResManager.loadKDString("价税合计","InvoiceOriginalBillSavePlugin_76", "imc-sim-formplugin", new Object[0]), bill.getBigDecimal("totalamount"), 0);
        checkPrision(billNo, ResManager.loadKDString("合计金额","InvoiceOriginalBillSavePlugin_77", "imc-sim-formplugin", new Object[0]), bill.getBigDecimal("invoiceamount"), 0);
        checkPrision(billNo, ResManager.loadKDString("合计税额","InvoiceOriginalBillSavePlugin_78", "imc-sim-formplugin", new Object[0]), bill.getBigDecimal("totaltax"), 0);

    }

    /**
     * Trailing zeros are stripped first, so 12.300 counts as 12.3 and passes while 12.345 fails.
     * toPlainString keeps values such as 1000 (1E+3 after stripping) free of exponent notation. A
     * rowSeq of 0 selects the header-field message; any other value selects the per-row message.
     */
    private void checkPrision(String billNo, String keyName, BigDecimal amount, int rowSeq) {
        // 数据不能超过2位小数
        String amountStr = amount.stripTrailingZeros().toPlainString();
        if (amountStr.contains(".")) {
            String[] array = amountStr.split("\\.");
            // A value with no fractional digits after stripping, such as 5, never reaches the
            // length test.
            if (array.length > 1 && array[1].length() > 2) {
                if (rowSeq == 0) {
                    throw new KDBizException(String.format(ResManager.loadKDString("单据“%1s”的“%2$s”超过2位小数，请处理为2位小数后保存。", "InvoiceOriginalBillSavePlugin_42", "imc-sim-formplugin", new Object[0]), billNo, keyName));
                } else {
                    throw new KDBizException(String.format(ResManager.loadKDString("单据“%1s”第%2$s行明细的“%3$s”超过2位小数，请处理为2位小数后保存。", "InvoiceOriginalBillSavePlugin_43", "imc-sim-formplugin", new Object[0]), billNo, rowSeq, keyName));
                }
            }
        }
    }

    /**
     * Each discount row (rowtype 1) must have the same tax-rate string as the row directly before
     * it. A discount row in first position has no row before it and is rejected. The reported row
     * number is i, the 0-based index of the discount row, which is the 1-based number of the row
     * above it. For example, a discount row at index 2 reports row 2.
     */
    public static void checkSameTaxRate(DynamicObject bill) {
        //兼容性处理，正常行如果变成折扣行或者相反的场景
        if (!InvoiceUtils.normalRowCheck()){
            return;
        }
        DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
        for (int i = 0; i < items.size(); i++) {
            DynamicObject currentRow = items.get(i);
            if ("1".equals(currentRow.getString("rowtype"))) {
                if (i == 0)
                    throw new KDBizException(String.format(ResManager.loadKDString("单据“%s”：中第1行不能为折扣行。", "InvoiceOriginalBillPlugin_89", "imc-sim-formplugin", new Object[0]), bill.getString("billno")));

                DynamicObject lastRow = items.get(i - 1);
                String taxRate = currentRow.getString("taxrate");
                String lastTaxRate = lastRow.getString("taxrate");
                // Rates are compared as strings, so "0.13" and "0.130" count as different. Two
                // null rates count as equal.
                if (!Objects.equals(taxRate, lastTaxRate)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("单据：%1$s中第%2$s行和其折扣行税率不一致", "InvoiceOriginalBillSavePlugin_44", "imc-sim-formplugin", new Object[0]), bill.getString("billno"), i));

                }
            }
        }
    }

    /**
     * 校验 外币的金额
     *
     * @param originalBill
     */
    public static void checkFromAmount(DynamicObject originalBill) {
        String billNo = originalBill.getString("billno");
        String systemSource = originalBill.getString("systemsource");

        // The foreign-currency checks run only when CurrencyHelper.isFrom accepts fromcurr;
        // otherwise only the source-specific block below can apply.
        if (CurrencyHelper.isFrom(originalBill.get("fromcurr"))) {
            // 校验分录中原币的金额等信息是否正确
            DynamicObjectCollection items = originalBill.getDynamicObjectCollection("sim_original_bill_item");
            BigDecimal calTotalTax = BigDecimal.ZERO;
            BigDecimal calTotalAmount = BigDecimal.ZERO;
            BigDecimal calTotalInvoiceAmount = BigDecimal.ZERO;
            int rowIndex = 1;
            for (DynamicObject item : items) {
                BigDecimal fromTax = item.getBigDecimal("fromtax");
                BigDecimal fromAmount = item.getBigDecimal("fromamount");
                BigDecimal fromTaxAmount = item.getBigDecimal("fromtaxamount");
                // No tolerance: fromamount 100.00 plus fromtax 13.00 must equal fromtaxamount
                // exactly, so 113.00 passes and 112.99 fails, with the 1-based row reported.
                if (fromTax.add(fromAmount).compareTo(fromTaxAmount) != 0) {
                    throw new KDBizException(
                            String.format(ResManager.loadKDString("第%s行原币金额和原币税额之和不等于原币价税合计。", "InvoiceOriginalBillSavePlugin_9", "imc-sim-formplugin", new Object[0]), rowIndex));
                }
                calTotalTax = calTotalTax.add(fromTax);
                // calTotalAmount collects the tax-inclusive amounts and calTotalInvoiceAmount the
                // amounts before tax, matching foreigntotalamount and foreigninvoiceamount
                // respectively.
                calTotalAmount = calTotalAmount.add(fromTaxAmount);
                calTotalInvoiceAmount = calTotalInvoiceAmount.add(fromAmount);
                rowIndex++;
            }
            // 明细合计值必须等于单据头的合计值
            BigDecimal fromTax = originalBill.getBigDecimal("foreigntax");
            BigDecimal fromTotalAmount = originalBill.getBigDecimal("foreigntotalamount");
            BigDecimal FromInvoiceAmout = originalBill.getBigDecimal("foreigninvoiceamount");
            // Each header foreign total must match its item sum exactly. Tax is checked first,
            // then the amount before tax, then the tax-inclusive total; the first mismatch is
            // reported.
            if (fromTax.compareTo(calTotalTax) != 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据%s明细原币税额合计和单据头原币税额不相等。", "InvoiceOriginalBillSavePlugin_54", "imc-sim-formplugin", new Object[0]), billNo));
            }
            if (FromInvoiceAmout.compareTo(calTotalInvoiceAmount) != 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据%s明细原币金额合计和单据头合计金额不相等。", "InvoiceOriginalBillSavePlugin_55", "imc-sim-formplugin", new Object[0]), billNo));
            }
            if (fromTotalAmount.compareTo(calTotalAmount) != 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据%s明细原币含税金额合计和单据头原币价税合计不相等。", "InvoiceOriginalBillSavePlugin_56", "imc-sim-formplugin", new Object[0]), billNo));
            }
        }

        // arzangu单据特殊校验
        if (BotpHelper.isFromArZANGU(systemSource)) {
            if (!BigDecimalUtil.greaterZero(originalBill.getBigDecimal("exrate"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据“%s”的汇率必须为大于0的数字", "InvoiceOriginalBillSavePlugin_57", "imc-sim-formplugin", new Object[0]), billNo));
            }
            if (null == originalBill.get("fromcurr")) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据“%s”的原币必填", "InvoiceOriginalBillSavePlugin_58", "imc-sim-formplugin", new Object[0]), billNo));
            }
            if (null == originalBill.get("tocurr")) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据“%s”的本位币必填", "InvoiceOriginalBillSavePlugin_59", "imc-sim-formplugin", new Object[0]), billNo));
            }
            if (CurrencyHelper.isFrom(originalBill.get("tocurr"))) {
                throw new KDBizException(ResManager.loadKDString("本位币只支持人民币", "InvoiceOriginalBillSavePlugin_60", "imc-sim-formplugin", new Object[0]));
            }
            if (null == originalBill.get("exratetable")) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据“%s”的汇率表必填", "InvoiceOriginalBillSavePlugin_61", "imc-sim-formplugin", new Object[0]), billNo));
            }
            if (null == originalBill.get("exchangedate")) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据“%s”的汇率日期必填", "InvoiceOriginalBillSavePlugin_62", "imc-sim-formplugin", new Object[0]), billNo));
            }
            if (StringUtils.isBlank(originalBill.get("quotation"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据“%s”的换算方式必填", "InvoiceOriginalBillSavePlugin_63", "imc-sim-formplugin", new Object[0]), billNo));
            }
        }

    }

    /**
     * 校验合计金额、合计税额、合计价税是否相加正确
     */
    public static void checkTotalAmount(DynamicObject originBillDynamicObject) {
        // A cached value under the bill number followed by "needCheckTotalAmount" triggers the
        // system-source data check from OriginalBillFormEditUtil first.
        if (!StringUtils.isEmpty(CacheHelper.get(originBillDynamicObject.getString("billno") + "needCheckTotalAmount"))) {
            OriginalBillFormEditUtil.systemSourceSaveDataCheck(originBillDynamicObject);
        }
        // All spaces are removed from the buyer phone, so "0571 123" is saved as "0571123".
        originBillDynamicObject.set("buyerphone", originBillDynamicObject.getString("buyerphone").replace(" ", ""));
        // Header values are rounded half-up to 2 decimals before the comparisons; for example,
        // 100.005 becomes 100.01.
        BigDecimal invoiceamount = originBillDynamicObject.getBigDecimal("invoiceamount").setScale(2, RoundingMode.HALF_UP);
        BigDecimal totalamount = originBillDynamicObject.getBigDecimal("totalamount").setScale(2, RoundingMode.HALF_UP);
        // Only a zero total is refused; negative totals pass this point.
        if (BigDecimal.ZERO.compareTo(totalamount) == 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据“%s”：“总价税合计”不能为0。", "InvoiceOriginalBillSavePlugin_13", "imc-sim-formplugin", new Object[0]), originBillDynamicObject.getString("billno")));
        }
        BigDecimal totaltax = originBillDynamicObject.getBigDecimal("totaltax").setScale(2, RoundingMode.HALF_UP);
        BigDecimal newinvoiceamount = BigDecimal.ZERO;
        BigDecimal newtotalamount = BigDecimal.ZERO;
        BigDecimal newtotaltax = BigDecimal.ZERO;
        DynamicObjectCollection items = originBillDynamicObject.getDynamicObjectCollection("sim_original_bill_item");


        // 查询合并规则中的偏差值处理规则（仅在需要时查询）
        boolean taxAdjust = originBillDynamicObject.getBoolean("taxadjust"); // 是否调整税额
        boolean allowPriceChange = false;

        // The merge rule is read only when taxadjust is set, because only the tax-adjust checks
        // below use allowPriceChange.
        if (taxAdjust) {

            Object mergeRuleObj = originBillDynamicObject.get("mergerule"); // 合并规则
            if (mergeRuleObj != null) {
                DynamicObject mergeRule = null;
                if (mergeRuleObj instanceof DynamicObject) {
                    mergeRule = (DynamicObject) mergeRuleObj;
                } else {
                    // mergerule may hold either the loaded object or just its key. A key is loaded
                    // as a bdm_merge_rule_strategy entity.
                    mergeRule = BusinessDataServiceHelper.loadSingle(mergeRuleObj, EntityMetadataCache.getDataEntityType("bdm_merge_rule_strategy"));
                }

                if (mergeRule != null) {
                    String deviationRewriteRule = mergeRule.getString("deviationrewriterule"); // 偏差改写规则
                    allowPriceChange = "1".equals(deviationRewriteRule); // 1=允许调整单价
                }
            }
        }

        for (DynamicObject item : items) {
            // Gift rows are neither checked nor summed, so the header totals must equal the sums
            // of the non-gift rows.
            if (item.getBoolean("gift")) {  // 赠品不参与计算
                continue;
            }
            BigDecimal amount = item.getBigDecimal("amount");
            BigDecimal tax = item.getBigDecimal("tax");
            BigDecimal taxAmount = item.getBigDecimal("taxamount");

            // 金额 + 税额 = 含税金额，误差不超过0.06元
            BigDecimal amountPlusTax = amount.add(tax);
            // Per row, amount plus tax may differ from taxamount by at most the 0.06 tolerance.
            // For amount 100.00 and tax 13.00, a taxamount of 113.05 passes and 113.07 fails.
            if (amountPlusTax.subtract(taxAmount).abs().compareTo(InvoiceConstant.DIFF_06) > 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据%1$s：明细金额与税额之和与价税合计误差超过±0.06，请修改。", "InvoiceOriginalBillSavePlugin_347", "imc-sim-formplugin", new Object[0]), originBillDynamicObject.getString("billno")));
            }

            // 税额尾差校验 + 数量*单价校验（仅在操作是调整税额时执行）
            if (taxAdjust) {
                // 计算：不含税金额 = 含税金额 - 税额
                BigDecimal calculatedAmount = taxAmount.subtract(tax);
                // The rate string is used as a plain multiplier. A rate of 0.13 on a derived
                // amount of 100.00 expects tax 13.00, so a stored tax of 13.05 passes and 13.07
                // fails.
                BigDecimal taxRate = new BigDecimal(item.getString("taxrate"));
                BigDecimal expectedTax = calculatedAmount.multiply(taxRate).setScale(2, RoundingMode.HALF_UP);
                // 原有税额 与 重新计算的税额误差为 ±0.06
                BigDecimal taxDiff = tax.subtract(expectedTax).abs();
                if (taxDiff.compareTo(InvoiceConstant.DIFF_06) > 0) {
                    throw new KDBizException(String.format(ResManager.loadKDString("单据%1$s：明细行税额尾差超过±0.06，不允许调整", "InvoiceOriginalBillSavePlugin_91", "imc-sim-formplugin", new Object[0]), originBillDynamicObject.getString("billno")));
                }

                // 仅当偏差值处理规则不允许调整单价时，才校验数量*单价与不含税金额的误差
                if (!allowPriceChange) {
                    // 数量 * 单价 与 含税金额 - 税额误差 ±0.01元
                    BigDecimal num = item.getBigDecimal("num");
                    BigDecimal unitPrice = item.getBigDecimal("unitprice");
                    // Rows with a missing quantity or price, or a zero quantity, skip the quantity
                    // × price check.
                    if (num != null && unitPrice != null && num.compareTo(BigDecimal.ZERO) != 0) {
                        // For num 3 and unitprice 33.333 the product 99.999 rounds to 100.00. That
                        // matches a derived amount of 100.00 within the 0.01 tolerance.
                        BigDecimal amountByNumPrice = num.multiply(unitPrice).setScale(2, RoundingMode.HALF_UP);
                        BigDecimal amountDiff = calculatedAmount.subtract(amountByNumPrice).abs();
                        if (amountDiff.compareTo(InvoiceConstant.DIFF_01) > 0) {
                            throw new KDBizException(String.format(ResManager.loadKDString("单据%1$s：税额调整后，数量*单价与不含税金额的差值超过±0.01，不允许调整", "InvoiceOriginalBillSavePlugin_92", "imc-sim-formplugin", new Object[0]), originBillDynamicObject.getString("billno")));
                        }
                    }
                }
            }

            // The raw item values are summed here, and the sums are rounded only once when
            // compared with the header.
            newinvoiceamount = newinvoiceamount.add(amount);
            newtotalamount = newtotalamount.add(taxAmount);
            newtotaltax = newtotaltax.add(tax);
        }
        // The header comparison has no tolerance. After rounding, any difference of one cent in
        // amount, total or tax rejects the bill.
        if (invoiceamount.compareTo(newinvoiceamount.setScale(2, RoundingMode.HALF_UP)) != 0
                || totalamount.compareTo(newtotalamount.setScale(2, RoundingMode.HALF_UP)) != 0
                || totaltax.compareTo(newtotaltax.setScale(2, RoundingMode.HALF_UP)) != 0) {
            LOG.error("当前明细总价税合计、总税额、总金额不等于单据头价税合计、税额、金额，请修改！单据价税合计" + totalamount + "元，税额" + totaltax + "元，不含税金额" + invoiceamount + "元");
            throw new KDBizException(String.format(ResManager.loadKDString("当前明细总价税合计、总税额、总金额不等于单据头价税合计、税额、金额，请修改。单据价税合计%1$s元，税额%2$s元，不含税金额%3$s元。", "InvoiceOriginalBillSavePlugin_45", "imc-sim-formplugin", new Object[0]),totalamount,totaltax,invoiceamount));
        }

    }

    /**
     * 校验字段长度
     *
     * @param originBillDynamicObject
     */
    public static void checkLength(DynamicObject originBillDynamicObject) {
        // Only these five text fields are length-checked.
        checkLength(originBillDynamicObject, "textfield1");
        checkLength(originBillDynamicObject, "textfield2");
        checkLength(originBillDynamicObject, "textfield3");
        checkLength(originBillDynamicObject, "textfield4");
        checkLength(originBillDynamicObject, "textfield5");
    }

    /**
     * 根据字段校验
     *
     * @param bill
     * @param key
     */
    private static void checkLength(DynamicObject bill, String key) {
        DataEntityPropertyCollection properties = bill.getDynamicObjectType().getProperties();
        IDataEntityProperty property = (IDataEntityProperty) properties.get(key);
        // Fields that are missing or not text properties fail the instanceof test and are skipped.
        // Text values are measured with GBKUtils.getGBKLength against the field's declared maximum
        // length.
        if (property instanceof TextProp) {
            int maxLenth = ((TextProp) property).getMaxLenth();
            if (GBKUtils.getGBKLength(bill.getString(key)) > maxLenth) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("%s超长。", "OriginalBillFormEditUtil_9", "imc-sim-service", new Object[0]), property.getDisplayName().getLocaleValue()));
            }
        }
    }

    /**
     * 简单的校验+集成信息校验
     *
     * @param dynamicObject
     * @param needCheckRed
     */
    public static void simpleCheckInvoiceInfoDO(DynamicObject dynamicObject, boolean needCheckRed) {
        // Checks buyer fields by invoice type, checks red-confirmation data for negative digital
        // bills and requires a contact for electronic invoices. It then applies the rules for
        // special types 02 and E12 and finishes with the per-item checks. Red checks through
        // billSavePluginCheckRed run only when needCheckRed is true; this plugin's own save passes
        // false.
        String invoiceType = dynamicObject.getString("invoicetype");
        String specialType = dynamicObject.getString("specialtype");
        String buyerProperty = dynamicObject.getString("buyerproperty");
        String billNo = dynamicObject.getString("billno");
        // For special invoice types, a buyerproperty of "1" is refused and the buyer name and tax
        // number are required. Address and bank are also required unless the invoice is
        // all-electronic or marked as electronic paper. All other types require only the buyer
        // name.
        if (InvoiceUtils.isSpecialInvoice(invoiceType) || InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(invoiceType)) {
            if ("1".equals(buyerProperty)) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据“%s”：“专用发票”请选择“企业类型”。", "InvoiceOriginalBillSavePlugin_18", "imc-sim-formplugin", new Object[0]), billNo));
            }
            checkBuyerNull(dynamicObject.getString("buyername"),
                    String.format(ResManager.loadKDString("单据“%s”：“购方名称”不能为空。", "InvoiceOriginalBillSavePlugin_19", "imc-sim-formplugin", new Object[0]), billNo), specialType);
            checkBuyerNull(dynamicObject.getString("buyertaxno"),
                    String.format(ResManager.loadKDString("单据“%s”：购方“纳税人识别号”不能为空。", "InvoiceOriginalBillSavePlugin_20", "imc-sim-formplugin", new Object[0]), billNo), specialType);

            if (!InvoiceUtils.isAllEInvoice(invoiceType) && !AllEleAuthHelper.isElePaper(dynamicObject.get("iselepaper"))) {
                checkBuyerNull(dynamicObject.getString("buyeraddr"),
                        String.format(ResManager.loadKDString("单据“%s”：购方“地址”、“电话”不能为空。", "InvoiceOriginalBillSavePlugin_21", "imc-sim-formplugin", new Object[0]), billNo), specialType);
                checkBuyerNull(dynamicObject.getString("buyerbank"),
                        String.format(ResManager.loadKDString("单据“%s”：购方“开户行”及“账号”不能为空。", "InvoiceOriginalBillSavePlugin_22", "imc-sim-formplugin", new Object[0]), billNo), specialType);
            }
        } else {
            checkBuyerNull(dynamicObject.getString("buyername"),
                    String.format(ResManager.loadKDString("单据“%s”：“购方名称”不能为空。", "InvoiceOriginalBillSavePlugin_19", "imc-sim-formplugin", new Object[0]), billNo), specialType);
        }
        // 数电红票校验
        if (InvoiceUtils.isAllEInvoice(invoiceType) && "-1".equals(dynamicObject.getString("billproperties"))) {
            checkRedConfirm(dynamicObject);
        }

        // 开具电票，价税合计大于0，需检查手机号/邮箱
        if (InvoiceUtils.isEtcInvoice(invoiceType)) {
            // A contact is demanded only for electronic invoice types with a positive total, and
            // only when the org's setting equals the DEFAULT code. A bill passes if either the
            // phone or the email is filled.
            if (dynamicObject.getBigDecimal("totalamount").compareTo(BigDecimal.ZERO) > 0) {
                long orgId = DynamicObjectUtil.getDynamicObjectLongValue(dynamicObject.get("orgid"));
                // An orgid that resolves to 0 falls back to the org of the current request.
                orgId = orgId == 0 ? RequestContext.get().getOrgId() : orgId;
                String checkPhone = MsgAuthSettingCacheHelper.getCacheCheckPhoneByOrgId(orgId);
                // checkPhone为默认值且手机号、邮箱均为空时，报错
                if (CheckPhoneEnum.DEFAULT.getCode().equals(checkPhone) && StringUtils.isBlank(dynamicObject.getString("buyerphone")) && StringUtils.isBlank(dynamicObject.getString("buyeremail"))) {
                    throw new KDBizException(String.format(ResManager.loadKDString("单据编号：%1$s,开具电票且开通短信推送时，收票邮箱或电话必填。", "InvoiceOriginalBillSavePlugin_743", "imc-sim-formplugin", new Object[0]), billNo));
                }
            }
        }


        // Type 02 bills must use a normal invoice type, digital or not. For blue bills, digital
        // ones need a card type.
        if ("02".equals(dynamicObject.get("specialtype"))) {
            if (!InvoiceUtils.isNormalInvoice(invoiceType) && !InvoiceType.ALL_E_NORMAL.getTypeCode().equals(invoiceType)) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据“%s”：农产品收购发票的发票类型应为“普票”。", "InvoiceOriginalBillSavePlugin_24", "imc-sim-formplugin", new Object[0]), billNo));
            }

            if ("1".equals(dynamicObject.getString("billproperties"))) {
                if (InvoiceUtils.isAllEInvoice(invoiceType) && StringUtils.isEmpty(dynamicObject.getString("cardtype"))) {
                    throw new KDBizException(String.format(ResManager.loadKDString("单据“%s”： 数电票农产品收购发票，证件类型必填", "InvoiceOriginalBillSavePlugin_64", "imc-sim-formplugin", new Object[0]), billNo));
                }
                String confirmState = dynamicObject.getString("confirmstate");
                String cardType = dynamicObject.getString("cardtype");
                String buyerTaxNo = dynamicObject.getString("buyertaxno");
                boolean isAllEle = "1".equals(dynamicObject.getString("iselepaper")) || InvoiceUtils.isAllEInvoice(invoiceType);
                // 数电票农产品收购发票，证件类型和国籍（地区）不匹配则报错
                if ("0".equals(confirmState) && isAllEle) {
                    DynamicObject nation = dynamicObject.getDynamicObject("nation");
                    if (null == nation) {
                        throw new KDBizException(String.format(ResManager.loadKDString("单据“%s”:数电票农产品收购发票，国籍（地区）必填。", "InvoiceOriginalBillSavePlugin_81", "imc-sim-formplugin", new Object[0]), billNo));
                    }
                    // 校验证件号码+证件类型信息
                    InvoiceValidHelper.validateCardNoInfo(cardType, buyerTaxNo);
                    DynamicObject queryNation = InvoiceUtils.getNation(cardType, buyerTaxNo);
                    if (null != queryNation && !Objects.equals(nation.getPkValue(), queryNation.getPkValue())) {
                        throw new KDBizException(String.format(ResManager.loadKDString("单据“%s”:证件类型和国籍（地区）不匹配。", "InvoiceOriginalBillSavePlugin_80", "imc-sim-formplugin", new Object[0]), billNo));
                    }
                }
            }

        }

        // E12 bills must use the all-electronic normal type. Every item must enjoy the policy,
        // with content "免税" and a zero tax rate.
        if ("E12".equals(dynamicObject.get("specialtype"))) {
            if (!InvoiceType.ALL_E_NORMAL.getTypeCode().equals(invoiceType)) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据“%s”的发票类型不支持自产农产品销售发票。", "InvoiceOriginalBillPlugin_90", "imc-sim-formplugin", new Object[0]), billNo));
            }
            DynamicObjectCollection items = dynamicObject.getDynamicObjectCollection("sim_original_bill_item");
            int i = 1;
            for (DynamicObject item : items) {
                String privilegeContent = item.getString("policycontants");
                String privilegeFlag = item.getString("policylogo");
                String taxRate = item.getString("taxrate");
                BigDecimal taxRateDecimalValue = BigDecimal.TEN;
                try {
                    // An unparsable or null rate leaves the default of ten, which is not zero, so
                    // such a row always fails the check below.
                    taxRateDecimalValue = new BigDecimal(taxRate);
                } catch (Exception ignored) {
                }
                if (!"1".equals(privilegeFlag) || !"免税".equals(privilegeContent)
                        || taxRateDecimalValue.compareTo(BigDecimal.ZERO) != 0) {
                    throw new KDBizException(String.format(ResManager.loadKDString("单据“%1$s”：第%2$s行明细明细税率必须为“0”,是否享受优惠为“享受”，优惠政策内容为“免税”（自产农产品销售发票明细税率要求必须为免税）。", "InvoiceOriginalBillPlugin_91", "imc-sim-formplugin", new Object[0]), dynamicObject.getString("billno"), i));
                }
                i++;
            }
        }

        // The item checks run last for every bill type, after all header checks have passed.
        simpleCheckBillItem(dynamicObject.getDynamicObjectCollection("sim_original_bill_item"), dynamicObject.getString("specialtype"),
                dynamicObject.getString("invoicetype"), billNo);
        if (needCheckRed) {
            billSavePluginCheckRed(dynamicObject);
        }

    }

    /**
     * Checks the referenced red confirmation bill against this bill's org filter and fails at the
     * first mismatch. It checks existence, issue and upload status, total amount, total tax (exact
     * or within the org tolerance), buyer tax number, blue invoice number and type, and issue
     * date.
     */
    private static void checkRedConfirm(DynamicObject dynamicObject) {
        String billNo = dynamicObject.getString("billno");
        String redConfirmBill = dynamicObject.getString("infocode");
        if (StringUtils.isBlank(redConfirmBill)) {
            return;
        }
        QFilter filter = new QFilter("number", "=", redConfirmBill);
        Object org = dynamicObject.get("orgid");
        long orgPk;
        // orgid may hold either the loaded org object or its raw key; a raw key is read as a Long.
        if (org instanceof DynamicObject) {
            orgPk = ((DynamicObject) org).getLong("id");
        } else {
            orgPk = (Long) org;
        }
        QFilter baseFilter = ImcBaseDataHelper.getRedConfirmFilter(orgPk);
        DynamicObject[] array = BusinessDataServiceHelper.load("sim_red_confirm_bill", PropertieUtil.getAllPropertiesSplitByComma("sim_red_confirm_bill", true), new QFilter[]{filter, baseFilter});
        // When several confirmation bills match, only the first one loaded is used.
        if (array.length == 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据“%s”：红字确认单编号在系统中不存在", "InvoiceOriginalBillSavePlugin_25", "imc-sim-formplugin", new Object[0]), billNo));
        }

        String issueStatus = array[0].getString("issuestatus");
        // Only issue status "2" or "3" is accepted.
        if (!("2".equals(issueStatus) || "3".equals(issueStatus))) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("单据“%s”只能选择“未开票”的红字确认单“%2$s”。", "InvoiceOriginalBillSavePlugin_47", "imc-sim-formplugin", new Object[0]), billNo, redConfirmBill));

        }
        // 只能引用已上传
        String uploadStatus = array[0].getString("uploadstatus");
        if (!"1".equals(uploadStatus)) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据“%s”只能选择“已上传”的红字确认单“%2$s”。", "InvoiceOriginalBillSavePlugin_48", "imc-sim-formplugin", new Object[0]), billNo, redConfirmBill));
        }

        BigDecimal confirmTotalAmount = array[0].getBigDecimal("totalamount");
        BigDecimal billTotalAmount = dynamicObject.getBigDecimal("totalamount");
        // The total amounts must match exactly; BigDecimal compareTo ignores scale, so -113.0
        // equals -113.00.
        if (confirmTotalAmount.compareTo(billTotalAmount) != 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据“%s”：价税合计和红字确认单价税合计不一致。", "InvoiceOriginalBillSavePlugin_28", "imc-sim-formplugin", new Object[0]), billNo));
        }
        BigDecimal confirmTotalTax = array[0].getBigDecimal("totaltax");
        BigDecimal billTotalTax = dynamicObject.getBigDecimal("totaltax");

        // 读取组织参数negativebilldiff：为0时税额须一致，否则差异不得超过该容差
        BigDecimal negativeBillDiff = SystemParameterHelper.getSimParameterBigDecimal(DynamicObjectUtil.getDynamicObjectLongValue(dynamicObject.get("orgid")), "negativebilldiff");
        // A tolerance of zero demands equal total tax. Otherwise the absolute values are compared
        // within the absolute tolerance. For example, confirmation tax -13.00 and bill tax -12.95
        // differ by 0.05, which passes a tolerance of 0.10 and fails one of 0.03.
        if (MathUtils.isZero(negativeBillDiff)) {
            if (confirmTotalTax.compareTo(billTotalTax) != 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据“%s”：合计税额和红字确认单合计税额不一致。", "InvoiceOriginalBillSavePlugin_29", "imc-sim-formplugin", new Object[0]), billNo));
            }
        } else {
            BigDecimal configDiff = negativeBillDiff.abs();
            // 按绝对值比较税额差异
            BigDecimal redConfirmDiff = confirmTotalTax.abs().subtract(billTotalTax.abs()).abs();
            if (configDiff.subtract(redConfirmDiff).compareTo(BigDecimal.ZERO) < 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据：%1$s，合计税额与红字确认单存在税额差异为：%2$s，允许容差范围±%3$s", "InvoiceOriginalBillSavePlugin_79", "imc-sim-formplugin", new Object[0]), billNo, redConfirmDiff, configDiff));
            }
        }

        Object billBuyerTaxNo = dynamicObject.get("buyertaxno");
        Object buyerTaxNo = array[0].get("buyertaxno");
        // For a confirmation bill of special type 02, its seller tax number is what must equal
        // this bill's buyer tax number.
        if ("02".equals(array[0].getString("specialtype"))) {
            buyerTaxNo = array[0].get("salertaxno");
        }
        // Values go through String.valueOf, so two missing tax numbers count as equal while one
        // missing value does not.
        if (!String.valueOf(billBuyerTaxNo).equals(String.valueOf(buyerTaxNo))) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据“%s”：购方税号和红字确认单购方税号不一致。", "InvoiceOriginalBillSavePlugin_30", "imc-sim-formplugin", new Object[0]), billNo));
        }

        String confirmInovicNo = array[0].getString("originalinvoiceno");
        String confirmInovicType = array[0].getString("originalinvoicetype");
        Date confirmIssueTime = array[0].getDate("originalissuetime");

        String billBlueInvoiceNo = dynamicObject.getString("blueinvoiceno");
        String billBlueInvoiceType = dynamicObject.getString("blueinvoicetype");
        Date billBlueIssueTime = dynamicObject.getDate("originalissuetime");

        compare(confirmInovicNo, billBlueInvoiceNo, ResManager.loadKDString("待冲蓝票号码", "InvoiceOriginalBillPlugin_92", "imc-sim-formplugin", new Object[0]), billNo);
        compare(confirmInovicType, billBlueInvoiceType, ResManager.loadKDString("待冲发票种类", "InvoiceOriginalBillPlugin_93", "imc-sim-formplugin", new Object[0]), billNo);
        // Date类型格式化为 "yyyyMMdd" 格式的字符串再进行比较
        String confirmDateStr = DateUtils.format(confirmIssueTime, "yyyyMMdd");
        String billBlueIssueTimeStr = DateUtils.format(billBlueIssueTime, "yyyyMMdd");
        compare(confirmDateStr
                , billBlueIssueTimeStr
                , ResManager.loadKDString("待冲蓝票开票日期", "InvoiceOriginalBillPlugin_94", "imc-sim-formplugin", new Object[0])
                , billNo
        );

    }

    private static void compare(String value1, String value2, String fildName, String billNo) {
        // String.valueOf turns null into "null", so two nulls match and a single null fails.
        if (!String.valueOf(value1).equals(String.valueOf(value2))) {
            throw new KDBizException(String.format(ResManager.loadKDString("开票申请单%1$s的%2$s和红字确认单%3$s不一致。", "InvoiceOriginalBillSavePlugin_49", "imc-sim-formplugin", new Object[0]), billNo, fildName, fildName));
        }
    }

    private static void checkNull(Object fieldValue, String msg) {
        // A null or blank value raises the given message unchanged.
        if (StringUtils.isBlank(fieldValue)) {
            throw new KDBizException(msg);
        }
    }

    private static void checkBuyerNull(Object fieldValue, String msg, String specialType) {
        // For purchase invoices the message's buyer label is replaced by the seller label, since
        // the checked field belongs to the other party there.
        if (TaxUtils.isPurchaseInvoice(specialType)) {
            msg = msg.replace(ResManager.loadKDString("购方", "InvoiceOriginalBillPlugin_95", "imc-sim-formplugin", new Object[0])
                    , ResManager.loadKDString("销方", "InvoiceOriginalBillPlugin_96", "imc-sim-formplugin", new Object[0]));
        }
        checkNull(fieldValue, msg);
    }

    /**
     * 明细校验
     * 商品税收编码必填
     * 农产品收购发票：税率须为0，且须享受优惠政策免税
     * 车辆类明细项校验
     *
     * @param items       明细
     * @param specialType 特定业务类型
     * @param invoiceType 发票类型
     * @param billNo      单据编号
     */
    public static void simpleCheckBillItem(DynamicObjectCollection items, String specialType,
                                           String invoiceType, String billNo) {
        // An empty item list passes with no checks.
        if (items.size() == 0) {
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            DynamicObject item = items.get(i);
            if (StringUtils.isBlank(item.getString("goodscode"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据%1$s第%2$s行商品税收编码不能为空。", "InvoiceOriginalBillSavePlugin_50", "imc-sim-formplugin", new Object[0]), billNo, i + 1));
            }


            if (TaxUtils.isPurchaseInvoice(specialType)) {
                // The rate must be exactly the string "0", so "0.00" is refused. A null rate would
                // not reach the comparison cleanly.
                if (!item.getString("taxrate").equals("0")) {
                    throw new KDBizException(String.format(ResManager.loadKDString("单据%1$s第%2$s行农产品收购发票的税率须为0。", "InvoiceOriginalBillSavePlugin_51", "imc-sim-formplugin", new Object[0]), billNo, i + 1));
                }
                // The policy content must equal the localized "免税" text and policylogo must be
                // "1"; failing either one rejects the row.
                if (!ResManager.loadKDString("免税", "InvoiceOriginalBillSavePlugin_39", "imc-sim-formplugin", new Object[0]).equals(item.getString("policycontants")) || !"1".equals(item.getString("policylogo"))) {
                    throw new KDBizException(String.format(ResManager.loadKDString("单据%1$s收购票第%2$s行商品必须为享受优惠政策和免税。", "InvoiceOriginalBillSavePlugin_52", "imc-sim-formplugin", new Object[0]), billNo, i + 1));
                }
            }

            String num = item.getString("num");
            String price = item.getString("unitprice");
            String unit = item.getString("unit");
            String rowType = item.getString("rowtype");
            // Any exception from the vehicle item check is rethrown as a KDBizException, with the
            // bill number put before the original message. The row index is passed as 0-based.
            try {
                InvoiceCheckService.checkVehicleItem(specialType, invoiceType, rowType, i, num, price, unit);
            } catch (Exception e) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据：%1$s，%2$s", "InvoiceOriginalBillSavePlugin_53", "imc-sim-formplugin", new Object[0]), billNo, e.getMessage()));
            }
        }
    }


    /**
     * 校验共同购买方明细
     *
     * @param dynamicObjects
     * @return 错误信息，校验通过时为空串
     */
    public static String checkCoBuyer(DynamicObjectCollection dynamicObjects) {
        // Returns the first problem found as text, or an empty string when every row passes;
        // callers treat a blank result as success.
        if (dynamicObjects.size() == 0) {
            return ResManager.loadKDString("共同购买方勾选后明细不能为空。", "InvoiceOriginalBillSavePlugin_68", "imc-sim-formplugin", new Object[0]);
        }
        for (DynamicObject dynamicObject : dynamicObjects) {
            // A co-buyer name must consist only of CJK unified ideographs and ASCII letters, with
            // at least one character. A name such as "AB C" (with a space) or one containing
            // digits is refused before the card fields are checked.
            if (!StringUtils.isBlank(dynamicObject.getString("cobuyer")) && dynamicObject.getString("cobuyer").matches("[\\u4e00-\\u9fa5a-zA-Z]+")) {
                if (StringUtils.isBlank(dynamicObject.getString("cobuyercardtype"))) {
                    return ResManager.loadKDString("“证件类型”不能为空。", "InvoiceOriginalBillSavePlugin_70", "imc-sim-formplugin", new Object[0]);
                }
                if (StringUtils.isBlank(dynamicObject.getString("cobuyercardno"))) {
                    return ResManager.loadKDString("“证件号码”不能为空。", "InvoiceOriginalBillSavePlugin_71", "imc-sim-formplugin", new Object[0]);
                }
            } else {
                return ResManager.loadKDString("共同购买方必填，且只能填写汉字、英文大小写。", "InvoiceOriginalBillSavePlugin_69", "imc-sim-formplugin", new Object[0]);
            }
        }
        return "";
    }


    /**
     * Empties the given collection in place; the caller must pass a non-null collection.
     */
    public static void clearCollection(DynamicObjectCollection dynamicObjects) {
        dynamicObjects.clear();
    }


}
