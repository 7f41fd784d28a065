/*
 * List-page behaviour for sim_red_info records: toolbar clicks are routed to methods that load the
 * selected rows, check their status, source, internal bill status and org, and then open a dialog
 * or page or issue red invoices directly. The BILL_STATUS_OPERATION table, read through
 * operationRedInfo, decides for the edit, red-issue and rollback checks whether the internal bill
 * status allows an action key. Confirm dialogs opened by issueRedInvoice and preRollBack carry
 * callback ids that confirmCallBack hands to SimCallBackHelper, which performs the follow-up work.
 * setFilter and filterContainerInit shape what the list shows and its default org filter.
 */
package kd.imc.sim.formplugin.redinfo;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.table.RedInfoConstant;
import kd.imc.bdm.common.enums.CancelRedEum;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.helper.HiddenButtonHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.helper.CheckCurrentOrgHelper;
import kd.imc.sim.common.helper.RedInfoHelper;
import kd.imc.sim.common.helper.SimCallBackHelper;
import kd.imc.sim.common.service.InvoiceCheckService;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.formplugin.editorg.EditOrgController;

/**
 * 红字信息表列表插件
 **/
public class RedInfoListPlugin extends AbstractListPlugin {
    /**
     * Appends a filter to the list query so rows whose infosource is "6" never appear; any custom
     * filters already in the event are kept, not replaced.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        QFilter idFilter = new QFilter("infosource","!=","6");
        //根据QFilter进行过滤操作
        e.getCustomQFilters().add(idFilter);
    }

    @Override
    public void afterCreateNewData(EventObject e){
        // Hides the toolbar item keyed "close" each time the list creates its data.
        HiddenButtonHelper.hideClose(this, new String[]{"close"});
    }

    /**
     * Routes each toolbar key to its handler; a key not listed hits the empty default and nothing
     * happens.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // 判断单击的按钮
        switch (evt.getItemKey()) {
            case "btn_add":
                ViewUtil.openDialog(this,
                        ResManager.loadKDString("发票基本信息", "RedInfoListPlugin_0", "imc-sim-formplugin"),
                        null, "sim_red_info_dialog", "sim_red_info_dialog");
                break;
            case "btn_modify":
                updateRedInfo();
                break;
            case "btn_red":
                chechRedInfoSpecialCodeRemark();
                break;
            case "btn_download":
                ViewUtil.openDialog(this, ResManager.loadKDString("红字信息表下载", "RedInfoListPlugin_1", "imc-sim-formplugin")
                        , null, "sim_red_info_download", "sim_red_info_download");
                break;
            case "btn_import":
                // The permission check and the org sales-info lookup both run before the import
                // dialog opens, so the dialog is reached only after both calls return.
                PermissionHelper.checkPermission(this, ImcPermItemEnum.IMC_IMPORT);
                TaxUtils.getSaleInfoByOrg();
                ViewUtil.openDialog(this, null, "sim_red_info_import", "sim_red_info_import");
                break;
            case "rollbackori":
                preRollBack();
                break;
            case "nextquery":
                nextQuery();
                break;
            case "editOrg":
                editOrg();
                break;
            default:
        }
    }

    /**
     * 维护组织
     */
    private void editOrg(){
        // 选中行的值
        Object[] primaryKeyValues = ((IListView) this.getView()).getSelectedRows().getPrimaryKeyValues();
        // An empty selection returns silently here, while the other actions show a "select data"
        // tip.
        if (primaryKeyValues.length == 0) {
            return;
        }
        DynamicObject[] redInfos = BusinessDataServiceHelper.load(primaryKeyValues,
                EntityMetadataCache.getDataEntityType("sim_red_info"));
        // Collects the distinct org ids of the selection; the loop stops at the first row whose
        // status is "4" or whose infosource is not in INFO_SOURCES_ORG_EDITABLE, so later rows are
        // not examined.
        Set<Long> orgSet = Sets.newHashSetWithExpectedSize(1);
        for (DynamicObject redInfo : redInfos) {
            if ("4".equals(redInfo.getString("status"))){
                this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("%s已开票，不能进行修改。",
                                "RedInfoListPlugin_2", "imc-sim-formplugin"), redInfo.getString("billno")), 2000);
                return;
            }
            if (!RedInfoConstant.INFO_SOURCES_ORG_EDITABLE.contains(redInfo.getString("infosource"))){
                this.getView().showTipNotification(ResManager.loadKDString("数据来源为“税局下载”、“手工新增”、“批量导入”、“单据手工输入”才能进行修改。",
                        "RedInfoListPlugin_3", "imc-sim-formplugin"), 2000);
                return;
            }
            orgSet.add(DynamicObjectUtil.getDynamicObjectLongValue(redInfo.get("org")));
        }
        // Example: rows from orgs 100, 100 and 200 give a set of size 2 and the action is refused;
        // 100, 100, 100 give size 1 and it goes on.
        if (orgSet.size() > 1){
            this.getView().showTipNotification(ResManager.loadKDString("只能对相同业务单元数据进行操作",
                            "RedInfoListPlugin_4", "imc-sim-formplugin"), 2000);
            return;
        }
        // After the size check the set holds one org id, and the permission check is made against
        // that org.
        PermissionHelper.checkPermission("sim", "sim_red_info", orgSet.toArray(new Long[0])[0], ImcPermItemEnum.IMC_SIM_RED_INFO_EDIT_ORG);
        // Once every row shares one org, the first row's org is the same id that went into the
        // permission check.
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(redInfos[0].get("org"));
        new EditOrgController().openEditOrgView(this, orgId,
                ResManager.loadKDString("维护组织", "RedInfoListPlugin_5", "imc-sim-formplugin"));

    }


    /**
     * Opens tracking lists of the invoices linked by infocode to the selected records, splitting
     * them into unfinished and issued invoices.
     */
    private void nextQuery() {
        // 选中行的值
        Object[] primaryKeyValues = ((IListView) this.getView()).getSelectedRows().getPrimaryKeyValues();
        if (primaryKeyValues.length == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择要执行的数据", "RedInfoListPlugin_6", "imc-sim-formplugin"));
            return;
        }
        // 只能查询状态为3或4的红字信息表
        DynamicObject[] redInfos = BusinessDataServiceHelper.load("sim_red_info",
                String.join(",", "infocode", "status", "org"),
                new QFilter("id", "in", primaryKeyValues)
                        .and("status", "in", new String[]{"3", "4"}).toArray());
        // The org permission check runs on the rows left after the status filter, so selected rows
        // with other statuses are not checked or followed.
        CheckCurrentOrgHelper.checkSelectRowsCurrentAuthor(this,
                ImcPermItemEnum.IMC_NEXT_QUERY, redInfos);
        // Empty when none of the selected rows has status "3" or "4".
        if (redInfos.length == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("无关联“发票”。", "RedInfoListPlugin_7", "imc-sim-formplugin"));
            return;
        }

        Set<Object> successInvIds = new HashSet<>(primaryKeyValues.length);
        Set<Object> unSuccessInvIds = new HashSet<>(primaryKeyValues.length);
        // Blank infocodes are dropped so the invoice query only matches real codes.
        Object[] infoCodes = Stream.of(redInfos).map(redInfo -> redInfo.getString("infocode"))
                .filter(StringUtils::isNotBlank).toArray();
        DynamicObject[] invoiceList = BusinessDataServiceHelper.load("sim_vatinvoice", "issuestatus"
                , new QFilter("infocode", "in", infoCodes).toArray());
        // An invoice goes to the success set only when its issuestatus equals IssueStatusEnum.ok's
        // code; any other value, including null, sends it to the unsuccessful set.
        for (DynamicObject invoice : invoiceList) {
            if (IssueStatusEnum.ok.getCode().equals(invoice.getString("issuestatus")))
                successInvIds.add(invoice.getPkValue());
            else
                unSuccessInvIds.add(invoice.getPkValue());
        }
        // Reached when no invoice carries any of the collected infocodes, including the case where
        // every code was blank.
        if (CollectionUtils.isEmpty(unSuccessInvIds) && CollectionUtils.isEmpty(successInvIds)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("没有关联数据", "RedInfoListPlugin_8", "imc-sim-formplugin"));
            return;
        }

        // 打开列表
        if (!CollectionUtils.isEmpty(unSuccessInvIds)) {
            // With a mixed result both lists open: unfinished invoices in sim_invoice_wait, issued
            // ones in sim_vatinvoice.
            ViewUtil.openTrackListPage(this, "sim_invoice_wait", unSuccessInvIds);
        }
        if (!CollectionUtils.isEmpty(successInvIds)) {
            ViewUtil.openTrackListPage(this, "sim_vatinvoice", successInvIds);
        }

    }

    /**
     * 校验已选择数据后冲红开票
     */
    public void chechRedInfoSpecialCodeRemark() {
        // Checks that something is selected and hands off to issueRedInvoice, which repeats the
        // same empty-selection check.
        ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
        if (rows.size() == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择要执行的数据", "RedInfoListPlugin_6", "imc-sim-formplugin"));
            return;
        }
        issueRedInvoice();
    }

    /**
     * 修改
     */
    private void updateRedInfo() {
        // Editing needs exactly one selected row; none or several gives the same tip.
        ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
        if (CollectionUtils.isEmpty(rows) || rows.getPrimaryKeyValues().length != 1) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择一行数据进行操作。", "RedInfoListPlugin_12", "imc-sim-formplugin"));
            return;
        }
        // Loads the full record because its org, infosource, billstatus and infocode are all read
        // below.
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(rows.get(0).getPrimaryKeyValue(), "sim_red_info");
        PermissionHelper.checkPermission("sim", "sim_red_info",
                DynamicObjectUtil.getDynamicObjectLongValue(obj.get("org")),
                ImcPermItemEnum.ITEM_EDIT);

        // Records with infosource "5" or "10" cannot be edited here; these are the same two
        // sources that preRollBack requires.
        if ("5".equals(obj.getString("infosource"))
                || "10".equals(obj.getString("infosource"))) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("选择的红字信息表已关联开票申请单，不能编辑，可以点击“流水号”查看详情。", "RedInfoListPlugin_13", "imc-sim-formplugin"));
            return;
        }

        // operationRedInfo returns true when the record's billstatus does not list "btn_modify";
        // by the table only TEMP_SAVE and NO_APPROVAL_REQUIRED statuses allow it.
        if (operationRedInfo(obj.getString("billstatus"),"btn_modify")) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("选择的红字信息表内部审核状态为“不可编辑”,可点击“流水号”查看详情。", "RedInfoListPlugin_14", "imc-sim-formplugin"));
            return;
        }

        // Any non-blank infocode blocks editing, whatever the record's status field holds.
        if (StringUtils.isNotBlank(obj.getString("infocode"))){
            this.getView().showTipNotification(ResManager.loadKDString("只有“未上传”和“审核失败”状态下支持编辑。",
                    "RedInfoListPlugin_15", "imc-sim-formplugin"));
            return;
        }

        Map<String, Object> map = Maps.newHashMapWithExpectedSize(1);
        map.put("sim_red_info", rows.get(0).getPrimaryKeyValue());
        // The tab id includes the primary key, so each record gets its own edit tab id and opening
        // the same record again reuses that id.
        ViewUtil.openMainNewTabPage(this, "redInfoEdit" + rows.get(0).getPrimaryKeyValue(), map, "sim_red_info_edit", "sim_red_info_edit",
                ResManager.loadKDString("红字信息表编辑", "RedInfoListPlugin_16", "imc-sim-formplugin"));
    }

    /**
     * 冲红开票
     */
    public void issueRedInvoice() {
        // Issues red invoices for the selected records: one row goes to a dedicated page, several
        // rows are issued here one by one.
        ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
        if (rows.size() == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择要执行的数据", "RedInfoListPlugin_6", "imc-sim-formplugin"));
            return;
        }
        DynamicObject[] redInfoDynamicObjects = BusinessDataServiceHelper.load(
                rows.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType("sim_red_info"));

        // Runs the rollback permission item and the same-org check before any per-row validation.
        CheckCurrentOrgHelper.checkPermissonAndIsSameOrg(this, ImcPermItemEnum.IMC_SIM_ROLLBACK_1, redInfoDynamicObjects);

        // Throws on the first invalid row, which aborts the whole action before anything is
        // issued.
        checkRedInfo(redInfoDynamicObjects);
        //检查冲销发票 --取消确认信息
        JSONObject param = BotpHelper.cancelOrRedArInvoice(redInfoDynamicObjects, CancelRedEum.ISSUE_RED_INFO);
        Object[] primaryKeyValues = rows.getPrimaryKeyValues();
        // A single selection is not issued here; the record id is passed to the
        // sim_red_info_openinvoice page, which takes over.
        if (primaryKeyValues.length == 1) {
            Map<String, Object> map = Maps.newHashMapWithExpectedSize(1);
            map.put("id", rows.get(0).getPrimaryKeyValue());
            ViewUtil.openMainNewTabPage(this, null, map,
                    "sim_red_info_openinvoice", "sim_red_info_openinvoice");
            return;
        }
        Integer billPksSize = param.getInteger("billPksSize");
        // When receivable bills would be reversed, the JSON is parked in the page cache and a
        // confirm dialog with callback id "cancelOrRedArInvoice" is opened; the issuing then
        // depends on confirmCallBack and SimCallBackHelper.
        if (billPksSize > 0) {
            this.getPageCache().put("cancelOrRedArInvoiceBillPks", param.toJSONString());
            ViewUtil.openNormalConfirm(this,
                    ResManager.loadKDString("开票申请单已确认应收，红冲发票将冲销开票申请单所关联的财务应收单，是否继续？",
                            "RedInfoListPlugin_38", "imc-sim-formplugin"), "cancelOrRedArInvoice");
            return;
        }

        // Besides deciding on the receivable tip, this validates every row through
        // InvoiceCheckService and throws on the first error, so it must run before the issuing
        // loop.
        boolean showTip = isShowArTip(redInfoDynamicObjects);

        // A Set merges identical messages: three rows failing with the same text produce it once.
        Set<String> errMsg = new HashSet<>(redInfoDynamicObjects.length);
        int successNum = 0;
        // Each row is issued on its own; a failed row only adds its message and the loop goes on
        // with the next one.
        for (DynamicObject redInfoDynamicObject : redInfoDynamicObjects) {
            //开票上传之前删除待抽取发票
            RedInfoHelper.queryWaitInvoiceByInfoCodeThenDelete(redInfoDynamicObject);

            // Builds an invoice object from the red-info record and sends it for issuing; the
            // response's error code decides success.
            DynamicObject invoiceObj = RedInfoHelper.redInfoToInvoice(redInfoDynamicObject);
            MsgResponse response = IssueInvoiceService.doIssueInvoice(invoiceObj);

            // On success the returned invoice code and number are copied back and status becomes
            // "4", the value checkRedInfo later rejects as already issued.
            if (ErrorType.SUCCESS.getCode().equals(response.getErrorCode())) {
                JSONObject json = JSONObject.parseObject(response.getRespData());
                redInfoDynamicObject.set("invoicecode", json.get("invoicecode"));
                redInfoDynamicObject.set("invoiceno", json.get("invoiceno"));
                redInfoDynamicObject.set("status", "4");
                Object issueTime = json.get("issuetime");
                // When the response has no issue time, the current time is stored instead;
                // otherwise the returned string is converted by handleIssueTime.
                if (issueTime == null) {
                    redInfoDynamicObject.set("issuetime", new Date());
                }else {
                    redInfoDynamicObject.set("issuetime", IssueInvoiceService.handleIssueTime(String.valueOf(json.get("issuetime"))));
                }

                // Each success is saved immediately, so rows issued earlier stay saved even if
                // later rows fail.
                SaveServiceHelper.update(redInfoDynamicObject);
                successNum++;
            } else {
                errMsg.add(response.getErrorMsg());
            }
        }
        // The list is refreshed and cleared before any message, so the user sees updated statuses.
        refreshList();
        if (!CollectionUtils.isEmpty(errMsg)){
            String errMsgs = String.join(",", errMsg);
            // Example: two rows succeed and one fails with showTip true; the message becomes the
            // receivable tip, a line break, the "partial failure" label and the joined errors.
            if (showTip && successNum>0){
                String msg = ResManager.loadKDString("部分红冲失败原因:", "RedInfoListPlugin_37", "imc-sim-formplugin");
                errMsgs = BotpHelper.getRedFiTip()+System.lineSeparator()+msg+errMsgs;
            }
            this.getView().showErrorNotification(String.join(",", errMsgs));
        }else {
            // With no errors, the receivable tip is shown for 8000 ms only when it applies and at
            // least one row succeeded.
            if (showTip && successNum>0)
                this.getView().showTipNotification(BotpHelper.getRedFiTip(), 8000);
        }
    }

    /**
     * Returns true when any row needs the receivable tip; once set the flag stays true, but the
     * loop still runs so every row is validated.
     */
    private boolean isShowArTip(DynamicObject[] redInfoDynamicObjects) {
        boolean showTip = false;
        for (DynamicObject dynamicObject : redInfoDynamicObjects) {
            String errorMsg = InvoiceCheckService.checkParams(dynamicObject, false);
            if (!StringUtils.isEmpty(errorMsg)) {
                throw new KDBizException(errorMsg);
            }
            if (!showTip && BotpHelper.isRedConfirmOrInfoNeedShowArTip(dynamicObject)) {
                showTip = true;
            }
        }
        return showTip;
    }

    /**
     * Validates each row for red issuing: billstatus must allow "btn_red" (AUDIT_SUCCESS or
     * NO_APPROVAL_REQUIRED), status must be "3" with an infocode, and the seller's machine number
     * must not be disabled.
     */
    private void checkRedInfo(DynamicObject[] dynamicObjects) {
        Set<String> orgSet = Sets.newHashSetWithExpectedSize(dynamicObjects.length);
        for (DynamicObject dataEntity : dynamicObjects) {
            // Org ids are gathered during the loop but compared after it, so a row-level error is
            // reported before a mixed-org error.
            orgSet.add(dataEntity.getDynamicObject("org").getString("id"));
            if (operationRedInfo(dataEntity.getString("billstatus"), "btn_red")) {
                throw new KDBizException(String.format(ResManager.loadKDString("流水号%1s的红字信息表“内部审核状态”为“%2$s”，不能“红冲”。",
                        "RedInfoListPlugin_32", "imc-sim-formplugin"),
                        dataEntity.getString("infoserialno"),
                        getRedInfoBillStatuNameByCode(dataEntity.getString("billstatus"))));
            }

            String status = dataEntity.getString("status");
            // Status "4" gets its own message before the general status check below.
            if ("4".equals(status)) {
                throw new KDBizException(MessageFormat.format(ResManager.loadKDString("流水号已开票，不能重复“开票”。"
                        , "RedInfoListPlugin_19", "imc-sim-formplugin"), dataEntity.getString("infoserialno")));
            }
            // Since "4" is handled above, this catches every other status than "3", plus a "3"
            // whose infocode is blank.
            if (!"3".equals(dataEntity.getString("status"))
                    || StringUtils.isBlank(dataEntity.getString("infocode"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("流水号%s审核失败，无法进行红冲。", "RedInfoListPlugin_20", "imc-sim-formplugin"),
                        dataEntity.getString("infoserialno")));
            }
            String sellerTaxNo = dataEntity.getString("salertaxno");
            String jqbh = dataEntity.getString("jqbh");
            // Checks the seller tax number together with the stored machine number; a disabled
            // pair stops red issuing.
            if (EquipmentHelper.isDisableJQBH(sellerTaxNo, jqbh)) {
                throw new KDBizException(String.format(ResManager.loadKDString("税号“%1$s”启用机器编号“%2$s”不存在，无法进行红冲。"
                        , "RedInfoListPlugin_33", "imc-sim-formplugin"), sellerTaxNo, jqbh));
            }
        }
        if (orgSet.size() > 1) {
            throw new KDBizException(ResManager.loadKDString("当前操作数据来源于多个不同核算组织，请选择同一核算组织的数据操作",
                    "RedInvoiceTreeListPlugin_0", "imc-sim-formplugin"));
        }
    }

    /**
     * For submit and revoke, replaces the framework message with a count summary when any errors
     * exist; otherwise just refreshes the list.
     */
    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        OperationResult result = afterDoOperationEventArgs.getOperationResult();
        switch (afterDoOperationEventArgs.getOperateKey()) {
            case "btn_submit":
            case "btn_revoke":
                if (!CollectionUtils.isEmpty(result.getAllErrorOrValidateInfo())){
                    afterDoOperationEventArgs.getOperationResult().setShowMessage(false);
                    // Counts every error entry, one per IOperateInfo. Example: bill count 5 with
                    // two entries gives "total 5, success 3, failed 2".
                    long errorSize = result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getPkValue).count();
                    // The operation name in the summary is "revoke" for btn_revoke and "upload"
                    // for btn_submit; the detail text joins all error messages line by line.
                    this.getView().showMessage(String.format(ResManager.loadKDString("共%1$s%2$s条，成功%3$s条，失败%4$s条。",
                            "RedInfoListPlugin_34", "imc-sim-formplugin"),
                            "btn_revoke".equals(afterDoOperationEventArgs.getOperateKey())?
                                    ResManager.loadKDString("撤销", "RedInfoListPlugin_23", "imc-sim-formplugin") : ResManager.loadKDString("上传", "RedInfoListPlugin_24", "imc-sim-formplugin"),
                            result.getBillCount(), result.getBillCount()-errorSize, errorSize),
                            result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.joining(System.lineSeparator())), MessageTypes.Default);
                } else{
                    refreshList();
                }
                break;
            case "trackup":
                // After a successful trackup, the tracking view is opened for the rows still
                // selected in the list.
                if (afterDoOperationEventArgs.getOperationResult().isSuccess())
                    //监控到操作结束后执行代码
                    BillHelper.trackup(this, "sim_red_info", ((IListView) this.getView()).getSelectedRows().getPrimaryKeyValues());
                break;
        }
    }

    /**
     * Selection is cleared before refreshing so rows picked before the operation do not stay
     * selected.
     */
    private void refreshList() {
        IListView view = (IListView) this.getView();
        view.clearSelection();
        view.refresh();
    }


    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        // Only the infoserialno link is handled; clicks on other link fields keep the default
        // behaviour.
        if ("infoserialno".equals(fieldName)) {
            // Cancels the default link action so the record opens only in the modal view below.
            args.setCancel(true);
            // The grid is looked up by the key "billlistap", and the clicked row supplies the
            // record to show.
            BillList billList = (BillList) this.getView().getControl("billlistap");
            // 1. 获取选择行的信息，获取行信息
            ListSelectedRow row = billList.getCurrentSelectedRowInfo();
            // 2. 使用内部页面标识，打开内部页面
            BillShowParameter listParam = new BillShowParameter();
            listParam.setPkId(row.getPrimaryKeyValue());
            // 设置查看的状态
            listParam.setStatus(OperationStatus.VIEW);
            listParam.getOpenStyle().setShowType(ShowType.Modal);
            listParam.setFormId("sim_red_info");
            // The close callback id "sim_red_info" lets closedCallBack route the return through
            // SimCallBackHelper.
            listParam.setCloseCallBack(new CloseCallBack(this, "sim_red_info"));
            // The custom parameter lets the opened form tell that it was opened from this list
            // link.
            listParam.setCustomParam("billListHyperLinkClick", "billListHyperLinkClick");
            this.getView().showForm(listParam);
        }
    }

    /**
     * 内部页面返回数据监听事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // All close callbacks from forms opened here are passed on unchanged to SimCallBackHelper.
        SimCallBackHelper.callBack(this, closedCallBackEvent);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Confirm results, such as those tagged "cancelOrRedArInvoice" and "rollbackori", are
        // handled by SimCallBackHelper, not by this class.
        SimCallBackHelper.callBack(this, e);
    }

    /**
     * 回退
     */
    private void preRollBack() {
        // Checks that every selected row may be rolled back and then asks for confirmation; the
        // rollback itself runs in the "rollbackori" confirm callback.
        ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
        if (rows.size() == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择要执行的数据", "RedInfoListPlugin_6", "imc-sim-formplugin"));
            return;
        }
        DynamicObject[] redInfoList = BusinessDataServiceHelper.load(
                rows.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType("sim_red_info"));

        CheckCurrentOrgHelper.checkPermissonAndIsSameOrg(this, ImcPermItemEnum.IMC_SIM_ROLLBACK_1, redInfoList);

        // Each row must have infosource "5" or "10", status "1" or "2", and a billstatus allowing
        // "rollbackori"; the first row that fails stops the action with a tip.
        for (DynamicObject obj : redInfoList) {
            if (!"5".equals(obj.getString("infosource")) &&
                    !"10".equals(obj.getString("infosource"))) {
                this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("流水号(%s)：仅从开票申请单推送过来，且未获取红字编号的红字信息表，才允许回退。",
                                "RedInfoListPlugin_25", "imc-sim-formplugin"), obj.getString("infoserialno")));
                return;
            }
            if (!"1".equals(obj.getString("status"))
                    && !"2".equals(obj.getString("status"))) {
                this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("流水号%s“已提交审核”或“已开票”，不能回退。",
                                "RedInfoListPlugin_26", "imc-sim-formplugin"), obj.getString("infoserialno")));
                return;
            }
            if (operationRedInfo(obj.getString("billstatus"),"rollbackori")) {
                this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("流水号%1s的红字信息表“内部审核状态”为“%2$s”，不能“回退”。",
                                "RedInfoListPlugin_35", "imc-sim-formplugin"),
                                obj.getString("infoserialno"),
                                getRedInfoBillStatuNameByCode(obj.getString("billstatus"))));
                return;
            }
        }

        //不允许直接关联的不予操作
        QFilter qFilter = new QFilter("tbillid", "in", rows.getPrimaryKeyValues()).and("ttable", "=", "sim_red_info").and("isdelete", "!=", "Y");
        DynamicObject[] billInvRelations = BusinessDataServiceHelper.load("sim_bill_inv_relation", "pushtype", qFilter.toArray());
        if (Stream.of(billInvRelations).anyMatch(relation -> "-1".equals(relation.getString("pushtype")))) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("已选数据中包含直接关联的数据，无法进行回退。",
                            "RedInfoListPlugin_28", "imc-sim-formplugin"));
            return;
        }

        // The count in the confirm text is the number of loaded records, and the callback id
        // "rollbackori" ties the answer to the follow-up step.
        ViewUtil.openNormalConfirm(this, String.format(ResManager.loadKDString("已选择%1$s条红字信息表,将回退到%2$s单据,确认继续操作？",
                        "RedInfoListPlugin_36", "imc-sim-formplugin"),
                redInfoList.length,
                ResManager.loadKDString("开票申请单", "RedInfoListPlugin_30", "imc-sim-formplugin")), "rollbackori");
    }

    /**
     * Linear search over BillStatusEnum; an unknown or null code matches nothing and yields "".
     */
    public static String getRedInfoBillStatuNameByCode(String code) {
        BillStatusEnum[] billStatuses = BillStatusEnum.values();
        return Stream.of(billStatuses)
                .filter(statu -> statu.getCode().equals(code))
                .map(BillStatusEnum::getName)
                .findFirst().orElse("");
    }


    /**
     * Maps each internal bill status code to the action keys it allows. IN_AUDIT holds only "", so
     * every real key is refused, and a code missing from the table yields an empty collection that
     * refuses every key.
     */
    private static ImmutableMultimap<String,String> BILL_STATUS_OPERATION = new ImmutableMultimap.Builder<String,String>()
            .putAll(BillStatusEnum.TEMP_SAVE.getCode(),"btn_modify","btnrollback","rollbackori","btn_revoke")
            .putAll(BillStatusEnum.IN_AUDIT.getCode(),"")
            .putAll(BillStatusEnum.AUDIT_SUCCESS.getCode(),"btn_submit","btn_red")
            .putAll(BillStatusEnum.NO_APPROVAL_REQUIRED.getCode(),"btn_modify","btn_submit","btn_revoke","btn_red","btnrollback","rollbackori").build();

    /**
     * 操作前判断状态
     * @param billStatus 内部需审核状态
     * @param itemKey 操作值
     * @return  true 不可操作
     */
    public static boolean operationRedInfo(String billStatus, String itemKey) {
        // Returns true when the action is not allowed. Example: the AUDIT_SUCCESS code with
        // "btn_modify" gives true, and with "btn_red" gives false.
        return !BILL_STATUS_OPERATION.get(billStatus).contains(itemKey);
    }

	/**
	 * Presets every common filter column whose field name starts with "org" to the "org" custom
	 * parameter from the show parameters; a blank or missing value leaves the default unchanged.
	 */
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		List<FilterColumn> listCommonFilterColumns = args.getCommonFilterColumns();
		if (!CollectionUtils.isEmpty(listCommonFilterColumns)) {
			for (FilterColumn filterColumn : listCommonFilterColumns) {
				String fieldName = filterColumn.getFieldName();
				if(fieldName.startsWith("org") && filterColumn instanceof CommonFilterColumn) {
					CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
					String org = (String) this.getView().getFormShowParameter().getCustomParam("org");
					if (StringUtils.isNotBlank(org)) {
						commonFilterColumn.setDefaultValue(org);
					}
				}
			}
		}
	}
}
