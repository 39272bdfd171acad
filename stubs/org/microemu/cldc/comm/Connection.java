package org.microemu.cldc.comm;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.StreamConnection;

import org.microemu.microedition.io.ConnectionImplementation;

import standin.NmeaStream;

/**
 * MicroEmulator's Connector opens scheme X through org.microemu.cldc.X.Connection: this bridge
 * serves comm: URLs with a stand-in serial GPS receiver. The ports are those the system property
 * microedition.commports lists (e.g. "COM1"); "comm:1;..." names port COM1. A port reads
 * NmeaStream's sentences; any other port is not found.
 */
public class Connection implements ConnectionImplementation, StreamConnection {
	private final InputStream in = new NmeaStream();

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
			throws IOException {
		String port = name.substring("comm:".length()).split(";")[0];
		if (Character.isDigit(port.charAt(0)))
			port = "COM" + port;
		if (!("," + System.getProperty("microedition.commports", "") + ",").contains("," + port + ","))
			throw new ConnectionNotFoundException("no serial port " + port);
		return new Connection();
	}

	public InputStream openInputStream() {
		return in;
	}

	public DataInputStream openDataInputStream() {
		return new DataInputStream(in);
	}

	public OutputStream openOutputStream() throws IOException {
		throw new IOException("the stand-in GPS receiver only sends");
	}

	public DataOutputStream openDataOutputStream() throws IOException {
		throw new IOException("the stand-in GPS receiver only sends");
	}

	public void close() throws IOException {
		in.close();
	}
}
