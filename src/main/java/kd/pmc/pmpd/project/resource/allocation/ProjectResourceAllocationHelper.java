/*
 * Scores manufacturing personnel against a set of required skills and a date window, and turns
 * project-team bills into resource allocation bills with one bill per responsible user,
 * reconciling any bills already pushed. Matching runs from personMatchInfo through the person
 * query, skill-rank scoring, the team-period query, a parallel per-person day-ratio calculation,
 * and packageFinalInfo. Pushing loads the team tree, compares teams that already have allocation
 * bills through comparePushResourceAllot, applies the gathered SQL deletes, inserts and bill
 * deletions, and then converts new or extra users through pushNewResourceAllot. The four
 * push*InfoMap fields build up results on this instance and are returned by reference, so a report
 * covers every push made on the same helper.
 */
package kd.pmc.pmpd.project.resource.allocation;

import com.google.common.primitives.Longs;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 项目团队推送资源配置单
 */

public class ProjectResourceAllocationHelper {
	/**
	 * One logger shared by all instances and by the static ratio helpers, which run on pool
	 * threads.
	 */
	private static Log logger = LogFactory.getLog(ProjectResourceAllocationHelper.class);
	/**
	 * Application id that queryPmpdParam pairs with the root organisation to read the keyresmanage
	 * parameter.
	 */
	private static final String APP_ID = "25UOO50T1AI2";
	/**
	 * Entity numbers below are used by every query, load, conversion and operation in this class;
	 * changing one redirects all of them.
	 */
	private String manuPersonEntity = "mpdm_manuperson";

	private String projectTeamEntity = "pmpd_projectteam";

	private String skillEntity = "mpdm_skilldefine";
	private String resourceAllocEntity = "pmpd_resource_alloc";

	private String boUserEntity = "bos_user";

	/**
	 * 已推送数据
	 */
	private Map<Long, List<Map<String, Object>>> pushInfoMap = new HashMap<>(16);

	/**
	 * 删除了分录的配置单信息
	 */
	private Map<Long, List<Map<String, Object>>> pushDeleteInfoMap = new HashMap<>(16);

	/**
	 * 有修改的配置单
	 */
	private Map<Long, List<Map<String, Object>>> pushUpdateInfoMap = new HashMap<>(16);

	/**
	 * put fail infos
	 */
	private Map<Long, List<Map<String, Object>>> pushFailInfoMap = new HashMap<>(16);


	/**
	 * 获取已审核项目团队中用户的入离团时间
	 *
	 * @param userIdSet 用户id
	 * @return 用户id|开始、结束时间、项目团队分录id、项目(多个)
	 */
	public Map<Long, List<Map<String, Object>>> getWorkQuery(Set<Long> userIdSet) {
		//用户人员及时间段
		Map<Long, List<Map<String, Object>>> result = new HashMap<>(16);

		// A null or empty set returns an empty map and runs no query.
		if (CollectionUtils.isNotEmpty(userIdSet)) {
			// Only team bills with billstatus C that list one of the given users in a sub-entry
			// are read.
			QFilter qFilter = new QFilter("entryentity.subentryentity.enterprisehmresposys", "in", userIdSet);
			qFilter.and("billstatus", "=", "C");
			String selectProperties = "pmpdproject,entryentity.id,entryentity.subentryentity.enterprisehmresposys,entryentity.subentryentity.addteamdata,entryentity.subentryentity.leaveteamdata";
			// The select mixes entry and sub-entry fields, so the data set yields one row per
			// sub-entry; a user in several entries or teams gets several list elements.
			try (DataSet queryDataSet = QueryServiceHelper.queryDataSet(this.getClass()
					.getName() + "queryPersonTime", projectTeamEntity, selectProperties, qFilter.toArray(), null)) {
				for (Row row : queryDataSet) {
					Long userId = row.getLong("entryentity.subentryentity.enterprisehmresposys");
					Long pmpdproject = row.getLong("pmpdproject");
					Long entryId = row.getLong("entryentity.id");
					Date start = row.getDate("entryentity.subentryentity.addteamdata");
					Date end = row.getDate("entryentity.subentryentity.leaveteamdata");
					// 拷贝开始、结束日期
					List<Map<String, Object>> list = result.computeIfAbsent(userId, k -> new ArrayList<>(10));
					Map<String, Object> tempMap = new HashMap<>(16);
					// Start and end may be null here, because unlike queryPersonTime this filter
					// does not require both dates.
					tempMap.put("start", start);
					tempMap.put("end", end);
					tempMap.put("entryId", entryId);
					tempMap.put("project", pmpdproject);
					list.add(tempMap);
				}
			}
		}
		return result;
	}


	/**
	 * 人员匹配
	 *
	 * @param skillIdAndproficiencyMap 项目团队申请资源技能要求
	 * @param paramMap                 人员匹配维度
	 * @return key:人员id
	 * value:skillqty-技能匹配度、timeqty-工时匹配度、resourceloadqty-资源负载率、comprehensiveqty-综合评分
	 */
	public Map<Long, Map<String, Object>> personMatchInfo(Map<Long, BigDecimal> skillIdAndproficiencyMap, Map<String, Object> paramMap) {
		Map<Long, Map<String, Object>> result = new HashMap<>(16);

		// A null skill map or null parameter map gives an empty result instead of an exception.
		if (null == skillIdAndproficiencyMap || null == paramMap) {
			return result;
		}
		//匹配时间段的开始时间
		Date startPeriod = (Date) paramMap.get("startPeriod");
		//匹配时间段的结束时间
		Date endPeriod = (Date) paramMap.get("endPeriod");
		//分录id,需要排除的id
		Long pmpdprojectteamf7 = (Long) paramMap.get("pmpdprojectteamf7");
		// The required skills are the map keys; the values are the required proficiency of each
		// skill and feed the skill-rank scoring.
		Set<Long> skillIdSet = skillIdAndproficiencyMap.keySet();
		if (CollectionUtils.isNotEmpty(skillIdSet)) {
			//key:制造人员id
			//value：用户及技能信息
			Map<Long, Map<String, Object>> manuPersonInfoMap = queryManuPersonInfoBySkillIds(skillIdSet);
			// When no person has any of the required skills the result stays empty and no time
			// query runs.
			if (manuPersonInfoMap.size() > 0) {
				//计算人员对技能的匹配度
				Map<Long, BigDecimal> personSkillMatchMap = personSkillMatch(skillIdAndproficiencyMap, manuPersonInfoMap);
				//匹配时间的数据
				Map<Long, List<Map<String, Date>>> userDataMap = queryPersonTime(manuPersonInfoMap, pmpdprojectteamf7);
				//时间匹配结果
				Map<Long, Map<String, BigDecimal>> personTimeMatchMap = personTimeMatch(startPeriod, endPeriod, userDataMap);
				//包装最终数据
				result = packageFinalInfo(manuPersonInfoMap, personSkillMatchMap, personTimeMatchMap);
			}
		}
		// Holds one entry per matched manufacturing person, or is empty when any earlier check
		// stopped the pipeline.
		return result;
	}

	/**
	 * 包装最终数据
	 *
	 * @param manuPersonInfoMap
	 * @param personSkillMatchMap
	 * @param personTimeMatchMap
	 * @return key:人员id
	 * * value:skillqty-技能匹配度、timeqty-工时匹配度、resourceloadqty-资源负载率、comprehensiveqty-人员综合评分
	 * 技能匹配度与工时匹配度均值之加权，单位为%。参考逻辑：如技能匹配度95%，工时匹配度87%，则综合评分 = 0.95*0.5 + 0.87*0.5 = 0.91，单位为%
	 */
	private Map<Long, Map<String, Object>> packageFinalInfo(Map<Long, Map<String, Object>> manuPersonInfoMap, Map<Long, BigDecimal> personSkillMatchMap, Map<Long, Map<String, BigDecimal>> personTimeMatchMap) {
		// Combines the per-person skill score and time ratios into one map per person, keyed by
		// manufacturing person id.
		Map<Long, Map<String, Object>> result = new HashMap<>(16);

		//遍历制造人员信息
		for (Map.Entry<Long, Map<String, Object>> manuPersonEntry : manuPersonInfoMap.entrySet()) {
			// The person id keys both score maps; queryPersonTime seeds a list for every person,
			// so every person has a time-ratio entry.
			Long personId = manuPersonEntry.getKey();
			//人员的技能分录信息
			List<Map<String, Object>> personEntryValue = (List<Map<String, Object>>) manuPersonEntry.getValue().get("entrys");
			//该人员的技能匹配度
			BigDecimal personSkillMatch = personSkillMatchMap.get(personId);
			//该人员的时间匹配度
			Map<String, BigDecimal> personTimeMatch = personTimeMatchMap.get(personId);
			// 工时匹配度（指定时间段内的闲置度,指标值越大，表示闲置率越大）
			BigDecimal uniqueDaysRatio = personTimeMatch.get("uniqueDaysRatio");
			// 资源负载率（指定时间段内的忙时度,指标值越大，表示工作最饱和）
			BigDecimal duplicatedDaysRatio = personTimeMatch.get("duplicatedDaysRatio");

			// timeqty is the idle share of the window and resourceloadqty the summed booked days
			// over window days; only timeqty goes into the combined score.
			Map<String, Object> tempMap = new HashMap<>(16);
			//技能匹配度
			tempMap.put("skillqty", personSkillMatch);
			//工时匹配度
			tempMap.put("timeqty", uniqueDaysRatio);
			//资源负载率
			tempMap.put("resourceloadqty", duplicatedDaysRatio);
			// 人员已匹配技能
			Set<Long> personSkillIdSet = new HashSet<>(16);
			// The person's skill entries are those returned by the skill-filtered query, so this
			// set holds which of the requested skills the person has.
			if (CollectionUtils.isNotEmpty(personEntryValue)) {
				for (Map<String, Object> stringObjectMap : personEntryValue) {
					// Duplicate skill ids collapse in the set, so a skill listed twice counts
					// once.
					personSkillIdSet.add((Long) stringObjectMap.get("skillId"));
				}
			}
			// Callers get the matched skill ids next to the scores.
			tempMap.put("personSkillIdSet", personSkillIdSet);
			//综合评分
			BigDecimal comprehensiveqty = personSkillMatch.add(uniqueDaysRatio);
			// Plain average of the skill score and idle ratio at scale 4, half-up; for example
			// 0.95 and 0.87 give 1.82 / 2 = 0.9100.
			comprehensiveqty = comprehensiveqty.divide(BigDecimal.valueOf(2), 4, RoundingMode.HALF_UP);

			// The combined score stored here never includes the load ratio.
			tempMap.put("comprehensiveqty", comprehensiveqty);
			// One result per person; iteration follows manuPersonInfoMap, a HashMap, so the order
			// is not meaningful.
			result.put(personId, tempMap);
		}
		// Keys match manuPersonInfoMap exactly.
		return result;
	}

