/*
 * Stand-in for the platform's MainEntityType: the header type of an entity, built by the
 * stand-in's metadata from the JSON entity definitions. getName() is the entity number, as on
 * the platform; the definition's extras (app, publish apps, code rule, operations) stay at hand.
 */
package kd.bos.entity;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    private final JsonNode definition;

    public MainEntityType(String number, JsonNode definition) {
        super(number);
        this.definition = definition;
    }

    /** the entity's display name from its definition, or its number */
    public String getDisplayName() {
        return definition.path("name").asText(getName());
    }

    /** the raw JSON definition of the entity */
    public JsonNode getDefinition() {
        return definition;
    }
}
