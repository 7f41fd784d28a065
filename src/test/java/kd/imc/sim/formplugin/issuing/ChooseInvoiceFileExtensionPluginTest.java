/*
 * Tests the download-format dialog: a chosen format is returned and closes the dialog, while a
 * blank choice throws a KDBizException with the prompt message.
 */
package kd.imc.sim.formplugin.issuing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.exception.KDBizException;
import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class ChooseInvoiceFileExtensionPluginTest {

    @Test
    void returnsTheChosenFormat() {
        MemStore.clear();
        FormView view = Driver.openForm("sim_choose_file_extension");
        Driver.setValue(view, "filetypes", "ofd");
        Driver.click(view, "btnok");
        assertEquals("ofd", view.getReturnData());
        assertTrue(view.isClosed());
    }

    @Test
    void blankFormatIsRefused() {
        MemStore.clear();
        FormView view = Driver.openForm("sim_choose_file_extension");
        // No format was set, so the OK click throws instead of returning.
        KDBizException e = assertThrows(KDBizException.class, () -> Driver.click(view, "btnok"));
        assertEquals("请选择发票下载格式。", e.getMessage());
    }
}
