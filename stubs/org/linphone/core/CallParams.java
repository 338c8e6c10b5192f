// Stand-in for the Linphone SDK, which no registry serves: only what this library calls, with real state.
package org.linphone.core;

/**
 * The settings of a call to be placed.
 */
public class CallParams {
    MediaEncryption mediaEncryption = MediaEncryption.None;

    public void setMediaEncryption(MediaEncryption encryption) {
        mediaEncryption = encryption;
    }
}
