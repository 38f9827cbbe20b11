/*
 * Stand-in for the platform's NewDrPerm: a data-rule permission (app, entity, permission item,
 * data rule) to assign to a role.
 */
package kd.bos.permission.model.perm;

public class NewDrPerm {
    private final String appId;
    private final String entityNum;
    private final String permItemId;
    private final Long dataRuleId;

    public NewDrPerm(String appId, String entityNum, String permItemId, Long dataRuleId) {
        this.appId = appId;
        this.entityNum = entityNum;
        this.permItemId = permItemId;
        this.dataRuleId = dataRuleId;
    }

    public String getAppId() {
        return appId;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public String getPermItemId() {
        return permItemId;
    }

    public Long getDataRuleId() {
        return dataRuleId;
    }
}
