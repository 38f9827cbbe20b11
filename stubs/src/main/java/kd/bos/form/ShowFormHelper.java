/*
 * Stand-in for the platform's ShowFormHelper: the show parameter of a bill form's list.
 */
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

    public static ListShowParameter createShowListForm(String billFormId, boolean isLookUp, int f7Style, boolean multiSelect) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(billFormId);
        return parameter;
    }
}
