package kd.bos.entity.validate;

import kd.bos.entity.ExtendedDataEntity;

/**
 * Stand-in of the host platform (kd.bos): a validator of an operation. The host gives it the data
 * entities and the operation key, calls {@link #validate()}, and leaves out of the rest of the
 * operation every data entity that got an error.
 */
public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private String operateKey;
    private final ValidateResult validateResult = new ValidateResult();

    public abstract void validate();

    /** Called by the host before {@link #validate()}. */
    public void prepare(String operateKey, ExtendedDataEntity[] dataEntities) {
        this.operateKey = operateKey;
        if (dataEntities != null) {
            this.dataEntities = dataEntities;
        }
    }

    public String getOperateKey() {
        return operateKey;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }

    protected void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        validateResult.addErrorInfo(new ValidationErrorInfo("", dataEntity.getBillPkId(), dataEntity.getDataEntityIndex(),
                0, null, null, message, ErrorLevel.Error));
    }
}
