// Stand-in for the uni-app runtime, which no registry serves: only what the modules use.
package io.dcloud.feature.uniapp.bridge;

/**
 * A page script's callback. invoke hands it one reply; invokeAndKeepAlive hands it a reply and
 * keeps it for later ones.
 */
public interface UniJSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
