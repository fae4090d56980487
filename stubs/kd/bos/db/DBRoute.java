// Stand-in for the platform API (kd.bos): a database route; every route reaches the one store.
package kd.bos.db;

public class DBRoute {
    private DBRoute() {
    }

    public static DBRoute of(String name) {
        return new DBRoute();
    }
}
