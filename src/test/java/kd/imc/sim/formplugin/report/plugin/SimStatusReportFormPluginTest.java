/*
 * Checks the status report form. On open, the org filter defaults to id 1 and the start date to
 * the first day of the current month. A click on a total amount opens the invoices behind that
 * row. A query whose end date is earlier than its start date is refused with a tip, and no rows
 * are returned.
 */
package kd.imc.sim.formplugin.report.plugin;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest.save;
import static kd.imc.sim.formplugin.report.plugin.SimStatusReportDataPluginTest.invoice;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.report.ReportList;
import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class SimStatusReportFormPluginTest {

    @Test
    void defaultsThenDrillDownOpensTheRowsInvoices() {
        MemStore.clear();
        DynamicObject ep = save("bdm_enterprise_baseinfo", "number", "91TAX1", "name", "甲公司");
        save("bdm_org", "id", 1L, "name", "甲组织", "epinfo", ep);
        invoice(1L, "026", "0", "100");
        invoice(1L, "026", "0", "200");
        invoice(1L, "028", "0", "50");

        FormView view = Driver.openForm("sim_status_report");
        assertEquals(1L, ((DynamicObjectCollection) view.getModel().getValue("org")).get(0).getLong("id"));
        // Only the day of the month is asserted, because the month depends on when the test runs.
        Calendar start = Calendar.getInstance();
        start.setTime((Date) view.getModel().getValue("startdate"));
        assertEquals(1, start.get(Calendar.DAY_OF_MONTH));

        Driver.queryReport(view);
        // Row 0 is the 026 group holding the 100 and 200 invoices, so the opened invoice list must
        // show those 2 rows and not the 028 one.
        view.<ReportList>getControl("reportlistap").hyperLinkClick("totalamount", 0);

        FormView list = view.getChildren().values().iterator().next();
        assertEquals("sim_vatinvoice", list.getFormShowParameter().getFormId());
        assertEquals(2, list.getBillList().getRows().size());
    }

    @Test
    void startAfterEndIsRefused() {
        MemStore.clear();
        FormView view = Driver.openForm("sim_status_report");
        // The end date is set one day (86400000 ms) before the default start date.
        Driver.setValue(view, "enddate", new Date(((Date) view.getModel().getValue("startdate")).getTime() - 86400000L));

        assertNull(Driver.queryReport(view));
        assertEquals("tip: 开票日期起不能晚于开票日期止。", view.getMessages().get(view.getMessages().size() - 1));
    }
}
