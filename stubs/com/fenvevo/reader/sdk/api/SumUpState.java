// Stand-in for the card reader SDK's initialisation entry point (payment SDK, not served).
package com.fenvevo.reader.sdk.api;

import android.content.Context;

public final class SumUpState {
    private static Context context;

    private SumUpState() {}

    /**
     * The SDK's own init sets the SDK up for later calls, but this one only keeps the context it
     * was given.
     */
    public static synchronized void init(Context applicationContext) {
        context = applicationContext;
    }
}
