// Stand-in for the Linphone SDK, which no registry serves: only what this library calls, with real state.
package org.linphone.core.tools.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service that keeps an app with a core running in the background; it binds nothing.
 */
public class CoreService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
