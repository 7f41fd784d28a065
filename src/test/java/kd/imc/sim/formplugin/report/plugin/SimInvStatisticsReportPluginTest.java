/*
 * Checks the invoice statistics report. On open, the org filter defaults to the login org, and the
 * invoicekind filter narrows the rows to one invoice type. A missing date range stops the query
 * with a tip. Invoices are stored through the invoice helper shared from
 * SimStatusReportDataPluginTest.
 */
package kd.imc.sim.formplugin.report.plugin;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest.save;
import static kd.imc.sim.formplugin.report.plugin.SimStatusReportDataPluginTest.invoice;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class SimInvStatisticsReportPluginTest {

    @Test
    void loginOrgByDefaultAndKindFilter() {
        MemStore.clear();
        // Org id 1 exists in both bos_org and bdm_org, bound to the enterprise whose tax number
        // matches the helper's seller.
        save("bos_org", "id", 1L, "name", "甲组织");
        DynamicObject ep = save("bdm_enterprise_baseinfo", "number", "91TAX1", "name", "甲公司");
        save("bdm_org", "id", 1L, "name", "甲组织", "epinfo", ep);
        invoice(1L, "026", "0", "100");
        invoice(1L, "028", "0", "50");

        FormView view = Driver.openForm("sim_inv_statistics_report");
        assertEquals("甲组织", ((DynamicObjectCollection) view.getModel().getValue("org")).get(0).getString("name"));
        Driver.setValue(view, "invoicekind", "028");
        DynamicObjectCollection rows = Driver.queryReport(view);

        // With kind 028 only the 50 invoice is left and the 026 invoice of 100 drops out, so the
        // detail, subtotal and total rows all read 50.
        assertEquals(List.of("028|50", "小计|50", "总计|50"), rows.stream().map(r -> r.getString("invoicetype") + "|"
                + r.getBigDecimal("totalamount").stripTrailingZeros().toPlainString()).collect(Collectors.toList()));
    }

    @Test
    void emptyDateRangeIsRefused() {
        MemStore.clear();
        FormView view = Driver.openForm("sim_inv_statistics_report");
        Driver.setValue(view, "startdate", null);

        // A refused query returns null, and the reason is the last message on the view.
        assertNull(Driver.queryReport(view));
        assertEquals("tip: 请选择开票日期范围。", view.getMessages().get(view.getMessages().size() - 1));
    }
}
