/*
 * Picks one address another host could use to reach this machine: interfaces whose display name
 * contains vbox or utun are dropped, each remaining interface keeps only its routable addresses,
 * and the first address in enumeration order is returned as text.
 */
package com.privatix.gradle.reverseProxy

/**
 * Utility to identify the ip address used to connect to this machine.
 */
public class NetworkUtil {

    /**
     * Returns the first reasonable IP address.
     * <h1>Warning</h1>
     * <p>
     *     This process differs per platform.
     * </p>
     */
    public static String getFirstReasonableIPAddress() {
        // IPv6 addresses also pass the filter and come in brackets without their scope, as a URL's
        // host takes them; if no address passes, first() on the empty list throws.
        return NetworkInterface.getNetworkInterfaces()
            .findAll {
                // Skip VirtualBox adapters and utun tunnel interfaces.
                return !(it.displayName =~ 'vbox').find() && !(it.displayName =~ 'utun').find()
            }
            .collect { intf ->
                return intf.inetAddresses
                    .findAll {
                        // Skip addresses other machines can't route to
                        return !it.isMulticastAddress() && !it.isLoopbackAddress() && !it.isAnyLocalAddress() &&
                            !it.isLinkLocalAddress()
                    }
                    .collect { it instanceof Inet6Address ? "[${InetAddress.getByAddress(it.address).hostAddress}]" : it.hostAddress }
            }
            .flatten()
            .first()
    }

}
