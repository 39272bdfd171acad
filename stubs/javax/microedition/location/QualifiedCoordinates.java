// Stand-in for the JSR-179 class javax.microedition.location.QualifiedCoordinates, which no
// package serves: the app only reads it as Coordinates (InternalGpsProvider); the constructor is
// for the stand-in provider.
package javax.microedition.location;

public class QualifiedCoordinates extends Coordinates {
	QualifiedCoordinates(double latitude, double longitude) {
		super(latitude, longitude);
	}
}
