package app.ui;

/**
 * Realtime incident data. Nothing fills it; RouteLoader clears it before reloading a relation.
 */
public final class RealtimeLoader {
    public static Object incidents;

    private RealtimeLoader() {
    }
}
