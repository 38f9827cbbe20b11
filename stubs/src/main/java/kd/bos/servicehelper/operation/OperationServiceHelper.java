/*
 * Stand-in for the platform's OperationServiceHelper: runs the "save" operation (records, or ids of
 * stored records) or the "delete" operation (ids or records) on the stand-in's store in one
 * transaction. The result tells the saved or deleted ids; an unknown operation or a failure makes it
 * unsuccessful with a message, and a failure undoes the whole operation.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Meta;
import standin.Store;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        if (!"save".equals(operationKey) && !"delete".equals(operationKey)) {
            result.setSuccess(false);
            result.setMessage("operation " + operationKey + " of " + entityNumber + " does not exist");
            result.getInteractionContext().setSimpleMessage(result.getMessage());
            return result;
        }
        List<Object> done = new ArrayList<>();
        try (TXHandle h = TX.requiresNew()) {
            try {
                for (Object o : dataEntities) {
                    if ("save".equals(operationKey)) {
                        DynamicObject obj = o instanceof DynamicObject ? (DynamicObject) o : BusinessDataServiceHelper.loadSingle(o, entityNumber);
                        if (obj == null) {
                            throw new IllegalArgumentException(entityNumber + " " + o + " does not exist");
                        }
                        Store.save(obj);
                        done.add(obj.getPkValue());
                    } else {
                        Object pk = o instanceof DynamicObject ? ((DynamicObject) o).getPkValue() : o;
                        List<Object> ids = new ArrayList<>();
                        ids.add(pk);
                        Store.delete(Meta.entity(entityNumber), ids);
                        done.add(pk);
                    }
                }
            } catch (RuntimeException e) {
                h.markRollback();
                result.setSuccess(false);
                result.setMessage(e.getMessage());
                result.getInteractionContext().setSimpleMessage(e.getMessage());
                return result;
            }
        }
        result.getSuccessPkIds().addAll(done);
        return result;
    }
}
