/*
 * Stand-in for the platform's OperationResult: whether an operation succeeded, the ids it saved or
 * deleted, its message, errors, validators' results and interaction.
 */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.interaction.InteractionContext;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {
    private boolean success = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();
    private final ValidateResultCollection validateResult = new ValidateResultCollection();
    private final InteractionContext interactionContext = new InteractionContext();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    /** the errors and the validators' errors together */
    public List<OperateErrorInfo> getAllErrorOrValidateInfo() {
        List<OperateErrorInfo> all = new ArrayList<>(allErrorInfo);
        for (ValidateResult r : validateResult.getValidateErrors()) {
            all.addAll(r.getAllErrorInfo());
        }
        return all;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    public InteractionContext getInteractionContext() {
        return interactionContext;
    }
}
