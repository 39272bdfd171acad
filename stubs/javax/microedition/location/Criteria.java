// Stand-in for the JSR-179 class javax.microedition.location.Criteria, which no package serves:
// only the members the app calls (InternalGpsProvider). The stand-in provider takes no criteria.
package javax.microedition.location;

public class Criteria {
	public Criteria() {
	}

	public void setCostAllowed(boolean costAllowed) {
	}
}
