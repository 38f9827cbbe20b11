/*
 * Stand-in for the platform's CodeRuleServiceHelper: the code rule that an entity's definition sets
 * ("codeRule": {"prefix", "digits"}), and the next number under it, after the highest billno
 * stored or handed out in this run; none when the entity sets no rule.
 */
package kd.bos.servicehelper.coderule;

import java.util.HashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.Meta;

public class CodeRuleServiceHelper {
    private static final Map<String, Long> LAST = new HashMap<>();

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
        long next = Math.max(last, LAST.getOrDefault(rule.getEntity(), 0L)) + 1;
        LAST.put(rule.getEntity(), next);
        return rule.getPrefix() + String.format("%0" + rule.getDigits() + "d", next);
    }
}
