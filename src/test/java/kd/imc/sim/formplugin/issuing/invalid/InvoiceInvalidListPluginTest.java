/*
 * Tests the void actions on the invoice-void list. invoice, which the reopen tests share, saves an
 * invoice of type "007" plus any extra field pairs. Voiding opens the void preview dialog. Once
 * that dialog returns "success" and closes, the list reports success. A blank void of an invoice
 * with iselepaper "1" is refused with a tip naming the invoice, and no dialog opens.
 */
package kd.imc.sim.formplugin.issuing.invalid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class InvoiceInvalidListPluginTest {

    /**
     * kv holds alternating field names and values; an odd length throws an index error when the
     * last name is read without its value.
     */
    static DynamicObject invoice(String no, Object... kv) {
        DynamicObject inv = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        inv.set("invoiceno", no);
        inv.set("invoicetype", "007");
        for (int i = 0; i < kv.length; i += 2) {
            inv.set((String) kv[i], kv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {inv});
        return inv;
    }

    @Test
    void abolishOpensThePreviewAndReportsItsResult() {
        MemStore.clear();
        FormView list = Driver.openList("sim_vatinvoice_invalid");
        Driver.selectRows(list, invoice("00000071").getPkValue());
        Driver.click(list, "inv_abolish");

        FormView dialog = list.getChildren().values().iterator().next();
        assertEquals("sim_inv_prev_abolish", dialog.getFormShowParameter().getFormId());
        // The string "success" returned on close is what leads the list to report a successful
        // void.
        dialog.returnDataToParent("success");
        dialog.close();
        assertTrue(list.getMessages().contains("success: 发票作废成功。"));
    }

    @Test
    void elePaperCannotBeBlankAbolished() {
        MemStore.clear();
        FormView list = Driver.openList("sim_vatinvoice_invalid");
        Driver.selectRows(list, invoice("00000072", "iselepaper", "1").getPkValue());
        Driver.click(list, "blankinvalid");
        assertTrue(list.getMessages().contains("tip: 发票号码“00000072”：不支持数电纸质发票空白作废，请在电子税局进行空白作废。"));
        assertTrue(list.getChildren().isEmpty());
    }
}
