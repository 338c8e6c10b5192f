// Stand-in for the Linphone SDK, which no registry serves: only what this library calls, with real state.
package org.linphone.core;

/**
 * The credentials of an account.
 */
public class AuthInfo {
    final String username;
    final String password;
    final String domain;

    AuthInfo(String username, String password, String domain) {
        this.username = username;
        this.password = password;
        this.domain = domain;
    }
}
