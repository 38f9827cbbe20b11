/*
 * Keeps a budget form's display grid and its backend grid in step. Each display row is linked to
 * one backend row by a shared entry id, and fields are matched by stripping the "_v" suffix from
 * display field keys. Rows are added or deleted on the backend side, and single field edits are
 * pushed from display to backend. Price and amount are copied from backend to display. The WBS id
 * set is read from the page cache. The class holds no state of its own; everything lives in the
 * IDataModel, the view and its page cache.
 */
package kd.pmc.pmpd.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.pmc.pmpd.common.budget.AmountCalcModel;
import kd.pmc.pmpd.common.budget.MaterialBudgetAmountCalcModel;
import kd.pmc.pmpd.common.budget.MfgCostBudgetAmountCalcModel;

/**
 * 预算单显示 Entry 与后端 Entry 的行同步工具。
 *
 * <p>两个 Entry 的对应行共用同一个 entry.id；显示 Entry 上的字段命名为后端字段加 {@code _v} 后缀。
 * 所有跨 Entry 写入均通过 {@code model.setValue(field, value, index)} 完成，
 * 删除通过 {@code model.deleteEntryRows(BACKEND_ENTRY, int[])} 完成。</p>
 */
public final class BudgetBillEntrySyncHelper {

    /** 日志记录器 */
    private static final Log LOG = LogFactory.getLog(BudgetBillEntrySyncHelper.class);

    /** 后端 Entry 字段标识 */
    static final String BACKEND_ENTRY = "entryentity";

    /** 显示 Entry 字段标识 */
    static final String DTL_ENTRY = "entryentity_v";

    /**
     * 后端字段在显示 Entry 上的命名约定：{@code <backendKey> + "_v"}。
     * {@link #copyDtlToBackendBySetValue} 依赖此约定推断后端字段。
     */
    static final String DTL_SUFFIX = "_v";

    /**
     * No instances are needed; every member is static.
     */
    private BudgetBillEntrySyncHelper() {
    }

    /**
     * 为显示 Entry 的指定行在后端 Entry 追加一行，两行写入同一个新 entry.id，
     * 并把显示行的 {@code X_v} 字段复制到后端行对应字段。
     *
     * @param model       当前表单 model
     * @param targetIndex 显示 Entry 行 index
     * @return 新建行的 entry.id；显示行或新建后端行取不到时返回 0
     */
    public static long addBackendRowForDtl(IDataModel model, int targetIndex) {
        // A missing display row leaves the backend grid untouched, and 0 tells the caller no link
        // was made; other methods treat an id of 0 or less as not linked.
        DynamicObject dtlRow = model.getEntryRowEntity(DTL_ENTRY, targetIndex);
        if (dtlRow == null) {
            return 0;
        }

        // 1. 在后端 Entry 追加新行
        int newBackendIdx = model.createNewEntryRow(BACKEND_ENTRY);
        DynamicObject newBackendRow = model.getEntryRowEntity(BACKEND_ENTRY, newBackendIdx);
        if (newBackendRow == null) {
            return 0;
        }
        int rowCountNow = model.getEntryRowCount(BACKEND_ENTRY);
        // A row appended at the end should sit at index count-1 (for example, 5 rows before gives
        // index 5 and a count of 6); a mismatch is only logged and the method carries on with the
        // returned index.
        if ((rowCountNow - 1) != newBackendIdx) {
            LOG.warn("[EntrySync] addBackendRowForDtl: rowCount/index mismatch, "
                            + "rowCount={}, newIdx={}",
                    rowCountNow, newBackendIdx);
        }

        // 2. 两行共用同一个 entry.id
        long newPk = ID.genLongId();
        // The id is written straight onto both entities rather than through setValue. This shared
        // value is what getBackendIdx, syncFieldToBackend and deleteBackendRowsByPks later match
        // on, so the two rows must end up with the same id.
        dtlRow.set("id", newPk);
        newBackendRow.set("id", newPk);

        // 3. 显示行字段复制到后端行
        copyDtlToBackendBySetValue(model, newBackendIdx, dtlRow);
        LOG.debug("[EntrySync] addBackendRowForDtl: newPk={}, dtlIdx={}, backendIdx={}, rowCount={}",
                newPk, targetIndex, newBackendIdx, rowCountNow);
        return newPk;
    }

