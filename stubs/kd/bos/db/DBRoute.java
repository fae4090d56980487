// Stand-in for the platform API (kd.bos): a database route; every route reaches the one store.
package kd.bos.db;

public class DBRoute {
    public static final DBRoute base = new DBRoute("sys");
    private final String name;

    private DBRoute(String name) {
        this.name = name;
    }

    public static DBRoute of(String name) {
        return new DBRoute(name);
    }

    public String getRouteKey() {
        return name;
    }
}
