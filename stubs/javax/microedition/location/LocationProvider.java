// Stand-in for the JSR-179 class javax.microedition.location.LocationProvider, which no package
// serves: only the members the app calls (InternalGpsProvider). The provider it returns reads the
// system property standin.gps.position = "lat,lon" in degrees (e.g. "52.52,13.40") once a second
// while a listener is set, and hands the listener a Location each time; without the property (or
// with a value that does not parse) there is no fix and it reports TEMPORARILY_UNAVAILABLE. Every
// change of state goes to providerStateChanged first.
package javax.microedition.location;

public abstract class LocationProvider {
	public static final int AVAILABLE = 1;
	public static final int TEMPORARILY_UNAVAILABLE = 2;
	public static final int OUT_OF_SERVICE = 3;

	protected LocationProvider() {
	}

	public static LocationProvider getInstance(Criteria criteria) throws LocationException {
		return new StandInProvider();
	}

	/**
	 * interval, timeout and maxAge are ignored: a listener gets one report a second. null stops the
	 * reports.
	 */
	public abstract void setLocationListener(LocationListener listener, int interval, int timeout, int maxAge);

	private static final class StandInProvider extends LocationProvider implements Runnable {
		private LocationListener listener;
		private Thread thread;
		private int state = 0;

		public synchronized void setLocationListener(LocationListener listener, int interval, int timeout,
				int maxAge) {
			this.listener = listener;
			if (listener != null && thread == null) {
				thread = new Thread(this, "standin-gps");
				thread.setDaemon(true);
				thread.start();
			}
		}

		public void run() {
			while (true) {
				LocationListener l;
				synchronized (this) {
					if ((l = listener) == null) {
						thread = null;
						return;
					}
				}
				Location location = null;
				String position = System.getProperty("standin.gps.position");
				if (position != null) {
					int comma = position.indexOf(',');
					try {
						location = new Location(new QualifiedCoordinates(
								Double.parseDouble(position.substring(0, comma).trim()),
								Double.parseDouble(position.substring(comma + 1).trim())));
					} catch (RuntimeException e) {
						location = null;
					}
				}
				int newState = location != null ? AVAILABLE : TEMPORARILY_UNAVAILABLE;
				if (newState != state) {
					state = newState;
					l.providerStateChanged(this, state);
				}
				if (location != null)
					l.locationUpdated(this, location);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}
}
