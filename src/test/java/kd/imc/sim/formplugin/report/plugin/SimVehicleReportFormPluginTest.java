/*
 * Checks the vehicle invoice report. Vehicle invoices are grouped into one row per name and
 * invoice type, with a subtotal per name and a grand total. A click on a count opens the invoices
 * behind that row.
 */
package kd.imc.sim.formplugin.report.plugin;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.report.ReportList;
import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class SimVehicleReportFormPluginTest {

    /**
     * Tax numbers are the names prefixed with T, so seller A gets TA, which is the enterprise
     * number bound to org 1. Total tax is always 1.
     */
    private static void vehicle(String type, String seller, String issuer, String amount) {
        save("sim_vatinvoice_vehicles", "orgid", 1L, "invoicetype", type, "salername", seller, "salertaxno", "T" + seller,
                "issuename", issuer, "issuetaxno", "T" + issuer, "invoicestatus", "0", "issuestatus", "0",
                "issuetime", new Date(), "totalamount", new BigDecimal(amount), "totaltax", BigDecimal.ONE);
    }

    @Test
    void issuerRowsSubtotalsTotalAndDrillDown() {
        MemStore.clear();
        save("bdm_org", "id", 1L, "name", "甲组织", "epinfo", save("bdm_enterprise_baseinfo", "number", "TA", "name", "A"));
        vehicle("036", "A", "X", "100");
        vehicle("036", "A", "X", "200");
        vehicle("85xdp", "Y", "B", "30");
        vehicle("86xdp", "Y", "B", "40");

        FormView view = Driver.openForm("sim_vehicle_report");
        DynamicObjectCollection rows = Driver.queryReport(view);

        // Rows for type 036 carry the seller A, while the 85xdp and 86xdp rows carry the issuer B,
        // as the expected strings show. The sums are 100 + 200 = 300 and 30 + 40 = 70, for a grand
        // total of 370 over 4 invoices.
        assertEquals(List.of("A|036|300|2", "A|小计|300|2", "B|85xdp|30|1", "B|86xdp|40|1", "B|小计|70|2", "|总计|370|4"),
                rows.stream().map(r -> r.getString("issuename") + "|" + r.getString("invoicetype") + "|"
                        + r.getBigDecimal("totalamount").stripTrailingZeros().toPlainString() + "|" + r.getInt("count"))
                        .collect(Collectors.toList()));

        // Row 4 is B's subtotal, so the drill-down opens both of B's invoices.
        view.<ReportList>getControl("reportlistap").hyperLinkClick("count", 4);
        FormView list = view.getChildren().values().iterator().next();
        assertEquals("sim_vatinvoice_vehicles", list.getFormShowParameter().getFormId());
        assertEquals(2, list.getBillList().getRows().size());
    }
}
