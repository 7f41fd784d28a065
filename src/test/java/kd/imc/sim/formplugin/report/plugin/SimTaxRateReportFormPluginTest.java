/*
 * Checks the tax-rate report form's setup and teardown. The close control starts hidden, the org
 * filter defaults to id 1 and the end date to today. Closing the view drops the value cached under
 * its page id.
 */
package kd.imc.sim.formplugin.report.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import kd.imc.bdm.common.util.CacheHelper;
import org.junit.jupiter.api.Test;

class SimTaxRateReportFormPluginTest {

    @Test
    void defaultFilterAndCacheDroppedOnClose() {
        MemStore.clear();
        FormView view = Driver.openForm("sim_taxrate_report");

        assertFalse(view.getControl("close").isVisible());
        assertEquals(1L, ((DynamicObjectCollection) view.getModel().getValue("org")).get(0).getLong("id"));
        Calendar end = Calendar.getInstance();
        end.setTime((Date) view.getModel().getValue("enddate"));
        // Only the day of the year is compared, so the time of day set in the filter does not
        // matter.
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_YEAR), end.get(Calendar.DAY_OF_YEAR));

        // A value is cached under the page id before closing, so reading null afterwards shows
        // that close removes it.
        CacheHelper.put(view.getPageId(), "rows");
        view.close();
        assertNull(CacheHelper.get(view.getPageId()));
    }
}
