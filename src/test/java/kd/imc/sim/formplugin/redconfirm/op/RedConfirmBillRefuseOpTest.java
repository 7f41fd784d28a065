package kd.imc.sim.formplugin.redconfirm.op;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.MemStore;
import kd.imc.bdm.stub.OuterServers;
import org.junit.jupiter.api.Test;

class RedConfirmBillRefuseOpTest {

    /** A bill the seller entered at the tax bureau, downloaded by the buyer, awaiting the buyer. */
    private static DynamicObject awaitingBuyer() {
        JSONObject entered = new JSONObject();
        entered.put("buyerTaxNo", "91440300MA5G000002");
        JSONObject data = OuterServers.taxPlatform("RED_CONFIRM_BILL_APPLY", "91310000MA1K000001", entered).getJSONObject("data");
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sim_red_confirm_bill");
        bill.set("number", data.getString("redConfirmBillNo"));
        bill.set("orderno", "ORD2");
        bill.set("applicant", "2");
        bill.set("salertaxno", "91310000MA1K000001");
        bill.set("buyertaxno", "91440300MA5G000002");
        bill.set("uploadstatus", "1");
        bill.set("confirmstatus", "02");
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return bill;
    }

    @Test
    void buyerRefusesTheBill() {
        MemStore.clear();
        DynamicObject bill = awaitingBuyer();
        OperationResult result = Driver.runOperation("btn_refuse", "sim_red_confirm_bill", bill.getPkValue());
        assertTrue(result.isSuccess(), result.getMessage());
        assertEquals("05", BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "sim_red_confirm_bill").getString("confirmstatus"));
    }
}
