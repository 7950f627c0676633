/*
 * minorUnits moves the decimal point two places exactly: 12.34 gives 1234, while 12.345, or a
 * result beyond the range of long, throws ArithmeticException. checkoutTotal adds an optional tip
 * with Math.addExact, which throws on overflow.
 */
package io.qualezo.sunmi.sumup;

import java.math.BigDecimal;

/** Converts payment amounts to exact minor units. */
public final class SumUpTapToPayAmounts {
    private SumUpTapToPayAmounts() {}

    public static long minorUnits(Double amount) {
        if (amount == null || !Double.isFinite(amount) || amount < 0.0d) {
            throw new IllegalArgumentException("Invalid payment amount");
        }
        return BigDecimal.valueOf(amount)
                .movePointRight(2)
                .longValueExact();
    }

    public static long checkoutTotal(long baseMinorUnits, Long tipMinorUnits) {
        if (tipMinorUnits == null) return baseMinorUnits;
        return Math.addExact(baseMinorUnits, tipMinorUnits);
    }
}
