/*
 * Operation plugin for the shelve action: the framework is asked to load comprehensivestatus, and
 * just before the operation's transaction every bill it handles gets that field set to "00".
 */
package kd.imc.sim.formplugin.bill.originalbill.op;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * 搁置时将综合状态重置为00
 */
public class InvoiceOriginalBillShelveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The bills are loaded with only the requested fields, so this key must be added for the
        // write below to have a property to set.
        e.getFieldKeys().add("comprehensivestatus");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] billArr = e.getDataEntities();
        // A null array leaves nothing to reset.
        if(billArr==null ){
            return;
        }

        for (DynamicObject bill: billArr){
            bill.set("comprehensivestatus",  "00");

        }
    }

}
