package kd.imc.sim.schedule.vatinvoicefile;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.MemStore;
import kd.imc.bdm.stub.OuterServers;
import org.junit.jupiter.api.Test;

class SimVatInvoiceFileTaskTest {

    @Test
    void pendingOfdIsFetchedFromTheTaxBureauAndStoredLocally() throws Exception {
        MemStore.clear();
        Date issued = new Date();
        String no = "24440000000000001234";
        byte[] ofd = {'O', 'F', 'D'};
        OuterServers.putFile("/invoice/" + new SimpleDateFormat("yyyyMMdd").format(issued) + "/" + no + ".ofd", ofd);
        DynamicObject inv = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        inv.set("invoiceno", no);
        inv.set("invoicetype", "026");
        inv.set("salertaxno", "91440300MA5FXXXX1X");
        inv.set("issuetime", issued);
        SaveServiceHelper.save(new DynamicObject[] {inv});
        DynamicObject file = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice_file");
        file.set("invoiceid", inv.getPkValue());
        file.set("invoiceno", no);
        file.set("invoicetype", "026");
        file.set("issuetime", issued);
        file.set("filetype", "ofd");
        file.set("callbacktype", "local");
        file.set("localfilestatus", "0");
        SaveServiceHelper.save(new DynamicObject[] {file});

        Driver.runTask("sim_vatinvoice_file", new HashMap<>());

        DynamicObject stored = BusinessDataServiceHelper.loadSingle(file.getPkValue(), "sim_vatinvoice_file");
        assertEquals("1", stored.getString("localfilestatus"));
        assertArrayEquals(ofd, FileServiceFactory.getAttachmentFileService()
                .getInputStream(stored.getString("localfileurl")).readAllBytes());
    }
}
