/*
 * Helpers for running and reporting form operations. They run an action while a loading tip is
 * shown, then show either a short success notification or the full operation result. Operation
 * names and success messages are read from entity operation metadata in the current language. They
 * also merge one result's errors into another and build validation error entries tied to a bill
 * and row.
 */
package kd.pmc.pmpd.business.helper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.form.IFormView;
import kd.bos.lang.Lang;

import org.apache.commons.collections4.MapUtils;

public final class OperationHelper {

    public static void executeOperateWithBusyTip(IFormView formView, Runnable runnable) {
        // 执行期间显示加载提示，结束后关闭
        try {
            formView.showLoading(new LocaleString(ResManager.loadKDString("正在执行...",
                    "OperationHelper_0", "mmc-pmpd-business")));
            // The finally block hides the loading tip even when the action throws. The exception
            // itself still propagates to the caller.
            runnable.run();

        } finally {
            formView.hideLoading();
        }
    }

    /**
     * 消息提示
     */
    public static void showOperationResult(IFormView formView, OperationResult operationResult, String entityNumber, String operationKey) {
        Map<String, Object> operationMap = getOperationMap(entityNumber, operationKey);
        // The short notification is used only for a clean success with no error or validation info
        // and no message. Anything else shows the full result.
        if (operationResult.isSuccess() && operationResult.getAllErrorOrValidateInfo().isEmpty()
                && StringUtils.isBlank(operationResult.getMessage())) {
            String operationSuccessMsg = getOperationSuccessMsg(operationMap);
            // With no configured success message, a generic template is filled with the operation
            // name.
            if (StringUtils.isBlank(operationSuccessMsg)) {
                formView.showSuccessNotification(String.format(ResManager.loadKDString("“%s”成功。",
                        "OperationHelper_1", "mmc-pmpd-business"), getOperationName(operationMap)));
            } else {
                formView.showSuccessNotification(operationSuccessMsg);
            }
        } else {
            formView.showOperationResult(operationResult, getOperationName(operationMap));
        }
    }

    private static Map<String, Object> getOperationMap(String entityNumber, String operationKey) {
        // The map may be empty for an unknown entity or key, which the lookup below turns into an
        // empty string.
        return EntityMetadataCache.getDataEntityOperate(entityNumber, operationKey);
    }

    /**
     * 获取操作默认成功提示
     */
    private static String getOperationSuccessMsg(Map<String, Object> operationMap) {
        return getOperationLocaleValue("successMsg", operationMap);
    }

    public static String getOperationName(Map<String, Object> operationMap) {
        return getOperationLocaleValue("name", operationMap);
    }

    private static String getOperationLocaleValue(String key, Map<String, Object> operationMap) {
        if (MapUtils.isEmpty(operationMap)) {
            return "";
        }
        Object name = operationMap.get(key);
        // Localized values are stored as a map from language code to text. A missing language or a
        // non-map value yields an empty string.
        if (name instanceof Map) {
            Map<String, String> nameMap = (Map<String, String>) name;
            return nameMap.getOrDefault(Lang.get().toString(), "");
        }
        return "";
    }

    public static void mergeOperationResultError(OperationResult targetResult, OperationResult sourceResult) {
        // Clearing the target's success ids makes the merged result report no successes; errors
        // are then appended, not replaced.
        targetResult.getSuccessPkIds().clear();

        List<OperateErrorInfo> allErrorInfo = targetResult.getAllErrorInfo();
        allErrorInfo.addAll(sourceResult.getAllErrorInfo());

        List<ValidateResult> validateErrors = sourceResult.getValidateResult().getValidateErrors();
        for (ValidateResult validateError : validateErrors) {
            // Each validation error is re-added under its original validator key, so it stays
            // grouped with the validator that produced it.
            targetResult.getValidateResult().addValidateError(validateError.getValidatorKey(), validateError);
        }
    }

    public static OperateErrorInfo buildSingleErrorInfo(ExtendedDataEntity extendedDataEntity, String errorMsg) {
        ValidationErrorInfo errorInfo = getValidationErrorInfo(extendedDataEntity, null);
        errorInfo.setMessage(errorMsg);
        return errorInfo;
    }

    public static OperateErrorInfo buildMultiErrorInfo(ExtendedDataEntity extendedDataEntity, String title, String errorMsg) {
        ValidationErrorInfo errorInfo = getValidationErrorInfo(extendedDataEntity, title);
        // The message is prefixed with the bill number, so each line of a multi-bill result names
        // its bill.
        errorInfo.setMessage(String.format("%1$s：  %2$s", extendedDataEntity.getBillNo(), errorMsg));
        return errorInfo;
    }

    private static ValidationErrorInfo getValidationErrorInfo(ExtendedDataEntity extendedDataEntity, String title) {
        ValidationErrorInfo errorInfo = new ValidationErrorInfo();
        // Copying the key, row and entity indices ties the error to the specific bill and row
        // being validated.
        errorInfo.setPkValue(extendedDataEntity.getBillPkId());
        errorInfo.setRowIndex(extendedDataEntity.getRowIndex());
        errorInfo.setDataEntityIndex(extendedDataEntity.getDataEntityIndex());
        // The error code is the entity type name, and the level is always Error.
        errorInfo.setErrorCode(extendedDataEntity.getDataEntity().getDataEntityType().getName());
        errorInfo.setLevel(ErrorLevel.Error);
        errorInfo.setTitle(title);
        return errorInfo;
    }
}
