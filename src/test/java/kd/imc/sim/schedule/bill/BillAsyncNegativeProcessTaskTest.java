/*
 * Runs the negative-bill asynchronous task over one "createMatch" batch that holds a single red
 * bill of -100.00 amount and -13.00 tax, then reads back what the task left in MemStore. The bill
 * and batch builders come from BillAsyncProcessTaskTest, and both save their records before the
 * task runs. The assertions cover the batch, the red bill, the new match bill and the new match
 * batch.
 */
package kd.imc.sim.schedule.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class BillAsyncNegativeProcessTaskTest {

    @Test
    void createMatchBatchTurnsTheRedBillIntoAMatchBillAndAMatchBatch() {
        // Clears the in-memory records first, so the match-bill count and the match-batch filter
        // below see only what this run created.
        MemStore.clear();
        DynamicObject red = BillAsyncProcessTaskTest.bill("NEG-001", new BigDecimal("-100.00"), new BigDecimal("-13.00"));
        DynamicObject batch = BillAsyncProcessTaskTest.batch("createMatch",
                "{\"mergeBill\":false,\"mergeBillDetail\":false,\"redreason\":\"01\"}", red);

        Driver.runTask("sim_bill_async_negative_process", Collections.emptyMap());

        DynamicObject stored = BusinessDataServiceHelper.loadSingle(batch.getPkValue(), "sim_bill_batch");
        assertEquals("2", stored.getString("batchstatus"));
        assertEquals("1", stored.getDynamicObjectCollection("entryentity").get(0).getString("processstatus"));
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(red.getPkValue(), "sim_original_bill");
        assertEquals("2", bill.getString("confirmstate"));
        // The confirmed amount equals the red bill's amount without tax; compareTo is used so that
        // scale differences such as -100 against -100.00 do not fail the check.
        assertEquals(0, new BigDecimal("-100.00").compareTo(bill.getBigDecimal("confirmamount")));
        List<DynamicObject> matchBills = MemStore.records("sim_match_bill");
        assertEquals(1, matchBills.size());
        // The match bill's total is the red bill's amount plus tax: -100.00 + -13.00 = -113.00.
        assertEquals(0, new BigDecimal("-113.00").compareTo(matchBills.get(0).getBigDecimal("totalamount")));
        // Exactly one batch with operate "match" may exist, and its billformid must be
        // sim_match_bill; null records are filtered out before getString is called.
        assertEquals(List.of("sim_match_bill"), MemStore.records("sim_bill_batch").stream()
                .filter(b -> b != null && "match".equals(b.getString("operate"))).map(b -> b.getString("billformid"))
                .collect(Collectors.toList()));
    }
}
