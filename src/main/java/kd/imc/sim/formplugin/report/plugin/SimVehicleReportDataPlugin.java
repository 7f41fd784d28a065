/*
 * Builds the vehicle invoice summary. It loads successfully issued rows of sim_vatinvoice_vehicles
 * within the date, organization and optional kind filters, and maps the two invoice families onto
 * common issuer columns. It can narrow the rows by issuer name, then stacks three grouped
 * DataSets: detail rows, one 小计 row per issuer name, and one 总计 row. getOrgFilter turns the
 * selected organizations into an orgid filter.
 */
package kd.imc.sim.formplugin.report.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.sim.formplugin.report.AbstractReportDataPlugin;

/**
 * 机动车发票汇总表：按开具方名称、税号、发票种类、发票状态汇总金额税额张数，每个开具方一行小计，最后一行总计。
 * 二手车发票的开具方取 issuename/issuetaxno，机动车发票取销方。
 */
public class SimVehicleReportDataPlugin extends AbstractReportDataPlugin {

    /**
     * Invoice types whose issuer comes from issuename/issuetaxno. All other types take the issuer
     * from the seller columns.
     */
    private static final String[] USED_CAR_TYPES = {"85xdp", "86xdp"};

    /**
     * Grouping key for the detail rows.
     */
    private static final String[] DETAIL_FIELDS = {"issuename", "issuetaxno", "invoicetype", "invoicestatus"};

    @Override
    public DataSet query(ReportQueryParam param, Object selectedObj) {
        FilterInfo info = param.getFilter();
        QFilter filter = initTimePeriodFilter(info).and(getOrgFilter(info.getDynamicObjectCollection(KEY_ORG), null))
                .and(new QFilter("issuestatus", "=", IssueStatusEnum.ok.getCode()));
        QFilter kindFilter = initInvoiceKindFilter(info);
        // The kind filter is optional; null means no restriction on invoice type.
        if (kindFilter != null) {
            filter = filter.and(kindFilter);
        }
        String fields = "salername,salertaxno,issuename,issuetaxno,invoicetype,invoicestatus,totalamount,totaltax";
        DataSet set = QueryServiceHelper.queryDataSet(getClass().getName(), "sim_vatinvoice_vehicles", fields, filter.toArray(), null);
        // copy() lets the same source set feed both branches. Both selects produce the same
        // columns in the same order, so the union lines up.
        DataSet usedCar = set.copy().filter(new QFilter("invoicetype", "in", USED_CAR_TYPES).toString())
                .select(new String[]{"issuename", "issuetaxno", "invoicetype", "invoicestatus", "totalamount", "totaltax"});
        // Seller columns are renamed to issuename/issuetaxno so these rows match the other branch.
        DataSet vehicle = set.filter(new QFilter("invoicetype", "not in", USED_CAR_TYPES).toString())
                .select(new String[]{"salername as issuename", "salertaxno as issuetaxno", "invoicetype", "invoicestatus", "totalamount", "totaltax"});
        DataSet all = vehicle.union(usedCar);
        String likeName = info.getString(KEY_SEARCH_CRITERIA_SELLER_NAME);
        if (StringUtils.isNotBlank(likeName)) {
            // The name filter runs after the union, so it applies to both invoice families.
            all = all.filter(new QFilter("issuename", "like", "%" + likeName + "%").toString());
        }
        // Sums amount and tax and adds a count column per issuer, tax number, type and status.
        DataSet detail = all.copy().groupBy(DETAIL_FIELDS).sum("totalamount").sum("totaltax").count().finish()
                .select(new String[]{"issuename", "issuetaxno", "invoicetype", "invoicestatus", "totalamount", "totaltax", "count"});
        // Subtotals are grouped by issuename only, so issuers with the same name but different tax
        // numbers share one subtotal row. Literal columns fill the gaps so the row can be unioned
        // with the detail rows.
        DataSet subTotal = detail.copy().groupBy(new String[]{"issuename"}).sum("totalamount").sum("totaltax").sum("count").finish()
                .select(new String[]{"issuename", "'' as issuetaxno", "'小计' as invoicetype", "'' as invoicestatus", "totalamount", "totaltax", "count"});
        // The constant totallize column makes groupBy fold every detail row into a single total
        // row.
        DataSet total = detail.copy().select(new String[]{"'1' as totallize", "totalamount", "totaltax", "count"})
                .groupBy(new String[]{"totallize"}).sum("totalamount").sum("totaltax").sum("count").finish()
                .select(new String[]{"'' as issuename", "'' as issuetaxno", "'总计' as invoicetype", "'' as invoicestatus", "totalamount", "totaltax", "count"});
        // Sorting by issuename keeps each subtotal beside its issuer's rows. The total is unioned
        // after sorting, so it always comes last.
        return detail.union(subTotal).orderBy(new String[]{"issuename", "invoicetype"}).union(total);
    }

    /**
     * 组织过滤条件：选中的组织，未选时为当前组织；给出组织名称时只取其中名称包含该值的组织
     */
    public QFilter getOrgFilter(DynamicObjectCollection collection, String orgName) {
        // Ids of the chosen organizations. A null or empty collection falls back to the login
        // organization.
        List<Object> ids = new ArrayList<>();
        if (collection != null) {
            for (DynamicObject org : collection) {
                ids.add(org.get("id"));
            }
        }
        if (ids.isEmpty()) {
            ids.add(RequestContext.get().getOrgId());
        }
        if (StringUtils.isNotBlank(orgName)) {
            // With a name given, only ids that are both in the list and whose bdm_org name
            // contains the text are kept. If none match, the list ends up empty.
            DynamicObject[] orgs = BusinessDataServiceHelper.load("bdm_org", "id",
                    new QFilter[]{new QFilter("id", "in", ids.toArray()), new QFilter("name", "like", "%" + orgName + "%")});
            ids.clear();
            for (DynamicObject org : orgs) {
                ids.add(org.getPkValue());
            }
        }
        return new QFilter("orgid", "in", ids.toArray());
    }
}
