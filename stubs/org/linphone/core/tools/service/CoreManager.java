// Stand-in for the Linphone SDK, which no registry serves: only what this library calls, with real state.
package org.linphone.core.tools.service;

import android.content.Context;

import org.linphone.core.Core;

/**
 * Holds the app's core; the newest one made is the instance.
 */
public class CoreManager {
    private static CoreManager instance;
    private final Core core;

    public CoreManager(Context context, Core core) {
        this.core = core;
        instance = this;
    }

    public static CoreManager instance() {
        return instance;
    }

    public Core getCore() {
        return core;
    }
}
