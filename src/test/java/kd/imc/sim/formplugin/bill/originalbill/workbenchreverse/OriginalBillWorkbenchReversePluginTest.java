/*
 * Exercises the reversal page sim_bill_process_reverse, which takes an operation key, source bill
 * keys and invoice keys as parameters. It answers custom "reversecontrol" events by writing a JSON
 * result to the page cache under that same name. The helper always fires "init" before returning,
 * so each test starts from the state init leaves. The submit event then acts on the invoices given
 * at opening.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbenchreverse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class OriginalBillWorkbenchReversePluginTest {

    /** The reversal page opened for the operation on the bills and the invoice, after its init event. */
    private static FormView reversal(String operateKey, List<Object> billIds, DynamicObject invoice) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("sim_bill_process_reverse");
        p.setCustomParam("operateKey", operateKey);
        // The bill keys may be empty, as in the red flush test, where only the invoice is
        // reversed.
        p.setCustomParam("keys", billIds);
        p.setCustomParam("invoiceIds", Arrays.asList(invoice.getPkValue()));
        FormView view = new FormView(p, null).open();
        // The init payload is an empty JSON object, and the page must be initialised before any
        // other reversecontrol event.
        view.customEvent("reversecontrol", "init", "{}");
        return view;
    }

    @Test
    void initEventShowsBillsAndInvoicesOfTheReversal() {
        MemStore.clear();
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
        bill.set("billno", "B1");
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        invoice.set("invoiceno", "0009");
        SaveServiceHelper.save(new DynamicObject[] {bill, invoice});
        // bill_red_reopen must report its operation name and reopen true, and init echoes the
        // bills and invoices by number.
        FormView view = reversal("bill_red_reopen", Arrays.asList(bill.getPkValue()), invoice);

        JSONObject shown = JSON.parseObject(view.getPageCache().get("reversecontrol"));
        assertEquals("init", shown.getString("eventkey"));
        assertTrue(shown.getBooleanValue("success"));
        assertEquals("红冲重开", shown.getString("operateName"));
        assertTrue(shown.getBooleanValue("reopen"));
        assertEquals("B1", shown.getJSONArray("bills").getJSONObject(0).getString("billno"));
        assertEquals("0009", shown.getJSONArray("invoices").getJSONObject(0).getString("invoiceno"));
    }

    @Test
    void redFlushOfPartlyRedInvoiceCreditsOnlyTheRemainder() {
        MemStore.clear();
        // The invoice of 100 net plus 13 tax has already been partly reversed: 60 of amount, 7.8
        // of tax and 6 of its 10 units remain, in both the header and the item fields.
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        invoice.set("invoiceno", "0010");
        invoice.set("issuetype", "0");
        invoice.set("invoicestatus", "2");
        invoice.set("invoiceamount", new BigDecimal("100"));
        invoice.set("totaltax", new BigDecimal("13"));
        invoice.set("totalamount", new BigDecimal("113"));
        invoice.set("remainredamount", new BigDecimal("60"));
        invoice.set("canredtaxamount", new BigDecimal("7.8"));
        DynamicObject item = invoice.getDynamicObjectCollection("items").addNew();
        item.set("num", new BigDecimal("10"));
        item.set("amount", new BigDecimal("100"));
        item.set("tax", new BigDecimal("13"));
        item.set("taxamount", new BigDecimal("113"));
        item.set("itemremainrednum", new BigDecimal("6"));
        item.set("itemremainredamount", new BigDecimal("60"));
        item.set("itemremainredtax", new BigDecimal("7.8"));
        SaveServiceHelper.save(new DynamicObject[] {invoice});
        // No bills are passed, so the red flush works from the invoice alone.
        FormView view = reversal("bill_red", Arrays.asList(), invoice);

        // Submitting with a red reason must create a red invoice for only what remains: amount -60
        // and total -(60 + 7.8) = -67.8, not the full -113.
        view.customEvent("reversecontrol", "reverseBill/submit", "{\"redreason\":\"01\"}");

        // The new red invoice is the only record with issuetype "1", because the source invoice
        // was saved with "0".
        DynamicObject red = BusinessDataServiceHelper.load("sim_vatinvoice", "invoiceamount,totaltax,totalamount",
                new QFilter("issuetype", "=", "1").toArray())[0];
        assertEquals(0, new BigDecimal("-60").compareTo(red.getBigDecimal("invoiceamount")));
        assertEquals(0, new BigDecimal("-67.8").compareTo(red.getBigDecimal("totalamount")));
    }
}
