// Stand-in for the Linphone SDK, which no registry serves: only what this library calls, with real state.
package org.linphone.core;

import java.util.HashMap;
import java.util.Map;

/**
 * The core's settings: string entries by section and key.
 */
public class Config {
    private final Map<String, String> entries = new HashMap<>();

    public void setString(String section, String key, String value) {
        entries.put(section + "/" + key, value);
    }

    public String getString(String section, String key, String defaultString) {
        return entries.getOrDefault(section + "/" + key, defaultString);
    }
}
