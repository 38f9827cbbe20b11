/*
 * Stand-in for the planning module's version service of resource plans: the version also records
 * the bill form of the list that it was saved from.
 */
package kd.bd.mpdm.common.gantt.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;

public class ResourcePlanGanttVersionCreateService extends GanttVersionCreateService {

    @Override
    public void createVersion(DynamicObject version, IFormView view) {
        version.set("billformid", ((ListShowParameter) view.getFormShowParameter()).getBillFormId());
        super.createVersion(version, view);
    }
}
