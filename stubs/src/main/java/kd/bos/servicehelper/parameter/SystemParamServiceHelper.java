/*
 * Stand-in for the platform's SystemParamServiceHelper: an application parameter stored for an app
 * and organisation (bos_appparam, its value as JSON text), or null.
 */
package kd.bos.servicehelper.parameter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SystemParamServiceHelper {

    public static Object loadAppParameterFromCache(AppParam appParam, String paramKey) {
        DynamicObject row = QueryServiceHelper.queryOne("bos_appparam", "paramvalue", new QFilter[]{
                new QFilter("app", "=", appParam.getAppId()).and("org", "=", appParam.getOrgId()).and("paramkey", "=", paramKey)});
        String value = row == null ? null : row.getString("paramvalue");
        return value == null ? null : SerializationUtils.fromJsonString(value, Object.class);
    }
}
