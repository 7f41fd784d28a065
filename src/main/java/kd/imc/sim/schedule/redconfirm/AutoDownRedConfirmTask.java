/*
 * Runs the shared auto task flow for enabled tasks of type "5" only.
 */
package kd.imc.sim.schedule.redconfirm;

import java.util.List;

public class AutoDownRedConfirmTask extends AbstractAutoHandleBusinessTask {
    @Override
    void setExecuteTaskType(List<String> excuteSeq) {
        excuteSeq.add("5");
    }
}
