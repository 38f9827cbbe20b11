/*
 * Stand-in for the platform's CodeRuleServiceHelper: the code rule that an entity's definition sets
 * ("codeRule": {"prefix", "digits"}), and the next number under it: one past the higher of the
 * highest billno stored and the last serial handed out, which the store keeps per entity
 * (bos_coderule_serial), so numbers handed out before their bills are saved are not repeated;
 * none when the entity sets no rule.
 */
package kd.bos.servicehelper.coderule;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.Meta;
import standin.Store;

public class CodeRuleServiceHelper {

    public static CodeRuleInfo getCodeRule(String entityNumber, DynamicObject dataEntity, String orgId) {
        JsonNode rule = Meta.entity(entityNumber).getDefinition().get("codeRule");
        return rule == null ? null : new CodeRuleInfo(entityNumber, rule.path("prefix").asText(), rule.path("digits").asInt(4));
    }

    public static synchronized String getNumber(CodeRuleInfo rule, DynamicObject dataEntity) {
        if (rule == null) {
            return null;
        }
        long last = 0;
        for (DynamicObject row : QueryServiceHelper.query(rule.getEntity(), "billno",
                new QFilter[]{new QFilter("billno", "like", rule.getPrefix() + "%")})) {
            String serial = row.getString("billno").substring(rule.getPrefix().length());
            if (serial.matches("\\d+")) {
                last = Math.max(last, Long.parseLong(serial));
            }
        }
        DynamicObject handedOut = BusinessDataServiceHelper.loadSingle(rule.getEntity(), "bos_coderule_serial");
        if (handedOut == null) {
            handedOut = BusinessDataServiceHelper.newDynamicObject("bos_coderule_serial");
            handedOut.set("id", rule.getEntity());
        }
        long next = Math.max(last, handedOut.getLong("serial")) + 1;
        handedOut.set("serial", next);
        Store.save(handedOut);
        return rule.getPrefix() + String.format("%0" + rule.getDigits() + "d", next);
    }
}
