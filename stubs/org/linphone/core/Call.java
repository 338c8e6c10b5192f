// Stand-in for the Linphone SDK, which no registry serves: only what this library calls, with real state.
package org.linphone.core;

/**
 * A call of a core. The far side answers an outgoing call at once; an incoming call rings until
 * it is accepted.
 */
public class Call {
    public enum State {
        Idle, IncomingReceived, OutgoingInit, OutgoingProgress, OutgoingRinging, Connected, StreamsRunning,
        Pausing, Paused, Resuming, End, Released
    }

    public enum Dir {
        Outgoing, Incoming
    }

    public enum Status {
        Success, Aborted, Missed
    }

    private final Core core;
    private final CallLog callLog;
    private State state = State.Idle;
    private boolean microphoneMuted;
    private boolean speakerMuted;

    Call(Core core, CallLog callLog) {
        this.core = core;
        this.callLog = callLog;
    }

    public State getState() {
        return state;
    }

    public CallLog getCallLog() {
        return callLog;
    }

    /**
     * Answers a ringing incoming call; -1 for any other call.
     */
    public int accept() {
        if (state != State.IncomingReceived) {
            return -1;
        }
        connect();
        return 0;
    }

    void connect() {
        callLog.connected();
        setState(State.Connected);
        setState(State.StreamsRunning);
    }

    public int pause() {
        if (state != State.StreamsRunning) {
            return -1;
        }
        setState(State.Pausing);
        setState(State.Paused);
        return 0;
    }

    public int resume() {
        if (state != State.Paused) {
            return -1;
        }
        setState(State.Resuming);
        setState(State.StreamsRunning);
        return 0;
    }

    /**
     * Ends the call, which leaves its log with the core.
     */
    public int terminate() {
        if (state == State.End || state == State.Released) {
            return -1;
        }
        callLog.ended();
        setState(State.End);
        core.removeCall(this);
        setState(State.Released);
        return 0;
    }

    /**
     * Sends DTMF digits (0-9, *, #, A-D) on a running call; -1 when it can't.
     */
    public int sendDtmfs(String dtmfs) {
        return state == State.StreamsRunning && dtmfs != null && dtmfs.matches("[0-9*#A-D]+") ? 0 : -1;
    }

    public boolean getMicrophoneMuted() {
        return microphoneMuted;
    }

    public void setMicrophoneMuted(boolean muted) {
        microphoneMuted = muted;
    }

    public boolean getSpeakerMuted() {
        return speakerMuted;
    }

    public void setSpeakerMuted(boolean muted) {
        speakerMuted = muted;
    }

    public void setOutputAudioDevice(AudioDevice audioDevice) {
        core.audioDeviceChanged(audioDevice);
    }

    void setState(State state) {
        this.state = state;
        core.callStateChanged(this, state);
    }
}
