// Stand-in for the Linphone SDK, which no registry serves: only what this library calls, with real state.
package org.linphone.core;

/**
 * Builds the SDK's objects.
 */
public class Factory {
    private static final Factory INSTANCE = new Factory();

    public static Factory instance() {
        return INSTANCE;
    }

    /**
     * An empty configuration; this stand-in reads no configuration file.
     */
    public Config createConfigWithFactory(String path, String factoryPath) {
        return new Config();
    }

    public Core createCoreWithConfig(Config config, Object context) {
        return new Core(config);
    }

    public AuthInfo createAuthInfo(String username, String userid, String passwd, String ha1, String realm, String domain, String algorithm) {
        // Drops userid, ha1, realm and algorithm, unlike the SDK.
        return new AuthInfo(username, passwd, domain);
    }

    /**
     * The address of a SIP URI, or null when it can't be parsed.
     */
    public Address createAddress(String address) {
        return Address.parse(address);
    }
}
