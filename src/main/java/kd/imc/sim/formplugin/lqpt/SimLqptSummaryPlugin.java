/*
 * Drives the summary list page. A filter panel of month and orgs narrows the bill list, toolbar
 * buttons run confirm, cancel, re-summary, history query and new-record actions on
 * sim_lqpt_summary, and clicking an org name opens a record. setListFilter is the one place that
 * rebuilds the list filter from the month field, the org field and the user's view permission. It
 * runs after data creation, after either filter field changes, after most toolbar actions and when
 * the new-record tab closes. The history query calls LqptService once per direct-channel entity
 * and replaces that month's stored rows for entities that returned data.
 */
package kd.imc.sim.formplugin.lqpt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.OperationConstant;
import kd.imc.bdm.common.constant.table.EnterPriseBaseInfoConstant;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.OrgHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.lqpt.model.request.base.summary.SummaryQueryRequest;
import kd.imc.bdm.lqpt.model.response.LqptResponse;
import kd.imc.bdm.lqpt.model.response.base.summary.SummaryQueryDetailResponse;
import kd.imc.bdm.lqpt.model.response.base.summary.SummaryQueryResponse;
import kd.imc.bdm.lqpt.service.LqptService;
import kd.imc.sim.common.helper.CheckCurrentOrgHelper;

import org.apache.commons.collections.CollectionUtils;

public class SimLqptSummaryPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, HyperLinkClickListener {
    @Override
    public void registerListener(EventObject e) {
        BasedataEdit basedataEdit = this.getView().getControl("orgfilter");
        basedataEdit.addBeforeF7SelectListener(this);

        this.addItemClickListeners("toolbarap");
        BillList billList = this.getControl("billlistap");
        billList.addHyperClickListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        beforeF7SelectEvent.setCustomQFilters(getOrgFilter(ImcPermItemEnum.ITEM_VIEW));
    }

    /**
     * Returns up to two conditions for an org picker. The first keeps the orgs the user holds
     * permItem for and is left out when the user has all-org permission. The second keeps only
     * orgs whose enterprise entity uses a direct channel. Example: a user permitted for orgs 1 and
     * 2, where only org 2 links to a direct-channel entity, is offered only org 2.
     */
    public List<QFilter> getOrgFilter(ImcPermItemEnum permItem) {
        List<QFilter> list = new ArrayList<>(4);
        // 根据权限，确定组织
        HasPermOrgResult userHasPermOrgs = PermissionServiceHelper.getAllPermOrgs(
            Long.parseLong(RequestContext.get().getUserId()), "sim", "sim_lqpt_summary",
            permItem.getPermId());
        if (!userHasPermOrgs.hasAllOrgPerm()) {
            list.add(new QFilter("id", "in", userHasPermOrgs.getHasPermOrgs()));
        }
        // 过滤只有直连通道才显示汇总信息
        DynamicObjectCollection epInfos = QueryServiceHelper.query("bdm_enterprise_baseinfo", "id",
            new QFilter("issuechannel", "in", EnterPriseBaseInfoConstant.LQPT_CHANNEL_DIRECT).toArray());
        if (CollectionUtils.isEmpty(epInfos)) {
            // With no direct-channel entity at all, the always-false 1 = -1 condition leaves the
            // picker empty.
            list.add(new QFilter("1", "=", -1));
        } else {
            DynamicObjectCollection orgs = QueryServiceHelper.query("bdm_org", "id", new QFilter("epinfo", "in",
                epInfos.stream().map(epInfo -> epInfo.get("id")).toArray()).toArray());
            list.add(new QFilter("id", "in", orgs.stream().map(org -> org.get("id")).toArray()));
        }
        return list;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 默认当前月上一月
        getModel().setValue("summarymonthfilter", DateUtils.addMonth(new Date(), -1));
        // 默认当前组织
        getModel().setValue("orgfilter", new Object[] {RequestContext.get().getOrgId()});
        // Applies the defaults just set, last month and the current org, to the list straight
        // away.
        setListFilter();
    }

