/*
 * Tests the red-flush reason dialog. Confirming with a reason closes the dialog and returns the
 * reason code. Confirming without one throws a KDBizException with the prompt message and leaves
 * the dialog open.
 */
package kd.imc.sim.formplugin.invoicecountract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.exception.KDBizException;
import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class RedInfoChoosePluginTest {

    @Test
    void confirmReturnsChosenReason() {
        MemStore.clear();
        FormView view = Driver.openForm("sim_red_reason");

        Driver.setValue(view, "redreason", "2");
        Driver.click(view, "toolbarap", "confirm");

        assertTrue(view.isClosed());
        assertEquals("2", view.getReturnData());
    }

    @Test
    void reasonIsRequired() {
        MemStore.clear();
        FormView view = Driver.openForm("sim_red_reason");

        // The missing reason makes the confirm click throw rather than post a tip, so the test
        // catches the exception from Driver.click.
        KDBizException e = assertThrows(KDBizException.class, () -> Driver.click(view, "toolbarap", "confirm"));

        assertEquals("请选择“冲红原因”。", e.getMessage());
        assertFalse(view.isClosed());
    }
}
