// Stand-in for the Linphone SDK, which no registry serves: only what this library calls, with real state.
package org.linphone.core;

/**
 * Lacks the SDK's Failed and Refreshing states.
 */
public enum RegistrationState {
    None, Progress, Ok, Cleared
}
