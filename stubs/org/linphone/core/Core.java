// Stand-in for the Linphone SDK, which no registry serves: only what this library calls, with real state.
package org.linphone.core;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * A SIP phone: its accounts, calls, call logs, audio devices and codecs. It tells its listeners
 * of each change; registration goes over the network, so its events come on the main looper.
 */
public class Core {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Config config;
    private final List<CoreListenerStub> listeners = new ArrayList<>();
    private final List<AuthInfo> authInfos = new ArrayList<>();
    private final List<Account> accounts = new ArrayList<>();
    private final List<Call> calls = new ArrayList<>();
    private final List<CallLog> callLogs = new ArrayList<>();
    private final List<AudioDevice> audioDevices = new ArrayList<>(List.of(
            new AudioDevice("Microphone", AudioDevice.Type.Microphone, AudioDevice.Capabilities.CapabilityRecord),
            new AudioDevice("Earpiece", AudioDevice.Type.Earpiece, AudioDevice.Capabilities.CapabilityPlay),
            new AudioDevice("Speaker", AudioDevice.Type.Speaker, AudioDevice.Capabilities.CapabilityPlay)));
    private PayloadType[] audioPayloadTypes = {
            new PayloadType("opus", 96, 48000, 2, 32000, true, true),
            new PayloadType("PCMU", 0, 8000, 1, 64000, false, true),
            new PayloadType("PCMA", 8, 8000, 1, 64000, false, true),
            new PayloadType("G722", 9, 8000, 1, 64000, false, false)};
    private Account defaultAccount;
    private boolean started;
    private boolean echoCancellationEnabled = true;
    private boolean adaptiveRateControlEnabled = true;
    private boolean pushNotificationEnabled;
    private String userAgent;

    Core(Config config) {
        this.config = config;
    }

    public Config getConfig() {
        return config;
    }

    public void addListener(CoreListenerStub listener) {
        listeners.add(listener);
    }

    public boolean isEchoCancellationEnabled() {
        return echoCancellationEnabled;
    }

    public void setEchoCancellationEnabled(boolean enabled) {
        echoCancellationEnabled = enabled;
    }

    public void setAdaptiveRateControlEnabled(boolean enabled) {
        adaptiveRateControlEnabled = enabled;
    }

    public void setPushNotificationEnabled(boolean enabled) {
        pushNotificationEnabled = enabled;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String name, String version) {
        userAgent = version == null ? name : name + "/" + version;
    }

    public void addAuthInfo(AuthInfo info) {
        authInfos.add(info);
    }

    public AccountParams createAccountParams() {
        return new AccountParams();
    }

    public Account createAccount(AccountParams params) {
        return new Account(this, params);
    }

    public void addAccount(Account account) {
        accounts.add(account);
        updateRegistration(account);
    }

    public Account getDefaultAccount() {
        return defaultAccount;
    }

    public void setDefaultAccount(Account account) {
        defaultAccount = account;
    }

    /**
     * Starts the core: each account that has register enabled signs in.
     */
    public void start() {
        started = true;
        for (Account account : accounts) {
            updateRegistration(account);
        }
    }

    void updateRegistration(Account account) {
        if (!started) {
            return;
        }
        if (account.getParams().registerEnabled) {
            if (account.state != RegistrationState.Ok) {
                // Registration always reaches Ok here, with no server or credential check. In
                // Linphone it can fail.
                setRegistrationState(account, RegistrationState.Progress);
                setRegistrationState(account, RegistrationState.Ok);
            }
        } else if (account.state == RegistrationState.Progress || account.state == RegistrationState.Ok) {
            setRegistrationState(account, RegistrationState.Cleared);
        }
    }

    private void setRegistrationState(Account account, RegistrationState state) {
        account.state = state;
        mainHandler.post(() -> tellListeners(listener -> listener.onAccountRegistrationStateChanged(this, account, state, state.name())));
    }

