// Stand-in for the JSR-179 interface javax.microedition.location.LocationListener, which no
// package serves: only the members the app implements (InternalGpsProvider).
package javax.microedition.location;

public interface LocationListener {
	void locationUpdated(LocationProvider provider, Location location);

	void providerStateChanged(LocationProvider provider, int newState);
}
