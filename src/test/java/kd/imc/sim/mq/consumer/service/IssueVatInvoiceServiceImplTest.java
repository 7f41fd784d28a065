/*
 * Publishes order numbers to the issue queue and checks how the consumer issues ordinary VAT
 * invoices through the stubbed tax device. A complete invoice is issued, and its stored code and
 * number locate the device invoice. An invoice with no seller tax number fails with a message in
 * result.
 */
package kd.imc.sim.mq.consumer.service;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.MemStore;
import kd.imc.bdm.stub.OuterServers;
import org.junit.jupiter.api.Test;

class IssueVatInvoiceServiceImplTest {

    /**
     * Each call creates a new org and saves one invoice with a single item line. The billno equals
     * the order number, which is what the queue message carries.
     */
    private static DynamicObject invoice(String orderNo, String salerTaxNo) {
        DynamicObject org = save("bdm_org", "name", "甲公司");
        DynamicObject inv = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        inv.set("orgid", org);
        inv.set("orderno", orderNo);
        inv.set("billno", orderNo);
        inv.set("salertaxno", salerTaxNo);
        // The device number is later read back from the issued invoice.
        inv.set("jqbh", "499000000001");
        inv.set("invoicetype", "026");
        // Status "2" is the state the consumer picks up for issuing.
        inv.set("issuestatus", "2");
        inv.set("invoiceamount", new BigDecimal("100.00"));
        inv.set("totalamount", new BigDecimal("113.00"));
        DynamicObject item = inv.getDynamicObjectCollection("items").addNew();
        item.set("goodsname", "办公用品");
        item.set("amount", new BigDecimal("100.00"));
        SaveServiceHelper.save(new DynamicObject[] {inv});
        return inv;
    }

    @Test
    void queuedOrderIsIssuedByTheTaxDevice() {
        MemStore.clear();
        DynamicObject inv = invoice("MQ-VAT-001", "91310000MQ0001");

        // The message is a mutable list of order numbers.
        Driver.publish("imc.sim.sim_queue", new ArrayList<>(List.of("MQ-VAT-001")));

        DynamicObject stored = BusinessDataServiceHelper.loadSingle(inv.getPkValue(), "sim_vatinvoice");
        assertEquals("0", stored.getString("issuestatus"), stored.getString("result"));
        assertNotNull(stored.getString("invoiceno"));
        // The device keys invoices by code followed by number, so the two are concatenated.
        assertEquals("499000000001", OuterServers.getInvoice(stored.getString("invoicecode") + stored.getString("invoiceno")).getString("jqbh"));
    }

    @Test
    void orderWithoutSellerTaxNoFails() {
        MemStore.clear();
        // An empty seller tax number, not null, is what the check rejects.
        DynamicObject inv = invoice("MQ-VAT-002", "");

        Driver.publish("imc.sim.sim_queue", new ArrayList<>(List.of("MQ-VAT-002")));

        DynamicObject stored = BusinessDataServiceHelper.loadSingle(inv.getPkValue(), "sim_vatinvoice");
        // The failure is kept on the record as status "3", with the reason in result.
        assertEquals("3", stored.getString("issuestatus"));
        assertEquals("销方税号不能为空。", stored.getString("result"));
    }
}
