/*
 * Runs the qrcodesend operation on three invoices at once and checks that validation passes only
 * the one with type 10xdp and all files. Each rejection is reported by invoice number, and
 * successes and errors are read from the single OperationResult.
 */
package kd.imc.sim.formplugin.issuing.invoice.op;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.MemStore;
import kd.imc.sim.formplugin.issuing.invoice.InvoiceSendAndPrintListPluginTest;
import org.junit.jupiter.api.Test;

class InvoiceQrSendOpTest {

    @Test
    void onlyAllElectronicInvoicesWithFilesPass() {
        MemStore.clear();
        DynamicObject ok = InvoiceSendAndPrintListPluginTest.invoice("24000000000000000761", "10xdp");
        DynamicObject paper = InvoiceSendAndPrintListPluginTest.invoice("24000000000000000762", "007");
        DynamicObject noPdf = InvoiceSendAndPrintListPluginTest.invoice("24000000000000000763", "08xdp");
        // Clearing pdffileurl and saving again leaves the other two file paths set, so only the
        // missing pdf explains this invoice's rejection.
        noPdf.set("pdffileurl", "");
        SaveServiceHelper.save(new DynamicObject[] {noPdf});

        OperationResult r = Driver.runOperation("qrcodesend", "sim_vatinvoice", ok.getPkValue(), paper.getPkValue(),
                noPdf.getPkValue());

        assertEquals(1, r.getSuccessPkIds().size());
        assertEquals(ok.getPkValue(), r.getSuccessPkIds().get(0));
        // All messages are joined into one string so each check can look for its invoice's text;
        // the string is also passed as the assertion message.
        String msg = r.getAllErrorOrValidateInfo().toString();
        assertTrue(msg.contains("发票号码“24000000000000000762”，只有“数电票”才可以二维码交付。"), msg);
        assertTrue(msg.contains("发票号码“24000000000000000763”，pdf文件未生成。"), msg);
    }
}
