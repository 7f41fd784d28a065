/*
 * Tests the red-flush tree list, where the kind of the selected invoice decides which form opens.
 * An ordinary invoice opens the reason dialog; the chosen reason is then cached per invoice and
 * passed to the waiting-invoice form. A special invoice opens the red info dialog filled from the
 * record, and confirming it leads to the red info edit form. Several all-e invoices open the red
 * confirmation dialog together, and confirming saves one bill per invoice with negated lines. With
 * nothing selected, a tip is posted and nothing opens.
 */
package kd.imc.sim.formplugin.invoicecountract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest;
import kd.imc.sim.formplugin.redconfirm.RedConfirmBillAddPluginTest;
import org.junit.jupiter.api.Test;

class RedInvoiceTreeListPluginTest {

    @Test
    void eachKindOfInvoiceOpensItsRedFlush() {
        MemStore.clear();
        // a seller issuing through its tax device; the invoices below are issued on the page
        CreateInvoicePluginNewTest.seller("91110000000000039A");
        DynamicObject ep = MemStore.records("bdm_enterprise_baseinfo").get(0);
        // The enterprise's issue channel is blanked, and an enabled tax equipment record is bound
        // to the org and tax number. Invoices issued below then take that route.
        ep.set("issuechannel", "");
        SaveServiceHelper.save(new DynamicObject[] {ep});
        CreateInvoicePluginNewTest.save("bdm_tax_equipment", "org", RequestContext.get().getOrgId(), "enable", "1",
                "equipmentno", "499000000039", "taxno", "91110000000000039A");
        DynamicObject blue = CreateInvoicePluginNewTest.issued("026", "咨询服务", "1", "100");
        // This invoice has issue type "1" and invoice status "0". The list shows only one row, so
        // the list's filter leaves this record out.
        CreateInvoicePluginNewTest.save("sim_vatinvoice", "invoiceno", "00000040", "issuetype", "1", "invoicestatus", "0");
        FormView list = Driver.openList("sim_vatinvoice_red_tree");
        assertEquals(1, list.getBillList().getRows().size());
        Driver.selectRows(list, blue.getPkValue());

        Driver.click(list, "fulldashed");
        FormView reason = list.getChildren().values().iterator().next();
        assertEquals("sim_red_reason", reason.getFormShowParameter().getFormId());
        Driver.setValue(reason, "redreason", "1");
        Driver.click(reason, "toolbarap", "confirm");

        // The reason is cached under the invoice code plus invoice number plus "redreason". The
        // red form can then read it for this invoice.
        assertEquals("1", CacheHelper.get(blue.getString("invoicecode") + blue.getString("invoiceno") + "redreason"));
        FormView red = list.getChildren().values().iterator().next();
        assertEquals("sim_invoice_wait", red.getFormShowParameter().getFormId());
        assertEquals("1", red.getFormShowParameter().getCustomParams().get("redreason"));

        // a special invoice goes to the red info dialog, filled from the invoice record
        list.clearSelection();
        DynamicObject special = CreateInvoicePluginNewTest.issued("004", "咨询服务", "1", "100");
        Driver.selectRows(list, special.getPkValue());
        Driver.click(list, "fulldashed");
        // RedConfirmBillAddPluginTest.last returns the child form most recently opened from the
        // list.
        FormView info = RedConfirmBillAddPluginTest.last(list);
        assertEquals(special.getString("invoiceno"), info.getModel().getValue("originalinvoiceno"));
        Driver.setValue(info, "infotype", "0");
        Driver.click(info, "btn_ok");
        assertEquals("sim_red_info_edit", RedConfirmBillAddPluginTest.last(list).getFormShowParameter().getFormId());

        // two all-electronic invoices go to the red confirmation dialog as an array of records
        list.clearSelection();
        DynamicObject a = CreateInvoicePluginNewTest.issued("08xdp", "咨询服务", "2", "100");
        DynamicObject b = CreateInvoicePluginNewTest.issued("08xdp", "设计服务", "3", "50");
        // Selecting two all-e invoices opens one dialog whose original invoice numbers are joined
        // by a comma, in selection order.
        Driver.selectRows(list, a.getPkValue(), b.getPkValue());
        Driver.click(list, "fulldashed");
        FormView add = RedConfirmBillAddPluginTest.last(list);
        assertEquals(a.getString("invoiceno") + "," + b.getString("invoiceno"), add.getModel().getValue("originalinvoiceno"));
        assertEquals(RequestContext.get().getOrgId(), add.getModel().getValue("org"));
        Driver.setValue(add, "redreason", "01");
        Driver.click(add, "btnok");
        assertTrue(list.getMessages().contains("message: 共2条单据，生成红字确认单成功2条，失败0条"), list.getMessages().toString());
        // each bill's line is its blue line, negated
        DynamicObject line = BusinessDataServiceHelper.loadSingle("sim_red_confirm_bill",
                new QFilter("originalinvoiceno", "=", b.getString("invoiceno")).toArray()).getDynamicObjectCollection("items").get(0);
        // Worked numbers for invoice b: the blue line is 3 at 50, so amount 150 and tax 150 × 0.06
        // = 9. Negated, this gives quantity -3, amount -150.00 and tax -9.00. The unit price stays
        // positive at 50, and originseq 1 points at the first blue line.
        assertEquals("-3 50 -150.00 -9.00 1", line.getBigDecimal("num").toPlainString() + " " + line.getBigDecimal("unitprice").toPlainString()
                + " " + line.getBigDecimal("amount") + " " + line.getBigDecimal("tax") + " " + line.getInt("originseq"));
    }

    @Test
    void nothingSelectedIsTold() {
        MemStore.clear();
        FormView list = Driver.openList("sim_vatinvoice_red_tree");

        // With nothing selected, the list only posts a tip and opens no child form.
        Driver.click(list, "fulldashed");

        assertTrue(list.getMessages().contains("tip: 请选择需要红冲的发票。"));
        assertTrue(list.getChildren().isEmpty());
    }
}
