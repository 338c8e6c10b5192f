// Stand-in for the uni-app runtime, which no registry serves: only what the modules use.
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

/**
 * Base of a native module. The runtime creates the module and sets mUniSDKInstance before the
 * page calls it.
 */
public abstract class UniModule {
    public UniSDKInstance mUniSDKInstance;
}
