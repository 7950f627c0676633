/*
 * Static facade that forwards each call unchanged to PinProtectionControl or SecurePinEnabler, and
 * exposes two int protection flags for enableProtection and disableProtection.
 */
package com.selrifen.securepin;

import android.content.Context;

//Public functions

public class SecurePin {



    public static int PROTECTION_ACCESSIBILITY =1;

    public static int PROTECTION_SCREEN_RECORDING = 2;

    public static void enableProtection(int protection){
        PinProtectionControl.enableProtection(protection);
    }

    public static void disableProtection(int protection){
        PinProtectionControl.disableProtection(protection);
    }

    public static void cancelPin(){
        PinProtectionControl.cancelPin();
    }

    /**
     * The four animation ids are passed on as given, in enter, exit, pop-enter, pop-exit order.
     */
    public static void setAnimations(int enterAnim, int exitAnim, int popEnterAnim, int popExitAnim) {
        PinProtectionControl.setAnimations(enterAnim, exitAnim, popEnterAnim, popExitAnim);
    }

    public static void enable(Context context) {
        SecurePinEnabler.enable(context);
    }
}
