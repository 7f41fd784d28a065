/*
 * Tests the import pop-up's date choices and its check on invoice types. By default, the date
 * combo lists the last five years with the current year first. Switching timeunit to "2" lists
 * months instead. Asking for types that include 83xdp through download channel "1" raises a
 * business exception and leaves the dialog open.
 */
package kd.imc.sim.formplugin.issuing.dataimport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.LocalDate;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class HistoryInvoiceDataImportPopPluginTest {

    @Test
    void offersYearsThenMonthsOfTheLastFiveYears() {
        MemStore.clear();
        FormView pop = Driver.openForm("sim_his_inv_data_imp_pop");
        List<ComboItem> years = pop.<ComboEdit>getControl("invoicedate").getComboItems();
        assertEquals(5, years.size());
        assertEquals(String.valueOf(LocalDate.now().getYear()), years.get(0).getValue());
        Driver.setValue(pop, "timeunit", "2");
        List<ComboItem> months = pop.<ComboEdit>getControl("invoicedate").getComboItems();
        // Months run from January four years back up to the current month. In March, for example,
        // that is 4 times 12 plus 3, giving 51 items, and the last item is January of the earliest
        // year.
        assertEquals(4 * 12 + LocalDate.now().getMonthValue(), months.size());
        assertEquals(LocalDate.now().getYear() - 4 + "-01", months.get(months.size() - 1).getValue());
    }

    @Test
    void vehicleInvoicesAreRefusedForTaxBureauDownload() {
        MemStore.clear();
        FormView list = Driver.openList("sim_his_inv_data_import");
        FormView pop = HistoryInvoiceDataImportListPluginTest.addDialog(list, "2024");
        // Adding 83xdp to the comma-separated types is what triggers the refusal; the other fields
        // stay as addDialog filled them.
        Driver.setValue(pop, "invoicetype", "10xdp,83xdp");
        KDBizException e = assertThrows(KDBizException.class, () -> Driver.click(pop, "btnok"));
        assertEquals("乐企通道暂不支持导入机动车和二手车发票", e.getMessage());
        assertFalse(pop.isClosed());
    }
}
