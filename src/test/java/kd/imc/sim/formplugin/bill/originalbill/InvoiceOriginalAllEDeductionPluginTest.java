/*
 * Tests the deduction entry of the sim_original_bill form. billWithDeductionRow stores a
 * rim_inv_electric invoice with total 80, opens the form and fills the head and one zeroed
 * deductions row inside beginInit and endInit. It then sets evidencetype and etaxinvoiceno after
 * endInit. The tests check that the row's evidenceamount is filled from that stored invoice and
 * that the head deduction follows the row's deductionamount. A deduction above the evidence amount
 * must be refused and reverted.
 */
package kd.imc.sim.formplugin.bill.originalbill;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import kd.bos.stub.DataModel;
import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class InvoiceOriginalAllEDeductionPluginTest {

    private static FormView billWithDeductionRow() {
        MemStore.clear();
        InvoiceOriginalBillPluginTest.seller();
        save("rim_inv_electric", "org_id", 3L, "invoice_no", "24440000000000000001", "total_amount", new BigDecimal("80"),
                "invoice_type", 1376129725579325440L);
        FormView view = Driver.openForm("sim_original_bill");
        DataModel model = view.getModel();
        // Values set before endInit are the starting state. Only the two values set after it are
        // expected to drive the form's lookup of the stored invoice.
        model.beginInit();
        model.setValue("orgid", 3L);
        model.setValue("invoiceamount", new BigDecimal("100"));
        model.setValue("totalamount", new BigDecimal("113"));
        model.setValue("taxationstyle", "5");
        model.setValue("deduction", BigDecimal.ZERO);
        model.createNewEntryRow("deductions");
        for (String amount : new String[] {"orievidenceamount", "evidenceamount", "deductionamount"}) {
            model.setValue(amount, BigDecimal.ZERO, 0);
        }
        model.endInit();
        model.setValue("evidencetype", "02", 0);
        // This number is the saved record's invoice_no, so its total_amount of 80 should appear as
        // the row's evidenceamount.
        model.setValue("etaxinvoiceno", "24440000000000000001", 0);
        return view;
    }

    @Test
    void poolInvoiceFillsAmountsAndDeductionSums() {
        FormView view = billWithDeductionRow();
        assertEquals(new BigDecimal("80"), view.getModel().getValue("evidenceamount", 0));

        view.getModel().setValue("deductionamount", new BigDecimal("50"), 0);

        assertEquals(0, new BigDecimal("50").compareTo((BigDecimal) view.getModel().getValue("deduction")));
    }

    @Test
    void deductionAboveEvidenceIsReverted() {
        FormView view = billWithDeductionRow();
        view.getModel().setValue("deductionamount", new BigDecimal("50"), 0);

        // 90 exceeds the evidence amount of 80, so a tip is shown and the row keeps the previous
        // 50, leaving the head deduction at 50.
        view.getModel().setValue("deductionamount", new BigDecimal("90"), 0);

        assertTrue(view.getMessages().contains("tip: 本次扣除金额不能大于凭证金额。"));
        assertEquals(new BigDecimal("50"), view.getModel().getValue("deductionamount", 0));
        assertEquals(0, new BigDecimal("50").compareTo((BigDecimal) view.getModel().getValue("deduction")));
    }
}
