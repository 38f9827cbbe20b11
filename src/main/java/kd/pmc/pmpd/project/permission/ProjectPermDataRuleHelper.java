/*
 * Builds and saves perm_datarule records that limit which records of project-related entities
 * users can see. For one project, getAdminDataRule and getDataRuleByUserTeam derive an
 * entity-to-project-field map from a permission config, re-enable that project's existing disabled
 * rules and create a rule for each entity not yet covered. Each of those rules matches the
 * entity's project field against the project number. For one entity, insertExcludeDataRule and
 * insertExcVisibleDataRule build a single rule whose filter JSON comes from the build*FilterStr
 * methods, save it and then assign it to a common role. Existing rules are found only by their
 * number, so the numbers the create methods write must stay the same as the numbers the lookups
 * query.
 */
package kd.pmc.pmpd.project.permission;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.enums.AssignModEnum;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;

public class ProjectPermDataRuleHelper {
    private static final Log logger = LogFactory.getLog(ProjectPermDataRuleHelper.class);

    /**
     * Prefix for the rule number written by insertExcludeDataRule; the entity number is appended
     * and the result is cut to 100 characters.
     */
    private static final String EXCLUDEDATARULE_PRE = "projectdatarule_";
    /** 例外人员可见规则编号前缀 */
    private static final String EXC_DATARULE_PRE = "projectdatarule_exc_";

    /**
     * 创建项目管理员数据规则
     *
     * @param projectDyn 项目权限所属项目
     */
    public static void getAdminDataRule(DynamicObject projectDyn, DynamicObject proPermDyn) {
        // Both arguments are required; if either is null, nothing is queried or created.
        if (projectDyn == null || proPermDyn == null) {
            return;
        }
        //获取权限配置中可用实体的映射关系，可用实体:字段
        Map<String, String> entityToProjectFieldMap = proPermDyn
                .getDynamicObjectCollection("entryentity").stream().collect(Collectors
                        .toMap(x -> x.getString("mainentity.number"), x -> {
                            // A blank projectnum maps the entity to an empty field path; otherwise
                            // ".number" is appended, so projectnum "project" gives
                            // "project.number". Collectors.toMap throws IllegalStateException if
                            // two entries share a mainentity number.
                            return StringUtils.isNotBlank(x.getString("projectnum")) ? x.getString("projectnum")
                                    .concat(".number") : "";
                        }));
        // These four entities are always covered and override any configured field: the two
        // project entities filter on their own number, the two change entities on pnumber.
        entityToProjectFieldMap.put("pmpd_project", "number");
        entityToProjectFieldMap.put("bd_project", "number");
        entityToProjectFieldMap.put("pmpd_changeproject", "pnumber");
        entityToProjectFieldMap.put("pmpd_pchangelog", "pnumber");
        //查询该项目已存在的管理员规则
        QFilter dataFilter = new QFilter("number", "=", projectDyn.getString("number").concat("-admin"));
        DynamicObjectCollection query = QueryServiceHelper.query("perm_datarule", "id, enable, entity.number entitynumber", new QFilter[] {dataFilter});
        if (CollectionUtils.isNotEmpty(query)) {
            // Entities that already have a rule are dropped so no duplicate is created, and
            // disabled rules are re-enabled rather than recreated. Example: rules exist for
            // pmpd_project (enabled) and bd_project (enable "0"); both entities leave the map and
            // only the bd_project rule id is passed to enableRule.
            Set<String> collect = query.stream().map(x -> x.getString("entitynumber")).collect(Collectors.toSet());
            //移除规则已经存在的实体编码，不需要创建权限
            entityToProjectFieldMap.keySet().removeAll(collect);
            //查找存在规则但是被禁用的，直接启用
            List<Object> unenableIdList = query.stream().filter(x -> StringUtils.equals(x.getString("enable"), "0")).map(x -> x.get("id")).collect(Collectors.toList());
            enableRule(unenableIdList);
        }
        // Every entity still in the map gets its own rule, each saved in a separate call.
        for (Map.Entry<String, String> entry : entityToProjectFieldMap.entrySet()) {
            createAdminDataRule(entry.getKey(), projectDyn, entry.getValue());
        }
    }

