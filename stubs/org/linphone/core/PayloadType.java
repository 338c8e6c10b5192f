// Stand-in for the Linphone SDK, which no registry serves: only what this library calls, with real state.
package org.linphone.core;

/**
 * An audio codec that calls may use, and whether it is enabled.
 */
public class PayloadType {
    private final String mimeType;
    private final int number;
    private final int clockRate;
    private final int channels;
    private final int normalBitrate;
    private final boolean vbr;
    private boolean enabled;

    PayloadType(String mimeType, int number, int clockRate, int channels, int normalBitrate, boolean vbr, boolean enabled) {
        this.mimeType = mimeType;
        this.number = number;
        this.clockRate = clockRate;
        this.channels = channels;
        this.normalBitrate = normalBitrate;
        this.vbr = vbr;
        this.enabled = enabled;
    }

    public int getChannels() {
        return channels;
    }

    public int getClockRate() {
        return clockRate;
    }

    /**
     * mime type/clock rate/channels, such as "PCMU/8000/1".
     */
    public String getDescription() {
        return mimeType + "/" + clockRate + "/" + channels;
    }

    public String getEncoderDescription() {
        return mimeType + " encoder";
    }

    public String getMimeType() {
        return mimeType;
    }

    /**
     * Always true, unlike the SDK, which checks the codec against bandwidth limits.
     */
    public boolean isUsable() {
        return true;
    }

    public boolean isVbr() {
        return vbr;
    }

    public int getNormalBitrate() {
        return normalBitrate;
    }

    public int getNumber() {
        return number;
    }

    /**
     * No format parameters are negotiated by this stand-in.
     */
    public String getRecvFmtp() {
        return null;
    }

    public String getSendFmtp() {
        return null;
    }

    /**
     * 0: continuous audio.
     */
    public int getType() {
        return 0;
    }

    public boolean enabled() {
        return enabled;
    }

    public int enable(boolean enabled) {
        this.enabled = enabled;
        return 0;
    }
}
