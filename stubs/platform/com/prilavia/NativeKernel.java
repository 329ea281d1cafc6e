// Stand-in for the host platform's NativeKernel. The real one loads the platform's native kernel;
// this stand-in has no native part to load, so initializing has nothing to do (and is idempotent).
package com.prilavia;

public final class NativeKernel {
    private NativeKernel() {
    }

    public static void initialize() {
    }
}
