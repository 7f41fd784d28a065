/*
 * Runs closebill on bills made by bill(), which saves an open bill (closestatus 0) of type 026
 * with the given system source. Bills from AR_FINARBILL are closed to 1, and a MANUAL bill is
 * refused and stays at 0. For a bill whose source names an eas access config, the close is posted
 * as an HTTP call to the callback url registered for that same system code. OuterServers.httpCalls
 * keeps calls across tests, so the EAS test notes its size first and reads the entry after that
 * point.
 */
package kd.imc.sim.formplugin.bill.originalbill.op;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.MemStore;
import kd.imc.bdm.stub.OuterServers;
import org.junit.jupiter.api.Test;

class InvoiceOriginalBillClosePluginTest {

    /**
     * billproperties 1 and invoicetype 026 are the same for every bill; only the number and the
     * system source vary.
     */
    private static DynamicObject bill(String no, String systemSource) {
        return save("sim_original_bill", "billno", no, "billproperties", "1", "invoicetype", "026", "systemsource",
                systemSource, "closestatus", "0");
    }

    /**
     * Loads the stored record again so that the assertion sees what the operation saved, not the
     * object held in memory.
     */
    private static String closeStatus(DynamicObject b) {
        return BusinessDataServiceHelper.loadSingle(b.getPkValue(), "sim_original_bill").getString("closestatus");
    }

    @Test
    void receivableBillsAreClosed() {
        MemStore.clear();
        DynamicObject a = bill("AR1", "AR_FINARBILL");
        DynamicObject b = bill("AR2", "AR_FINARBILL");

        // Both bills go in one call, and each must come out closed.
        OperationResult r = Driver.runOperation("closebill", "sim_original_bill", a.getPkValue(), b.getPkValue());

        assertTrue(r.isSuccess());
        assertEquals("1", closeStatus(a));
        assertEquals("1", closeStatus(b));
    }

    @Test
    void billOfOtherSourceCannotClose() {
        MemStore.clear();
        DynamicObject a = bill("M1", "MANUAL");

        OperationResult r = Driver.runOperation("closebill", "sim_original_bill", a.getPkValue());

        assertFalse(r.isSuccess());
        assertEquals("不是应收或者EAS来源的单据不能关闭。", r.getMessage());
        assertEquals("0", closeStatus(a));
    }

    @Test
    void easBillCloseIsPostedToItsOwnSystem() {
        MemStore.clear();
        // Two eas systems with separate callback urls, so the test can tell that the one matching
        // the bill's source, EAS02, is chosen.
        save("bdm_access_config", "number", "EAS01", "systemtype", "eas");
        save("bdm_access_config", "number", "EAS02", "systemtype", "eas");
        save("invsm_callback_config", "business_system_code", "EAS01", "callbackurl", "http://eas01.test/close");
        save("invsm_callback_config", "business_system_code", "EAS02", "callbackurl", "http://eas02.test/close");
        DynamicObject a = bill("EAS2-1", "EAS02");
        // Calls made before the operation are skipped; the first new call is at this index.
        int calls = OuterServers.httpCalls().size();

        OperationResult r = Driver.runOperation("closebill", "sim_original_bill", a.getPkValue());

        assertTrue(r.isSuccess());
        assertEquals("http://eas02.test/close", OuterServers.httpCalls().get(calls).getString("url"));
    }
}
