/*
 * Drives the list page of invoice application bills (entity sim_original_bill). It narrows the
 * list when opened with bill numbers, routes toolbar clicks, hyperlink clicks and finished
 * operations to validation routines, and opens dialogs for device selection, invoice backfill,
 * invoice choosing and the workbench. The answers to those dialogs come back through
 * confirmCallBack and closedCallBack. Selected rows are read from the list view at each event and
 * reloaded from the database before checking. A failed check either throws KDBizException or shows
 * a tip and returns. Two page-cache markers make the filter resets run once per page, and the
 * issuepush operation is configured in beforeDoOperation and then finished in afterDoOperation.
 */
package kd.imc.sim.formplugin.bill.originalbill;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterColumn;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.OperationConstant;
import kd.imc.bdm.common.constant.table.OriginalBillConstant;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.CurrencyHelper;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.helper.HiddenButtonHelper;
import kd.imc.bdm.common.helper.ImcQueryServiceHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.helper.RedConfirmHelper;
import kd.imc.bdm.common.helper.SynchronizationQuotaHelper;
import kd.imc.bdm.common.helper.SystemParameterHelper;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.CallbackHelperUtil;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.constant.SimCommonConstant;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.helper.CheckCurrentOrgHelper;
import kd.imc.sim.common.helper.FiArFinArBillHelper;
import kd.imc.sim.common.helper.OriginalBillHelper;
import kd.imc.sim.common.helper.SimCallBackHelper;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginSelectInvoiceControl;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginIssueControl;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginPreviewIssueControl;
import kd.imc.sim.formplugin.issuing.helper.IssueInvoiceControlHelper;
import kd.imc.sim.untrans.SimFormPluginConstellationUntrans;

/**
 * 开票申请单列表查询
 */
public class InvoiceOriginalBillPlugin extends AbstractInvoiceOriginalBillWorkbenchPlugin implements SimFormPluginConstellationUntrans {

    /**
     * Only openSelectInvoice and filterBillsWithExistingDownstream write to this logger.
     */
    private final static Log LOGGER = LogFactory.getLog(InvoiceOriginalBillPlugin.class);

    /**
     * Serves as both the form id and the callback id of the invoice-choosing dialog opened by
     * openSelectInvoice.
     */
    public static final String SIM_ORIGIN_SELECT = "sim_origin_select";

    /**
     * Page-cache marker whose stored value equals the key, so only its presence matters. It is set
     * once the common filter defaults have been cleared for a billNos opening, so later
     * filterContainerInit calls return at once and keep whatever the user changed.
     */
    private static final String SIM_ORIGIN_BILL_FILTER = "sim_origin_bill_filter";
    /**
     * Page-cache marker for setFilter. Its absence means the scheme's default QFilters have not
     * yet been cleared for this billNos opening, so the clearing happens on the first setFilter
     * call only.
     */
    private static final String SIM_ORIGIN_BILL_SCHEME_FILTER = "sim_origin_bill_scheme_filter";

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // 已处理过一次则不再重置过滤条件
        String filter = this.getPageCache().get(SIM_ORIGIN_BILL_FILTER);
        // Any non-blank marker means the billNos reset already happened on this page. The
        // preoriginal branch below is skipped too in that case.
        if (StringUtils.isNotBlank(filter)) {
            return;
        }
        // 带单据编号参数打开时，清空常用过滤的默认值
        String billNos = (String) this.getView().getFormShowParameter().getCustomParam("billNos");
        // billNos is a comma-separated list of bill numbers. Clearing the defaults keeps a default
        // common filter from hiding any of the requested bills.
        if (StringUtils.isNotBlank(billNos)) {
            List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
            for (FilterColumn commonFilterColumn : commonFilterColumns) {
                commonFilterColumn.setDefaultValue(null);
            }
            // Only the billNos branch writes the marker. The preoriginal clearing below leaves no
            // marker, so it repeats on every init until a billNos opening sets one.
            this.getPageCache().put(SIM_ORIGIN_BILL_FILTER, SIM_ORIGIN_BILL_FILTER);
        }

