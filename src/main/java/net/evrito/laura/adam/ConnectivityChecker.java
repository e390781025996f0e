package net.evrito.laura.adam;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether a network is up: any interface other than loopback that is up.
 */
public class ConnectivityChecker {
	public static boolean isAvailable() {
		try {
			final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while(interfaces != null && interfaces.hasMoreElements()) {
				final NetworkInterface ni = interfaces.nextElement();
				if(ni.isUp() && !ni.isLoopback()) {
					return true;
				}
			}
		} catch(final SocketException ex) {
		}
		return false;
	}
}
