/*
 * Compares two versions of a budget bill. The summary comparison reads four total fields from each
 * bill header. The entry comparison first finds, for the requested budget type, the inner bill id
 * in each version's scope entries. It then loads that inner bill's rows into snapshots keyed by
 * material or cost item, department and WBS, and classifies each key as add, delete, modify or
 * none. Version labels come from the linked version definition name, falling back to the bill
 * number. Nothing is shared between calls except the logger, so each method reloads the bills it
 * needs.
 */
package kd.pmc.pmpd.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 预算单分录比较服务（版本对比用）
 * 职责：从预算单中读取各类预算内部单的明细分录，进行两版本间差异计算。
 *
 * 预算单结构：
 *   pmpd_budgetbill（预算单头，外层）
 *     scopeentryentity（scope分录）
 *       scopebudgeteneityid  → 预算子类型基础资料（按编号匹配预算类型）
 *       scopesubbillid       → 内部单据ID（指向各类预算内部单）
 *
 *   pmpd_materialbudget / pmpd_mfgcostbudget / pmpd_projexpbudget（预算内部单）
 *     entryentity（明细分录）
 *       wbsid、budgetamt（通用）
 *       materialid、unitid、price、qty（物料类）
 *       costitemid、deptid、rate、stdhours（非物料类）
 */
public class BudgetCmpService {

    private static final Log LOG = LogFactory.getLog(BudgetCmpService.class);

    /** 金额精度 */
    private static final int AMT_SCALE = 2;

    // ==================== 汇总数据查询 ====================

    /**
     * 查询两个预算单版本的各类目汇总金额
     *
     * @param baseBillId 基准预算单ID
     * @param compBillId 对比预算单ID
     * @return 按类目分组的汇总对比结果（材料/制造费用/项目费用/合计）
     */
    public List<CategoryCmpResult> compareSummary(Object baseBillId, Object compBillId) {
        // loadBudgetBill returns null for a null id without querying, so a missing id and a
        // missing bill lead to the same early exit below.
        DynamicObject baseBill = loadBudgetBill(baseBillId);
        DynamicObject compBill = loadBudgetBill(compBillId);

        // If either version is missing, the result is an empty list rather than a partial one with
        // zero amounts.
        if (baseBill == null || compBill == null) {
            LOG.warn("版本对比：无法加载预算单，baseBillId={}, compBillId={}", baseBillId, compBillId);
            return new ArrayList<>(0);
        }

        // Always four rows in a fixed order: material, manufacturing cost, project expense, then
        // total. The total row is read from the header grand total field, not summed from the
        // three rows. Example: materialtotal 100 in base and 120 in comp gives changeAmt 20 and
        // changeRate 0.2000.
        List<CategoryCmpResult> results = new ArrayList<>(4);

        // 材料预算汇总
        results.add(buildCategoryResult("pmpd_materialbudget",
                getAmt(baseBill, "materialtotal"), getAmt(compBill, "materialtotal")));

        // 制造费用汇总
        results.add(buildCategoryResult("pmpd_mfgcostbudget",
                getAmt(baseBill, "costtotal"), getAmt(compBill, "costtotal")));

        // 项目费用汇总
        results.add(buildCategoryResult("pmpd_projexpbudget",
                getAmt(baseBill, "expensetotal"), getAmt(compBill, "expensetotal")));

        // 合计
        results.add(buildCategoryResult("total",
                getAmt(baseBill, "budgetgrandtotal"), getAmt(compBill, "budgetgrandtotal")));

        return results;
    }

    // ==================== 明细分录比较 ====================

    /**
     * 比较两个预算单版本的指定类型明细分录
     *
     * @param baseBillId 基准预算单ID
     * @param compBillId 对比预算单ID
     * @param budgetType 预算类型：pmpd_materialbudget / pmpd_mfgcostbudget / pmpd_projexpbudget
     * @return 明细分录差异结果列表
     */
    public List<EntryCmpResult> compareEntries(Object baseBillId, Object compBillId, String budgetType) {
        // 从预算单的 scopeentryentity 中找到对应类型的内部单ID
        Object baseInnerBillId = findInnerBillId(baseBillId, budgetType);
        // Each lookup loads the whole budget bill again and returns null when the id is null, the
        // bill is missing, or no scope row of this type has a non-zero sub-bill id.
        Object compInnerBillId = findInnerBillId(compBillId, budgetType);

        // Missing inner bills are only logged. With both missing, both maps are empty and an empty
        // list is returned; with one missing, every row of the other side comes out as add or
        // delete.
        if (baseInnerBillId == null && compInnerBillId == null) {
            LOG.warn("compareEntries: 两个版本均未找到内部预算单, budgetType={}, baseBillId={}, compBillId={}",
                    budgetType, baseBillId, compBillId);
        } else {
            LOG.debug("compareEntries: budgetType={}, baseInnerBillId={}, compInnerBillId={}",
                    budgetType, baseInnerBillId, compInnerBillId);
        }

        // 从内部预算单的 entryentity 加载明细
        Map<String, EntrySnapshot> baseEntries = loadEntrySnapshots(baseInnerBillId, budgetType);
        // loadEntrySnapshots returns an empty map for a null id, so this call is safe when the
        // lookup failed.
        Map<String, EntrySnapshot> compEntries = loadEntrySnapshots(compInnerBillId, budgetType);

        LOG.debug("compareEntries: baseEntries={}, compEntries={}", baseEntries.size(), compEntries.size());

        return diffEntries(baseEntries, compEntries);
    }

