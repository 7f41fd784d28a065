/*
 * Checks the invoice-number hyperlink of the reconciliation sum list. Clicking it on an item opens
 * the invoice whose id that item stores. An id with no stored invoice shows a tip instead and
 * opens nothing.
 */
package kd.imc.sim.formplugin.report.reconciliation;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class InvoiceReconciliationSumPluginTest {

    /**
     * Saves a sum bill with one item pointing at invoiceId. It returns the bill key first and the
     * item key second, because the list click takes both to identify the clicked item.
     */
    private static Object[] sumWithItemFor(Object invoiceId) {
        DynamicObject sum = new DynamicObject("sim_reconciliation_sum");
        sum.getDynamicObjectCollection("sim_reconciliation_item").addNew().set("invoiceid", invoiceId);
        SaveServiceHelper.save(new DynamicObject[] {sum});
        return new Object[] {sum.getPkValue(), sum.getDynamicObjectCollection("sim_reconciliation_item").get(0).getPkValue()};
    }

    @Test
    void invoiceNumberOpensTheInvoiceOfTheClickedItem() {
        MemStore.clear();
        DynamicObject invoice = save("sim_vatinvoice", "invoiceno", "24000000000000000001");
        Object[] keys = sumWithItemFor(invoice.getPkValue());

        FormView list = Driver.openList("sim_reconciliation_sum");
        Driver.selectRows(list, keys[0]);
        list.getBillList().hyperLinkClick("invoiceno", keys[0], keys[1]);

        FormView shown = list.getChildren().values().iterator().next();
        assertEquals("sim_vatinvoice", shown.getFormShowParameter().getFormId());
        // The opened form receives the invoice's key as its id custom parameter.
        assertEquals(invoice.getPkValue(), shown.getFormShowParameter().getCustomParam("id"));
    }

    @Test
    void deletedInvoiceIsReported() {
        MemStore.clear();
        // No invoice exists at all after the clear, so id 424242 refers to nothing.
        Object[] keys = sumWithItemFor(424242L);

        FormView list = Driver.openList("sim_reconciliation_sum");
        Driver.selectRows(list, keys[0]);
        list.getBillList().hyperLinkClick("invoiceno", keys[0], keys[1]);

        assertTrue(list.getChildren().isEmpty());
        assertTrue(list.getMessages().contains("tip: “发票”不存在或已被删除。"), list.getMessages().toString());
    }
}
