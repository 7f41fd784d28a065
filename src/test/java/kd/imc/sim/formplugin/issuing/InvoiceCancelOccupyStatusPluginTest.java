/*
 * Tests the cancel-occupy button on the occupied-invoice list. A selected invoice with occupy
 * status "1" is reset to "0" and a success message is posted. If a match bill's sub entry still
 * references the invoice with push status "-1", the invoice stays occupied and the tip names both
 * the invoice number and the bill number.
 */
package kd.imc.sim.formplugin.issuing;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class InvoiceCancelOccupyStatusPluginTest {

    /**
     * Every fixture invoice starts occupied ("1") with an amount of 100.
     */
    private static DynamicObject invoice(String no) {
        return save("sim_vatinvoice", "invoiceno", no, "occupystatus", "1", "invoiceamount", new BigDecimal("100"));
    }

    private static FormView clickCancelOccupy(Object id) {
        FormView list = Driver.openList("sim_vatinvoice_canceloccupy");
        Driver.selectRows(list, id);
        Driver.click(list, "canceloccupy");
        return list;
    }

    /**
     * Reloads from the store so that the check sees the persisted status, not the in-memory
     * fixture.
     */
    private static String occupy(DynamicObject inv) {
        return BusinessDataServiceHelper.loadSingle(inv.getPkValue(), "sim_vatinvoice").getString("occupystatus");
    }

    @Test
    void freeInvoiceIsReleased() {
        MemStore.clear();
        DynamicObject inv = invoice("24000000000000000056");
        FormView list = clickCancelOccupy(inv.getPkValue());
        assertEquals("0", occupy(inv));
        assertTrue(list.getMessages().contains("success: success"));
    }

    @Test
    void invoiceHeldByAPushedBillStaysOccupied() {
        MemStore.clear();
        DynamicObject inv = invoice("24000000000000000057");
        DynamicObject match = BusinessDataServiceHelper.newDynamicObject("sim_match_bill");
        match.set("billno", "MB057");
        // The invoice reference sits two levels down: an item entry, then its sub entry, which
        // holds the invoice id and push status.
        DynamicObject sub = match.getDynamicObjectCollection("sim_original_bill_item").addNew()
                .getDynamicObjectCollection("subentryentity").addNew();
        sub.set("oriinvoiceid", inv.getPkValue());
        sub.set("pushstatus", "-1");
        SaveServiceHelper.save(new DynamicObject[] {match});

        FormView list = clickCancelOccupy(inv.getPkValue());
        // The status is unchanged because the match bill's sub entry with push status "-1" still
        // holds the invoice.
        assertEquals("1", occupy(inv));
        assertTrue(list.getMessages().contains("tip: 发票号码:[24000000000000000057]已被单据:[MB057]占用"));
    }
}
