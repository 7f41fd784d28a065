/*
 * Runs the check operation on an all-electronic check bill. Invoices issued at the tax bureau for
 * the bill's tax number are compared with the invoices stored locally. The bill then records
 * status, success flag, a result text, both counts and one item per bureau invoice.
 * platformInvoice() stores the local twin of the first bureau invoice.
 */
package kd.imc.sim.formplugin.report.reconciliation.op;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.MemStore;
import kd.imc.bdm.stub.OuterServers;
import org.junit.jupiter.api.Test;

public class AllEleInvoiceCheckOpTest {

    /**
     * Uses the same number, type, seller tax number, buyer and amounts as the first issued
     * invoice, so that invoice pairs up.
     */
    static void platformInvoice(String no) {
        save("sim_vatinvoice", "invoiceno", no, "invoicetype", "10xdp", "salertaxno", "91CHK1", "salername", "甲公司",
                "buyername", "乙公司", "buyerproperty", "1", "issuetime", new Date(), "totalamount", new BigDecimal("100"),
                "totaltax", new BigDecimal("13"), "invoiceamount", new BigDecimal("113"));
    }

    @Test
    void checkComparesTaxBureauAndPlatformInvoices() {
        MemStore.clear();
        save("bdm_enterprise_baseinfo", "number", "91CHK1", "name", "甲公司", "issuechannel", "0");
        JSONObject issued = OuterServers.issueInvoice("91CHK1", new JSONObject().fluentPut("invoiceType", "10xdp")
                .fluentPut("buyerName", "乙公司").fluentPut("totalAmount", 100).fluentPut("totalTaxAmount", 13)
                .fluentPut("invoiceAmount", 113));
        OuterServers.issueInvoice("91CHK1", new JSONObject().fluentPut("invoiceType", "10xdp").fluentPut("totalAmount", 5));
        platformInvoice(issued.getString("invoiceNo"));
        // The period is the current month in yyyyMM form, the same month the invoices above were
        // issued in.
        DynamicObject bill = save("sim_ele_check_bill", "taxno", "91CHK1", "status", "0",
                "timeperiod", new SimpleDateFormat("yyyyMM").format(new Date()));

        Driver.runOperation("check", "sim_ele_check_bill", bill.getPkValue());

        DynamicObject done = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "sim_ele_check_bill");
        // There are two bureau invoices and one local invoice. One pairs and one fails, so
        // dbinvoicenum is 1, taxinvoicenum is 2, and the bill gets one item per bureau invoice.
        assertEquals("3", done.getString("status"));
        assertEquals("2", done.getString("issuccess"));
        assertEquals("对账成功:1张;对账失败1张", done.getString("checkresult"));
        assertEquals(1, done.getInt("dbinvoicenum"));
        assertEquals(2, done.getInt("taxinvoicenum"));
        assertEquals(2, done.getDynamicObjectCollection("items").size());
    }
}
