package kd.imc.bdm.common.helper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Replacement of the base-data module (kd.imc.bdm): links between invoicing bills and invoices (sim_bill_inv_relation: sbillid bill, tbillid invoice). */
public class RelationHelper {
    public static DynamicObject[] getRelationByInvoice(DynamicObject invoice) {
        return BusinessDataServiceHelper.load("sim_bill_inv_relation", "sbillid,tbillid", new QFilter("tbillid", "=", invoice.getPkValue()).toArray());
    }

    public static DynamicObject[] getOriBillByInvoice(DynamicObject invoice) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject r : getRelationByInvoice(invoice)) ids.add(r.get("sbillid"));
        return BusinessDataServiceHelper.load("sim_original_bill", "id,billno,systemsource,billsource,orgid,arwriteoff", new QFilter("id", "in", ids).toArray());
    }

    public static DynamicObject[] loadInvoiceByBills(DynamicObject[] bills) {
        List<Object> billIds = new ArrayList<>();
        for (DynamicObject b : bills) billIds.add(b.getPkValue());
        List<Object> ids = new ArrayList<>();
        for (DynamicObject r : BusinessDataServiceHelper.load("sim_bill_inv_relation", "sbillid,tbillid", new QFilter("sbillid", "in", billIds).toArray())) {
            ids.add(r.get("tbillid"));
        }
        return BusinessDataServiceHelper.load("sim_vatinvoice", "id,invoicecode,invoiceno,invoicestatus,issuetype,systemsource", new QFilter("id", "in", ids).toArray());
    }

    /** For a red invoice issued from a red information table the buyer downloaded: the system source of that table's blue invoice. */
    public static String getSystemSourceFromBuyerDownloadRedInfo(DynamicObject invoice) {
        String infoCode = invoice.getString("infocode");
        if (StringUtils.isBlank(infoCode)) return null;
        DynamicObject info = BusinessDataServiceHelper.loadSingle("sim_red_info", "infocode,originalinvoicecode,originalinvoiceno", new QFilter("infocode", "=", infoCode).toArray());
        if (info == null) return null;
        DynamicObject blue = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "systemsource",
                new QFilter("invoicecode", "=", info.getString("originalinvoicecode")).and("invoiceno", "=", info.getString("originalinvoiceno")).toArray());
        return blue == null ? null : blue.getString("systemsource");
    }
}
