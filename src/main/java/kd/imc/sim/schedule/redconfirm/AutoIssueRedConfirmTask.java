package kd.imc.sim.schedule.redconfirm;

import java.util.List;

/**
 * Runs only enabled tasks of type "0", under the shared lock.
 */
public class AutoIssueRedConfirmTask extends AbstractAutoHandleBusinessTask {

    @Override
    void setExecuteTaskType(List<String> excuteSeq) {

        excuteSeq.add("0");
    }

}
