package kd.imc.sim.formplugin.invoicecountract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest;
import org.junit.jupiter.api.Test;

class RedInvoiceTreeListPluginTest {

    @Test
    void eachKindOfInvoiceOpensItsRedFlush() {
        MemStore.clear();
        DynamicObject ep = CreateInvoicePluginNewTest.save("bdm_enterprise_baseinfo", "number", "91110000000000039A", "name", "甲公司");
        CreateInvoicePluginNewTest.save("bdm_org", "id", RequestContext.get().getOrgId(), "epinfo", ep, "name", "甲公司");
        DynamicObject blue = blue("044001", "00000039", "026");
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

        // a special invoice goes to the red info dialog, filled from the invoice record
        list.clearSelection();
        Driver.selectRows(list, blue("0440319001", "10000001", "004").getPkValue());
        Driver.click(list, "fulldashed");
        FormView info = last(list);
        assertEquals("10000001", info.getModel().getValue("originalinvoiceno"));
        Driver.setValue(info, "infotype", "0");
        Driver.click(info, "btn_ok");
        assertEquals("sim_red_info_edit", last(list).getFormShowParameter().getFormId());

        // two all-electronic invoices go to the red confirmation dialog as an array of records
        list.clearSelection();
        Driver.selectRows(list, blue("", "24000000000000000011", "08xdp").getPkValue(), blue("", "24000000000000000012", "08xdp").getPkValue());
        Driver.click(list, "fulldashed");
        FormView add = last(list);
        assertEquals("24000000000000000011,24000000000000000012", add.getModel().getValue("originalinvoiceno"));
        assertEquals(RequestContext.get().getOrgId(), add.getModel().getValue("org"));
        Driver.setValue(add, "redreason", "01");
        Driver.click(add, "btnok");
        assertTrue(list.getMessages().contains("message: 共2条单据，生成红字确认单成功2条，失败0条"), list.getMessages().toString());
    }

    private static DynamicObject blue(String code, String no, String type) {
        DynamicObject inv = CreateInvoicePluginNewTest.save("sim_vatinvoice", "invoicecode", code, "invoiceno", no, "invoicetype", type,
                "issuetype", "0", "invoicestatus", "0", "orgid", RequestContext.get().getOrgId(), "issuetime", new Date(),
                "invoiceamount", new BigDecimal("100"), "remainredamount", new BigDecimal("100"), "totaltax", new BigDecimal("13"),
                "canredtaxamount", new BigDecimal("13"), "totalamount", new BigDecimal("113"));
        DynamicObject item = inv.getDynamicObjectCollection("items").addNew();
        item.set("goodsname", "*服务*咨询费");
        item.set("goodscode", "3040000000000000000");
        item.set("taxrate", "0.13");
        item.set("amount", new BigDecimal("100"));
        item.set("tax", new BigDecimal("13"));
        item.set("num", BigDecimal.ONE);
        item.set("itemremainrednum", BigDecimal.ONE);
        item.set("itemremainredamount", new BigDecimal("100"));
        SaveServiceHelper.save(new DynamicObject[] {inv});
        return inv;
    }

    private static FormView last(FormView list) {
        return list.getChildren().values().stream().reduce((a, b) -> b).get();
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
