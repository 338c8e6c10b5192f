// Stand-in for the Linphone SDK, which no registry serves: only what this library calls, with real state.
package org.linphone.core;

import java.util.Arrays;

/**
 * A sound device that a call can record from or play to.
 */
public class AudioDevice {
    public enum Type {
        Microphone, Earpiece, Speaker, Bluetooth, Headset, Headphones
    }

    public enum Capabilities {
        CapabilityRecord, CapabilityPlay
    }

    private final String deviceName;
    private final Type type;
    private final Capabilities[] capabilities;

    AudioDevice(String deviceName, Type type, Capabilities... capabilities) {
        this.deviceName = deviceName;
        this.type = type;
        this.capabilities = capabilities;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public Type getType() {
        return type;
    }

    public boolean hasCapability(Capabilities capability) {
        return Arrays.asList(capabilities).contains(capability);
    }
}
