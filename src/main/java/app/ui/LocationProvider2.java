/*
 * Supplies GPS position and status text from a source chosen by mode number: the platform location
 * API (1), a Bluetooth GPS (2) or a serial port (3). getInstance keeps one shared instance,
 * replacing it when the mode changes, and starts run on a new thread. run hands this object to the
 * class for that source or sets a not-available status. Each call to getInstance, getLongitude or
 * getStatusText restarts a five-minute watchdog. When the watchdog fires it closes the
 * connections, notifies and drops listeners, and lets the next getInstance start a new thread.
 */
package app.ui;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class LocationProvider2 implements ItemSelectionListener, Runnable
{
    static private LocationProvider2 instance = null;

    /**
     * 5 * 60 * 1000 = 300000 ms.
     */
    private static final long TIMEOUT = 5 * 60 * 1000; // 5 min
    
    private static String locationVersion = System.getProperty("microedition.location.version");
    private static String commPorts = System.getProperty("microedition.commports");
    
    /**
     * Static, so it describes the current instance; getInstance compares against it to decide on
     * replacement.
     */
    private static int mode;

    private int longitude = 0;
    private int latitude = 0;

    private String statusText;
    private Connection connection = null;
    private InputStream inputStream = null;
    private DataInputStream dataStream = null;

    private Vector listeners = null;
    private static Timer watchdogTimer; // schließt die Verbindungen nach TIMEOUT ohne Zugriff

    public static LocationProvider2 getInstance (final int gpsmode)
    {
	// Asking for a different mode closes the instance and replaces it.
	if (instance == null || gpsmode != mode) {
	    if (instance != null) instance.closeConnections();
	    instance = new LocationProvider2 (gpsmode);
	}
	resetWatchdog();
	// closeConnections sets firstStart again, including the call in the constructor, so a new
	// instance always gets its own thread.
	if (firstStart) {
	    firstStart = false;
	    new Thread(instance).start();
	}
	return instance;
    }

    private LocationProvider2 (final int gpsmode)
    {
	// Status starts as processing at 0,0 until run sets another.
	setStatus (Localizer.getText("GPS_STATE_PROC"), 0, 0);
	closeConnections();
	mode = gpsmode;
    }

    public final int getLongitude()
    {
	resetWatchdog();
	return longitude;
    }

    public final int getLatitude()
    {
	return latitude;
    }


    public final String getStatusText()
    {
	resetWatchdog();
	return statusText;
    }

    /**
     * Latitude comes before longitude here.
     */
    public final void setStatus (final String message, final int latitude, final int longitude)
    {
	statusText = message;
	this.longitude = longitude;
	this.latitude = latitude;
    }

    static  private boolean firstStart = true;

    private DataInputStream openSerialPort()
    {
	// Tries comm:0 to comm:10 at 4800 baud and keeps the first port that delivers a byte, naming
	// it through GpsLookupTask; that probe byte is consumed.
	for (int port = 0; port <= 10; port++) {
	    try {
		connection = Connector.open("comm:" + port + ";baudrate=4800;bitsperchar=8");
		inputStream = ((StreamConnection) connection).openInputStream();
		dataStream = new DataInputStream(inputStream);
		if (dataStream.read() != -1)
		{
		    GpsLookupTask.setPortName("COM" + port);
		    return dataStream;
		}
	    } catch (final Exception e) {
	    }
	}
	return null;
    }

    private void closeConnections()
    {
	if (connection != null) {
	    try {
		connection.close();
	    } catch (final IOException e) {
		e.printStackTrace();
	    }
	}
	if (inputStream != null) {
	    try {
		inputStream.close();
	    } catch (final IOException e) {
		e.printStackTrace();
	    }
	}

	if (dataStream != null) {
	    try {
		dataStream.close();
	    } catch (final IOException e) {
		e.printStackTrace();
	    }
	}
	// Each listener gets update before the list is dropped, so later users must register again.
	if (listeners != null) {
	    for (int i = 0; i < listeners.size(); i++) {
		((Updatable)listeners.elementAt(i)).update();
	    }
	    listeners.removeAllElements();
	    listeners = null;
	}
	firstStart = true;
    }
	
    public final void addListener(final Updatable listener)
    {
	if (listeners == null) {
	    listeners = new Vector();
	}
	listeners.addElement(listener);
    }

    @Override
    public final void run()
    {
	// Each mode first checks that the platform supports it, by the location version property, a
	// loadable Bluetooth class or a comm port list. Any path that does not return ends in the
	// not-available status below.
	if (mode == 1) {
	    if (locationVersion != null) {
		try {
		    new ScreenLauncher(this);
		} catch (final Exception e) {
		    closeConnections();
		    setStatus (Localizer.getText("GPS_STATE_NOT_AVAIL"), 0, 0);
		}
		return;
	    }
	} else {
	    if (mode == 2) {
		try {
		    // Only probes for the Bluetooth API; if it is missing, the status becomes not
		    // available rather than the Bluetooth-off text used when the finder fails.
		    Class.forName("javax.bluetooth.LocalDevice");
		    try {
			new BluetoothGpsFinder(this);
			return;
		    } catch (final Exception e) {
			closeConnections();
			setStatus (Localizer.getText("GPS_STATE_BT_AUS"), 0, 0);
			return;
		    }
		} catch (final Exception e) {
		    closeConnections();
		}
	    }
	    else {
		if (mode == 3 && commPorts != null) {
		    dataStream = openSerialPort();
		    if (dataStream != null) {
			setStatus (Localizer.getText ("GPS_STATE_COMPLETE"), 0, 0);
			new GpsParser (this, dataStream);
			return;
		    }
		    closeConnections();
		}
	    }
	}
	setStatus (Localizer.getText("GPS_STATE_NOT_AVAIL"), 0, 0);
    }

    @Override
    public final void onTimer(final int message)
    {
	// Stops this timer's thread, since resetWatchdog creates a fresh Timer on each reset.
	watchdogTimer.cancel();
	closeConnections();
    }

    private static void resetWatchdog()
    {
	if (watchdogTimer != null) {
	    watchdogTimer.cancel();
	}
		
	// The task captures the instance that is current at this moment.
	final DelayedCallTask task = new DelayedCallTask(instance );
	watchdogTimer = new Timer ();
	watchdogTimer.schedule (task, TIMEOUT);
    }
}
