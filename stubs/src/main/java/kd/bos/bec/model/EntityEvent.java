/*
 * Stand-in for the platform's EntityEvent: an event about records of an entity, with their
 * business keys (ids as text) and a JSON text of variables.
 */
package kd.bos.bec.model;

import java.util.ArrayList;
import java.util.List;

public class EntityEvent extends KDBizEvent {
    private List<String> businesskeys = new ArrayList<>();
    private String variables;

    public List<String> getBusinesskeys() {
        return businesskeys;
    }

    public void setBusinesskeys(List<String> businesskeys) {
        this.businesskeys = businesskeys;
    }

    public String getVariables() {
        return variables;
    }

    public void setVariables(String variables) {
        this.variables = variables;
    }
}