	/**
	 * 时间匹配度计算(使用多线程)
	 *
	 * @param startPeriod 开始时间
	 * @param endPeriod   结束时间
	 * @param userDataMap 维度基础数据集合
	 * @return 时间匹配度
	 */
	private Map<Long, Map<String, BigDecimal>> personTimeMatch(Date startPeriod, Date endPeriod, Map<Long, List<Map<String, Date>>> userDataMap) {
		// Computes ratios per person in parallel with a pool sized to the available processors,
		// then gathers results on the calling thread.
		Map<Long, Map<String, BigDecimal>> result = new HashMap<>(16);
		//按CPU核数创建线程池
		ExecutorService executorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
		// Futures keep submission order; results are written to the plain result map only by this
		// thread, so the map needs no locking.
		List<Future<Map.Entry<Long, Map<String, BigDecimal>>>> futures = new ArrayList<>(10);
		// 创建任务并提交给线程池执行
		for (Map.Entry<Long, List<Map<String, Date>>> entry : userDataMap.entrySet()) {
			// Copied into locals so the lambda captures effectively final values.
			long userId = entry.getKey();
			// Each task receives only its own person's list, so the in-place sort in mergeRanges
			// never touches a list shared with another task.
			List<Map<String, Date>> dateRanges = entry.getValue();
			UUID uuid = UUID.randomUUID();
			// Random tag plus user id joins up the log lines one task writes from several helper
			// methods.
			String uuidStr = uuid.toString() + "--user--" + userId;
			futures.add(executorService.submit(() -> {
				// Runs on a pool thread; calculateRatios and its helpers are static and use only
				// arguments and local Calendar objects.
				Map<String, BigDecimal> ratios = calculateRatios(startPeriod, endPeriod, dateRanges, uuidStr);
				// Pairs the key with its ratios so the result can be rebuilt regardless of
				// completion order.
				return new AbstractMap.SimpleEntry<>(userId, ratios);
			}));
		}
		// 关闭线程池: submitted tasks still run, and the threads end even when a result below
		// throws.
		executorService.shutdown();
		for (Future<Map.Entry<Long, Map<String, BigDecimal>>> future : futures) {
			// submit never returns null, so every future is read.
			if (null == future) {
				continue;
			}
			Map.Entry<Long, Map<String, BigDecimal>> entry = null;
			try {
				// Blocks until that person's ratios are ready; waiting in submission order still
				// collects every result.
				entry = future.get();
			} catch (InterruptedException e) {
				// Interruption aborts the whole match with an unchecked exception.
				throw new RuntimeException(e);
			} catch (ExecutionException e) {
				// A failure inside any task, such as a null date, aborts the whole match.
				throw new RuntimeException(e);
			}
			// Later keys overwrite earlier ones; keys are unique because they come from a map's
			// key set.
			result.put(entry.getKey(), entry.getValue());
		}
		// Contains one ratio map per key of userDataMap.
		return result;
	}

	// 计算独有天数占比和重叠天数占比
	public static Map<String, BigDecimal> calculateRatios(Date startPeriod, Date endPeriod, List<Map<String, Date>> dateRanges, String uuidStr) {
		// Days covered at least once inside the window, after overlapping ranges are merged.
		int uniqueDays = calculateUniqueDays(startPeriod, endPeriod, dateRanges, uuidStr);
		// Days counted once per range, so overlapping assignments count twice.
		int duplicatedDays = calculateDuplicatedDays(startPeriod, endPeriod, dateRanges, uuidStr);
		//独有天数占比
		BigDecimal uniqueDaysRatio = calculateRatio(startPeriod, endPeriod, uniqueDays, uuidStr);
		//重叠天数占比
		BigDecimal duplicatedDaysRatio = calculateRatio(startPeriod, endPeriod, duplicatedDays, uuidStr);
		// Example: a 10-day window 1–10 Jan with ranges 1–5 and 4–8 gives 8 unique days (0.8) and
		// 10 duplicated days (1.0), so the stored values are 0.2 idle and 1.0 load.
		Map<String, BigDecimal> ratios = new HashMap<>();
		//1减掉即指定时间段内的闲置率度,指标值越大，表示闲置率越大
		ratios.put("uniqueDaysRatio", BigDecimal.ONE.subtract(uniqueDaysRatio));
		//表示工作最饱和
		ratios.put("duplicatedDaysRatio", duplicatedDaysRatio);

		// The load ratio can exceed 1 when ranges overlap heavily; the idle ratio ranges from 0 to
		// 1.
		return ratios;
	}

	/**
	 * 计算独有天数
	 *
	 * @param startPeriod 开始时间
	 * @param endPeriod   结束时间
	 * @param dateRanges  时间维度集合
	 * @param uuidStr     随机生成的id
	 * @return 独有天数
	 */
	public static int calculateUniqueDays(Date startPeriod, Date endPeriod, List<Map<String, Date>> dateRanges, String uuidStr) {
		// A null or empty list returns 0, which makes the idle ratio 1 for a person with no team
		// periods.
		int days = 0;
		if (CollectionUtils.isEmpty(dateRanges)) {
			return days;
		}
		// Ranges come back clamped to the window, sorted and non-overlapping, so adding their
		// lengths counts each day once.
		List<Date[]> cachedMergedRanges = mergeRanges(startPeriod, endPeriod, dateRanges);
		for (Date[] range : cachedMergedRanges) {

			// 计算合并后的天数
			LocalDate start = range[0].toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
			logger.info("kd.pmc.pmpd.project.resource.allocation.ProjectResourceAllocationHelper.calculateUniqueDays start:" + start + "|--" + uuidStr);
			LocalDate end = range[1].toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
			logger.info("kd.pmc.pmpd.project.resource.allocation.ProjectResourceAllocationHelper.calculateUniqueDays end:" + end + "|--" + uuidStr);
			// Inclusive count: 3 Jan to 5 Jan gives 5 − 3 + 1 = 3 days.
			days += (int) (end.toEpochDay() - start.toEpochDay()) + 1;
		}
		// Sum of the merged range lengths, never more than the window length.
		return days;
	}

	/**
	 * 计算重叠天数
	 *
	 * @param startPeriod 开始时间
	 * @param endPeriod   结束时间
	 * @param dateRanges  时间维度集合
	 * @param uuidStr     随机生成的id
	 * @return 重叠天数
	 */
	public static int calculateDuplicatedDays(Date startPeriod, Date endPeriod, List<Map<String, Date>> dateRanges, String uuidStr) {
		// A null or empty list returns 0, giving a load ratio of 0.
		int days = 0;
		if (CollectionUtils.isEmpty(dateRanges)) {
			return days;
		}

		// One Calendar is reused for every range of this call; it is local, so concurrent calls do
		// not share it.
		Calendar cal = Calendar.getInstance();
		// 计算重叠天数
		for (Map<String, Date> range : dateRanges) {
			// Both dates must be non-null; queryPersonTime reads only rows with both dates set.
			Date start = range.get("start");
			Date end = range.get("end");
			// 调整开始日期和结束日期至指定时间段内
			if (start.before(startPeriod)) {
				start = startPeriod;
			}
			if (end.after(endPeriod)) {
				end = endPeriod;
			}
			// 遍历两个日期之间的所有日期，计算天数
			cal.setTime(start);
			// Inclusive day walk; a range lying wholly outside the window has start after end
			// after clamping, so the loop runs zero times and adds nothing.
			while (!cal.getTime().after(end)) {
				days++;
				// Steps whole days from the start's time of day, so the last counted day is the
				// last step not after end.
				cal.add(Calendar.DAY_OF_YEAR, 1);
			}
		}
		// Overlaps are not merged, so two ranges sharing three days add those three days twice.
		return days;
	}

	// 合并时间区间的方法
	private static List<Date[]> mergeRanges(Date startPeriod, Date endPeriod, List<Map<String, Date>> dateRanges) {
		// Standard interval merge: sort by start, clamp to the window, then extend or append.
		List<Date[]> mergedRanges = new ArrayList<>();
		// 按照时间区间的开始时间进行排序
		dateRanges.sort(Comparator.comparing(map -> map.get("start")));
		for (Map<String, Date> range : dateRanges) {
			Date start = range.get("start");
			Date end = range.get("end");
			// 调整开始日期和结束日期至指定时间段内
			if (start.before(startPeriod)) {
				start = startPeriod;
			}
			if (end.after(endPeriod)) {
				end = endPeriod;
			}
			// After clamping, a range that lies wholly before or after the window ends up with
			// start after end and is dropped.
			if (start.after(end)){
				// 非法区间，跳过
				continue;
			}
			// 如果合并列表为空，直接添加当前区间
			if (mergedRanges.isEmpty()) {
				// The first valid range seeds the merged list.
				mergedRanges.add(new Date[]{start, end});
			} else {
				// 检查当前区间是否与最后一个合并区间重叠
				Date[] lastRange = mergedRanges.get(mergedRanges.size() - 1);
				// Only a start strictly after the last end opens a new range; touching ranges
				// merge. Adjacent days such as …–5 Jan and 6 Jan–… stay separate, yet their
				// lengths still add correctly.
				if (start.after(lastRange[1])) {
					// 如果不重叠，直接添加当前区间
					mergedRanges.add(new Date[]{start, end});
				} else {
					// 如果重叠，则合并当前区间到最后一个区间
					lastRange[1] = lastRange[1].after(end) ? lastRange[1] : end;
				}
			}
		}
		// Example: ranges 1–5, 3–8 and 10–12 in a window 1–31 give [1–8] and [10–12].
		return mergedRanges;
	}

	/**
	 * 计算天数占比
	 *
	 * @param startPeriod 开始时间
	 * @param endPeriod   结束时间
	 * @param days        天数
	 * @param uuidStr     随机生成的id
	 * @return 占比
	 */
	private static BigDecimal calculateRatio(Date startPeriod, Date endPeriod, int days, String uuidStr) {
		// The window length is counted by stepping day by day, inclusive of both ends, the same
		// way as calculateDuplicatedDays.
		Calendar cal = Calendar.getInstance();
		cal.setTime(startPeriod);
		int totalDays = 0;
		// 1 Jan to 10 Jan gives totalDays 10; if endPeriod precedes startPeriod, totalDays stays 0
		// and the division below throws ArithmeticException.
		while (!cal.getTime().after(endPeriod)) {
			totalDays++;
			cal.add(Calendar.DAY_OF_YEAR, 1);
		}
		logger.info("kd.pmc.pmpd.project.resource.allocation.ProjectResourceAllocationHelper.calculateRatio days:" + days + "|--" + uuidStr);
		// Scale 10, half-up: 8 days of 10 give 0.8000000000.
		return new BigDecimal(days).divide(new BigDecimal(totalDays), 10, RoundingMode.HALF_UP);
	}


