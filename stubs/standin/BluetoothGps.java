package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.bluetooth.UUID;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;
import com.intel.bluetooth.MicroeditionConnector;

/**
 * The stand-in Bluetooth GPS receiver: BlueCove's emulator runs in this JVM
 * (system property bluecove.stack=emulator), the receiver is a second emulated device that offers
 * a btspp service "GPS" and streams NmeaStream's sentences to each client. start() before the app
 * looks for devices; the app's threads share a first emulated device, the phone. The emulator's
 * settings are stubs/bluecove.emulator.properties (system property bluecove.emulator.properties).
 */
public final class BluetoothGps implements Runnable {
	private static final UUID SERVICE = new UUID("27012f0c68af4fbf8dbe6bbaf7ab651b", false);
	private static boolean started;

	public static synchronized void start() throws IOException {
		if (!started) {
			if (System.getProperty("bluecove.emulator.properties") == null)
				System.setProperty("bluecove.emulator.properties", "stubs/bluecove.emulator.properties");
			EmulatorTestsHelper.startInProcessServer();
			// the phone: an emulated device for every thread that has none of its own
			EmulatorTestsHelper.useThreadLocalEmulator();
			BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
			EmulatorTestsHelper.runNewEmulatorStack(new BluetoothGps());
			started = true;
		}
	}

	/** On the receiver's own emulated stack: accept clients and stream to each. */
	public void run() {
		try {
			StreamConnectionNotifier service = (StreamConnectionNotifier) MicroeditionConnector
					.open("btspp://localhost:" + SERVICE + ";name=GPS");
			while (true) {
				final StreamConnection client = service.acceptAndOpen();
				Thread t = new Thread(() -> stream(client), "standin-bt-gps");
				t.setDaemon(true);
				t.start();
			}
		} catch (IOException e) {
			// the emulator shuts down with the JVM
		}
	}

	private static void stream(StreamConnection client) {
		try (InputStream nmea = new NmeaStream(); OutputStream out = client.openOutputStream()) {
			for (int b; (b = nmea.read()) != -1;) {
				out.write(b);
				if (b == '\n')
					out.flush();
			}
		} catch (IOException e) {
			// the app closed the link
		} finally {
			try {
				client.close();
			} catch (IOException e) {
			}
		}
	}
}
