/*
 * Tests the edit logic BusinessProjectEditCommualLogicHelper adds to a pmps_clue form.
 * registerListener hooks F7 selection on the WBS and project fields. beforeF7Select limits the WBS
 * choice to audited, enabled business WBS, and to the chosen project's WBS when a project is set.
 * propertyChanged keeps project and WBS consistent. The nested plug-in forwards F7 events, and
 * change() forwards property changes, each to the helper the way the platform would.
 */
package kd.pmc.pmps.business.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmc.SampleData;

class BusinessProjectEditCommualLogicHelperTest {

    /** the edit form's plug-in, forwarding its F7 event to the helper as the platform's plug-ins do */
    static class Plugin extends AbstractFormPlugin implements BeforeF7SelectListener {
        @Override
        public void beforeF7Select(BeforeF7SelectEvent e) {
            BusinessProjectEditCommualLogicHelper.beforeF7Select(this, e);
        }
    }

    private final Plugin plugin = new Plugin();
    private DataModel model;
    private FormView view;

    @BeforeEach
    void load() throws Exception {
        SampleData.load();
        // A new pmps_clue model. The plug-in is bound to the view before the listeners are
        // registered.
        model = new DataModel("pmps_clue");
        view = new FormView(model, new FormShowParameter());
        plugin.setView(view);
        BusinessProjectEditCommualLogicHelper.registerListener(plugin, new EventObject(plugin));
    }

    /**
     * Opens the WBS F7, runs its custom filters against bd_wbs and checks that the serialized
     * display_filter picks the same ids.
     */
    private List<Long> wbsOffered() {
        BeforeF7SelectEvent e = ((BasedataEdit) view.getControl("busiwbs")).openF7();
        assertEquals(true, e.getFormShowParameter().getCustomParam("formTask"));
        List<Long> ids = wbs(e.getCustomQFilters().toArray(new QFilter[0]));
        QFilter passedOn = QFilter.fromSerializedString((String) e.getFormShowParameter().getCustomParam("display_filter"));
        assertEquals(ids, wbs(passedOn.toArray()));
        return ids;
    }

    private static List<Long> wbs(QFilter[] filters) {
        List<Long> ids = new ArrayList<>();
        QueryServiceHelper.query("bd_wbs", "id", filters).forEach(r -> ids.add(r.getLong("id")));
        return ids;
    }

    /**
     * Sets the value first and then calls propertyChanged, as the platform does after a field
     * edit.
     */
    private void change(String field, long id) {
        model.setValue(field, id);
        BusinessProjectEditCommualLogicHelper.propertyChanged(plugin,
                new PropertyChangedArgs(model.getDataEntityType().getProperty(field)));
    }

    @Test
    void wbsChoiceIsAuditedEnabledBusinessWbsOfTheChosenProject() {
        // With no project, 901 and 902 are offered. With project 1004, only 901 is. The project F7
        // gets no custom filters.
        assertEquals(List.of(901L, 902L), wbsOffered());
        model.setValue("busiproj", 1004L);
        assertEquals(List.of(901L), wbsOffered());
        assertTrue(((BasedataEdit) view.getControl("busiproj")).openF7().getCustomQFilters().isEmpty());
    }

    @Test
    void aChosenWbsFillsItsBusinessProjectAndAProjectChangeClearsTheWbs() {
        change("busiwbs", 901L);
        assertEquals(1004L, ((DynamicObject) model.getValue("busiproj")).getLong("id"));
        change("busiproj", 1001L);
        assertNull(model.getValue("busiwbs"));
        // The project field is updated before the WBS.
        assertEquals(List.of("busiproj", "busiwbs"), view.updatedKeys);
    }

    @Test
    void aWbsOfANonBusinessProjectLeavesTheProjectEmpty() {
        model.setValue("busiproj", 1004L);
        // WBS 902 belongs to a project that is not a business project, so the project is cleared
        // and the WBS is kept.
        change("busiwbs", 902L);
        assertNull(model.getValue("busiproj"));
        assertEquals(902L, ((DynamicObject) model.getValue("busiwbs")).getLong("id"));
    }
}
