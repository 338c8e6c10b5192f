// Stand-in for the Linphone SDK, which no registry serves: only what this library calls, with real state.
package org.linphone.core;

/**
 * A SIP account of a core, and its registration state.
 */
public class Account {
    private final Core core;
    private AccountParams params;
    RegistrationState state = RegistrationState.None;

    Account(Core core, AccountParams params) {
        this.core = core;
        this.params = params;
    }

    public AccountParams getParams() {
        return params;
    }

    /**
     * New params take effect at once: turning register off signs a registered account out.
     */
    public void setParams(AccountParams params) {
        this.params = params;
        core.updateRegistration(this);
    }
}
