// Stand-in for the desugar runtime's ThrowableExtension: only the member the code calls,
// delegating to the throwable itself.
package com.google.devtools.build.android.desugar.runtime;

public final class ThrowableExtension {

    private ThrowableExtension() {
    }

    public static void printStackTrace(Throwable throwable) {
        throwable.printStackTrace();
    }
}
