/*
 * Base for batch-issue confirmation dialogs. getIssueIds turns the "ids" open parameter into an
 * array. setListFilter limits the embedded bill list to those ids, ordered by getOrderBy.
 * getDynamicObjects loads the same invoices and sorts them in memory by the same comma-separated
 * fields. A subclass that overrides getOrderBy therefore changes the order of both the list and
 * the loaded array.
 */
package kd.imc.sim.formplugin.invoicebatch;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 批量开票确认弹窗基类：打开参数 ids 为选中的待开发票，内嵌列表只显示这些发票，按 getOrderBy 排序
 */
public abstract class AbstractBatchDialogPlugin extends AbstractFormPlugin {

    protected static final String BILL_LIST = "billlistap";

    /** 本次批量开票的发票 id（打开参数 ids：数组、集合或 JSON 数组文本） */
    protected Object[] getIssueIds() {
        Object ids = getView().getFormShowParameter().getCustomParam("ids");
        // The page cache is read only when the open parameter is missing; the cached value is
        // text, so it goes through the JSON branch below.
        if (ids == null && StringUtils.isNotBlank(getPageCache().get("ids"))) {
            ids = getPageCache().get("ids");
        }
        if (ids instanceof Object[]) {
            return (Object[]) ids;
        }
        if (ids instanceof Collection) {
            return ((Collection<?>) ids).toArray();
        }
        // JSON array text such as "[1,2]" becomes its elements; any other type, null or blank text
        // gives an empty array.
        if (ids instanceof String && StringUtils.isNotBlank((String) ids)) {
            return JSON.parseArray((String) ids).toArray();
        }
        return new Object[0];
    }

    /** 开票顺序（排序字段），默认按单据编号 */
    public String getOrderBy() {
        return "billno";
    }

    /** 内嵌列表只显示本次开票的发票 */
    protected void setListFilter() {
        BillList list = getView().getControl(BILL_LIST);
        // A form without the embedded list control skips the filter.
        if (list == null) {
            return;
        }
        list.setFilterParameter(new FilterParameter(new QFilter("id", "in", getIssueIds()), getOrderBy()));
        list.refresh();
    }

    /** 按开票顺序加载本次开票的发票 */
    protected DynamicObject[] getDynamicObjects(String entity) {
        Object[] ids = getIssueIds();
        DynamicObject[] loaded = BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(entity));
        // An order spec like "billno, orderno" becomes ["billno","orderno"]; blank pieces are
        // dropped, and a null getOrderBy gives no fields.
        List<String> orderFields = Arrays.stream(StringUtils.defaultString(getOrderBy()).split(","))
                .map(String::trim).filter(StringUtils::isNotBlank).collect(Collectors.toList());
        // The seed comparator treats every pair as equal, so each field added by thenComparing
        // becomes the next sort key. With no fields the stable sort keeps load order. Values
        // compare as text with null as "", so "10" sorts before "9".
        Comparator<DynamicObject> comparator = (a, b) -> 0;
        for (String field : orderFields) {
            comparator = comparator.thenComparing(o -> StringUtils.defaultString(o.getString(field)));
        }
        return Arrays.stream(loaded).sorted(comparator).toArray(DynamicObject[]::new);
    }
}
