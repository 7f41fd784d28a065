/*
 * Drives the list of pending invoice records: importing them, issuing selected rows in a batch,
 * opening record details from hyperlinks, deleting, and rolling rows back to their source
 * documents. Toolbar clicks go through beforeItemClick, which can run a risk-control check, and
 * then through itemClick. Confirm dialogs and child dialogs answer through confirmCallBack and
 * closedCallBack, matched by callback or action ids. The rollback flow is spread over several
 * confirm rounds. Those rounds share state in the page cache under "checkFail", "rollbackUnIssue"
 * and "issuedInvoice", which one round writes and a later round reads.
 */
package kd.imc.sim.formplugin.invoicebatch;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.dto.CheckBillRelateInvoiceVo;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.helper.HiddenButtonHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.constant.RpaErrorType;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.constant.RiskControlRecordConstant;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.helper.BillRollbackHelper;
import kd.imc.sim.common.helper.CheckCurrentOrgHelper;
import kd.imc.sim.common.helper.ItemMerge2OneHelper;
import kd.imc.sim.common.model.invoice.IssueTypeEnum;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginIssueControl;
import kd.imc.sim.formplugin.invoicebatch.control.WaitInvoiceControl;
import kd.imc.sim.formplugin.issuing.control.BatchInvoiceControl;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceWaitControl;
import kd.imc.sim.formplugin.issuing.control.InvoiceQueryControl;
import kd.imc.sim.formplugin.risk.control.BillRiskControlService;

import org.apache.commons.lang.StringUtils;

public class InvoiceBatchPlugin extends AbstractListPlugin  {
    private static final Log LOG = LogFactory.getLog(InvoiceBatchPlugin.class);

    /**
     * Toolbar keys for the three import buttons; each opens the same import dialog, and only
     * FILEIMPORT maps to the blue issue type.
     */
    private static final String FILEIMPORT = "lotsizeimport";
    private static final String RED_FILEIMPORT = "red_lotsizeimport";
    private static final String IMPORT_ALL_EINVOICE = "import_all_einvoice";
    /**
     * Form ids of child dialogs; IMPORT_BILL, SIM_BATCH_LIST_REVIEW and SIM_ALLE_RELATE also act
     * as the action ids that closedCallBack switches on.
     */
    private static final String SIM_INV_BATCH_IMPORT = "sim_inv_batch_import";
    private static final String SIM_ISSUE_CONFIG = "sim_issue_config";
    private static final String IMPORT_BILL = "import_bill";
    private static final String SIM_BATCH_LIST_REVIEW = "sim_batch_list";

    /**
     * 删除按钮
     */
    private static final String BTN_BAR_REMOVE = "barremove";

    /**
     * Action id of detail pages opened from hyperlinks; when such a page closes, its return data
     * is shown as a success notice.
     */
    private static final String CLOSE_BACK_SIM_CREATE_INVOICE = "close_back_sim_create_invoice";

    /**
     * Dialog that handles a single failed all-electronic invoice; it reports back a callbackId of
     * "btn_revoke_ori", "barinvoice" or anything else.
     */
    private static final String SIM_ALLE_RELATE = "sim_alle_relate";

