// Stand-in for the Linphone SDK, which no registry serves: only what this library calls, with real state.
package org.linphone.core;

public enum TransportType {
    Udp, Tcp, Tls, Dtls;

    /**
     * The transport of a numeric value; an unknown value throws.
     */
    public static TransportType fromInt(int value) {
        return values()[value];
    }
}
