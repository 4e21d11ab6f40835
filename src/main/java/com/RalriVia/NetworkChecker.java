package com.RalriVia;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class NetworkChecker {

    /**
     * True when some network interface other than loopback is up.
     */
    public static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces returns null when there are none, which counts as no network.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface i = interfaces.nextElement();
                // An interface being up does not mean the internet can be reached.
                if (i.isUp() && !i.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
        }
        return false;
    }
}
