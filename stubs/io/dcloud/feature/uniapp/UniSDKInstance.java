// Stand-in for the uni-app runtime, which no registry serves: only what the modules use.
package io.dcloud.feature.uniapp;

import android.content.Context;

import java.util.Map;
import java.util.function.BiConsumer;

/**
 * The page instance that a module belongs to: its Android context, and the global events that
 * the page listens to.
 */
public class UniSDKInstance {
    private final Context context;
    private BiConsumer<String, Map<String, Object>> globalEventListener;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * What the page does with each global event that a module fires.
     */
    public void setGlobalEventListener(BiConsumer<String, Map<String, Object>> listener) {
        globalEventListener = listener;
    }

    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        if (globalEventListener != null) {
            globalEventListener.accept(eventName, params);
        }
    }
}
