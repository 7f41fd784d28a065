/*
 * Drives the all-electronic bill processing workbench through its custom "workbench" events and
 * toolbar clicks, and checks what each step writes to the page cache. Each test clears the
 * in-memory store, saves original bills and opens sim_alle_bill_process with their primary keys in
 * the "pks" parameter. It fires "init" before anything else, because later steps read the state
 * that init leaves in the cache. The workbench reports back only through the "workbench" and
 * "mergebillPks" cache entries, so assertions parse those JSON strings instead of reading model
 * fields.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import kd.imc.bdm.stub.OuterServers;
import kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest;
import kd.imc.sim.schedule.bill.BillAsyncProcessTaskTest;
import org.junit.jupiter.api.Test;

class OriginalBillAllEWorkbenchPluginTest {

    @Test
    void initSplitsBillsIntoPositiveAndNegative() {
        MemStore.clear();
        Object[] pks = new Object[2];
        for (int i = 0; i < 2; i++) {
            // Bill 0 has a total of 113 and bill 1 a total of -50, so init must count one positive
            // and one negative bill while still listing both.
            DynamicObject bill = save("sim_original_bill", "billno", "B" + i, "invoicetype", "08xdp", "totalamount",
                    new BigDecimal(i == 0 ? "113" : "-50"));
            pks[i] = bill.getPkValue();
        }
        FormShowParameter p = new FormShowParameter();
        p.setFormId("sim_alle_bill_process");
        p.setCustomParam("pks", pks);
        FormView view = new FormView(p, null).open();

        view.customEvent("workbench", "init", "");

        JSONObject shown = JSON.parseObject(view.getPageCache().get("workbench"));
        assertEquals(1, shown.getIntValue("positiveCount"));
        assertEquals(1, shown.getIntValue("negativeCount"));
        assertEquals(2, shown.getJSONArray("bills").size());
        // No loading indicator may remain once init has finished.
        assertNull(view.getLoading());

        // Closing asks for confirmation first, so the page stays open here and the newest message
        // must be the exit confirm prompt.
        Driver.click(view, "toolbarap_0", "close0");
        assertTrue(view.getMessages().get(view.getMessages().size() - 1).startsWith("confirm: 确认退出工作台？"));
    }

    @Test
    void yesOnNextStepMergesByTheChosenRuleAndYesOnClose0Exits() {
        MemStore.clear();
        // The rule's merge key is buyername, and both bills below share the same buyer, which lets
        // them collapse into one merged bill.
        DynamicObject rule = save("bdm_merge_rule_strategy", "name", "按购方合并", "billmergekey", "buyername");
        Object[] pks = new Object[2];
        for (int i = 0; i < 2; i++) {
            pks[i] = save("sim_original_bill", "billno", "M" + i, "invoicetype", "08xdp", "buyername", "乙公司",
                    "totalamount", new BigDecimal("113")).getPkValue();
        }
        FormShowParameter p = new FormShowParameter();
        p.setFormId("sim_alle_bill_process");
        p.setCustomParam("pks", pks);
        FormView view = new FormView(p, null).open();
        view.customEvent("workbench", "init", "");
        // The payload picks the rule by its primary key. It must be set before nextstep, which
        // merges by whichever rule is current.
        view.customEvent("workbench", "bill/changeMergeRule", "{\"id\":\"" + rule.getPkValue() + "\"}");

        Driver.click(view, "toolbarap_0", "nextstep");
        // nextstep merges only after the user answers Yes to its confirm box. With two bills and
        // one buyer, the result is a single merged primary key.
        Driver.confirm(view, MessageBoxResult.Yes);
        assertEquals(1, JSON.parseArray(view.getPageCache().get("mergebillPks")).size());
        Driver.click(view, "toolbarap_0", "close0");
        // This second Yes answers the exit prompt raised by close0, after which the form is
        // closed.
        Driver.confirm(view, MessageBoxResult.Yes);
        assertTrue(view.isClosed());
    }

    @Test
    void positiveBillIsSplitByAmountsAndIssued() {
        MemStore.clear();
        // The seller with this tax number and a login for account acc031 at the outer service must
        // exist before issuing, because the invoices are sent there.
        CreateInvoicePluginNewTest.seller("91310000BILL001");
        OuterServers.login("91310000BILL001", "acc031");
        DynamicObject bill = BillAsyncProcessTaskTest.bill("WB-001", new BigDecimal("200.00"), new BigDecimal("26.00"));
        // With hsbz "1" and two items at 100 net and 113 tax-inclusive, the bill's tax-inclusive
        // total is 226, which the split amounts 100 and 126 add up to exactly.
        bill.set("invoicetype", "10xdp");
        bill.set("hsbz", "1");
        DynamicObject item = bill.getDynamicObjectCollection("sim_original_bill_item").get(0);
        item.set("num", new BigDecimal("2"));
        item.set("unitprice", new BigDecimal("100"));
        item.set("taxunitprice", new BigDecimal("113"));
        item.set("taxamount", new BigDecimal("226.00"));
        // The edits above exist only in memory until they are saved, and the workbench loads the
        // bill by key from the store.
        SaveServiceHelper.save(new DynamicObject[] {bill});
        FormShowParameter p = new FormShowParameter();
        p.setFormId("sim_alle_bill_process");
        p.setCustomParam("pks", new Object[] {bill.getPkValue()});
        FormView view = new FormView(p, null).open();

        view.customEvent("workbench", "init", "");
        // Firing bill/nextStep as an event skips the confirm box that the toolbar click raises,
        // and it still fills mergebillPks.
        view.customEvent("workbench", "bill/nextStep", "");
        String mergeId = JSON.parseArray(view.getPageCache().get("mergebillPks")).getString(0);
        // Splitting the merged bill by the amounts 100 and 126 yields two invoices, and the
        // preview event that follows must keep that count.
        view.customEvent("workbench", "process/positive/changeSplitRule",
                "{\"id\":\"" + mergeId + "\",\"ruleCode\":\"imc_split_by_amount\",\"amounts\":[100,126]}");
        assertEquals(2, JSON.parseObject(view.getPageCache().get("workbench")).getJSONArray("invoices").size());
        view.customEvent("workbench", "preview/positive/invoicePreview", "");
        assertEquals(2, JSON.parseObject(view.getPageCache().get("workbench")).getJSONArray("invoices").size());
        // Issuing with account acc031 must report success and store two invoices, each with issue
        // status "0" and that account, and each must be sent to the outer service with the buyer
        // name.
        view.customEvent("workbench", "preview/positive/issue", "{\"account\":\"acc031\"}");

        JSONObject shown = JSON.parseObject(view.getPageCache().get("workbench"));
        assertTrue(shown.getBooleanValue("success"), shown.toJSONString());
        List<DynamicObject> invoices = MemStore.records("sim_vatinvoice");
        assertEquals(2, invoices.size());
        for (DynamicObject inv : invoices) {
            assertEquals("0", inv.getString("issuestatus"), inv.getString("result"));
            assertEquals("acc031", inv.getString("account"));
            assertEquals("乙公司", OuterServers.getInvoice(inv.getString("invoiceno")).getString("buyerName"));
        }
        assertEquals(0, new BigDecimal("100").compareTo(invoices.get(0).getBigDecimal("totalamount")));
        // The first invoice carries the first split amount, 100, and the source bill ends with
        // confirmstate "2" once it is issued.
        assertEquals("2", BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "sim_original_bill").getString("confirmstate"));
    }
}