    /**
     * 按 entry.id 集合删除后端 Entry 中的对应行。
     *
     * <p>null / 空输入直接返回；存在取不到的行或命中数与待删数不一致时打 WARN。</p>
     *
     * @param model                 当前表单 model
     * @param sourceEntryIdToDelete 待删除的 entry.id 集合
     */
    public static void deleteBackendRowsByPks(IDataModel model, Set<Long> sourceEntryIdToDelete) {
        if (sourceEntryIdToDelete == null || sourceEntryIdToDelete.isEmpty()) {
            return;
        }
        int beforeRowCnt = model.getEntryRowCount(BACKEND_ENTRY);
        List<Integer> toDelete = new ArrayList<>(sourceEntryIdToDelete.size());
        int nullRowCnt = 0;
        // All matching indexes are collected first against one snapshot of the grid and then
        // deleted in one call; deleting inside the loop would shift the indexes of later rows.
        for (int i = 0; i < beforeRowCnt; i++) {
            DynamicObject row = model.getEntryRowEntity(BACKEND_ENTRY, i);
            if (row == null) {
                nullRowCnt++;
                continue;
            }
            long sid = row.getLong("id");
            // 只匹配已分配 entry.id（> 0）的行
            if (sid > 0 && sourceEntryIdToDelete.contains(sid)) {
                toDelete.add(i);
            }
        }
        if (nullRowCnt > 0) {
            LOG.warn("[EntrySync] deleteBackendRowsByPks: {} rows null in [0,{})", nullRowCnt, beforeRowCnt);
        }
        // For example, ids {11, 12, 13} with only 11 and 13 present give pendingDelete=3 and
        // matched=2. Two backend rows sharing an id can also make matched larger than the set.
        if (toDelete.size() != sourceEntryIdToDelete.size()) {
            LOG.warn("[EntrySync] deleteBackendRowsByPks: pendingDelete={}, matched={}, possible phantom row missed",
                    sourceEntryIdToDelete.size(), toDelete.size());
        }
        if (toDelete.isEmpty()) {
            return;
        }

        // The ascending index list is turned into an int array for the single batch delete.
        model.deleteEntryRows(BACKEND_ENTRY, toDelete.stream().mapToInt(Integer::intValue).toArray());
        int afterRowCnt = model.getEntryRowCount(BACKEND_ENTRY);
        LOG.debug("[EntrySync] deleteBackendRowsByPks: deleted {} rows, rowCountAfter={}",
                toDelete.size(), afterRowCnt);
    }

    /**
     * 按显示行的 entry.id 找到后端行，经 setValue 同步单个字段。
     *
     * <p>显示行 entry.id 未分配（≤ 0）、后端行取不到或后端行无该字段时不做任何操作。</p>
     *
     * @param model           当前表单 model
     * @param dtlRowIndex     显示 Entry 当前行 index
     * @param backendFieldKey 后端字段标识（不带 {@code _v} 后缀）
     * @param value           待同步值
     */
    public static void syncFieldToBackend(IDataModel model, int dtlRowIndex,
                                          String backendFieldKey, Object value) {
        DynamicObject dtlRow = model.getEntryRowEntity(DTL_ENTRY, dtlRowIndex);
        if (dtlRow == null) {
            return;
        }
        long srcEntryId = dtlRow.getLong("id");
        // A display row without a positive id has no backend partner yet, for example before
        // addBackendRowForDtl ran, so nothing is written.
        if (srcEntryId <= 0) {
            return;
        }
        // The backend row is found by shared id, not by the display index, because the two grids'
        // row orders are never kept equal here.
        int backendIdx = getBackendIdx(model, srcEntryId);
        DynamicObject backendRow = model.getEntryRowEntity(BACKEND_ENTRY, backendIdx);
        if (backendRow == null) {
            return;
        }
        // setValue 会写入 backendRow，无需显式 set 字段
        if (backendRow.getDynamicObjectType().getProperties().containsKey(backendFieldKey)) {
            model.setValue(backendFieldKey, value, backendIdx);
        }
    }

