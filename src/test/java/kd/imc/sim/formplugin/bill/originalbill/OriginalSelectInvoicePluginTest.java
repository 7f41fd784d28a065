/*
 * Checks the invoice selection form opened for the bill_red operation. open hands it one bill key
 * and two invoice records as custom parameters, and the form lists the invoices as entry rows.
 * btnok either returns the operation key, the invoice ids and the keys, or throws when the
 * permission check denies red-flushing for the invoices' org. Denials are shared state, so
 * allowAll clears them after each test.
 */
package kd.imc.sim.formplugin.bill.originalbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class OriginalSelectInvoicePluginTest {

    /** An invoice record, as the list hands them over. */
    private static DynamicObject invoice(long id, String no) {
        DynamicObject inv = new DynamicObject("sim_vatinvoice");
        inv.set("id", id);
        inv.set("invoiceno", no);
        inv.set("orgid", 5L);
        return inv;
    }

    private static FormView open() {
        MemStore.clear();
        FormShowParameter p = new FormShowParameter();
        p.setFormId("sim_origin_select");
        p.setCustomParam("operateKey", "bill_red");
        p.setCustomParam("keys", Arrays.asList(77L));
        // Two invoices, ids 11 and 12, in this order; the form keeps that order as row 0 and row
        // 1.
        p.setCustomParam("invoiceList", Arrays.asList(invoice(11L, "0011"), invoice(12L, "0012")));
        return new FormView(p, null).open();
    }

    @AfterEach
    void allowAll() {
        PermissionServiceHelper.clearDenied();
    }

    @Test
    void okReturnsAllInvoicesSelectedByDefault() {
        FormView view = open();
        // Row 1 holds the second invoice, so its number is 0012.
        assertEquals("0012", view.getModel().getValue("invoiceno", 1));

        Driver.click(view, "btnok");

        assertTrue(view.isClosed());
        Map<?, ?> result = (Map<?, ?>) view.getReturnData();
        assertEquals("bill_red", result.get("operateKey"));
        // With no row deselected both ids come back, in list order.
        assertEquals("[11, 12]", String.valueOf(result.get("invoiceIds")));
        // keys passes through unchanged: one bill key goes in and one comes out.
        assertEquals(1, ((List<?>) result.get("keys")).size());
    }

    @Test
    void missingRedPermissionStopsTheChoice() {
        FormView view = open();
        // Denies org 5 on sim_original_bill, and every invoice in the list belongs to org 5.
        PermissionServiceHelper.deny(null, 5L, "sim_original_bill", null);

        // The refusal is thrown as a KDBizException rather than shown as a message, and the form
        // stays open.
        KDBizException e = assertThrows(KDBizException.class, () -> Driver.click(view, "btnok"));

        assertEquals("无“sim_original_bill”的“红冲”权限，请联系管理员。", e.getMessage());
        assertFalse(view.isClosed());
    }
}