	/**
	 * 查询人员已关联的项目团队开始、结束时间
	 *
	 * @param manuPersonInfoMap 制造人员基础数据集合
	 * @param pmpdprojectteamf7
	 * @return key:制造人员
	 * value:开始、结束时间
	 */
	private Map<Long, List<Map<String, Date>>> queryPersonTime(Map<Long, Map<String, Object>> manuPersonInfoMap, Long pmpdprojectteamf7) {
		// Result keys are manufacturing person ids, while the query works on user ids, so a
		// user-to-person map translates between them.
		Map<Long, List<Map<String, Date>>> result = new HashMap<>(16);
		// A null input map gives an empty result and no query.
		if (null != manuPersonInfoMap) {
			Map<Long, Long> userAndManuPersonMap = new HashMap<>(16);
			for (Map.Entry<Long, Map<String, Object>> entry : manuPersonInfoMap.entrySet()) {
				Long manuPersonId = entry.getKey();
				Map<String, Object> map = entry.getValue();
				Long userId = (Long) map.get("user");
				// If two persons share one user, the later one in iteration wins and the earlier
				// gets no periods.
				userAndManuPersonMap.put(userId, manuPersonId);
				// Every person is seeded with an empty list so that persons without team history
				// still reach the time calculation and score as fully idle.
				result.computeIfAbsent(manuPersonId, k -> new ArrayList<>(10));
			}
			// Only periods of team bills with status C count as existing workload.
			QFilter qFilter = new QFilter("entryentity.subentryentity.enterprisehmresposys", "in", userAndManuPersonMap.keySet());
			qFilter.and("billstatus", "=", "C");
			// Excludes the team entry being staffed, so its own sub-entries do not count as prior
			// load.
			qFilter.and("entryentity.id", "!=", pmpdprojectteamf7);
			// Both dates are required because the ratio helpers read start and end without null
			// checks.
			qFilter.and("entryentity.subentryentity.addteamdata", "is not null", null);
			qFilter.and("entryentity.subentryentity.leaveteamdata", "is not null", null);
			String selectProperties = "entryentity.subentryentity.enterprisehmresposys,entryentity.subentryentity.addteamdata,entryentity.subentryentity.leaveteamdata";
			try (DataSet queryDataSet = QueryServiceHelper.queryDataSet(this.getClass()
					.getName() + "queryPersonTime", projectTeamEntity, selectProperties, qFilter.toArray(), null)) {
				for (Row row : queryDataSet) {
					Long userId = row.getLong("entryentity.subentryentity.enterprisehmresposys");
					Date start = row.getDate("entryentity.subentryentity.addteamdata");
					Date end = row.getDate("entryentity.subentryentity.leaveteamdata");
					// Translates the row's user back to the person id seeded above.
					Long manuPersonId = userAndManuPersonMap.get(userId);
					// computeIfAbsent here normally finds the seeded list, since the filter only
					// returns the users in the map.
					List<Map<String, Date>> list = result.computeIfAbsent(manuPersonId, k -> new ArrayList<>(10));
					Map<String, Date> tempMap = new HashMap<>(16);
					tempMap.put("start", start);
					tempMap.put("end", end);
					list.add(tempMap);
				}
			}
		}
		// Logs the whole per-person period map after the query.
		logger.info("kd.pmc.pmpd.project.resource.allocation.ProjectResourceAllocationHelper.queryPersonTime result:" + result);
		return result;
	}

	/**
	 * 人员技能匹配度计算
	 *
	 * @param skillIdAndproficiencyMap 技能id以及要求的熟练度
	 * @param manuPersonInfoMap        制造人员基础数据集合
	 * @return key:人员id,value:匹配度
	 */
	public Map<Long, BigDecimal> personSkillMatch(Map<Long, BigDecimal> skillIdAndproficiencyMap, Map<Long, Map<String, Object>> manuPersonInfoMap) {
		// Skill score per person: each required skill's rank fraction is compared with the
		// person's rank fraction for that skill.
		Map<Long, BigDecimal> result = new HashMap<>(16);
		// No persons gives an empty result without querying skill definitions.
		if (manuPersonInfoMap.size() > 0) {
			// The key set is also the divisor in caculateFinalScore, so every requested skill
			// weighs equally.
			Set<Long> skillIdSet = skillIdAndproficiencyMap.keySet();
			//查询技能定义的熟练度信息
			//key:技能ID
			//value:熟练度分录(名称、编码、熟练度)
			Map<Long, List<Map<String, Object>>> skilldefineInfoMap = querySkillDefineInfoBySkillIds(skillIdSet);
			//预计算map转换
			Map<Long, Map<BigDecimal, BigDecimal>> proficiencyCompareMap = caculateProficiencyCompareMap(skilldefineInfoMap);
			//skilldefine基础数据计算
			Map<Long, BigDecimal> caculateSkillDefineInfo = caculateSkillDefineInfo(proficiencyCompareMap, skillIdAndproficiencyMap);
			//manuPerson人员计算
			Map<Long, Map<Long, BigDecimal>> caculateManuPersonInfo = caculateManuPersonInfo(proficiencyCompareMap, manuPersonInfoMap);
			//计算最终的值填入map
			result = caculateFinalScore(skillIdSet, caculateSkillDefineInfo, caculateManuPersonInfo);

		}
		// Keys are the manufacturing person ids from manuPersonInfoMap.
		return result;
	}

	/**
	 * 人员匹配度计算
	 *
	 * @param skillIdSet                技能id集合
	 * @param caculateSkillDefineInfo   skill基础数据整理
	 * @param caculateManuPersonInfo    manuperson整理
	 * @return 人员匹配度
	 */
	private Map<Long, BigDecimal> caculateFinalScore(Set<Long> skillIdSet, Map<Long, BigDecimal> caculateSkillDefineInfo, Map<Long, Map<Long, BigDecimal>> caculateManuPersonInfo) {
		// Averages, per person, the capped ratio of the person's skill rank fraction to the
		// required rank fraction.
		Map<Long, BigDecimal> result = new HashMap<>(16);
		// Missing inputs or no required skills give an empty map, which also avoids dividing by a
		// zero skill count.
		if (null == caculateManuPersonInfo || null == caculateSkillDefineInfo || CollectionUtils.isEmpty(skillIdSet)) {
			return result;
		}
		for (Map.Entry<Long, Map<Long, BigDecimal>> personEntry : caculateManuPersonInfo.entrySet()) {
			Long personId = personEntry.getKey();
			BigDecimal allScore;
			Map<Long, BigDecimal> personSkillMap = personEntry.getValue();
			allScore = BigDecimal.ZERO;
			for (Long skillId : skillIdSet) {
				// A required skill the person lacks scores 0.
				BigDecimal personSkill = null == personSkillMap.get(skillId) ? BigDecimal.ZERO : personSkillMap.get(skillId);
				// The required fraction must exist and be non-zero for the division, so every
				// requested skill needs a definition containing its required proficiency.
				BigDecimal skillDefine = caculateSkillDefineInfo.get(skillId);
				// Scale 10, half-up; person 0.5 against a required 0.75 gives 0.6666666667.
				BigDecimal score = personSkill.divide(skillDefine, 10, RoundingMode.HALF_UP);
				// 人员技能熟练度高的，取要求熟练度的满分占比
				score = score.compareTo(BigDecimal.ONE) > 0 ? BigDecimal.ONE : score;
				allScore = allScore.add(score);
			}
			// Example: skills A (0.6667) and B (person 1.0 over required 0.5 gives 2, capped to 1)
			// average to 0.8333333334.
			result.put(personId, allScore.divide(BigDecimal.valueOf(skillIdSet.size()), 10, RoundingMode.HALF_UP));
		}
		// Every person in caculateManuPersonInfo gets a score.
		return result;
	}


	/**
	 * 人员基础数据计算
	 *
	 * @param proficiencyCompareMap 熟悉程度对应的序列
	 * @param manuPersonInfoMap     制造人员基础数据集合
	 * @return key:人员id
	 * value:key:技能id
	 * value:熟练度-所在序列/序列的个数
	 */
	private Map<Long, Map<Long, BigDecimal>> caculateManuPersonInfo(Map<Long, Map<BigDecimal, BigDecimal>> proficiencyCompareMap, Map<Long, Map<String, Object>> manuPersonInfoMap) {
		// Converts each person's proficiency on each skill into that proficiency's rank divided by
		// the number of ranks the skill defines.
		Map<Long, Map<Long, BigDecimal>> result = new HashMap<>(16);
		// Null inputs give an empty map.
		if (null == manuPersonInfoMap || null == proficiencyCompareMap) {
			return result;
		}
		for (Map.Entry<Long, Map<String, Object>> personEntry : manuPersonInfoMap.entrySet()) {
			Long personId = personEntry.getKey();
			Map<Long, BigDecimal> personSkillMap = new HashMap<>(16);
			// Every person built by queryManuPersonInfoBySkillIds has an entrys list, because each
			// query row adds to it.
			List<Map<String, Object>> personSkillList = (List<Map<String, Object>>) personEntry.getValue().get("entrys");
			for (Map<String, Object> stringObjectMap : personSkillList) {
				Object skillIdObj = stringObjectMap.get("skillId");
				Object proficiencyObj = stringObjectMap.get("proficiency");
				// Entries without a skill id are skipped.
				if (null == skillIdObj) {
					continue;
				}
				Long skillId = (Long) skillIdObj;
				// A missing proficiency is looked up as zero.
				BigDecimal proficiency = null == proficiencyObj ? BigDecimal.ZERO : (BigDecimal) proficiencyObj;
				// proficiencyCompareMap is keyed by the requested skill ids; HashMap lookup on
				// BigDecimal keys uses equals, which also compares scale, so the person's
				// proficiency must match a defined value exactly; any other value ranks zero.
				Map<BigDecimal, BigDecimal> map = proficiencyCompareMap.get(skillId);
				BigDecimal proficiencySeq = map.getOrDefault(proficiency, BigDecimal.ZERO);
				//熟练度序列个数
				int size = map.size();
				// Example: a skill defining proficiencies 1, 2, 3, 4 and a person at 2 gives 2 / 4
				// = 0.5.
				personSkillMap.put(skillId, proficiencySeq.divide(BigDecimal.valueOf(size), 10, RoundingMode.HALF_UP));
			}
			// A person's skill map is replaced, not merged, if the person id repeats.
			result.put(personId, personSkillMap);
		}
		// Keys are manufacturing person ids, values map skill id to rank fraction.
		return result;
	}

