/*
 * Stand-in for the platform's PermissionControlType: the apps an entity is published to, from the
 * "publishApps" list of its definition (may be empty).
 */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;

public class PermissionControlType {
    private final List<String> publishApps = new ArrayList<>();

    public PermissionControlType(MainEntityType type) {
        for (JsonNode app : type.getDefinition().path("publishApps")) {
            publishApps.add(app.asText());
        }
    }

    public List<String> getPublishApps() {
        return publishApps;
    }
}
