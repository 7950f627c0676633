/*
 * Finds and opens USB printers through the system UsbManager. inspectDevice is the common
 * classifier: across all interfaces it picks the bulk OUT endpoint with the largest max packet
 * size, and it judges a device likely a printer by a printer-class interface or by a known vendor
 * id with a bulk OUT endpoint. The lookup methods combine that with PrinterIdCodec id matching
 * and, given a saved profile JSON, a score where 220 is the pass mark. openConnection then claims
 * the chosen interface and returns a UsbPrinterConnection or an error code. Without a UsbManager
 * the lookups return empty or null.
 */
package io.qualezo.sunmi.printerbridge;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class UsbPrinterManager {
    /**
     * These ids are compared with getVendorId and getProductId; the first three make up the
     * known-vendor list, and the last two identify the terminal that inspectDevice rejects.
     */
    private static final int VENDOR_BIXOLON = 5380;
    private static final int VENDOR_EPSON = 1208;
    private static final int VENDOR_STAR_MICRONICS = 1305;
    private static final int VENDOR_SUMUP = 13403;
    private static final int PRODUCT_SUMUP_SOLO = 2;

    public static class Candidate {
        public final UsbDevice device;
        public final Inspection inspection;

        Candidate(UsbDevice device, Inspection inspection) {
            this.device = device;
            this.inspection = inspection;
        }
    }

    /**
     * interfaceClass is the device class unless a bulk OUT endpoint was chosen, in which case it
     * is the class of that endpoint's interface. usbInterface and outEndpoint are null when
     * hasBulkOut is false.
     */
    public static class Inspection {
        public final boolean hasPrinterClass;
        public final boolean likelyPrinter;
        public final boolean hasBulkOut;
        public final UsbInterface usbInterface;
        public final UsbEndpoint outEndpoint;
        public final int interfaceClass;

        Inspection(
                boolean hasPrinterClass,
                boolean likelyPrinter,
                boolean hasBulkOut,
                UsbInterface usbInterface,
                UsbEndpoint outEndpoint,
                int interfaceClass
        ) {
            this.hasPrinterClass = hasPrinterClass;
            this.likelyPrinter = likelyPrinter;
            this.hasBulkOut = hasBulkOut;
            this.usbInterface = usbInterface;
            this.outEndpoint = outEndpoint;
            this.interfaceClass = interfaceClass;
        }
    }

    /**
     * exactMatch is true only for a primary PrinterIdCodec id match, and false for a fallback-id
     * or profile-score match.
     */
    public static class PrinterMatch {
        public final UsbDevice device;
        public final boolean exactMatch;
        public final Inspection inspection;

        PrinterMatch(UsbDevice device, boolean exactMatch, Inspection inspection) {
            this.device = device;
            this.exactMatch = exactMatch;
            this.inspection = inspection;
        }
    }

    /**
     * Holds either a connection or an error code and message; isSuccess tests only the connection.
     */
    public static class OpenResult {
        public final UsbPrinterConnection connection;
        public final String errorCode;
        public final String errorMessage;

        OpenResult(
                UsbPrinterConnection connection,
                String errorCode,
                String errorMessage
        ) {
            this.connection = connection;
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }

        public boolean isSuccess() {
            return connection != null;
        }
    }

    private final UsbManager usbManager;

    public UsbPrinterManager(Context context) {
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    public UsbManager getUsbManager() {
        return usbManager;
    }

    /**
     * Lists every attached device without filtering on likelyPrinter, so callers get non-printers
     * too, each with its inspection.
     */
    public List<Candidate> listCandidates() {
        ArrayList<Candidate> result = new ArrayList<>();
        if (usbManager == null) {
            return result;
        }
        Map<String, UsbDevice> devices = usbManager.getDeviceList();
        for (Map.Entry<String, UsbDevice> entry : devices.entrySet()) {
            UsbDevice device = entry.getValue();
            result.add(new Candidate(device, inspectDevice(device)));
        }
        return result;
    }

    /**
     * Returns the first device whose id matches, but only if it is likely a printer; an
     * id-matching non-printer ends the search with null instead of checking the remaining devices.
     */
    public UsbDevice findDeviceByPrinterId(String normalizedPrinterId) {
        if (usbManager == null) {
            return null;
        }
        Map<String, UsbDevice> devices = usbManager.getDeviceList();
        for (Map.Entry<String, UsbDevice> entry : devices.entrySet()) {
            UsbDevice device = entry.getValue();
            if (!PrinterIdCodec.matchesUsbPrinterId(device, normalizedPrinterId)) {
                continue;
            }
            Inspection inspection = inspectDevice(device);
            if (!inspection.likelyPrinter) {
                break;
            }
            return device;
        }
        return null;
    }

    public PrinterMatch findBestDeviceByPrinterId(String normalizedPrinterId) {
        return findBestDevice(normalizedPrinterId, null);
    }

    /**
     * Order of preference: the first likely printer with an exact id match returns at once;
     * otherwise the chosen fallback-id match; otherwise the best profile score if it reaches 220;
     * otherwise null. Devices that are not likely printers are skipped entirely.
     */
    public PrinterMatch findBestDevice(String normalizedPrinterId, JSONObject desiredProfile) {
        if (usbManager == null) {
            return null;
        }
        Map<String, UsbDevice> devices = usbManager.getDeviceList();

        Candidate fallbackMatch = null;
        Candidate bestProfileMatch = null;
        int bestProfileScore = Integer.MIN_VALUE;

        for (Map.Entry<String, UsbDevice> entry : devices.entrySet()) {
            UsbDevice device = entry.getValue();
            Inspection inspection = inspectDevice(device);
            if (!inspection.likelyPrinter) {
                continue;
            }

            if (PrinterIdCodec.matchesUsbPrinterId(device, normalizedPrinterId)) {
                return new PrinterMatch(device, true, inspection);
            }

            // Among several fallback-id matches the first is kept, unless a later one's chosen
            // interface has the printer class and the kept one's does not.
            if (PrinterIdCodec.matchesUsbFallbackPrinterId(device, normalizedPrinterId)) {
                if (fallbackMatch == null) {
                    fallbackMatch = new Candidate(device, inspection);
                } else if (!fallbackMatch.inspection.likelyPrinter && inspection.likelyPrinter) {
                    fallbackMatch = new Candidate(device, inspection);
                } else if (
                        fallbackMatch.inspection.interfaceClass != UsbConstants.USB_CLASS_PRINTER
                                && inspection.interfaceClass == UsbConstants.USB_CLASS_PRINTER
                ) {
                    fallbackMatch = new Candidate(device, inspection);
                }
            }

            // Every likely printer is scored, including fallback matches. The strict comparison
            // keeps the earliest device on a tie, and with a null profile every score is
            // Integer.MIN_VALUE, so no profile match is ever recorded.
            int score = scoreDeviceAgainstProfile(device, inspection, desiredProfile);
            if (score > bestProfileScore) {
                bestProfileScore = score;
                bestProfileMatch = new Candidate(device, inspection);
            }
        }

        if (fallbackMatch != null) {
            return new PrinterMatch(fallbackMatch.device, false, fallbackMatch.inspection);
        }

        // Example: a vendor id and product id match scores 120 + 120 + 10 (likely printer) = 250
        // and passes. A vendor id match with an exact product name scores 120 + 80 + 10 = 210 and
        // fails, unless the interface class also matches for 230. A serial match scores 1000.
        if (bestProfileMatch != null && bestProfileScore >= 220) {
            return new PrinterMatch(bestProfileMatch.device, false, bestProfileMatch.inspection);
        }

        return null;
    }

    /**
     * Applies the same tests as findBestDevice to one device: it must be likely a printer, then an
     * id match or a profile score of at least 220 accepts it.
     */
    public boolean matchesDeviceByPrinterIdOrProfile(UsbDevice device, String normalizedPrinterId, JSONObject desiredProfile) {
        if (device == null) {
            return false;
        }
        Inspection inspection = inspectDevice(device);
        if (!inspection.likelyPrinter) {
            return false;
        }
        if (
                PrinterIdCodec.matchesUsbPrinterId(device, normalizedPrinterId)
                        || PrinterIdCodec.matchesUsbFallbackPrinterId(device, normalizedPrinterId)
        ) {
            return true;
        }
        return scoreDeviceAgainstProfile(device, inspection, desiredProfile) >= 220;
    }

    public Inspection inspectDevice(UsbDevice device) {
        // The terminal check makes the device count as not a printer with no endpoint, so even
        // openConnection with force=true stops at USB_ENDPOINT_NOT_FOUND.
        if (isConnectedSumUpSoloTerminal(device)) {
            return new Inspection(false, false, false, null, null, device.getDeviceClass());
        }

        boolean hasPrinterClass = false;
        UsbInterface chosenInterface = null;
        UsbEndpoint chosenOutEndpoint = null;
        int interfaceClass = device.getDeviceClass();
        // Starting at -1 lets the first bulk OUT endpoint win even with packet size 0; only a
        // strictly larger size replaces it later. Example: endpoints of 64 on interface 0 and 512
        // on interface 1 choose interface 1.
        int maxPacketSize = -1;

        int interfaceCount = device.getInterfaceCount();
        for (int i = 0; i < interfaceCount; i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                hasPrinterClass = true;
            }

            int endpointCount = usbInterface.getEndpointCount();
            for (int j = 0; j < endpointCount; j++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                if (endpoint.getDirection() != UsbConstants.USB_DIR_OUT) {
                    continue;
                }
                int packetSize = endpoint.getMaxPacketSize();
                if (packetSize > maxPacketSize) {
                    chosenInterface = usbInterface;
                    chosenOutEndpoint = endpoint;
                    interfaceClass = usbInterface.getInterfaceClass();
                    maxPacketSize = packetSize;
                }
            }
        }

        boolean hasBulkOut = chosenInterface != null && chosenOutEndpoint != null;
        // A printer-class interface counts even when it has no bulk OUT endpoint, so likelyPrinter
        // can be true while hasBulkOut is false.
        boolean likelyPrinter = hasPrinterClass
                || (isKnownPrinterVendor(device.getVendorId()) && hasBulkOut);

        return new Inspection(
                hasPrinterClass,
                likelyPrinter,
                hasBulkOut,
                chosenInterface,
                chosenOutEndpoint,
                interfaceClass
        );
    }

    /**
     * force bypasses only the likelyPrinter check; the endpoint, open and claim steps still apply
     * in that order.
     */
    public OpenResult openConnection(UsbDevice device, boolean force) {
        Inspection inspection = inspectDevice(device);
        if (!inspection.likelyPrinter && !force) {
            return new OpenResult(
                    null,
                    "USB_INTERFACE_NOT_FOUND",
                    "Device is not recognized as a printer. Retry with force=true to attempt connection."
            );
        }

        if (!inspection.hasBulkOut || inspection.usbInterface == null || inspection.outEndpoint == null) {
            return new OpenResult(
                    null,
                    "USB_ENDPOINT_NOT_FOUND",
                    "No USB bulk OUT endpoint found for this device."
            );
        }

        UsbDeviceConnection deviceConnection = usbManager.openDevice(device);
        if (deviceConnection == null) {
            return new OpenResult(
                    null,
                    "USB_OPEN_FAILED",
                    "Failed to open USB device connection."
            );
        }

        // Passing true lets Android detach a kernel driver that holds the interface. When the
        // claim fails, the connection is closed so the device is not left open.
        boolean claimed = deviceConnection.claimInterface(inspection.usbInterface, true);
        if (!claimed) {
            deviceConnection.close();
            return new OpenResult(
                    null,
                    "USB_CLAIM_INTERFACE_FAILED",
                    "Failed to claim USB interface for printer communication."
            );
        }

        // From here the UsbPrinterConnection owns deviceConnection, and its close releases the
        // interface and closes the connection.
        UsbPrinterConnection usbConnection = new UsbPrinterConnection(
                device,
                inspection.usbInterface,
                inspection.outEndpoint,
                deviceConnection
        );
        return new OpenResult(usbConnection, null, null);
    }

    /**
     * All three tests must pass: the vendor and product ids, normalized manufacturer and product
     * names exactly equal to the expected lowercase strings, and a printer-class interface whose
     * subclass and protocol are both 0xff. An unreadable name normalizes to "" and fails the
     * check.
     */
    private boolean isConnectedSumUpSoloTerminal(UsbDevice device) {
        if (device == null) {
            return false;
        }

        if (
                device.getVendorId() != VENDOR_SUMUP
                        || device.getProductId() != PRODUCT_SUMUP_SOLO
        ) {
            return false;
        }

        String manufacturerName = normalizeName(safeManufacturerName(device));
        String productName = normalizeName(safeProductName(device));
        if (!"sumup".equals(manufacturerName) || !"solo".equals(productName)) {
            return false;
        }

        int interfaceCount = device.getInterfaceCount();
        for (int i = 0; i < interfaceCount; i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (
                    usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER
                            && usbInterface.getInterfaceSubclass() == 0xff
                            && usbInterface.getInterfaceProtocol() == 0xff
            ) {
                return true;
            }
        }

        return false;
    }

    /**
     * A transport other than empty or "usb" rejects the device. When both serial numbers are
     * known, the serial alone decides: 1000 on equality, rejection otherwise. A vendor id mismatch
     * rejects the device, while a product id mismatch only adds nothing. Integer.MIN_VALUE doubles
     * as the marker for an absent profile field.
     */
    private int scoreDeviceAgainstProfile(
            UsbDevice device,
            Inspection inspection,
            JSONObject desiredProfile
    ) {
        if (device == null || desiredProfile == null) {
            return Integer.MIN_VALUE;
        }

        String transport = desiredProfile.optString("transport", "");
        if (!transport.isEmpty() && !"usb".equals(transport)) {
            return Integer.MIN_VALUE;
        }

        String desiredSerial = desiredProfile.optString("serialNumber", "").trim();
        String actualSerial = safeSerialNumber(device);
        if (!desiredSerial.isEmpty() && !actualSerial.isEmpty()) {
            return desiredSerial.equals(actualSerial) ? 1000 : Integer.MIN_VALUE;
        }

        int score = 0;
        int desiredVendorId = desiredProfile.optInt("usbVendorId", Integer.MIN_VALUE);
        if (desiredVendorId != Integer.MIN_VALUE) {
            if (device.getVendorId() != desiredVendorId) {
                return Integer.MIN_VALUE;
            }
            score += 120;
        }

        int desiredProductId = desiredProfile.optInt("usbProductId", Integer.MIN_VALUE);
        if (desiredProductId != Integer.MIN_VALUE && device.getProductId() == desiredProductId) {
            score += 120;
        }

        int desiredDeviceClass = desiredProfile.optInt("usbDeviceClass", Integer.MIN_VALUE);
        if (desiredDeviceClass != Integer.MIN_VALUE && inspection.interfaceClass == desiredDeviceClass) {
            score += 20;
        }

        // Manufacturer names give 30 for an exact match and 15 for a partial one; product names
        // give 80 and 40.
        score += scoreNameSimilarity(
                desiredProfile.optString("manufacturerName", ""),
                safeManufacturerName(device),
                30,
                15
        );
        score += scoreNameSimilarity(
                desiredProfile.optString("productName", ""),
                safeProductName(device),
                80,
                40
        );

        if (inspection.likelyPrinter) {
            score += 10;
        }

        String desiredLanguage = desiredProfile.optString("language", "");
        if ("star-prnt".equals(desiredLanguage) && device.getVendorId() == VENDOR_STAR_MICRONICS) {
            score += 20;
        }

        return score;
    }

    /**
     * Compares names after normalizeName; an empty side gives 0. Example: desired "label x"
     * against actual "label x pro" gives partialScore, because either side containing the other
     * counts.
     */
    private int scoreNameSimilarity(
            String desiredName,
            String actualName,
            int exactScore,
            int partialScore
    ) {
        String normalizedDesired = normalizeName(desiredName);
        String normalizedActual = normalizeName(actualName);
        if (normalizedDesired.isEmpty() || normalizedActual.isEmpty()) {
            return 0;
        }
        if (normalizedDesired.equals(normalizedActual)) {
            return exactScore;
        }
        if (
                normalizedDesired.contains(normalizedActual)
                        || normalizedActual.contains(normalizedDesired)
        ) {
            return partialScore;
        }
        return 0;
    }

    /**
     * Example: "  Label_X   Pro " becomes "label x pro": the value is trimmed, lowercased,
     * underscores become spaces, and runs of whitespace collapse to one space.
     */
    private String normalizeName(String value) {
        if (value == null) {
            return "";
        }
        return value.trim()
                .toLowerCase()
                .replace('_', ' ')
                .replaceAll("\\s+", " ");
    }

    /**
     * Turning null and SecurityException into "" lets the scoring treat a name the app may not
     * read as simply missing; the serial and product helpers below do the same.
     */
    private String safeManufacturerName(UsbDevice device) {
        try {
            String value = device.getManufacturerName();
            return value == null ? "" : value;
        } catch (SecurityException ignored) {
            return "";
        }
    }

    private String safeProductName(UsbDevice device) {
        try {
            String value = device.getProductName();
            return value == null ? "" : value;
        } catch (SecurityException ignored) {
            return "";
        }
    }

    private String safeSerialNumber(UsbDevice device) {
        try {
            String value = device.getSerialNumber();
            return value == null ? "" : value;
        } catch (SecurityException ignored) {
            return "";
        }
    }

    /**
     * A known vendor alone is not enough: inspectDevice also requires a bulk OUT endpoint.
     */
    private boolean isKnownPrinterVendor(int vendorId) {
        return vendorId == VENDOR_EPSON
                || vendorId == VENDOR_STAR_MICRONICS
                || vendorId == VENDOR_BIXOLON;
    }
}