    /**
     * Starts from the always-true 1 = 1 so each condition can be appended with and. A set month
     * becomes a range from its first to its last date, so the time part of the picked date does
     * not matter. With orgs chosen, a user lacking all-org permission keeps only the chosen orgs
     * they may view, while an all-org user keeps every chosen org. With no org chosen, a limited
     * user sees only permitted orgs and an all-org user gets no org condition.
     */
    protected void setListFilter() {
        QFilter qFilter = new QFilter("1", "=", 1);

        // 汇总月份查询条件
        Date summaryMonth = (Date)getModel().getValue("summarymonthfilter");
        if (summaryMonth != null) {
            qFilter.and("summarymonth", ">=", DateUtils.getFirstDateOfMonth(summaryMonth)).and("summarymonth", "<=",
                DateUtils.getLastDateOfMonth(summaryMonth));
        }
        // 组织查询条件
        MulBasedataDynamicObjectCollection orgs =
            (MulBasedataDynamicObjectCollection)getModel().getValue("orgfilter");
        // 根据权限，确定组织
        HasPermOrgResult userHasPermOrgs = PermissionServiceHelper.getAllPermOrgs(
            Long.parseLong(RequestContext.get().getUserId()), "sim", "sim_lqpt_summary",
            ImcPermItemEnum.ITEM_VIEW.getPermId());
        if (CollectionUtils.isNotEmpty(orgs)) {
            if (!userHasPermOrgs.hasAllOrgPerm()) {
                // Example: chosen {1, 3} with permitted {1, 2} filters on org 1 alone. Chosen {3}
                // alone leaves an empty set, which falls to the always-false 1 = -1 and shows no
                // rows.
                Set<Long> orgIds = orgs.stream().map(
                    org -> DynamicObjectUtil.getDynamicObjectLongValue(org.get("fbasedataid_id")))
                    .filter(orgId -> userHasPermOrgs.getHasPermOrgs().contains(orgId)).collect(Collectors.toSet());
                if (CollectionUtils.isNotEmpty(orgIds)) {
                    qFilter.and(OrgHelper.getIdFilter(orgIds, "org"));
                } else {
                    qFilter.and("1", "=", -1);
                }
            } else {
                qFilter.and(OrgHelper.getIdFilter(
                    orgs.stream().map(org -> DynamicObjectUtil.getDynamicObjectLongValue(org.get("fbasedataid_id")))
                        .collect(Collectors.toSet()),
                    "org"));
            }
        } else if (!userHasPermOrgs.hasAllOrgPerm()) {
            qFilter.and(OrgHelper.getIdFilter(userHasPermOrgs.getHasPermOrgs(), "org"));
        }

        FilterParameter fp = new FilterParameter();
        fp.setFilter(qFilter);

        BillList billList = this.getControl("billlistap");
        billList.setFilterParameter(fp);
        // The selection is cleared before reloading, so no selected row carries over from the
        // previous filter.
        billList.clearSelection();
        billList.refreshData();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if ("summarymonthfilter".equals(e.getProperty().getName())
            || "orgfilter".equals(e.getProperty().getName())) {
            setListFilter();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Confirm, cancel and re-summary share one path. It loads the selected summaries with all
        // properties, checks org permission, and runs the operation named by the button key on the
        // summary entity.
        if ("summary_confirm".equals(evt.getItemKey()) || "summary_cancel".equals(evt.getItemKey())
            || "resummary".equals(evt.getItemKey())) {
            BillList billList = this.getControl("billlistap");
            Object[] summaryIds = billList.getSelectedRows().getPrimaryKeyValues();
            if (summaryIds.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "SimLqptSummaryPlugin_0",
                    "imc-sim-formplugin", new Object[0]));
                return;
            }
            // Arrays.stream over Object[] keeps the raw primary key objects, which are collected
            // into a set for the id filter.
            DynamicObject[] summaryArr = BusinessDataServiceHelper.load("sim_lqpt_summary",
                PropertieUtil.getAllPropertiesSplitByComma("sim_lqpt_summary"),
                OrgHelper.getIdFilter(Arrays.stream(summaryIds).collect(Collectors.toSet())).toArray());
            ImcPermItemEnum imcPermItemEnum = null;
            String desc;
            if ("summary_confirm".equals(evt.getItemKey())) {
                imcPermItemEnum = ImcPermItemEnum.SUMMARY_CONFIRM;
                desc = ResManager.loadKDString("汇总确认成功。", "SimLqptSummaryPlugin_5",
                    "imc-sim-formplugin", new Object[0]);
            } else if ("summary_cancel".equals(evt.getItemKey())) {
                imcPermItemEnum = ImcPermItemEnum.SUMMARY_CANCEL;
                desc = ResManager.loadKDString("取消确认成功。", "SimLqptSummaryPlugin_6",
                    "imc-sim-formplugin", new Object[0]);
            } else {
                desc = ResManager.loadKDString("重新统计成功。", "SimLqptSummaryPlugin_4",
                    "imc-sim-formplugin", new Object[0]);
            }
            // Re-summary leaves imcPermItemEnum null, so only confirm and cancel pass through this
            // permission check.
            if (imcPermItemEnum != null) {
                // 根据权限校验数据
                CheckCurrentOrgHelper.checkSelectRowsCurrentAuthor(this, imcPermItemEnum, "sim_lqpt_summary",
                    summaryArr);
            }
            // The button key doubles as the operation key, so each of these buttons needs an
            // operation of the same key on sim_lqpt_summary.
            OperationResult operationResult =
                OperationServiceHelper.executeOperate(evt.getItemKey(), "sim_lqpt_summary", summaryArr, null);
            // 操作失败
            if (!operationResult.isSuccess()) {
                this.getView().showErrorNotification(OperationConstant.getErrorMsg(operationResult));
                // Returning here also skips the list refresh at the end of itemClick, as do the
                // earlier returns. Only a completed action reloads the list.
                return;
            }
            this.getView().showSuccessNotification(desc);
        } else if ("summary_query".equals(evt.getItemKey())) {
            // 历史汇总查询
            Date summaryMonth = (Date)getModel().getValue("summarymonthfilter");
            // Rejects an empty month and any month value after the first day of the current month,
            // so only earlier months are queried. Example: in May an April date passes and May 10
            // is rejected.
            if (summaryMonth == null || summaryMonth.after(DateUtils.getFirstDateOfMonth(new Date()))) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择非本月的“汇总月份”。",
                    "SimLqptSummaryPlugin_1", "imc-sim-formplugin", new Object[0]));
                return;
            }
            MulBasedataDynamicObjectCollection orgs =
                (MulBasedataDynamicObjectCollection)getModel().getValue("orgfilter");
            // 必须先选择组织
            if (CollectionUtils.isEmpty(orgs)) {
                this.getView().showErrorNotification(
                    ResManager.loadKDString("请先选择组织", "SimLqptSummaryPlugin_2",
                        "imc-sim-formplugin", new Object[0]));
                return;
            }
            // Duplicate org ids collapse in the set, so each org is checked and queried once.
            Set<Long> orgIds = orgs.stream()
                .map(org -> DynamicObjectUtil.getDynamicObjectLongValue(org.get("fbasedataid_id")))
                .collect(Collectors.toSet());
            for (Long orgId : orgIds) {
                // Stops at the first org lacking query permission and names it from bos_org. No
                // remote call is made unless every chosen org passes.
                if (!PermissionHelper.checkOrgPermission(this, ImcPermItemEnum.SUMMARY_QUERY, "sim_lqpt_summary",
                    orgId)) {
                    DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
                    this.getView().showErrorNotification(String.format(
                        ResManager.loadKDString("您没有%1$s组织的%2$s权限，请重新选择数据",
                            "SimLqptSummaryPlugin_3", "imc-sim-formplugin", new Object[0]),
                        org.getString("name"), ImcPermItemEnum.SUMMARY_QUERY.getDescription()));
                    return;
                }
            }
            // 查询汇总信息
            querySummaryInfo(orgIds, summaryMonth);
            // Reached only if querySummaryInfo returns normally. A failed remote reply throws out
            // of itemClick before this message and before the list refresh.
            this.getView().showSuccessNotification(
                ResManager.loadKDString("历史汇总查询成功。", "SimLqptSummaryPlugin_7",
                    "imc-sim-formplugin", new Object[0]));
        } else if ("new".equals(evt.getItemKey())) {
            // 新增
            BillShowParameter listParam = new BillShowParameter();
            listParam.setStatus(OperationStatus.ADDNEW);
            listParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            listParam.setFormId("sim_lqpt_summary");
            // The callback id matches the check in closedCallBack, which reloads the list when the
            // new tab closes.
            listParam.setCloseCallBack(new CloseCallBack(this, "sim_lqpt_summary"));
            this.getView().showForm(listParam);
        }

        // Runs after each listed action. btn_refresh has no other handling and exists only for
        // this reload, while the new button reloads later through closedCallBack.
        if ("summary_confirm".equals(evt.getItemKey())
            || "summary_cancel".equals(evt.getItemKey())
            || "resummary".equals(evt.getItemKey())
            || "summary_query".equals(evt.getItemKey())
            || "btn_refresh".equals(evt.getItemKey())) {
            setListFilter();
        }
    }

    /**
     * Maps the chosen orgs to their enterprise entities and keeps those on a direct channel. It
     * then asks the remote service for each entity's summary of the month. The request uses the
     * entity number as both taxpayer ids, the tax authority code from bdm_enterprise_info, leqiid
     * as the platform number and the month formatted as yyyy-MM. Each entity yields at most one
     * new row, built from the first detail entry of its reply.
     */
    private void querySummaryInfo(Set<Long> orgIds, Date summaryMonth) {
        // 根据组织查询所有的企业实体信息
        DynamicObject[] orgs = BusinessDataServiceHelper.load("bdm_org", "epinfo",
            OrgHelper.getIdFilter(orgIds).toArray());
        Set<Long> epInfoIds = Arrays.stream(orgs)
            .map(org -> DynamicObjectUtil.getDynamicObjectLongValue(org.get("epinfo"))).collect(Collectors.toSet());
        DynamicObject[] epInfos = BusinessDataServiceHelper.load("bdm_enterprise_baseinfo",
            String.join(",", "issuechannel", "number", "enterpriserole", "leqiid"),
            OrgHelper.getIdFilter(epInfoIds)
            .and("issuechannel", "in", EnterPriseBaseInfoConstant.LQPT_CHANNEL_DIRECT).toArray());
        // Sized for one row per entity, the most this loop can add.
        List<DynamicObject> summaryList = new ArrayList<>(epInfos.length);
        LqptService lqptService = new LqptService();
        // 逐个企业请求接口，获取汇总信息
        for (DynamicObject epInfo : epInfos) {
            SummaryQueryRequest queryRequest = new SummaryQueryRequest();
            queryRequest.setNsrsbh(epInfo.getString("number"));
            queryRequest.setXsfnsrsbh(epInfo.getString("number"));

            DynamicObject ep = BusinessDataServiceHelper.loadSingle("bdm_enterprise_info", "zgswskfjdm",
                new QFilter("epinfo", "=", epInfo.getPkValue()).toArray());
            // An entity without an enterprise info record is skipped. Results for the other
            // entities are still gathered, and their rows are replaced and saved.
            if (ep == null) {
                continue;
            }

            queryRequest.setXsfsjswjgdm(ep.getString("zgswskfjdm"));
            queryRequest.setPtbh(epInfo.getString("leqiid"));
            queryRequest.setYf(DateUtils.format(summaryMonth, "yyyy-MM"));
            LqptResponse send = lqptService.send(queryRequest);
            // One failed reply aborts the whole query with its description before any delete or
            // save. Rows already built for earlier entities are then dropped.
            if (!send.success()) {
                throw new KDBizException(send.getDescription());
            }
            SummaryQueryResponse response = (SummaryQueryResponse)send.getData();

            List<SummaryQueryDetailResponse> list = response.getFphzqrxxList();
            if (!CollectionUtils.isEmpty(list)) {
                DynamicObject summary = DynamicObjectUtil.bean2DynamicObject(list.get(0),
                    BusinessDataServiceHelper.newDynamicObject("sim_lqpt_summary"));
                // Status 1 is the value that makes hyperLinkClick open the record in view mode
                // only.
                summary.set("summarystatus", "1");
                summary.set("epinfo", epInfo.getPkValue());
                // The org is looked up by the entity number as tax number, not taken from the
                // chosen org ids.
                summary.set("org", TaxUtils.getOrgDynamicObjectByTaxNo(epInfo.getString("number")));
                summary.set("enterpriserole", epInfo.getString("enterpriserole"));
                summary.set("summarymonth", DateUtils.handleDate(list.get(0).getYf()));
                summaryList.add(summary);
            }
        }
        // 删除当月旧数据后保存汇总信息
        if (CollectionUtils.isNotEmpty(summaryList)) {
            Date firstDateOfMonth = DateUtils.getFirstDateOfMonth(summaryMonth);
            // Deletes only this month's rows for entities that returned data, over a half-open
            // range from the first day of the month to the first day of the next. Entities with an
            // empty reply keep their stored rows. Example: a March summary deletes from March 1
            // inclusive to April 1 exclusive.
            QFilter qFilter = new QFilter("summarymonth", ">=", firstDateOfMonth)
                .and("summarymonth", "<", DateUtils.getFirstDateOfMonth(DateUtils.addMonth(summaryMonth, 1)))
                .and("epinfo", "in", summaryList.stream()
                    .map(summary -> DynamicObjectUtil.getDynamicObjectLongValue(summary.get("epinfo"))).toArray());
            DeleteServiceHelper.delete("sim_lqpt_summary", qFilter.toArray());
            // Saving after the delete leaves one fresh row per answering entity for the month.
            ImcSaveServiceHelper.save(summaryList);
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent args) {
        String fieldName = args.getFieldName();
        // 点击组织名称，则跳转到汇总详情
        if ("org_name".equals(fieldName)) {
            BillList billList = this.getView().getControl("billlistap");
            ListSelectedRow row = billList.getCurrentSelectedRowInfo();
            DynamicObject summary = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(),
                "sim_lqpt_summary");
            BillShowParameter listParam = new BillShowParameter();
            listParam.setPkId(row.getPrimaryKeyValue());
            String summaryStatus = summary.getString("summarystatus");
            boolean hasAuth = PermissionHelper.checkOrgPermission(this, ImcPermItemEnum.ITEM_EDIT,
                "sim_lqpt_summary", DynamicObjectUtil.getDynamicObjectLongValue(summary.get("org")));
            // A record opens read-only when its status is 1 or when the user lacks edit permission
            // on the record's org. Example: status 0 with edit permission opens for editing, while
            // status 0 without it opens for viewing.
            if ("1".equals(summaryStatus) || !hasAuth) {
                // 查看
                listParam.setStatus(OperationStatus.VIEW);
            } else {
                // 编辑
                listParam.setStatus(OperationStatus.EDIT);
            }
            listParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            listParam.setFormId("sim_lqpt_summary");
            this.getView().showForm(listParam);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Only the new-record tab from itemClick registers this action id, so the list reloads
        // after a record is added there.
        if ("sim_lqpt_summary".equals(closedCallBackEvent.getActionId())) {
            setListFilter();
        }
    }
}
