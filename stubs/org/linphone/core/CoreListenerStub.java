// Stand-in for the Linphone SDK, which no registry serves: only what this library calls, with real state.
package org.linphone.core;

/**
 * Receives a core's events; each method does nothing unless overridden.
 */
public class CoreListenerStub {
    public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
    }

    public void onAccountRegistrationStateChanged(Core core, Account account, RegistrationState state, String message) {
    }

    public void onAudioDeviceChanged(Core core, AudioDevice audioDevice) {
    }

    public void onAudioDevicesListUpdated(Core core) {
    }
}
