/*
 * After a delete has run, passes the deleted bills to a pooled background task, so the cleanup
 * below runs outside the delete's transaction. The task sorts bills by billsourcetype: blank, "A"
 * and "D" are skipped, "C" adds its invoice code and number to a pair list, and any other type is
 * treated as a red bill. Both lists go to OriginalBillHelper, and then the relation rows of all
 * deleted bills are removed.
 */
package kd.imc.sim.formplugin.bill.originalbill.op;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.sim.common.helper.OriginalBillHelper;
import kd.imc.sim.formplugin.bill.originalbill.op.validator.InvoiceOriginalBillDeleteValidator;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 删除单据后，异步处理作废、红冲来源的单据并删除单据关联关系
 */
public class InvoiceOriginalBillDeleteOp extends AbstractOperationServicePlugIn {


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These fields are loaded up front because the validator and the background task read them
        // from the deleted entities, including billsourcetype, invoicecode and invoiceno.
        List<String> fieldKey = new ArrayList<>(Arrays.asList("orgid", "billno", "billsource", "billstatus",
                "confirmstate", "billsourcetype", "validstate", "invoicecode", "invoiceno", "invoicestatus",
                "blueinvoicecode", "blueinvoiceno", "batchstatus", "blueinvoiceitemid", "amount", "tax"));
        e.getFieldKeys().addAll(fieldKey);
    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new InvoiceOriginalBillDeleteValidator());
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        DynamicObject[] bills = args.getDataEntities();
        // 在子线程中异步处理
        RequestContext context = RequestContext.get();
        ThreadPools.executeOnceIncludeRequestContext("disassociate_invoice", () -> {
            RequestContext.copyAndSet(context);
            List<Pair<String, String>> invalidInvoiceCodeNo = new ArrayList<>(bills.length);
            List<DynamicObject> redBills = new ArrayList<>(bills.length);
            for (DynamicObject bill : bills) {
                String billSourceType = bill.getString("billsourcetype");
                if (StringUtils.isBlank(billSourceType) || "A".equals(billSourceType) || "D".equals(billSourceType)) {
                    continue;
                }
                if ("C".equals(billSourceType)) {
                    invalidInvoiceCodeNo.add(Pair.of(bill.getString("invoicecode"), bill.getString("invoiceno")));
                } else {
                    redBills.add(bill);
                }
            }
            OriginalBillHelper.invalidBillDelete(invalidInvoiceCodeNo);
            // redBillDelete also receives the pair list built from the type "C" bills.
            OriginalBillHelper.redBillDelete(redBills, invalidInvoiceCodeNo);
            // Relation rows are removed for every deleted bill, including the skipped source
            // types.
            DeleteServiceHelper.delete("sim_bill_relation", new QFilter("tbillid", "in", Stream.of(bills).map(DataEntityBase::getPkValue).toArray()).toArray());
        });
    }
}
