package com.nhn.android.data;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.HashMap;

/**
 * Looks up host addresses and keeps them, so each host is resolved once until a failed
 * connection evicts it.
 */
public class AddressResolver {
	private final HashMap<String, InetSocketAddress> addresses = new HashMap<String, InetSocketAddress>();

	/**
	 * The port is part of the key, so one host on two ports is looked up twice.
	 */
	private static String key(String host, int port) {
		return host + ":" + port;
	}

	/**
	 * Returns the address of host and port, or null when the host cannot be resolved.
	 */
	public synchronized InetSocketAddress resolve(String host, int port) {
		String key = key(host, port);
		InetSocketAddress address = addresses.get(key);
		// Failures are not kept, so each call for an unknown host looks it up again.
		if (address == null) {
			try {
				// The lookup can block while the lock is held, so other calls wait.
				address = new InetSocketAddress(InetAddress.getByName(host), port);
			} catch (UnknownHostException e) {
				return null;
			}
			// Kept with no expiry; only evict removes it.
			addresses.put(key, address);
		}
		return address;
	}

	/**
	 * Forgets the address kept for host and port, so the next resolve looks it up again.
	 */
	public synchronized void evict(String host, int port) {
		addresses.remove(key(host, port));
	}
}