    /**
     * 查询预算单的版本信息（使用versionid名称或单号作为标签）
     *
     * @param baseBillId 基准预算单ID
     * @param compBillId 对比预算单ID
     * @return 包含基准版本标签和对比版本标签的数组 [baseLabel, compLabel]
     */
    public String[] getVersionLabels(Object baseBillId, Object compBillId) {
        // queryVersionLabel never throws: it yields an empty string for a null id, a missing bill
        // or a double failure.
        String baseLabel = queryVersionLabel(baseBillId);
        String compLabel = queryVersionLabel(compBillId);
        return new String[]{baseLabel, compLabel};
    }

    /**
     * 使用QueryServiceHelper轻量查询获取版本标签，查询失败时回退到loadSingle
     */
    private String queryVersionLabel(Object billId) {
        if (billId == null) {
            return "";
        }

        try {
            // 轻量查询：只取 billno 和 versionid
            DynamicObject obj = QueryServiceHelper.queryOne("pmpd_budgetbill",
                    "billno,versionid",
                    new QFilter[]{new QFilter("id", "=", billId)});

            // No budget bill with this id, so there is no bill number to fall back to.
            if (obj == null) {
                return "";
            }

            // 尝试从versionid关联的版本定义表取名称
            Object versionIdVal = obj.get("versionid");
            // The lightweight query returns versionid as a raw number; zero is treated as unset,
            // and any non-numeric value skips straight to the bill number.
            if (versionIdVal instanceof Number && ((Number) versionIdVal).longValue() != 0) {
                DynamicObject verObj = QueryServiceHelper.queryOne("pmpd_versiondef",
                        "name",
                        new QFilter[]{new QFilter("id", "=", ((Number) versionIdVal).longValue())});
                if (verObj != null) {
                    String name = verObj.getString("name");
                    // A version definition with a blank name is treated like no version, so the
                    // bill number is used.
                    if (StringUtils.isNotBlank(name)) {
                        return name;
                    }
                }
            }

            // fallback: 单号
            return obj.getString("billno");

        } catch (Exception ex) {
            // Reached when either lightweight query throws; the retry loads the full bill instead.
            LOG.warn("queryVersionLabel: queryOne with versionid failed, fallback to loadSingle. billId={}", billId, ex);
            // 最终兜底：尝试loadSingle，若含versionid字段则取名称
            try {
                DynamicObject fullObj = BusinessDataServiceHelper.loadSingle(billId, "pmpd_budgetbill");
                if (fullObj == null) {
                    return "";
                }
                // 检查是否有versionid字段且能取到名称
                if (fullObj.getDataEntityType().getProperties().containsKey("versionid")) {
                    Object verIdVal = fullObj.get("versionid");
                    // A full load may return the reference as a loaded object carrying its name,
                    // or only as a numeric id that still needs a query.
                    if (verIdVal instanceof DynamicObject) {
                        String name = ((DynamicObject) verIdVal).getString("name");
                        if (StringUtils.isNotBlank(name)) {
                            return name;
                        }
                    } else if (verIdVal instanceof Number && ((Number) verIdVal).longValue() != 0) {
                        DynamicObject verObj = QueryServiceHelper.queryOne("pmpd_versiondef",
                                "name",
                                new QFilter[]{new QFilter("id", "=", ((Number) verIdVal).longValue())});
                        if (verObj != null) {
                            String name = verObj.getString("name");
                            if (StringUtils.isNotBlank(name)) {
                                return name;
                            }
                        }
                    }
                }
                return fullObj.getString("billno");
            } catch (Exception fallbackEx) {
                // Both paths failed, so an empty label is returned and the comparison can still
                // proceed.
                LOG.warn("queryVersionLabel: fallback loadSingle also failed. billId={}", billId, fallbackEx);
                return "";
            }
        }
    }

