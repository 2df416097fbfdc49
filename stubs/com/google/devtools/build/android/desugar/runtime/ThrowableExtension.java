package com.google.devtools.build.android.desugar.runtime;

/**
 * Replacement for the desugar runtime's helper (not served by any registry): prints the trace.
 */
public final class ThrowableExtension {

    public static void printStackTrace(Throwable t) {
        t.printStackTrace();
    }
}
