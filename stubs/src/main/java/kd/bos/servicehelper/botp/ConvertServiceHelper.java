/*
 * Stand-in for the platform's ConvertServiceHelper: pushes selected source bills to new target
 * bills by a conversion rule of the project's metadata (metadata/pmpd-convert-rules.json: rule id
 * → source, target and target field ← source field). One target bill per distinct selected source
 * bill; an unknown rule or a missing source bill makes the result unsuccessful with a report
 * message.
 */
package kd.bos.servicehelper.botp;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Meta;

public class ConvertServiceHelper {

    public static ConvertOperationResult push(PushArgs args) {
        ConvertOperationResult result = new ConvertOperationResult();
        JsonNode rule = Meta.readResource("metadata/pmpd-convert-rules.json").get(args.getRuleId());
        if (rule == null || !rule.path("source").asText().equals(args.getSourceEntityNumber())
                || !rule.path("target").asText().equals(args.getTargetEntityNumber())) {
            result.setSuccess(false);
            result.getReportMessages().add("conversion rule " + args.getRuleId() + " from " + args.getSourceEntityNumber()
                    + " to " + args.getTargetEntityNumber() + " does not exist");
            return result;
        }
        Set<Object> pks = new LinkedHashSet<>();
        for (ListSelectedRow row : args.getSelectedRows()) {
            pks.add(row.getPrimaryKeyValue());
        }
        for (Object pk : pks) {
            DynamicObject source = BusinessDataServiceHelper.loadSingle(pk, args.getSourceEntityNumber());
            if (source == null) {
                result.setSuccess(false);
                result.getReportMessages().add("source bill " + pk + " of " + args.getSourceEntityNumber() + " does not exist");
                continue;
            }
            DynamicObject target = BusinessDataServiceHelper.newDynamicObject(args.getTargetEntityNumber());
            Iterator<Map.Entry<String, JsonNode>> fields = rule.path("fields").fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> f = fields.next();
                target.set(f.getKey(), source.get(f.getValue().asText()));
            }
            result.getTargets().add(target);
        }
        if (!result.isSuccess()) {
            result.getTargets().clear();
        }
        return result;
    }
}