    /**
     * 禁用规则
     *
     * @param dataRuleNumber
     */
    public static void unEnableRule(String dataRuleNumber) {
        // Every rule with this exact number is disabled, whatever entity it belongs to; when
        // nothing matches, the method returns without saving.
        QFilter dataFilter = new QFilter("number", "=", dataRuleNumber);
        DynamicObject[] load = BusinessDataServiceHelper.load("perm_datarule", "id, enable, entity", new QFilter[] {dataFilter});
        if (load == null || load.length <= 0) {
            return;
        }
        for (DynamicObject dynamicObject : load) {
            dynamicObject.set("enable", "0");
        }
        SaveServiceHelper.save(load);
    }


    /**
     * 启用规则
     *
     * @param unEnableIdList
     */
    private static void enableRule(List<Object> unEnableIdList) {
        // A null or empty id list returns before any load.
        if (CollectionUtils.isEmpty(unEnableIdList)) {
            return;
        }
        // All ids are loaded in one query and saved together in one call.
        QFilter dataFilter = new QFilter("id", "in", unEnableIdList);
        DynamicObject[] load = BusinessDataServiceHelper.load("perm_datarule", "id, enable", new QFilter[] {dataFilter});
        for (DynamicObject dynamicObject : load) {
            dynamicObject.set("enable", "1");
        }
        SaveServiceHelper.save(load);
    }

    /**
     * 构建管理员数据规则
     * @param entityNumber
     * @param projectDyn 项目信息
     * @param projectField 实体-字段配置
     */
    public static void createAdminDataRule(String entityNumber, DynamicObject projectDyn, String projectField) {
        // Each call saves one new enabled rule for one entity; masterid is set to the freshly
        // generated id, so the rule points to itself as master.
        DynamicObject dataRuleDyn = BusinessDataServiceHelper.newDynamicObject("perm_datarule");//构建数据规则dto
        dataRuleDyn.set("id", ID.genLongId());
        dataRuleDyn.set("masterid", dataRuleDyn.get("id"));
        // The entity metadata is stored as the rule's entity and also supplies the first part of
        // the name.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        dataRuleDyn.set("entity", dataEntityType);
        // This number must match the lookup in getAdminDataRule; if the suffix differed, every
        // rerun would create the rules again.
        dataRuleDyn.set("number", projectDyn.getString("number").concat("-admin"));
        // The name is entity name, then project name, then a localized suffix, for example the
        // entity name followed by the project name and "admin可见".
        String name = dataEntityType.getName().concat(projectDyn.getString("name")).concat(ResManager.loadKDString(
                "admin可见", "ProjectPermDataRuleHelper_0", "mmc-pmpd-business"));

        // Longer names are cut to 255 characters; a 300-character concatenation keeps its first
        // 255.
        if (name.length() > 255) {
            name = name.substring(0, 255);
        }
        dataRuleDyn.set("name", name);

        dataRuleDyn.set("status", "C");
        dataRuleDyn.set("enable", "1");
        // The current request's user is recorded as both creator and modifier.
        long currUserId = RequestContext.get().getCurrUserId();
        dataRuleDyn.set("creator", currUserId);
        dataRuleDyn.set("modifier", currUserId);
        dataRuleDyn.set("createtime", new Date());
        dataRuleDyn.set("modifytime", new Date());

        FilterCondition filterCondition = new FilterCondition();
        List<FilterValue> values = new ArrayList<>(10);

        // The filter is one row that compares projectField, under compare type id 67, with the
        // single value of the project number. A blank projectField from the config map gives a row
        // with an empty field name.
        FilterValue filterValue = new FilterValue();
        filterValue.setValue(projectDyn.getString("number"));
        values.add(filterValue);
        SimpleFilterRow simpleFilterRow = new SimpleFilterRow(null, "", "67", projectField, "",
                "0", values);

        filterCondition.addFilterRow(simpleFilterRow);
        // The condition is stored in the rule field as serialized JSON.
        String jsonString = SerializationUtils.toJsonString(filterCondition);
        dataRuleDyn.set("rule", jsonString);
        SaveServiceHelper.save(new DynamicObject[] {dataRuleDyn});
    }