	/**
	 * 预计算值
	 *
	 * @param skilldefineInfoMap 技能以及对应的熟练度信息map
	 * @return key:skill id
	 * map:key:熟练度
	 * value:熟练度对应的序列
	 */
	private Map<Long, Map<BigDecimal, BigDecimal>> caculateProficiencyCompareMap(Map<Long, List<Map<String, Object>>> skilldefineInfoMap) {
		// Builds, per skill definition, a map from each proficiency value to its 1-based rank in
		// ascending order.
		Map<Long, Map<BigDecimal, BigDecimal>> result = new HashMap<>(16);
		// A null input map gives an empty result.
		if (null == skilldefineInfoMap) {
			return result;
		}
		for (Map.Entry<Long, List<Map<String, Object>>> entry : skilldefineInfoMap.entrySet()) {
			// Each key is a skill definition id.
			Long key = entry.getKey();
			List<Map<String, Object>> skilldefineInfoEntryList = entry.getValue();
			//按熟悉程度进行排序
			sortListByMapProperty(skilldefineInfoEntryList, "proficiency");
			//预计算整理
			//序列
			int seq = 0;
			// A fresh rank map per skill, so ranks restart at 1 for every skill.
			Map<BigDecimal, BigDecimal> tempMap = new HashMap<>(16);
			for (Map<String, Object> map : skilldefineInfoEntryList) {
				//熟练度map,key-熟练度,value:序列.BigDecimal类型
				Object proficiencyObj = map.get("proficiency");
				// Entries without a proficiency get no rank.
				if (null != proficiencyObj) {
					// Ranks increase only for entries that have a value, so the ranks stay
					// contiguous.
					++seq;
					BigDecimal proficiency = (BigDecimal) proficiencyObj;
					// Equal values overwrite each other with the higher rank, and the map size
					// then counts distinct values; for proficiencies 3, 1, 2 the ranks are 1→1,
					// 2→2, 3→3.
					tempMap.put(proficiency, BigDecimal.valueOf(seq));
				}
			}
			// Result maps each skill id to its proficiency ranks.
			result.put(key, tempMap);
		}
		// Keys are skill definition ids, values map proficiency to rank.
		return result;
	}

	/**
	 * skill-define基础数据计算
	 *
	 * @param proficiencyCompareMap    熟悉程度对应的序列
	 * @param skillIdAndproficiencyMap 技能id以及要求的熟练度
	 * @return key-技能id， value-该技能的要求的熟练度对应的序列/序列个数
	 */
	public Map<Long, BigDecimal> caculateSkillDefineInfo(Map<Long, Map<BigDecimal, BigDecimal>> proficiencyCompareMap, Map<Long, BigDecimal> skillIdAndproficiencyMap) {
		// Converts each required proficiency into its rank fraction within the skill's definition.
		Map<Long, BigDecimal> result = new HashMap<>(16);
		// Null inputs give an empty map.
		if (null == proficiencyCompareMap || null == skillIdAndproficiencyMap) {
			return result;
		}
		for (Map.Entry<Long, BigDecimal> entry : skillIdAndproficiencyMap.entrySet()) {
			Long skillId = entry.getKey();
			BigDecimal proficiency = entry.getValue();
			// Each requested skill must have a definition row, or the size call below has nothing
			// to work on.
			Map<BigDecimal, BigDecimal> proficiencyMap = proficiencyCompareMap.get(skillId);
			//熟悉度序列数量
			int size = proficiencyMap.size();
			//要求的熟悉度对应的序列
			BigDecimal proficiencySeq = proficiencyMap.get(proficiency);
			// Example: required proficiency ranked 3 of 4 gives 0.75; the lookup depends on
			// BigDecimal equality, so value and scale must both match.
			result.put(skillId, proficiencySeq.divide(BigDecimal.valueOf(size), 10, RoundingMode.HALF_UP));
		}
		// Keys follow the requested skill ids.
		return result;
	}

	/**
	 * 对List<Map<String, Object>>按照Map中的属性大小进行排序
	 *
	 * @param list         需要排序的列表
	 * @param propertyName 用于比较的属性名
	 */
	private void sortListByMapProperty(List<Map<String, Object>> list, String propertyName) {
		// Sorts the caller's list in place, ascending by natural order of the property; values
		// must be mutually Comparable.
		list.sort(Comparator.comparing(map -> (Comparable) map.get(propertyName)));
	}

	/**
	 * skill-define基础数据查询
	 *
	 * @param skillIdSet 用于查询的skill-define 集合
	 * @return key-技能id， value:熟练度分录(skillproname-熟练度名称、proficiency-熟练度值、skillpronumber-熟练度编码)
	 */
	private Map<Long, List<Map<String, Object>>> querySkillDefineInfoBySkillIds(Set<Long> skillIdSet) {
		// Reads every proficiency entry of the given skill definitions, grouped by definition id.
		Map<Long, List<Map<String, Object>>> result = new HashMap<>(16);
		// An empty or null set skips the query.
		if (CollectionUtils.isNotEmpty(skillIdSet)) {
			QFilter qFilter = new QFilter("id", "in", skillIdSet);
			String selectProperties = "id,skillproficiencyentry.skillpronumber,skillproficiencyentry.skillproname,skillproficiencyentry.proficiency";
			try (DataSet dataset = QueryServiceHelper.queryDataSet(this.getClass()
					.getName() + "queryManuPersonInfoBySkillIds", skillEntity, selectProperties, qFilter.toArray(), null)) {
				for (Row row : dataset) {
					// One row per proficiency entry, so a definition with four levels yields four
					// rows under one key.
					Long skillDefineId = row.getLong("id");
					String skillpronumber = row.getString("skillproficiencyentry.skillpronumber");
					String skillproname = row.getString("skillproficiencyentry.skillproname");
					BigDecimal proficiency = row.getBigDecimal("skillproficiencyentry.proficiency");
					List<Map<String, Object>> list = result.computeIfAbsent(skillDefineId, k -> new ArrayList<>(10));
					Map<String, Object> entryMap = new HashMap<>(16);
					entryMap.put("skillproname", skillproname);
					// The proficiency value is what caculateProficiencyCompareMap ranks; the name
					// and number ride along.
					entryMap.put("proficiency", proficiency);
					entryMap.put("skillpronumber", skillpronumber);
					list.add(entryMap);
				}
			}
		}
		// Skills without definition rows are absent from the map.
		return result;
	}

	/**
	 * 查询应用参数keyresmanage，是否关键资源可被项目团队申请
	 *
	 * @return 参数值
	 */
	public Object queryPmpdParam() {
		// Read from the cached application parameters of the root organisation; the raw value is
		// returned and the caller casts it.
		return SystemParamServiceHelper.
				loadAppParameterFromCache(new AppParam(APP_ID, OrgUnitServiceHelper.getRootOrgId()), "keyresmanage");
	}

	/**
	 * manu-Person基础数据查询
	 *
	 * @param skillIdSet 用于查询的skill-define 集合
	 * @return key:制造人员id
	 * value:
	 * key：user
	 * value:用户id
	 * key:entrys
	 * value:技能相关数据
	 */
	private Map<Long, Map<String, Object>> queryManuPersonInfoBySkillIds(Set<Long> skillIdSet) {
		// Groups manufacturing persons having any of the given skills into a map of user id and
		// skill entries.
		Map<Long, Map<String, Object>> result = new HashMap<>(16);
		// A null or empty skill set returns an empty map.
		if (CollectionUtils.isNotEmpty(skillIdSet)) {
			// Filters on the skill entry, so rows returned carry the requested skills.
			QFilter qFilter = new QFilter("personskillentity.skill", "in", skillIdSet);
			//参数开启时只查询非关键资源
			Object keyresmanageObj = queryPmpdParam();
			// A missing parameter counts as off; a non-Boolean value would fail the cast.
			boolean isKeyResource = null == keyresmanageObj ? false : (boolean) keyresmanageObj;
			if (isKeyResource) {
				// With the parameter on, only persons whose keyresource field equals "0" are
				// returned.
				qFilter.and("keyresource", "=", "0");
			}

			String selectProperties = "id,user,personskillentity.skill,personskillentity.skillproficiency.proficiency";
			try (DataSet dataset = QueryServiceHelper.queryDataSet(this.getClass()
					.getName() + "queryManuPersonInfoBySkillIds", manuPersonEntity, selectProperties, qFilter.toArray(), null)) {
				// One row per person and skill entry; a person with three matching skills appears
				// three times.
				for (Row row : dataset) {
					Long manuPersonId = row.getLong("id");
					Long skillId = row.getLong("personskillentity.skill");
					BigDecimal proficiency = row.getBigDecimal("personskillentity.skillproficiency.proficiency");
					// Groups rows by person id.
					Map<String, Object> map = result.computeIfAbsent(manuPersonId, k -> new HashMap<>(16));
					// Rewritten on every row with the same person's user.
					map.put("user", row.getLong("user"));
					// The entry list is created on the first row of a person and grows with each
					// later row.
					List<Map<String, Object>> list = (List<Map<String, Object>>) map.get("entrys");
					if (null == list) {
						list = new ArrayList<>(10);
					}
					Map<String, Object> tempMap = new HashMap<>(16);
					tempMap.put("skillId", skillId);
					tempMap.put("proficiency", proficiency);
					list.add(tempMap);
					// Putting the list back is needed for the first row, when it was just created.
					map.put("entrys", list);
				}
			}

		}
		// Keys are manufacturing person ids; each value holds user and entrys.
		return result;
	}


