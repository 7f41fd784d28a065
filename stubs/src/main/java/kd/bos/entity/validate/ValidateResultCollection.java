package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

/** Stand-in of the host platform (kd.bos): the results of the validators that found errors. */
public class ValidateResultCollection {
    private final List<ValidateResult> errors = new ArrayList<>();

    public void addValidateError(ValidateResult result) {
        if (!result.getAllErrorInfo().isEmpty() && !errors.contains(result)) {
            errors.add(result);
        }
    }

    public List<ValidateResult> getValidateErrors() {
        return errors;
    }
}
