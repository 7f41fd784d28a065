/*
 * Tests the dialog sim_collect_declar_bill, which fetches customs declarations for the current
 * organisation's tax number from the outer service over a declare-date range. It saves the new
 * declarations and closes with the counts as JSON return data. The org helper is shared by the
 * other declaration tests: it saves an enterprise with the tax number and an org pointing at it,
 * then makes that org current in the request context. The dialog's org field defaults to that
 * current org.
 */
package kd.imc.sim.formplugin.decalaration;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import com.alibaba.fastjson.JSONObject;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import kd.imc.bdm.stub.OuterServers;
import org.junit.jupiter.api.Test;

class CollectDeclarationFormPluginTest {

    static DynamicObject org(String taxNo) {
        DynamicObject ep = save("bdm_enterprise_baseinfo", "number", taxNo, "name", "报关测试企业");
        DynamicObject org = save("bdm_org", "name", "报关测试组织", "epinfo", ep);
        RequestContext.get().setOrgId(org.getLong("id"));
        return org;
    }

    /**
     * A declaration carries only an entry id and a declare date formatted as yyyy-MM-dd.
     */
    static JSONObject bgd(String entryId, Date day) {
        JSONObject b = new JSONObject();
        b.put("entryId", entryId);
        b.put("declareDate", new java.text.SimpleDateFormat("yyyy-MM-dd").format(day));
        return b;
    }

    @Test
    void collectsTheDeclarationsOfTheRangeAndClosesWithTheCounts() {
        MemStore.clear();
        String taxNo = "91440300BGD00001XA";
        DynamicObject org = org(taxNo);
        Date today = new Date();
        OuterServers.addDeclaration(taxNo, bgd("530120240000000001", today));
        OuterServers.addDeclaration(taxNo, bgd("530120240000000002", today));
        // The third declaration is dated at the epoch, outside the range of today to today, so
        // only two are collected.
        OuterServers.addDeclaration(taxNo, bgd("530120200000000003", new Date(0)));

        FormView form = Driver.openForm("sim_collect_declar_bill");
        assertEquals(org.getPkValue(), ((DynamicObject) form.getModel().getValue("org")).getPkValue());
        Driver.setValue(form, "starttime", today);
        Driver.setValue(form, "endtime", today);
        Driver.click(form, "btnok");

        // Collecting two declarations saves two declaration bills and one collect record whose
        // newnums is 2, matching newBgdNums in the returned JSON.
        assertTrue(form.isClosed());
        assertEquals(2, JSONObject.parseObject((String) form.getReturnData()).getIntValue("newBgdNums"));
        assertEquals(2, MemStore.records("sim_declaration_bill").size());
        assertEquals(2, MemStore.records("sim_declaration_record").get(0).getInt("newnums"));
    }

    @Test
    void dateRangeIsRequired() {
        MemStore.clear();
        org("91440300BGD00002XA");
        FormView form = Driver.openForm("sim_collect_declar_bill");
        // Without start and end dates, OK throws instead of showing a message.
        KDBizException e = assertThrows(KDBizException.class, () -> Driver.click(form, "btnok"));
        assertEquals("申报日期起止必填。", e.getMessage());
    }
}
