/*
 * Checks what the user sees once a manual download ends. After two downloads for the same org, the
 * last child view of the main view is a sim_red_down_record list that shows only the second run's
 * record. The org and one entered bill are set up through AutoDownRedConfirmTaskTest, and each run
 * goes through RedConfirmBillDownloadTaskTest.download.
 */
package kd.imc.sim.schedule.redconfirm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.serviceImpl.JobDispatcherImpl;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class RedConfirmBillDownloadTaskClickTest {

    @Test
    void endedDownloadShowsOnlyThisRunsRecord() {
        MemStore.clear();
        DynamicObject org = AutoDownRedConfirmTaskTest.org("91330000DC0000001A");
        AutoDownRedConfirmTaskTest.enter("91330000DC0000001A", "91330000DC0000002B");
        RedConfirmBillDownloadTaskTest.download(org);
        RedConfirmBillDownloadTaskTest.download(org);

        List<FormView> shown = new ArrayList<>(JobDispatcherImpl.MAIN_VIEW.getChildren().values());
        // The test takes the last child view as the one opened by the second download.
        FormView list = shown.get(shown.size() - 1);
        assertEquals("sim_red_down_record", list.getFormShowParameter().getFormId());
        assertEquals("红字确认下载记录", list.getFormShowParameter().getCaption());
        // The store holds two records, but the list shows one row. That row's key equals records
        // index 1, the record of the second run.
        assertEquals(2, MemStore.records("sim_red_down_record").size());
        assertEquals(1, list.getBillList().getRows().size());
        assertEquals(MemStore.records("sim_red_down_record").get(1).getPkValue(), list.getBillList().getRows().get(0).getPkValue());
    }
}
