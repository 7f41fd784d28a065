/*
 * Runs the task registered as sim_allele_invoice_body_query with an AllEleQueryInvoiceBodyDTO as
 * its "request" parameter, then parses the job's result data as JSON. Invoices come from
 * OuterServers.
 */
package kd.imc.sim.schedule.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.serviceImpl.JobDispatcherImpl;
import kd.bos.stub.Registry;
import kd.imc.bdm.stub.OuterServers;
import kd.imc.sim.common.dto.allele.AllEleQueryInvoiceBodyDTO;
import org.junit.jupiter.api.Test;

class AllEleInvoiceBodyQueryTaskTest {

    private static JSONObject run(AllEleQueryInvoiceBodyDTO request) {
        JobInfo job = new JobInfo();
        // The first class registered under that task name is run.
        job.setTaskClassname(Registry.get("task", "sim_allele_invoice_body_query").get(0));
        job.setParams(Map.of("request", request));
        return JSON.parseObject(JobDispatcherImpl.run(job, "t1").getData());
    }

    @Test
    void fetchesTheSellersInvoicesOfTheTypeAndRangePageByPage() {
        for (int i = 0; i < 61; i++) {
            // The tax bureau numbers 10xdp as 26 and 08xdp as 27. With type 26 requested, 60 of
            // these 61 invoices should come back.
            OuterServers.issueInvoice("91BODY1", new JSONObject().fluentPut("invoiceType", i < 60 ? "10xdp" : "08xdp").fluentPut("totalAmount", 10));
        }
        AllEleQueryInvoiceBodyDTO request = new AllEleQueryInvoiceBodyDTO();
        // Issued invoices are dated now, so a range of today holds all of them.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        request.setSellerTaxNo("91BODY1");
        request.setInvoiceType(26);
        request.setStartDate(today);
        request.setEndDate(today);

        JSONObject data = run(request);

        assertEquals(Boolean.TRUE, data.getBoolean("success"));
        // All 60 arrive only if the task gathers every page, not just the first.
        assertEquals(60, data.getJSONArray("responseLists").size());
        assertEquals("91BODY1", data.getJSONArray("responseLists").getJSONObject(0).getString("salerTaxNo"));
    }

    @Test
    void refusalOfTheBureauIsReportedAsAFailure() {
        AllEleQueryInvoiceBodyDTO request = new AllEleQueryInvoiceBodyDTO();
        request.setInvoiceType(26);

        JSONObject data = run(request);

        assertEquals(Boolean.FALSE, data.getBoolean("success"));
        // This is the bureau's answer to an empty seller tax number, passed through as errMsg.
        assertEquals("纳税人识别号不能为空", data.getString("errMsg"));
    }
}
