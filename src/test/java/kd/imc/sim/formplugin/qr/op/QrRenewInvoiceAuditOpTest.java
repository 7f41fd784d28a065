/*
 * Tests the audit operation on sim_scan_renew_record. blueInvoice saves an issued blue invoice for
 * the org built by RedConfirmBillBeforeConfirmOrRefuseOpTest.org(), renew saves a record that
 * points at it by invoice number, and Driver.runOperation runs audit on that record. On success
 * the record's status goes from "1" to "2" and its redorderno leads to a red confirm bill. When no
 * invoice matches, the audit fails with a message that names the number. blueInvoice is public,
 * and the red confirm bill form tests reuse it as their fixture.
 */
package kd.imc.sim.formplugin.qr.op;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.MemStore;
import kd.imc.sim.formplugin.redconfirm.op.RedConfirmBillBeforeConfirmOrRefuseOpTest;
import org.junit.jupiter.api.Test;

public class QrRenewInvoiceAuditOpTest {

    /** An issued all-electronic blue invoice of the seller that {@link RedConfirmBillBeforeConfirmOrRefuseOpTest#org()} sets up. */
    public static DynamicObject blueInvoice(String invoiceNo) {
        // org() saves a new enterprise and org on every call, so callers clear MemStore first to
        // avoid piling up orgs.
        DynamicObject org = BusinessDataServiceHelper.loadSingle(RedConfirmBillBeforeConfirmOrRefuseOpTest.org(), "bdm_org");
        DynamicObject inv = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        inv.set("billno", "B" + invoiceNo);
        inv.set("orgid", org.getLong("id"));
        inv.set("org", org);
        inv.set("invoicetype", "026");
        // The invoice code is left empty, so the number alone has to match, because the renew
        // record carries only oldinvoiceno.
        inv.set("invoicecode", "");
        inv.set("invoiceno", invoiceNo);
        inv.set("issuetime", new Date());
        inv.set("issuestatus", "0");
        inv.set("invoicestatus", "0");
        inv.set("issuetype", "0");
        // remainredamount equals invoiceamount, so the whole invoice is still red-able. That is
        // why the audit test expects a red total of -113, which is -(100 + 13).
        inv.set("remainredamount", new BigDecimal("100"));
        inv.set("salertaxno", "91310000MA1K000001");
        inv.set("salername", "Seller Co");
        inv.set("buyertaxno", "91440300MA5G000002");
        inv.set("buyername", "Buyer Co");
        inv.set("invoiceamount", new BigDecimal("100"));
        inv.set("totaltax", new BigDecimal("13"));
        inv.set("totalamount", new BigDecimal("113"));
        // A single line whose amount 100 and tax 13 match the header; itemremainrednum 1 and
        // itemremainredamount 100 leave the full line red-able.
        DynamicObject item = inv.getDynamicObjectCollection("items").addNew();
        item.set("rowno", 1);
        item.set("goodsname", "*服务*咨询费");
        item.set("goodscode", "3040000000000000000");
        item.set("taxrate", "0.13");
        item.set("num", BigDecimal.ONE);
        item.set("amount", new BigDecimal("100"));
        item.set("tax", new BigDecimal("13"));
        item.set("itemremainrednum", BigDecimal.ONE);
        item.set("itemremainredamount", new BigDecimal("100"));
        // The invoice is saved before it is returned, so loads made by the code under test find
        // it, and callers can read its primary key and orgid.
        SaveServiceHelper.save(new DynamicObject[] {inv});
        return inv;
    }

    private static DynamicObject renew(String oldInvoiceNo) {
        return save("sim_scan_renew_record", "oldinvoiceno", oldInvoiceNo, "status", "1");
    }

    @Test
    void auditSubmitsAFullRedConfirmBillForTheBlueInvoice() {
        MemStore.clear();
        blueInvoice("24000000000000000009");
        DynamicObject record = renew("24000000000000000009");
        OperationResult result = Driver.runOperation("audit", "sim_scan_renew_record", record.getPkValue());
        assertTrue(result.isSuccess(), result.getMessage());
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(record.getPkValue(), "sim_scan_renew_record");
        assertEquals("2", stored.getString("status"));
        // The red bill is found through the redorderno that the audit is expected to write onto
        // the record.
        DynamicObject red = BusinessDataServiceHelper.loadSingle("sim_red_confirm_bill", "id,uploadstatus,totalamount,source",
                new QFilter("orderno", "=", stored.getString("redorderno")).toArray());
        assertNotNull(red);
        // "1" is the same uploadstatus that the submit tests expect after entering a bill.
        assertEquals("1", red.getString("uploadstatus"));
        // compareTo is used instead of equals so that a stored scale such as -113.00 still matches
        // -113.
        assertEquals(0, new BigDecimal("-113").compareTo(red.getBigDecimal("totalamount")));
    }

    @Test
    void unknownBlueInvoiceFailsTheAudit() {
        MemStore.clear();
        // No blue invoice is saved after the clear, so the lookup by 24000000000000000404 must
        // fail.
        DynamicObject record = renew("24000000000000000404");
        OperationResult result = Driver.runOperation("audit", "sim_scan_renew_record", record.getPkValue());
        assertFalse(result.isSuccess());
        assertTrue(result.getAllErrorOrValidateInfo().toString().contains("未找到原蓝票，发票号码：24000000000000000404"),
                result.getAllErrorOrValidateInfo().toString());
    }
}
