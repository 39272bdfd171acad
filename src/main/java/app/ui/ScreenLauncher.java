/*
 * Keeps a location provider and hands it to a new InternalGpsProvider when constructed.
 */
package app.ui;

public final class ScreenLauncher {

    private LocationProvider2 gpsManager;

    ScreenLauncher(LocationProvider2 provider) throws Exception {
        gpsManager = provider;
        new InternalGpsProvider(gpsManager);
    }
}
