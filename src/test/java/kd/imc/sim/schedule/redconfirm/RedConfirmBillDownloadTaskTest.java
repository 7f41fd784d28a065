/*
 * Checks that "sim_redconfirm_download" copies an org's red confirm bills from the stubbed tax
 * platform into sim_red_confirm_bill and writes one sim_red_down_record per run. download builds
 * the request as the download form does: the org id, identity "0" and a wide date range, put under
 * the "request" key. The click test reuses download. Each test clears MemStore so that records
 * from other tests do not count.
 */
package kd.imc.sim.schedule.redconfirm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

public class RedConfirmBillDownloadTaskTest {

    /** Runs the download of the org's bills as seller, as the download form dispatches it. */
    public static void download(DynamicObject org) {
        JSONObject request = new JSONObject();
        request.put("orgId", org.getLong("id"));
        request.put("identity", "0");
        // The range from 2020-01-01 to 2099-12-31 includes today, so a bill entered during the
        // test falls inside it.
        request.put("startDate", "2020-01-01");
        request.put("endDate", "2099-12-31");
        Map<String, Object> params = new HashMap<>();
        params.put("request", request);
        Driver.runTask("sim_redconfirm_download", params);
    }

    @Test
    void downloadStoresTheLqptSellersBillsAndRecordsTheRun() {
        MemStore.clear();
        // This seller org comes from lqptOrg, while the empty-result test uses org.
        DynamicObject org = AutoDownRedConfirmTaskTest.lqptOrg("91330000DL0000001A");
        String number = AutoDownRedConfirmTaskTest.enter("91330000DL0000001A", "91330000DL0000002B");

        download(org);

        // The bill is looked up by the number that enter returned, so the lookup gives null if the
        // download stored it under any other number.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle("sim_red_confirm_bill", "id,org,buyertaxno,applicant",
                new QFilter("number", "=", number).toArray());
        assertNotNull(bill);
        assertEquals("91330000DL0000002B", bill.getString("buyertaxno"));
        assertEquals("2", bill.getString("applicant"));
        DynamicObject record = MemStore.records("sim_red_down_record").get(0);
        // The run record has status "1" and successcount 1, and its first item names the
        // downloaded bill's number.
        assertEquals("1", record.getString("status"));
        assertEquals(1, record.getInt("successcount"));
        assertEquals(number, record.getDynamicObjectCollection("items").get(0).getString("redconfirmbillno"));
    }

    @Test
    void sellerWithoutBillsGetsAnEmptyRecord() {
        MemStore.clear();
        // No bill was entered for this seller, so the run stores no bill. It still writes its own
        // record, with status "1" and successcount 0.
        download(AutoDownRedConfirmTaskTest.org("91330000DL0000003C"));
        assertEquals(0, MemStore.records("sim_red_confirm_bill").size());
        DynamicObject record = MemStore.records("sim_red_down_record").get(0);
        assertEquals("1", record.getString("status"));
        assertEquals(0, record.getInt("successcount"));
    }
}
