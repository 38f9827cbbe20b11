/*
 * Stand-in for the platform's ConvertOperationResult: whether a conversion succeeded, its report
 * messages and the target bills it made.
 */
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public class ConvertOperationResult {
    private boolean success = true;
    private final List<String> reportMessages = new ArrayList<>();
    private final List<DynamicObject> targets = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<String> getReportMessages() {
        return reportMessages;
    }

    public List<DynamicObject> getTargets() {
        return targets;
    }

    /** the target bills, after the loader has filled their references */
    public List<DynamicObject> loadTargetDataObjects(ReferenceLoader loader, MainEntityType type) {
        loader.load(targets.toArray(), type);
        return new ArrayList<>(targets);
    }
}