    /**
     * 加载预算单头
     */
    private DynamicObject loadBudgetBill(Object billId) {
        if (billId == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(billId, "pmpd_budgetbill");
    }

    /**
     * 从预算单的 scopeentryentity 中找到指定类型的内部单ID
     *
     * @param budgetBillId 预算单ID
     * @param budgetType   预算类型编号（pmpd_materialbudget 等）
     * @return 内部预算单的 scopesubbillid，未找到返回 null
     */
    private Object findInnerBillId(Object budgetBillId, String budgetType) {
        if (budgetBillId == null) {
            return null;
        }
        // This reloads the bill even though compareSummary may have loaded it, because the entry
        // comparison path does not share loaded objects.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(budgetBillId, "pmpd_budgetbill");
        if (bill == null) {
            LOG.warn("findInnerBillId: 无法加载预算单, budgetBillId={}", budgetBillId);
            return null;
        }

        DynamicObjectCollection scopeEntries = bill.getDynamicObjectCollection("scopeentryentity");
        if (scopeEntries == null) {
            LOG.warn("findInnerBillId: scope分录为空, budgetBillId={}", budgetBillId);
            return null;
        }

        // The first row whose type number matches and whose sub-bill id is non-empty wins. A
        // matching row with a null or zero id is skipped and the search goes on.
        for (DynamicObject row : scopeEntries) {
            DynamicObject typeObj = row.getDynamicObject("scopebudgeteneityid");
            if (typeObj == null) continue;

            String typeNumber = typeObj.getString("number");

            // budgetType must not be null, otherwise equals throws NullPointerException.
            if (budgetType.equals(typeNumber)) {
                // 找到匹配的分录行，返回内部单ID
                Object innerBillId = row.get("scopesubbillid");
                LOG.debug("findInnerBillId: 匹配到预算类型={}, scopesubbillid={}", budgetType, innerBillId);
                // The comparison is against a Long zero, so a zero id stored as Long counts as
                // empty.
                if (innerBillId != null && !Long.valueOf(0L).equals(innerBillId)) {
                    return innerBillId;
                }
            }
        }

        // This is also reached when matching rows existed but all had empty sub-bill ids.
        LOG.warn("findInnerBillId: 未找到匹配的scope分录, budgetBillId={}, budgetType={}, scopeCount={}",
                budgetBillId, budgetType, scopeEntries.size());
        return null;
    }

    /**
     * 加载内部预算单的明细分录快照（以比较键为key的Map）
     *
     * @param innerBillId 内部预算单ID
     * @param budgetType  预算类型编号
     * @return 比较键 → 明细快照
     */
    private Map<String, EntrySnapshot> loadEntrySnapshots(Object innerBillId, String budgetType) {
        // A LinkedHashMap keeps source row order, so the diff lists base rows in their original
        // order, followed by added comp rows in theirs.
        Map<String, EntrySnapshot> map = new LinkedHashMap<>(16);

        if (innerBillId == null) {
            return map;
        }

        // budgetType is used as the entity number for loading, so it must name an inner budget
        // entity, not the outer bill.
        DynamicObject innerBill = BusinessDataServiceHelper.loadSingle(innerBillId, budgetType);
        if (innerBill == null) {
            return map;
        }

        DynamicObjectCollection entries = innerBill.getDynamicObjectCollection("entryentity");
        if (entries == null) {
            return map;
        }

        // Every type other than material uses the cost-item, department, rate and hours layout.
        boolean isMaterial = "pmpd_materialbudget".equals(budgetType);

        for (DynamicObject row : entries) {
            EntrySnapshot snapshot = new EntrySnapshot();
            // getRefId gives null for a missing field, an empty reference or id 0, so all three
            // produce the same key part.
            snapshot.wbsId = getRefId(row, "wbsid");
            snapshot.wbsName = getRefName(row, "wbsid");
            snapshot.budgetAmt = getAmt(row, "budgetamt");

            if (isMaterial) {
                snapshot.materialId = getRefId(row, "materialid");
                snapshot.materialName = getRefName(row, "materialid");
                snapshot.unitName = getRefName(row, "unitid");
                snapshot.price = getAmt(row, "price");
                snapshot.qty = getAmt(row, "qty");
            } else {
                snapshot.costItemId = getRefId(row, "costitemid");
                snapshot.costItemName = getRefName(row, "costitemid");
                snapshot.deptId = getRefId(row, "deptid");
                snapshot.deptName = getRefName(row, "deptid");
                snapshot.rate = getAmt(row, "rate");
                snapshot.stdhours = getAmt(row, "stdhours");
            }

            snapshot.row = row;
            String matchKey = buildMatchKey(snapshot, isMaterial);
            // Rows sharing a key overwrite each other, and only the last one is kept. Example: two
            // rows for material 1001 under WBS 7 leave just the second in the map.
            map.put(matchKey, snapshot);
        }

        return map;
    }

    /**
     * 比较两个快照Map，生成差异结果
     */
    private List<EntryCmpResult> diffEntries(Map<String, EntrySnapshot> baseEntries,
                                              Map<String, EntrySnapshot> compEntries) {
        List<EntryCmpResult> results = new ArrayList<>(Math.max(baseEntries.size(), compEntries.size()));

        // 遍历基准版本
        for (Map.Entry<String, EntrySnapshot> entry : baseEntries.entrySet()) {
            String key = entry.getKey();
            EntrySnapshot baseSnap = entry.getValue();
            EntrySnapshot compSnap = compEntries.get(key);

            EntryCmpResult result = new EntryCmpResult();
            result.matchKey = key;
            // The label prefers the material name. Non-material snapshots never set materialName,
            // so they fall through to costItemName. A material row with an empty name yields null
            // here.
            result.costItemName = baseSnap.materialName != null && !baseSnap.materialName.isEmpty()
                    ? baseSnap.materialName
                    : baseSnap.costItemName;
            result.deptName = baseSnap.deptName;
            result.wbsName = baseSnap.wbsName;
            result.baseAmt = baseSnap.budgetAmt;
            result.baseSnap = baseSnap;

            if (compSnap != null) {
                // 两版本都存在
                result.compAmt = compSnap.budgetAmt;
                result.compSnap = compSnap;
                // The change is comp minus base. Example: base 100 and comp 80 give -20, which is
                // a modify with rate -0.2000.
                result.diffAmt = result.compAmt.subtract(result.baseAmt);
                // Only budgetAmt decides the change type, so a row whose price or qty changed but
                // whose amount stayed the same is reported as none.
                result.changeType = (result.diffAmt.signum() == 0) ? "none" : "modify";
            } else {
                // 对比版本已删除该行
                result.changeType = "delete";
                result.compAmt = BigDecimal.ZERO;
                result.diffAmt = result.compAmt.subtract(result.baseAmt);
            }
            result.diffRate = calcRate(result.diffAmt, result.baseAmt);

            results.add(result);
        }

        // 遍历对比版本中新增的行
        for (Map.Entry<String, EntrySnapshot> entry : compEntries.entrySet()) {
            // Keys already present in base were handled in the first loop, so only new rows
            // remain.
            if (baseEntries.containsKey(entry.getKey())) {
                continue;
            }
            EntrySnapshot compSnap = entry.getValue();

            EntryCmpResult result = new EntryCmpResult();
            result.matchKey = entry.getKey();
            result.changeType = "add";
            result.costItemName = compSnap.materialName != null && !compSnap.materialName.isEmpty()
                    ? compSnap.materialName
                    : compSnap.costItemName;
            result.deptName = compSnap.deptName;
            result.wbsName = compSnap.wbsName;
            result.baseAmt = BigDecimal.ZERO;
            result.compAmt = compSnap.budgetAmt;
            result.diffAmt = compSnap.budgetAmt;
            // Added rows go through calcRate like the others, which gives 1 for a zero base with a
            // non-zero change.
            result.diffRate = calcRate(result.diffAmt, result.baseAmt);
            result.compSnap = compSnap;
            results.add(result);
        }

        return results;
    }

    /**
     * 构建分录比较键
     * 物料预算：materialId_wbsId
     * 其他预算：costItemId_deptId_wbsId
     */
    private String buildMatchKey(EntrySnapshot snap, boolean isMaterial) {
        // Missing ids are written as "0". Example: material 1001 with no WBS gives "1001_0", and
        // cost item 5, no department, WBS 7 gives "5_0_7".
        if (isMaterial) {
            return (snap.materialId != null ? snap.materialId.toString() : "0")
                    + "_"
                    + (snap.wbsId != null ? snap.wbsId.toString() : "0");
        } else {
            return (snap.costItemId != null ? snap.costItemId.toString() : "0")
                    + "_"
                    + (snap.deptId != null ? snap.deptId.toString() : "0")
                    + "_"
                    + (snap.wbsId != null ? snap.wbsId.toString() : "0");
        }
    }

    /**
     * 计算变动率（diffAmt / baseAmt，保留4位小数；基数为0时有变动返回1，否则返回0）
     */
    private BigDecimal calcRate(BigDecimal diffAmt, BigDecimal baseAmt) {
        // compareTo treats 0.00 as zero. With a zero base, any change gives 1 and no change gives
        // 0. Example: base 0 and diff 30 give 1.
        if (baseAmt == null || baseAmt.compareTo(BigDecimal.ZERO) == 0) {
            return diffAmt.compareTo(BigDecimal.ZERO) != 0 ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        // This is a ratio, not a percentage, rounded half-up to four places. Example: 20 / 120
        // gives 0.1667.
        return diffAmt.divide(baseAmt, 4, RoundingMode.HALF_UP);
    }

    // ==================== 内部辅助方法 ====================

    private boolean hasProperty(DynamicObject obj, String field) {
        // Checking entity metadata first lets fields absent from a given entity type yield
        // defaults instead of errors from get.
        return obj != null && obj.getDataEntityType().getProperties().containsKey(field);
    }

    private BigDecimal getAmt(DynamicObject obj, String field) {
        if (obj == null || !hasProperty(obj, field)) {
            return BigDecimal.ZERO;
        }
        // A missing field or a null value both become zero, so the amount fields of snapshots and
        // results are never null.
        BigDecimal val = obj.getBigDecimal(field);
        return val != null ? val : BigDecimal.ZERO;
    }

    private Object getRefId(DynamicObject row, String field) {
        if (!hasProperty(row, field)) {
            return null;
        }
        DynamicObject ref = row.getDynamicObject(field);
        if (ref == null) {
            return null;
        }
        // An id of 0 is mapped to null, so an unset reference and a missing one produce the same
        // match key part.
        long id = ref.getLong("id");
        return id != 0 ? id : null;
    }

    private String getRefName(DynamicObject row, String field) {
        if (!hasProperty(row, field)) {
            return "";
        }
        DynamicObject ref = row.getDynamicObject(field);
        // Returns an empty string when the field or the reference is missing, never null.
        return ref != null ? ref.getString("name") : "";
    }

    private CategoryCmpResult buildCategoryResult(String budgetType, BigDecimal baseAmt, BigDecimal compAmt) {
        CategoryCmpResult result = new CategoryCmpResult();
        result.budgetType = budgetType;
        result.baseAmt = baseAmt;
        result.compAmt = compAmt;
        // Both amounts come from getAmt, so neither is null and subtract cannot fail.
        result.changeAmt = compAmt.subtract(baseAmt);
        result.changeRate = calcRate(result.changeAmt, baseAmt);
        return result;
    }

    // ==================== 内部数据对象 ====================

    /**
     * 分录快照（兼容三种预算类型的字段集合）
     */
    public static class EntrySnapshot {
        // 费用项、部门（非物料预算）；WBS、预算金额（通用）
        public Object costItemId;
        public String costItemName;
        public Object deptId;
        public String deptName;
        public Object wbsId;
        public String wbsName;
        /**
         * Always non-null, defaulting to zero. Material-only fields stay null on cost-type
         * snapshots, and cost-type fields stay null on material snapshots.
         */
        public BigDecimal budgetAmt;

        // 物料预算特有
        public Object materialId;
        public String materialName;
        public String unitName;
        public BigDecimal price;
        public BigDecimal qty;

        // 非物料预算
        public BigDecimal rate;
        public BigDecimal stdhours;

        // 原始行 DynamicObject
        public DynamicObject row;
    }

    /**
     * 明细分录差异结果
     */
    public static class EntryCmpResult {
        public String matchKey;
        public String changeType;   // modify / add / delete / none
        public String costItemName;
        public String deptName;
        public String wbsName;
        /**
         * Zero on add rows. compAmt is zero on delete rows.
         */
        public BigDecimal baseAmt;
        public BigDecimal compAmt;
        public BigDecimal diffAmt;
        public BigDecimal diffRate;

        // 两版本的分录快照
        public EntrySnapshot baseSnap;
        /**
         * baseSnap is null on add rows, and compSnap is null on delete rows.
         */
        public EntrySnapshot compSnap;
    }

    /**
     * 类目汇总差异结果
     */
    public static class CategoryCmpResult {
        public String budgetType;   // pmpd_materialbudget / pmpd_mfgcostbudget / pmpd_projexpbudget / total
        public BigDecimal baseAmt;
        public BigDecimal compAmt;
        public BigDecimal changeAmt;
        /**
         * A ratio from calcRate, so 0.2000 means a 20% change.
         */
        public BigDecimal changeRate;
    }
}