    /**
     * 按项目团队创建数据规则
     *
     * @param projectDyn
     * @param proPermDyn
     */
    public static void getDataRuleByUserTeam(DynamicObject projectDyn, DynamicObject proPermDyn) {
        // Same guard as getAdminDataRule: either argument null means nothing is done.
        if (projectDyn == null || proPermDyn == null) {
            return;
        }
        //获取权限配置中可用实体的映射关系，可用实体:字段
        Map<String, String> entityToProjectFieldMap = proPermDyn
                .getDynamicObjectCollection("entryentity").stream().collect(Collectors
                        .toMap(x -> x.getString("mainentity.number"), x -> {
                            // Same mapping and same toMap duplicate-key behaviour as in
                            // getAdminDataRule.
                            return StringUtils.isNotBlank(x.getString("projectnum")) ? x.getString("projectnum")
                                    .concat(".number") : "";
                        }));
        entityToProjectFieldMap.put("pmpd_project", "number");
        entityToProjectFieldMap.put("bd_project", "number");
        entityToProjectFieldMap.put("pmpd_changeproject", "pnumber");
        entityToProjectFieldMap.put("pmpd_pchangelog", "pnumber");
        // Team rules carry the bare project number, so this equality filter does not match the
        // same project's "-admin" rules.
        QFilter dataFilter = new QFilter("number", "=", projectDyn.getString("number"));
        DynamicObjectCollection query = QueryServiceHelper.query("perm_datarule", "id, enable, entity.number entitynumber", new QFilter[] {dataFilter});
        if (CollectionUtils.isNotEmpty(query)) {
            // Same pruning as for admin rules: covered entities are skipped, and disabled rules
            // are re-enabled.
            Set<String> collect = query.stream().map(x -> x.getString("entitynumber")).collect(Collectors.toSet());
            entityToProjectFieldMap.keySet().removeAll(collect);
            List<Object> unenableIdList = query.stream().filter(x -> StringUtils.equals(x.getString("enable"), "0")).map(x -> x.get("id")).collect(Collectors.toList());
            enableRule(unenableIdList);
        }
        for (Map.Entry<String, String> entry : entityToProjectFieldMap.entrySet()) {
            createDataRuleByUserTeam(entry.getKey(), projectDyn, entry.getValue());
        }
    }

    /**
     * 项目团队可见规则，简单字段 字段 = 项目编号
     * @param entityNumber
     * @param projectDyn 项目信息
     * @param projectField 实体-字段配置
     */
    public static void createDataRuleByUserTeam(String entityNumber, DynamicObject projectDyn, String projectField) {
        // Built like createAdminDataRule, except that the number is the bare project number, which
        // must stay equal to the lookup in getDataRuleByUserTeam, and the name suffix differs.
        DynamicObject dataRuleDyn = BusinessDataServiceHelper.newDynamicObject("perm_datarule");//构建数据规则dto
        dataRuleDyn.set("id", ID.genLongId());
        dataRuleDyn.set("masterid", dataRuleDyn.get("id"));
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        dataRuleDyn.set("entity", dataEntityType);
        dataRuleDyn.set("number", projectDyn.getString("number"));
        String name = dataEntityType.getName().concat(projectDyn.getString("name"))
                .concat(ResManager.loadKDString("项目团队可见", "ProjectPermDataRuleHelper_1", "mmc-pmpd-business"));
        if (name.length() > 255) {
            name = name.substring(0, 255);
        }
        dataRuleDyn.set("name", name);
        dataRuleDyn.set("status", "C");
        dataRuleDyn.set("enable", "1");
        long currUserId = RequestContext.get().getCurrUserId();
        dataRuleDyn.set("creator", currUserId);
        dataRuleDyn.set("modifier", currUserId);
        dataRuleDyn.set("createtime", new Date());
        dataRuleDyn.set("modifytime", new Date());

        FilterCondition filterCondition = new FilterCondition();
        List<FilterValue> values = new ArrayList<>(10);

        FilterValue filterValue = new FilterValue();
        filterValue.setValue(projectDyn.getString("number"));
        values.add(filterValue);
        SimpleFilterRow simpleFilterRow = new SimpleFilterRow(null, "", "67", projectField, "",
                "0", values);

        filterCondition.addFilterRow(simpleFilterRow);
        String jsonString = SerializationUtils.toJsonString(filterCondition);
        dataRuleDyn.set("rule", jsonString);
        SaveServiceHelper.save(new DynamicObject[] {dataRuleDyn});
    }

