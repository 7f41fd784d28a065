package kd.imc.bdm.common.helper.callback;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.helper.RelationHelper;

/** Replacement of the base-data module (kd.imc.bdm): the bill an invoice's callback goes to. */
public class CallBackLogHelper {
    /** The first bill-invoice link of the invoice (sbillid = the source bill); null when none. */
    public static DynamicObject getFiBillRelation(DynamicObject invoice) {
        DynamicObject[] rel = RelationHelper.getRelationByInvoice(invoice);
        return rel.length == 0 ? null : rel[0];
    }
}
