/*
 * Reconciles locally stored e-invoices against invoice bodies fetched by a background task, for
 * one organisation, date range and invoice type. The "query" toolbar item validates the filters,
 * confirms the seller's e-invoice account, and dispatches AllEleInvoiceBodyQueryTask with a
 * request built from the form. When the task's dialog closes with action "dispatchTask", the
 * callback parses the task result and loads matching sim_vatinvoice records.
 * AllEleInvoiceCheckService compares the two sets, and the form shows a success/failure summary
 * and one entry row per compared invoice. Hyperlinks on those rows open the invoice file or the
 * local invoice view, and changing the organisation refreshes the seller name and tax number
 * fields.
 */
package kd.imc.sim.formplugin.report.plugin;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.service.AwsFpyService;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.dto.AllEleAccountCheckDto;
import kd.imc.sim.common.dto.allele.AllEleQueryInvoiceBodyDTO;
import kd.imc.sim.common.dto.allele.AllEleQueryInvoiceBodyResponseDTO;
import kd.imc.sim.formplugin.issuing.control.InvoiceQueryControl;
import kd.imc.sim.formplugin.report.service.AllEleInvoiceCheckService;
import kd.imc.sim.schedule.report.AllEleInvoiceBodyQueryTask;

/**
 * 数电发票对账插件
 */
public class SimAllEleAccountCheckPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    // 校验成功
    private static final String CHECK_SUCCESS = "1";
    // 校验失败
    private static final String CHECK_FAIL = "0";
    // 失败原因-明细错误
    private static final String REASON_DETAIL_ERROR = "0";
    // 失败原因-税局未查到
    private static final String REASON_TAX_NOT_EXIST = "1";
    // 失败原因-数据库不存在
    private static final String REASON_DB_NOT_EXIST = "2";
    /**
     * Receives both the task-dispatch errors from itemClick and the callback errors from
     * closedCallBack, with a prefix naming the stage.
     */
    private static final Log LOGGER = LogFactory.getLog(SimAllEleAccountCheckPlugin.class);

    /**
     * Without these registrations itemClick and hyperLinkClick would never be called for the
     * toolbar and the result grid.
     */
    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners(new String[]{"toolbarap"});
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    /**
     * Prefills the filters from the current request's organisation and defaults the range to the
     * current month up to today. For example, on the 15th, starttime becomes the 1st and endtime
     * the 15th at 00:00; queryInovicesFromDB later adds one day, so invoices issued during the
     * 15th are still included.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        long orgPk = RequestContext.get().getOrgId();
        DynamicObject[] array = BusinessDataServiceHelper.load("bdm_org",
                PropertieUtil.getAllPropertiesSplitByComma("bdm_org", true),
                new QFilter("id", "=", orgPk).toArray());
        // Only the first loaded row is used, and orgname is set only when that org has epinfo;
        // otherwise all three fields stay empty and checkFilters rejects the query until an
        // organisation is chosen.
        if (array.length > 0) {
            DynamicObject epInfo = array[0].getDynamicObject("epinfo");
            if (null != epInfo) {
                this.getModel().setValue("orgname", array[0]);
                this.getModel().setValue("saler", epInfo.getString("name"));
                this.getModel().setValue("salertaxno", epInfo.getString("number"));
            }
        }
        Date today = DateUtils.getDayStart(new Date());
        this.getModel().setValue("starttime", DateUtils.getFirstDateOfMonth(today));
        this.getModel().setValue("endtime", today);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Only the "query" item is handled; other toolbar items fall through untouched.
        if ("query".equals(itemKey)) {
            try {
                checkFilters();
                // When a login is needed no task is dispatched, so the query must be triggered
                // again afterwards.
                if (!checkIsNeedLogin()) {
                    AllEleInvoiceBodyQueryTask.dispatchTask(this, getRequestDto());
                }
            } catch (KDBizException e) {
                throw e;
            } catch (Exception e) {
                LOGGER.error("AllEleAccountCheck" + e.getMessage(), e);
                throw new KDBizException(String.format(ResManager.loadKDString("对账失败：%s。", "SimAllEleAccountCheckPlugin_12", "imc-sim-formplugin"),
                        e.getMessage()));
            }
        }
    }

    /**
     * 判断是否需要登录
     */
    private boolean checkIsNeedLogin () {
        // Fails with MsgException when no bdm_einvoice_account record has the seller tax number,
        // then leaves the login decision to AllEleServiceHelper.isNeedLogin. Used both before
        // dispatching the task and before fetching an invoice file URL.
        Object taxNo = this.getModel().getValue("salertaxno");
        QFilter qFilter = new QFilter("taxno", QCP.equals, taxNo);
        DynamicObject account = BusinessDataServiceHelper.loadSingle("bdm_einvoice_account", "alleinvoiceaccount", qFilter.toArray());
        if (account == null) {
            throw new MsgException(
                    String.format(ResManager.loadKDString("税号:[%s]未查询到账号信息，请前往基础资料-企业管理-数电配置进行相关配置","SimAllEleAccountCheckPlugin_1", "imc-sim-formplugin"), taxNo));
        }
        HashMap<String, Object> param = Maps.newHashMap();
        param.put("salertaxno", taxNo);
        return AllEleServiceHelper.isNeedLogin(this, param);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        // Only the task dialog's close is handled; here errors become a notification instead of
        // being thrown.
        if ("dispatchTask".equals(actionId)) {
            try {
                dispatchTaskCloseCallback(this, event.getReturnData());
            } catch (Exception e) {
                LOGGER.error("dispatchTask" + e.getMessage(), e);
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("对账失败：%s。", "SimAllEleAccountCheckPlugin_12", "imc-sim-formplugin"),
                        e.getMessage()));
            }
        }
    }

    /**
     * Expects the return data to be a map whose "taskinfo" entry is a serialized TaskInfo. Nothing
     * happens when that map is null, the task info is blank, the task has not ended, or it carries
     * no data. listPlugin is used only for the failure notification.
     */
    private void dispatchTaskCloseCallback (SimAllEleAccountCheckPlugin listPlugin, Object returnData) {
        Map<String, Object> result = (Map<String, Object>)returnData;
        if (result == null) {
            return;
        }
        String taskInfoStr = (String)result.get("taskinfo");
        if (StringUtils.isNotBlank(taskInfoStr)) {
            TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
            if (taskInfo.isTaskEnd() && StringUtils.isNotBlank(taskInfo.getData())) {
                // The task data is a map with "success" plus either "responseLists" or "errMsg".
                Map<String, Object> data = SerializationUtils.fromJsonString(taskInfo.getData(), Map.class);
                Boolean success = (Boolean)data.get("success");
                if (success) {
                    List<Map<String, Object>> responseList = (List<Map<String, Object>>)data.get("responseLists");
                    // The list of maps is serialized back to JSON and parsed again to turn each
                    // map into a typed response DTO.
                    List<AllEleQueryInvoiceBodyResponseDTO> queryInvoices =
                            JSONObject.parseArray(JSONObject.toJSONString(responseList), AllEleQueryInvoiceBodyResponseDTO.class);
                    // Local invoices are loaded now, using the form's filter values as they stand
                    // when the callback runs.
                    DynamicObject[] invoiceArray = queryInovicesFromDB();
                    Map<String, Object> compareResult = AllEleInvoiceCheckService.compareInvoices(invoiceArray, queryInvoices);
                    showView(compareResult);
                } else {
                    listPlugin.getView().showErrorNotification(String.format(ResManager.loadKDString("对账失败：%s。", "SimAllEleAccountCheckPlugin_12", "imc-sim-formplugin"),
                            data.get("errMsg")));
                }
            }
        }
    }

    /**
     * Expects "compareResult" as the list of row DTOs and "successNum" as the count of matching
     * rows; the failure count is derived. For example, 10 rows with successNum 7 give a label
     * reading 7 succeeded and 3 failed.
     */
    private void showView (Map<String, Object> compareMap) {
        ArrayList<AllEleAccountCheckDto> compareResult = (ArrayList<AllEleAccountCheckDto>)compareMap.get("compareResult");
        int successNum = (Integer)compareMap.get("successNum");
        int failNum = compareResult.size() - successNum;
        String description = String.format(ResManager.loadKDString("对账成功：%1$s张发票%2$s对账失败：%3$s张发票","SimAllEleAccountCheckPlugin_13", "imc-sim-formplugin"), successNum, "\t\t\t",failNum);
        Label label = (Label)this.getControl("labelap");
        label.setText(description);
        // Old rows are removed first so a new result never mixes with a previous one. With an
        // empty result the grid stays empty while the label still shows 0 and 0.
        this.getModel().deleteEntryData("entryentity");
        int size = compareResult.size();
        if (size == 0) {
            return;
        }
        // Rows are created in one batch and then filled by index i, so grid order follows the
        // comparison list order.
        this.getModel().batchCreateNewEntryRow("entryentity", size);
        int i = 0;
        for (AllEleAccountCheckDto dto : compareResult) {
            this.getModel().setValue("invoiceno", dto.getInvoiceNo(), i);
            this.getModel().setValue("salername", dto.getSalerName(), i);
            this.getModel().setValue("org", dto.getOrg(), i);
            this.getModel().setValue("buyername", dto.getBuyerName(), i);
            this.getModel().setValue("invoicetype", dto.getInvoiceType(), i);
            this.getModel().setValue("issuetime", dto.getIssueTime(), i);
            this.getModel().setValue("totalamount", dto.getTotalAmount(), i);
            this.getModel().setValue("invoiceamount", dto.getInvoiceAmount(), i);
            this.getModel().setValue("totaltax", dto.getTotalTax(), i);
            this.getModel().setValue("checkstatus", dto.getCheckStatus(), i);
            this.getModel().setValue("failreason", dto.getFailReason(), i);
            this.getModel().setValue("pdfurl", dto.getPdfUrl(), i);
            i++;
        }
    }

    /**
     * Checks run in a fixed order: organisation, start date, end date, seller tax number, range
     * length, then invoice type. The first missing or invalid value stops the query with its own
     * message.
     */
    private void checkFilters(){
        IDataModel model = getModel();
        Object org = model.getValue("orgname");
        if (null == org) {
            throw new KDBizException(ResManager.loadKDString("组织必填","SimAllEleAccountCheckPlugin_4", "imc-sim-formplugin"));
        }
        Object salertaxno = model.getValue("salertaxno");

        Object startTime = model.getValue("starttime");
        if (startTime == null) {
            throw new KDBizException(ResManager.loadKDString("“开始日期”不能为空。","SimAllEleAccountCheckPlugin_5", "imc-sim-formplugin"));
        }
        Object endTime = model.getValue("endtime");
        if (endTime == null) {
            throw new KDBizException(ResManager.loadKDString("“结束日期”不能为空。","SimAllEleAccountCheckPlugin_6", "imc-sim-formplugin"));
        }
        if (StringUtils.isBlank(salertaxno)) {
            throw new KDBizException(ResManager
                    .loadKDString("所选组织未绑定“企业信息”，请重新选择，或者您可以前往“发票云>基础资料>企业管理>企业列表”绑定企业信息。","SimAllEleAccountCheckPlugin_7", "imc-sim-formplugin"));
        }

        Date startDate = (Date)startTime;
        Date endDate = (Date)endTime;
        // Rejects ranges whose day difference, as computed by DateUtils.timeDifferenceDay, is over
        // 31.
        int differenceDay = DateUtils.timeDifferenceDay(startDate, endDate);
        if (differenceDay >31) {
            throw new KDBizException(ResManager.loadKDString("时间间隔最大为31天。","SimAllEleAccountCheckPlugin_8", "imc-sim-formplugin"));
        }
        Object invoiceTypeIntValue = this.getModel().getValue("invoicetypeintvalue");
        if (StringUtils.isBlank(invoiceTypeIntValue)) {
            throw new KDBizException(ResManager.loadKDString("“发票类型”不能为空。","SimAllEleAccountCheckPlugin_9", "imc-sim-formplugin"));
        }
    }

    /**
     * 从数据库查询电子发票
     */
    public DynamicObject[] queryInovicesFromDB() {
        // Assumes orgname and both dates are filled, which checkFilters enforces before a task is
        // dispatched. The issue time window is start inclusive and end plus one day exclusive:
        // start on the 1st and end on the 15th gives [1st, 16th), covering the whole last day.
        Object org = getModel().getValue("orgname");
        Date endTime = (Date)getModel().getValue("endtime");
        QFilter filter = new QFilter("issuetime", QCP.large_equals, getModel().getValue("starttime"))
                .and("issuetime", QCP.less_than, DateUtils.addDay(endTime, 1))
                .and("orgid", QCP.equals, ((DynamicObject)org).getPkValue())
                .and("invoicetype", QCP.equals, getModel().getValue("invoicetypeintvalue"));
        return BusinessDataServiceHelper.load("sim_vatinvoice", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", false),
                filter.toArray());
    }

    /**
     * 获取请求参数
     * @return AllEleQueryInvoiceBodyDTO
     */
    private AllEleQueryInvoiceBodyDTO getRequestDto () {
        // Dates go out as yyyy-MM-dd strings.
        AllEleQueryInvoiceBodyDTO bodyDto = new AllEleQueryInvoiceBodyDTO();
        Date endTime = (Date)getModel().getValue("endtime");
        Date startTime = (Date)getModel().getValue("starttime");
        String endStr = DateUtils.format(endTime, "yyyy-MM-dd");
        String startStr = DateUtils.format(startTime, "yyyy-MM-dd");
        bodyDto.setStartDate(startStr);
        bodyDto.setEndDate(endStr);
        Object invoiceType = getModel().getValue("invoicetypeintvalue");
        // Sends 27 when the selected type equals the ALL_E_SPECIAL type code and 26 for any other
        // selection.
        int invoiceTypeIntValue =
                InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(invoiceType) ? 27 : 26;
        bodyDto.setInvoiceType(invoiceTypeIntValue);
        Object salertaxno = this.getModel().getValue("salertaxno");
        bodyDto.setSellerTaxNo((String)salertaxno);
        // The request path tells the task which remote interface to call.
        bodyDto.setRequest_path(AllEleInterfaceTypeEnum.PAGE_QUERY_INVOICE_BODY.getRequestPath());
        return bodyDto;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        // A row that already has a file URL opens it directly, after passing it through
        // AwsFpyService.replaceUrl.
        int rowIndex = event.getRowIndex();
        String pdfUrl = (String)this.getModel().getValue("pdfurl", rowIndex);
        if (StringUtils.isNotBlank(pdfUrl)) {
            this.getView().openUrl(AwsFpyService.replaceUrl(pdfUrl));
            return;
        }
        String invoiceNo = (String)this.getModel().getValue("invoiceno", rowIndex);
        String checkStatus = (String)getModel().getValue("checkstatus", rowIndex);
        String failReason = (String)getModel().getValue("failreason", rowIndex);
        Date issueTime = (Date)getModel().getValue("issuetime", rowIndex);
        String sellerTaxNo = (String)getModel().getValue("salertaxno", rowIndex);

        // Rows that did not check successfully, except those whose reason is REASON_TAX_NOT_EXIST,
        // have their file URL looked up remotely. Successful rows and those with that reason open
        // the local invoice instead.
        if (!CHECK_SUCCESS.equals(checkStatus) && !REASON_TAX_NOT_EXIST.equals(failReason)) {
            if (checkIsNeedLogin()) {
                return;
            }
            // An in-memory sim_vatinvoice carrying only number, issue time and seller tax number
            // is enough input for InvoiceQueryControl.queryUrl.
            DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
            invoice.set("invoiceno", invoiceNo);
            invoice.set("issuetime", issueTime);
            invoice.set("salertaxno", sellerTaxNo);

            // 查询发票文件地址
            pdfUrl = InvoiceQueryControl.queryUrl(invoice, 2);
            // Storing the URL on the row means the next click on it takes the direct-open branch
            // above.
            this.getModel().setValue("pdfurl", pdfUrl, rowIndex);
            if (StringUtils.isNotBlank(pdfUrl)) {
                this.getView().openUrl(AwsFpyService.replaceUrl(pdfUrl));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("未查询到发票文件地址。","SimAllEleAccountCheckPlugin_11", "imc-sim-formplugin"));
            }
        } else {
            // The lookup is by invoice number alone, and only the first match is shown.
            QFilter filter = new QFilter("invoiceno", QCP.equals, invoiceNo);
            DynamicObject[] array = BusinessDataServiceHelper.load("sim_vatinvoice",
                    PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true),
                    filter.toArray());
            if (array.length > 0) {
                InvoiceQueryControl.showInvoiceView(this, array[0]);
            } else {
                throw new KDBizException(String.format(ResManager.loadKDString("未查询到发票：%s。","SimAllEleAccountCheckPlugin_10", "imc-sim-formplugin"), invoiceNo));
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only orgname changes are handled, and only the first change set entry is read.
        if ("orgname".equals(e.getProperty().getName())) {
            DynamicObject org = (DynamicObject)e.getChangeSet()[0].getNewValue();
            if (org != null) {
                // The selected value is reloaded with just epinfo so the enterprise name and
                // number can be read from it.
                org = BusinessDataServiceHelper.loadSingle("bdm_org", "epinfo",
                        new QFilter("id", "=", org.getPkValue()).toArray());
                DynamicObject epInfo = org.getDynamicObject("epinfo");
                if (null != epInfo) {
                    Object name = epInfo.get("name");
                    Object taxNo = epInfo.get("number");
                    getModel().setValue("saler", name);
                    getModel().setValue("salertaxno", taxNo);
                }
            } else {
                // Clearing the organisation also clears the seller fields, so checkFilters then
                // reports the missing organisation.
                getModel().setValue("saler", null);
                getModel().setValue("salertaxno", null);
            }
        }
    }
}
