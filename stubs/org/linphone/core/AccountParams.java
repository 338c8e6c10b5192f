// Stand-in for the Linphone SDK, which no registry serves: only what this library calls, with real state.
package org.linphone.core;

/**
 * What an account registers as, where, and whether it registers at all.
 */
public class AccountParams {
    Address identityAddress;
    Address serverAddress;
    int expires = 3600;
    boolean registerEnabled;

    public void setIdentityAddress(Address identityAddress) {
        this.identityAddress = identityAddress;
    }

    public void setServerAddress(Address serverAddress) {
        this.serverAddress = serverAddress;
    }

    public void setExpires(int expires) {
        this.expires = expires;
    }

    public void setRegisterEnabled(boolean registerEnabled) {
        this.registerEnabled = registerEnabled;
    }

    @Override
    public AccountParams clone() {
        AccountParams params = new AccountParams();
        params.identityAddress = identityAddress;
        params.serverAddress = serverAddress;
        params.expires = expires;
        params.registerEnabled = registerEnabled;
        return params;
    }
}
