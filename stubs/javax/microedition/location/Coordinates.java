// Stand-in for the JSR-179 class javax.microedition.location.Coordinates, which no package serves:
// only the members the app calls (InternalGpsProvider), plus a constructor for the stand-in
// provider.
package javax.microedition.location;

public class Coordinates {
	private double latitude;
	private double longitude;

	Coordinates(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
