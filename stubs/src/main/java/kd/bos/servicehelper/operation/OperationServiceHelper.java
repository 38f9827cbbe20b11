/*
 * Stand-in for the platform's OperationServiceHelper: runs the "save" operation (records, or ids of
 * stored records) or the "delete" operation (ids or records) on the stand-in's store in one
 * transaction. The result tells the saved or deleted ids. An unknown operation fails with a message;
 * an id that names no stored record fails the operation's validation, reported in the validate
 * results, and nothing is done; a failure while storing undoes the whole operation. A failure's
 * message is also the interaction context's message.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Meta;
import standin.Store;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        boolean save = "save".equals(operationKey);
        if (!save && !"delete".equals(operationKey)) {
            return fail(result, "operation " + operationKey + " of " + entityNumber + " does not exist");
        }
        // validation: every record given by id must be stored
        List<DynamicObject> records = new ArrayList<>();
        ValidateResult missing = new ValidateResult();
        for (int i = 0; i < dataEntities.length; i++) {
            Object o = dataEntities[i];
            Object pk = o instanceof DynamicObject ? ((DynamicObject) o).getPkValue() : o;
            DynamicObject obj = save && o instanceof DynamicObject ? (DynamicObject) o : BusinessDataServiceHelper.loadSingle(pk, entityNumber);
            if (obj == null) {
                ValidationErrorInfo error = new ValidationErrorInfo();
                error.setPkValue(pk);
                error.setDataEntityIndex(i);
                error.setLevel(ErrorLevel.Error);
                error.setMessage(entityNumber + " " + error.getPkValue() + " does not exist");
                missing.addErrorInfo(error);
            }
            records.add(obj);
        }
        if (!missing.getAllErrorInfo().isEmpty()) {
            result.getValidateResult().addValidateError("exists", missing);
            return fail(result, operationKey + " of " + entityNumber + " failed: " + missing.getAllErrorInfo().size() + " record(s) not found");
        }
        List<Object> done = new ArrayList<>();
        try (TXHandle h = TX.requiresNew()) {
            try {
                for (DynamicObject obj : records) {
                    if (save) {
                        Store.save(obj);
                    } else {
                        Store.delete(Meta.entity(entityNumber), Collections.singletonList(obj.getPkValue()));
                    }
                    done.add(obj.getPkValue());
                }
            } catch (RuntimeException e) {
                h.markRollback();
                OperateErrorInfo error = new OperateErrorInfo();
                error.setMessage(e.getMessage());
                result.getAllErrorInfo().add(error);
                return fail(result, e.getMessage());
            }
        }
        result.getSuccessPkIds().addAll(done);
        return result;
    }

    private static OperationResult fail(OperationResult result, String message) {
        result.setSuccess(false);
        result.setMessage(message);
        result.getInteractionContext().setSimpleMessage(message);
        return result;
    }
}
