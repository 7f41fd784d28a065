/*
 * Validates original bills picked in a list and opens one of three dialogs for them: the
 * bill-processing workbench, the issue preview, or the batch manual-processing dialog. Each
 * opening method runs its permission and same-organisation check, then per-bill checks that throw
 * KDBizException. It catches exceptions from those data checks and shows the message as a tip, so
 * no dialog opens on failure. Red-ink bills also pass a red-information check that may show a
 * confirm box and stop the flow. Options travel in a parameter map: "tempSavePreview" picks the
 * permission item and skips the approval-status check, and "pks" carries the bill keys to the
 * opened form.
 */
package kd.imc.sim.formplugin.bill.originalbill;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.table.RedInfoConstant;
import kd.imc.bdm.common.dto.BillCheckProcessDto;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.BrowserHelper;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.RedConfirmHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.helper.BillValidaterHelper;
import kd.imc.sim.common.helper.CheckCurrentOrgHelper;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginPreviewIssueControl;
import kd.imc.sim.formplugin.bill.originalbill.util.Dto.CheckResult;
import kd.imc.sim.formplugin.bill.originalbill.util.OriginalBillFormEditUtil;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.BillCommonCustomEvent;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillMergeMethod;
import kd.sdk.annotation.SdkDeprecated;

public abstract class AbstractInvoiceOriginalBillWorkbenchPlugin extends AbstractListPlugin {



    /**
     * Maps a bill approval-status code to the operation keys allowed in that status. Temp-saved
     * and in-audit bills map only to an empty string, so no real operation key matches them.
     */
    private static ImmutableMultimap<String, String> BILL_STATUS_OPERATION;

    static {
        // Built once at class load. Audited and no-approval-required bills allow the same five
        // operations, including processing and processing preview.
        BILL_STATUS_OPERATION = new ImmutableMultimap.Builder<String, String>()
                .putAll(BillStatusEnum.TEMP_SAVE.getCode(), "")
                .putAll(BillStatusEnum.IN_AUDIT.getCode(), "")
                .putAll(BillStatusEnum.AUDIT_SUCCESS.getCode(), "issuepush", "bill_process", "bill_process_preview", "addrelateinvoice", "cancelrelateinvoice")
                .putAll(BillStatusEnum.NO_APPROVAL_REQUIRED.getCode(), "issuepush", "bill_process", "bill_process_preview", "addrelateinvoice", "cancelrelateinvoice")
                .build();
    }

    /**
     * 单据操作判断
     */
    @SdkDeprecated
    public static boolean operationOriginalBill(String billStatus, String itemKey) {
        // Returns true when the operation is blocked. A blank status never blocks. A status code
        // with no entry gets an empty collection from the multimap and so blocks every key. For
        // example, the temp-save code with "bill_process" gives true.
        return StringUtils.isNotBlank(billStatus) && !BILL_STATUS_OPERATION.get(billStatus).contains(itemKey);
    }

    /**
     * 根据单据状态code获取单据状态名称
     *
     * @param code 单据状态code
     * @return 单据状态名称
     */
    @SdkDeprecated
    public static String getOriginalBillStatuNameByCode(String code) {
        // Gives an empty string when no enum constant has the code, so error messages show a blank
        // status name rather than failing.
        BillStatusEnum[] billStatus = BillStatusEnum.values();
        return Stream.of(billStatus)
                .filter(o -> o.getCode().equals(code))
                .map(BillStatusEnum::getName)
                .findFirst()
                .orElse("");
    }

    protected void billProcess(DynamicObject[] bills) {
        // Plain processing, not a temp-save preview.
        billProcess(bills, false);
    }


    protected void billProcess(DynamicObject[] bills, boolean isTempSave) {
        // The "step" value "process" is what openWorkBench compares against "preview" to decide
        // whether to show merge tips. Here it never shows them.
        Map<String, Object> map = new HashMap(bills.length);
        map.put("step", "process");
        map.put("tempSavePreview", isTempSave);
        this.openWorkBench(this, bills, map);
    }


    /**
     * Kept for older callers and treats the bills as not being a temp-save preview.
     */
    @Deprecated
    public void checkBillPreviewSpecialCodeRemark(DynamicObject[] previewBills) {
        checkBillPreviewSpecialCodeRemark(previewBills, false);
    }

