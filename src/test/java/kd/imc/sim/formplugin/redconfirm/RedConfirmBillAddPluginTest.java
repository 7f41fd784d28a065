package kd.imc.sim.formplugin.redconfirm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import kd.imc.bdm.stub.OuterServers;
import kd.imc.sim.formplugin.qr.op.QrRenewInvoiceAuditOpTest;
import org.junit.jupiter.api.Test;

public class RedConfirmBillAddPluginTest {

    /** The entering form opened from blue invoice {@code blue}, as the add dialog opens it. */
    public static FormView openFromInvoice(DynamicObject blue) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("sim_red_confirm_bill");
        p.setStatus(OperationStatus.ADDNEW);
        p.setCustomParam("id", String.valueOf(blue.getPkValue()));
        p.setCustomParam("applicant", "2");
        p.setCustomParam("redreason", "01");
        p.setCustomParam("org", String.valueOf(blue.getLong("orgid")));
        p.setCustomParam("account", "acc1");
        return new FormView(p, null).open();
    }

    @Test
    void billFromBlueInvoiceIsSubmittedToTheTaxBureau() {
        MemStore.clear();
        DynamicObject blue = QrRenewInvoiceAuditOpTest.blueInvoice("24000000000000000021");
        FormView form = openFromInvoice(blue);
        DynamicObject bill = form.getModel().getDataEntity();
        assertEquals("24000000000000000021", bill.getString("originalinvoiceno"));
        assertEquals(blue.getLong("orgid"), bill.getDynamicObject("org").getLong("id"));
        assertEquals(0, new BigDecimal("-113").compareTo(bill.getBigDecimal("totalamount")));
        DynamicObjectCollection items = bill.getDynamicObjectCollection("items");
        assertEquals(1, items.size());
        assertEquals(0, new BigDecimal("-100").compareTo(items.get(0).getBigDecimal("amount")));

        OuterServers.login("91310000MA1K000001", "acc1");
        Driver.setValue(form, "account", "acc1");
        Driver.click(form, "btn_submit");
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(form.getModel().getDataEntity().getPkValue(), "sim_red_confirm_bill");
        assertEquals("1", stored.getString("uploadstatus"), form.getMessages().toString());
        assertEquals("01", stored.getString("confirmstatus"));
    }

    @Test
    void discountWithoutSelectedRowsIsRefused() {
        MemStore.clear();
        FormView form = openFromInvoice(QrRenewInvoiceAuditOpTest.blueInvoice("24000000000000000022"));
        Driver.click(form, "editdiscount");
        assertTrue(form.getMessages().contains("error: 请先选择需折让的明细。"), form.getMessages().toString());
    }
}
