/*
 * Opens the related-invoices page for one original bill, whose primary key is passed in an array
 * under orginalBillPrimaryKey. It checks that the page lists only invoices tied to the bill by a
 * relation record. It also checks that clicking an invoice number opens that invoice and that the
 * exist toolbar item closes the page.
 */
package kd.imc.sim.formplugin.bill.relate;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class OriginalBillRelateInvoicesPluginTest {

    @Test
    void listsRelatedInvoicesAndOpensOne() {
        MemStore.clear();
        DynamicObject bill = save("sim_original_bill", "billno", "B1");
        DynamicObject invoice = save("sim_vatinvoice", "invoicecode", "011", "invoiceno", "0009");
        // Invoice 0010 has no relation record, so it must not appear; only 0009, linked through
        // sim_bill_inv_relation with isdelete "N", is listed.
        save("sim_vatinvoice", "invoicecode", "011", "invoiceno", "0010");
        save("sim_bill_inv_relation", "sbillid", bill.getPkValue(), "sbillno", "B1", "tbillid", invoice.getPkValue(),
                "ttable", "sim_vatinvoice", "isdelete", "N");
        FormShowParameter p = new FormShowParameter();
        p.setFormId("sim_origin_bill_invoices");
        p.setCustomParam("orginalBillPrimaryKey", new Object[] {bill.getPkValue()});
        FormView view = new FormView(p, null).open();

        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("0009", view.getModel().getValue("invoiceno", 0));

        ((EntryGrid) view.getControl("entryentity")).hyperLinkClick("invoiceno", 0);

        // The opened child must be the sim_vatinvoice form, loaded with the linked invoice's
        // primary key.
        FormView shown = view.getChildren().values().iterator().next();
        assertEquals("sim_vatinvoice", shown.getFormShowParameter().getFormId());
        assertEquals(invoice.getPkValue(), shown.getModel().getDataEntity().getPkValue());

        view.getControl("toolbarap").itemClick("exist", null);
        assertTrue(view.isClosed());
    }
}
