/*
 * Tests the download dialog of the red confirm bill list. dialog clears MemStore, makes the seller
 * org current, registers acc9 with isdefault "1" and logs it in, then opens the list, clicks
 * btn_download and returns the child dialog. The first test enters a bill at the outer stub
 * between seller and buyer and expects ok to store it locally under the returned number. The
 * second test clears the dialog's org and expects a refusal. Because dialog switches the request
 * org, each test keeps the old org and restores it in finally.
 */
package kd.imc.sim.formplugin.redconfirm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import kd.imc.bdm.stub.OuterServers;
import kd.imc.sim.formplugin.redconfirm.op.RedConfirmBillBeforeConfirmOrRefuseOpTest;
import kd.imc.sim.schedule.redconfirm.AutoDownRedConfirmTaskTest;
import org.junit.jupiter.api.Test;

class RedConfirmBillDownloadPluginTest {

    /**
     * This is the tax number that RedConfirmBillBeforeConfirmOrRefuseOpTest.org() binds to the
     * org.
     */
    private static final String SELLER = "91310000MA1K000001";

    /** The download dialog opened from the list of the seller's org (logged in with account acc9). */
    private static FormView dialog() {
        // Clearing here gives every caller an empty store before the org and account are created.
        MemStore.clear();
        DynamicObject org = BusinessDataServiceHelper.loadSingle(RedConfirmBillBeforeConfirmOrRefuseOpTest.org(), "bdm_org");
        RequestContext.get().setOrgId(org.getLong("id"));
        AutoDownRedConfirmTaskTest.account(SELLER, "acc9", "isdefault", "1");
        OuterServers.login(SELLER, "acc9");
        FormView list = Driver.openList("sim_red_confirm_bill");
        Driver.click(list, "btn_download");
        return list.getChildren().values().iterator().next();
    }

    @Test
    void downloadStoresTheBillsTheTaxBureauHolds() {
        long org = RequestContext.get().getOrgId();
        try {
            FormView dialog = dialog();
            assertEquals("sim_red_confirm_bill_down", dialog.getFormShowParameter().getFormId());
            // acc9 is the only account registered, and the dialog must preselect it.
            assertEquals("acc9", dialog.getModel().getValue("account"));
            // The bill is entered at the outer stub after the dialog opens but before ok, so only
            // the download can bring it into the local store.
            String number = AutoDownRedConfirmTaskTest.enter(SELLER, "91440300MA5G000002");
            Driver.click(dialog, "btnok");
            assertTrue(dialog.isClosed());
            DynamicObject bill = BusinessDataServiceHelper.loadSingle("sim_red_confirm_bill", "id,salertaxno",
                    new QFilter("number", "=", number).toArray());
            // If the bill is missing, all stored red confirm bills are printed to help diagnose
            // the failure.
            assertNotNull(bill, MemStore.records("sim_red_confirm_bill").toString());
            assertEquals(SELLER, bill.getString("salertaxno"));
        } finally {
            RequestContext.get().setOrgId(org);
        }
    }

    @Test
    void orgWithoutSellerIsRefused() {
        long org = RequestContext.get().getOrgId();
        try {
            FormView dialog = dialog();
            // With the org cleared there is no seller to download for, so ok must keep the dialog
            // open and report the error.
            Driver.setValue(dialog, "org", null);
            Driver.click(dialog, "btnok");
            assertFalse(dialog.isClosed());
            assertTrue(dialog.getMessages().contains("error: 当前组织未关联开票企业信息。"), dialog.getMessages().toString());
        } finally {
            RequestContext.get().setOrgId(org);
        }
    }
}
