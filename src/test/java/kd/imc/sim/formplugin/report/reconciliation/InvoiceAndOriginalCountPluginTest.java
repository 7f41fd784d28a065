/*
 * Checks the container form. On open, it loads four child forms into its tabs and selects the
 * first one. It closes itself when one of those children closes. Without the query right, opening
 * it throws instead of showing anything.
 */
package kd.imc.sim.formplugin.report.reconciliation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.bos.form.container.Tab;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class InvoiceAndOriginalCountPluginTest {

    @Test
    void opensTheFourTabsAndClosesWithThem() {
        MemStore.clear();
        // Denials left over from other tests are cleared first, so the query check cannot block
        // this open.
        PermissionServiceHelper.clearDenied();
        FormView view = Driver.openForm("sim_invoice_original_count");

        List<String> shown = view.getChildren().values().stream()
                .map(c -> c.getFormShowParameter().getFormId() + "@" + c.getFormShowParameter().getOpenStyle().getTargetKey())
                .collect(Collectors.toList());
        // The child forms are listed in opening order, and each one is paired with the tab key it
        // is shown in.
        assertEquals(List.of("sim_reconciliation_sum@originaltab", "sim_golden_tax_report@invoiceflax",
                "allele_account_check@alleletab", "sim_ele_check_bill@alleletablist"), shown);
        assertEquals("originaltab", view.<Tab>getControl("tabap").getCurrentTab());

        // Closing just the first child is enough for the container to close too.
        view.getChildren().values().iterator().next().close();
        assertTrue(view.isClosed());
    }

    @Test
    void withoutQueryPermissionNothingOpens() {
        MemStore.clear();
        // item_query is denied on this form, and the finally block restores it whether or not the
        // assertion passes.
        PermissionServiceHelper.deny(null, null, "sim_invoice_original_count", "item_query");
        try {
            KDBizException e = assertThrows(KDBizException.class, () -> Driver.openForm("sim_invoice_original_count"));
            assertTrue(e.getMessage().contains("查询"), e.getMessage());
        } finally {
            PermissionServiceHelper.clearDenied();
        }
    }
}
