package standin;

/**
 * Starts the app as the README says: the stand-in server on this machine (on the port of the
 * build's standin.address, which the app's config names), then the MIDlet in
 * MicroEmulator's window with the descriptor's properties. The stand-in device APIs are switched
 * on by the system properties MicroEmulator hands to the MIDlet; each can be overridden with -D.
 * The stand-in GPS receivers (location API, Bluetooth on BlueCove's emulator, serial port COM1)
 * all report the position standin.gps.position.
 */
public final class StartApp {
	public static void main(String[] args) throws Exception {
		setDefault("microedition.pim.version", "1.0");
		setDefault("microedition.location.version", "1.0");
		setDefault("microedition.commports", "COM1");
		setDefault("bluecove.stack", "emulator");
		setDefault("standin.gps.position", "52.52,13.40");
		StandInServer.start(StandInServer.configuredPort());
		BluetoothGps.start();
		String[] emu = { "--appclassloader", "system", "--propertiesjad", "Talnolor.jad", "de.talnolor.j2me.Talnolor" };
		org.microemu.app.Main.main(emu);
	}

	private static void setDefault(String key, String value) {
		if (System.getProperty(key) == null) {
			System.setProperty(key, value);
		}
	}
}
