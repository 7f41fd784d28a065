/*
 * Before a submit operation runs, adds seven invoice fields (occupy status, code, number, buyer
 * type, amount, invoice type and source order number) to the field keys named in the operation's
 * prepare-properties event.
 */
package kd.imc.sim.formplugin.issuing.op;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class AbstractSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("occupystatus");// 占号状态
        e.getFieldKeys().add("invoicecode");
        e.getFieldKeys().add("invoiceno");
        e.getFieldKeys().add("buyertype");
        e.getFieldKeys().add("invoiceamount");
        e.getFieldKeys().add("invoicetype");
        e.getFieldKeys().add("orderno"); // 源单号
    }
}