	/**
	 * 根据项目团队id查询信息
	 *
	 * @param teamIdSet 团队id
	 * @return List<Map ( projectId / teamId / entryList(entryId / subEntryList) )
	 */
	public List<Map<String, Object>> queryProjectTeamInfoByTeamId(Set<Long> teamIdSet) {
		// Builds a tree: one map per team with projectId, teamId and entryList; each entry holds
		// entryId and a subEntryList of people and dates.
		List<Map<String, Object>> result = new ArrayList<>(10);
		// An empty or null id set returns an empty list and no query.
		if (CollectionUtils.isNotEmpty(teamIdSet)) {
			QFilter qFilter = new QFilter("id", "in", teamIdSet);
			String selectProperties = "id,pmpdproject.id,entryentity.id,entryentity.subentryentity.enterprisehmresposys,entryentity.subentryentity.addteamdata,entryentity.subentryentity.leaveteamdata,entryentity.subentryentity.id";
			try (DataSet queryDataSet = QueryServiceHelper.queryDataSet(this.getClass()
					.getName() + "queryProjectTeamInfoByProjectId", projectTeamEntity, selectProperties, qFilter.toArray(), null)) {
				// One row per sub-entry, so team and entry ids repeat across rows and are merged
				// below.
				for (Row row : queryDataSet) {
					Long projectId = row.getLong("pmpdproject.id");
					Long teamId = row.getLong("id");

					Long entryId = row.getLong("entryentity.id");
					Long enterprisehmresposys = row.getLong("entryentity.subentryentity.enterprisehmresposys");
					Long subEntryId = row.getLong("entryentity.subentryentity.id");
					Date addteamdata = row.getDate("entryentity.subentryentity.addteamdata");
					Date leaveteamdata = row.getDate("entryentity.subentryentity.leaveteamdata");
					// 维护entryList信息至项目-团队内
					Map<String, Object> billMap = findInnerMap(teamId, "teamId", result);
					if (0 == billMap.size()) {
						result.add(billMap);
					}
					// Absent on a team's first row; created here and attached to the team map
					// below.
					List<Map<String, Object>> entryList = (List<Map<String, Object>>) billMap.get("entryList");
					if (null == entryList) {
						entryList = new ArrayList<>(10);
					}
					// 维护entryInfo信息至项目-团队内
					Map<String, Object> entryInnerMap = findInnerMap(entryId, "entryId", entryList);
					if (0 == entryInnerMap.size()) {
						entryList.add(entryInnerMap);
					}
					// Absent on an entry's first row; created here and attached below.
					List<Map<String, Object>> subEntryList = (List<Map<String, Object>>) entryInnerMap.get("subEntryList");
					if (null == subEntryList) {
						subEntryList = new ArrayList<>(10);
					}
					// 维护subEntryInfo信息至项目-团队内
					Map<String, Object> subEntryInfoMap = new HashMap<>(16);
					subEntryInfoMap.put("enterprisehmresposys", enterprisehmresposys);
					subEntryInfoMap.put("addteamdata", addteamdata);
					subEntryInfoMap.put("leaveteamdata", leaveteamdata);
					subEntryInfoMap.put("subEntryId", subEntryId);
					subEntryList.add(subEntryInfoMap);
					// These puts are repeated on every row with the same values; they attach the
					// lists created on first rows and set the keys that later lookups match on.
					entryInnerMap.put("subEntryList", subEntryList);
					entryInnerMap.put("entryId", entryId);
					billMap.put("entryList", entryList);
					billMap.put("projectId", projectId);
					billMap.put("teamId", teamId);
				}
			}
		}
		// Team order follows first appearance in the data set.
		return result;
	}

	/**
	 * 查找数据
	 *
	 * @param compare      比较目标
	 * @param compareKey   比较属性
	 * @param list
	 * @return 查找到的数据；不存在返回空map
	 */
	public Map<String, Object> findInnerMap(Long compare, String compareKey,
											List<Map<String, Object>> list) {
		// Never returns null: either the live map from the list, so changes are visible in the
		// list, or a new empty map.
		Map<String, Object> result = new HashMap<>(16);
		// Empty list, null target or empty key gives the empty map.
		if (CollectionUtils.isEmpty(list) || null == compare || StringUtils.isEmpty(compareKey)) {
			return result;
		}
		for (Map<String, Object> map : list) {
			Object projectIdObj = map.get(compareKey);
			// Uses Long.equals, so a stored value of another numeric type never matches.
			if (compare.equals(projectIdObj)) {
				result = map;
				break;
			}
		}
		// The first match wins if several maps share the value.
		return result;
	}

