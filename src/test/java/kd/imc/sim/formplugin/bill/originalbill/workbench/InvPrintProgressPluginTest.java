/*
 * Opens a parent page and writes print progress as JSON into CacheHelper, under the parent's page
 * id plus _PAGE_CACHE_KEY. It then shows the progress form as the parent's child. The progress
 * form reads that entry to fill its tips text and its bar. When the bar is started again after the
 * cache says the last invoice has been reached, the form closes and returns printFlag and the
 * billId it was given.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.ProgressBar;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import kd.imc.bdm.common.util.CacheHelper;
import org.junit.jupiter.api.Test;

class InvPrintProgressPluginTest {

    @Test
    void progressFollowsPrintedCountAndClosesWhenDone() {
        MemStore.clear();
        FormShowParameter parentParam = new FormShowParameter();
        parentParam.setFormId("sim_bill_print_parent");
        FormView parent = new FormView(parentParam, null).open();
        // The key that the progress form reads is built from the parent's page id, so the child
        // must be shown from this same parent.
        String key = parent.getPageId() + "_PAGE_CACHE_KEY";
        // Printing invoice 1 of 3; 60 is passed as the entry's timeout.
        CacheHelper.put(key, "{\"currentInv\":1,\"totalInv\":3,\"invoiceCode\":\"011\",\"invoiceNo\":\"0001\"}", 60);

        FormShowParameter p = new FormShowParameter();
        p.setFormId("sim_inv_print_progress");
        p.setCustomParam("billId", 5L);
        parent.showForm(p);
        FormView progress = parent.getChildren().get(p.getPageId());

        assertEquals("共打印3张,正在打印第1张。\n发票代码011,号码0001", progress.getModel().getValue("tips"));
        ProgressBar bar = progress.getControl("progressbarap");
        // 1 of 3 is 33.3 percent, and the bar shows 34 rather than the truncated 33.
        assertEquals(34, bar.getPercent());
        assertFalse(progress.isClosed());

        // Updating the cache alone changes nothing until the bar is started, which makes the form
        // read the entry again; at 3 of 3 it then closes.
        CacheHelper.put(key, "{\"currentInv\":3,\"totalInv\":3,\"invoiceCode\":\"011\",\"invoiceNo\":\"0003\"}", 60);
        bar.start();

        assertTrue(progress.isClosed());
        // billId 5 comes back from the custom parameter set on the progress form above.
        assertEquals(Boolean.TRUE, ((Map<?, ?>) progress.getReturnData()).get("printFlag"));
        assertEquals(5L, ((Map<?, ?>) progress.getReturnData()).get("billId"));
    }
}