    /**
     * 根据 entry.id 找到后端 Entry 中的行下标；找不到返回 -1。
     */
    public static int getBackendIdx(IDataModel model, long srcEntryId) {
        // This is a linear scan that returns the first match; it reads getLong("id"), whereas
        // buildBackendIndexMap uses getPkValue.
        DynamicObjectCollection backEntry = model.getEntryEntity(BACKEND_ENTRY);
        for (int i = 0; i < backEntry.size(); i++) {
            if (srcEntryId == backEntry.get(i).getLong("id")) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 把 dtlRow 的 {@code X_v} 字段经 setValue 写入后端 Entry 第 backendIdx 行的同名（去后缀）字段；
     * 后端行没有的字段跳过。
     */
    private static void copyDtlToBackendBySetValue(IDataModel model, int backendIdx,
                                                   DynamicObject dtlRow) {
        DynamicObject backendRow = model.getEntryRowEntity(BACKEND_ENTRY, backendIdx);
        if (backendRow == null) {
            return;
        }
        for (IDataEntityProperty prop : dtlRow.getDynamicObjectType().getProperties()) {
            String dtlFieldKey = prop.getName();
            // Properties without the suffix, such as the row id, are not copied.
            if (!dtlFieldKey.endsWith(DTL_SUFFIX)) {
                continue;
            }
            // For example, "price_v" has its two-character suffix removed and becomes the backend
            // key "price".
            String backendFieldKey = dtlFieldKey.substring(0,
                    dtlFieldKey.length() - DTL_SUFFIX.length());
            if (backendRow.getDynamicObjectType().getProperties().containsKey(backendFieldKey)) {
                Object v = dtlRow.get(dtlFieldKey);
                // setValue 内部自动 set backendRow，无需显式 set
                model.setValue(backendFieldKey, v, backendIdx);
            }
        }
    }

    /**
     * 从 pageCache 获取当前选中的 WBS ID 集合。
     *
     * @param mainView 主表单 view
     * @return 当前 WBS ID 集合；pageCache 无数据、列表为空或解析失败时返回 null
     */
    public static Set<Long> getCurrentWbsIds(IFormView mainView) {
        // The selected WBS ids are expected under this cache key as a JSON array.
        String json = mainView.getPageCache().get("wbs_selected_ids");
        if (StringUtils.isNotEmpty(json)) {
            try {
                List<Long> wbsList = SerializationUtils.fromJsonString(json, List.class);
                // An empty list gives null, the same as a missing cache entry, so callers see one
                // "no selection" result.
                if (wbsList == null || wbsList.isEmpty()) {
                    return null;
                }
                // Copying into a HashSet drops repeated ids.
                return new HashSet<>(wbsList);
            } catch (Exception ex) {
                // A parse failure is logged with the raw JSON and falls through to the null
                // return.
                LOG.warn("getCurrentWbsIds: parse WBS IDs failed, json={}", json, ex);
            }
        }
        return null;
    }

    /**
     * 将后端行的单价/金额覆盖回显示 Entry（Backend→Detail 方向）。
     *
     * <p>只处理主键在 {@code changedPks} 内且能找到对应后端行的显示行；
     * 写值期间处于 beginInit/endInit 之间。刷新行数超过 20 时整体刷新显示 Entry，否则逐字段刷新。</p>
     *
     * @param mainView   主表单 view
     * @param changedPks 待刷新单价/金额的显示行主键；null / 空时 noop
     */
    public static void syncBackendPriceToDtl(IFormView mainView, Set<Long> changedPks) {
        if (changedPks == null || changedPks.isEmpty()) {
            return;
        }
        IDataModel model = mainView.getModel();
        int dtlRowCount = model.getEntryRowCount(DTL_ENTRY);
        if (dtlRowCount <= 0) {
            return;
        }
        // The form's entity name chooses the calculation model, and that model supplies the
        // backend price and amount keys.
        String formId = model.getDataEntityType().getName();
        AmountCalcModel calcModel = createCalcModel(formId);
        if (calcModel == null) {
            return;
        }
        String unitField = calcModel.getPriceField();
        String amtField = calcModel.getAmountField();

        // 构建后端 pk → index 映射
        Map<Long, Integer> backendPkToIdx = buildBackendIndexMap(model);

        // 第一阶段：写值并收集需要刷新的 rowIdx，不发 view 调用
        List<Integer> rowsToRefresh = new ArrayList<>(dtlRowCount);
        // endInit sits in finally, so the model always leaves the init state even if a setValue
        // throws. View refreshes wait until after endInit.
        model.beginInit();
        try {
            for (int dtlIdx = 0; dtlIdx < dtlRowCount; dtlIdx++) {
                DynamicObject dtlRow = model.getEntryRowEntity(DTL_ENTRY, dtlIdx);
                if (dtlRow == null) {
                    continue;
                }
                Object srcPkObj = dtlRow.getPkValue();
                // A primary key that is not a Long is treated as 0, and the row is skipped.
                long srcEntryId = srcPkObj instanceof Long ? (Long) srcPkObj : 0L;
                if (srcEntryId <= 0 || !changedPks.contains(srcEntryId)) {
                    continue;
                }
                // The prebuilt map gives a direct lookup per display row instead of a full
                // getBackendIdx scan each time.
                Integer backendIdx = backendPkToIdx.get(srcEntryId);
                if (backendIdx == null) {
                    continue;
                }
                DynamicObject backendRow = model.getEntryRowEntity(BACKEND_ENTRY, backendIdx);
                if (backendRow == null) {
                    continue;
                }
                Object backendUnit = backendRow.get(unitField);
                // The display key is the backend key plus "_v", the reverse of the mapping in
                // copyDtlToBackendBySetValue.
                model.setValue(unitField + DTL_SUFFIX, backendUnit, dtlIdx);
                Object backendAmt = backendRow.get(amtField);
                model.setValue(amtField + DTL_SUFFIX, backendAmt, dtlIdx);
                rowsToRefresh.add(dtlIdx);
            }
        } finally {
            model.endInit();
        }

        if (rowsToRefresh.isEmpty()) {
            return;
        }
        // 第二阶段：每行刷新 2 个字段；行数较多时整体刷新显示 Entry
        if (rowsToRefresh.size() > 20) {
            mainView.updateView(DTL_ENTRY);
        } else {
            String unitKey = unitField + DTL_SUFFIX;
            String amtKey = amtField + DTL_SUFFIX;
            for (Integer idx : rowsToRefresh) {
                mainView.updateView(unitKey, idx);
                mainView.updateView(amtKey, idx);
            }
        }
    }

    /**
     * 按表单 ID 构造对应预算类型的金额计算模型；不支持的表单返回 null。
     */
    public static AmountCalcModel createCalcModel(String formId) {
        // Any other form gets null, which makes syncBackendPriceToDtl return without changes.
        if ("pmpd_materialbudget".equals(formId)) {
            return new MaterialBudgetAmountCalcModel();
        } else if ("pmpd_mfgcostbudget".equals(formId)) {
            return new MfgCostBudgetAmountCalcModel();
        }
        return null;
    }

    /**
     * 构建后端 Entry pk → 行号的映射（仅 pk 为 Long 的行）。
     */
    static Map<Long, Integer> buildBackendIndexMap(IDataModel model) {
        int rowCount = model.getEntryRowCount(BACKEND_ENTRY);
        // If two rows share a key, the later index overwrites the earlier one.
        Map<Long, Integer> map = new HashMap<>(rowCount);
        for (int i = 0; i < rowCount; i++) {
            DynamicObject row = model.getEntryRowEntity(BACKEND_ENTRY, i);
            if (row != null) {
                Object pkVal = row.getPkValue();
                // Rows whose key is missing or not a Long are left out of the map, so display rows
                // pointing at them are skipped.
                if (pkVal instanceof Long) {
                    map.put((Long) pkVal, i);
                }
            }
        }
        return map;
    }

}
