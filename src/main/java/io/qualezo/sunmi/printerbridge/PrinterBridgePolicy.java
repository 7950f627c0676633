package io.qualezo.sunmi.printerbridge;

/**
 * Printer id and job rules shared by the plugin calls.
 */
public final class PrinterBridgePolicy {
    private static final int MIN_JOB_TIMEOUT_MS = 1_000;
    private static final int MAX_JOB_TIMEOUT_MS = 120_000;

    private PrinterBridgePolicy() {
    }

    /**
     * Trims the id; null gives "".
     */
    public static String normalizePrinterId(String printerId) {
        return printerId == null ? "" : printerId.trim();
    }

    public static boolean hasDefaultPrinter(String printerId) {
        return printerId != null && !printerId.isEmpty();
    }

    public static boolean isUsbPrinter(String printerId) {
        return printerId != null && printerId.startsWith(PrinterIdCodec.USB_PREFIX);
    }

    public static boolean isBluetoothPrinter(String printerId) {
        return printerId != null && printerId.startsWith(PrinterIdCodec.BLUETOOTH_PREFIX);
    }

    /**
     * Clamps to 1 000..120 000 ms.
     */
    public static int normalizeJobTimeoutMs(int timeoutMs) {
        return Math.max(MIN_JOB_TIMEOUT_MS, Math.min(timeoutMs, MAX_JOB_TIMEOUT_MS));
    }
}
