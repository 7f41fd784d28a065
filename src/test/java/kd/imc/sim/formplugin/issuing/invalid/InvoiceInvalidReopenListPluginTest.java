/*
 * Tests the reissue list for voided invoices. org stores an enterprise and an org linked to it.
 * Invoices with status "6" under that org appear in the list, and others do not. Reissuing opens
 * the preview with the invoice type as a parameter and reports the submission once the preview
 * returns success. An invoice with abolishtype "1" is refused.
 */
package kd.imc.sim.formplugin.issuing.invalid;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class InvoiceInvalidReopenListPluginTest {

    private static DynamicObject org() {
        DynamicObject ep = save("bdm_enterprise_baseinfo", "number", "91110000000000072X");
        return save("bdm_org", "epinfo", ep);
    }

    @Test
    void listsVoidInvoicesAndOpensTheirReissue() {
        MemStore.clear();
        DynamicObject org = org();
        DynamicObject voided = InvoiceInvalidListPluginTest.invoice("00000721", "invoicestatus", "6", "orgid", org);
        // This second invoice has status "0", so it gives the list filter something to exclude.
        InvoiceInvalidListPluginTest.invoice("00000722", "invoicestatus", "0", "orgid", org);

        FormView list = Driver.openList("sim_vatinvoice_invalid_reopen");
        // A single row shows that only the status "6" invoice is listed.
        assertEquals(1, list.getBillList().getRows().size());
        Driver.selectRows(list, voided.getPkValue());
        Driver.click(list, "reissue");

        FormView preview = list.getChildren().values().iterator().next();
        assertEquals("sim_invalid_preview_list", preview.getFormShowParameter().getFormId());
        // The type set by the shared helper reaches the preview unchanged.
        assertEquals("007", preview.getFormShowParameter().getCustomParam("invoiceType"));
        preview.returnDataToParent("success");
        preview.close();
        assertTrue(list.getMessages().contains("success: 提交重开成功，请刷新查看重开状态。"));
    }

    @Test
    void blankVoidedInvoiceIsNotReissued() {
        MemStore.clear();
        DynamicObject blank = InvoiceInvalidListPluginTest.invoice("00000723", "invoicestatus", "6", "abolishtype", "1",
                "orgid", org());
        FormView list = Driver.openList("sim_vatinvoice_invalid_reopen");
        Driver.selectRows(list, blank.getPkValue());
        Driver.click(list, "reissue");
        assertTrue(list.getMessages().contains("tip: 空白作废的发票不能重开。"));
    }
}
