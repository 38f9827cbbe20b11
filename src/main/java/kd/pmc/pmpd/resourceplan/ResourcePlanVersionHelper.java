/*
 * Drives the version buttons of the resource-plan list view. A toolbar click is first checked
 * against the user's permission on the gantt version entity. It then opens a modal form to create
 * or select a version, or a version list filtered to the current bill form. When a modal closes,
 * verionClosedCallBack reads its return map and either builds a new version through the service
 * registered for the resource-plan type or opens the chosen version's list page, and it writes an
 * operation log in both cases. Both entry points cast the view's show parameter to
 * ListShowParameter, so they work only from a list view.
 */
package kd.pmc.pmpd.resourceplan;

import java.util.Map;
import java.util.Objects;

import kd.bd.mpdm.common.gantt.enums.GanttVersionServiceEnum;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttLogModel;
import kd.bd.mpdm.common.gantt.service.GanttVersionCreateService;
import kd.bd.mpdm.common.gantt.util.GanttCacheUtils;
import kd.bd.mpdm.common.gantt.util.GanttDataUtils;
import kd.bd.mpdm.common.gantt.util.GanttLogUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class ResourcePlanVersionHelper {

    /**
     * Action ids that verionClosedCallBack matches against getActionId to choose its branch;
     * renaming one here changes which branch runs.
     */
    public static String CLOSE_SAVEVERSION = "saveVersionColse";
    public static String CLOSE_SELECTVERSION = "selectVersionColse";
    public static String MPDM_VERSIONCREATE = "mpdm_versioncreate";
    public static String MPDM_VERSIONSELECT = "mpdm_versionselect";
    public static final String MPDM_GANTT_VERSION = "mpdm_gantt_version";

    /**
     * Compared with the toolbar item key, and also written as the log number of each logged
     * operation.
     */
    public static String SAVEVERSION = "saveversion";
    public static String VIEWVERSION = "viewversion";
    public static String DELETEVERSION = "deleteversion";

    public static void versionItemClick(IFormView formView, IFormPlugin plugin, String itemKey) {
        // validationPermission returns true when access is denied and has already shown the tip,
        // so true means stop here.
        if (validationPermission(formView, itemKey))
            return;
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        ListShowParameter formShowParameter = (ListShowParameter)formView.getFormShowParameter();
        String billFormId = formShowParameter.getBillFormId();
        // Every form opened below receives the source bill form id under "entity".
        showParameter.setCustomParam("entity", billFormId);

        if (SAVEVERSION.equals(itemKey)) {
            // This log is written only if saveVersionValidation fails; a successful save is logged
            // later in the callback, keyed by the new version's number.
            GanttLogModel ganttLogModel = new GanttLogModel("pmpd_resourceplan",null,null,null);
            ganttLogModel.setBillFormId(billFormId);
            ganttLogModel.setNumber(SAVEVERSION);
            ganttLogModel.setName(ResManager.loadKDString("保存版本", "ResourcePlanVersionHelper_0", "mmc-pmpd-business"));
            // True means a check failed; the tip and a failure log with result "0" have already
            // been produced.
            if(saveVersionValidation(formView,ganttLogModel))
                return;
            showParameter.setCustomParam("type", GanttVersionServiceEnum.RESOURCEPLAN.getType());
            // For the "pmpd_resourceplan_pre" bill form, both the create and the select forms get
            // the onlyonetype flag.
            if (StringUtils.equals(billFormId, "pmpd_resourceplan_pre")) {
                showParameter.setCustomParam("onlyonetype", Boolean.TRUE);
            }
            showParameter.setFormId(MPDM_VERSIONCREATE);
            // The callback names the plugin, so the plugin's closed-callback handler has to
            // forward to verionClosedCallBack for the save to happen.
            showParameter.setCloseCallBack(new CloseCallBack(plugin, CLOSE_SAVEVERSION));
            formView.showForm(showParameter);
        } else if (VIEWVERSION.equals(itemKey)) {
            if (StringUtils.equals(billFormId, "pmpd_resourceplan_pre")) {
                showParameter.setCustomParam("onlyonetype", Boolean.TRUE);
            }
            showParameter.setFormId(MPDM_VERSIONSELECT);
            showParameter.setCloseCallBack(new CloseCallBack(plugin, CLOSE_SELECTVERSION));
            formView.showForm(showParameter);
        } else if (DELETEVERSION.equals(itemKey)) {
            // Delete opens a plain list with no close callback, so nothing is logged here for
            // deletes; the filter keeps versions whose type's org page number equals this bill
            // form id.
            ListShowParameter versionShow = ShowFormHelper.createShowListForm(MPDM_GANTT_VERSION, false, 0, false);
            versionShow.getListFilterParameter().setFilter(new QFilter("versiontype.orgpage.number", "=", billFormId));
            versionShow.setCustomParam("deleteVesion", "true");
            versionShow.setCustomParam("billFormTag", billFormId);
            formView.showForm(versionShow);
        }
    }

    public static void verionClosedCallBack(IFormView formView, ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        // Null return data means the modal closed without returning data, so nothing is saved or
        // logged.
        if (returnData != null) {
            ListShowParameter formShowParameter = (ListShowParameter)formView.getFormShowParameter();
            String billFormId = formShowParameter.getBillFormId();
            if (StringUtils.equals(closedCallBackEvent.getActionId(), CLOSE_SAVEVERSION)) {

                // The map is passed on unchanged; GanttVersionCreateService.setVersion reads its
                // keys.
                DynamicObject version = saveVersionData(formView, (Map)returnData, GanttVersionServiceEnum.RESOURCEPLAN.getType());
                formView.showSuccessNotification(ResManager.loadKDString("保存成功。", "ResourcePlanVersionHelper_1", "mmc-pmpd-business"));
                // saveVersionData always returns the object it created, so reading its number here
                // has a non-null target.
                GanttLogModel ganttLogModel = new GanttLogModel(MPDM_GANTT_VERSION,version.getString("number"),null,null);
                ganttLogModel.setBillFormId(billFormId);
                ganttLogModel.setNumber(SAVEVERSION);
                ganttLogModel.setName(ResManager.loadKDString("保存版本", "ResourcePlanVersionHelper_0", "mmc-pmpd-business"));
                GanttLogUtils.saveLog(ganttLogModel);

            } else if (StringUtils.equals(closedCallBackEvent.getActionId(), CLOSE_SELECTVERSION)) {
                // The select form's map must carry "versionTypePage", "version" and
                // "versionNumber".
                String versionNumber = openVersionPage(formView, (Map)returnData);
                GanttLogModel ganttLogModel = new GanttLogModel(MPDM_GANTT_VERSION, versionNumber, null, null);
                ganttLogModel.setBillFormId(billFormId);
                ganttLogModel.setNumber(VIEWVERSION);
                ganttLogModel.setName(ResManager.loadKDString("查看版本", "ResourcePlanVersionHelper_2", "mmc-pmpd-business"));
                GanttLogUtils.saveLog(ganttLogModel);
            }
        }
    }


    /**
     * Returns true only when the current user lacks the permission item for the clicked key in app
     * "pmpd" on the gantt version entity; unknown item keys fall through and return false.
     */
    public static boolean validationPermission(IFormView formView, String itemKey) {
        if (SAVEVERSION.equals(itemKey)) {
            boolean hasPermission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "pmpd", MPDM_GANTT_VERSION, "2EQZJ9O3M=KC");
            if (!hasPermission) {
                formView.showTipNotification(ResManager.loadKDString("无“保存版本”权限。", "ResourcePlanVersionHelper_3", "mmc-pmpd-business"));
                return true;
            }
        } else if (VIEWVERSION.equals(itemKey)) {
            boolean hasPermission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "pmpd", MPDM_GANTT_VERSION, "2EQZQNOXI6M0");
            if (!hasPermission) {
                formView.showTipNotification(ResManager.loadKDString("无“查看版本”权限。", "ResourcePlanVersionHelper_4", "mmc-pmpd-business"));
                return true;
            }
        } else if (DELETEVERSION.equals(itemKey)) {
            boolean hasPermission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "pmpd", MPDM_GANTT_VERSION, "2EQZXJXZNXTX");
            if (!hasPermission) {
                formView.showTipNotification(ResManager.loadKDString("无“删除版本”权限。", "ResourcePlanVersionHelper_5", "mmc-pmpd-business"));
                return true;
            }
        }
        return false;
    }

    public static String openVersionPage(IFormView formView, Map<String, Object> returnData) {
        String versionTypePage = (String)returnData.get("versionTypePage");
        ListShowParameter showParameter = ShowFormHelper.createShowListForm(versionTypePage, false, 0, false);
        // A missing "version" or "versionNumber" key makes toString throw a NullPointerException
        // before any form opens.
        String version = returnData.get("version").toString();
        String versionNumber = returnData.get("versionNumber").toString();
        // The version id reaches the opened list as a string custom parameter.
        showParameter.setCustomParam("versionId", version);
        formView.showForm(showParameter);
        return versionNumber;
    }

    public static DynamicObject saveVersionData(IFormView formView, Map<String, Object> returnData, String type) {
        // The new version object is filled from the map, handed to createVersion together with the
        // view, and then returned so the caller can read fields such as its number.
        DynamicObject version = BusinessDataServiceHelper.newDynamicObject(MPDM_GANTT_VERSION);
        GanttVersionCreateService.setVersion(returnData, version);
        // The service class comes from GanttVersionServiceEnum by type, and TypesContainer
        // supplies one shared instance of it.
        GanttVersionCreateService createService = (GanttVersionCreateService)TypesContainer.getOrRegisterSingletonInstance(GanttVersionServiceEnum.getService(type));
        createService.createVersion(version, formView);
        return version;
    }

    /**
     * Returns true on the first failed check, after showing the tip and logging result "0" with
     * the message as the fail cause. Both values are read from the page cache under the main data
     * model type.
     */
    public static boolean saveVersionValidation(IFormView formView, GanttLogModel ganttLogModel) {
        String mainDataModelType = GanttDataUtils.getMainDataModelType(formView.getPageCache());
        String taskEntityVersionField = (String)GanttCacheUtils.getCacheBigObjectWithDataModel(formView.getPageCache(), mainDataModelType, "taskEntityVersionField");
        // An empty field name counts as unset, the same as null.
        if (StringUtils.isEmpty(taskEntityVersionField)) {
            String msg = ResManager.loadKDString("该数据源中未设置版本存储字段。", "ResourcePlanVersionHelper_6", "mmc-pmpd-business");
            formView.showTipNotification(msg);
            ganttLogModel.setResult("0");
            ganttLogModel.setFailCause(msg);
            GanttLogUtils.saveLog(ganttLogModel);
            return true;
        }

        // Any non-null cached value passes; its content is not inspected.
        Object haveTaskEntity = GanttCacheUtils.getCacheBigObjectWithDataModel(formView.getPageCache(), mainDataModelType, "haveTaskEntity");
        if (Objects.isNull(haveTaskEntity)) {
            String msg = ResManager.loadKDString("当前查询无数据。", "ResourcePlanVersionHelper_7", "mmc-pmpd-business");
            formView.showTipNotification(msg);
            ganttLogModel.setResult("0");
            ganttLogModel.setFailCause(msg);
            GanttLogUtils.saveLog(ganttLogModel);
            return true;
        }
        return false;
    }

}
