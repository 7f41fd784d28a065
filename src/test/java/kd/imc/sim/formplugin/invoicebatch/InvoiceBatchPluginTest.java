/*
 * Tests the batch issue button on the waiting-invoice list. The shared waiting() fixture is also
 * used by InvoiceBatchDialogListPluginTest, and it saves one waiting, all-e invoice with a single
 * consistent line for a fresh seller. An audited bill opens the "sim_batch_list" dialog with the
 * selected ids cached and the totals shown. An unaudited bill gets a tip naming its bill number,
 * and no dialog opens.
 */
package kd.imc.sim.formplugin.invoicebatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest;
import org.junit.jupiter.api.Test;

class InvoiceBatchPluginTest {

    /** A waiting all-e invoice of the seller bound to the current org. */
    static DynamicObject waiting(String billNo, String billStatus) {
        CreateInvoicePluginNewTest.seller("91110000000000049A");
        // seller() has just created the only bdm_org record, so index 0 is the org bound to the
        // current request.
        DynamicObject org = MemStore.records("bdm_org").get(0);
        DynamicObject inv = CreateInvoicePluginNewTest.save("sim_vatinvoice", "billno", billNo, "orderno", "ORD" + billNo,
            "invoicetype", "10xdp", "issuetype", "0", "issuestatus", "2", "issuebillstatus", billStatus, "orgid", org,
            "salertaxno", "91110000000000049A", "salername", "甲公司", "buyername", "乙公司", "buyerproperty", "0",
            "drawer", "张三", "invoiceamount", new BigDecimal("100"), "totaltax", new BigDecimal("6"),
            "totalamount", new BigDecimal("106"));
        DynamicObject item = inv.getDynamicObjectCollection("items").addNew();
        item.set("goodsname", "*现代服务*咨询服务");
        item.set("goodscode", "3040101000000000000");
        item.set("taxrate", "0.06");
        item.set("amount", new BigDecimal("100"));
        item.set("tax", new BigDecimal("6"));
        item.set("taxamount", new BigDecimal("106"));
        // CreateInvoicePluginNewTest.save already stored the header, but the line was added
        // afterwards. The record is saved again so the item is stored with it.
        SaveServiceHelper.save(new DynamicObject[] {inv});
        return inv;
    }

    @Test
    void issueOpensTheBatchDialogForTheSelectedInvoices() {
        MemStore.clear();
        FormView list = Driver.openList("sim_invoice_wait");
        Object id = waiting("B049", "D").getPkValue();
        Driver.selectRows(list, id);
        Driver.click(list, "barinvoice");

        FormView dialog = list.getChildren().values().iterator().next();
        assertEquals("sim_batch_list", dialog.getFormShowParameter().getFormId());
        // The dialog keeps the selected primary keys in its page cache as a bracketed list, so one
        // selected id gives "[id]".
        assertEquals("[" + id + "]", dialog.getPageCache().get("ids"));
        // The totals are shown with two decimals: 106 becomes "106.00", and the tax of 6 becomes
        // "6.00" in "labelap".
        assertEquals("106.00", dialog.getModel().getValue("totalamounttext"));
        assertEquals("6.00", dialog.getModel().getValue("labelap"));
    }

    @Test
    void unauditedBillIsNotIssued() {
        MemStore.clear();
        FormView list = Driver.openList("sim_invoice_wait");
        // Bill status "A" is not audited, so the click only posts a tip and opens no child form.
        Driver.selectRows(list, waiting("B049", "A").getPkValue());
        Driver.click(list, "barinvoice");
        assertTrue(list.getMessages().contains("tip: 单据编号“B049”需审核通过才可开票。"));
        assertTrue(list.getChildren().isEmpty());
    }
}
