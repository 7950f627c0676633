/*
 * ensureInitialized is synchronized, so concurrent first calls run SumUpState.init once; the flag
 * is set only after init returns, so a failing init is retried.
 */
package io.qualezo.sunmi.sumup;

import android.content.Context;

import com.fenvevo.reader.sdk.api.SumUpState;

/** Initializes the SumUp SDK once per process. */
public final class SumUpSdkInitializer {
    private static boolean initialized;

    private SumUpSdkInitializer() {
    }

    public static synchronized void ensureInitialized(Context context) {
        if (initialized) {
            return;
        }
        SumUpState.init(context.getApplicationContext());
        initialized = true;
    }
}
