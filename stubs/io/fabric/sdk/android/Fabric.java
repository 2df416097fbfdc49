package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for the crash reporting SDK's entry point (not served by any registry). It starts
 * nothing and sends nothing.
 */
public class Fabric {

    /**
     * The SDK's with initialises the kits it is given and returns a Fabric instance; here the body
     * is empty and nothing is returned.
     */
    public static void with(Context context, Object... kits) {
    }
}