    /**
     * 通过项目类型构建数据规则，通用角色用
     * @param entityNumber
     * @param permDyns
     * @param pjTypeMap 项目类型与项目映射
     */
    public static void insertExcludeDataRule(String entityNumber, DynamicObject[] permDyns,
            Map<Long, List<DynamicObject>> pjTypeMap) {
        // The rule number depends only on entityNumber, giving one rule number per entity, shared
        // by all projects.
        DynamicObject dataRuleDyn = BusinessDataServiceHelper.newDynamicObject("perm_datarule");//构建数据规则dto
        dataRuleDyn.set("id", ID.genLongId());
        dataRuleDyn.set("masterid", dataRuleDyn.get("id"));
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        dataRuleDyn.set("entity", dataEntityType);
        // For example, entity bd_project gives "projectdatarule_bd_project"; only numbers over 100
        // characters are truncated.
        String number = EXCLUDEDATARULE_PRE.concat(entityNumber);
        if (number.length() > 100) {
            number = number.substring(0, 100);
        }
        dataRuleDyn.set("number", number);
        // The name is the entity name plus a localized suffix with no project part, cut to 255
        // characters like the other names.
        String name = dataEntityType.getName()
                .concat(ResManager.loadKDString("不可见", "ProjectPermDataRuleHelper_2", "mmc-pmpd-business"));

        if (name.length() > 255) {
            name = name.substring(0, 255);
        }
        dataRuleDyn.set("name", name);

        dataRuleDyn.set("status", "C");
        dataRuleDyn.set("enable", "1");
        long currUserId = RequestContext.get().getCurrUserId();
        dataRuleDyn.set("creator", currUserId);
        dataRuleDyn.set("modifier", currUserId);
        dataRuleDyn.set("createtime", new Date());
        dataRuleDyn.set("modifytime", new Date());

        String jsonString = null;
        // Project entities filter on the project's own type, and other entities filter on the
        // projects whose type is listed. Both builders receive compare type id 34 and return null
        // when no config entry names this entity, in which case the rule field is set to null.
        if (StringUtils.equals(entityNumber, "pmpd_project") || StringUtils.equals(entityNumber,
                "bd_project")) {//项目 如果是项目实体，则填充项目类型
            jsonString = buildProjectFilterStr(permDyns, entityNumber, "34");
        } else {
            jsonString = buildOtherFilterStr(permDyns, pjTypeMap, entityNumber, "34");
        }
        dataRuleDyn.set("rule", jsonString);
        SaveServiceHelper.save(new DynamicObject[] {dataRuleDyn});
        // The rule is saved first and then assigned by its generated id to the default common role
        // in increment mode.
        ProjectPermHelper.roleAssignDataRule(ProjectPermRoleHelper.getDefaultCommonRole(), entityNumber,
                dataRuleDyn.getLong("id"), AssignModEnum.ASSIGNMODE_INCREMENT);
    }

