// Stand-in for the Linphone SDK, which no registry serves: only what this library calls, with real state.
package org.linphone.core.tools;

/**
 * The SDK's log, written to Android's.
 */
public class Log {
    public static void i(Object... objects) {
        StringBuilder message = new StringBuilder();
        for (Object object : objects) {
            message.append(object);
        }
        android.util.Log.i("Linphone", message.toString());
    }
}
