/*
 * Drives declaration collection from the sim_declaration_bill list. The collectbill toolbar item
 * opens the collect dialog as the list's first child, and after OK the list shows a success
 * message with the counts and reloads its rows. collectFromList fills in the date range, clicks OK
 * and returns the list rather than the closed dialog.
 */
package kd.imc.sim.formplugin.decalaration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import kd.imc.bdm.stub.OuterServers;
import org.junit.jupiter.api.Test;

class DeclarationBillPluginTest {

    private static FormView collectFromList(Date start, Date end) {
        FormView list = Driver.openList("sim_declaration_bill");
        Driver.click(list, "toolbarap", "collectbill");
        FormView dialog = list.getChildren().values().iterator().next();
        assertEquals("sim_collect_declar_bill", dialog.getFormShowParameter().getFormId());
        Driver.setValue(dialog, "starttime", start);
        Driver.setValue(dialog, "endtime", end);
        Driver.click(dialog, "btnok");
        return list;
    }

    @Test
    void listTellsHowManyDeclarationsWereCollected() {
        MemStore.clear();
        String taxNo = "91440300BGD00011XA";
        CollectDeclarationFormPluginTest.org(taxNo);
        OuterServers.addDeclaration(taxNo, CollectDeclarationFormPluginTest.bgd("530120240000000011", new Date()));

        // One declaration dated today lies in the range, so one succeeds, none fail, and the list
        // then has one row.
        FormView list = collectFromList(new Date(), new Date());
        assertTrue(list.getMessages().contains("success: 本次采集成功1条报关单，采集失败0条单据。"), list.getMessages().toString());
        assertEquals(1, list.getBillList().getRows().size());
    }

    @Test
    void emptyRangeSaysNothingWasFound() {
        MemStore.clear();
        CollectDeclarationFormPluginTest.org("91440300BGD00012XA");
        // A range at the epoch finds nothing, which is still reported as success with a
        // nothing-found message.
        FormView list = collectFromList(new Date(0), new Date(0));
        assertTrue(list.getMessages().contains("success: 所选时间范围未查询到“报关单”。"), list.getMessages().toString());
    }
}
