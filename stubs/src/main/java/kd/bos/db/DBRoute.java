/*
 * Stand-in for the platform's DBRoute: the name of a database route. Every route leads to the
 * stand-in's one store.
 */
package kd.bos.db;

public class DBRoute {
    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public String getRouteKey() {
        return routeKey;
    }
}
