// Stand-in for the JSR-179 class javax.microedition.location.Location, which no package serves:
// only the members the app calls (InternalGpsProvider), plus the constructor the stand-in
// provider uses.
package javax.microedition.location;

public class Location {
	private QualifiedCoordinates coordinates;

	Location(QualifiedCoordinates coordinates) {
		this.coordinates = coordinates;
	}

	public boolean isValid() {
		return coordinates != null;
	}

	public QualifiedCoordinates getQualifiedCoordinates() {
		return coordinates;
	}
}
