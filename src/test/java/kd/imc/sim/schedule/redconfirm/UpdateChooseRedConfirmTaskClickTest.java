/*
 * Checks the message posted on the main view when an update of chosen red confirm bills ends. One
 * case uses a bill the tax platform knows and the other a bill it does not. Bills and runs come
 * from UpdateChooseRedConfirmTaskTest's bill and update helpers. lastMessage reads the newest
 * message, which the test takes as the one this run posted.
 */
package kd.imc.sim.schedule.redconfirm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.serviceImpl.JobDispatcherImpl;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class UpdateChooseRedConfirmTaskClickTest {

    private static String lastMessage() {
        List<String> messages = JobDispatcherImpl.MAIN_VIEW.getMessages();
        // On an empty message list, get(size - 1) throws IndexOutOfBoundsException, so a run that
        // posts nothing fails the test.
        return messages.get(messages.size() - 1);
    }

    @Test
    void endedUpdateTellsHowManyBillsWereUpdated() {
        MemStore.clear();
        DynamicObject org = AutoDownRedConfirmTaskTest.org("91330000UK0000001A");
        DynamicObject bill = UpdateChooseRedConfirmTaskTest.bill(org,
                AutoDownRedConfirmTaskTest.enter("91330000UK0000001A", "91330000UK0000002B"));
        UpdateChooseRedConfirmTaskTest.update(org, bill);
        assertEquals("success: 更新成功：1条。", lastMessage());
    }

    @Test
    void billUnknownToTheTaxBureauIsToldAsFailed() {
        MemStore.clear();
        DynamicObject org = AutoDownRedConfirmTaskTest.org("91330000UK0000003C");
        // No bill was entered at the platform in this test, so this number is unknown there and
        // the run reports one failure.
        UpdateChooseRedConfirmTaskTest.update(org, UpdateChooseRedConfirmTaskTest.bill(org, "00000000000000000000"));
        assertEquals("tip: 更新失败：失败1条。", lastMessage());
    }
}
