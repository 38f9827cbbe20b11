/*
 * Drives ResourcePlanVersionHelper.versionItemClick and its close callback from a resource plan
 * list view. Saving opens the version-create form, and closing it stores the version and logs the
 * operation. Viewing opens the version-select form, and closing it opens the chosen version's
 * page. Deleting opens the version list filtered to this bill form. A missing permission or a
 * failed save check only tips. Each outcome is read from the view's shown forms and notifications
 * and from the version and log tables.
 */
package kd.pmc.pmpd.resourceplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmc.SampleData;
import standin.DataFile;
import standin.Json;

class ResourcePlanVersionHelperTest {
    /**
     * The log fields rows() reads, in this order.
     */
    private static final String LOG = "entitynumber,billno,billformid,opnumber,result,failcause";
    private final AbstractFormPlugin plugin = new AbstractFormPlugin();
    private FormView view;

    @BeforeEach
    void load() throws Exception {
        SampleData.load();
        // Adds version type 1202, whose page is the pre form, and versions V1 of type 1201 and V2
        // of type 1202.
        DataFile.load(Json.MAPPER.readTree("""
                {"mpdm_gantt_versiontype": [{"id": 1202, "number": "RPP", "orgpage": "pmpd_resourceplan_pre"}],
                 "mpdm_gantt_version": [{"id": 1301, "number": "V1", "versiontype": 1201},
                  {"id": 1302, "number": "V2", "versiontype": 1202}]}"""));
        // User 10 is the current user: the creator of saved versions and the one whose permissions
        // are checked.
        RequestContext.create(10L);
        view = listOf("pmpd_resourceplan");
    }

    /**
     * A list view for the given bill form, with no data model, bound to the plug-in.
     */
    private FormView listOf(String billFormId) {
        ListShowParameter list = new ListShowParameter();
        list.setBillFormId(billFormId);
        FormView v = new FormView(null, list);
        plugin.setView(v);
        return v;
    }

    /**
     * Checks that the shown form's callback belongs to the plug-in, then sends a close event with
     * its action id and the given return data.
     */
    private void close(FormShowParameter shown, Object returnData) {
        assertSame(plugin, shown.getCloseCallBack().getPlugin());
        ResourcePlanVersionHelper.verionClosedCallBack(view,
                new ClosedCallBackEvent(plugin, shown.getCloseCallBack().getActionId(), returnData));
    }

    /**
     * Joins the listed fields of each row with "|", so a null field prints as "null".
     */
    private static List<String> rows(String entity, String fields, QFilter filter) {
        List<String> out = new ArrayList<>();
        for (DynamicObject r : QueryServiceHelper.query(entity, fields, filter == null ? null : filter.toArray())) {
            List<String> values = new ArrayList<>();
            for (String f : fields.split(",")) {
                values.add(String.valueOf(r.get(f)));
            }
            out.add(String.join("|", values));
        }
        return out;
    }

