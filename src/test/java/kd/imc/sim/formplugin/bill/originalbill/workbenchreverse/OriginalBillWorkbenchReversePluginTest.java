package kd.imc.sim.formplugin.bill.originalbill.workbenchreverse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class OriginalBillWorkbenchReversePluginTest {

    @Test
    void initEventShowsBillsAndInvoicesOfTheReversal() {
        MemStore.clear();
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
        bill.set("billno", "B1");
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        invoice.set("invoiceno", "0009");
        SaveServiceHelper.save(new DynamicObject[] {bill, invoice});
        FormShowParameter p = new FormShowParameter();
        p.setFormId("sim_bill_process_reverse");
        p.setCustomParam("operateKey", "bill_red_reopen");
        p.setCustomParam("keys", Arrays.asList(bill.getPkValue()));
        p.setCustomParam("invoiceIds", Arrays.asList(invoice.getPkValue()));
        FormView view = new FormView(p, null).open();

        view.customEvent("reversecontrol", "init", "{}");

        JSONObject shown = JSON.parseObject(view.getPageCache().get("reversecontrol"));
        assertEquals("init", shown.getString("eventkey"));
        assertTrue(shown.getBooleanValue("success"));
        assertEquals("红冲重开", shown.getString("operateName"));
        assertTrue(shown.getBooleanValue("reopen"));
        assertEquals("B1", shown.getJSONArray("bills").getJSONObject(0).getString("billno"));
        assertEquals("0009", shown.getJSONArray("invoices").getJSONObject(0).getString("invoiceno"));
    }
}
