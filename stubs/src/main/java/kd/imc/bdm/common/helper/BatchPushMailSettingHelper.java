package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;

/** Replacement of the base-data module (kd.imc.bdm): the batch push mail strategy of an invoice's org (bdm_batch_push_mail: org, enable). */
public class BatchPushMailSettingHelper {
    /** The enabled strategy of the invoice's org; null when it has none. */
    public static DynamicObject matchBatchPushMailSetting(DynamicObject invoice) {
        long org = DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("orgid"));
        return BusinessDataServiceHelper.loadSingle("bdm_batch_push_mail", "org,enable,pushtime,email",
                new QFilter("org", "=", org).and("enable", "=", "1").toArray());
    }
}
