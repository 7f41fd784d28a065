/*
 * Holds the shared fixtures other tests build on, plus one end-to-end issue test. save builds and
 * stores a record from alternating field/value pairs. seller creates an enterprise and an org and
 * makes that org current, so forms opened later default to this seller. issued fills the
 * create-invoice page line by line and clicks issue, then reloads the stored invoice by the order
 * number the page held. The test checks the stored totals and the stub's copy, and that the page
 * resets to a fresh invoice afterwards.
 */
package kd.imc.sim.formplugin.issuing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import kd.imc.bdm.stub.OuterServers;
import org.junit.jupiter.api.Test;

public class CreateInvoicePluginNewTest {

    /**
     * The arguments alternate field name then value, and each key must be a String. An odd count
     * fails on kv[i + 1]. The record is saved at once, so changes made after the call need another
     * save.
     */
    public static DynamicObject save(String entity, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o;
    }

    /** A seller enterprise bound to the current org. */
    public static void seller(String taxNo) {
        // Issue channel "0" is the default; RedInvoiceTreeListPluginTest blanks it to switch the
        // route.
        DynamicObject ep = save("bdm_enterprise_baseinfo", "number", taxNo, "name", "甲公司", "issuechannel", "0");
        DynamicObject org = save("bdm_org", "epinfo", ep, "name", "甲公司", "enterprisemainorg", "1");
        // The org's primary key is cast to Long. From here on, forms default their seller from
        // this current org.
        RequestContext.get().setOrgId((Long) org.getPkValue());
    }

    /** Issues an invoice of {@code type} on the page, one line per goods name, quantity and unit price given. */
    public static DynamicObject issued(String type, String... lines) {
        // The tax class record is created only if absent, so several issued() calls in one test do
        // not duplicate it.
        if (!QueryServiceHelper.exists("er_taxclasscode", new QFilter("mergecode", "=", "3040101000000000000").toArray())) {
            save("er_taxclasscode", "mergecode", "3040101000000000000", "simplename", "信息技术服务");
        }
        FormView view = Driver.openForm("sim_create_invoice");
        Driver.setValue(view, "invoicetype", type);
        Driver.setValue(view, "buyername", "乙公司");
        Driver.setValue(view, "buyertaxno", "91440300MA5G00052B");
        for (int i = 0; i < lines.length / 3; i++) {
            // The page starts with one row, so only rows after the first need creating.
            if (i > 0) {
                view.getModel().createNewEntryRow("items");
            }
            view.getModel().setValue("goodsname", lines[3 * i], i);
            view.getModel().setValue("goodscode", "3040101000000000000", i);
            view.getModel().setValue("taxrate", new BigDecimal("0.06"), i);
            view.getModel().setValue("num", new BigDecimal(lines[3 * i + 1]), i);
            view.getModel().setValue("unitprice", new BigDecimal(lines[3 * i + 2]), i);
        }
        // The order number is read before issuing, because after a successful issue the page
        // starts a new invoice with a different one.
        Object orderNo = view.getModel().getValue("orderno");
        Driver.click(view, "issueinv");
        return BusinessDataServiceHelper.loadSingle("sim_vatinvoice", new QFilter("orderno", "=", orderNo).toArray());
    }

    @Test
    void issuesTheFilledInvoice() {
        MemStore.clear();
        seller("91110000000000052A");
        FormView view = Driver.openForm("sim_create_invoice");
        assertEquals("91110000000000052A", view.getModel().getValue("salertaxno"));
        Driver.setValue(view, "buyername", "乙公司");
        Driver.setValue(view, "buyertaxno", "91440300MA5G00052B");
        view.getModel().setValue("goodsname", "咨询服务", 0);
        view.getModel().setValue("spbm", "3040101000000000000", 0);
        view.getModel().setValue("taxrate", new BigDecimal("0.06"), 0);
        view.getModel().setValue("num", new BigDecimal("2"), 0);
        view.getModel().setValue("unitprice", new BigDecimal("100"), 0);
        // Worked numbers: 2 × 100 = 200 net, and tax at 0.06 is 12, so the total is 212. The
        // capital-amount field already shows it before issuing.
        assertEquals("贰佰壹拾贰圆整", view.getModel().getValue("bigtotalamount"));
        Driver.click(view, "issueinv");

        List<DynamicObject> stored = MemStore.records("sim_vatinvoice");
        assertEquals(1, stored.size());
        DynamicObject inv = stored.get(0);
        String no = inv.getString("invoiceno");
        assertNotEquals("", no);
        assertEquals("乙公司", OuterServers.getInvoice(no).getString("buyerName"));
        assertEquals(0, new BigDecimal("212.00").compareTo(inv.getBigDecimal("totalamount")));
        assertEquals(0, new BigDecimal("12.00").compareTo(inv.getBigDecimal("totaltax")));
        // the page starts a new invoice after a successful issue
        assertTrue(view.getModel().getValue("buyername") == null || "".equals(view.getModel().getValue("buyername")));
        // The order number differs from the issued one, which shows the page started a new invoice
        // rather than keeping the old one.
        assertNotEquals(inv.getString("orderno"), view.getModel().getValue("orderno"));
    }
}