        // 预开票列表
        Boolean preoriginal = (Boolean) this.getView().getFormShowParameter().getCustomParam("preoriginal");
        // The defaults are cleared only when the preoriginal parameter is present and true. Unlike
        // the billNos branch, nothing is cached here.
        if (StringUtils.isNotBlank(preoriginal) && preoriginal) {
            List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
            for (FilterColumn commonFilterColumn : commonFilterColumns) {
                commonFilterColumn.setDefaultValue(null);
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        String billNos = (String) this.getView().getFormShowParameter().getCustomParam("billNos");
        // This must agree with filterContainerInit. Both read the same billNos parameter, so the
        // list shows exactly the requested bills.
        if (StringUtils.isNotBlank(billNos)) {
            try {
                String filter = this.getPageCache().get(SIM_ORIGIN_BILL_SCHEME_FILTER);
                // The default scheme filters are dropped once. Later setFilter calls on the same
                // page keep whatever filters the user applies and still add the billno
                // restriction.
                if (StringUtils.isBlank(filter)) {
                    // 清除默认查询条件
                    e.getQFilters().clear();
                    this.getPageCache().put(SIM_ORIGIN_BILL_SCHEME_FILTER, SIM_ORIGIN_BILL_SCHEME_FILTER);
                }
                // The billno restriction is added on every call, so the list stays limited to the
                // requested numbers. For example, "A001,A002" becomes billno in ("A001","A002").
                e.getCustomQFilters().add(new QFilter("billno", "in", billNos.split(",")));
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Runs whenever the list data is created. It applies the helper's hiding to the "workout"
        // item, syncs tax quota numbers for the org, and triggers the history-data check, in that
        // order.
        HiddenButtonHelper.hideClose(this, "workout");
        SynchronizationQuotaHelper.syncNowTaxQuotaNoByOrg();
        // 检查历史数据修复
        BotpHelper.dealHistoryData();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // The selection is read once before the switch, and every branch except the import case
        // works from it.
        String key = evt.getItemKey();

        ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
        switch (key) {
            case "btn_import":
                // The import permission is checked before the import dialog opens. The dialog's
                // callback id equals its form id.
                PermissionHelper.checkPermission(this, ImcPermItemEnum.IMC_IMPORT);
                ViewUtil.openDialog(this, null, "sim_original_bill_import", "sim_original_bill_import");
                break;
            // 单据回撤
            case "btn_bill_withdraw":
                billWithDraw(rows);
                break;
            // 回填发票
            case "addrelateinvoice":
                addRelateInvoice(rows);
                break;
            // 取消回填
            case "cancelrelateinvoice":
                cancelRelateInvoice(rows);
                break;
            // 查看发票信息
            case "queryinvoices":// 查看发票
                queryInvoices(rows);
                break;
            case "bill_pratiques_part": // 进入工作台（部分开票）
                openPartWorkBench(((IListView) this.getView()).getSelectedRows());
                break;
            case "bill_process":
                // The "单据处理" description makes checkSpecialBill apply the issue-operation checks:
                // count limit, item limit, red confirmation info and device presence. It returns
                // the loaded bills, which billProcess then handles.
                DynamicObject[] bills = checkSpecialBill(rows.getPrimaryKeyValues(), "单据处理");
                billProcess(bills);
                break;
            case "bill_tempsave_preview":
            case "bill_process_preview": // 预览开票
                // Both preview keys share this path. Only bill_tempsave_preview passes true, which
                // adds the positive-amount and all-electronic-invoice checks of
                // checkBillTempSavePreview.
                DynamicObject[] previeBills = checkSpecialBill(rows.getPrimaryKeyValues(), "预览开票", "bill_tempsave_preview".equals(key));
                checkBillPreviewSpecialCodeRemark(previeBills, "bill_tempsave_preview".equals(key));
                break;
            // 作废发票
            case "cancel_invoice":
                cancelBillInvoice(rows);
                break;
            //复制
            case "billcopy":
                // Only the item collection and billno are loaded, which is enough to reject bills
                // with no detail lines. Nothing else for copying happens in this handler.
                DynamicObject[] oriBills = BusinessDataServiceHelper.load("sim_original_bill",
                        String.join(",", "sim_original_bill_item", "billno"),
                        new QFilter("id", "in", rows.getPrimaryKeyValues()).toArray());
                for (DynamicObject oriBill : oriBills) {
                    DynamicObjectCollection items =
                            oriBill.getDynamicObjectCollection("sim_original_bill_item");
                    // The first bill with zero items throws, which ends the click handling and
                    // names that bill's number.
                    if (items.size() == 0) {
                        throw new KDBizException(String.format(ResManager.loadKDString("单据编号“%s”：没有明细不能复制。",
                                "InvoiceOriginalBillPlugin_9", "imc-sim-formplugin"), oriBill.getString("billno")));
                    }
                }
                break;
            // Writing off is allowed only when every selected bill has closestatus "1". One bill
            // in any other state aborts the whole request.
            case "chongxiao":
                DynamicObject[] writeOffBills = BusinessDataServiceHelper.load("sim_original_bill",
                        String.join(",", "closestatus", "billno"),
                        new QFilter("id", "in", rows.getPrimaryKeyValues()).toArray());
                for (DynamicObject oriBill : writeOffBills) {
                    if (!"1".equals(oriBill.getString("closestatus"))) {
                        throw new KDBizException(String.format(ResManager.loadKDString("单据编号“%s”：非关闭状态不能手工冲销下推的应收单。",
                                "InvoiceOriginalBillPlugin_85", "imc-sim-formplugin"), oriBill.getString("billno")));
                    }
                }
                // Only a confirmation opens here, showing the number of loaded bills. The
                // write-off itself runs in confirmCallBack under the callback id "chongxiao".
                ViewUtil.openNormalConfirm(this,
                        String.format(ResManager.loadKDString("确认将选中的%s条开票申请单下推的财务应收单冲销吗？",
                                "InvoiceOriginalBillPlugin_86", "imc-sim-formplugin"), writeOffBills.length),
                        "chongxiao");
                break;
            // Closing is done in beforeItemClick, which calls closeBill and cancels the click, so
            // nothing is left to do here.
            case "closebill":
                break;
        }
    }

    /**
     * Any bill whose totalamount is zero or negative, or whose invoicetype is not an
     * all-electronic type, aborts the preview. For example, a bill with totalamount -50 fails even
     * if its invoice type passes.
     */
    private void checkBillTempSavePreview(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            if (bill.getBigDecimal("totalamount").compareTo(BigDecimal.ZERO) <= 0
                    || !InvoiceUtils.isAllEInvoice(bill.getString("invoicetype"))) {
                throw new KDBizException(ResManager.loadKDString("只有单据性质为“正数”、发票种类为”数电发票（普通发票）”“数电发票（增值税专用发票）”、单据状态为“正常”的开票申请单才能进行发票预览。",
                        "InvoiceOriginalBillPlugin_123", "imc-sim-formplugin"));
            }
        }
    }

    /**
     * Runs after the issuepush operation. It reloads the bills that succeeded, checks permission
     * and org, then chooses among synchronous issuing, an error for oversize batches, or the
     * asynchronous device dialog. The choice depends on the org parameters bill_async_process,
     * async_bill_count and async_bill_item_count.
     */
    private void issuePush(AfterDoOperationEventArgs args) {
        OperationResult operationResult = args.getOperationResult();
        // A failed operation only shows the operation's error message, and no bill is processed.
        if (!operationResult.isSuccess()) {
            this.getView().showErrorNotification(OperationConstant.getErrorMsg(operationResult));
            return;
        }
        // Only the primary keys that the operation reported as successful are reloaded, with just
        // the fields that the later checks and the async dialog read.
        DynamicObjectCollection billList = ImcQueryServiceHelper.queryListByIds("sim_original_bill"
                , String.join(",", "id", "billno", "billstatus", "totalamount",
                        "invoicetype", "iselepaper", "blueinvoicecode",
                        "blueinvoiceno", "confirmstate", "validstate",
                        "closestatus", "drawer", "itemcount",
                        "batchstatus", "orgid"), operationResult.getSuccessPkIds());
        if (CollectionUtils.isEmpty(billList)) {
            return;
        }
        // Permission and same-org checks run on all reloaded bills before any org parameter is
        // read.
        CheckCurrentOrgHelper.checkPermissonAndIsSameOrg(this, ImcPermItemEnum.IMC_SIM_OPEN_INVOICE,
                billList.toArray(new DynamicObject[0]));
        // Org-level parameters are taken from the first bill's org only.
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(billList.get(0).get("orgid"));
        boolean billAsyncProcess = SystemParameterHelper.getSimParameterBoolean(orgId, "bill_async_process");
        // With asynchronous processing switched off, the bills always go through checkSpecialBill
        // and checkBill synchronously, whatever their count.
        if (!billAsyncProcess) {
            issuePushSync(checkSpecialBill(operationResult.getSuccessPkIds().toArray(), "一键开票"));
            return;
        }
        Integer limitBillCount =
                SystemParameterHelper.getSimParameterInteger(orgId, "async_bill_count");
        // Adds up the item counts of all bills. This sum is compared both with the async threshold
        // and with the hard item limit.
        int itemSize = 0;
        for (DynamicObject bill : billList) {
            itemSize += bill.getInt("itemcount");
        }
        Integer limitItemCount =
                SystemParameterHelper.getSimParameterInteger(orgId, "async_bill_item_count");
        // Small batches stay synchronous even when async processing is on. For example, with
        // async_bill_count 50 and async_bill_item_count 1000, 10 bills holding 300 items go
        // synchronous, while 60 bills or 1200 items fall through to the limits below.
        if (billList.size() < limitBillCount && itemSize < limitItemCount) {
            issuePushSync(checkSpecialBill(operationResult.getSuccessPkIds().toArray(), "一键开票"));
            return;
        }
        // These hard caps apply only on the async path. On the sync path the same caps are
        // enforced inside checkSpecialBill.
        int limitCount = BillHelper.getBillLimitCount();
        if (billList.size() > limitCount) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("最多提交%s个单据",
                    "InvoiceOriginalBillPlugin_76", "imc-sim-formplugin"), limitCount));
            return;
        }
        int itemLimitCount = BillHelper.getBillItemLimitCount();
        if (itemSize > itemLimitCount) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("单次提交的单据明细行数不能超过%s。",
                    "AbstractInvoiceOriginalBillWorkbenchPlugin_45", "imc-sim-formplugin"), itemLimitCount));
            return;
        }
        // The async thresholds are passed on so the device dialog receives them as well.
        issuePushAsync(billList, limitBillCount, limitItemCount);
    }

    /**
     * checkBill fills typeSet while it validates. A false result means a tip was already shown, so
     * processing stops without an error.
     */
    private void issuePushSync(DynamicObject[] dynamicObjects) {
        HashSet<Object> typeSet = Sets.newHashSet();
        if (!checkBill(dynamicObjects, typeSet)) {
            return;
        }
        BillHelper.checkIssuePushSpecialCodeRemark(this, dynamicObjects, typeSet);
    }

    /**
     * Runs the same per-bill checks as checkBill, with two differences: a closed bill shows a tip
     * instead of throwing, and red bills get no isSpecialInvoice check. When all checks pass, it
     * opens the device selection dialog with async set to true.
     */
    private void issuePushAsync(DynamicObjectCollection billList, int limitBillCount, int limitItemCount) {
        HashSet<Object> typeSet = new HashSet<>(4);
        for (DynamicObject bill : billList) {
            // operationOriginalBill returning true means the bill's approval status blocks the
            // issuepush operation, so the status name is shown and processing stops.
            if (operationOriginalBill(bill.getString("billstatus"), "issuepush")) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("单据编号“%1$s”的单据审批状态为“%2$s”,不能“一键开票”。",
                                "InvoiceOriginalBillPlugin_78", "imc-sim-formplugin"), bill.getString("billno"),
                        getOriginalBillStatuNameByCode(bill.getString("billstatus"))), 2000);
                return;
            }
            // Bills whose batchstatus is in BillHelper.dealBatchStatusSet are still being handled
            // asynchronously and cannot be issued again.
            if (BillHelper.dealBatchStatusSet.contains(bill.getString("batchstatus"))) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("单据编号“%1$s”的单据异步处理状态为“%2$s”,不能“一键开票”。",
                                "InvoiceOriginalBillPlugin_98", "imc-sim-formplugin"), bill.getString("billno"),
                        BillHelper.getBatchStatusDescription(bill.getString("batchstatus"))), 2000);
                return;
            }
            if (checkBlueInvoiceOriginalBill(bill)) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("单据编号“%s”的单据包含多个“蓝票代码”和“蓝票号码”,不能“一键开票”。",
                        "InvoiceOriginalBillPlugin_35", "imc-sim-formplugin"), bill.getString("billno")), 2000);
                return;
            }
            if ("2".equals(bill.getString("confirmstate"))) {
                this.getView().showTipNotification(ResManager.loadKDString("只支持非“已申请”状态的单据才能进行处理，请重新选择。",
                        "InvoiceOriginalBillPlugin_36", "imc-sim-formplugin"));
                return;
            }
            if (!"0".equals(bill.getString("validstate"))) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("只支持“正常”状态的单据才能进行处理，请重新选择", "InvoiceOriginalBillPlugin_37",
                                "imc-sim-formplugin"));
                return;
            }
            if ("1".equals(bill.getString("closestatus"))) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("只支持关闭状态为“未关闭”的单据进行处理，请重新选择", "InvoiceOriginalBillPlugin_38",
                                "imc-sim-formplugin"));
                return;
            }
            // Each bill is tagged "-1" if BillHelper.isRedInfo says so and "1" otherwise. Two tags
            // in the set mean the batch mixes both kinds.
            if (BillHelper.isRedInfo(bill)) {
                typeSet.add("-1");
            } else {
                typeSet.add("1");
            }
        }
        if (typeSet.size() > 1) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("只有相同的“单据性质”和“发票种类”才能批量操作。", "InvoiceOriginalBillPlugin_0",
                            "imc-sim-formplugin"));
            return;
        }
        HashMap<String, Object> params = Maps.newHashMap();
        // The dialog receives every bill id, and the drawer comes from the first bill only.
        params.put("pks", billList.stream().map(bill -> bill.get("id")).toArray());
        params.put("typeSet", typeSet);
        params.put("drawer", billList.get(0).getString("drawer"));
        params.put("async", true);
        params.put("limitBillCount", limitBillCount);
        params.put("limitItemCount", limitItemCount);
        // The result of the dialog returns through closedCallBack under the callback id
        // "btn_clickopeninvoice", which SimCallBackHelper handles.
        ViewUtil.openDialog(this, params, "sim_select_device", "btn_clickopeninvoice");
    }

    /**
     * Same as the three-argument form with the temp-save preview check turned off.
     */
    public DynamicObject[] checkSpecialBill(Object[] billIds, String description) {
        return checkSpecialBill(billIds, description, false);
    }

    /**
     * Validates the selected bill ids and returns the loaded bills. Null or empty ids return an
     * empty array without any query.
     */
    public DynamicObject[] checkSpecialBill(Object[] billIds, String description, boolean isTempSavePreview) {
        if (billIds == null || billIds.length == 0) {
            return new DynamicObject[0];
        }
        // Issue operations are recognised only by these exact description strings. Other
        // descriptions, such as "作废发票", skip the count, item, red-confirmation and device checks
        // but still get the type and description checks.
        boolean isIssueOperate = "预览开票".equals(description) || "一键开票".equals(description) || "单据处理".equals(description);
        if (isIssueOperate) {
            // 检查单据数量是否超过限制
            int limitCount = BillHelper.getBillLimitCount();
            // The count limit is checked before the database query. For example, with a limit of
            // 200, selecting 201 bills throws at once.
            if (billIds.length > limitCount) {
                throw new KDBizException(String.format(ResManager.loadKDString("最多提交%s个单据",
                        "InvoiceOriginalBillPlugin_76", "imc-sim-formplugin"), limitCount));
            }
        }

        // 查询开票申请单
        DynamicObject[] oriBills = OriginalBillHelper.queryOriginalbillsByIds(billIds);

        // 检查单据分录数量是否超过限制
        if (isIssueOperate) {
            // The item-count limit needs the loaded bills, so it runs after the query. It also
            // runs before the empty-result check.
            checkBillItemLimitSize(oriBills);
        }
        if (oriBills.length == 0) {
            throw new KDBizException(ResManager.loadKDString("未查询到相关开票申请单。", "InvoiceOriginalBillPlugin_12",
                    "imc-sim-formplugin"));
        }
        // Only the temp-save preview path requires positive, all-electronic bills.
        if (isTempSavePreview) {
            checkBillTempSavePreview(oriBills);
        }
        // 校验所选单据类型
        OriginalBillPluginIssueControl.checkOnlyType(oriBills);
        for (DynamicObject oriBill : oriBills) {
            Object billSourceType = oriBill.get("billsourcetype");
            // Red confirmation info is checked per bill for issue operations. checkDescription
            // then validates the operation against each bill's billsourcetype.
            if (isIssueOperate) {
                checkRedConfirmInfo(oriBill, description);
            }
            OriginalBillPluginPreviewIssueControl.checkDescription(description, billSourceType);
        }
        // Only the first bill's invoicetype and iselepaper flag decide whether a device is needed.
        boolean isAllEle = InvoiceUtils.isAllEInvoice(oriBills[0].getString("invoicetype")) ||
                AllEleAuthHelper.isElePaper(oriBills[0].getString("iselepaper"));
        // Non-electronic issue operations need at least one device registered to the first bill's
        // org. A null or empty device list throws.
        if (isIssueOperate && !isAllEle) {
            // 校验是否有匹配的设备
            DynamicObject[] equipment =
                    EquipmentUtil.getEquipmentByOrgId(DynamicObjectUtil.getDynamicObjectLongValue(oriBills[0].get("orgid")));
            if (equipment == null || equipment.length == 0) {
                throw new KDBizException(ResManager.loadKDString("设备不能为空", "InvoiceOriginalBillPlugin_13",
                        "imc-sim-formplugin"));
            }
        }
        return oriBills;
    }

    /**
     * For issue operations, the red-confirmation checks run only when the bill is a
     * red-confirmation bill and has a non-blank infocode. The info check runs first, then the
     * check that its number is unused.
     */
    private void checkRedConfirmInfo(DynamicObject oriBill, String description) {
        if (RedConfirmHelper.isRedConfirmBill(oriBill)) {
            if ("单据处理".equals(description) || "预览开票".equals(description) || "一键开票".equals(description)) {
                String infoCode = oriBill.getString("infocode");
                if (StringUtils.isNotBlank(infoCode)) {
                    RedConfirmHelper.checkOriginalBillRedConfirmInfo(oriBill);
                    RedConfirmHelper.checkRedConfirmBillNoUsed(oriBill);
                }
            } else {
                RedConfirmHelper.checkOriginalBillRedConfirmInfo(oriBill);
                RedConfirmHelper.checkRedConfirmBillNoUsed(oriBill);
            }
        }
    }

    /**
     * 手工关闭单据
     */
    private void closeBill(ListSelectedRowCollection rows) {
        // An empty selection throws before any load, because later steps read the first loaded
        // bill.
        Object[] primaryKeys = rows.getPrimaryKeyValues();
        if (primaryKeys.length == 0) {
            throw new KDBizException(ResManager.loadKDString("请先选择需要关闭的“单据”。", "InvoiceOriginalBillPlugin_14",
                    "imc-sim-formplugin"));
        }
        DynamicObject[] originalBills = BusinessDataServiceHelper.load("sim_original_bill",
                String.join(",", "invoicetype", "orgid",
                        "billproperties", "billcomplete",
                        "systemsource", "closestatus",
                        "billno"),
                new QFilter("id", "in", primaryKeys).toArray());
        // Only one element of this set, whichever the iterator returns first, decides which
        // confirmation text opens.
        HashSet<String> systemSourceSet = new HashSet<>();
        List<String> easSystems = CallbackHelperUtil.getEasSystemSource();
        for (DynamicObject originalBill : originalBills) {
            systemSourceSet.add(originalBill.getString("systemsource"));
        }
        // The close permission is checked against the first bill's org only.
        PermissionHelper.checkOrgPermission(this, ImcPermItemEnum.IMC_CLOSEBILLS,
                Long.valueOf(DynamicObjectUtil.getDynamicObjectLongValue(originalBills[0].get("orgid"))));
        if (easSystems.contains(systemSourceSet.iterator().next())) {
            // Both confirmations are answered in confirmCallBack, where Yes invokes the closebill
            // operation. The two ids differ only in the warning text shown.
            ViewUtil.openConfirm("closeEASBills",
                    ResManager.loadKDString("关闭开票申请单后，将释放上游单据的可下推金额，您可以从上游业务单据重新下推开票申请单进行重开。",
                            "InvoiceOriginalBillPlugin_24",
                            "imc-sim-formplugin"),
                    this,
                    ResManager.loadKDString("取消", "InvoiceOriginalBillPlugin_5", "imc-sim-formplugin"),
                    ResManager.loadKDString("确认", "InvoiceOriginalBillPlugin_6", "imc-sim-formplugin"));
        } else {
            ViewUtil.openConfirm("closeBills",
                    ResManager.loadKDString("关闭开票申请单，将释放上游单据的关联下推金额，您需要从上游单据下推发票云进行重开；不能在开票申请单上继续下推重新开票。",
                            "InvoiceOriginalBillPlugin_25",
                            "imc-sim-formplugin"),
                    this,
                    ResManager.loadKDString("取消", "InvoiceOriginalBillPlugin_5", "imc-sim-formplugin"),
                    ResManager.loadKDString("确认", "InvoiceOriginalBillPlugin_6", "imc-sim-formplugin"));
        }
    }

    /**
     * 作废发票
     */
    private void cancelBillInvoice(ListSelectedRowCollection rows) {
        // Voiding works on exactly one bill. Zero or several selected rows throw.
        Object[] primaryKeyValues = rows.getPrimaryKeyValues();
        if (primaryKeyValues.length == 0) {
            throw new KDBizException(ResManager.loadKDString("请先勾选单据，再进行作废。", "InvoiceOriginalBillPlugin_27",
                    "imc-sim-formplugin"));
        }
        // 只能选择一个单据数据
        if (primaryKeyValues.length > 1) {
            throw new KDBizException(ResManager.loadKDString("一次只能勾选一个单据数据进行作废。",
                    "InvoiceOriginalBillPlugin_28", "imc-sim-formplugin"));
        }
        // "作废发票" is not an issue description, so checkSpecialBill applies only the type and
        // description checks here.
        DynamicObject[] dynamicObjects = checkSpecialBill(rows.getPrimaryKeyValues(), "作废发票");

        CheckCurrentOrgHelper.checkSelectRowsCurrentAuthor(this, ImcPermItemEnum.IMC_SIM_CANCEL_INVOICE, dynamicObjects);

        Map<String, Object> customParams = new HashMap<>(4);
        // Collects the ids of related invoices. It also throws if any of them cannot be voided or
        // if they mix paper kinds.
        Object[] pks = queryBillRelateInvoices(primaryKeyValues[0]);
        if (pks.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("该单据没有关联发票。", "InvoiceOriginalBillPlugin_30",
                    "imc-sim-formplugin"));
            return;
        }
        customParams.put("keys", pks);
        customParams.put("billId", primaryKeyValues[0]);
        customParams.put("ParentForm", "sim_original_bill");
        // Only the first invoice's iselepaper flag picks the dialog. queryBillRelateInvoices has
        // already checked each of its groups for a uniform flag.
        DynamicObject[] invoices = BusinessDataServiceHelper.load("sim_vatinvoice",
                "iselepaper", new QFilter("id", "in", pks).toArray());
        if (AllEleAuthHelper.isElePaper(invoices[0].getString("iselepaper"))) {
            ViewUtil.openDialog(this, ResManager.loadKDString("发票信息", "InvoiceOriginalBillPlugin_97",
                    "imc-sim-formplugin"), customParams, "sim_inv_choose_abo_alle",
                    "msg_inv_abolish");
        } else {
            ViewUtil.openDialog(this, ResManager.loadKDString("发票信息", "InvoiceOriginalBillPlugin_97",
                    "imc-sim-formplugin"), customParams, "sim_inv_choose_abolish",
                    "msg_inv_abolish");
        }
    }

    /**
     * Finds invoice ids related to one bill along two paths. Bills with billsourcetype "C" look up
     * one invoice by the invoicecode and invoiceno stored on the bill. Other bills use their
     * undeleted sim_bill_inv_relation rows, treating each target id both as a red info id and as
     * an invoice id.
     */
    private Object[] queryBillRelateInvoices(Object primaryKeyValue) {
        DynamicObject oriBill = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "sim_original_bill");
        if ("C".equals(oriBill.getString("billsourcetype"))) {
            String invoiceCode = oriBill.getString("invoicecode");// 发票代码
            String invoiceNo = oriBill.getString("invoiceno");// 发票号码
            // A missing code or number means no invoice can be found, so an empty array is
            // returned and the caller shows "no related invoice".
            if (StringUtils.isBlank(invoiceCode) || StringUtils.isBlank(invoiceNo)) {
                return new Object[0];
            } else {
                DynamicObject invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                        String.join(",", "iselepaper", "invoicecode", "invoiceno"),
                        InvoiceQFilterUtil.getInvoiceByCodeAndNo(invoiceCode, invoiceNo).toArray());
                if (invoice == null) {
                    return new Object[0];
                }
                checkInvalidInvoice(new DynamicObject[]{invoice});
                // A non-blank message from isCanRedOrCancelNew means this invoice cannot be
                // voided, and the message is thrown as is.
                String errmsg = FiArFinArBillHelper.isCanRedOrCancelNew(invoice, "");
                if (StringUtils.isNotBlank(errmsg)) {
                    throw new KDBizException(errmsg);
                }
                return new Object[]{invoice.getPkValue()};
            }
        }
        // Relation rows flagged isdelete "Y" are ignored, and each remaining row's tbillid is a
        // candidate target.
        DynamicObject[] array =
                BusinessDataServiceHelper.load("sim_bill_inv_relation", "tbillid",
                        new QFilter("sbillid", "=", primaryKeyValue)
                                .and("isdelete", "!=", "Y")
                                .toArray());
        if (array.length == 0) {
            return new Object[0];
        }
        ArrayList<Object> pks = new ArrayList<>();
        for (DynamicObject object : array) {
            pks.add(object.get("tbillid"));
        }
        Object orgPk = oriBill.getDynamicObject("orgid").getPkValue();
        ArrayList<Object> pkArray = new ArrayList<>();
        // The target ids are first tried as sim_red_info ids. The infocodes of any matches are
        // used to find invoices in the same org as the bill.
        QFilter filter = new QFilter("id", "in", pks.toArray());// 红字信息确认单id
        DynamicObject[] redInfo =
                BusinessDataServiceHelper.load("sim_red_info",
                        PropertieUtil.getAllPropertiesSplitByComma("sim_red_info", true),
                        filter.toArray());
        if (redInfo.length > 0) {
            ArrayList<Object> infoCodes = new ArrayList<>();
            for (DynamicObject object : redInfo) {
                infoCodes.add(object.get("infocode"));
            }
            QFilter invoiceFilter = new QFilter("infocode", "in", infoCodes.toArray())
                    .and("orgid", "=", orgPk);
            DynamicObject[] invoices = BusinessDataServiceHelper.load("sim_vatinvoice",
                    String.join(",", "systemsource", "buyertype",
                            "invoicecode", "invoiceno",
                            "iselepaper"),
                    invoiceFilter.toArray());
            // Each invoice found through red info is added and must pass isCanRedOrCancelNew. The
            // first failure throws.
            for (DynamicObject invoice : invoices) {
                pkArray.add(invoice.getPkValue());
                String errmsg = FiArFinArBillHelper.isCanRedOrCancelNew(invoice, "");
                if (StringUtils.isNotBlank(errmsg)) {
                    throw new KDBizException(errmsg);
                }
            }
            checkInvalidInvoice(invoices);
        }
        // The same target ids are then loaded directly as invoices. Only those with a non-blank
        // invoicecode are kept and checked.
        DynamicObject[] invoiceArray = BusinessDataServiceHelper.load("sim_vatinvoice", String.join(",",
                        "systemsource", "buyertype",
                        "invoicecode", "invoiceno", "iselepaper"),
                new QFilter("id", "in", pks.toArray()).toArray());
        for (DynamicObject invoice : invoiceArray) {
            if (StringUtils.isNotBlank(invoice.getString("invoicecode"))) {
                pkArray.add(invoice.getPkValue());
                String errmsg = FiArFinArBillHelper.isCanRedOrCancelNew(invoice, "");
                if (StringUtils.isNotBlank(errmsg)) {
                    throw new KDBizException(errmsg);
                }
            }
        }
        // The paper-flag check runs on the directly loaded invoices as a group, separately from
        // the red-info group.
        checkInvalidInvoice(invoiceArray);
        return pkArray.toArray();
    }

    /**
     * Every invoice must share the paper classification of the first one. For example, one
     * electronic-paper invoice and one other invoice throw. Null or empty input passes.
     */
    private void checkInvalidInvoice(DynamicObject[] invoiceArray) {
        if (invoiceArray == null || invoiceArray.length == 0) {
            return;
        }
        String isElePaper = invoiceArray[0].getString("iselepaper");
        boolean elePaper = AllEleAuthHelper.isElePaper(isElePaper);
        for (DynamicObject invoice : invoiceArray) {
            boolean invElePaper = AllEleAuthHelper.isElePaper(invoice.getString("iselepaper"));
            if (elePaper != invElePaper) {
                throw new KDBizException(ResManager.loadKDString("所选单据的发票同时包含数电纸票和非数电纸票，请重新选择。",
                        "InvoiceOriginalBillPlugin_33", "imc-sim-formplugin"));
            }
        }
    }

    /**
     * Checks bills for the synchronous issuepush path. Most failures show a tip and return false,
     * but a closed bill throws. typeSet receives "-1" or "1" per bill. When every bill is red, the
     * result comes from isSpecialInvoice with "isNotExsit".
     */
    public boolean checkBill(DynamicObject[] dynamicObjects, HashSet<Object> typeSet) {
        for (DynamicObject bill : dynamicObjects) {
            if (operationOriginalBill(bill.getString("billstatus"), "issuepush")) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("单据编号“%1$s”的单据审批状态为“%2$s”,不能“一键开票”。",
                                "InvoiceOriginalBillPlugin_78", "imc-sim-formplugin"), bill.getString("billno"),
                        getOriginalBillStatuNameByCode(bill.getString("billstatus"))), 2000);
                return false;
            }
            if (BillHelper.dealBatchStatusSet.contains(bill.getString("batchstatus"))) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("单据编号“%1$s”的单据异步处理状态为“%2$s”,不能“一键开票”。",
                                "InvoiceOriginalBillPlugin_98", "imc-sim-formplugin"), bill.getString("billno"),
                        BillHelper.getBatchStatusDescription(bill.getString("batchstatus"))), 2000);
                return false;
            }
            if (checkBlueInvoiceOriginalBill(bill)) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("单据编号“%s”的单据包含多个“蓝票代码”和“蓝票号码”,不能“一键开票”。",
                        "InvoiceOriginalBillPlugin_35", "imc-sim-formplugin"), bill.getString("billno")), 2000);
                return false;
            }
            // confirmstate "2" blocks processing. The message calls it the applied state.
            if ("2".equals(bill.getString("confirmstate"))) {
                this.getView().showTipNotification(ResManager.loadKDString("只支持非“已申请”状态的单据才能进行处理，请重新选择。",
                        "InvoiceOriginalBillPlugin_36", "imc-sim-formplugin"));
                return false;
            }
            // Any validstate other than "0" blocks processing. The message calls "0" the normal
            // state.
            if (!"0".equals(bill.getString("validstate"))) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("只支持“正常”状态的单据才能进行处理，请重新选择", "InvoiceOriginalBillPlugin_37",
                                "imc-sim-formplugin"));
                return false;
            }
            // Unlike the other checks here, a closed bill throws instead of returning false.
            if ("1".equals(bill.getString("closestatus"))) {
                throw new KDBizException(
                        ResManager.loadKDString("只支持关闭状态为“未关闭”的单据进行处理，请重新选择", "InvoiceOriginalBillPlugin_38",
                                "imc-sim-formplugin"));
            }
            if (BillHelper.isRedInfo(bill)) {
                typeSet.add("-1");
            } else {
                typeSet.add("1");
            }
        }
        if (typeSet.size() > 1) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("只有相同的“单据性质”和“发票种类”才能批量操作。", "InvoiceOriginalBillPlugin_0",
                            "imc-sim-formplugin"));
            return false;
        }
        // Once one kind remains, red batches need an extra special-invoice check, and blue batches
        // pass straight through.
        if (typeSet.iterator().next().equals("-1")) {
            return isSpecialInvoice(this, dynamicObjects, "isNotExsit");
        }
        return true;
    }

    /**
     * 查看发票信息
     */
    private void queryInvoices(ListSelectedRowCollection rows) {
        // getRow returns null, after showing a tip, when more than one row is selected.
        Object[] primaryKeyValues = getRow(rows);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("sim_original_bill", "orgid",
                new QFilter("id", "in", primaryKeyValues).toArray());
        // The permission check runs on the loaded bills before the empty-selection guard below.
        CheckCurrentOrgHelper.checkSelectRowsCurrentAuthor(this, ImcPermItemEnum.IMC_SIM_QUERYINVOICES, dynamicObjects);
        if (primaryKeyValues == null || primaryKeyValues.length == 0) {
            return;
        }
        HashMap<String, Object> param = new HashMap<>();
        param.put("orginalBillPrimaryKey", primaryKeyValues);
        ViewUtil.openDialog(this, param, "sim_origin_bill_invoices", null);
    }

    /**
     * 回填发票
     */
    private void addRelateInvoice(ListSelectedRowCollection rows) {
        // Any exception in here, including KDBizException from the helpers, is caught below and
        // shown as a tip instead of an error.
        try {
            Object[] primaryKeyValues = getRelateinvoiceRow(rows);
            if (primaryKeyValues == null) {
                return;
            }
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("sim_original_bill",
                    String.join(",", "orgid", "billstatus", "billno",
                            "confirmstate"
                            , "validstate", "totalamount",
                            "systemsource", "batchstatus"),
                    new QFilter("id", "in", primaryKeyValues).toArray());
            CheckCurrentOrgHelper.checkPermissonAndIsSameOrg(this, ImcPermItemEnum.IMC_SIM_ADDRELATEINVOICE,
                    dynamicObjects);

            // endCount counts bills with validstate "2". The code comments call these ended bills,
            // and their ids in pkList are used to look up existing backfill rows.
            int endCount = 0;
            List<Long> pkList = new ArrayList<>(4);
            BigDecimal allTotalAmount = BigDecimal.ZERO;
            Set<String> systemSourceSet = new HashSet<>(dynamicObjects.length);
            boolean hasXk = false;
            for (DynamicObject dataShelve : dynamicObjects) {
                // The total sums all selected bills, so positive and negative bills can cancel
                // out.
                allTotalAmount = allTotalAmount.add(dataShelve.getBigDecimal("totalamount"));
                if (operationOriginalBill(dataShelve.getString("billstatus"), "addrelateinvoice")) {
                    this.getView().showTipNotification(String.format(
                                    ResManager.loadKDString("单据编号“%1$s”的单据审批状态为“%2$s”,不能“回填发票”。",
                                            "InvoiceOriginalBillPlugin_80", "imc-sim-formplugin"),
                            dataShelve.getString("billno"),
                            getOriginalBillStatuNameByCode(dataShelve.getString("billstatus"))),
                            2000);
                    return;
                }
                // Only confirmstate "0" allows backfilling. The message calls it the not-applied
                // state.
                if (!"0".equals(dataShelve.getString("confirmstate"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("非\"未申请\"的单据不能再手动补充发票",
                            "InvoiceOriginalBillPlugin_41", "imc-sim-formplugin"));
                    return;
                }
                if ("2".equals(dataShelve.getString("validstate"))) {
                    pkList.add(dataShelve.getLong("id"));
                    endCount++;
                }
                if (BillHelper.dealBatchStatusSet.contains(dataShelve.getString("batchstatus"))) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("开票申请单“%1$s”异步处理状态为“%2$s”，不支持回填操作",
                            "InvoiceOriginalBillPlugin_181", "imc-sim-formplugin"), dataShelve.getString("billno"),
                            BillHelper.getBatchStatusDescription(dataShelve.getString("batchstatus"))));
                    return;
                }
                if ("XKQJ".equals(dataShelve.getString("systemsource"))) {
                    hasXk = true;
                }
                // The Excel import source value is mapped to an empty string, so it counts as the
                // same system as bills with a blank source.
                systemSourceSet.add("Kingdee_Excel".equals(dataShelve.getString("systemsource")) ? "" : dataShelve.getString("systemsource"));
            }
            // The check is made on the summed total. For example, bills of +100 and -100 sum to
            // zero and are rejected.
            if (BigDecimalUtil.compareZero(allTotalAmount)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("所选单据合计价税合计为零，不允许回填发票。", "InvoiceOriginalBillPlugin_121",
                                "imc-sim-formplugin"));
                return;
            }
            // The selection must be all ended or all not ended. For example, three bills with one
            // ended are rejected.
            if (endCount == 0 || endCount == dynamicObjects.length) {

            } else {
                this.getView().showTipNotification(ResManager.loadKDString("开票结束的单据，不允许再次回填发票。",
                        "InvoiceOriginalBillPlugin_42", "imc-sim-formplugin"));
                return;
            }
            // Bills from source XKQJ may only be backfilled one at a time.
            if (hasXk && dynamicObjects.length > 1) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("销售发票单推送的单据只允许单张回填!", "InvoiceOriginalBillPlugin_124",
                                "imc-sim-formplugin"));
                return;
            }
            // All bills must come from one system. With the Excel mapping above, an Excel bill and
            // a blank-source bill count as one.
            if (systemSourceSet.size() > 1) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("不同业务系统的单据不能同时回填!", "InvoiceOriginalBillPlugin_125",
                                "imc-sim-formplugin"));
                return;
            }
            HashMap<String, Object> param = new HashMap<>();
            param.put("primaryKey", StringUtils.join(primaryKeyValues, ","));
            // Edit type "1" is the default. It becomes "2" only when every existing backfill row
            // of the ended bills names a detail line.
            String billEditType = "1";
            if (endCount == 0) {// 未结束的可以编辑
                param.put("permitEdit", "true");
            } else {// 已结束的不允许编辑
                // Loads the non-cancelled backfill rows of the ended bills, to decide whether they
                // may be viewed together.
                DynamicObject[] dbRelate = BusinessDataServiceHelper.load("sim_bill_add_invoice",
                        String.join(",", "billdetailid", "serialno"),
                        new QFilter("originalbillid", "in", pkList.toArray())
                                .and(BillHelper.notCancelFilter()).toArray());
                // 可合并的单据可以既有传明细Id又有没传的
                Set<Object> detailIdSet =
                        Stream.of(dbRelate).map(a -> a.getString("billdetailid")).collect(Collectors.toSet());
                List<Object> detailIdSetNotEmpty = detailIdSet.stream()
                        .filter(a -> StringUtils.isNotEmpty(a.toString()))
                        .collect(Collectors.toList());
                // An empty billdetailid marks a backfill made without choosing a detail line.
                // Mixing those rows with detail-specific ones blocks viewing.
                if (detailIdSet.contains("")) {// 说明有未指定明细进行回填
                    if (detailIdSetNotEmpty.size() > 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("所选单据包含两种回填方式，不允许查看回填发票。",
                                "InvoiceOriginalBillPlugin_43", "imc-sim-formplugin"));
                        return;
                    }
                } else {// 都指定了明细进行回填
                    billEditType = "2";
                }
                // All backfill rows must share one serialno. Two batch numbers block viewing.
                if (dbRelate.length > 0) {
                    HashSet<Object> typeSet = new HashSet<>(dbRelate.length);
                    for (DynamicObject invoice : dbRelate) {
                        typeSet.add(invoice.getString("serialno"));
                    }
                    if (typeSet.size() > 1) {
                        this.getView().showTipNotification(ResManager.loadKDString("所选单据包含多个回填批次号，不允许查看回填发票。",
                                "InvoiceOriginalBillPlugin_44", "imc-sim-formplugin"));
                        return;
                    }
                }
                param.put("permitEdit", "false");
            }
            param.put("editType", billEditType);
            // The dialog gets the first bill's org. Its result returns under the callback id
            // "addrelateinvoice".
            param.put("orgId",
                    DynamicObjectUtil.getDynamicObjectLongValue(dynamicObjects[0].get("orgid")));
            ViewUtil.openDialog(this, param, "sim_add_relate_inv", "addrelateinvoice");

        } catch (Exception e) {
            this.getView().showTipNotification(e.getMessage());
        }
    }

    /**
     * 取消回填
     */
    private void cancelRelateInvoice(ListSelectedRowCollection rows) {
        try {
            Object[] primaryKeyValues = getRelateinvoiceRow(rows);
            if (primaryKeyValues == null) {
                return;
            }

            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("sim_original_bill",
                    String.join(",", "orgid", "billstatus", "billno",
                            "confirmstate", "validstate", "id"),
                    new QFilter("id", "in", primaryKeyValues).toArray());

            CheckCurrentOrgHelper.checkPermissonAndIsSameOrg(this, ImcPermItemEnum.IMC_SIM_CANCELRELATEINVOICE,
                    dynamicObjects);

            // As in addRelateInvoice, the selection must be all ended (validstate "2") or all not
            // ended. Only ended bills supply ids for the backfill lookup.
            int endCount = 0;
            List<Long> pkList = new ArrayList<>(4);
            for (DynamicObject dataShelve : dynamicObjects) {
                if (operationOriginalBill(dataShelve.getString("billstatus"), "cancelrelateinvoice")) {
                    this.getView().showTipNotification(String.format(
                                    ResManager.loadKDString("单据编号“%1$s”的单据审批状态为“%2$s”,不能取消“回填”。",
                                            "InvoiceOriginalBillPlugin_81", "imc-sim-formplugin"),
                            dataShelve.getString("billno"),
                            getOriginalBillStatuNameByCode(dataShelve.getString("billstatus"))),
                            2000);
                    return;
                }
                if (!"0".equals(dataShelve.getString("confirmstate"))) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("非“未申请”状态的单据不能取消回填发票。", "InvoiceOriginalBillPlugin_46",
                                    "imc-sim-formplugin"));
                    return;
                }
                if ("2".equals(dataShelve.getString("validstate"))) {
                    pkList.add(dataShelve.getLong("id"));
                    endCount++;
                }
            }
            if (endCount == 0 || endCount == dynamicObjects.length) {

            } else {
                this.getView().showTipNotification(
                        ResManager.loadKDString("非“开票结束”状态的单据，不能取消回填发票。", "InvoiceOriginalBillPlugin_47",
                                "imc-sim-formplugin"));
                return;
            }
            // If no bill is ended, pkList is empty and the lookup is expected to find nothing,
            // which shows the "not found" tip.
            DynamicObject[] relateInvoice = IssueInvoiceControlHelper.findRelateInvoice(pkList);
            if (relateInvoice == null || relateInvoice.length <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString("没有找到对应的回填发票信息。",
                        "InvoiceOriginalBillPlugin_51", "imc-sim-formplugin"));
                return;
            }

            List<Long> relateInvoicepks =
                    Arrays.stream(relateInvoice).map(e -> e.getLong("id")).collect(Collectors.toList());
            // Bill numbers come from the bills that the found backfill records reference, and the
            // confirmation dialog lists them.
            Object[] billpks =
                    Arrays.stream(relateInvoice).map(e -> e.getLong("originalbillid")).toArray();
            QFilter qFilter = new QFilter("id", "in", billpks);
            DynamicObject[] bills = BusinessDataServiceHelper.load("sim_original_bill",
                    "billno", qFilter.toArray());
            List<String> billNos =
                    Arrays.stream(bills).map(e -> e.getString("billno")).collect(Collectors.toList());
            StringBuilder msg = new StringBuilder();
            for (String billNo : billNos) {
                // Each bill number is followed by an HTML line break, so the dialog lists one bill
                // per line.
                msg.append(String.format(ResManager.loadKDString("单据编号:%1$s。%2$s",
                                "InvoiceOriginalBillPlugin_88", "imc-sim-formplugin"),
                        billNo, "<br>"));
            }

            Map<String, Object> customParams = new HashMap<>(4);
            // The title changes when more than one bill is affected. hasMore is set only for more
            // than two.
            if (billNos.size() > 1) {
                customParams.put("title", ResManager.loadKDString("本批次回填包含多个单据，是否全部取消回填？",
                        "InvoiceOriginalBillPlugin_49", "imc-sim-formplugin"));
            } else {
                customParams.put("title", ResManager.loadKDString("本批次回填包含如下单据，是否取消回填？",
                        "InvoiceOriginalBillPlugin_50", "imc-sim-formplugin"));
            }
            customParams.put("msg", msg.toString());
            customParams.put("hasMore", billNos.size() > 2);
            // The dialog receives the backfill record ids, not the bill ids.
            customParams.put("listdata", relateInvoicepks);

            ViewUtil.openDialog(this, customParams, "sim_cancel_relate_invoice", "sim_cancel_relate_invoice_callkey");
        } catch (Exception e) {
            this.getView().showTipNotification(e.getMessage());
        }
    }

    /**
     * 获取查看发票的选中数据，只允许单条
     */
    private Object[] getRow(ListSelectedRowCollection rows) {
        // More than one row shows a tip and returns null. Zero rows return an empty array, which
        // queryInvoices treats as nothing to show.
        Object[] primaryKeyValues = rows.getPrimaryKeyValues();
        if (primaryKeyValues.length > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("单次只能选择一条数据进行查看发票。",
                            "InvoiceOriginalBillPlugin_52", "imc-sim-formplugin"),
                    SimCommonConstant.SHOW_TIME);
            return null;
        }
        return primaryKeyValues;
    }

    /**
     * 获取回填、取消回填的选中数据
     */
    private Object[] getRelateinvoiceRow(ListSelectedRowCollection rows) {
        // An empty selection returns null after a tip. Both backfill handlers stop on null.
        Object[] primaryKeyValues = rows.getPrimaryKeyValues();
        if (primaryKeyValues.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "InvoiceOriginalBillPlugin_1",
                    "imc-sim-formplugin"), SimCommonConstant.SHOW_TIME);
            return null;
        }
        return primaryKeyValues;
    }


    /**
     * Handles hyperlink clicks in the list control billlistap. Each handled field cancels the
     * default link action and opens its own dialog. Unlisted fields keep their default behaviour.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        BillList billList = (BillList) this.getView().getControl("billlistap");
        ListSelectedRow row = billList.getCurrentSelectedRowInfo();
        switch (args.getFieldName()) {
            // The invoice-type link opens the invoice dialog directly, without the permission
            // check that the invoice-number link goes through via queryInvoices.
            case "invoicetype":
                // 直接打开查看发票弹窗
                args.setCancel(true);
                HashMap<String, Object> param = new HashMap<>();
                param.put("orginalBillPrimaryKey", new Object[]{row.getPrimaryKeyValue()});
                ViewUtil.openDialog(this, param, "sim_origin_bill_invoices", null);
                break;
            case "invoiceno":// 发票号超链接 -> 查看发票弹框,逻辑同查看发票按钮
                args.setCancel(true);
                ListSelectedRowCollection rows = new ListSelectedRowCollection();
                rows.add(row);
                queryInvoices(rows);
                break;
            // Both status and batch links reopen the workbench. Only the operatebatch link also
            // passes the batch number.
            case "comprehensivestatus": //打开一键开票导航界面
            case "operatebatch":// 打开一键开票导航界面
                operateBatchRepeat(args, row, args.getFieldName());
                break;
            default:
                break;
        }
    }

    /**
     * 重复进入一键开票工作台
     */
    private void operateBatchRepeat(HyperLinkClickArgs args, ListSelectedRow row, String key) {
        // Reopens the workbench for one bill. The permission and same-org check comes first, and a
        // bill with a blank operatebatch cannot reopen it.
        args.setCancel(true);
        DynamicObject bill = QueryServiceHelper.queryOne("sim_original_bill",
                String.join(",", "operatebatch", "orgid"),
                new QFilter("id", "=", row.getPrimaryKeyValue()).toArray());
        CheckCurrentOrgHelper.checkPermissonAndIsSameOrg(this, ImcPermItemEnum.IMC_SIM_BILL_PROCESS,
                new DynamicObject[]{bill});

        if (StringUtils.isBlank(bill.getString("operatebatch"))) {
            this.getView().showTipNotification(ResManager.loadKDString("开票操作批次号为空，无法再次进入工作台",
                    "InvoiceOriginalBillPlugin_122", "imc-sim-formplugin"), 10000);
            return;
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("repeatInit", "repeatInit");
        params.put("pk", row.getPrimaryKeyValue());
        // The batch number goes into the parameters only for the operatebatch link. The status
        // link sends just repeatInit and the primary key.
        if ("operatebatch".equals(key)) {
            params.put("operatebatch",bill.getString("operatebatch"));
        }
        ViewUtil.openDialog(this, params, "sim_alle_bill_process",
                "sim_alle_bill_process");
    }

    /**
     * 单据回撤
     */
    private void billWithDraw(ListSelectedRowCollection rows) {
        // Exceptions, including the missing seller tax number error, are caught at the end and
        // shown as tips.
        try {
            if (rows.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据",
                        "InvoiceOriginalBillPlugin_54", "imc-sim-formplugin"), SimCommonConstant.SHOW_TIME);
                return;
            }
            // More than 500 selected rows are refused before any load.
            if (rows.getPrimaryKeyValues().length > 500) {
                this.getView().showTipNotification(ResManager.loadKDString("单次回撤最大支持500条。",
                        "InvoiceOriginalBillPlugin_55", "imc-sim-formplugin"), SimCommonConstant.SHOW_TIME);
                return;
            }
            // Only the first selected bill is loaded here, to check that it still exists and has a
            // seller tax number.
            DynamicObject oriBillObj = BusinessDataServiceHelper.loadSingle(rows.get(0).getPrimaryKeyValue(),
                    "sim_original_bill", String.join(",", "salertaxno",
                            "systemsource"));
            if (null == oriBillObj) {
                this.getView().showTipNotification(ResManager.loadKDString("原始单据列表数据已刷新,请重试。",
                        "InvoiceOriginalBillPlugin_56", "imc-sim-formplugin"), SimCommonConstant.SHOW_TIME);
                return;
            }
            String taxNo = oriBillObj.getString("salertaxno");
            if (StringUtils.isBlank(taxNo)) {
                throw new KDBizException(ResManager.loadKDString("销方税号不存在",
                        "InvoiceOriginalBillPlugin_57", "imc-sim-formplugin"));
            }
            DynamicObject[] selOriBillList = BusinessDataServiceHelper.load("sim_original_bill", String.join(",",
                            "orgid", "confirmstate", "billno",
                            "validstate",
                            "billsource", "billstatus", "id", "closestatus", "billsourcetype", "batchstatus"),
                    new QFilter("id", "in", rows.getPrimaryKeyValues()).toArray());
            // The withdraw permission is checked on the loaded bills before the empty-result
            // check.
            CheckCurrentOrgHelper.checkSelectRowsCurrentAuthor(this, ImcPermItemEnum.IMC_BILL_WITHDRAW, selOriBillList);

            if (selOriBillList.length <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString("原始单据列表数据已刷新,请重试。",
                        "InvoiceOriginalBillPlugin_56", "imc-sim-formplugin"), SimCommonConstant.SHOW_TIME);
                return;
            }
            DynamicObject[] relations = BusinessDataServiceHelper.load("sim_bill_inv_relation", String.join(",",
                            "sbillid", "tbillid", "ttable"),
                    new QFilter("sbillid", "in", rows.getPrimaryKeyValues())
                            .and("isdelete", "!=", "Y").toArray());
            // Only bills whose relation rows point at a downstream record that still exists count
            // as linked. Relations to deleted records do not block withdrawal.
            Set<Long> billIdSet = filterBillsWithExistingDownstream(relations);
            for (DynamicObject bill : selOriBillList) {
                // The bills are checked one by one, and the first failing bill shows its tip and
                // stops the whole withdrawal.
                if (!"0".equals(bill.getString("confirmstate"))) {
                    this.getView().showTipNotification(String.format(
                            ResManager.loadKDString("单据编号“%s”：只有“未申请”的开票申请单才能回撤。",
                                    "InvoiceOriginalBillPlugin_59", "imc-sim-formplugin"), bill.getString("billno")));
                    return;
                }
                if (OriginalBillConstant.isSpecialSourcType(bill.getString("billsourcetype"))) {
                    this.getView().showTipNotification(String.format(
                            ResManager.loadKDString("单据编号“%s”：只有普通单支持回退上游单据。",
                                    "InvoiceOriginalBillPlugin_84", "imc-sim-formplugin"), bill.getString("billno")));
                    return;
                }
                if (!"0".equals(bill.getString("validstate"))) {
                    this.getView().showTipNotification(String.format(
                            ResManager.loadKDString("单据编号“%s”：只有单据状态为“正常”的开票申请单才能回撤。",
                                    "InvoiceOriginalBillPlugin_60", "imc-sim-formplugin"), bill.getString("billno")));
                    return;
                }
                if (BillHelper.dealBatchStatusSet.contains(bill.getString("batchstatus"))) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("单据编号“%1$s”的单据异步处理状态为“%2$s”,不支持回退上游单据操作。",
                                    "InvoiceOriginalBillPlugin_99", "imc-sim-formplugin"), bill.getString("billno"),
                            BillHelper.getBatchStatusDescription(bill.getString("batchstatus"))), 2000);
                    return;
                }
                // Only billsource values "2", "3" and "8" may be withdrawn.
                if (!"2".equals(bill.getString("billsource")) && !"3".equals(bill.getString("billsource")) && !"8".equals(bill.getString("billsource"))) {
                    this.getView().showTipNotification(String.format(
                            ResManager.loadKDString("单据编号“%s”：所选开票申请单数据来源不支持回撤。",
                                    "InvoiceOriginalBillPlugin_61", "imc-sim-formplugin"), bill.getString("billno")));
                    return;
                }
                // The bill status must be TEMP_SAVE or NO_APPROVAL_REQUIRED from BillStatusEnum.
                if (!BillStatusEnum.TEMP_SAVE.getCode().equals(bill.getString("billstatus")) &&
                        !BillStatusEnum.NO_APPROVAL_REQUIRED.getCode().equals(bill.getString("billstatus"))) {
                    this.getView().showTipNotification(String.format(
                            ResManager.loadKDString("单据编号“%s”：只有“暂存”或“无需审批”的开票申请单才能回撤。",
                                    "InvoiceOriginalBillPlugin_62", "imc-sim-formplugin"), bill.getString("billno")));
                    return;
                }
                if (billIdSet.contains(bill.getLong("id"))) {
                    this.getView().showTipNotification(String.format(
                            ResManager.loadKDString("单据编号“%s”已关联发票，不支持回撤。",
                                    "InvoiceOriginalBillPlugin_63", "imc-sim-formplugin"), bill.getString("billno")));
                    return;
                }

                if ("1".equals(bill.getString("closestatus"))) {
                    this.getView().showTipNotification(String.format(
                            ResManager.loadKDString("单据已关闭%s不支持回撤",
                                    "InvoiceOriginalBillPlugin_64", "imc-sim-formplugin"), bill.getString("billno")));
                    return;
                }
            }
            // The withdrawal itself runs after the user confirms. The callback id
            // "btn_bill_withdraw" falls through to SimCallBackHelper in confirmCallBack.
            ViewUtil.openNormalConfirm(this, String.format(ResManager.loadKDString("确定回撤%s条单据吗？",
                    "InvoiceOriginalBillPlugin_65", "imc-sim-formplugin"), selOriBillList.length), "btn_bill_withdraw");

        } catch (Exception e) {
            this.getView().showTipNotification(e.getMessage());
        }
    }


    /**
     * 消息弹框确认回调
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Each branch acts only on a Yes answer and re-reads the current list selection instead of
        // keeping the earlier one.
        if (event.getCallBackId().equals("isPreview")) {
            if (event.getResult() == MessageBoxResult.Yes) {
                ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
                // Full bill objects are loaded with the entity type, because the preview needs
                // every field.
                DynamicObject[] bills = BusinessDataServiceHelper.load(rows.getPrimaryKeyValues(),
                        EntityMetadataCache.getDataEntityType("sim_original_bill"));
                billProcessPreView(bills);
            }
        } else if ("chongxiao".equals(event.getCallBackId())) {
            if (event.getResult() == MessageBoxResult.Yes) {
                ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
                Object[] billPks = rows.getPrimaryKeyValues();
                Set<Object> billPkSet = Arrays.stream(billPks).collect(Collectors.toSet());
                // All bills selected at confirmation time are written off in one call, and a
                // success message follows.
                BotpHelper.manualWriteOffArBill(billPkSet);
                this.getView().showSuccessNotification(ResManager.loadKDString("冲销成功。",
                        "InvoiceOriginalBillPlugin_87", "imc-sim-formplugin"), 6000);
            }
        } else if ("closeEASBills".equals(event.getCallBackId()) || "closeBills".equals(event.getCallBackId())) {
            if (event.getResult() == MessageBoxResult.Yes) {
                // The closebill operation runs on the list. Only success shows a message here.
                OperationResult result = getView().invokeOperation("closebill");
                if (result.isSuccess()) {
                    getView().showSuccessNotification(ResManager.loadKDString("关闭成功",
                            "InvoiceOriginalBillPlugin_120", "imc-sim-formplugin"));
                }
            }
        } else if ("negativeBillDiffIssuePush".equals(event.getCallBackId())) {
            if (event.getResult() == MessageBoxResult.Yes) {
                ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
                // The dialog's custom value is parsed as JSON and passed to the issue control
                // unchanged.
                OriginalBillPluginIssueControl.issuePush(this, rows.getPrimaryKeyValues(),
                        JSON.parseObject(event.getCustomVaule()));
            }
        } else if ("negativeBillDiffPreview".equals(event.getCallBackId())) {
            if (event.getResult() == MessageBoxResult.Yes) {
                ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
                DynamicObject[] bills = BusinessDataServiceHelper.load(rows.getPrimaryKeyValues(),
                        EntityMetadataCache.getDataEntityType("sim_original_bill"));
                JSONObject returnData = JSON.parseObject(event.getCustomVaule());
                // Marks the data so the workbench opens at its preview step.
                returnData.put("step", "preview");
                openWorkBench(this, bills, returnData);
            }
        } else {
            // 其余回调（如单据回撤）
            SimCallBackHelper.callBack(this, event);
        }
    }

    /**
     * 弹框关闭回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Every dialog close, such as the device selection or backfill dialogs, is handed to
        // SimCallBackHelper.
        SimCallBackHelper.callBack(this, closedCallBackEvent);
    }

    // 页面释放时清理所选单据的工作台数据
    public void pageRelease(EventObject e) {
        // Workbench data is cleared for the rows still selected when the page is released.
        BillList list = (BillList) this.getView().getControl("billlistap");
        BillHelper.clearWorkbench(list.getSelectedRows());
    }

    /**
     * 校验所选单据是否已关闭，并处理关闭单据按钮
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Rejects clicks on the listed buttons when any selected bill is closed, and handles the
        // closebill button here. The checked set is rebuilt on each click: fixed keys, plus keys
        // from config "needCheckCloseItemKey", minus keys from "needRemoveItemKey". For example,
        // listing "shelve" under the removal key lets closed bills be shelved.
        String itemKey = evt.getItemKey();
        ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows(); // 获取选择的数据行
        // 需要校验关闭状态的按钮
        HashSet<String> needCheckKeySet = new HashSet<>();
        Collections.addAll(needCheckKeySet, "bill_process_preview", "cancel_invoice", "bill_process", "bill_pratiques_part", "addrelateinvoice", "cancelrelateinvoice", "baritemap", "bill_red_reopen", "bill_invalid", "bill_invalid_reopen", "bill_reopen", "shelve", "recovery");
        Set<String> itemKeys = ImcConfigUtil.getConfigStringArray("CheckCloseItemKey", "needCheckCloseItemKey");//已关闭单据提醒的维护清单
        needCheckKeySet.addAll(itemKeys);
        Set<String> removeItemKeys = ImcConfigUtil.getConfigStringArray("CheckCloseItemKey", "needRemoveItemKey");//不需要校验关闭的操作项维护
        Set<String> needCheckKeyList = needCheckKeySet.stream().filter(o -> !removeItemKeys.contains(o)).collect(Collectors.toSet());
        // No check is made without a selection. A single closed bill throws, which stops the click
        // before itemClick runs.
        if (needCheckKeyList.contains(itemKey) && rows.size() > 0) {
            //校验已关闭的单据
            DynamicObject[] oriBills = BusinessDataServiceHelper.load("sim_original_bill",
                    String.join(",", "closestatus", "billno"),
                    new QFilter("id", "in", rows.getPrimaryKeyValues()).toArray());
            for (DynamicObject oriBill : oriBills) {
                if ("1".equals(oriBill.getString("closestatus"))) {
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("所选单据“%s”为已关闭单据，请重新选择。", "InvoiceOriginalBillPlugin_69",
                                    "imc-sim-formplugin"), oriBill.getString("billno")));
                }
            }
        }
        // closeBill throws or opens a confirmation. The click is then cancelled so the empty
        // closebill case in itemClick is not relied on.
        if ("closebill".equals(itemKey)) {
            closeBill(rows);
            evt.setCancel(true);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        // Only issuepush changes its option, and every other operation keeps its configured value.
        if ("issuepush".equals(operate.getOperateKey())) {
            operate.getOption().setVariableValue("batchop_batchsize", "0");// “批量操作单次处理记录数”设为0

        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        // Reverse operations, as OriginSelectInvoiceControl classifies them, open the invoice
        // choice only when the operation succeeded.
        if (OriginSelectInvoiceControl.isReverseOperation(operateKey)) {
            if (args.getOperationResult().isSuccess()) {
                openSelectInvoice(args, operateKey);
            }
        } else if ("trackupori".equals(operateKey)) {
            // trackupori and next_query run whatever the operation result. next_query uses the
            // current selection.
            BillHelper.originalBillTrackup(this);
        } else if ("next_query".equals(operateKey)) {
            BillHelper.nextQuery(this, getSelectedRows().getPrimaryKeyValues());
        } else if ("issuepush".equals(operateKey)) {
            // issuePush checks the operation result itself.
            issuePush(args);
        }
    }

    private void openSelectInvoice(AfterDoOperationEventArgs args, String operateKey) {
        // The successful bills are taken from the result's bill-number map. Its keys are parsed as
        // longs, for example "123" becomes 123L.
        Map<Object, String> billNos = args.getOperationResult().getBillNos();
        Object[] keys =
                billNos.keySet().stream().map(e -> Long.parseLong(e.toString())).toArray();
        DynamicObject[] bills = BusinessDataServiceHelper.load("sim_original_bill",
                PropertieUtil.getAllPropertiesSplitByComma("sim_original_bill"),
                new QFilter("id", "in", keys).toArray());
        // 涉及到纸质发票, 才需要进行开票终端, 数电只需要提示
        for (DynamicObject bill : bills) {
            // A single foreign-currency bill stops the operation with a tip naming the operation.
            if (CurrencyHelper.isFrom(bill.getDynamicObject("fromcurr"))) {
                this.getView()
                        .showTipNotification(String.format(
                                ResManager.loadKDString(
                                        "所选单据包含外币单据，不支持在开票申请单进行%s操作。",
                                        "InvoiceOriginalBillPlugin_70",
                                        "imc-sim-formplugin"),
                                OriginSelectInvoiceControl.getReverseOperateName(operateKey)));
                return;
            }
            String invoiceType = bill.getString("invoicetype");
            // Only non-all-electronic bills get the machine-number check. The helper is
            // responsible for rejecting a mismatch.
            if (!InvoiceUtils.isAllEInvoice(invoiceType)) {
                // 检查机器编号
                EquipmentHelper.checkIssueOriginalBillJQBH(bill);
            }
        }
        HashMap<String, Object> param = Maps.newHashMap();
        param.put("keys",
                keys);
        param.put("operateKey",
                operateKey);
        String operate;
        // The label only fills the "nothing to process" tip. Anything that is neither an invalid
        // nor a red operation is labelled as reissue.
        if (OriginSelectInvoiceControl.isInvalidOperation(operateKey)) {
            operate = "作废";
        } else if (OriginSelectInvoiceControl.isRedOperation(operateKey)) {
            operate = "红冲";
        } else {
            operate = "重开";
        }
        LOGGER.info(String.format("openSelectInvoice keys:%s",
                keys));
        // Invoices are filtered per bill and operation. An empty result shows a tip and opens no
        // dialog.
        List<DynamicObject> invoiceList = OriginSelectInvoiceControl.geFilterInvoice(keys, operateKey);
        if (CollectionUtils.isEmpty(invoiceList)) {
            this.getView()
                    .showTipNotification(String.format(ResManager.loadKDString("没有可以%s数据。",
                            "InvoiceOriginalBillPlugin_83", "imc-sim-formplugin"), operate));
            return;
        }
        param.put("invoiceList",
                invoiceList);
        LOGGER.info(String.format("openSelectInvoice invoiceList:%s",
                invoiceList));
        // The chosen invoices and the operation key go to the selection dialog, whose result
        // returns under SIM_ORIGIN_SELECT.
        ViewUtil.openDialog(this, param, SIM_ORIGIN_SELECT, SIM_ORIGIN_SELECT);
    }

    /**
     * 过滤出下游单据存在的回填记录，只有下游存在的关联单据才允许回退
     *
     * @param relations 所有的回填关联记录
     * @return 下游单据在 DB 中存在的开票申请单 id 集合（即真正能回退的单据）
     */
    protected Set<Long> filterBillsWithExistingDownstream(DynamicObject[] relations) {
        // Returns the source bill ids whose downstream record still exists. Relations are grouped
        // by ttable, each table is queried once for the referenced ids, and relations with a blank
        // ttable or a null or zero tbillid are dropped. For example, bill A→(t_x, 5) and bill
        // B→(t_x, 6) with only 5 present in t_x gives {A}.
        if (relations == null || relations.length == 0) {
            return Collections.emptySet();
        }
        // 按下游表分组
        Map<String, List<DynamicObject>> relationsByTable = Stream.of(relations)
                .filter(r -> StringUtils.isNotBlank(r.getString("ttable")))
                .collect(Collectors.groupingBy(r -> r.getString("ttable")));

        Set<Long> validBillIds = new HashSet<>();

        for (Map.Entry<String, List<DynamicObject>> entry : relationsByTable.entrySet()) {
            String tTable = entry.getKey();
            List<DynamicObject> list = entry.getValue();
            Set<Long> tBillIds = list.stream()
                    .map(r -> r.getLong("tbillid"))
                    .filter(id -> id != null && id != 0L)
                    .collect(Collectors.toSet());
            if (tBillIds.isEmpty()) {
                continue;
            }
            Set<Long> existIds;
            // If a downstream table cannot be queried, every source id in that group is treated as
            // linked. Withdrawal is then refused for those bills rather than allowed.
            try {
                existIds = QueryServiceHelper.query(tTable, "id",
                        new QFilter("id", "in", tBillIds).toArray())
                        .stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
            } catch (Exception e) {
                // 查询下游表异常时容错：不做过滤，保持原有逻辑
                LOGGER.warn("filterBillsWithExistingDownstream query ttable[" + tTable + "] error, fallback to all", e);
                list.forEach(r -> validBillIds.add(r.getLong("sbillid")));
                continue;
            }
            for (DynamicObject relation : list) {
                // A bill is added when any one of its relations points at an existing record, even
                // if its other relations point at missing ones.
                if (existIds.contains(relation.getLong("tbillid"))) {
                    validBillIds.add(relation.getLong("sbillid"));
                }
            }
        }
        return validBillIds;
    }
}
