/*
 * Opens the new-summary form and checks its default month and its org picker. The picker's filters
 * must keep only orgs on the lqpt channel that the user may save for. Picking an org copies its
 * enterprise and role onto the form.
 */
package kd.imc.sim.formplugin.lqpt;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import kd.imc.bdm.common.util.DateUtils;
import org.junit.jupiter.api.Test;

class SimLqptSummaryAddPluginTest {

    /**
     * Each org gets its own enterprise, with a tax number built from the channel so numbers differ
     * per channel; the role is always "2".
     */
    private static DynamicObject org(String channel) {
        DynamicObject ep = save("bdm_enterprise_baseinfo", "number", "9131000000000" + channel, "issuechannel", channel,
                "enterpriserole", "2");
        return save("bdm_org", "epinfo", ep);
    }

    @Test
    void pickerOffersSavableDirectOrgsAndPickingCopiesTheEnterprise() {
        MemStore.clear();
        DynamicObject direct = org("lqpt");
        DynamicObject denied = org("lqpt_combine");
        org("other");
        // Denying item_save for the second org's id on sim_lqpt_summary should take it out of the
        // picker. The finally block clears the denial so later tests are not affected.
        PermissionServiceHelper.deny(null, denied.getLong("id"), "sim_lqpt_summary", "item_save");
        try {
            FormView form = Driver.openForm("sim_lqpt_summary");
            // The default summarymonth is DateUtils.addMonth applied to trunc of now, one month
            // back.
            assertEquals(DateUtils.addMonth(DateUtils.trunc(new Date()), -1), form.getModel().getValue("summarymonth"));
            // beforeF7Select(-1) yields the picker's custom filters, and each stored org is tested
            // against all of them in memory.
            List<QFilter> filters = form.<BasedataEdit>getControl("org").beforeF7Select(-1).getCustomQFilters();
            List<Object> offered = MemStore.records("bdm_org").stream().filter(o -> filters.stream().allMatch(f -> f.test(o)))
                    .map(DynamicObject::getPkValue).collect(Collectors.toList());
            // Only the direct org passes; the denied org and the "other" channel org are both left
            // out.
            assertEquals(List.of(direct.getPkValue()), offered);
            Driver.setValue(form, "org", direct.getPkValue());
            // Setting org copies its epinfo and the enterprise's role "2" onto the form.
            assertEquals(direct.getDynamicObject("epinfo").getPkValue(), form.getModel().getDataEntity().getDynamicObject("epinfo").getPkValue());
            assertEquals("2", form.getModel().getValue("enterpriserole"));
        } finally {
            PermissionServiceHelper.clearDenied();
        }
    }
}