    @Test
    void savesTheVersionReturnedByTheCreateForm() {
        // Tells the helper which field holds the task version and that a task entity exists. Each
        // key missing makes the save fail, as the failed-check test shows.
        view.getPageCache().put("mainDataModelType", "rp");
        view.getPageCache().put("rp.taskEntityVersionField", "version");
        view.getPageCache().put("rp.haveTaskEntity", "true");

        ResourcePlanVersionHelper.versionItemClick(view, plugin, "saveversion");
        FormShowParameter shown = view.shownForms.get(0);
        assertEquals("mpdm_versioncreate", shown.getFormId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        assertEquals(Map.of("entity", "pmpd_resourceplan", "type", "resourceplan"), shown.getCustomParams());
        close(shown, Map.of("number", "V9", "name", "九月", "versiontype", 1201L));

        assertEquals(List.of("保存成功。"), view.successNotifications);
        // The version is stored with the list's bill form id and the current user as creator.
        assertEquals(List.of("1201|pmpd_resourceplan|10"),
                rows("mpdm_gantt_version", "versiontype,billformid,creator", new QFilter("number", "=", "V9")));
        // The log row holds the entity, the version number as bill number, the form, the
        // operation, result 1 and no fail cause.
        assertEquals(List.of("mpdm_gantt_version|V9|pmpd_resourceplan|saveversion|1|null"), rows("mpdm_gantt_log", LOG, null));
    }

    @Test
    void opensTheVersionChosenInTheSelectForm() {
        view = listOf("pmpd_resourceplan_pre");
        ResourcePlanVersionHelper.versionItemClick(view, plugin, "viewversion");
        FormShowParameter shown = view.shownForms.get(0);
        assertEquals("mpdm_versionselect", shown.getFormId());
        assertEquals(Map.of("entity", "pmpd_resourceplan_pre", "onlyonetype", true), shown.getCustomParams());
        // Closing without data opens nothing.
        close(shown, null);
        assertEquals(1, view.shownForms.size(), "closed without data: nothing");
        close(shown, Map.of("versionTypePage", "pmpd_resourceplan_pre", "version", 1302L, "versionNumber", "V2"));

        ListShowParameter page = (ListShowParameter) view.shownForms.get(1);
        assertEquals("pmpd_resourceplan_pre", page.getBillFormId());
        // The version id is passed to the page as a string.
        assertEquals("1302", page.getCustomParam("versionId"));
        assertEquals(List.of("mpdm_gantt_version|V2|pmpd_resourceplan_pre|viewversion|1|null"), rows("mpdm_gantt_log", LOG, null));
    }

    @Test
    void deleteListsTheVersionsOfThisBillForm() throws Exception {
        // Gives user 10 the permission that deleting needs.
        DataFile.load(Json.MAPPER.readTree("""
                {"perm_userperm": [{"user": 10, "app": "pmpd", "entity": "mpdm_gantt_version", "permitem": "2EQZXJXZNXTX"}]}"""));
        ResourcePlanVersionHelper.versionItemClick(view, plugin, "deleteversion");

        ListShowParameter list = (ListShowParameter) view.shownForms.get(0);
        assertEquals("mpdm_gantt_version", list.getBillFormId());
        assertEquals("true", list.getCustomParam("deleteVesion"));
        assertEquals("pmpd_resourceplan", list.getCustomParam("billFormTag"));
        // Runs the list's own filter against the version table, and only V1 is kept.
        assertEquals(List.of("V1"), rows("mpdm_gantt_version", "number", list.getListFilterParameter().getFilter()));
    }

    @Test
    void aClickWithoutPermissionOnlyTips() {
        // Before the permission row exists, delete only tips. User 11 then lacks the save and view
        // permissions as well.
        ResourcePlanVersionHelper.versionItemClick(view, plugin, "deleteversion");
        RequestContext.create(11L);
        ResourcePlanVersionHelper.versionItemClick(view, plugin, "saveversion");
        ResourcePlanVersionHelper.versionItemClick(view, plugin, "viewversion");

        assertEquals(List.of("无“删除版本”权限。", "无“保存版本”权限。", "无“查看版本”权限。"), view.tipNotifications);
        assertTrue(view.shownForms.isEmpty());
        // Permission failures write no log, unlike failed save checks.
        assertTrue(rows("mpdm_gantt_log", LOG, null).isEmpty());
    }

    @Test
    void eachFailedSaveCheckTipsAndLogsAFailure() {
        // The first call has no version field set. The second has one but no task entity flag.
        // Each tips and logs result 0 with the tip as the cause.
        ResourcePlanVersionHelper.versionItemClick(view, plugin, "saveversion");
        view.getPageCache().put("mainDataModelType", "rp");
        view.getPageCache().put("rp.taskEntityVersionField", "version");
        ResourcePlanVersionHelper.versionItemClick(view, plugin, "saveversion");

        assertEquals(List.of("该数据源中未设置版本存储字段。", "当前查询无数据。"), view.tipNotifications);
        assertTrue(view.shownForms.isEmpty());
        assertEquals(List.of("pmpd_resourceplan|null|pmpd_resourceplan|saveversion|0|该数据源中未设置版本存储字段。",
                "pmpd_resourceplan|null|pmpd_resourceplan|saveversion|0|当前查询无数据。"), rows("mpdm_gantt_log", LOG, null));
    }
}