    /**
     * Runs the preview pre-checks in order and stops at the first one that fails. These are an
     * empty selection, mixing red-reversal bills (source type "B") with other types, a duplicate
     * red-confirm number, a missing or unknown red-information table, and invalid normal red
     * reasons. Only after all of them does it call billProcessPreView. An empty or mixed selection
     * shows a short tip and returns without throwing.
     */
    public void checkBillPreviewSpecialCodeRemark(DynamicObject[] previewBills, boolean isTempSavePreview) {
        if (previewBills.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "AbstractInvoiceOriginalBillWorkbenchPlugin_0", "imc-sim-formplugin"), Integer.valueOf(2000));
            return;
        }
        // 如果选择的单据中包含红冲单据，则其他类型单据不可预览开票
        if (Arrays.stream(previewBills).anyMatch(bill -> "B".equals(bill.getString("billsourcetype")))
                && Arrays.stream(previewBills).anyMatch(bill -> !"B".equals(bill.getString("billsourcetype")))) {
            getView().showTipNotification(ResManager.loadKDString("“红冲单据”不能与其他类型单据一起“预览开票”。", "AbstractInvoiceOriginalBillWorkbenchPlugin_2", "imc-sim-formplugin"), Integer.valueOf(2000));
            return;
        }
        // Collects primary keys of red-information bills so they can be reloaded in full before
        // the red-information check.
        ArrayList<Object> redList = Lists.newArrayListWithCapacity(previewBills.length);
        // Red-confirm number mapped to the first bill number that used it. It is used to report
        // both bills when a second bill binds the same number.
        HashMap<String, String> redConfirmBillNoMap = new HashMap<>();
        for (DynamicObject bill : previewBills) {
            // 红字信息表
            if (BillHelper.isRedInfo(bill)) {
                redList.add(bill.getPkValue());
            }
            // 红字确认单
            if (RedConfirmHelper.isRedConfirmBill(bill)) {
                String billNo1 = bill.getString("billno");
                String redConfirmBillNo = bill.getString("infocode");
                // Bills without a red-confirm number skip the duplicate check, so several such
                // bills are allowed together.
                if (!StringUtils.isEmpty(redConfirmBillNo)) {
                    if (redConfirmBillNoMap.containsKey(bill.getString("infocode"))) {
                        String billNo2 = redConfirmBillNoMap.get(redConfirmBillNo);
                        // This throws, unlike the tips above, so the exception leaves this method
                        // and reaches the caller.
                        throw new KDBizException(String.format(ResManager.loadKDString("单据“%1s”和单据“%2$s”绑定的“红字确认单编号”重复，请重新选择。", "AbstractInvoiceOriginalBillWorkbenchPlugin_38", "imc-sim-formplugin"), billNo1, billNo2));
                    }
                    redConfirmBillNoMap.put(bill.getString("infocode"), bill.getString("billno"));
                }
            }
        }
        if (redList.size() > 0) {
            // The red bills are reloaded from the "sim_original_bill" entity by key so the check
            // reads stored field values.
            DynamicObject[] redBills = BusinessDataServiceHelper.load(redList.toArray(), EntityMetadataCache.getDataEntityType("sim_original_bill"));
            // "isPreview" is the callback key for the confirm box that isSpecialInvoice may open.
            // When that method returns false, a message is already on screen and the preview stops
            // here.
            if (!isSpecialInvoice(this, redBills, "isPreview")) {
                return;
            }
        }
        // 预览开票校验
        CheckResult result = OriginalBillFormEditUtil.checkNormalRedReasonInfo(previewBills, Boolean.TRUE, Boolean.FALSE, true);
        ArrayList<String> errMsgList = result.getErrMsgList();
        if (!errMsgList.isEmpty()) {
            // All problems are joined one per line into a single confirm box under the
            // "normal_red_invoice" key, and the preview does not go ahead.
            String errMsg = String.join("\r\n", errMsgList);
            ViewUtil.openConfirm("normal_red_invoice", ResManager.loadKDString("以下红字普票数据存在问题，请修正", "AbstractInvoiceOriginalBillWorkbenchPlugin_4", "imc-sim-formplugin"),
                    this,
                    ResManager.loadKDString("取消", "AbstractInvoiceOriginalBillWorkbenchPlugin_5", "imc-sim-formplugin"),
                    ResManager.loadKDString("确认", "AbstractInvoiceOriginalBillWorkbenchPlugin_6", "imc-sim-formplugin"), errMsg);
            return;
        }
        ArrayList<DynamicObject> updateList = result.getUpdateList();
        if (!updateList.isEmpty()) {
            // Corrections from the reason check are saved before the preview opens, so the preview
            // reads updated bills.
            ImcSaveServiceHelper.update(updateList.toArray(new DynamicObject[0]));
        }
        // Passes on the temp-save flag so the permission item and status checks match the caller's
        // mode.
        billProcessPreView(previewBills, isTempSavePreview);
    }

    public void billProcessPreView(DynamicObject[] bills) {
        // Plain preview, not a temp-save preview.
        billProcessPreView(bills, false);
    }

    public void billProcessPreView(DynamicObject[] bills, boolean isTempSavePreview) {
        Map<String, Object> param = Maps.newHashMap();
        // The flag is put in the map before checkWorkbenchData reads it, so approval status is
        // skipped for temp-save previews.
        param.put("tempSavePreview", isTempSavePreview);
        // 判断是否同租户
        CheckCurrentOrgHelper.checkPermissonAndIsSameOrg(this,
                isTempSavePreview ? ImcPermItemEnum.IMC_SIM_BILL_TEMP_SAVE_PREVIEW : ImcPermItemEnum.IMC_SIM_SHOW_INVOICE, bills);
        // 预览开票也需校验单据合法性
        try {
            // Passing true makes the checks reject bills with several blue invoice numbers and
            // apply the negative-amount rules for previews.
            checkWorkbenchData(this, bills, true, param);
        } catch (Exception ex) {
            getView().showTipNotification(ex.getMessage());
            return;
        }
        // Keys are passed in selection order. Unlike openWorkBench, they are not sorted.
        param.put("pks", Arrays.stream(bills).map(DataEntityBase::getPkValue).toArray());
        // Opens "sim_ori_preview" with the keys and the temp-save flag.
        ViewUtil.openDialog(this, param, "sim_ori_preview", "sim_ori_preview");
    }

    /**
     * 打开工作台
     *
     * @param view  当前插件
     * @param bills 原始单据
     * @param param 打开参数
     */
    public void openWorkBench(AbstractFormPlugin view, DynamicObject[] bills, Map<String, Object> param) {
        // A missing or null "tempSavePreview" entry counts as false. This decides the permission
        // item below.
        boolean isTempSavePreview = param.get("tempSavePreview") != null && (Boolean) param.get("tempSavePreview");
        //数据权限(不同租户的组织，多条数据)
        CheckCurrentOrgHelper.checkPermissonAndIsSameOrg(view,
                isTempSavePreview ? ImcPermItemEnum.IMC_SIM_BILL_TEMP_SAVE_PREVIEW : ImcPermItemEnum.IMC_SIM_BILL_PROCESS, bills);
        try {
            // isPreview is false here, so the preview-only blue-number and negative-amount rules
            // do not apply, whatever the step.
            checkWorkbenchData(view, bills, false, param);
        } catch (Exception ex) {
            view.getView().showTipNotification(ex.getMessage());
            return;
        }
        // Merge tips appear only when the caller set step to "preview". "isMergeBill" is read
        // null-safe and defaults to false.
        if ("preview".equals(param.get("step"))) {
            new BillCommonCustomEvent().showMergeTips(view, param.get("isMergeBill") != null && (boolean) param.get("isMergeBill"), bills);
        }

        //根据原始单据序号降序排序，打开工作台
        param.put("pks", Arrays.stream(bills).sorted(Comparator.comparing(k -> k.getString("originbillseq"), Comparator.reverseOrder()))
                .map(DataEntityBase::getPkValue).toArray());

        // The first bill's invoice type alone chooses the dialog. Setting the config value
        // "force_old_workbench" to "1" sends even fully electronic bills to the older
        // "sim_bill_process" dialog.
        if (InvoiceUtils.isAllEInvoice(bills[0].getString("invoicetype"))
                && !"1".equals(ImcConfigUtil.getValue("sim_original_bill", "force_old_workbench"))) {
            // Totals are summed over every selected bill for the newer dialog. For example, bills
            // of 100.00 with 3 items and 50.50 with 2 items give 150.50 and 5.
            BigDecimal totalAmount = BigDecimal.ZERO;
            int itemCount = 0;
            for (DynamicObject alleBill : bills) {
                totalAmount = totalAmount.add(alleBill.getBigDecimal("totalamount"));
                itemCount += alleBill.getInt("itemcount");
            }
            param.put("totalamount", totalAmount);
            param.put("itemcount", itemCount);
            // Written again so the newer dialog always gets an explicit boolean, even when the
            // caller's map had no entry.
            param.put("tempSavePreview", isTempSavePreview);
            ViewUtil.openDialog(view, param, "sim_alle_bill_process", "sim_alle_bill_process");
        } else {
            ViewUtil.openDialog(view, param, "sim_bill_process", "sim_bill_process");
        }
    }

    /**
     * 批量手工处理单据
     */
    public void openPartWorkBench(ListSelectedRowCollection rows) {
        // Marks the dialog as opened from batch manual processing, with step "process" and page
        // source "pratiques". The keys are checked, but only the keys are passed on.
        Map<String, Object> partMap = new HashMap(rows.getPrimaryKeyValues().length);
        partMap.put("step", "process");
        partMap.put("pageSource", "pratiques");
        Object[] primaryKeyValues = rows.getPrimaryKeyValues();


        try {
            // Loads and validates the bills itself from the primary keys. Any failure is shown as
            // a tip and nothing opens.
            checkPartWorkbenchData(this, primaryKeyValues);
        } catch (Exception ex) {
            getView().showTipNotification(ex.getMessage());
            return;
        }
        partMap.put("pks", primaryKeyValues);
        // Opens "sim_split_process" with the checked keys.
        ViewUtil.openDialog(this, partMap, "sim_split_process", "sim_split_process");

    }


    /**
     * 校验红字单据的红字信息表
     */
    public boolean isSpecialInvoice(AbstractFormPlugin that, DynamicObject[] dynamicObjects, String isPreviewKey) {

        // 检查红字信息表是否缺失或在发票云不存在
        Map<String, List<String>> isExsit = checkRedSpecial(dynamicObjects);

        // Returns true only when checkRedSpecial finds nothing wrong. checkRedSpecial puts at most
        // one key in its result, so only the first key is looked at. For "isnull", an OK-only box
        // lists the bill numbers and returns false.
        if (!isExsit.isEmpty()) {
            switch (isExsit.keySet().iterator().next()) {
                case "isnull":
                    //红字信息表为空的单据必须补充红字信息表
                    List<String> isnull = isExsit.get("isnull");
                    that.getView().showConfirm(ResManager.loadKDString("以下单据的红字信息表为空，请补充红字信息表后再开票。", "AbstractInvoiceOriginalBillWorkbenchPlugin_10", "imc-sim-formplugin"), String.join(",", isnull), MessageBoxOptions.OK, ConfirmTypes.Default, null);
                    return false;
                case "isNotExsit":
                    //单子对应的红字信息表  在发票云不存在
                    List<String> isNotExsit = isExsit.get("isNotExsit");
                    // Bills whose missing red information has more than one comma-separated code
                    // stop here with an exception. Single-code bills go on to a confirm box whose
                    // "continue" answer comes back under isPreviewKey.
                    oneKeyNegInvoiceCheck(dynamicObjects, isNotExsit);
                    ViewUtil.openConfirm(isPreviewKey, ResManager.loadKDString("以下单据对应的红字信息表在发票云不存在，无法校验可红冲金额，是否继续开票？", "AbstractInvoiceOriginalBillWorkbenchPlugin_11", "imc-sim-formplugin"),
                            that, ResManager.loadKDString("取消", "AbstractInvoiceOriginalBillWorkbenchPlugin_5", "imc-sim-formplugin"), ResManager.loadKDString("继续开票", "AbstractInvoiceOriginalBillWorkbenchPlugin_12", "imc-sim-formplugin"),
                            String.format(ResManager.loadKDString("单据编号：%s", "AbstractInvoiceOriginalBillWorkbenchPlugin_40", "imc-sim-formplugin"), String.join(",", isNotExsit)));
                    // Returns false even though the user may continue. Going on is left to the
                    // confirm callback.
                    return false;
                default:
                    break;
            }

        }
        return true;

    }

    /**
     * Returns a map holding either "isnull" or "isNotExsit", each with bill numbers, or an empty
     * map. The missing-information check runs first and returns early, so both keys never appear
     * together.
     */
    @SdkDeprecated
    public static Map<String, List<String>> checkRedSpecial(DynamicObject[] dynamicObjects) {
        Map<String, List<String>> result = Maps.newHashMapWithExpectedSize(2);
        //存在销方申请的单据时，要求填写蓝票信息或者红字信息表，至少一个
        List<DynamicObject> isSaler = Arrays.stream(dynamicObjects).filter(o -> o.getString("applicant").equals(RedInfoConstant.ApplicantEnum.SALER.getCode())).collect(Collectors.toList());
        if (isSaler.size() > 0) {
            List<String> billNos = Lists.newArrayListWithCapacity(isSaler.size());
            for (DynamicObject o : isSaler) {
                // 红字或蓝字都可以
                if (StringUtils.isEmpty(o.getString("infocode")) && (StringUtils.isEmpty(o.getString("blueinvoicecode")) || StringUtils.isEmpty(o.getString("blueinvoiceno")))) {
                    billNos.add(o.getString("billno"));
                }
            }
            //存在信息缺失的单据
            if (!billNos.isEmpty()) {
                result.put("isnull", billNos);
                return result;
            }
        } else {
            //否则红字信息表编号必填
            List<DynamicObject> isnull = Arrays.stream(dynamicObjects).filter(o -> StringUtils.isBlank(o.getString("infocode"))).collect(Collectors.toList());
            if (isnull.size() > 0) {
                List<String> billnos = isnull.stream().map(o -> o.getString("billno")).collect(Collectors.toList());
                result.put("isnull", billnos);
                return result;
            }
        }

        // Keyed by the full red-information text. Bills sharing the same text collapse into one
        // entry, and the later bill wins.
        Map<String, Object> infoMap = Maps.newHashMapWithExpectedSize(dynamicObjects.length);
        for (DynamicObject dynamicObject : dynamicObjects) {
            if (!StringUtils.isEmpty(dynamicObject.getString("infocode"))) {
                infoMap.put(dynamicObject.getString("infocode"), dynamicObject);
            }
        }
        if (!infoMap.isEmpty()) {
            List<String> billnos = Lists.newArrayListWithCapacity(infoMap.size());
            infoMap.forEach((key, value) -> {
                DynamicObject bill = (DynamicObject) value;
                // 判断红字信息是否存在发票云
                String[] infocodeArr = key.split(",");
                DynamicObject[] isExsit = BusinessDataServiceHelper.load("sim_red_info", "id,infocode", new QFilter("infocode", "in", infocodeArr)
                        .and("org", "=", bill.getDynamicObject("orgid").getPkValue()).toArray());
                // Counts as present only when every code was found. For example, "A,B" with only A
                // on file gives 1 against 2, and the bill is reported as not existing.
                if (isExsit.length > 0 && isExsit.length == infocodeArr.length) {
                    // The first bill whose code text matches the key exactly is the one
                    // checkInfoCode validates.
                    DynamicObject origianlBill = Arrays.stream(dynamicObjects).filter(o -> o.getString("infocode").equals(key)).findFirst().get();
                    OriginalBillFormEditUtil.checkInfoCode(key, origianlBill.getString("billno"), null, DynamicObjectUtil.getDynamicObjectLongValue(origianlBill.get("orgid")));
                } else {
                    billnos.add(bill.getString("billno"));
                }
            });
            if (!billnos.isEmpty()) {
                result.put("isNotExsit", billnos);
            }
        }
        return result;
    }


    /**
     * 单票校验红字信息表
     *
     * @param dynamicObjects 原始单据
     * @param isNotExsit     红字信息表在发票云不存在的单据编号
     */
    @SdkDeprecated
    public static void oneKeyNegInvoiceCheck(DynamicObject[] dynamicObjects, List<String> isNotExsit) {
        // Throws for the first listed bill whose red-information field has more than one
        // comma-separated code. Listed bills with a single code and bills not in the list pass
        // without change.
        for (DynamicObject dynamicObject : dynamicObjects) {
            //isNotExsit  不在发票云的 加一条校验，如果一个或者多个红字信息表编号不在发票云   一律报错终止
            if (isNotExsit.contains(dynamicObject.getString("billno"))) {
                String infocode = dynamicObject.getString("infocode");
                //判断一个单据的红字信息表中对应的编号是否多个
                String[] split = infocode.split(",");
                if (split.length > 1) {
                    throw new KDBizException(String.format(ResManager.loadKDString("单据%s的一个或多个红字信息表编号在发票云不存在，请修正。", "AbstractInvoiceOriginalBillWorkbenchPlugin_14", "imc-sim-formplugin"), dynamicObject.getString("billno")));
                }
            }
        }
    }


    /**
     * Check order is count and browser limits, loading the bills, the total item-row limit,
     * permission, per-bill rules, the all-negative rule, and then merge rules for several bills.
     * Every failure is a KDBizException for openPartWorkBench to show.
     */
    public void checkPartWorkbenchData(AbstractFormPlugin view, Object[] primaryKeyValues) {
        // 非空校验
        workbenchNormalCheck(primaryKeyValues);
        DynamicObject[] bills = BusinessDataServiceHelper.load(primaryKeyValues, EntityMetadataCache.getDataEntityType("sim_original_bill"));
        // 明细数判断
        checkBillItemLimitSize(bills);
        // 判断是否同租户
        CheckCurrentOrgHelper.checkPermissonAndIsSameOrg(view, ImcPermItemEnum.IMC_SIM_BILL_PRATIQUES_PART, bills);

        // Counts bills with a negative invoice amount. The batch is rejected only when every bill
        // is negative.
        int lessThanZeroSize = 0;
        // Merge-rule keys in bill order. Bills sharing a rule add the same key more than once.
        List<Object> mergeRulePk = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            //校验单据来源类型是否支持“手工处理”
            OriginalBillPluginPreviewIssueControl.checkDescription("手工处理", bill.getString("billsourcetype"));
            // Status codes checked here are confirm state "2", valid state other than "0", and
            // close state "1". They are the same rules checkBillStatus applies to the workbench.
            if ("2".equals(bill.getString("confirmstate"))) {
                throw new KDBizException(ResManager.loadKDString("“已申请”状态的“单据”不能进行处理，请重新选择。", "AbstractInvoiceOriginalBillWorkbenchPlugin_16", "imc-sim-formplugin"));
            }
            if (!"0".equals(bill.getString("validstate"))) {
                throw new KDBizException(ResManager.loadKDString("只有“正常”状态的“单据”才能进行处理，请重新选择。", "AbstractInvoiceOriginalBillWorkbenchPlugin_17", "imc-sim-formplugin"));
            }
            // Uses the "bill_process" operation with no temp-save exemption.
            if (operationOriginalBill(bill.getString("billstatus"), "bill_process")) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据编号“%1$s”的单据审批状态为“%2$s”,不能手工处理。", "AbstractInvoiceOriginalBillWorkbenchPlugin_44", "imc-sim-formplugin"), bill.getString("billno"), getOriginalBillStatuNameByCode(bill.getString("billstatus"))));
            }
            //判断“差额”
            if ("2".equals(bill.getString("taxationstyle")) || bill.getBigDecimal("deduction").compareTo(BigDecimal.ZERO) != 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据编号“%s”的单据包含“差额”，不能手工处理。", "AbstractInvoiceOriginalBillWorkbenchPlugin_19", "imc-sim-formplugin"), bill.getString("billno")));
            }
            if ("1".equals(bill.getString("closestatus"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据编号“%s”的关闭状态为“已关闭”，不能手工处理，请重新选择。", "AbstractInvoiceOriginalBillWorkbenchPlugin_20", "imc-sim-formplugin"), bill.getString("billno")));
            }
            // 数电纸票且不是特殊票种的单据，禁止手工处理
            if (AllEleAuthHelper.isElePaper(bill.getString("iselepaper")) && !"00".equals(bill.getString("specialtype"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据编号“%s”是数电纸票的特殊票种,不允许手工处理。", "AbstractInvoiceOriginalBillWorkbenchPlugin_21", "imc-sim-formplugin"), bill.getString("billno")));
            }

            if (InvoiceUtils.isAllEInvoice(bill.getString("invoicetype"))) {
                //数电票特殊票种（不含特殊因素的除外）不支持手工处理
                if (InvoiceSpecialType.allEleSpecialType(bill.getString("specialtype"))
                        && !InvoiceSpecialType.allEleSpecialNotContainsSpecialFactor(bill.getString("specialtype"))) {
                    throw new KDBizException(String.format(ResManager.loadKDString("单据编号“%1$s”为数电“%2$s”特殊票种，暂不支持手工处理，请重新选择。", "AbstractInvoiceOriginalBillWorkbenchPlugin_22", "imc-sim-formplugin"),
                            bill.getString("billno"), InvoiceSpecialType.InvoiceSpecialTypeEnum.getDescriptionByCode(bill.getString("specialtype"))));
                }

                //判断数电票差额开票，不支持手工处理
                String taxationStyle = bill.getString("taxationstyle");
                if (TaxedTypeEnum.alleTaxedTypeDeduction(taxationStyle)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("单据编号“%s”是数电票差额开票，不能手工处理，请重新选择。", "AbstractInvoiceOriginalBillWorkbenchPlugin_23", "imc-sim-formplugin"), bill.getString("billno")));
                }
            }

            // 单据校验，然后进行处理
            ApiResult apiResult = BillValidaterHelper.validBillInvoice(bill, false, new BillCheckProcessDto(true, true));
            // A failed validation stops the batch with the validator's message. Only bills that
            // pass have their item rows checked for zero amounts.
            if (!apiResult.getSuccess()) {
                throw new KDBizException(apiResult.getMessage());
            } else {
                DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).getBigDecimal("amount").compareTo(BigDecimal.ZERO) == 0) {
                        // Row numbers in the message start at 1. For example, the third item is
                        // reported as row 3.
                        throw new KDBizException(String.format(ResManager.loadKDString("单据编号“%1$s”第%2$s行明细金额为0，不支持金额为0的明细进行手工处理，请重新选择。", "AbstractInvoiceOriginalBillWorkbenchPlugin_41", "imc-sim-formplugin"), bill.getString("billno"), (i + 1)));
                    }
                }
            }

            //统计负数单据数量
            if (bill.getBigDecimal("invoiceamount").compareTo(BigDecimal.ZERO) < 0) {
                lessThanZeroSize++;
            }
            // Run one bill at a time, so the first failing bill throws.
            EquipmentHelper.checkJQBH(new DynamicObject[]{bill});
            // 合并规则抽取
            DynamicObject mergeRule = bill.getDynamicObject("mergerule");
            if (mergeRule != null) {
                mergeRulePk.add(mergeRule.getPkValue());
            }
        }
        // For example, three selected bills all with negative invoice amounts give 3 equal to 3,
        // which is rejected. One positive bill among them is enough to pass.
        if (lessThanZeroSize == bills.length) {
            throw new KDBizException(ResManager.loadKDString("所选单据单据性质不能都是负数，请重新选择。", "AbstractInvoiceOriginalBillWorkbenchPlugin_25", "imc-sim-formplugin"));
        }

        // A single bill needs no merge check, so it may come from any source system.
        if (bills.length <= 1) {
            return;
        }
        for (DynamicObject bill : bills) {
            String systemsource = bill.getString("systemsource");
            //应收单+应收数据
            if ("AR_FINARBILL".equals(systemsource) || "AR_BUSBILL".equals(systemsource)) {
                throw new KDBizException(ResManager.loadKDString("所选单据从应收单下推，不符合单据合并条件，不支持使用本开票流程，请重新选择。", "AbstractInvoiceOriginalBillWorkbenchPlugin_46", "imc-sim-formplugin"));
            }
            if ("XKQJ".equals(systemsource)) {
                throw new KDBizException(ResManager.loadKDString("所选单据从销售发票单下推，不符合单据合并条件，不支持使用本开票流程，请重新选择。", "AbstractInvoiceOriginalBillWorkbenchPlugin_47", "imc-sim-formplugin"));
            }
        }
        DynamicObject[] mergeRules = BusinessDataServiceHelper.load(mergeRulePk.toArray(), EntityMetadataCache.getDataEntityType("bdm_merge_rule_strategy"));
        // The rule map keeps the first instance of a repeated key. Grouping the bills by their
        // merge rules must give exactly one group, or the bills cannot be combined into one
        // invoice.
        LinkedHashMap<String, List<DynamicObject>> mergeHead = BillMergeMethod.getMergeBillMap(bills, Stream.of(mergeRules).collect(Collectors.toMap(DataEntityBase::getPkValue, v -> v, (v1, v2) -> v1)));
        if (mergeHead.entrySet().size() != 1) {
            throw new KDBizException(ResManager.loadKDString("所选单据不满足单据合并条件，请重新选择。", "AbstractInvoiceOriginalBillWorkbenchPlugin_26", "imc-sim-formplugin"));
        }
    }


    /**
     * 工作台校验
     */
    @Deprecated
    protected void checkWorkbenchData(AbstractFormPlugin view, DynamicObject[] bills, boolean isPreview) {
        // Delegates with an empty parameter map, so the temp-save flag is read as false.
        checkWorkbenchData(view, bills, isPreview, new HashMap<>(1));
    }

    /**
     * 工作台校验
     */
    protected void checkWorkbenchData(AbstractFormPlugin view, DynamicObject[] bills, boolean isPreview, Map<String, Object> openWorkbenchParams) {
        // 非空校验
        if (bills.length == 0) {
            throw new KDBizException(ResManager.loadKDString("请选择要执行的数据。", "AbstractInvoiceOriginalBillWorkbenchPlugin_0", "imc-sim-formplugin"));
        }

        // Read null-safe from the caller's map. When true, checkBillStatus skips the
        // approval-status rule.
        boolean isTempSavePreview = openWorkbenchParams.get("tempSavePreview") != null && (Boolean) openWorkbenchParams.get("tempSavePreview");
        for (DynamicObject obj : bills) {
            // Throws so that the caller shows the message and opens nothing.
            if (isPreview && checkBlueInvoiceOriginalBill(obj)) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据编号“%s”的单据包含多个“蓝票代码”和“蓝票号码”,不能“预览开票”。", "AbstractInvoiceOriginalBillWorkbenchPlugin_27", "imc-sim-formplugin"), obj.getString("billno")));
            }
            // Status rules run before the general validator, so status messages are reported
            // first.
            checkBillStatus(isPreview, obj, isTempSavePreview);
            // 单据校验，然后进行处理
            ApiResult apiResult = BillValidaterHelper.validBillInvoice(obj, false, new BillCheckProcessDto(true, true));
            if (!apiResult.getSuccess()) {
                throw new KDBizException(apiResult.getMessage());
            }
        }
    }


    @Deprecated
    public void checkBillStatus(boolean isPreview, DynamicObject obj) {
        // Kept for older callers and never treats the bill as a temp-save preview.
        checkBillStatus(isPreview, obj, false);
    }

    /**
     * 预览开票、单据处理检验逻辑
     */
    public void checkBillStatus(boolean isPreview, DynamicObject obj, boolean isTempSavePreview) {
        //数电纸票
        boolean elePaper = AllEleAuthHelper.isElePaper(obj.getString("iselepaper"));
        // 预览开票时，未补充蓝票信息的非数电负数单据
        if (isPreview && obj.getBigDecimal("invoiceamount").compareTo(BigDecimal.ZERO) < 0
                && !BillHelper.isFilledBlue(obj)
                && !InvoiceUtils.isAllEInvoice(obj.getString("invoicetype"))) {
            // Applies only to previews of negative bills without blue details that are not fully
            // electronic invoices. A non-electronic-paper special invoice with no applicant gets
            // the applicant message. Any other non-electronic-paper bill gets the general message.
            // Only electronic-paper bills get past this block.
            if (StringUtils.isBlank(obj.getString("applicant")) && InvoiceUtils.isSpecialInvoice(obj.getString("invoicetype")) && !elePaper) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据编号“%S”未填写“购方申请”信息，不支持预览开票。", "AbstractInvoiceOriginalBillWorkbenchPlugin_28", "imc-sim-formplugin"), obj.getString("billno")));
            }
            if (!elePaper) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据编号“%s”未补充蓝票或红字信息表信息，不支持预览开票。", "AbstractInvoiceOriginalBillWorkbenchPlugin_30", "imc-sim-formplugin"), obj.getString("billno")));
            }
            String infoCode = obj.getString("infocode");
            String blueInvoiceNo = obj.getString("blueinvoiceno");
            String blueInoviceType = obj.getString("blueinvoicetype");
            Date blueIssueTime = obj.getDate("originalissuetime");
            // Electronic-paper bills need all four red details: red-confirm code, blue invoice
            // number, blue invoice type and original issue time. Any one blank or null stops the
            // preview.
            if (StringUtils.isBlank(infoCode) || StringUtils.isBlank(blueInvoiceNo)
                    || StringUtils.isBlank(blueInoviceType) || null == blueIssueTime) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据编号“%s”未补充“红字确认单编号”或待冲蓝票号码或待冲发票开票日期或待冲发票开票种类，不支持预览开票。", "AbstractInvoiceOriginalBillWorkbenchPlugin_29", "imc-sim-formplugin"), obj.getString("billno")));
            }
        }
        if ("2".equals(obj.getString("confirmstate"))) {
            throw new KDBizException(ResManager.loadKDString("“已申请”状态的“单据”不能进行处理，请重新选择。", "AbstractInvoiceOriginalBillWorkbenchPlugin_16", "imc-sim-formplugin"));
        }
        if (!"0".equals(obj.getString("validstate"))) {
            throw new KDBizException(ResManager.loadKDString("只有“正常”状态的“单据”才能进行处理，请重新选择。", "AbstractInvoiceOriginalBillWorkbenchPlugin_17", "imc-sim-formplugin"));
        }
        if ("1".equals(obj.getString("closestatus"))) {
            throw new KDBizException(ResManager.loadKDString("只支持处理关闭状态为“未关闭”的单据，请重新选择。", "AbstractInvoiceOriginalBillWorkbenchPlugin_31", "imc-sim-formplugin"));
        }
        // Temp-save previews skip the approval check, so a temp-saved bill can be previewed.
        // Otherwise the operation key is "bill_process_preview" or "bill_process", depending on
        // the mode.
        if (!isTempSavePreview
                && operationOriginalBill(obj.getString("billstatus"), (isPreview ? "bill_process_preview" : "bill_process"))) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据编号“%1$s”的单据审批状态为“%2$s”,不允许%3$s。", "AbstractInvoiceOriginalBillWorkbenchPlugin_42", "imc-sim-formplugin"),
                    obj.getString("billno"),
                    getOriginalBillStatuNameByCode(obj.getString("billstatus")),
                    isPreview ? ResManager.loadKDString("预览开票", "AbstractInvoiceOriginalBillWorkbenchPlugin_33", "imc-sim-formplugin") : ResManager.loadKDString("单据处理", "AbstractInvoiceOriginalBillWorkbenchPlugin_34", "imc-sim-formplugin")));
        }
        // Bills whose async batch status is in the set held by BillHelper are blocked in both
        // modes. The message names the status and the blocked operation.
        if (BillHelper.dealBatchStatusSet.contains(obj.getString("batchstatus"))) {
            String operationName = isPreview ? ResManager.loadKDString("预览开票/发票预览", "AbstractInvoiceOriginalBillWorkbenchPlugin_333", "imc-sim-formplugin")
                    : ResManager.loadKDString("单据处理", "AbstractInvoiceOriginalBillWorkbenchPlugin_34", "imc-sim-formplugin");
            throw new KDBizException(
                    String.format(ResManager.loadKDString("单据编号“%1$s”的单据异步处理状态为“%2$s”,不能“%3$s", "AbstractInvoiceOriginalBillWorkbenchPlugin_99", "imc-sim-formplugin"),
                            obj.getString("billno"),
                            BillHelper.getBatchStatusDescription(obj.getString("batchstatus")),
                            operationName));
        }
    }


    @SdkDeprecated
    public static boolean checkBlueInvoiceOriginalBill(DynamicObject bill) {
        // Reads the blue invoice number field. Several numbers are stored separated by semicolons,
        // so "123;456" returns true.
        String originalInvoiceCode = bill.getString("blueinvoiceno");
        if (StringUtils.isNotBlank(originalInvoiceCode)) {
            // 蓝票号码中包含;则存在多个蓝票号码情况
            return originalInvoiceCode.contains(";");
        }

        // A blank field means no blue number at all, so it never counts as several.
        return false;
    }

    /**
     * Common limits for batch manual processing: at least one key, no more than the configured
     * bill count, and a browser other than Internet Explorer. Exactly the limit is allowed.
     */
    protected void workbenchNormalCheck(Object[] primaryKeyValues) {
        // 非空校验
        if (primaryKeyValues.length == 0) {
            throw new KDBizException(ResManager.loadKDString("请选择要执行的数据。", "AbstractInvoiceOriginalBillWorkbenchPlugin_0", "imc-sim-formplugin"));
        }
        // 单据数量判断
        int limitCount = BillHelper.getBillLimitCount();
        if (primaryKeyValues.length > limitCount) {
            throw new KDBizException(String.format(ResManager.loadKDString("最多提交%s个单据。", "AbstractInvoiceOriginalBillWorkbenchPlugin_43", "imc-sim-formplugin"), limitCount));
        }
        // IE内核
        if (BrowserHelper.isIE()) {
            throw new KDBizException(ResManager.loadKDString("为保证流畅的体验，请使用非IE内核的浏览器，推荐使用最新版谷歌浏览器。", "AbstractInvoiceOriginalBillWorkbenchPlugin_37", "imc-sim-formplugin"));
        }
    }

    /**
     * 校验单据明细个数未超过限制
     *
     * @param bills 原始单据
     */
    protected void checkBillItemLimitSize(DynamicObject[] bills) {
        // 单据明细数量
        int itemLimitCount = BillHelper.getBillItemLimitCount();
        // Sums item rows across every bill, so the limit applies to the whole batch and not to
        // each bill. The check fails only when the sum is strictly greater than the limit.
        Integer itemSize = Arrays.stream(bills).map(k -> k.getDynamicObjectCollection("sim_original_bill_item").size()).reduce(0, (n1, n2) -> n1 + n2);
        if (itemSize > itemLimitCount) {
            throw new KDBizException(String.format(ResManager.loadKDString("单次提交的单据明细行数不能超过%s。", "AbstractInvoiceOriginalBillWorkbenchPlugin_45", "imc-sim-formplugin"), itemLimitCount));
        }
    }


}
