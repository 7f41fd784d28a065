/*
 * Publishes batch-confirm messages to the sync queue and checks how the consumer updates a red
 * confirmation bill. It tests a bill the seller entered at the stubbed tax bureau and a bill the
 * bureau does not know. Both bills start with confirmstatus "02" and a batchstatus, and the
 * consumer's outcome is read back from the store.
 */
package kd.imc.sim.mq.consumer;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.MemStore;
import kd.imc.sim.schedule.redconfirm.AutoDownRedConfirmTaskTest;
import org.junit.jupiter.api.Test;

class SyncAwsConsumerTest {

    /**
     * The seller and buyer tax numbers are shared by the bill and by the entry at the bureau, so
     * the two match.
     */
    private static final String SELLER = "91310000MA1K000001";
    private static final String BUYER = "91440300MA5G000002";

    private static DynamicObject bill(String number) {
        // Applicant "2" and confirmstatus "02" put the bill in a state awaiting confirmation. The
        // batchstatus marks it as in progress.
        return save("sim_red_confirm_bill", "number", number, "orderno", "ORD1", "applicant", "2", "salertaxno", SELLER,
                "buyertaxno", BUYER, "uploadstatus", "1", "confirmstatus", "02", "batchstatus", "确认中");
    }

    /** Publishes a batch confirm of the bill as the list does; answers the stored bill afterwards. */
    private static DynamicObject publishConfirm(DynamicObject bill) {
        // The message carries the operation key, the bill keys and the account, serialised to a
        // JSON string as the list sends it.
        JSONObject msg = new JSONObject();
        msg.put("opKey", "batch_confirm");
        msg.put("pks", new Object[] {bill.getPkValue()});
        msg.put("account", "acc1");
        Driver.publish("imc.sim.sync_aws_queue", msg.toJSONString());
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "sim_red_confirm_bill");
    }

    @Test
    void buyerConfirmsBillTheSellerEntered() {
        MemStore.clear();
        // Registers the bill at the bureau and returns the number it is known by. The local bill
        // must use that number to match.
        String number = AutoDownRedConfirmTaskTest.enter(SELLER, BUYER);
        DynamicObject stored = publishConfirm(bill(number));
        assertEquals("04", stored.getString("confirmstatus"));
        // A successful confirm clears the fail reason to "" and clears batchstatus.
        assertEquals("", stored.getString("failreason"));
        assertNull(stored.get("batchstatus"));
    }

    @Test
    void billUnknownToTaxBureauKeepsFailReason() {
        MemStore.clear();
        // A number the bureau never issued.
        DynamicObject stored = publishConfirm(bill("00000000000000000000"));
        assertEquals("02", stored.getString("confirmstatus"));
        // The status stays "02" and the reason names the bill by its order number. batchstatus is
        // cleared even on failure.
        assertEquals("流水号ORD1确认操作失败：红字确认单不存在。", stored.getString("failreason"));
        assertNull(stored.get("batchstatus"));
    }
}
