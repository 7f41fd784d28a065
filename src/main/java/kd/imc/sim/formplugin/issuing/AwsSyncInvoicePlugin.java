/*
 * Fills an entry grid with one row per enterprise main organization that the current user may
 * access and that has a non-empty tax number. Each row carries the client id, taken either from
 * one tenant-wide config value or from enabled invoice cloud config records matched by tax number.
 * When "beginsync" is clicked, the handler checks permission, the date range and the selection,
 * and rejects any selected row with a blank client id. It skips tax numbers that already have an
 * in-progress sim sync log, saves one new log per remaining row, and passes their primary keys to
 * a background task that runs AwsSyncInvoiceService.awsBatchSyncInvoice. A count message goes back
 * to the parent view and the form closes.
 */
package kd.imc.sim.formplugin.issuing;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.OrgHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.sim.common.service.AwsSyncInvoiceService;

/**
 * AWS发票同步
 */
public class AwsSyncInvoicePlugin extends AbstractListPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        // Both ends of the range default to the same day, so an untouched range covers one day.
        Date today = new Date();
        getModel().setValue("daterangefield_startdate", today);
        getModel().setValue("daterangefield_enddate", today);
        loadResult();
    }

    private void loadResult() {
        // Rows are keyed by tax number later, so only orgs whose epinfo.number is neither null nor
        // empty are listed.
        QFilter qFilter = new QFilter("enterprisemainorg","=","1")
                .and("epinfo.number","!=",null).and("epinfo.number", "!=", "");
        HasPermOrgResult userHasPermOrgs = PermissionServiceHelper.getUserHasPermOrgs(Long.parseLong(RequestContext.get().getUserId()));
        // A user with all-org permission sees every matching org; otherwise the filter is narrowed
        // to the ids of the permitted orgs.
        if(!userHasPermOrgs.hasAllOrgPerm()){
            qFilter.and(OrgHelper.getIdFilter(userHasPermOrgs.getHasPermOrgs()));
        }
        DynamicObjectCollection orgList =
                QueryServiceHelper.query(
                "bdm_org", String.join(",", "id","name","epinfo.name","epinfo.number"),
                        qFilter.toArray());


        // With no org the grid stays empty and no client-id config is read.
        if (CollectionUtils.isEmpty(orgList)) {
            return;
        }

        Map<String, String> awsConfigMap = ImcConfigUtil.getValue("dim_imc_config_fpy");

        Map<String, String> taxNoClientIdMap = new HashMap<>(orgList.size());

        // When the tenant switch is "1", every row gets the same client id; otherwise each tax
        // number is looked up in its own config record.
        if("1".equals(ImcConfigUtil.getValue(awsConfigMap, "use_tenant_clientid", "dim_imc_config_fpy_use_tenant_clientid"))){ // 用户专属clientId

            String clientId = ImcConfigUtil.getValue(awsConfigMap, "clientid", "dim_imc_config_fpy_clientid");

            // 转为Map
            for(DynamicObject org: orgList){
                String taxNo = org.getString("epinfo.number");
                taxNoClientIdMap.put(taxNo,clientId);
            }

        }else{

            // 查询发票云配置，获得clientId
            QFilter enableQFilter = new QFilter("enable", "=", Boolean.TRUE)
                    .and("taxregnum", "in", orgList.stream().map(org -> org.getString("epinfo.number")).toArray());

            // Only enabled config records whose taxregnum matches one of the listed orgs are read.
            DynamicObjectCollection configResult =
                    QueryServiceHelper.query("er_bd_kdinvoicecloudcfg", "id,org,taxregnum,firmname,client_id,client_secret,encrypt_key",
                            new QFilter[]{enableQFilter});

            // 转为Map
            taxNoClientIdMap = configResult.stream()
                    .collect(Collectors.toMap(
                            k -> k.getString("taxregnum"),
                            v -> v.getString("client_id"), (v1,v2)->v1));
        }

        // All rows are created first so that the loop can fill row i from orgList element i,
        // keeping grid order equal to query order.
        getModel().batchCreateNewEntryRow("entryentity",orgList.size());
        for (int i = 0; i < orgList.size(); i++) {
            DynamicObject dynamicObject = orgList.get(i);
            String taxNo = dynamicObject.getString("epinfo.number");
            getModel().setValue("name",dynamicObject.getString("epinfo.name"), i);
            getModel().setValue("taxno",taxNo, i);
            getModel().setValue("orgname",dynamicObject.getString("name"),i);
            getModel().setValue("orgid",dynamicObject.getString("id"), i);
            getModel().setValue("clientid",taxNoClientIdMap.get(taxNo), i);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Any other toolbar item closes the view.
        if ("beginsync".equals(evt.getItemKey())) {
            // The add permission on the sync log entity, with org id 0, is checked before any
            // input validation.
            PermissionHelper.checkPermission("bdm", "bdm_his_sync_log",       //发票同步日志
                    0L, ImcPermItemEnum.ITEM_NEW);
            beginSyncAwsInvoice();
        } else {
            this.getView().close();
        }
    }

    private void beginSyncAwsInvoice() {
        // 校验日期
        checkSyncDate();
        // checkSyncDate has already thrown if a date or the selection is missing, so the loops
        // below always see at least one row.
        EntryGrid entryGrid = this.getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        List<String> taxNoList = new ArrayList<>(selectRows.length);
        // The first selected row with a blank client id aborts the whole request before any log is
        // saved, and the message names that tax number.
        for (int rowId : selectRows) {
            String taxNo = (String) this.getModel().getValue("taxno", rowId);
            taxNoList.add(taxNo);
            String clientid  = (String) this.getModel().getValue("clientid", rowId);
            if(StringUtils.isBlank(clientid)){
                throw new KDBizException(String.format(ResManager.loadKDString("税号%s对应Clientid为空，无法同步，请前往“系统服务云>基础资料>财务数据>发票云配置”中进行相关配置。", "AwsSyncInvoicePlugin_0",
                        "imc-sim-formplugin", new Object[0]), taxNo));
            }
        }
        //判断存不存在处理中的记录
        QFilter filter = new QFilter("status", "=", "2").and("tax_no", "in", taxNoList).and("appid", "=", "sim") ;
        // Logs with status "2" (in progress) for appid "sim" mark their tax numbers as busy; only
        // the tax_no column is needed.
        DynamicObjectCollection hisSyncLogList =
                QueryServiceHelper.query(
                        "bdm_his_sync_log", "tax_no",
                        new QFilter[]{
                                filter
                        });
        Set<String> existTaxNoSet = hisSyncLogList.stream().map(sync -> sync.getString("tax_no"))
                .collect(Collectors.toSet());
        // Example: select 3 rows where one tax number already has an in-progress log, which gives
        // failCount 1 and 2 new logs in saveList.
        int failCount = 0;
        List<DynamicObject> saveList = new ArrayList<>(selectRows.length);
        for (int rowId : selectRows) {
            String taxNo = (String) this.getModel().getValue("taxno", rowId);
            if(existTaxNoSet.contains(taxNo)){
                failCount++;
            }else {
                saveList.add(createHisSyncLog(rowId));
            }
        }
        // Logs are saved before the async call so the background task receives persisted primary
        // keys. If every selected row is busy, nothing is saved or started.
        if (!CollectionUtils.isEmpty(saveList)) {
            //增加同步任务
            ImcSaveServiceHelper.save(saveList);
            // 开始同步任务
            syncAwsInvoice(saveList.stream().map(DataEntityBase::getPkValue).toArray());
        }
        // The message reports only how many tasks were queued, because the sync itself runs later
        // on another thread.
        String msg ;
        if(failCount == 0){
            msg = String.format(ResManager.loadKDString("成功增加%s个同步任务。", "AwsSyncInvoicePlugin_8",
                    "imc-sim-formplugin", new Object[0]), saveList.size());
        }else {
            msg = String.format(ResManager.loadKDString("成功增加%1$s个同步任务,%2$s个在处理中不能重复增加。", "AwsSyncInvoicePlugin_9",
                    "imc-sim-formplugin", new Object[0]), saveList.size(), failCount);
        }
        this.getView().returnDataToParent(msg);
        this.getView().close();
    }

    /**
     * Builds an unsaved log from grid row rowId plus the header date range. Status "2" makes the
     * log count as in progress for later requests, and the counters deal_times, page_no and
     * success start at 0.
     */
    private DynamicObject createHisSyncLog(int rowId) {
        DynamicObject syncLog = BusinessDataServiceHelper.newDynamicObject("bdm_his_sync_log");

        String taxNo = (String) this.getModel().getValue("taxno", rowId);
        String taxName = (String) this.getModel().getValue("name", rowId);
        Object orgId = this.getModel().getValue("orgid", rowId);
        syncLog.set("deal_times", 0); // 处理次数
        syncLog.set("start_time", new Date());//开始时间
        syncLog.set("org", orgId); // 组织
        syncLog.set("success", 0);// 是否成功
        syncLog.set("page_no", 0);// 当前页号
        syncLog.set("tax_no", taxNo);// 税号
        syncLog.set("company_name", taxName);// 公司名称
        syncLog.set("appid", "sim");
        syncLog.set("creater", Long.parseLong(RequestContext.get().getUserId()));// 当前用户
        syncLog.set("data_date", "");// 数据日期
        syncLog.set("data_date_start", this.getModel().getValue("daterangefield_startdate"));// 开始日期
        syncLog.set("data_date_end", this.getModel().getValue("daterangefield_enddate"));// 结束日期
        syncLog.set("sync_type", "0");// 同步类型
        syncLog.set("status", "2");// 处理中
        syncLog.set("clientid",this.getModel().getValue("clientid", rowId));

        return syncLog;
    }

    /**
     * Throws a business error, and so stops beginSyncAwsInvoice, when either date is empty or no
     * grid row is selected.
     */
    public void checkSyncDate() {
        Object startDate = this.getModel().getValue("daterangefield_startdate");
        Object endDate = this.getModel().getValue("daterangefield_enddate");
        if (startDate == null || endDate == null) {
            throw new KDBizException(ResManager.loadKDString("请选择同步时间。", "AwsSyncInvoicePlugin_4",
                    "imc-sim-formplugin", new Object[0]));
        }
        EntryGrid entryGrid = this.getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length == 0) {
            throw new KDBizException(ResManager.loadKDString("请先选择需要同步发票的企业。", "AwsSyncInvoicePlugin_5",
                    "imc-sim-formplugin", new Object[0]));
        }
    }

    /**
     * The request context is captured on the calling thread and copied into the worker, so the
     * service runs for the same user and tenant. The caller does not wait for the result.
     */
    public void syncAwsInvoice(Object[] pkValue) {
        RequestContext requestContext = RequestContext.get();
        ThreadPools.executeOnceIncludeRequestContext("imc_issue_syncawsinvoice_asyncBackTask", () -> {
            RequestContext.copyAndSet(requestContext);
            AwsSyncInvoiceService.awsBatchSyncInvoice(pkValue);
        });
    }
}
