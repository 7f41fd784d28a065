/*
 * Carries the outcome of a batch check: error messages for bills that failed, and the bills whose
 * fields the check filled in and that must be saved.
 */
package kd.imc.sim.formplugin.bill.originalbill.util.Dto;

import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 单据校验结果：错误信息与校验中被补全、需要保存的单据
 */
public class CheckResult {

    private final ArrayList<String> errMsgList = new ArrayList<>(4);

    private final ArrayList<DynamicObject> updateList = new ArrayList<>(4);

    /**
     * Returns the list itself, so checks add messages straight into it; getUpdateList works the
     * same way.
     */
    public ArrayList<String> getErrMsgList() {
        return errMsgList;
    }

    public ArrayList<DynamicObject> getUpdateList() {
        return updateList;
    }
}
