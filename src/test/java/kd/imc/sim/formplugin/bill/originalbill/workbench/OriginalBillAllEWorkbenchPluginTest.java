package kd.imc.sim.formplugin.bill.originalbill.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class OriginalBillAllEWorkbenchPluginTest {

    @Test
    void initSplitsBillsIntoPositiveAndNegative() {
        MemStore.clear();
        Object[] pks = new Object[2];
        for (int i = 0; i < 2; i++) {
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
            bill.set("billno", "B" + i);
            bill.set("invoicetype", "08xdp");
            bill.set("totalamount", new BigDecimal(i == 0 ? "113" : "-50"));
            SaveServiceHelper.save(new DynamicObject[] {bill});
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
        assertNull(view.getLoading());

        Driver.click(view, "toolbarap_0", "close0");
        assertTrue(view.getMessages().get(view.getMessages().size() - 1).startsWith("confirm: 确认退出工作台？"));
    }
}
