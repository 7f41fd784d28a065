package kd.bos.entity.plugin.args;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

/**
 * Stand-in of the host platform (kd.bos): before the operation's transaction. The list of valid data
 * entities may be changed (only those left go on); setting {@link #cancel} stops the operation.
 */
public class BeforeOperationArgs {
    public boolean cancel;
    private String cancelMessage;
    private final List<ExtendedDataEntity> validExtDataEntities;

    public BeforeOperationArgs(List<ExtendedDataEntity> validExtDataEntities) {
        this.validExtDataEntities = validExtDataEntities;
    }

    public List<ExtendedDataEntity> getValidExtDataEntities() {
        return validExtDataEntities;
    }

    public DynamicObject[] getDataEntities() {
        return validExtDataEntities.stream().map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    /** Cancels the operation with this message. */
    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
        this.cancel = true;
    }
}
