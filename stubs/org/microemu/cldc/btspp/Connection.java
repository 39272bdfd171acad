package org.microemu.cldc.btspp;

import java.io.IOException;

import org.microemu.microedition.io.ConnectionImplementation;

import com.intel.bluetooth.MicroeditionConnector;

/**
 * MicroEmulator's Connector opens scheme X through org.microemu.cldc.X.Connection: this bridge
 * hands btspp: URLs to BlueCove (JSR-82), whose emulator serves the stand-in GPS receiver
 * (standin.BluetoothGps).
 */
public class Connection implements ConnectionImplementation {
	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
			throws IOException {
		return MicroeditionConnector.open(name, mode, timeouts);
	}
}
