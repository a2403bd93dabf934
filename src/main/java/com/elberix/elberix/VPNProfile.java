/*
 * Keeps one server's connection settings in public fields that the import and edit screens read
 * and write directly. A new profile gets a random uuid and defaults of port 1194, UDP and
 * verbosity 1. Custom serialization writes the transient location's coordinates after the default
 * fields.
 */
package com.elberix.elberix;

import android.location.Location;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.UUID;

/**
 * One VPN server's settings. The profile store ProfileManager serializes it to the file
 * "<uuid>.vp"; the location, not serializable itself, is written as latitude and longitude.
 */
public class VPNProfile implements Serializable {
	private static final long serialVersionUID = 1L;

	public String name;
	public UUID uuid = UUID.randomUUID();
	/**
	 * Transient, so default serialization skips it. A new profile starts at latitude 0 and
	 * longitude 0.
	 */
	public transient Location location = new Location("");
	public String countryCode = "";
	public String caCertificate;
	public String username;
	public String password;
	public String serverAddress;
	public String serverPort = "1194";
	public boolean useUdp = true;
	public int authenticationType;
	public int x509AuthType;
	public String verbosityLevel = "1";
	public String alias;

	public VPNProfile(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		out.writeDouble(location.getLatitude());
		out.writeDouble(location.getLongitude());
	}

	/**
	 * Reads in the order writeObject wrote: default fields, then latitude, then longitude.
	 * Changing that order on one side breaks reading what the other side wrote.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		location = new Location("");
		location.setLatitude(in.readDouble());
		location.setLongitude(in.readDouble());
	}
}
