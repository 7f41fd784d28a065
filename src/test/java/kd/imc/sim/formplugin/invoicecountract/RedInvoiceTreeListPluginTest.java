package kd.imc.sim.formplugin.invoicecountract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest;
import org.junit.jupiter.api.Test;

class RedInvoiceTreeListPluginTest {

    @Test
    void normalInvoiceAsksReasonThenOpensRedInvoice() {
        MemStore.clear();
        DynamicObject ep = CreateInvoicePluginNewTest.save("bdm_enterprise_baseinfo", "number", "91110000000000039A", "name", "甲公司");
        CreateInvoicePluginNewTest.save("bdm_org", "id", RequestContext.get().getOrgId(), "epinfo", ep, "name", "甲公司");
        DynamicObject blue = CreateInvoicePluginNewTest.save("sim_vatinvoice", "invoicecode", "044001", "invoiceno", "00000039",
                "invoicetype", "026", "issuetype", "0", "invoicestatus", "0", "orgid", RequestContext.get().getOrgId(),
                "invoiceamount", new BigDecimal("100"), "remainredamount", new BigDecimal("100"));
        CreateInvoicePluginNewTest.save("sim_vatinvoice", "invoiceno", "00000040", "issuetype", "1", "invoicestatus", "0");
        FormView list = Driver.openList("sim_vatinvoice_red_tree");
        assertEquals(1, list.getBillList().getRows().size());
        Driver.selectRows(list, blue.getPkValue());

        Driver.click(list, "fulldashed");
        FormView reason = list.getChildren().values().iterator().next();
        assertEquals("sim_red_reason", reason.getFormShowParameter().getFormId());
        Driver.setValue(reason, "redreason", "1");
        Driver.click(reason, "toolbarap", "confirm");

        assertEquals("1", CacheHelper.get("04400100000039redreason"));
        FormView red = list.getChildren().values().iterator().next();
        assertEquals("sim_invoice_wait", red.getFormShowParameter().getFormId());
        assertEquals("1", red.getFormShowParameter().getCustomParams().get("redreason"));
    }

    @Test
    void nothingSelectedIsTold() {
        MemStore.clear();
        FormView list = Driver.openList("sim_vatinvoice_red_tree");

        Driver.click(list, "fulldashed");

        assertTrue(list.getMessages().contains("tip: 请选择需要红冲的发票。"));
        assertTrue(list.getChildren().isEmpty());
    }
}
