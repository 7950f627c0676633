// Stand-in for the vendor secure PIN switch (com.selrifen, not served) that SecurePin forwards
// to. It only keeps the application context it was given.
package com.selrifen.securepin;

import android.content.Context;

public final class SecurePinEnabler {
    private static Context context;

    private SecurePinEnabler() {}

    public static synchronized void enable(Context applicationContext) {
        context = applicationContext.getApplicationContext();
    }
}
