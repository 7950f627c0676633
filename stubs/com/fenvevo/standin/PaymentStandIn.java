// Stand-in control, no vendor counterpart: the one switch of the payment stand-ins (card reader
// and Tap to Pay). Payments decline unless a test's own call sets the next outcome here.
package com.fenvevo.standin;

public final class PaymentStandIn {
    public enum Outcome { APPROVED, DECLINED, CANCELLED, UNKNOWN }

    private static Outcome nextOutcome;
    private static String readerSerialNumber;
    private static String readerType;
    private static Integer readerBatteryPercentage;

    private PaymentStandIn() {}

    /** Sets the outcome of the next payment only; later payments decline again. */
    public static synchronized void setNextOutcome(Outcome outcome) {
        nextOutcome = outcome;
    }

    /** Read by the stand-ins once per payment: the outcome a test set, else DECLINED. */
    public static synchronized Outcome takeNextOutcome() {
        Outcome outcome = nextOutcome == null ? Outcome.DECLINED : nextOutcome;
        nextOutcome = null;
        return outcome;
    }

    /** Connects (and saves) the stand-in card reader; a null serial number disconnects it. */
    public static synchronized void setCardReader(String serialNumber, String type, Integer batteryPercentage) {
        readerSerialNumber = serialNumber;
        readerType = type;
        readerBatteryPercentage = batteryPercentage;
    }

    public static synchronized String readerSerialNumber() {
        return readerSerialNumber;
    }

    public static synchronized String readerType() {
        return readerType;
    }

    public static synchronized Integer readerBatteryPercentage() {
        return readerBatteryPercentage;
    }
}