    /**
     * 其他项目可见规则角色项目条件。根据项目-项目类型表中项目和项目类型 构建关联关系传递筛选条件
     * @param permDyns 项目-项目类型dto数组
     * @param pjTypeMap 项目类型与项目映射
     * @param entityNumber
     * @param compareType 比较方式
     * @return 筛选条件
     */
    public static String buildOtherFilterStr(DynamicObject[] permDyns, Map<Long, List<DynamicObject>> pjTypeMap,
            String entityNumber, String compareType) {
        // Stays null when no config names the entity, so callers can get null back.
        String jsonString = null;
        Map<String, List<Long>> projectFieldToTypeMap = new HashMap<>();//其他实体-项目字段 与项目类型 映射
        // Groups type ids by project field. Only the first entry for entityNumber in each config
        // counts, and all of that config's pjtype ids go under the entry's projectnum. Example:
        // config A (projectnum "project", types 1 and 2) and config B (projectnum "project", type
        // 3) give "project" -> [1, 2, 3].
        for (DynamicObject dynamicObject : permDyns) {
            DynamicObjectCollection dynamicObjectCollection = dynamicObject
                    .getDynamicObjectCollection("entryentity");
            for (DynamicObject object : dynamicObjectCollection) {
                if (StringUtils.equals(object.getString("mainentity.number"), entityNumber)) {
                    List<Long> typeList = projectFieldToTypeMap
                            .computeIfAbsent(object.getString("projectnum"), x -> new ArrayList<>(10));
                    //项目类型id
                    List<Long> collect = dynamicObject.getDynamicObjectCollection("pjtype").stream()
                            .map(x -> x.getLong("fbasedataid.id")).collect(Collectors.toList());
                    typeList.addAll(collect);
                    break;
                }
            }
        }
        if (projectFieldToTypeMap.size() > 0) {
            FilterCondition filterCondition = new FilterCondition();
            for (Map.Entry<String, List<Long>> entry : projectFieldToTypeMap.entrySet()) {
                String field = entry.getKey();
                List<Long> value = entry.getValue();
                // Collects the projects of every listed type. With pjTypeMap {1: [P1], 3: [P2,
                // P3]} and the list [1, 2, 3], the result is P1, P2, P3, since type 2 has no
                // entry. Each map entry is visited once, so a type id repeated in the list does
                // not repeat its projects.
                List<DynamicObject> collect = pjTypeMap.entrySet().stream()
                        .filter(x -> value.contains(x.getKey())).map(x -> x.getValue()).flatMap(Collection::stream)
                        .collect(Collectors.toList());
                List<FilterValue> values = new ArrayList<>(10);
                List<FilterValue> ids = new ArrayList<>(10);
                // Each project adds its number as a filter value and its id as a base-data id, in
                // the same order, so the two lists stay aligned.
                for (DynamicObject dynamicObject : collect) {
                    FilterValue filterValue = new FilterValue();
                    filterValue.setValue(dynamicObject.getString("number"));
                    values.add(filterValue);
                    FilterValue idFilterValue = new FilterValue();
                    idFilterValue.setValue(dynamicObject.getString("id"));
                    ids.add(idFilterValue);
                }
                // The field path is projectnum plus ".number", except that pnumber is a plain
                // field and is used as is. Each distinct field becomes its own row in the one
                // condition, even when it matched no projects and its value list is empty.
                SimpleFilterRow simpleFilterRow = new SimpleFilterRow(null, "", compareType,
                        field.concat(".number"), "", "1", values);
                if (field.equals("pnumber")) {
                    simpleFilterRow = new SimpleFilterRow(null, "", compareType, field, "", "1", values);
                }
                simpleFilterRow.setBaseDataIds(ids);
                filterCondition.addFilterRow(simpleFilterRow);
            }
            jsonString = SerializationUtils.toJsonString(filterCondition);
        }
        return jsonString;
    }

    /**
     * 构建项目实体填充项目类型条件，通用角色特有
     * @param permDyns 项目-项目类型dto数组
     * @param entityNumber
     * @param compareType 比较方式
     * @return 筛选条件
     */
    public static String buildProjectFilterStr(DynamicObject[] permDyns, String entityNumber, String compareType) {
        String jsonString = null;
        // Collects the pjtype base-data objects from every config whose first matching entry names
        // this entity; types listed by several configs are added once per config.
        List<DynamicObject> typeList = new ArrayList<>(10);
        for (DynamicObject dynamicObject : permDyns) {
            DynamicObjectCollection dynamicObjectCollection = dynamicObject
                    .getDynamicObjectCollection("entryentity");
            for (DynamicObject object : dynamicObjectCollection) {
                if (StringUtils.equals(object.getString("mainentity.number"), entityNumber)) {
                    //项目类型
                    List<DynamicObject> collect = dynamicObject.getDynamicObjectCollection("pjtype").stream()
                            .map(x -> x.getDynamicObject("fbasedataid")).collect(Collectors.toList());
                    typeList.addAll(collect);
                    break;
                }
            }
        }

        // Null is returned when no config names the entity.
        if (CollectionUtils.isNotEmpty(typeList)) {
            FilterCondition filterCondition = new FilterCondition();
            List<FilterValue> values = new ArrayList<>(typeList.size());
            List<FilterValue> ids = new ArrayList<>(typeList.size());
            for (DynamicObject dynamicObject : typeList) {
                FilterValue filterValue = new FilterValue();
                filterValue.setValue(dynamicObject.getString("number"));
                values.add(filterValue);
                FilterValue idFilterValue = new FilterValue();
                idFilterValue.setValue(dynamicObject.getString("id"));
                ids.add(idFilterValue);
            }
            // Values are type numbers and base-data ids are type ids; the field is pjtype.number,
            // except for bd_project, which is filtered on group.number.
            SimpleFilterRow simpleFilterRow = new SimpleFilterRow(null, "", compareType, "pjtype.number", "",
                    "1", values);
            if (StringUtils.equals(entityNumber, "bd_project")) {//标准项目，需要看哪个字段
                simpleFilterRow.setFieldName("group.number");
            }
            simpleFilterRow.setBaseDataIds(ids);
            filterCondition.addFilterRow(simpleFilterRow);
            
            // 过滤条件：status = 'C'，仅当填充项目类型时添加此过滤条件
            List<FilterValue> statusValues = new ArrayList<>(1);
            // A second row on status with value "C" and compare type id 67 (equals) is added after
            // the type row in the same condition, as in buildStatusOnlyFilterStr.
            FilterValue statusFilterValue = new FilterValue();
            statusFilterValue.setValue("C");
            statusValues.add(statusFilterValue);
            SimpleFilterRow statusFilterRow = new SimpleFilterRow(null, "", "67", "status", "",
                    "0", statusValues);
            filterCondition.addFilterRow(statusFilterRow);
            
            jsonString = SerializationUtils.toJsonString(filterCondition);
            // Both list sizes always equal typeList.size(), since every type adds exactly one
            // value and one id.
            logger.debug(
                    "buildProjectFilterStr entity={} compareType={} typeListSize={} valuesSize={} baseDataIdsSize={}",
                    entityNumber, compareType, typeList.size(), values.size(), ids.size());
            logger.debug("buildProjectFilterStr JSON={}", jsonString);
        }
        return jsonString;
    }

