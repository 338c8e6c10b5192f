// Stand-in for the Linphone SDK, which no registry serves: only what this library calls, with real state.
package org.linphone.core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A SIP address, sip:username@domain or sip:domain, with an optional port.
 */
public class Address {
    /**
     * Display names and URI parameters give null here. Linphone parses both.
     */
    private static final Pattern SIP_URI = Pattern.compile("sips?:(?:([^@\\s:;]+)@)?([\\w.-]+)(?::\\d+)?");
    private final String uri;
    private final String username;
    final String domain;
    private TransportType transport = TransportType.Udp;

    private Address(String uri, String username, String domain) {
        this.uri = uri;
        this.username = username;
        this.domain = domain;
    }

    static Address parse(String uri) {
        Matcher matcher = SIP_URI.matcher(uri);
        return matcher.matches() ? new Address(uri, matcher.group(1), matcher.group(2)) : null;
    }

    /**
     * Addresses made here carry no display name.
     */
    public String getDisplayName() {
        return null;
    }

    public String getUsername() {
        return username;
    }

    public void setTransport(TransportType transport) {
        this.transport = transport;
    }

    public String asString() {
        return transport == TransportType.Udp ? uri : uri + ";transport=" + transport.name().toLowerCase();
    }

    public String asStringUriOnly() {
        return asString();
    }
}
