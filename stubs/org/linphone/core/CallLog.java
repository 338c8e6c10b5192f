// Stand-in for the Linphone SDK, which no registry serves: only what this library calls, with real state.
package org.linphone.core;

import java.util.Date;
import java.util.UUID;

/**
 * The record of a call: who called whom, when, for how long and how it ended.
 */
public class CallLog {
    private final String callId = UUID.randomUUID().toString();
    private final Call.Dir dir;
    private final Address localAddress;
    private final Address remoteAddress;
    private final long startDate = System.currentTimeMillis() / 1000;
    private long connectedMillis;
    private long endedMillis;
    private Call.Status status;

    CallLog(Call.Dir dir, Address localAddress, Address remoteAddress) {
        this.dir = dir;
        this.localAddress = localAddress;
        this.remoteAddress = remoteAddress;
        status = dir == Call.Dir.Outgoing ? Call.Status.Aborted : Call.Status.Missed;
    }

    void connected() {
        connectedMillis = System.currentTimeMillis();
        status = Call.Status.Success;
    }

    void ended() {
        endedMillis = System.currentTimeMillis();
    }

    public String getCallId() {
        return callId;
    }

    public Call.Dir getDir() {
        return dir;
    }

    /**
     * Seconds since the call was answered, up to its end; 0 for a call never answered.
     */
    public int getDuration() {
        if (connectedMillis == 0) {
            return 0;
        }
        return (int) (((endedMillis == 0 ? System.currentTimeMillis() : endedMillis) - connectedMillis) / 1000);
    }

    /**
     * Calls here end without SIP errors.
     */
    public Object getErrorInfo() {
        return null;
    }

    public Address getFromAddress() {
        return dir == Call.Dir.Outgoing ? localAddress : remoteAddress;
    }

    public Address getToAddress() {
        return dir == Call.Dir.Outgoing ? remoteAddress : localAddress;
    }

    public Address getLocalAddress() {
        return localAddress;
    }

    public Address getRemoteAddress() {
        return remoteAddress;
    }

    /**
     * -1: no media quality is measured here.
     */
    public float getQuality() {
        return -1;
    }

    public String getRefKey() {
        return null;
    }

    /**
     * Seconds since the epoch.
     */
    public long getStartDate() {
        return startDate;
    }

    public Call.Status getStatus() {
        return status;
    }

    public boolean isVideoEnabled() {
        return false;
    }

    public String toStr() {
        return dir + " call at " + new Date(startDate * 1000) + "\nFrom: " + getFromAddress().asString()
                + "\nTo: " + getToAddress().asString() + "\nStatus: " + status + "\nDuration: " + getDuration() + " s\n";
    }

    public boolean wasConference() {
        return false;
    }

    public Object getUserData() {
        return null;
    }
}
