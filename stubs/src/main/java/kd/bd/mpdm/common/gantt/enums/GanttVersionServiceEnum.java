/*
 * Stand-in for the planning module's GanttVersionServiceEnum: the version types of gantt data and
 * the service class registered for each.
 */
package kd.bd.mpdm.common.gantt.enums;

import kd.bd.mpdm.common.gantt.service.ResourcePlanGanttVersionCreateService;

public enum GanttVersionServiceEnum {
    RESOURCEPLAN("resourceplan", ResourcePlanGanttVersionCreateService.class);

    private final String type;
    private final Class<?> service;

    GanttVersionServiceEnum(String type, Class<?> service) {
        this.type = type;
        this.service = service;
    }

    public String getType() {
        return type;
    }

    public static Class<?> getService(String type) {
        for (GanttVersionServiceEnum e : values()) {
            if (e.type.equals(type)) {
                return e.service;
            }
        }
        throw new IllegalArgumentException("no gantt version service for type " + type);
    }
}
