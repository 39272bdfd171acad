package app.ui;

public final class ScreenLauncher {

    private LocationProvider2 menu;

    ScreenLauncher(LocationProvider2 override) throws Exception {
        menu = override;
        // The new provider is not kept; only the given provider is stored.
        new InternalGpsProvider(menu);
    }
}
