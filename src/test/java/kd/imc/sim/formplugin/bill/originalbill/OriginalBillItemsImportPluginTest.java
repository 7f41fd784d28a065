package kd.imc.sim.formplugin.bill.originalbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Image;
import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class OriginalBillItemsImportPluginTest {

    private static final String[] HEAD = {"行性质", "商品名称", "税收分类编码", "数量", "单价", "含税标志", "金额", "税率"};

    /** The item import dialog of a bill with the uploaded workbook of the given data row. */
    private static FormView upload(String... data) throws IOException {
        MemStore.clear();
        String url = OriginalBillImportPluginTest.uploadWorkbook("items016.xlsx", "开票申请单明细导入模板", HEAD, data);
        FormShowParameter p = new FormShowParameter();
        p.setFormId("sim_bill_items_import");
        p.setCustomParam("orgId", RequestContext.get().getOrgId());
        p.setCustomParam("invoicetype", "08xdp");
        FormView view = new FormView(p, null).open();
        view.<Image>getControl("btn_file_upload").upload(new Object[] {url}, new Object[] {"items016.xlsx"});
        return view;
    }

    @Test
    void itemsAreReturnedToTheBill() throws IOException {
        FormView view = upload("普通商品行", "咨询服务", "3040101000000000000", "2", "106", "含税", "212", "0.06");

        Driver.click(view, "btn_upload");

        assertTrue(view.isClosed(), String.valueOf(view.getMessages()));
        List<?> rows = (List<?>) view.getReturnData();
        assertEquals(1, rows.size());
        Map<?, ?> item = (Map<?, ?>) rows.get(0);
        assertEquals("咨询服务", item.get("goodsname"));
        assertEquals(0, new BigDecimal("212").compareTo(new BigDecimal(String.valueOf(item.get("taxamount")))));
    }

    @Test
    void wrongTaxCodeGivesErrorWorkbook() throws IOException {
        FormView view = upload("普通商品行", "咨询服务", "123", "2", "106", "含税", "212", "0.06");

        Driver.click(view, "btn_upload");

        assertFalse(view.isClosed());
        assertEquals("sim_inv_import_result", view.getChildren().values().iterator().next().getFormShowParameter().getFormId());
    }
}
