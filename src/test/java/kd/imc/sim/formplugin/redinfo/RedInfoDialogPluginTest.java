/*
 * Drives the add dialog of the sim_red_info list. dialog() clears the store and saves a 004
 * invoice, issued a month ago, for the org from RedConfirmBillBeforeConfirmOrRefuseOpTest.org().
 * It then switches RequestContext to that org, opens the list, clicks btn_add and returns the
 * first child view. The first test picks the invoice through the originalinvoiceno picker, sets
 * infotype and confirms, then checks the returned data and the edit form opened on the list. The
 * second checks that confirming without infotype throws. Each test restores the org id in finally,
 * because RequestContext outlives the test.
 */
package kd.imc.sim.formplugin.redinfo;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.sim.formplugin.redconfirm.op.RedConfirmBillBeforeConfirmOrRefuseOpTest;
import org.junit.jupiter.api.Test;

class RedInfoDialogPluginTest {

    /** The list's "add" dialog for the seller org that issued special invoice 044031900111 / 12345678. */
    private static FormView dialog(DynamicObject[] invoice) {
        MemStore.clear();
        DynamicObject org = BusinessDataServiceHelper.loadSingle(RedConfirmBillBeforeConfirmOrRefuseOpTest.org(), "bdm_org");
        // remainredamount 100, canredtaxamount 13, invoicestatus 0 and an issue time one month
        // back describe the blue invoice that the picker is expected to list first.
        DynamicObject inv = save("sim_vatinvoice", "orgid", org.getLong("id"), "invoicetype", "004", "invoicecode",
                "044031900111", "invoiceno", "12345678", "issuetime", DateUtils.addMonth(new Date(), -1), "remainredamount",
                new BigDecimal("100"), "canredtaxamount", new BigDecimal("13"), "totalamount", new BigDecimal("113"),
                "invoicestatus", "0", "systemsource", "sim");
        // The saved invoice is handed back through the one-element array, because the method
        // already returns the dialog view.
        invoice[0] = inv;
        // The org id is set before openList so that the list and dialog run under that org;
        // callers put the old id back.
        RequestContext.get().setOrgId(org.getLong("id"));
        FormView list = Driver.openList("sim_red_info");
        Driver.click(list, "btn_add");
        // After the single click, the dialog is taken as the first child view of the list.
        return list.getChildren().values().iterator().next();
    }

    @Test
    @SuppressWarnings("unchecked")
    void sellerApplicationReturnsTheBlueInvoice() {
        // Keeps the current org id so that finally can restore it whatever the test outcome.
        long org = RequestContext.get().getOrgId();
        try {
            DynamicObject[] inv = new DynamicObject[1];
            FormView dialog = dialog(inv);
            assertEquals("2", dialog.getModel().getValue("applicant"));
            Driver.click(dialog, "originalinvoiceno");
            // The picker opened by the click is the dialog's first child view.
            FormView picker = dialog.getChildren().values().iterator().next();
            assertEquals(inv[0].getPkValue(), picker.getBillList().getRows().get(0).getPkValue());
            // Selecting the invoice's row and pressing btnok fills originalinvoiceno on the dialog
            // with 12345678.
            Driver.selectRows(picker, inv[0].getPkValue());
            Driver.click(picker, "btnok");
            assertEquals("12345678", dialog.getModel().getValue("originalinvoiceno"));
            // infotype is set before btn_ok; without it, confirming throws, as the second test
            // shows.
            Driver.setValue(dialog, "infotype", "0");
            Driver.click(dialog, "btn_ok");
            assertTrue(dialog.isClosed());
            // Return data is read as a map, hence the unchecked cast and the method's annotation.
            Map<String, Object> back = (Map<String, Object>) dialog.getReturnData();
            assertEquals(inv[0].getPkValue(), back.get("id"));
            assertEquals("sim", back.get("systemsource"));
            assertEquals("0", back.get("infotype"));
            // The edit form is opened on the list, the dialog's parent view, and is found by form
            // id sim_red_info_edit; its custom parameter carries the blue invoice code.
            FormView edit = ((FormView) dialog.getParentView()).getChildren().values().stream()
                    .filter(c -> "sim_red_info_edit".equals(c.getFormShowParameter().getFormId())).findFirst().get();
            assertEquals("044031900111", edit.getFormShowParameter().getCustomParam("originalinvoicecode"));
        } finally {
            RequestContext.get().setOrgId(org);
        }
    }

    @Test
    void missingInfoTypeIsRefused() {
        long org = RequestContext.get().getOrgId();
        try {
            FormView dialog = dialog(new DynamicObject[1]);
            // The dialog never gets an invoice or an infotype, so clicking btn_ok throws
            // KDBizException with the message about the empty field.
            KDBizException e = assertThrows(KDBizException.class, () -> Driver.click(dialog, "btn_ok"));
            assertEquals("“信息表类型”不能为空。", e.getMessage());
        } finally {
            RequestContext.get().setOrgId(org);
        }
    }
}
