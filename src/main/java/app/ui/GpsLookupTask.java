package app.ui;

import de.talnolor.j2me.Talnolor;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * The choice of the GPS type, offering only the types this device has: 1 location API, 2
 * Bluetooth, 3 serial port (the checks of LocationProvider2). The chosen type is tried and, once
 * accepted, stored by GpsSettingsScreen. The statics hold the stored type and the name of the GPS
 * device in use, which the NMEA reader shows as its label.
 */
public final class GpsLookupTask extends List implements CommandListener {
	/**
	 * Set from the provider threads: the Bluetooth device or serial port found, or the state of the
	 * location API.
	 */
	static String deviceName = "";

	private Displayable back;
	private ResultHandler target;
	private int routeIndex;
	private boolean showName;
	// GPS type of each list entry
	private int[] types = new int[3];

	private final Command backCommand = new Command(Localizer.getText("CMD_BACK"), Command.BACK, 1);

	public GpsLookupTask(Displayable back, ResultHandler target, int routeIndex, boolean showName) {
		super(Localizer.getText("CMD_GPS"), List.IMPLICIT);
		this.back = back;
		this.target = target;
		this.routeIndex = routeIndex;
		this.showName = showName;

		int count = 0;
		if (System.getProperty("microedition.location.version") != null)
			types[count++] = 1;
		try {
			Class.forName("javax.bluetooth.LocalDevice");
			types[count++] = 2;
		} catch (Exception e) {
		}
		if (System.getProperty("microedition.commports") != null)
			types[count++] = 3;
		// entries are named by the text keys GPS_TYPE_1 .. GPS_TYPE_3
		for (int i = 0; i < count; i++)
			append(Localizer.getText("GPS_TYPE_" + types[i]), null);

		addCommand(backCommand);
		setCommandListener(this);
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == backCommand) {
			Talnolor.showScreen(back);
		} else if (c == List.SELECT_COMMAND && getSelectedIndex() >= 0) {
			Talnolor.showScreen(new GpsSettingsScreen(back, target, routeIndex, types[getSelectedIndex()], showName));
		}
	}

	/**
	 * The GPS type stored by GpsSettingsScreen, 0 if none is stored yet.
	 */
	public static int getGpsMode() {
		String type = RecordCache.getStore("GPS_Settings").getString("GPStype");
		if (type == null)
			return 0;
		return Integer.parseInt(type);
	}

	public static void showStatus(String text) {
		deviceName = text;
	}

	public static void setPortName(String name) {
		deviceName = name;
	}
}