    /**
     * The address of a SIP URI, of user@domain, or of a bare number or name on the default
     * account's domain; null when there is none or it can't be parsed.
     */
    public Address interpretUrl(String url) {
        if (url.startsWith("sip:") || url.startsWith("sips:")) {
            return Address.parse(url);
        }
        if (url.contains("@")) {
            return Address.parse("sip:" + url);
        }
        if (defaultAccount == null) {
            return null;
        }
        return Address.parse("sip:" + url + "@" + defaultAccount.getParams().identityAddress.domain);
    }

    public CallParams createCallParams(Call call) {
        return new CallParams();
    }

    /**
     * Calls the address from the default account; the far side answers at once.
     */
    public Call inviteAddressWithParams(Address address, CallParams params) {
        Call call = addCall(Call.Dir.Outgoing, address);
        call.setState(Call.State.OutgoingInit);
        call.setState(Call.State.OutgoingProgress);
        call.setState(Call.State.OutgoingRinging);
        call.connect();
        return call;
    }

    /**
     * For the example and tests, playing the far side: a call from remoteUri arrives and rings.
     */
    public Call receiveCall(String remoteUri) {
        Call call = addCall(Call.Dir.Incoming, Address.parse(remoteUri));
        call.setState(Call.State.IncomingReceived);
        return call;
    }

    private Call addCall(Call.Dir dir, Address remote) {
        // With no default account this throws here. Linphone can place a call without one.
        Call call = new Call(this, new CallLog(dir, defaultAccount.getParams().identityAddress, remote));
        calls.add(call);
        return call;
    }

    void removeCall(Call call) {
        calls.remove(call);
        callLogs.add(0, call.getCallLog());
    }

    public int getCallsNb() {
        return calls.size();
    }

    public Call[] getCalls() {
        return calls.toArray(new Call[0]);
    }

    /**
     * The newest call that is not paused.
     */
    public Call getCurrentCall() {
        for (int i = calls.size() - 1; i >= 0; i--) {
            Call.State state = calls.get(i).getState();
            if (state != Call.State.Pausing && state != Call.State.Paused) {
                return calls.get(i);
            }
        }
        return null;
    }

    public Address getCurrentCallRemoteAddress() {
        Call call = getCurrentCall();
        return call == null ? null : call.getCallLog().getRemoteAddress();
    }

    /**
     * The logs of ended calls, newest first.
     */
    public CallLog[] getCallLogs() {
        return callLogs.toArray(new CallLog[0]);
    }

    void callStateChanged(Call call, Call.State state) {
        tellListeners(listener -> listener.onCallStateChanged(this, call, state, state.name()));
    }

    public AudioDevice[] getAudioDevices() {
        return audioDevices.toArray(new AudioDevice[0]);
    }

    /**
     * For the example and tests, playing the user: a sound device is plugged in.
     */
    public AudioDevice plugAudioDevice(String deviceName, AudioDevice.Type type) {
        AudioDevice device = new AudioDevice(deviceName, type, AudioDevice.Capabilities.CapabilityRecord, AudioDevice.Capabilities.CapabilityPlay);
        audioDevices.add(device);
        tellListeners(listener -> listener.onAudioDevicesListUpdated(this));
        return device;
    }

    void audioDeviceChanged(AudioDevice device) {
        tellListeners(listener -> listener.onAudioDeviceChanged(this, device));
    }

    /**
     * Tells each listener, over a copy of the list, so that a listener may add another.
     */
    private void tellListeners(Consumer<CoreListenerStub> event) {
        for (CoreListenerStub listener : new ArrayList<>(listeners)) {
            event.accept(listener);
        }
    }

    public PayloadType[] getAudioPayloadTypes() {
        return audioPayloadTypes.clone();
    }

    public void setAudioPayloadTypes(PayloadType[] payloadTypes) {
        audioPayloadTypes = payloadTypes.clone();
    }
}
