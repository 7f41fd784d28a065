/*
 * Runs the shared BillRedSelectValidator.checkBill checks in void mode (second argument true) on
 * every bill of the operation and records each refusal against its own bill.
 */
package kd.imc.sim.formplugin.bill.originalbill.op.validator;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;

/**
 * Validator for voiding (作废 / 作废重开). It applies the shared checks with the void wording, which
 * also refuses electronic invoices.
 */
public class BillInvalidSelectValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            try {
                // Only KDBizException is turned into an error message, so one refused bill does
                // not stop the remaining bills from being checked; other exceptions propagate.
                BillRedSelectValidator.checkBill(dataEntity.getDataEntity(), true);
            } catch (KDBizException e) {
                addErrorMessage(dataEntity, e.getMessage());
            }
        }
    }
}
