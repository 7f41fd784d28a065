/*
 * Drives the sim_red_info list through its buttons. One test checks that the list hides records
 * with infosource 6, and that nextquery opens sim_vatinvoice rows sharing the selected record's
 * infocode. Another links an original bill row to a red info with infosource 5, answers Yes to
 * rollbackori, and expects the amount returned to the row, confirmstate 0 and the red info
 * deleted. A third answers No and then Yes to btn_red on two red infos and expects receivables
 * written off and red invoices issued. The last checks nextquery with nothing selected.
 */
package kd.imc.sim.formplugin.redinfo;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class RedInfoListPluginTest {

    @Test
    void listHidesSourceSixAndNextQueryOpensTheIssuedRedInvoice() {
        MemStore.clear();
        // Status 4 and infocode IC0001 tie this record to the red invoice saved two lines below.
        DynamicObject info = save("sim_red_info", "billno", "HX1", "infocode", "IC0001", "status", "4", "infosource", "1");
        // Infosource 6 marks the record the list leaves out, so exactly one row remains.
        save("sim_red_info", "billno", "HX2", "infosource", "6");
        // A sim_vatinvoice with the same infocode is what nextquery is expected to show.
        DynamicObject red = save("sim_vatinvoice", "infocode", "IC0001", "issuestatus", "0");
        FormView list = Driver.openList("sim_red_info");
        assertEquals(1, list.getBillList().getRows().size());
        assertEquals(info.getPkValue(), list.getBillList().getRows().get(0).getPkValue());

        Driver.selectRows(list, info.getPkValue());
        Driver.click(list, "nextquery");
        // The invoice list opened by nextquery is taken as the list view's first child.
        FormView invoices = list.getChildren().values().iterator().next();
        assertEquals("sim_vatinvoice", invoices.getFormShowParameter().getFormId());
        assertEquals(red.getPkValue(), invoices.getBillList().getRows().get(0).getPkValue());
    }

    @Test
    void yesOnRollBackGivesTheAmountBackToTheOriginalBill() {
        MemStore.clear();
        // Built directly and saved so that the bill and its item get the primary keys used in the
        // relation row below.
        DynamicObject bill = new DynamicObject("sim_original_bill");
        // Starting state of billstatus C, confirmamount -100, confirmstate 2 and an item with
        // remainvalidamount 0, so that the rollback's effect shows as a change.
        bill.set("billstatus", "C");
        bill.set("confirmamount", new BigDecimal("-100"));
        bill.set("confirmstate", "2");
        DynamicObject item = bill.getDynamicObjectCollection("sim_original_bill_item").addNew();
        item.set("remainvalidamount", BigDecimal.ZERO);
        SaveServiceHelper.save(new DynamicObject[] {bill});
        // The red info to roll back, with infosource 5, status 1 and billstatus D, plus an org
        // saved inline.
        DynamicObject info = save("sim_red_info", "infosource", "5", "status", "1", "billstatus", "D", "org",
                save("bdm_org", "name", "甲组织"));
        // The relation row ties the bill and item ids, as strings, to the red info in table
        // sim_red_info with amount -100, the amount expected back on the item.
        save("sim_bill_inv_relation", "sbillid", String.valueOf(bill.getPkValue()), "sdetailid", String.valueOf(item.getPkValue()),
                "tbillid", String.valueOf(info.getPkValue()), "ttable", "sim_red_info", "amount", new BigDecimal("-100"));
        FormView list = Driver.openList("sim_red_info");
        Driver.selectRows(list, info.getPkValue());
        Driver.click(list, "rollbackori");
        // The rollback takes effect after the Yes answer to the confirmation box.
        Driver.confirm(list, MessageBoxResult.Yes);

        DynamicObject stored = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "sim_original_bill");
        assertEquals("0", stored.getString("confirmstate"));
        // remainvalidamount goes from 0 to -100, the relation row's amount.
        assertEquals(0, new BigDecimal("-100").compareTo(stored.getDynamicObjectCollection("sim_original_bill_item").get(0)
                .getBigDecimal("remainvalidamount")));
        assertNull(BusinessDataServiceHelper.loadSingle(info.getPkValue(), "sim_red_info"));
        // The success message reports how many rows were rolled back, here 1.
        assertTrue(list.getMessages().contains("success: 成功回退1条数据。"), list.getMessages().toString());
    }

    /** A checked red info of blue invoice {@code no} (device 499000000001), issued for a bill from receivables. */
    private static DynamicObject redInfoOfArBill(DynamicObject org, String no) {
        // systemsource AR_FINARBILL marks the original bill as coming from receivables, which the
        // Yes answer writes off.
        DynamicObject bill = save("sim_original_bill", "systemsource", "AR_FINARBILL");
        // The blue invoice starts with issuetype 0 and invoicestatus 0; the final assertion
        // expects invoicestatus 1 afterwards.
        DynamicObject blue = save("sim_vatinvoice", "invoicecode", "4400", "invoiceno", no, "issuetype", "0", "invoicestatus", "0",
                "remainredamount", new BigDecimal("100"), "totalamount", new BigDecimal("113"));
        // A relation row from the original bill to the blue invoice, so each red info can be
        // traced back to its bill.
        save("sim_bill_inv_relation", "sbillid", String.valueOf(bill.getPkValue()), "tbillid", String.valueOf(blue.getPkValue()));
        // infocode is 44 plus the invoice number, for example 441001, so the two red infos differ
        // and each one finds its red invoice by infocode. salertaxno and jqbh match the tax
        // equipment saved in the test.
        DynamicObject info = save("sim_red_info", "infocode", "44" + no, "status", "3", "billstatus", "C", "org", org,
                "invoicetype", "004", "salertaxno", "9144RED", "jqbh", "499000000001", "originalinvoicecode", "4400",
                "originalinvoiceno", no, "invoiceamount", new BigDecimal("-100"), "totaltax", new BigDecimal("-13"),
                "totalamount", new BigDecimal("-113"));
        // The row is added after the first save, so a second save is needed to store it.
        DynamicObject item = info.getDynamicObjectCollection("items").addNew();
        item.set("goodsname", "服务费");
        item.set("taxrate", new BigDecimal("0.13"));
        item.set("amount", new BigDecimal("-100"));
        item.set("tax", new BigDecimal("-13"));
        SaveServiceHelper.save(new DynamicObject[] {info});
        return info;
    }

    @Test
    void yesOnWriteOffWritesOffTheReceivablesAndIssuesTheRedInvoices() {
        MemStore.clear();
        DynamicObject org = save("bdm_org", "name", "乙组织");
        // An enabled tax equipment whose equipmentno and taxno equal the red infos' jqbh and
        // salertaxno.
        save("bdm_tax_equipment", "equipmentno", "499000000001", "taxno", "9144RED", "enable", "1");
        Object[] infos = {redInfoOfArBill(org, "1001").getPkValue(), redInfoOfArBill(org, "1002").getPkValue()};
        FormView list = Driver.openList("sim_red_info");
        Driver.selectRows(list, infos);
        Driver.click(list, "btn_red");
        // Answering No must issue nothing: no sim_vatinvoice with issuetype 1 may exist
        // afterwards.
        Driver.confirm(list, MessageBoxResult.No);
        assertEquals(0, MemStore.records("sim_vatinvoice").stream().filter(i -> "1".equals(i.getString("issuetype"))).count());

        // The same two rows are selected again before the second btn_red click.
        Driver.selectRows(list, infos);
        Driver.click(list, "btn_red");
        Driver.confirm(list, MessageBoxResult.Yes);
        // After Yes, every original bill has arwriteoff 1.
        assertTrue(MemStore.records("sim_original_bill").stream().allMatch(b -> "1".equals(b.getString("arwriteoff"))));
        for (Object id : infos) {
            DynamicObject info = BusinessDataServiceHelper.loadSingle(id, "sim_red_info");
            assertEquals("4", info.getString("status"));
            DynamicObject red = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", new QFilter("infocode", "=", info.getString("infocode")).toArray());
            // The invoice's result field serves as the assertion message, so a failed issue shows
            // its reason.
            assertEquals("0", red.getString("issuestatus"), red.getString("result"));
            // The red info records the number of the invoice issued for it.
            assertEquals(info.getString("invoiceno"), red.getString("invoiceno"));
        }
        // Both blue invoices with issuetype 0 end with invoicestatus 1.
        assertTrue(MemStore.records("sim_vatinvoice").stream().filter(i -> "0".equals(i.getString("issuetype")))
                .allMatch(b -> "1".equals(b.getString("invoicestatus"))));
    }

    @Test
    void nextQueryWithoutSelectionAsksForRows() {
        MemStore.clear();
        FormView list = Driver.openList("sim_red_info");
        // With no rows selected, nextquery opens nothing and only posts a tip asking for a
        // selection.
        Driver.click(list, "nextquery");
        assertTrue(list.getMessages().contains("tip: 请选择要执行的数据"), list.getMessages().toString());
    }
}