    /**
     * The query runs only the filters left in the event, so removing a filter here widens the
     * result set.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        ListShowParameter formShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        LinkQueryPkIdCollection linkQueryPkIdCollection = formShowParameter.getLinkQueryPkIdCollection();
        // Only when the list was opened by link query with preset primary keys and an "id" filter
        // is present: an "issuestatus in (...)" filter would otherwise hide linked rows whose
        // status is outside the default set.
        if (!CollectionUtils.isEmpty(linkQueryPkIdCollection)) {
            // getProperty() is called on every filter, so a filter with a null property would
            // throw here.
            boolean isIdFilter = e.getQFilters().stream().anyMatch(o -> o.getProperty().equals("id"));
            if (isIdFilter) {
                //有联查数据，移除issuestatus,避免过滤后，联查数据为空
                List<QFilter> collect = e.getQFilters().stream()
                    .filter(q -> q.getProperty().equals("issuestatus") && "in".equals(q.getCP().toLowerCase()))
                    .collect(Collectors.toList());
                if (!CollectionUtils.isEmpty(collect)) {
                    e.getQFilters().removeAll(collect);
                }
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Runs on every list load and hides the "barworkout" button.
        HiddenButtonHelper.hideClose(this, "barworkout");

        // Callers opening this list may pass message texts as custom params; each non-empty one is
        // shown once as a notice when the list loads.
        String showErrorMsg = (String)this.getView().getFormShowParameter().getCustomParam("showErrorMsg");
        String showSuccessMsg = (String)this.getView().getFormShowParameter().getCustomParam("showSuccessMsg");

        if(StringUtils.isNotEmpty(showErrorMsg)) {
            this.getView().showErrorNotification(showErrorMsg);
        }

        if(StringUtils.isNotEmpty(showSuccessMsg)) {
            this.getView().showSuccessNotification(showSuccessMsg, 8000);
        }
    }
    @Override
    public void itemClick(ItemClickEvent evt) {
        // Only the listed keys are handled in the switch; the remove button is checked separately
        // below, so it can open its confirm dialog.
        String key = evt.getItemKey();
        switch (key) {
            case RED_FILEIMPORT:
            case FILEIMPORT:
            case IMPORT_ALL_EINVOICE:
                // The permission check comes first; it stops the click before the import dialog
                // opens if the permission is missing.
                PermissionHelper.checkPermission(this, ImcPermItemEnum.SIM_BATCH_IMPORT);
                // 点击导入按钮时，打开发票批量导入界面
                Map<String, Object> customParams = new HashMap<>(4);

                // FILEIMPORT gives the blue issue type code; RED_FILEIMPORT and
                // IMPORT_ALL_EINVOICE both give the red code. importKey lets the dialog tell the
                // three buttons apart.
                customParams.put("issuetype", FILEIMPORT.equals(key) ? IssueType.BLUE_INVOICE.getTypeCode() : IssueType.RED_INVOICE.getTypeCode());
                customParams.put("importKey", key);
                ViewUtil.openDialog(this, customParams, SIM_INV_BATCH_IMPORT, IMPORT_BILL);
                break;
            case "barinvoice":
                issueInvoice();
                break;
            case "btn_revoke_ori":
                preRollBack();
                break;
            case "trackup":
                // Traces the selected rows up to their source documents.
                BillHelper.trackup(this, "sim_vatinvoice", ((IListView)this.getView()).getSelectedRows().getPrimaryKeyValues());
                break;
            case "autoconfig":
                ViewUtil.openDialog(this, null, SIM_ISSUE_CONFIG, SIM_ISSUE_CONFIG);
        }

        //删除提示
        if (BTN_BAR_REMOVE.equalsIgnoreCase(key)) {
            // Deletion happens only after the user answers Yes; confirmCallBack receives the
            // "barremove" id and calls deleteWaitInvoice.
            ViewUtil.openNormalConfirm(this, ResManager.loadKDString("是否确定删除？", "InvoiceBatchPlugin_0", "imc-sim-formplugin", new Object[0]), "barremove");
        }
    }

    /**
     * Checks run in order and stop at the first that fails. They are: selection, filling a missing
     * drawer, org and permission, invoice type mixing, per-row status and device, failed-retry
     * count, and device and seller data. The batch review dialog opens only if every check passes.
     */
    private void issueInvoice() {
        BillList list = this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        if (selectedRows.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请选择要操作的数据。", "InvoiceBatchPlugin_1", "imc-sim-formplugin", new Object[0]));
            return;
        }

        // Loads the full sim_vatinvoice records, since the checks below read many fields.
        DynamicObject[] waitInvoiceList = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType("sim_vatinvoice"));

        //补填开票人
        ArrayList<DynamicObject> needUpdateInvs = new ArrayList<>();
        List<DynamicObject> needUpdateRedConfirms = new ArrayList<>();
        for (DynamicObject inv : waitInvoiceList) {
            // Only red-confirm rows whose result text holds the "drawer empty" message get a
            // drawer filled from their blue invoice. Each such row is queued for saving, even if
            // no blue invoice was found.
            if(InvoiceUtils.isRedConfirmInvoice(inv.getString("issuetype"), inv.getString("invoicetype"))
                && String.valueOf(inv.getString("result")).contains("开票人不能为空")){
                fillDrawerFromBlueInv(inv, needUpdateRedConfirms);
                needUpdateInvs.add(inv);
            }
        }
        // The changes are saved before the permission and type checks that follow, so they stay
        // saved even if the issue is then rejected.
        if (needUpdateInvs.size() > 0)
            ImcSaveServiceHelper.update(needUpdateInvs);
        if (needUpdateRedConfirms.size() > 0)
            ImcSaveServiceHelper.update(needUpdateRedConfirms);
        // Called only for its effect; it is expected to stop the flow by throwing when the
        // permission or org check fails.
        CheckCurrentOrgHelper.checkPermissonAndIsSameOrg(this, ImcPermItemEnum.IMC_SIM_INVOICE, waitInvoiceList);
        //不能同时选择“全电普票”和“纸质/电子非全电普票”开票
        //不能同时选择“全电红票”和“纸票/非全电红字发票”开票
        OriginalBillPluginIssueControl.checkOnlyType(waitInvoiceList);