    /**
     * 仅构建 status="C" 一个条件。
     */
    public static String buildStatusOnlyFilterStr() {
        // Always returns JSON for a single row: status under compare type id 67 with value "C".
        // insertExcVisibleDataRule uses it for project entities, and buildProjectNotNullFilterStr
        // falls back to it.
        FilterCondition filterCondition = new FilterCondition();
        List<FilterValue> statusValues = new ArrayList<>(1);
        FilterValue statusFilterValue = new FilterValue();
        statusFilterValue.setValue("C");
        statusValues.add(statusFilterValue);
        SimpleFilterRow statusFilterRow = new SimpleFilterRow(null, "", "67", "status", "", "0", statusValues);
        filterCondition.addFilterRow(statusFilterRow);
        String jsonString = SerializationUtils.toJsonString(filterCondition);
        logger.debug("buildStatusOnlyFilterStr JSON={}", jsonString);
        return jsonString;
    }

    /**
     * 非项目实体的例外数据规则：仅当维度字段非空时生效。
     * <p>
     * 规则：{@code projectField IS NOT NULL}。
     * 维度字段来自权限配置的 entryentity.projectnum。
     * </p>
     *
     * @param permDyns  项目权限配置实体数组（取其 entryentity.projectnum 拿维度字段）
     * @param entityNum 业务实体编码
     * @return 非空类型筛选 JSON；若维度字段未配置则降级为 status="C" 条件（log warn）
     */
    public static String buildProjectNotNullFilterStr(DynamicObject[] permDyns, String entityNum) {
        // The first config with a matching entry and a non-blank projectnum decides. The inner
        // break stops at a config's first matching entry even when that entry's projectnum is
        // blank; in that case the next config is still searched.
        String projectField = "";
        for (DynamicObject dynamicObject : permDyns) {
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("entryentity");
            for (DynamicObject object : dynamicObjectCollection) {
                if (StringUtils.equals(object.getString("mainentity.number"), entityNum)) {
                    projectField = object.getString("projectnum");
                    break;
                }
            }
            if (StringUtils.isNotBlank(projectField)) {
                break;
            }
        }
        // With no usable field, the rule becomes the status-only filter instead of null, so the
        // caller always gets a non-blank result.
        if (StringUtils.isBlank(projectField)) {
            logger.warn(
                    "buildProjectNotNullFilterStr: entity={} has no projectnum field config, fallback to status='C'",
                    entityNum);
            return buildStatusOnlyFilterStr();
        }
        // 维度字段路径：pnumber 为单字段直接用，其余取其 .number
        String filterFieldName;
        // projectnum "project" becomes "project.number", while pnumber is a plain field and is
        // used unchanged.
        if ("pnumber".equals(projectField)) {
            filterFieldName = projectField;
        } else {
            filterFieldName = projectField.concat(".number");
        }
        FilterCondition filterCondition = new FilterCondition();
        // An IS NOT NULL comparison takes no operand, so the value list is empty.
        String isNotNullCompareType = CompareTypeEnum.ISNOTNULL.getId();
        SimpleFilterRow simpleFilterRow = new SimpleFilterRow(null, "", isNotNullCompareType, filterFieldName, "", "0",
                new ArrayList<>(0));
        filterCondition.addFilterRow(simpleFilterRow);
        String jsonString = SerializationUtils.toJsonString(filterCondition);
        logger.debug(
                "buildProjectNotNullFilterStr entity={} field={} filterField={} compareType={} JSON={}",
                entityNum, projectField, filterFieldName, isNotNullCompareType, jsonString);
        return jsonString;
    }

