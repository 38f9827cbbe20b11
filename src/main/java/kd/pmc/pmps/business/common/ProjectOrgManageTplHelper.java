/*
 * Reads the organizations of the default project management view in two ways. The first asks the
 * org service for all orgs under the view number and returns them as a list or as an id filter.
 * The second queries bos_org_structure directly for enabled, unfrozen orgs with a given
 * control-unit flag and returns null when nothing is found.
 */
package kd.pmc.pmps.business.common;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.org.api.IOrgService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 类    名：项目管理组织管理方案助手
 * 实现功能：提供获取默认组织项目管理视图下的组织相关的查询功能
 * */
public class ProjectOrgManageTplHelper {

	public static final String KEY_ID = "id";
	
	/**
	 * Must stay equal to CommonUtils.KEY_DEFORG_NUMBER.
	 */
	public static final String KEY_DEFORG_NUMBER = "ProjectManageSchemeDefault";  //!< 默认组织项目管理视图编码
	
	/**
	 * 方法名称：获取所有已配置默认组织项目管理视图的组织id的查询过滤条件
	 * @return QFilter 查询过滤条件
	 * */
	public static QFilter getAllManageOrgFilter() {
		IOrgService orgService = (IOrgService) ServiceFactory.getService(IOrgService.class);
		List<Long> orgIds = orgService.getAllOrg(ProjectOrgManageTplHelper.KEY_DEFORG_NUMBER);
		return new QFilter("id", "in", orgIds);
	}
   
	/**
	 * 方法名称：获取所有已配置默认组织项目管理视图的组织id的数组
	 * @return List<Long> 组织id集合
	 * */
	public static List<Long> getAllManageOrg() {
		IOrgService orgService = (IOrgService) ServiceFactory.getService(IOrgService.class);
		return orgService.getAllOrg(ProjectOrgManageTplHelper.KEY_DEFORG_NUMBER);
	}
	
   /**
    * 方法名称：获取默认组织项目管理视图中作为控制单元的组织
    * @return Set<Object> 组织id集合，无数据时返回null
    * */
	public static Set<Object> getAllProjectViewUnitOrg()
	  {
	    return getAllProjectViewOrg(Boolean.TRUE);
	  }

	  /**
	   * 查询默认组织项目管理视图中已启用、未冻结且控制单元标识匹配的组织，无数据时返回null
	   * */
	  public static Set<Object> getAllProjectViewOrg(Boolean isctrlunit)
	  {
	    // The four filters in the array are all applied together.
	    QFilter[] filters = { new QFilter("org.enable", "=", Boolean.TRUE),
	      new QFilter("isctrlunit", "=", isctrlunit), new QFilter("isfreeze", "=", Boolean.FALSE), new QFilter("view.number", "=", KEY_DEFORG_NUMBER) };

	    // Only the "org" column is selected, and no ordering is requested. The DataSet is closed on
	    // every path.
	    try (DataSet ds = QueryServiceHelper.queryDataSet("queryorg", "bos_org_structure", "org", filters, null)) {
	      Set<Object> ids = new HashSet<>(16);
	      for (Row d : ds)
	      {
	        ids.add(d.get("org"));
	      }
	      // Returns null instead of an empty set, so callers must check for null.
	      if (ids.isEmpty())
	        return null;
	      return ids;
	    }
	  }

	
	
}
