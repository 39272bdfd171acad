// Stand-in for the JSR-179 class javax.microedition.location.LocationException, which no package
// serves: the app only catches it (LocationProvider.getInstance declares it; the stand-in never
// throws it).
package javax.microedition.location;

public class LocationException extends Exception {
}
