/*
 * Takes the client's address from an address list such as a forwarded-for header's value: the
 * first element, when it is an IP address.
 */
package com.torronix.enterprise.edgenode;

import com.google.common.net.InetAddresses;
import com.google.inject.Singleton;

import java.util.Optional;

@Singleton
public class RemoteAddressDeterminer {

    public Optional<String> determine(String addresses) {
        int comma = addresses.indexOf(',');
        String first = (comma < 0 ? addresses : addresses.substring(0, comma)).trim();
        return InetAddresses.isInetAddress(first) ? Optional.of(first) : Optional.empty();
    }
}
