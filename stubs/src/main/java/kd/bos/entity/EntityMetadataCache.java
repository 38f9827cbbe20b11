/*
 * Stand-in for the platform's EntityMetadataCache: entity types, operation metadata and permission
 * control types, all read from the stand-in's entity definitions.
 */
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import standin.Json;
import standin.Meta;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityNumber) {
        return Meta.entity(entityNumber);
    }

    /** the operation's metadata (name, successMsg, each a map of language code to text); empty when unknown */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getDataEntityOperate(String entityNumber, String operationKey) {
        MainEntityType type = Meta.entities().get(entityNumber);
        JsonNode op = type == null ? null : type.getDefinition().path("operations").get(operationKey);
        return op == null ? new HashMap<>() : Json.MAPPER.convertValue(op, Map.class);
    }

    public static PermissionControlType getPermissionControlType(String entityNumber) {
        return new PermissionControlType(Meta.entity(entityNumber));
    }
}
