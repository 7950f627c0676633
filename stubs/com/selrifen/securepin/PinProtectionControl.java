// Stand-in for the vendor PIN screen protection control (com.selrifen, not served) that SecurePin
// forwards to. No PIN screen runs here: it only keeps what it was told.
package com.selrifen.securepin;

import java.util.HashSet;
import java.util.Set;

public final class PinProtectionControl {
    private static final Set<Integer> enabledProtections = new HashSet<>();
    private static int[] animations;

    private PinProtectionControl() {}

    public static synchronized void enableProtection(int protection) {
        enabledProtections.add(protection);
    }

    public static synchronized void disableProtection(int protection) {
        enabledProtections.remove(protection);
    }

    /** No PIN entry is running, so there is nothing to cancel. */
    public static void cancelPin() {
    }

    public static synchronized void setAnimations(int enterAnim, int exitAnim, int popEnterAnim, int popExitAnim) {
        animations = new int[] { enterAnim, exitAnim, popEnterAnim, popExitAnim };
    }
}
