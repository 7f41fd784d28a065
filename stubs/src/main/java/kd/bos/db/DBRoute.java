package kd.bos.db;

/** Stand-in of the host platform (kd.bos): names a database; the stand-in has one (the in-memory store). */
public class DBRoute {
    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

}
