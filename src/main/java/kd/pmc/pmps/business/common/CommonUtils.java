/*
 * Static query helpers for business-project data: collecting distinct ids and building id filters.
 * Both filter builders start from "1 != 1", which matches no rows, and replace it only when there
 * is something to match. Callers therefore get an empty result rather than an unfiltered one.
 */
package kd.pmc.pmps.business.common;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.org.api.IOrgService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 项目事业部公共业务类
 *
 * */
public class CommonUtils {
	public static final String KEY_DEFORG_NUMBER = "ProjectManageSchemeDefault"; //!< 默认组织项目管理视图编码
	
	public static final String KEY_ORG = "org";
	
	private CommonUtils() {
		// Throwing keeps the class from being instantiated, even through reflection.
		throw new IllegalStateException("Utility class");
	}
	/**
	 * 根据动态对象集合，返回动态对象id集合
	 */
	public static List<Long> getIDs(DynamicObjectCollection dyncObjs) {
		// Keeps the first-seen order and drops repeats; for example, ids 5, 7, 5 give [5, 7].
		List<Long> lstID = new ArrayList<>(16);
		for (int i = 0; i < dyncObjs.size(); i++) {
			DynamicObject dyncObj = dyncObjs.get(i);
			Long id = dyncObj.getLong("id");
			if (!lstID.contains(id)) {
				lstID.add(id);
			}
		}
		return lstID;
	}
	
	
	/**
	 * With null input the no-match filter is returned. Otherwise, offer plans referencing the
	 * business number are looked up, and the result is "id in" their ids; when none exist, the
	 * "businessno" filter itself is returned.
	 */
	public static QFilter getOffPlan(DynamicObject businessno) {
		QFilter qfilter = new QFilter("1", "!=", 1);
		if (businessno != null) {
			qfilter = new QFilter("businessno", "=", businessno.get("id"));
			DynamicObjectCollection plans = QueryServiceHelper.query("pmps_businessofferplan", "id",
					qfilter.toArray());
			List<Long> ids = CommonUtils.getIDs(plans);
			if (!plans.isEmpty()) {
				qfilter = new QFilter("id", "in", ids);
			}
		}
		return qfilter;
	}
	/**
     * 获取商机立项
     * */
	public static QFilter getBusinessNoData(){
		// Candidates are audited ("C") records with selfstatus "0" from orgs in the default
		// project management view.
		QFilter qfilterstatus = new QFilter("billstatus", "=","C");
		QFilter qfilter = new QFilter("selfstatus", "=","0");
		IOrgService orgService = (IOrgService) ServiceFactory.getService(IOrgService.class);
		List<Long> orgIds = orgService.getAllOrg(CommonUtils.KEY_DEFORG_NUMBER);
		QFilter qfilterorg = new QFilter(CommonUtils.KEY_ORG, "in", orgIds);
		DynamicObject[] data = BusinessDataServiceHelper.load("pmps_bismanage", "id,boteam.memberid,businessmid", qfilter.and(qfilterstatus).and(qfilterorg).toArray());
		DynamicObjectCollection bisData = new DynamicObjectCollection();
		// A record is kept when the current user is a team member (the loop stops at the first
		// match) or is its "businessmid". A record matching both is added twice, and getIDs
		// removes the repeat.
		for (DynamicObject dynamicObject : data) {
			DynamicObjectCollection boteam = dynamicObject.getDynamicObjectCollection("boteam");
			for (DynamicObject teamRow : boteam) {
				DynamicObject mobj = teamRow.getDynamicObject("memberid");
				if(mobj!=null&&mobj.getString("id").equals(RequestContext.get().getUserId())){
						bisData.add(dynamicObject);
						break;
					}
			}
		    DynamicObject bussiness = dynamicObject.getDynamicObject("businessmid");
			if(bussiness!=null&&bussiness.getString("id").equals(RequestContext.get().getUserId())){
					bisData.add(dynamicObject);
				}
		   }
			List<Long> ids = CommonUtils.getIDs(bisData);
			qfilter = new QFilter("1", "!=", 1);
		// When the org service returns no orgs, the no-match filter is kept.
		if ( orgIds.size() > 0) {
		qfilter = new QFilter("id", "in", ids);
       }
		return qfilter;
	}
}