	/**
	 * 项目团队推送项目资源配置单
	 *
	 * @param projectTeamIdSet 项目团队id集合
	 * @return code-状态码(0000-成功,0002-未查询到推送信息,0001-传参为空,9999-存在推送失败)，message-提示信息,isSuccess-是否成功,
	 * pushInfo/pushFailInfo/pushDeleteInfo/pushUpdateInfo-推送、失败、删除、修改的配置单信息
	 */
	public Map<String, Object> projectTeamPushProjectResourceAllocation(Set<Long> projectTeamIdSet) {
		// Status codes: 0000 success, 0001 empty input, 0002 no team data, 9999 when any save
		// failed.
		Map<String, Object> result = new HashMap<>(16);
		String code = "0000";
		String message = ResManager.loadKDString("操作成功。", "ProjectResourceAllocationHelper_0", "mmc-pmpd-business");
		boolean isSuccess = true;
		// Null or empty input jumps to code 0001.
		if (CollectionUtils.isNotEmpty(projectTeamIdSet)) {
			List<Map<String, Object>> projectTeamInfos = queryProjectTeamInfoByTeamId(projectTeamIdSet);
			// No team rows for the ids gives 0002 and nothing is pushed.
			if (CollectionUtils.isEmpty(projectTeamInfos)) {
				//未查询到推送数据
				code = "0002";
				message = ResManager.loadKDString("项目团队查询为空。", "ProjectResourceAllocationHelper_1", "mmc-pmpd-business");
				isSuccess = false;
			} else {
				//已经推送的数据
				QFilter qFilter = new QFilter("sourcebillid", "in", projectTeamIdSet);
				String selectProperties = "resourcemanager,sourcebillid,entryentity.pmpdprojectteamf7,billstatus,userfield,billno";
				// Ordering by billstatus then createtime decides which modifiable bill
				// comparePushResourceAllot keeps, since it takes the last matching one.
				DynamicObject[] resourceAllotBills = BusinessDataServiceHelper.load(resourceAllocEntity, selectProperties, qFilter.toArray(), "billstatus,createtime");

				//未推送的团队信息与需新增配置单的团队信息
				List<Map<String, Object>> newProjectTeamInfos = new ArrayList<>(16);
				// Collects users of already-pushed teams who need a whole new bill.
				List<Map<String, Object>> addProjectTeamInfos = new ArrayList<>(16);
				//key:团队分录id, value:分录对应的用户id
				Map<Long, Set<Long>> teamEntryPersonMap = getTeamEntryPersonMap(projectTeamInfos);

				// 所有的用户id
				Set<Long> userIdSet = new HashSet<>(16);
				// Every remark user across all teams, loaded once for setting managers on new
				// bills.
				for (Set<Long> set : teamEntryPersonMap.values()) {
					userIdSet.addAll(set);
				}
				// 查询所有用户的动态对象
				Map<Object, DynamicObject> userDynMap = queryUserDynMap(userIdSet);
				//pmc数据库路由
				DBRoute pmcDBRoute = new DBRoute("pmc");

				//是否存在删除数据
				List<Object[]> paramList = new ArrayList<>(10);
				// Insert rows are bill id, team entry id and a slot for a generated entry id.
				List<Object[]> insertParamList = new ArrayList<>(10);
				// Bills whose entries would all be removed; they are deleted as whole bills.
				Set<Long> deleteResourceAllotBillIdSet = new HashSet<>(16);
				// Each team is either new, if no bill points to it, or compared against its
				// existing bills.
				for (Map<String, Object> projectTeamInfo : projectTeamInfos) {
					Long projectTeamId = (Long) projectTeamInfo.get("teamId");
					List<Map<String, Object>> entryList = (List<Map<String, Object>>) projectTeamInfo.get("entryList");
					boolean isPushed = false;
					//已经推送过的项目资源配置单
					List<DynamicObject> pushedResourceAllotBillList = new ArrayList<>(10);
					// Linear scan of all loaded bills for each team.
					for (DynamicObject resourceAllotBill : resourceAllotBills) {
						//配置单对应的项目团队id
						Long sourcebillid = resourceAllotBill.getLong("sourcebillid");
						if (projectTeamId.equals(sourcebillid)) {
							isPushed = true;
							pushedResourceAllotBillList.add(resourceAllotBill);
						}
					}
					// A team without bills is pushed in full, split by user.
					if (!isPushed) {
						//未曾推送
						newProjectTeamInfos.add(projectTeamInfo);
					} else {
						//已经推送
						comparePushResourceAllot(entryList, teamEntryPersonMap, addProjectTeamInfos, pushedResourceAllotBillList, projectTeamId, paramList, insertParamList, deleteResourceAllotBillIdSet);
					}
				}
				// Removes allocation entry rows directly with SQL by entry primary key; bills
				// already loaded in memory are not refreshed.
				if (!paramList.isEmpty()) {
					// Runs against the pmc route in one batch.
					DB.executeBatch(pmcDBRoute, "delete from t_pmpd_source_ent where FEntryID=?", paramList);
				}
				// New entries on existing modifiable bills are written by SQL, so each needs an id
				// generated first.
				if (CollectionUtils.isNotEmpty(insertParamList)) {
					int size = insertParamList.size();
					// One id per insert row, generated for the dotted entity path.
					List<Long> pkValues = genPkValues(size, "pmpd_resource_alloc", "entryentity", "subentryentity");
					int index = 0;
					for (Object[] objects : insertParamList) {
						// Fills the third slot left null in comparePushResourceAllot, matching the
						// insert's column order.
						objects[2] = pkValues.get(index);
						index++;
					}
					// Columns are the bill id, the team entry id and the new entry id.
					String insertSql = "insert into t_pmpd_source_ent(fid,fpmpdprojectteamf7id,fentryid)values(?,?,?)";
					// Runs against the pmc route in one batch.
					DB.executeBatch(pmcDBRoute, insertSql, insertParamList);
				}
				// Deletes bills whose entries were all removed, through the delete operation with
				// the same options as the save below.
				if (CollectionUtils.isNotEmpty(deleteResourceAllotBillIdSet)) {
					OperateOption option = OperateOption.create();
					option.setVariableValue("ishasright", "true");
					option.setVariableValue("ignorewarn", "true");
					option.setVariableValue("ignoreinteraction", "true");
					option.setVariableValue("needlog", "true");
					option.setVariableValue("ignoreValidation", "true");
					OperationResult deleteResult = OperationServiceHelper.executeOperate("delete", resourceAllocEntity, deleteResourceAllotBillIdSet.toArray(), option);
					// A failed delete is logged and turns the code to 9999.
					if (!deleteResult.isSuccess()) {
						code = "9999";
						StringBuilder errormsg = new StringBuilder();
						errormsg.append(ResManager.loadKDString("操作失败：", "ProjectResourceAllocationHelper_3", "mmc-pmpd-business"));
						ValidateResultCollection validateResultCollection = deleteResult.getValidateResult();
						List<ValidateResult> validateErrors = validateResultCollection.getValidateErrors();
						String operationMessage = deleteResult.getMessage();
						// Uses the operation message when present, otherwise the interaction
						// context's simple message.
						if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(operationMessage)) {
							errormsg.append(operationMessage);
						} else {
							operationMessage = deleteResult.getInteractionContext()
									.getSimpleMessage();
							errormsg.append(operationMessage);
						}
						// Appends every validation error message.
						for (ValidateResult validateResult : validateErrors) {
							List<OperateErrorInfo> allErrorInfo = validateResult.getAllErrorInfo();
							for (OperateErrorInfo operateErrorInfo : allErrorInfo) {
								errormsg.append(operateErrorInfo.getMessage());
							}
						}
						// Logged as one line.
						logger.error(errormsg.toString());
					}
				}
				// New teams become one push item per remark user (pushType new).
				List<Map<String, Object>> splitNewProjectTeamInfos = new ArrayList<>(10);
				splitNewProjectTeamInfos.addAll(splitNewProjectTeamInfos(newProjectTeamInfos, teamEntryPersonMap));
				// Users of already-pushed teams who lack a modifiable bill are added (pushType
				// add); both kinds go through one conversion call.
				splitNewProjectTeamInfos.addAll(addProjectTeamInfos);
				if (CollectionUtils.isNotEmpty(splitNewProjectTeamInfos)) {
					// A conversion failure throws KDBizException out of this method, after the SQL
					// deletes, inserts and bill deletions above have already run.
					pushNewResourceAllot(splitNewProjectTeamInfos, userDynMap);
				}
			}
		} else {
			// Empty input skips all work.
			code = "0001";
			message = ResManager.loadKDString("项目团队传参为空。", "ProjectResourceAllocationHelper_2", "mmc-pmpd-business");
			isSuccess = false;
		}
		// isSuccess only reflects the input checks; save failures show up through code 9999 and
		// pushFailInfo, failed bill deletions through code 9999.
		result.put("message", message);
		result.put("isSuccess", isSuccess);
		result.put("pushInfo", pushInfoMap);
		// Code becomes 9999 whenever the instance's failure map is non-empty, including entries
		// from earlier calls on the same helper.
		if (pushFailInfoMap.size() > 0) {
			code = "9999";
		}
		result.put("code", code);
		// Maps are the instance fields themselves, keyed by source team id.
		result.put("pushFailInfo", pushFailInfoMap);
		// 被删除的配置单信息
		result.put("pushDeleteInfo", pushDeleteInfoMap);
		// 有修改的配置单信息
		result.put("pushUpdateInfo", pushUpdateInfoMap);
		// The result map is always returned, with all four info maps present.
		return result;
	}

	/**
	 * 查询所有用户的动态对象
	 *
	 * @param userIdSet
	 * @return
	 */
	private Map<Object, DynamicObject> queryUserDynMap(Set<Long> userIdSet) {
		// Cached load of the user entity by primary key; the map keys are the loaded users'
		// primary keys.
		return BusinessDataServiceHelper.loadFromCache(userIdSet.toArray(), boUserEntity);
	}

	/**
	 * 已推送成功的项目团队分录，与资源配置单比较，增加、删除、修改资源配置单
	 *
	 * @param entryList                团队分录信息
	 * @param teamEntryPersonMap       团队分录对应的人员信息
	 * @param addProjectTeamInfos      需新增配置单的项目团队信息
	 * @param pushedResourceAllotBills 存在的项目资源配置单
	 * @param paramList                删除条件集合
	 * @param insertParamList          新增条件集合
	 */
	private void comparePushResourceAllot(List<Map<String, Object>> entryList, Map<Long, Set<Long>> teamEntryPersonMap, List<Map<String, Object>> addProjectTeamInfos, List<DynamicObject> pushedResourceAllotBills, Long projectTeamId, List<Object[]> paramList, List<Object[]> insertParamList, Set<Long> deleteResourceAllotBillIdSet) {
		//用户与团队分录的对应关系
		Map<Long, Set<Long>> userAndEntryMap = getUserAndEntryMap(entryList, teamEntryPersonMap);
		// First pass: for each current team user, reconcile the user's own bills with the entries
		// the user should hold.
		for (Map.Entry<Long, Set<Long>> userEntry : userAndEntryMap.entrySet()) {
			Long userId = userEntry.getKey();
			Set<Long> entryIds = userEntry.getValue();
			//快照
			Set<Long> copy = new HashSet<>(16);
			for (Long aLong : entryIds) {
				copy.add(aLong);
			}
			//配置单中已存在的团队分录id
			Set<Long> pushEntryIds = new HashSet<>(16);
			//本次修改的配置单
			DynamicObject updateAllotBill = null;

			//删除存在的多余的成员
			for (DynamicObject allotBill : pushedResourceAllotBills) {
				//非已审核的配置单才可修改
				boolean changeFlag = !"C".equals(allotBill.getString("billstatus"));
				// Bills without a manager are skipped in both passes.
				DynamicObject managerDyn = allotBill.getDynamicObject("resourcemanager");
				//避免管理者为空
				if (null != managerDyn) {
					Long managerId = (Long) managerDyn.getPkValue();
					// A bill belongs to this user when its manager is the user.
					if (userId.equals(managerId)) {
						//该用户对应的配置单
						if (changeFlag) {
							// With several modifiable bills for one user, the last in load order
							// receives additions.
							updateAllotBill = allotBill;
						}
						// Bill entries link to team entries through pmpdprojectteamf7.
						DynamicObjectCollection entrys = allotBill.getDynamicObjectCollection("entryentity");
						if (null != entrys) {
							for (DynamicObject entry : entrys) {
								Object pkValue = entry.getPkValue();
								//项目团队分录
								DynamicObject pmpdprojectteamf7 = entry.getDynamicObject("pmpdprojectteamf7");
								// An entry still linked to one of the user's team entries is kept,
								// and recorded as already covered even on a bill in status C.
								if (null != pmpdprojectteamf7 && entryIds.contains(pmpdprojectteamf7.getLong("id"))) {
									//存在对应数据则不修改
									pushEntryIds.add(pmpdprojectteamf7.getLong("id"));
								} else {
									//不同的数据进行修改
									if (changeFlag) {
										// On a modifiable bill, entries no longer matching the
										// user are queued for SQL deletion and reported.
										paramList.add(new Object[]{pkValue});
										//记录被删除分录的配置单
										Map<String, Object> pushInfo = new HashMap<>(16);
										pushInfo.put("billno", allotBill.getString("billno"));
										// The manager was checked non-null above, so these reads
										// have an object to work on.
										pushInfo.put("resourcemanager", allotBill.getDynamicObject("resourcemanager").getLong("id"));
										pushInfo.put("resourcemanagername", allotBill.getDynamicObject("resourcemanager").getString("name"));
										//projectteamId
										Long sourceBillId = allotBill.getLong("sourcebillid");
										// Delete reports are grouped by the bill's source team id.
										List<Map<String, Object>> list = pushDeleteInfoMap.computeIfAbsent(sourceBillId, k -> new ArrayList<>(10));
										list.add(pushInfo);
									}
								}
							}
							// Whether the bill is left empty is decided by the second pass, after the
							// entries added below.
						}

					}
				}
			}
			//要添加的数据
			copy.removeAll(pushEntryIds);
			// Entries that no bill of this user covers yet.
			if (copy.size() > 0) {
				//待加入的数据
				if (null != updateAllotBill) {
					//本来就存在的则新增成员
					boolean flag = false;
					// Adds to the modifiable bill: the SQL insert persists the row, and the
					// in-memory addNew lets the second pass below see the entry as kept.
					DynamicObjectCollection allotBillEntrys = updateAllotBill.getDynamicObjectCollection("entryentity");
					//新增的分录，第三个参数为稍后生成的分录id
					for (Long entryId : copy) {
						// Third slot is filled with a generated id before the batch insert.
						Object[] objects = {updateAllotBill.getLong("id"), entryId, null};
						insertParamList.add(objects);
						DynamicObject addNew = allotBillEntrys.addNew();
						// Stores the raw Long id, which is why the second pass accepts both Long
						// and DynamicObject.
						addNew.set("pmpdprojectteamf7", entryId);
						flag = true;
					}
					// Recorded in the update report once per bill per user.
					if (flag) {
						//修改的配置单
						Map<String, Object> pushInfo = new HashMap<>(16);
						pushInfo.put("billno", updateAllotBill.getString("billno"));
						pushInfo.put("resourcemanager", updateAllotBill.getDynamicObject("resourcemanager").getLong("id"));
						pushInfo.put("resourcemanagername", updateAllotBill.getDynamicObject("resourcemanager").getString("name"));
						// billid lets callers locate the updated bill.
						pushInfo.put("billid", updateAllotBill.getPkValue());
						//projectteamId
						Long sourceBillId = updateAllotBill.getLong("sourcebillid");
						// Update reports are grouped by the bill's source team id.
						List<Map<String, Object>> list = pushUpdateInfoMap.computeIfAbsent(sourceBillId, k -> new ArrayList<>(10));
						list.add(pushInfo);
					}
				} else {
					//需要新增
					Map<String, Object> singleBillMap = new HashMap<>(16);
					singleBillMap.put("userId", userId);
					singleBillMap.put("teamId", projectTeamId);
					// The set here holds only uncovered entry ids, not the full entry list.
					singleBillMap.put("entryList", copy);
					singleBillMap.put("pushType", "add");
					addProjectTeamInfos.add(singleBillMap);
				}
			}
		}
		// Second pass over every modifiable bill: covers managers who are no longer among the
		// team's users, which the first pass never visits, and deletes every bill left empty.
		for (DynamicObject allotBill : pushedResourceAllotBills) {
			Long billId = (Long) allotBill.getPkValue();

			//非已审核的配置单才可修改
			boolean changeFlag = !"C".equals(allotBill.getString("billstatus"));
			// Bills in status C are never trimmed.
			if (!changeFlag) {
				continue;
			}
			DynamicObject managerDyn = allotBill.getDynamicObject("resourcemanager");
			//避免管理者为空
			if (null != managerDyn) {
				// The manager's current team entries; null when the manager left all the team's
				// entries.
				Long managerId = (Long) managerDyn.getPkValue();
				//该用户对应的团队分录
				Set<Long> projectTeamBillEntryIds = userAndEntryMap.get(managerId);
				// Includes entries added in memory during the first pass.
				DynamicObjectCollection entrys = allotBill.getDynamicObjectCollection("entryentity");
				if (null != entrys) {
					Set<Object> entryIdsSet = new HashSet<>(16);
					Set<Object> removeEntryIdsSet = new HashSet<>(16);
					for (DynamicObject entry : entrys) {
						Object pkValue = entry.getPkValue();
						entryIdsSet.add(pkValue);
						// Stays 0 when the link is neither a Long nor a DynamicObject, so such an
						// entry is never in the kept set and is removed.
						Long pmpdprojectteamf7Id = 0L;
						Object o = entry.get("pmpdprojectteamf7");
						// Entries added in the first pass hold a Long; loaded entries hold a
						// DynamicObject.
						if (o instanceof Long) {
							pmpdprojectteamf7Id = (Long) o;
						} else if (o instanceof DynamicObject) {
							DynamicObject pmpdprojectteamf7 = (DynamicObject) o;
							pmpdprojectteamf7Id = pmpdprojectteamf7.getLong("id");
						}

						// A null set, meaning the manager has no entries on the team any more,
						// removes every entry of the bill.
						if (null != projectTeamBillEntryIds) {
							if (projectTeamBillEntryIds.contains(pmpdprojectteamf7Id)) {
								//存在对应数据则不修改
								continue;
							}
						}
						// Counted for the emptiness check below; queued for SQL deletion and reported
						// here only on bills of managers who left the team, as the first pass did so
						// for the others.
						removeEntryIdsSet.add(pkValue);
						if (null != projectTeamBillEntryIds) {
							continue;
						}
						paramList.add(new Object[]{pkValue});
						//记录被删除分录的配置单
						Map<String, Object> pushInfo = new HashMap<>(16);
						pushInfo.put("billno", allotBill.getString("billno"));
						pushInfo.put("resourcemanager", allotBill.getDynamicObject("resourcemanager").getLong("id"));
						pushInfo.put("resourcemanagername", allotBill.getDynamicObject("resourcemanager").getString("name"));
						//projectteamId
						Long sourceBillId = allotBill.getLong("sourcebillid");
						// Delete reports are grouped by the bill's source team id.
						List<Map<String, Object>> list = pushDeleteInfoMap.computeIfAbsent(sourceBillId, k -> new ArrayList<>(10));
						list.add(pushInfo);
					}
					// Only entries not queued for removal remain.
					entryIdsSet.removeAll(removeEntryIdsSet);
					// An emptied bill is queued for whole-bill deletion.
					if (entryIdsSet.size() == 0) {
						//分录全部删除则删除整张配置单
						deleteResourceAllotBillIdSet.add(billId);
					}
				}

			}
		}
	}

	/**
	 * 获取项目团队分录对应的人员
	 *
	 * @param projectTeamInfos 项目团队信息
	 * @return key:分录id
	 * value:人员信息
	 */
	private Map<Long, Set<Long>> getTeamEntryPersonMap(List<Map<String, Object>> projectTeamInfos) {
		// Gathers every team entry id from the tree built by queryProjectTeamInfoByTeamId.
		Set<Long> teamEntryIdSet = new HashSet<>(16);
		for (Map<String, Object> projectTeamInfo : projectTeamInfos) {
			List<Map<String, Object>> entryList = (List<Map<String, Object>>) projectTeamInfo.get("entryList");
			for (Map<String, Object> entryMap : entryList) {
				Long entryId = (Long) entryMap.get("entryId");
				teamEntryIdSet.add(entryId);
			}
		}
		// One query for all entries of all teams.
		return queryTeamEntryPersonMapByTeamEntryId(teamEntryIdSet);
	}

	/**
	 * 获取项目团队分录的资源备注人员
	 *
	 * @param teamEntryIdSet 分录id
	 * @return key:分录id
	 * value:人员
	 */
	private Map<Long, Set<Long>> queryTeamEntryPersonMapByTeamEntryId(Set<Long> teamEntryIdSet) {
		// Maps team entry id to the users in its resource remark field.
		Map<Long, Set<Long>> result = new HashMap<>(16);
		String selectProperties = "entryentity.id,entryentity.resourceremark.fbasedataid";
		// Filters by entry id across all team bills, with no status filter.
		QFilter qFilter = new QFilter("entryentity.id", "in", teamEntryIdSet);
		try (DataSet queryDataSet = QueryServiceHelper.queryDataSet(this.getClass()
				.getName() + "queryPersonTime", projectTeamEntity, selectProperties, qFilter.toArray(), null)) {
			for (Row row : queryDataSet) {
				Long entryId = row.getLong("entryentity.id");
				// Created before the id check, so an entry whose rows carry no user still maps to
				// an empty set, which getUserAndEntryMap needs.
				Set<Long> personIdSet = result.computeIfAbsent(entryId, k -> new HashSet<>(16));
				Long userId = row.getLong("entryentity.resourceremark.fbasedataid");
				// Rows whose user id reads 0 are skipped.
				if (!userId.equals(0L)) {
					personIdSet.add(userId);
				}
			}
		}
		// Entries returned by no row are absent from the map.
		return result;
	}

	/**
	 * 推送项目资源配置单
	 *
	 * @param newProjectTeamInfos 项目团队信息
	 * @param userDynMap          用户动态对象
	 * @return 空map
	 */
	private Map<String, Object> pushNewResourceAllot(List<Map<String, Object>> newProjectTeamInfos, Map<Object, DynamicObject> userDynMap) {
		// Converts each push item into its own allocation bill and saves them all in one
		// operation.
		Map<String, Object> result = new HashMap<>(16);
		// 构建下推参数-pushArg
		PushArgs pushArgs = new PushArgs();
		pushArgs.setSourceEntityNumber(projectTeamEntity);
		pushArgs.setTargetEntityNumber(resourceAllocEntity);
		// Fixed conversion rule used for the team-to-allocation push.
		pushArgs.setRuleId("2195070611326289920");
		// One selected row per push item; a team with several users is selected several times.
		pushArgs.setSelectedRows(buildTaskSelectedRows(newProjectTeamInfos));
		pushArgs.setHasRight(false);
		// Requests a conversion report, which is what the error text below is built from.
		pushArgs.setBuildConvReport(true);

		// 调用下推
		ConvertOperationResult convertOperationResult = ConvertServiceHelper.push(pushArgs);
		// 异常信息处理
		if (!convertOperationResult.isSuccess()) {
			// The same error text is logged and then thrown.
			logger.info("失败:" + MPDMMftGenStocksUtils.getErrByRes(convertOperationResult));
			// A failed conversion stops the whole push before any save.
			throw new KDBizException(new ErrorCode("pushNewResourceAllot", MPDMMftGenStocksUtils.getErrByRes(convertOperationResult)));
		} else {
			// 成功处理下推的单据包，单据包可能包含多个单据
			// 对目标单据进行其他处理(例：保存)
			MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(resourceAllocEntity);
			// Target bills keep sourcebillid, which is used to match them back to push items.
			List<DynamicObject> targetBillObjs = convertOperationResult.loadTargetDataObjects(BusinessDataReader::loadRefence, targetMainType);
			List<DynamicObject> finalTargetBillObjs = new ArrayList<>(10);
			// One bill id per push item, generated before cloning.
			int size = newProjectTeamInfos.size();
			int index = 0;
			List<Long> pkValues = genPkValues(size, "pmpd_resource_alloc", null, null);
			// Each target bill is matched with every push item of the same team, and each pair
			// yields one cloned bill.
			for (DynamicObject targetBillObj : targetBillObjs) {
				Long sourcebillid = targetBillObj.getLong("sourcebillid");
				//按照项目团队创建配置单
				for (Map<String, Object> newProjectTeamInfo : newProjectTeamInfos) {
					Long teamId = (Long) newProjectTeamInfo.get("teamId");
					if (sourcebillid.equals(teamId)) {
						Long userId = (Long) newProjectTeamInfo.get("userId");
						Set<Long> entryIds = (Set<Long>) newProjectTeamInfo.get("entryList");
						// A deep clone so each user's bill has independent entry collections.
						DynamicObject billForNew = (DynamicObject) OrmUtils.clone(targetBillObj, true, true);
						//设置配置单的负责人
						billForNew.set("resourcemanager", userDynMap.get(userId));
						//设置成员
						DynamicObjectCollection entryentitys = billForNew.getDynamicObjectCollection("entryentity");
						// Converted entries are replaced by exactly the team entries assigned to
						// this user.
						entryentitys.clear();
						for (Long entryId : entryIds) {
							DynamicObject addNew = entryentitys.addNew();
							addNew.set("pmpdprojectteamf7", entryId);
						}
						String billno = billForNew.getString("billno");
						// Bill numbers are generated only when conversion left billno empty.
						if (StringUtils.isEmpty(billno)) {
							// Uses the bill's org id for the code rule; the org must be set on the
							// converted bill.
							CodeRuleInfo coderuleinfo = CodeRuleServiceHelper.getCodeRule("pmpd_resource_alloc", billForNew, billForNew.getDynamicObject("org").getString("id"));
							String number = CodeRuleServiceHelper.getNumber(coderuleinfo, billForNew);
							if (StringUtils.isEmpty(number)) {
								// When the code rule yields nothing, a 30-character random hex
								// string without dashes is used.
								number = UUID.randomUUID().toString().replaceAll("-", "").substring(0, 30);
							}
							billForNew.set("billno", number);
						}
						// Each pair consumes the next pre-generated id in order.
						billForNew.set("id", pkValues.get(index));
						index++;
						finalTargetBillObjs.add(billForNew);
					}
				}
			}
			// Same options as the whole-bill delete: permission, warnings, interaction and
			// validation are bypassed and logging is on.
			OperateOption option = OperateOption.create();
			option.setVariableValue("ishasright", "true");
			option.setVariableValue("ignorewarn", "true");
			option.setVariableValue("ignoreinteraction", "true");
			option.setVariableValue("needlog", "true");
			option.setVariableValue("ignoreValidation", "true");
			// Saves all cloned bills together; success is then checked per bill id.
			OperationResult saveResult = OperationServiceHelper.executeOperate("save", resourceAllocEntity, finalTargetBillObjs.toArray(new DynamicObject[0]), option);
			// Decides, per bill, between the push and failure reports.
			List<Object> saveSuccessPkIds = saveResult.getSuccessPkIds();
			for (DynamicObject finalTargetBillObj : finalTargetBillObjs) {
				Long id = finalTargetBillObj.getLong("id");
				// 实体记录已推送数据
				Map<String, Object> pushInfo = new HashMap<>(16);
				pushInfo.put("billno", finalTargetBillObj.getString("billno"));
				pushInfo.put("resourcemanager", finalTargetBillObj.getDynamicObject("resourcemanager").getLong("id"));
				pushInfo.put("resourcemanagername", finalTargetBillObj.getDynamicObject("resourcemanager").getString("name"));
				pushInfo.put("billid", finalTargetBillObj.getPkValue());
				Long sourceBillId = finalTargetBillObj.getLong("sourcebillid");
				// Ids compare as Long; a bill not among the successful ids goes to the failure
				// report with its source bill number.
				if (saveSuccessPkIds.contains(id)) {
					List<Map<String, Object>> list = pushInfoMap.computeIfAbsent(sourceBillId, k -> new ArrayList<>(10));
					list.add(pushInfo);
				} else {
					List<Map<String, Object>> list = pushFailInfoMap.computeIfAbsent(sourceBillId, k -> new ArrayList<>(10));
					// Only failure entries carry sourcebillno.
					pushInfo.put("sourcebillno", finalTargetBillObj.getString("sourcebillno"));
					list.add(pushInfo);
				}

			}
			// Errors are logged; per-bill outcomes are already in the instance maps.
			if (!saveResult.isSuccess()) {
				StringBuilder errormsg = new StringBuilder();
				errormsg.append(ResManager.loadKDString("操作失败：", "ProjectResourceAllocationHelper_3", "mmc-pmpd-business"));
				ValidateResultCollection validateResultCollection = saveResult.getValidateResult();
				List<ValidateResult> validateErrors = validateResultCollection.getValidateErrors();
				String message = saveResult.getMessage();
				if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(message)) {
					errormsg.append(message);
				} else {
					message = saveResult.getInteractionContext()
							.getSimpleMessage();
					errormsg.append(message);
				}
				for (ValidateResult validateResult : validateErrors) {
					List<OperateErrorInfo> allErrorInfo = validateResult.getAllErrorInfo();
					for (OperateErrorInfo operateErrorInfo : allErrorInfo) {
						errormsg.append(operateErrorInfo.getMessage());
					}
				}
				logger.error(errormsg.toString());
			}
		}
		// Always an empty map; callers read the instance maps.
		return result;
	}

	/**
	 * Generates size ids from the ORM for the dotted path entity[.entry[.subEntry]]; a sub-entry
	 * name is used only when an entry name is given.
	 */
	public List<Long> genPkValues(int size, String entityName, String entryName, String subEntryName) {
		ORM orm = ORM.create();
		StringBuilder s = new StringBuilder(entityName);
		if (StringUtils.isNotEmpty(entryName)) {
			s.append(".").append(entryName);
			if (StringUtils.isNotEmpty(subEntryName)) {
				s.append(".").append(subEntryName);
			}
		}
		// Ids are requested in one call.
		long[] genLongIds = orm.genLongIds(s.toString(), size);
		// Guava's Longs.asList gives a fixed-size list backed by the array.
		return Longs.asList(genLongIds);
	}

	/**
	 * 获取用户-存在分录
	 *
	 * @param entryList          存储的成员信息
	 * @param teamEntryPersonMap 团队分录对应的人员信息
	 * @return key:用户id
	 * value:项目分录id
	 */
	private Map<Long, Set<Long>> getUserAndEntryMap(List<Map<String, Object>> entryList, Map<Long, Set<Long>> teamEntryPersonMap) {
		// Inverts entry to users into user to entries; example: E1→{U1,U2} and E2→{U1} give
		// U1→{E1,E2} and U2→{E1}.
		Map<Long, Set<Long>> result = new HashMap<>(16);
		for (Map<String, Object> entryInfo : entryList) {
			Long entryId = (Long) entryInfo.get("entryId");
			//获取成员
			Set<Long> userSet = teamEntryPersonMap.get(entryId);
			for (Long userId : userSet) {
				// An entry shared by several users appears under each of them.
				Set<Long> entrySet = result.computeIfAbsent(userId, k -> new HashSet<>(16));
				entrySet.add(entryId);
			}
		}
		// Users without entries never appear.
		return result;
	}

	/**
	 * 拆分需要下推的数据
	 *
	 * @param newProjectTeamInfos 一个项目团队可能存在多个数据
	 * @param teamEntryPersonMap  团队分录对应的人员信息
	 * @return 按用户拆分的下推数据
	 */
	private List<Map<String, Object>> splitNewProjectTeamInfos(List<Map<String, Object>> newProjectTeamInfos, Map<Long, Set<Long>> teamEntryPersonMap) {
		// Expands each new team into one push item per remark user.
		List<Map<String, Object>> result = new ArrayList<>(10); /* 要下推的数据信息 */
		for (Map<String, Object> newProjectTeamInfo : newProjectTeamInfos) {
			Object teamId = newProjectTeamInfo.get("teamId");
			List<Map<String, Object>> entryList = (List<Map<String, Object>>) newProjectTeamInfo.get("entryList");
			// A team whose entries have no remark users produces no item and no bill.
			Map<Long, Set<Long>> userAndEntryMap = getUserAndEntryMap(entryList, teamEntryPersonMap);
			for (Map.Entry<Long, Set<Long>> entry : userAndEntryMap.entrySet()) {
				Long userId = entry.getKey();
				Set<Long> entryIds = entry.getValue();
				Map<String, Object> singleBillMap = new HashMap<>(16);
				singleBillMap.put("userId", userId);
				singleBillMap.put("teamId", teamId);
				singleBillMap.put("entryList", entryIds);
				// Marks items for teams that had no bills, as opposed to add items from
				// comparePushResourceAllot.
				singleBillMap.put("pushType", "new");
				result.add(singleBillMap);
			}
		}
		// Items from all new teams, in team order.
		return result;
	}

	/**
	 * 构建下推的选中行参数setSelectedRows
	 *
	 * @param newProjectTeamInfos
	 * @return
	 */
	private List<ListSelectedRow> buildTaskSelectedRows(List<Map<String, Object>> newProjectTeamInfos) {
		// Builds one selected row per push item, keyed by team id; repeated teams give repeated
		// rows.
		List<ListSelectedRow> selectedRowList = new ArrayList<>(10);

		// 构建单据ListSelected row
		for (Map<String, Object> newProjectTeamInfo : newProjectTeamInfos) {
			Long billId = (Long) newProjectTeamInfo.get("teamId");
			ListSelectedRow srcBill = new ListSelectedRow(billId);
			// Sets the primary key that the conversion reads.
			srcBill.setPrimaryKeyValue(billId);
			selectedRowList.add(srcBill);
		}
		return selectedRowList;
	}

	/**
	 * 根据项目团队中的用户获取制造人员动态对象
	 *
	 * @param teamInfoList
	 * @return key-用户id ；value：制造人员动态对象
	 */
	public Map<Long, DynamicObject> queryUserAndManuPersonDynMap(List<Map<String, Object>> teamInfoList) {
		// Maps each team user to the manufacturing person linked to that user.
		Map<Long, DynamicObject> result = new HashMap<>(16);
		Set<Long> userIdSet = getUserIdsByTeamInfoList(teamInfoList);
		QFilter qFilter = new QFilter("user", "in", userIdSet);
		// key为制造人员id，制造人员动态对象
		Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(manuPersonEntity, qFilter.toArray());
		for (DynamicObject manupersonDyn : map.values()) {
			DynamicObject user = manupersonDyn.getDynamicObject("user");
			if (null != user) {
				// If two persons share one user, the later one in map iteration wins.
				result.put(user.getLong("id"), manupersonDyn);
			}
		}
		return result;
	}

	/**
	 * 获取项目团队中的用户
	 *
	 * @param teamInfoList
	 * @return
	 */
	private Set<Long> getUserIdsByTeamInfoList(List<Map<String, Object>> teamInfoList) {
		// Walks team → entryList → subEntryList and gathers each sub-entry's user id.
		Set<Long> result = new HashSet<>(16);
		for (Map<String, Object> teamInfo : teamInfoList) {
			// Every level is checked for presence and emptiness, so partial trees are tolerated.
			if (teamInfo.containsKey("entryList")) {
				List<Map<String, Object>> entryList = (List<Map<String, Object>>) teamInfo.get("entryList");
				if (CollectionUtils.isNotEmpty(entryList)) {
					for (Map<String, Object> map : entryList) {
						if (map.containsKey("subEntryList")) {
							List<Map<String, Object>> subEntryList = (List<Map<String, Object>>) map.get("subEntryList");
							if (CollectionUtils.isNotEmpty(subEntryList)) {
								for (Map<String, Object> subEntry : subEntryList) {
									if (subEntry.containsKey("enterprisehmresposys")) {
										Long userId = (Long) subEntry.get("enterprisehmresposys");
										// Duplicate users across sub-entries collapse in the set.
										result.add(userId);
									}
								}
							}
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * 获取技能要求
	 *
	 * @param teamEntryIdSet 用于查询的项目团队分录
	 * @return key:项目团队分录
	 * value:
	 * skillId-skillentry的技能id
	 * proficiency-熟练度
	 * skillProciencyId-熟练度id
	 * skillImportantance-技能重要性
	 */
	public Map<Long, List<Map<String, Object>>> querySkillproentryByTeamEntryId(Set<Long> teamEntryIdSet) {
		// Lists each team entry's skill requirements: skill id, required proficiency value,
		// proficiency id and importance.
		Map<Long, List<Map<String, Object>>> result = new HashMap<>(16);
		// An empty or null set returns an empty map and no query.
		if (CollectionUtils.isNotEmpty(teamEntryIdSet)) {
			QFilter qFilter = new QFilter("entryentity.id", "in", teamEntryIdSet);
			String selectProperties = "entryentity.id,entryentity.skillproentry.skill,entryentity.skillproentry.skillprociency,entryentity.skillproentry.skillprociency.proficiency,entryentity.skillproentry.skillimportantance";
			try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass()
					.getName() + "querySkillproentryByTeamEntryId", projectTeamEntity, selectProperties, qFilter.toArray(), null)) {
				// One row per skill requirement; an entry with three skills yields three list
				// elements.
				for (Row row : ds) {
					Long entryId = row.getLong("entryentity.id");
					Long skillId = row.getLong("entryentity.skillproentry.skill");
					BigDecimal proficiency = row.getBigDecimal("entryentity.skillproentry.skillprociency.proficiency");
					Long skillProciencyId = row.getLong("entryentity.skillproentry.skillprociency");
					String skillImportantance = row.getString("entryentity.skillproentry.skillimportantance");

					// Groups requirement rows by team entry id.
					List<Map<String, Object>> list = result.computeIfAbsent(entryId, k -> new ArrayList<>(10));
					Map<String, Object> tempMap = new HashMap<>(16);
					tempMap.put("skillId", skillId);
					tempMap.put("proficiency", proficiency);
					tempMap.put("skillProciencyId", skillProciencyId);
					tempMap.put("skillImportantance", skillImportantance);
					// Requirements keep the data set's row order within each entry.
					list.add(tempMap);

				}
			}

		}
		return result;
	}


	/**
	 * 获取项目团队对应分录的子分录集合
	 *
	 * @param projectTeamId         项目团队id
	 * @param pmpdprojectteamf7Id   项目团队对应分录的f7字段
	 * @param teamInfoByTeamId      项目团队信息
	 */
	public List<Map<String, Object>> getTeamSubEntryList(Long projectTeamId, Long pmpdprojectteamf7Id, List<Map<String, Object>> teamInfoByTeamId) {
		// Looks up the sub-entries of one entry of one team in the tree from
		// queryProjectTeamInfoByTeamId.
		List<Map<String, Object>> result = new ArrayList<>(10);
		if (CollectionUtils.isEmpty(teamInfoByTeamId)) {
			return result;
		}
		// An unknown team yields findInnerMap's empty map, whose missing entryList ends the method
		// with the empty list.
		Map<String, Object> teamInfoMap = findInnerMap(projectTeamId, "teamId", teamInfoByTeamId);
		if (null == teamInfoMap) {
			return result;
		}
		List<Map<String, Object>> entryList = (List<Map<String, Object>>) teamInfoMap.get("entryList");
		if (CollectionUtils.isEmpty(entryList)) {
			return result;
		}
		// Looked up by entry id inside the found team.
		Map<String, Object> entryInfo = findInnerMap(pmpdprojectteamf7Id, "entryId", entryList);
		if (null == entryInfo) {
			return result;
		}
		// Returns the live list from the tree, so changes reach the tree; when the entry id is not
		// found, findInnerMap's empty map has no subEntryList and null is returned.
		return (List<Map<String, Object>>) entryInfo.get("subEntryList");
	}

}
