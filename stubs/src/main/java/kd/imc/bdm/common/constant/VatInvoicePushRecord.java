package kd.imc.bdm.common.constant;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import org.apache.commons.lang3.StringUtils;

/** Replacement of the base-data module (kd.imc.bdm): invoice push record (sim_push_record) building. */
public class VatInvoicePushRecord {
    public static final String ENTITY = "sim_push_record";

    /** A new push record for an invoice; its entry "entryentity" gets one row per address pushed to. */
    public static DynamicObject getPushRecord(DynamicObject invoice) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        record.set("invoiceid", invoice.getPkValue());
        record.set("orgid", invoice.get("orgid"));
        record.set("invoicecode", invoice.getString("invoicecode"));
        record.set("invoiceno", invoice.getString("invoiceno"));
        record.set("orderno", invoice.getString("orderno"));
        record.set("pushtime", new Date());
        return record;
    }

    /** The text cut to at most len characters. */
    public static String getCutString(int len, String s) {
        return StringUtils.left(s, len);
    }
}
