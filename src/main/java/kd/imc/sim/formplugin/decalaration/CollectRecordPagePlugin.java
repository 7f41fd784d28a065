/*
 * Drives the collection-record list page for sim_declaration_record. Before each bind it limits
 * rows to orgs the user holds permission on and, when the request has one, to the current org. The
 * filter container keeps only the collectdate and collectorg.name common columns. A search
 * rebuilds the client filter from the permission filter plus whatever date, collector name and
 * main orgs the search supplies, then refreshes the list.
 */
package kd.imc.sim.formplugin.decalaration;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.control.events.AfterSearchClickListener;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.AfterBindDataEvent;
import kd.bos.form.events.AfterBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeBindDataEvent;
import kd.bos.form.events.BeforeBindDataListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.imc.bdm.common.helper.OrgHelper;

import org.apache.commons.lang3.StringUtils;

public class CollectRecordPagePlugin extends AbstractFormPlugin implements FilterContainerInitListener, AfterSearchClickListener, AfterBindDataListener, BeforeBindDataListener {
    private static final String BILLLISTAP = "billlistap";

    @Override
    public void initialize() {
        super.initialize();
        FilterContainer filterContainer = this.getControl("filtercontainerap");
        if (filterContainer != null) {
            // The container's filter fields come from sim_declaration_record, and filter schemes
            // are not shared.
            filterContainer.setBillFormId("sim_declaration_record");
            filterContainer.setNeedShareScheme(false);
            //增加过滤项初始化监听动态过滤项
            filterContainer.addFilterContainerInitListener(this);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList list = this.getControl(BILLLISTAP);
        if (list != null) {
            //表格绑定数据后的监听
            list.addAfterBindDataListener(this);
        }
        FilterContainer filterContainer = this.getControl("filtercontainerap");
        if (filterContainer != null) {
            //增加搜索事件监听处理过滤事件
            filterContainer.addAfterSearchClickListener(this);
        }

    }


    @Override
    public void beforeBindData(BeforeBindDataEvent beforeBindDataEvent) {

    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        BillList list = this.getControl(BILLLISTAP);
        // These listeners are attached on every bind, in addition to the one added in
        // registerListener.
        if (list != null) {
            list.addAfterBindDataListener(this);
            list.addBeforeBindDataListener(this);
            // 默认过滤条件
            QFilter filter = filterInit();
            // 过滤所属组织
            Long orgId = RequestContext.get().getOrgId();
            // A null or zero org id skips the org restriction, which leaves only the
            // data-permission filter.
            if (orgId != null && orgId != 0L) {
                QFilter orgFilter = new QFilter("collectorg.id", "=", orgId);
                filter.and(orgFilter);
            }
            // This client filter lasts until a search click replaces it.
            list.setClientQueryFilterParameter(new FilterParameter(filter, null));
        }

    }

    @Override
    public void afterBindData(AfterBindDataEvent afterBindDataEvent) {

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    private QFilter filterInit() {
        // 保留数据权限
        HasPermOrgResult baseOrgRet = PermissionServiceHelper.getUserHasPermOrgs(Long.parseLong(RequestContext.get().getUserId()));
        QFilter dataPermission;
        if (baseOrgRet.hasAllOrgPerm()) {
            // A user holding all-org permission gets the always-true condition 1 = 1, so callers
            // can still and() further conditions onto the result.
            dataPermission = new QFilter("1", "=", 1);
        } else {
            List<Long> baseList = baseOrgRet.getHasPermOrgs();
            // Otherwise rows are limited to collectorg.id values among the user's permitted orgs.
            dataPermission = OrgHelper.getIdFilter(baseList, "collectorg.id");
        }
        return dataPermission;
    }

    /**
     * 设置过滤字段的属性 添加过滤条件的监听
     */
    @Override
    public void filterContainerInit(FilterContainerInitEvent filterContainerInitEvent) {
        List<FilterColumn> columnList = filterContainerInitEvent.getCommonFilterColumns();
        filterContainerInitEvent.getSchemeFilterColumns();
        Iterator<FilterColumn> it = columnList.iterator();
        while (it.hasNext()) {
            FilterColumn filterColumn = it.next();
            String fieldName = filterColumn.getFieldName();
            // collectdate stays but with its default cleared, and collectorg.name stays unchanged.
            if (StringUtils.equals(fieldName, "collectdate")) {
                filterColumn.setDefaultValue("");
            } else if (StringUtils.equals(fieldName, "collectorg.name")) {
                continue;
            } else {
                // Every other common column is dropped, removed through the iterator so the list
                // can change during the loop.
                it.remove();
            }
        }
    }

    /**
     * 过滤器点击查询后监听
     */
    @Override
    public void click(SearchClickEvent searchClickEvent) {
        BillList list = this.getControl(BILLLISTAP);
        List<QFilter> qFiltersClient = new ArrayList<>();
        // 默认过滤条件
        QFilter myPartner = filterInit();
        // The permission filter is rebuilt on each search because the whole client filter list is
        // replaced below.
        qFiltersClient.add(myPartner);

        QFilter qFilterDate = searchClickEvent.getQFilter("collectdate");
        if (qFilterDate != null) {
            qFiltersClient.add(qFilterDate);
        }
        QFilter qFilterCollectorName = searchClickEvent.getQFilter("collector.name");
        if (qFilterCollectorName != null) {
            qFiltersClient.add(qFilterCollectorName);
        }
        // Main orgs picked in the container restrict collectorg.id; an empty selection adds no org
        // condition.
        List<Long> pkIds = searchClickEvent.getSelectMainOrgIds();
        if (!CollectionUtils.isEmpty(pkIds)) {
            QFilter qFilterForSelectMainOrg = new QFilter("collectorg.id", "in", pkIds);
            qFiltersClient.add(qFilterForSelectMainOrg);
        }

        // Unlike beforeBindData, this list carries no current-org condition: only permission,
        // date, collector name and the selected orgs.
        list.setClientQueryFilterParameter(new FilterParameter(qFiltersClient, null));
        // Quick-search filters are passed separately as the query filter.
        list.setQueryFilterParameter(new FilterParameter(searchClickEvent.getFastQFilters(), null));
        // The list is re-queried so the new filters take effect.
        getView().updateView(BILLLISTAP);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {


    }
}
