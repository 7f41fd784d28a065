/*
 * Opens the preview of a bill whose invoices carry a special type and freight lines, and checks
 * the electronic-invoice page sim_preview_ele in both of its modes. A configuration record with
 * previewType "-1" makes the page render into model fields. Without that record, the page writes
 * its data as JSON to the "invoicepreview" page cache entry.
 */
package kd.imc.sim.formplugin.billpreview;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;

import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class InvoicePreviewElePluginTest {

    private static FormView openEle(boolean asFields) {
        MemStore.clear();
        if (asFields) {
            save("imc_config", "configtype", "tempInvoicePreview", "configkey", "previewType", "configvalue", "-1");
        }
        // String.replace rewrites every "billSeq" key, so both bills in the array get the special
        // type and one freight line, inserted ahead of billSeq so the JSON stays valid.
        String json = InvoicingPreviewPluginTest.bill("10xdp").replace("\"billSeq\"",
                "\"specialtype\":\"E04\",\"freights\":[{\"licensePlate\":\"京A12345\",\"startPlace\":\"北京\"}],\"billSeq\"");
        // An empty password and an expiry a minute ahead let the preview open straight away.
        FormView parent = InvoicingPreviewPluginTest.open("K42", new Date(System.currentTimeMillis() + 60_000), "", json);
        FormView ele = parent.getChildren().values().iterator().next();
        assertEquals("sim_preview_ele", ele.getFormShowParameter().getFormId());
        return ele;
    }

    @Test
    void rendersTheAllElectronicInvoiceAsFields() {
        FormView ele = openEle(true);
        assertEquals("数电票（普通发票）--货物运输服务", ele.getModel().getValue("title"));
        assertEquals("甲公司", ele.getModel().getValue("buyername"));
        // Item names go into numbered fields such as goodsname1, freights go into entryentity2,
        // and index 1 marks the first invoice.
        assertEquals("笔", ele.getModel().getValue("goodsname1", 0));
        assertEquals("京A12345", ele.getModel().getEntryEntity("entryentity2").get(0).getString("licenseplate"));
        assertEquals(1, ele.getModel().getValue("index"));
    }

    @Test
    void rendersTheAllElectronicInvoiceAsHtmlByDefault() {
        FormView ele = openEle(false);
        com.alibaba.fastjson.JSONObject shown = com.alibaba.fastjson.JSONObject.parseObject(ele.getPageCache().get("invoicepreview"));
        assertEquals("invoice", shown.getString("previewType"));
        assertEquals("甲公司", shown.getJSONObject("data").getString("buyername"));
    }
}
