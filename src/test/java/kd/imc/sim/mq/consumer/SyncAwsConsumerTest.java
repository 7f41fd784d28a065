package kd.imc.sim.mq.consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.MemStore;
import kd.imc.bdm.stub.OuterServers;
import org.junit.jupiter.api.Test;

class SyncAwsConsumerTest {

    private static final String SELLER = "91310000MA1K000001";
    private static final String BUYER = "91440300MA5G000002";

    private static DynamicObject bill(String number) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sim_red_confirm_bill");
        bill.set("number", number);
        bill.set("orderno", "ORD1");
        bill.set("applicant", "2");
        bill.set("salertaxno", SELLER);
        bill.set("buyertaxno", BUYER);
        bill.set("uploadstatus", "1");
        bill.set("confirmstatus", "02");
        bill.set("batchstatus", "确认中");
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return bill;
    }

    /** Publishes a batch confirm of the bill as the list does; answers the stored bill afterwards. */
    private static DynamicObject publishConfirm(DynamicObject bill) {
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
        JSONObject entered = new JSONObject();
        entered.put("buyerTaxNo", BUYER);
        String number = OuterServers.taxPlatform("RED_CONFIRM_BILL_APPLY", SELLER, entered)
                .getJSONObject("data").getString("redConfirmBillNo");
        DynamicObject stored = publishConfirm(bill(number));
        assertEquals("04", stored.getString("confirmstatus"));
        assertEquals("", stored.getString("failreason"));
        assertNull(stored.get("batchstatus"));
    }

    @Test
    void billUnknownToTaxBureauKeepsFailReason() {
        MemStore.clear();
        DynamicObject stored = publishConfirm(bill("00000000000000000000"));
        assertEquals("02", stored.getString("confirmstatus"));
        assertEquals("流水号ORD1确认操作失败：红字确认单不存在。", stored.getString("failreason"));
        assertNull(stored.get("batchstatus"));
    }
}
