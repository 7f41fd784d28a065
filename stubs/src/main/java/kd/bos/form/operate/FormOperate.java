package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

/** Stand-in of the host platform (kd.bos): an operation a form runs (its key and option); the source of the operation events. */
public class FormOperate {
    private final String operateKey;
    private final OperateOption option;

    public FormOperate(String operateKey, OperateOption option) {
        this.operateKey = operateKey;
        this.option = option == null ? OperateOption.create() : option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }
}
