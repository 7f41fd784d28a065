/*
 * Checks that "sim_temp_invoice_preview_file" deletes temporary preview files older than a day
 * together with their sim_invoice_temp_file records, and keeps newer ones. tempFile uploads two
 * bytes at the given path and saves a record whose createdate lies ageMillis in the past. The test
 * makes one file three days old and one created now.
 */
package kd.imc.sim.schedule.vatinvoicefile;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.util.Date;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class TempInvoicePreviewFileTaskTest {

    private static DynamicObject tempFile(String path, long ageMillis) {
        FileServiceFactory.getAttachmentFileService().upload(path, new ByteArrayInputStream(new byte[] {1, 2}));
        return save("sim_invoice_temp_file", "filefullname", path, "createdate",
                new Date(System.currentTimeMillis() - ageMillis));
    }

    @Test
    void filesOlderThanADayAreDeletedWithTheirRecords() throws Exception {
        MemStore.clear();
        // 3 * 86400000 ms is three days, well past the one-day limit. The age of 0 for the second
        // file keeps it inside the limit.
        DynamicObject old = tempFile("/temp/preview-old.pdf", 3 * 86400000L);
        DynamicObject fresh = tempFile("/temp/preview-new.pdf", 0);

        Driver.runTask("sim_temp_invoice_preview_file", new HashMap<>());

        FileService files = FileServiceFactory.getAttachmentFileService();
        assertNull(BusinessDataServiceHelper.loadSingle(old.getPkValue(), "sim_invoice_temp_file"));
        // Reading the deleted path throws a RuntimeException from the file service, which is how
        // the test sees that the file itself is gone.
        assertThrows(RuntimeException.class, () -> files.getInputStream("/temp/preview-old.pdf"));
        assertNotNull(BusinessDataServiceHelper.loadSingle(fresh.getPkValue(), "sim_invoice_temp_file"));
        // The fresh file still returns both uploaded bytes, so its upload was left untouched.
        assertEquals(2, files.getInputStream("/temp/preview-new.pdf").readAllBytes().length);
    }
}
