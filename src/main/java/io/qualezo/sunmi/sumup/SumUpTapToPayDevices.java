package io.qualezo.sunmi.sumup;

import java.util.Locale;

/** Checks whether a device manufacturer is supported for SumUp Tap to Pay. */
public final class SumUpTapToPayDevices {
    private SumUpTapToPayDevices() {}

    /**
     * A null manufacturer counts as supported. Matching ignores case and surrounding spaces, so "
     * SUNMI " is excluded.
     */
    public static boolean supportsManufacturer(String manufacturer) {
        if (manufacturer == null) return true;
        String normalized = manufacturer.trim().toLowerCase(Locale.ROOT);
        return !normalized.equals("sunmi") && !normalized.equals("ciontek");
    }
}