    /**
     * 判断是否是项目实体。
     *
     * @param entityNumber 业务实体编码
     * @return true: 项目实体（pmpd_project / bd_project）
     */
    private static boolean isProjectEntity(String entityNumber) {
        // Same two entities that insertExcludeDataRule checks inline to choose its filter builder.
        return StringUtils.equals(entityNumber, "pmpd_project") || StringUtils.equals(entityNumber, "bd_project");
    }

    /**
     * 例外人员可见数据规则：项目实体仅按状态过滤，其他实体要求项目字段非空
     * @param entityNumber
     * @param permDyns
     */
    public static void insertExcVisibleDataRule(String entityNumber, DynamicObject[] permDyns,
            Map<Long, List<DynamicObject>> pjTypeMap) {
        // Built like insertExcludeDataRule, but its number uses the projectdatarule_exc_ prefix
        // (bd_project gives "projectdatarule_exc_bd_project") and it is assigned to a different
        // role.
        DynamicObject dataRuleDyn = BusinessDataServiceHelper.newDynamicObject("perm_datarule");//构建数据规则dto
        dataRuleDyn.set("id", ID.genLongId());
        dataRuleDyn.set("masterid", dataRuleDyn.get("id"));
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        dataRuleDyn.set("entity", dataEntityType);
        String number = EXC_DATARULE_PRE.concat(entityNumber);
        if (number.length() > 100) {
            number = number.substring(0, 100);
        }
        dataRuleDyn.set("number", number);
        String name = dataEntityType.getName()
                .concat(ResManager.loadKDString("例外人员可见", "ProjectPermDataRuleHelper_3",
                        "mmc-pmpd-business"));
        if (name.length() > 255) {
            name = name.substring(0, 255);
        }
        dataRuleDyn.set("name", name);

        dataRuleDyn.set("status", "C");
        dataRuleDyn.set("enable", "1");
        long currUserId = RequestContext.get().getCurrUserId();
        dataRuleDyn.set("creator", currUserId);
        dataRuleDyn.set("modifier", currUserId);
        dataRuleDyn.set("createtime", new Date());
        dataRuleDyn.set("modifytime", new Date());

        String jsonString;
        // Project entities get only the status filter; other entities require their configured
        // project field to be non-null, or get the status filter when no field is configured.
        if (isProjectEntity(entityNumber)) {
            // 项目实体：仅 status="C"
            jsonString = buildStatusOnlyFilterStr();
        } else {
            // 非项目：维度字段非空 projectField IS NOT NULL
            jsonString = buildProjectNotNullFilterStr(permDyns, entityNumber);
        }
        // If the built JSON is blank, the rule is still saved and assigned, but disabled and
        // without a filter.
        if (StringUtils.isNotBlank(jsonString)) {
            dataRuleDyn.set("rule", jsonString);
        } else {
            // 规则为空时禁用
            dataRuleDyn.set("enable", "0");
        }
        SaveServiceHelper.save(new DynamicObject[] {dataRuleDyn});
        // Assigned after saving, by its generated id, to the role from getExcCommonRole in
        // increment mode.
        ProjectPermHelper.roleAssignDataRule(ProjectPermRoleHelper.getExcCommonRole(), entityNumber,
                dataRuleDyn.getLong("id"), AssignModEnum.ASSIGNMODE_INCREMENT);
    }
}
