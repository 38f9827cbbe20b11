/*
 * Shared handlers that keep the project field "busiproj" and the WBS field "busiwbs" consistent on
 * the business-project edit forms. registerListener hooks the plugin's own beforeF7Select onto
 * both fields, so the plugin must implement BeforeF7SelectListener; otherwise the cast throws. The
 * plugin should then delegate to beforeF7Select here, which limits WBS choices to the selected
 * project. propertyChanged clears the WBS when the project changes, and it back-fills the project
 * from a chosen WBS. Each write is wrapped in beginInit/endInit and followed by updateView.
 */
package kd.pmc.pmps.business.common;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 商机立项编辑页面公共事件助手
 */
public class BusinessProjectEditCommualLogicHelper {
    private static final String algokey = BusinessProjectEditCommualLogicHelper.class.getName();
    //线索单据标识
    public static final String ENTITY_PMPS_CLUE = "pmps_clue";
    //商机立项单据标识
    public static final String ENTITY_PMPS_BISMANAGE = "pmps_bismanage";

    /**
     * 监听公共方法
     * */
    public static void registerListener(AbstractFormPlugin plugin, EventObject e){
        BasedataEdit projectEdit=(BasedataEdit) plugin.getView().getControl("busiproj");
        BasedataEdit wbsEdit=(BasedataEdit) plugin.getView().getControl("busiwbs");
        // The null checks let forms that lack either field use the same registration.
        if(projectEdit!=null) {
            projectEdit.addBeforeF7SelectListener(((BeforeF7SelectListener) plugin)::beforeF7Select);
        }
        if(wbsEdit!=null) {
            wbsEdit.addBeforeF7SelectListener(((BeforeF7SelectListener) plugin)::beforeF7Select);
        }
    }

    /**
     * 基础资料过滤公共方法
     * */
    public static void beforeF7Select(AbstractFormPlugin plugin, BeforeF7SelectEvent beforeF7SelectEvent) {
        String propName = beforeF7SelectEvent.getProperty().getName();
        if ("busiwbs".equals(propName)) {
            // WBS rows must always be business WBS, audited ("C") and enabled; a chosen project
            // narrows them further, and with no project the WBS of any project pass.
            DynamicObject busiProject = (DynamicObject) plugin.getView().getModel().getValue("busiproj");
            //wbs选择限制条件：已审核且可用的商机wbs
            QFilter isBusiFilter = new QFilter("isbusiwbs", "=", true)
                    .and("status", "=", "C").and("enable", "=", true);
            if(busiProject != null){
                Long projectId = busiProject.getLong("id");
                //限定为所选商机项目下的wbs
                isBusiFilter.and(new QFilter("projectnum.id", "=", projectId));
            }
            beforeF7SelectEvent.getFormShowParameter().setCustomParam("formTask", true);
            beforeF7SelectEvent.addCustomQFilter(isBusiFilter);
            // The same filter is also sent in serialized form as "display_filter", along with the
            // "formTask" flag, to the selection form.
            beforeF7SelectEvent.getFormShowParameter().setCustomParam("display_filter",isBusiFilter.toSerializedString());
        }
    }

    /**
     * 属性更改监听公共方法
     * */
    public static void propertyChanged(AbstractFormPlugin plugin, PropertyChangedArgs e) {
        IDataModel model = plugin.getView().getModel();
        String propName =e.getProperty().getName();
        if("busiproj".equals(propName)){
            // The model write is done in init mode, so the control is refreshed explicitly
            // afterwards with updateView.
            model.beginInit();
            model.setValue("busiwbs", null);
            model.endInit();

            plugin.getView().updateView("busiwbs");
        }else if ("busiwbs".equals(propName)) {
            DynamicObject wbsObj = (DynamicObject) model.getValue("busiwbs");
            if(wbsObj!=null) {
                model.beginInit();
                Long projectId = wbsObj.getLong("projectnum.id");
                //先清空商机项目，仅当wbs所属项目为商机项目时再回填
                model.setValue("busiproj", 0L);
                // A projectnum id of 0 means the WBS has no project, so no load is done.
                if (projectId != 0L) {
                    DynamicObject projectObj = BusinessDataServiceHelper.loadSingle(projectId, "pmpd_project");
                    boolean fromBusiProj = projectObj.getBoolean("frombusiproj");
                    boolean isBusiProj = projectObj.getBoolean("isbusiproj");
                    if (fromBusiProj || isBusiProj) {
                        model.setValue("busiproj", projectId);
                    }
                }
                model.endInit();
                plugin.getView().updateView("busiproj");
            }
        }
    }
}