        int failInvoiceCount = 0; //全电发票开票失败
        // The first row's jqbh, with null taken as "", is the value that every other non
        // all-electronic row must match.
        String firstJqbh = waitInvoiceList[0].getString("jqbh") == null ? "" : waitInvoiceList[0].getString("jqbh");
        for (DynamicObject waitInvoice : waitInvoiceList) {
            // Rows with an empty issuebillstatus skip both the approval check and the jqbh check.
            // For the rest, only statuses "D" and "C" may be issued.
            if (!StringUtils.isEmpty(waitInvoice.getString("issuebillstatus"))) {
                if (!("D").equals(waitInvoice.getString("issuebillstatus"))
                        && !("C").equals(waitInvoice.getString("issuebillstatus"))) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("单据编号“%s”需审核通过才可开票。", "InvoiceBatchPlugin_2", "imc-sim-formplugin", new Object[0]), waitInvoice.getString("billno")));
                    return;
                }

                // 非全电发票需校验设备编号一致
                if (!InvoiceUtils.isAllEInvoice(waitInvoice.getString("invoicetype")) && !firstJqbh.equals(waitInvoice.getString("jqbh"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("只能选择同一个设备编号的待开发票进行开票。", "InvoiceBatchPlugin_3", "imc-sim-formplugin", new Object[0]));
                    return;
                }
            }
            //专用发票购方需为企业类型
            if ((InvoiceUtils.isSpecialInvoice(waitInvoice.getString("invoicetype")) || InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(waitInvoice.getString("invoicetype")))
                    && "1".equals(waitInvoice.getString("buyerproperty"))) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("单据:%s专用发票请选择企业类型。", "InvoiceBatchPlugin_36", "imc-sim-formplugin", new Object[0]),
                        waitInvoice.getString("billno")));
                return;
            }

            //全电发票再次开具场景，判断失败原因
            String result = waitInvoice.getString("result");
            // Counts all-electronic rows that are in the failed state and whose result text
            // RpaErrorType.issueFail accepts; such a retry has to be handled one row at a time.
            if (InvoiceUtils.isAllEInvoice(waitInvoice.getString("invoicetype")) && IssueStatusEnum.failed.getCode().equals(waitInvoice.getString("issuestatus")) && RpaErrorType.issueFail(result)) {
                failInvoiceCount ++;
            }
        }

        // Worked cases: one counted row with one row selected goes on; one counted row among 3
        // selected is refused; 2 counted rows are refused whatever the selection size.
        if(failInvoiceCount > 1 || (failInvoiceCount == 1 && waitInvoiceList.length != 1)) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("失败原因是“%1$s”和“%2$s”的待开记录，仅支持勾选单个请求开票。", "InvoiceBatchPlugin_31", "imc-sim-formplugin", new Object[0]), RpaErrorType.RPA_91338_INV_NO_MATCH.getMessage(), RpaErrorType.RPA_91339_INV_SUCCESS_NO_RESULT.getMessage()));
            return;
        }
        //设备检查
        EquipmentHelper.checkIssueJQBH(waitInvoiceList);

        // Takes the seller info from the first row's org; the return value is unused, so only a
        // failure inside the call has an effect here.
        TaxUtils.getSaleInfoByOrg(DynamicObjectUtil.getDynamicObjectLongValue(waitInvoiceList[0].get("orgid")));

        // Checks that the selection can be issued together and returns the invoice type passed to
        // the review dialog.
        String invoiceType = BatchInvoiceControl.checkSelectData(waitInvoiceList, true);

        // Only possible when exactly one row is selected and it is a failed retry. It opens the
        // relate dialog with opt "barinvoice" rather than the batch review, and the reply arrives
        // in closedCallBack under SIM_ALLE_RELATE.
        if(failInvoiceCount == 1) {
            //全电发票开票失败，仅支持一条
            Map<String, Object> params = new HashMap<>(4);
            params.put("opt", "barinvoice");
            new WaitInvoiceControl().createAllEleRequest(params, waitInvoiceList[0]);
            ViewUtil.openDialog(this, ResManager.loadKDString("提示", "InvoiceBatchPlugin_7", "imc-sim-formplugin", new Object[0]), params, SIM_ALLE_RELATE, SIM_ALLE_RELATE);
            return;
        }

        openBatchDialog(selectedRows, invoiceType);
    }

    //从蓝票补填开票人
    private void fillDrawerFromBlueInv(DynamicObject inv, List<DynamicObject> needUpdateRedConfirms) {
        if(StringUtils.isNotBlank(inv.getString("drawer")))
            return;
        String oriInvoiceCode = inv.getString("originalinvoicecode");
        String oriInvoiceNo = inv.getString("originalinvoiceno");
        QFilter filter = InvoiceUtils.getInvoiceFilter(oriInvoiceCode, oriInvoiceNo);
        // Finds the blue invoice by the original invoice code and number stored on the red row;
        // only the first match is used.
        DynamicObject[] blueInvs = BusinessDataServiceHelper.load("sim_vatinvoice",
                "drawer",
                filter.toArray());
        if (blueInvs.length == 0)
            return;
        inv.set("drawer", blueInvs[0].getString("drawer"));

        String number = inv.getString("infocode");
        // The red confirm bill is matched by the row's org and by its infocode as the bill number.
        QFilter redConfirmFilter = ImcBaseDataHelper.getRedConfirmFilter(DynamicObjectUtil.getDynamicObjectLongValue(inv.getDynamicObject("orgid")))
                .and("number", "=", number);
        DynamicObject[] redConfirms = BusinessDataServiceHelper.load("sim_red_confirm_bill",
                "drawer",
                redConfirmFilter.toArray());
        if (redConfirms.length > 0 && StringUtils.isBlank(redConfirms[0].getString("drawer"))) {
            redConfirms[0].set("drawer", blueInvs[0].getString("drawer"));
            needUpdateRedConfirms.add(redConfirms[0]);
        }
    }

    /**
     * Passes the selected primary keys and the checked invoice type; the dialog's reply is handled
     * in closedCallBack under SIM_BATCH_LIST_REVIEW.
     */
    public void openBatchDialog(ListSelectedRowCollection selectedRows, String invoiceType){
        Map<String, Object> customParams = new HashMap<String, Object>(1);
        customParams.put("ids", selectedRows.getPrimaryKeyValues());
        customParams.put("invoiceType", invoiceType);
        ViewUtil.openDialog(this, customParams, SIM_BATCH_LIST_REVIEW, SIM_BATCH_LIST_REVIEW);
    }


    /**
     * Builds the page params and then opens a view chosen by the clicked column. For billno it
     * opens the sim_invoice_wait bill page, and for invoicetype it opens a sim_create_invoice_inh
     * tab. Any other fieldName opens nothing.
     */
    private void showBatchInvoiceView(DynamicObject waitInvoice, Object primaryKey, String fromType,String fieldName){

        String invoiceState = waitInvoice.getString("issuestatus");

        HashMap<String, Object> params = new HashMap<>();

        // hasIssueInvoice is set to "1" when the record's status is ok or underway.
        if (IssueStatusEnum.ok.getCode().equals(invoiceState) || IssueStatusEnum.underway.getCode().equals(invoiceState)){
            params.put("hasIssueInvoice", "1");
        }

        // Only for the "bill" source: waitFromBill is "1" or "0", depending on whether the seller
        // tax number needs every field re-entered.
        if ("bill".equals(fromType)){
            //判断当前待开记录是否需要补填
            boolean waitNeedEditAll = CreateInvoiceWaitControl.isWaitNeedEditAll(waitInvoice.getString("salertaxno"));
            if (waitNeedEditAll){
                params.put("waitFromBill", "1");

            }else{
                params.put("waitFromBill", "0");
            }
        }

        params.put("invoiceBatchShowFid", primaryKey);
        params.put("account",StringUtils.trimToEmpty(waitInvoice.getString("account")));
        if (fieldName.equals("billno")){
            // The page id joins this list's page id with the record key, so each record gets its
            // own page id and a second click targets the same page.
            ViewUtil.openBillFormPage(this,getView().getPageId() + primaryKey,params,"sim_invoice_wait",CLOSE_BACK_SIM_CREATE_INVOICE,
                    ResManager.loadKDString("待开发票查看","InvoiceBatchPlugin_11","imc-sim-formplugin",new Object[0]),null);
        }
        if (fieldName.equals("invoicetype")){
            ViewUtil.openMainNewTabPage(this,getView().getPageId() + primaryKey,params,"sim_create_invoice_inh",CLOSE_BACK_SIM_CREATE_INVOICE,
                    ResManager.loadKDString("待开发票查看","InvoiceBatchPlugin_11","imc-sim-formplugin",new Object[0]));
        }
    }

    /**
     * Only the billno, invoicetype and batchbelong columns are handled; other hyperlinks keep
     * their default behaviour because the event is not cancelled.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        BillList list = this.getView().getControl("billlistap");
        ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
        if (fieldName.equals("billno") || fieldName.equals("invoicetype")) {//打开待开发票详情页
            // Cancelling the event stops the platform's default hyperlink action, so only the
            // pages opened below appear.
            args.setCancel(true);
            DynamicObject waitInvoice = BusinessDataServiceHelper.loadSingle(currentSelectedRowInfo.getPrimaryKeyValue(),"sim_vatinvoice");
            String issueStatus = waitInvoice.getString("issuestatus");

            //如果为开票成功状态，进入发票查看页面
            if (IssueStatusEnum.ok.getCode().equals(issueStatus)){
                InvoiceQueryControl.showInvoiceView(this,waitInvoice);
                return;
            }

            //来源为开票申请单，共享待开发票界面
            if("4".equals(waitInvoice.getString("buyertype"))){
                showBatchInvoiceView(waitInvoice,currentSelectedRowInfo.getPrimaryKeyValue(),"bill",fieldName);

            }else{
                showBatchInvoiceView(waitInvoice,currentSelectedRowInfo.getPrimaryKeyValue(),"other",fieldName);
            }

        } else if (fieldName.equals("batchbelong")) {

            args.setCancel(true);
            // The batchbelong link traces the clicked row up to its source, as the "trackup"
            // button does for a selection.
            BillHelper.trackup(this, "sim_vatinvoice", new Object[]{currentSelectedRowInfo.getPrimaryKeyValue()});

        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        IListView list = (IListView)this.getView();
        // Notices are shown only when the child returned data; the clear and refresh at the end
        // run in either case.
        if (closedCallBackEvent.getReturnData() != null) {
            switch (actionId) {
                case IMPORT_BILL:
                    // equals is called on the return data, so the string must be on the right
                    // side; a non-string reply simply does not match.
                    if(closedCallBackEvent.getReturnData().equals("success")){
                        this.getView().showSuccessNotification(ResManager.loadKDString("Excel数据导入成功。", "InvoiceBatchPlugin_12", "imc-sim-formplugin", new Object[0]), 2500);
                    }
                    break;
                case SIM_BATCH_LIST_REVIEW:
                    // A reply of ErrorType.SUBMITED's name counts as success too, since the batch
                    // is processed after the dialog closes.
                    if(closedCallBackEvent.getReturnData().equals("success") || closedCallBackEvent.getReturnData().equals(ErrorType.SUBMITED.getName())){
                        this.getView().showSuccessNotification(ResManager.loadKDString("批量开票提交成功，请稍候刷新列表查看开票状态。", "InvoiceBatchPlugin_13", "imc-sim-formplugin", new Object[0]));
                    }
                    break;
                case CLOSE_BACK_SIM_CREATE_INVOICE:
                    this.getView().showSuccessNotification(closedCallBackEvent.getReturnData().toString(), 6000);
                    break;
                case SIM_ALLE_RELATE:
                    // The relate dialog returns a map. "btn_revoke_ori" rolls back the returned
                    // id, "barinvoice" reports the submitted issue, and any other id reports a
                    // successful relate.
                    Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
                    Object callbackId = returnData.get("callbackId");
                    if("btn_revoke_ori".equals(callbackId)){
                        new BillRollbackHelper().rollback(this, new Object[]{returnData.get("id")}, "sim_vatinvoice");
                    }else if("barinvoice".equals(callbackId)){
                        this.getView().showSuccessNotification(ResManager.loadKDString("提交开票成功", "InvoiceBatchPlugin_14", "imc-sim-formplugin", new Object[0]));
                    }else{
                        this.getView().showSuccessNotification(ResManager.loadKDString("关联成功", "InvoiceBatchPlugin_15", "imc-sim-formplugin", new Object[0]));
                    }

                default:
                    break;
            }
        }
        // Clears the selection and reloads after every child dialog closes, so status changes made
        // by the child show up.
        list.clearSelection();
        list.refresh();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Any answer other than Yes drops the rollback page-cache keys, so a later confirm cannot
        // act on stale order numbers.
        if (!e.getResult().equals(MessageBoxResult.Yes)) {
            //点击取消需将key从缓存中移除
            this.getPageCache().remove("rollbackUnIssue");
            this.getPageCache().remove("issuedInvoice");
            return;
        }
        String callBackId = StringUtils.defaultString(e.getCallBackId());
        //风控提示确认后，重新执行对应按钮操作
        if (callBackId.startsWith("risk_control_check_")) {
            int startIndex = callBackId.indexOf("risk_control_check_");

            String key = callBackId.substring(startIndex + "risk_control_check_".length());
            BillRiskControlService.unlockRiskRecord(this);
            ItemClickEvent evt = new ItemClickEvent(new Object(), key, key);
            this.itemClick(evt);
            return;
        }
        switch (callBackId) {
            case "rollback":
                ListSelectedRowCollection rows = ((IListView)this.getView()).getSelectedRows();
                // Loads only the fields the checks and rollback read for the selected rows.
                DynamicObject[] invoices = BusinessDataServiceHelper.load("sim_vatinvoice",
                        String.join(",", "orderno","issuestatus", "jqbh", "issuesource", "issuetype", "result", "invoicetype", "thirdserialno", "salertaxno", "batchbelong"),
                        new QFilter("id", "in", rows.getPrimaryKeyValues()).toArray());
                // Throws and stops the rollback if a row's status changed since the first prompt.
                // checkFail is read there before it is removed on the next line.
                checkRollbackInvoice(invoices);
                this.getPageCache().remove("checkFail");
                // Rolls back every selected row to its source document, then refreshes the list.
                new BillRollbackHelper().rollback(this, rows.getPrimaryKeyValues(), "sim_vatinvoice");
                refresh();
                break;
            case "failRollBack":
                // Second round for selections holding failed rows: this looks for invoices that
                // were actually issued before anything is rolled back.
                failRollBack();
                break;
            case "rollbackUnIssue":
                // Third round: syncs issued invoices, then rolls back only the rows still
                // unissued.
                rollbackUnIssue();
                refresh();
                break;
            case "barremove":
                new WaitInvoiceControl().deleteWaitInvoice(this);
                refresh();
                break;
            default:
        }
    }

    /**
     * Throws a KDBizException on the first row that may not be rolled back. Submitted, underway
     * and ok rows are always refused. Failed rows are refused only while "checkFail" is in the
     * cache and the row fails isDirectRollBackAllowed.
     */
    private void checkRollbackInvoice(DynamicObject[] invoices) {
        // 第一轮回退校验是否已成功校验开票状态
        boolean isCheckFail = StringUtils.isNotBlank(getPageCache().get("checkFail"));
        for (DynamicObject invoice : invoices) {
            String issueStatus = invoice.getString("issuestatus");

            if (IssueStatusEnum.submit.getCode().equals(issueStatus) || (IssueStatusEnum.underway.getCode().equals(issueStatus)) || IssueStatusEnum.ok.getCode().equals(issueStatus)) {
                throw new KDBizException(String.format(ResManager.loadKDString("流水号“%s”开票状态为“已提交”或“已开票”或“开票中”，不能进行“回退”。", "InvoiceBatchPlugin_16", "imc-sim-formplugin", new Object[0]), invoice.getString("orderno")));
            }
            if (isCheckFail && IssueStatusEnum.failed.getCode().equals(issueStatus) && !isDirectRollBackAllowed(new DynamicObject[]{invoice})) {
                throw new KDBizException(String.format(ResManager.loadKDString("流水号“%s”开票状态为“开票失败”，请重新进行回退。", "InvoiceBatchPlugin_17", "imc-sim-formplugin", new Object[0]), invoice.getString("orderno")));
            }
        }
    }

    /**
     * Clears the selection and reloads the list control.
     */
    public void refresh(){
        BillList list = (BillList) this.getControl("billlistap");
        list.clearSelection();
        list.refresh();
    }
    /**
     * 回退提示
     */
    private void preRollBack() {
        //获取选中的记录
        ListSelectedRowCollection selectedRowCollection = ((IListView)this.getView()).getSelectedRows();
        // A null result means the org or permission check failed, and nothing more is done.
        DynamicObject[] invoices = new WaitInvoiceControl().checkOrg(this, selectedRowCollection, ImcPermItemEnum.IMC_SIM_ROLLBACK_1);
        if (invoices == null) return;
        boolean isContainFail = false;

        ArrayList<Object> merge2OnePks = new ArrayList<>();
        for (DynamicObject invoice : invoices) {
            String issueStatus = invoice.getString("issuestatus");
            if (IssueStatusEnum.submit.getCode().equals(issueStatus) || (IssueStatusEnum.underway.getCode().equals(issueStatus)) || IssueStatusEnum.ok.getCode().equals(issueStatus)) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("流水号“%s”开票状态为“已提交”或“已开票”或“开票中”，不能进行“回退”。", "InvoiceBatchPlugin_16", "imc-sim-formplugin", new Object[0]), invoice.getString("orderno")));
                return;
            }
            if (!"4".equals(invoice.getString("buyertype")) && !"11".equals(invoice.getString("buyertype"))) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("流水号“%s”：只有从“开票申请单”推送过来的数据，才允许回退。", "InvoiceBatchPlugin_18", "imc-sim-formplugin", new Object[0]), invoice.getString("orderno")));
                return;
            }
            // Rows whose mergelable needs quantity handling are gathered, since rolling them back
            // also affects other pending rows of the same source bill.
            if (ItemMerge2OneHelper.isNeedNumExtraDeal(invoice.getString("mergelable"))) {
                merge2OnePks.add(invoice.getPkValue());
            }
            // The status is read again here; this flag stays true once any selected row is failed.
            isContainFail = isContainFail || IssueStatusEnum.failed.getCode().equals(invoice.getString("issuestatus"));
        }
        String message = ResManager.loadKDString("已选%s条数据，是否继续回退？", "InvoiceBatchPlugin_19", "imc-sim-formplugin", new Object[0]);
        //判断是否是按数量处理的单据的回退，如果是，则需将关联的待开记录一同回退，避免出现待开记录满足不了单据开票数量
        if (merge2OnePks.size() > 0) {
            CheckBillRelateInvoiceVo checkResult = ItemMerge2OneHelper.checkRelateOriginalBillInvoicesIsWait(merge2OnePks.toArray());
            //单据关联待开记录存在开票失败时，需校验是否已开票
            isContainFail = checkResult.isIssueFailedExist();
            if (checkResult.isContainOtherInvoice()) {
                message = ResManager.loadKDString("已选%s条数据,当前所选数据已进行数量处理，回退时需将单据关联的所有待开发票回退，是否继续回退？", "InvoiceBatchPlugin_20", "imc-sim-formplugin", new Object[0]);
            }
        }
        // Failed rows that are all listed in the config or match a red keyword need no
        // issued-invoice check, so the flag is cleared.
        if (isContainFail) {
            isContainFail = !isDirectRollBackAllowed(invoices);
        }
        if (isContainFail) {
            //组件设备需确认税盘在线并启动开票组件
            if (EquipmentHelper.isComponentDevice(invoices[0].getString("issuesource"))) {
                ViewUtil.openNormalConfirm(this, ResManager.loadKDString("为保证数据未开票，需校验待回退数据是否已开票，请确认税盘在线，并启动开票组件。", "InvoiceBatchPlugin_21", "imc-sim-formplugin", new Object[0]), "failRollBack");
            } else {
                ViewUtil.openNormalConfirm(this, ResManager.loadKDString("为保证数据未开票，需校验待回退数据是否已开票。", "InvoiceBatchPlugin_22", "imc-sim-formplugin", new Object[0]), "failRollBack");
            }
        } else {
            //无需校验开票失败数据，直接确认回退
            this.getPageCache().put("checkFail", "1");
            // message holds one %s, filled with the number of selected rows, for example 3.
            ViewUtil.openNormalConfirm(this, String.format(message, selectedRowCollection.size()), "rollback");
        }
    }

    /**
     * 判断开票失败的待开记录是否可以直接回退。
     * @param invoices 待回退的待开记录
     * @return true-可以直接回退，false-不可以直接回退
     */
    private boolean isDirectRollBackAllowed(DynamicObject[] invoices) {
        // 配置的流水号或配置的失败原因关键字匹配的开票失败记录可以直接回退
        String directOrderNosConfig = ImcConfigUtil.getValue("sim_rollback_config", "direct_rollback_order_nos");
        Set<String> directOrderNos = new HashSet<>();
        if (StringUtils.isNotBlank(directOrderNosConfig)) {
            // A comma-split list in which blank entries are dropped: " A1, ,B2 " gives {A1, B2}.
            for (String s : directOrderNosConfig.split(",")) {
                String trimmed = s.trim();
                if (StringUtils.isNotBlank(trimmed)) {
                    directOrderNos.add(trimmed);
                }
            }
        }
        //失败原因关键字的最小长度
        int minLen = 6;
        String minLenConfig = ImcConfigUtil.getValue("sim_rollback_config", "fail_reason_min_len");
        if (StringUtils.isNotBlank(minLenConfig)) {
            // A value that does not parse keeps the default of 6.
            try {
                minLen = Integer.parseInt(minLenConfig.trim());
            } catch (NumberFormatException ignore) {
            }
        }
        List<String> failReasonKeywords = new ArrayList<>();
        // Reads fail_reason_0, fail_reason_1 and so on, up to fail_reason_19, and stops at the
        // first blank key. If fail_reason_0 is blank, no keywords are read even when later keys
        // are set.
        for (int i = 0; i < 20; i++) {
            String val = ImcConfigUtil.getValue("sim_rollback_config", "fail_reason_" + i);
            if (StringUtils.isBlank(val)) break;
            for (String reason : val.split(",")) {
                String trimmed = reason.trim();
                //关键字需超过最小长度
                if (trimmed.length() > minLen)
                    failReasonKeywords.add(trimmed);
            }
        }
        if (directOrderNos.isEmpty() && failReasonKeywords.isEmpty()) {
            return false;
        }
        for (DynamicObject invoice : invoices) {
            // 仅对开票失败的数据，判断是否可以直接回退
            if (IssueStatusEnum.failed.getCode().equals(invoice.getString("issuestatus"))) {
                String orderNo = invoice.getString("orderno");
                //流水号不在直接回退配置中
                if (directOrderNos.isEmpty() || !directOrderNos.contains(orderNo)) {
                    //红票且失败原因匹配配置关键字时可直接回退
                    if (!failReasonKeywords.isEmpty() && String.valueOf(IssueTypeEnum.red.getValue()).equals(invoice.getString("issuetype"))) {
                        String result = StringUtils.defaultString(invoice.getString("result"));
                        boolean matchReason = false;
                        for (String keyword : failReasonKeywords) {
                            if (result.contains(keyword)) { matchReason = true; break; }
                        }
                        if (!matchReason) {
                            return false;
                        }
                    } else {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * 区分开票失败的不同场景，判断回退相关提示
     */
    private void failRollBack() {
        DynamicObject[] invoices = BusinessDataServiceHelper.load("sim_vatinvoice", WaitInvoiceControl.checkAllEIssueField, new QFilter("id", "in", getSelectRows(this)).toArray());
        // checkFail is cleared first, so the check below and a later "rollback" confirm accept
        // failed rows.
        this.getPageCache().remove("checkFail");
        //再次校验待回退数据的开票状态
        checkRollbackInvoice(invoices);
        List<JSONObject> issuedInvoiceList = new WaitInvoiceControl().getIssuedInvoiceList(invoices);
        if (!CollectionUtils.isEmpty(issuedInvoiceList)) {
            List<String> showContent = new ArrayList<>(issuedInvoiceList.size());
            List<String> issuedOrderNo = new ArrayList<>(issuedInvoiceList.size());
            // Each entry carries fplsh as the order number. One leqiCombine entry stops the whole
            // rollback with a tip, because that issue is still in progress.
            for (JSONObject invoiceJson : issuedInvoiceList) {
                issuedOrderNo.add(invoiceJson.getString("fplsh"));
                if ("leqiCombine".equals(invoiceJson.getString("issueChannel"))) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("流水号%s在开票业务处理中，无法回退，请确认是否开票", "InvoiceBatchPlugin_136", "imc-sim-formplugin", new Object[0]), invoiceJson.getString("fplsh")));
                    return;
                }
                // An entry with fpdm lists its code and number. Otherwise its description is shown
                // when present, or just its number when not.
                if (invoiceJson.containsKey("fpdm")) {
                    showContent.add(String.format(ResManager.loadKDString("发票流水号“%1s”存在已开发票，发票代码“%2$s”，发票号码“%3$s”。", "InvoiceBatchPlugin_33", "imc-sim-formplugin", new Object[0]), invoiceJson.getString("fplsh"), invoiceJson.getString("fpdm"), invoiceJson.getString("fphm")));
                } else {
                    String description = invoiceJson.getString("description");
                    if (StringUtils.isNotBlank(description)) {
                        showContent.add(String.format(ResManager.loadKDString("发票流水号“%1$s”，发票号码“%2$s”，回退异常信息“%3$s”。", "InvoiceBatchPlugin_35", "imc-sim-formplugin", new Object[0]), invoiceJson.getString("fplsh"), invoiceJson.getString("fphm"), description));
                    } else {
                        showContent.add(String.format(ResManager.loadKDString("发票流水号“%1s”存在已开发票，发票代码“%2$s”。", "InvoiceBatchPlugin_34", "imc-sim-formplugin", new Object[0]), invoiceJson.getString("fplsh"), invoiceJson.getString("fphm")));
                    }

                }
            }
            if (LOG.isInfoEnabled()) {
                LOG.info(String.format("当前发票回退包含已开票但待开显示开票失败的数据，发票流水号：[%s]", Stream.of(invoices).filter(invoice -> issuedOrderNo.contains(invoice.getString("orderno"))).map(invoice -> invoice.getString("orderno")).collect(Collectors.joining(","))));
            }
            // The page cache holds two comma-joined order-number lists. "rollbackUnIssue" gets the
            // rows not found as issued, and "issuedInvoice" gets those found as issued.
            // rollbackUnIssue reads both after the user confirms.
            this.getPageCache().put("rollbackUnIssue", Stream.of(invoices).filter(invoice -> !issuedOrderNo.contains(invoice.getString("orderno"))).map(invoice -> invoice.getString("orderno")).collect(Collectors.joining(",")));
            this.getPageCache().put("issuedInvoice", String.join(",", issuedOrderNo));
            // The confirm's callback id is "rollbackUnIssue", and its detail text lists one line
            // per issued entry.
            ViewUtil.openConfirm("rollbackUnIssue", ResManager.loadKDString("待回退数据存在已开发票，点击确认将已开发票同步回系统并回退未开票数据。", "InvoiceBatchPlugin_26", "imc-sim-formplugin", new Object[0]), this,
                    ResManager.loadKDString("取消", "InvoiceBatchPlugin_27", "imc-sim-formplugin", new Object[0]), ResManager.loadKDString("确认", "InvoiceBatchPlugin_28", "imc-sim-formplugin", new Object[0]), showContent.stream().collect(Collectors.joining(System.lineSeparator())));
        } else {
            // No issued invoices were found, so the plain "rollback" path runs for the whole
            // selection.
            ViewUtil.openNormalConfirm(this, ResManager.loadKDString("单据没有已开票数据，确认回退全部数据？", "InvoiceBatchPlugin_29", "imc-sim-formplugin", new Object[0]), "rollback");
        }
    }

    /**
     * Syncs the issued invoices named in the "issuedInvoice" cache key. It then rolls back only
     * the cached order numbers whose status is still none, so rows in any other state are left
     * alone.
     */
    private void rollbackUnIssue() {
        //回退前将已开发票信息同步
        new WaitInvoiceControl().submitIssueMQ(this, "issuedInvoice");
        String unIssueOrderNos = this.getPageCache().get("rollbackUnIssue");
        if (StringUtils.isNotBlank(unIssueOrderNos)) {
            if (LOG.isInfoEnabled()) {
                LOG.info(String.format("当前回退未开票数据，发票流水号：[%s]", unIssueOrderNos));
            }
            this.getPageCache().remove("rollbackUnIssue");
            // Filters on the none status code; if no row still has that status, nothing is rolled
            // back.
            QFilter qFilter = new QFilter("orderno", "in", unIssueOrderNos.split(",")).and("issuestatus", "=", IssueStatusEnum.none.getCode());
            DynamicObject[] invoices = BusinessDataServiceHelper.load("sim_vatinvoice", "", qFilter.toArray());
            if (invoices.length == 0) return;
            new BillRollbackHelper().rollback(this, Stream.of(invoices).map(DataEntityBase::getPkValue).toArray(), "sim_vatinvoice");
        }
    }

    /**
     * Primary keys of the rows currently selected in the plugin's list view.
     */
    private Object[] getSelectRows(AbstractFormPlugin plugin) {
        ListSelectedRowCollection selectedRowCollection = ((IListView)plugin.getView()).getSelectedRows();
        return selectedRowCollection.getPrimaryKeyValues();
    }


    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Only the issue button is risk-checked. The confirm id "risk_control_check_barinvoice"
        // tells confirmCallBack to rerun the click once the user accepts the risk prompt.
        if ("barinvoice".equals(itemKey)) {
            ListSelectedRowCollection rows = ((IListView)this.getView()).getSelectedRows();
            Object[] idArr = rows.getPrimaryKeyValues();
            String confirmID = "risk_control_check_" + itemKey;
            boolean antiReplayControlFlag = BillRiskControlService.riskControl(idArr, "sim_invoice_wait", RiskControlRecordConstant.ExecuteActionEnum.EXECUTE_ACTION_ISSUE, this, confirmID);
            // A true result cancels this click. The issue then goes ahead only through the confirm
            // callback.
            evt.setCancel(antiReplayControlFlag);
        }
    }
}
