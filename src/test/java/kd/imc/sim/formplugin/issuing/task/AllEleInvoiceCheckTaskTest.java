/*
 * Runs the sim_allele_invoice_check task over three enterprises and checks the bills it writes to
 * sim_ele_check_bill. There is one bill per enterprise whose autocheckinvoice parameter is "1".
 * Each enterprise is built from a base info record, an org pointing at it, and a sim parameter row
 * for that org. Before the run, the outer servers get one issued invoice for the first tax number.
 */
package kd.imc.sim.formplugin.issuing.task;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Driver;
import kd.bos.stub.MemStore;
import kd.imc.bdm.stub.OuterServers;
import org.junit.jupiter.api.Test;

class AllEleInvoiceCheckTaskTest {

    /**
     * channel goes into issuechannel and autoCheck into the autocheckinvoice parameter value; the
     * org is marked enterprisemainorg "1".
     */
    private static void enterprise(String taxNo, String channel, String autoCheck) {
        DynamicObject ep = save("bdm_enterprise_baseinfo", "number", taxNo, "issuechannel", channel);
        DynamicObject org = save("bdm_org", "epinfo", ep, "enterprisemainorg", "1");
        save("imc_sys_param", "app", "sim", "org", org.getPkValue(), "paramkey", "autocheckinvoice", "paramvalue", autoCheck);
    }

    private static DynamicObject bill(List<DynamicObject> bills, String taxNo) {
        // Returns the first bill whose taxno matches, or null if there is none.
        return bills.stream().filter(b -> taxNo.equals(b.getString("taxno"))).findFirst().orElse(null);
    }

    @Test
    void createsAndChecksThisMonthsBillPerEnterprise() {
        MemStore.clear();
        enterprise("91110000000000080A", "0", "1");
        enterprise("91110000000000080B", "1", "1");
        enterprise("91110000000000080C", "0", "0");
        OuterServers.issueInvoice("91110000000000080A", new JSONObject().fluentPut("invoiceType", "10xdp").fluentPut("totalAmount", 10));

        Driver.runTask("sim_allele_invoice_check", new HashMap<>());

        List<DynamicObject> bills = MemStore.records("sim_ele_check_bill");
        // Enterprise C has autocheck "0" and gets no bill, which leaves two.
        assertEquals(2, bills.size());
        DynamicObject rpa = bill(bills, "91110000000000080A");
        // timeperiod is the current month formatted as yyyyMM, a six-digit year and month.
        assertEquals(new SimpleDateFormat("yyyyMM").format(new Date()), rpa.getString("timeperiod"));
        assertEquals("3", rpa.getString("status"));
        // With one remote invoice and no local invoices in this set-up, the result reports 0
        // successes and 1 failure.
        assertEquals("对账成功:0张;对账失败1张", rpa.getString("checkresult"));
        DynamicObject other = bill(bills, "91110000000000080B");
        // Issue channel "1" gets status "4" and a failure reason instead of a check result.
        assertEquals("4", other.getString("status"));
        assertEquals("该税号的开票通道非电子发票服务平台，暂不支持对账", other.getString("executefailreason"));
    }
}
