package io.qualezo.sunmi.printerbridge;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Finds, inspects and opens Bluetooth Classic (SPP) printers. Without a Bluetooth adapter it
 * reports unavailable and finds nothing.
 */
public class BluetoothClassicPrinterManager {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public static class Candidate {
        public final BluetoothDevice device;
        public final Inspection inspection;

        Candidate(BluetoothDevice device, Inspection inspection) {
            this.device = device;
            this.inspection = inspection;
        }
    }

    public static class Inspection {
        public final boolean bonded;
        public final boolean likelyPrinter;
        public final int btType;
        public final int btMajorClass;
        public final int btDeviceClass;

        Inspection(boolean bonded, boolean likelyPrinter, int btType, int btMajorClass, int btDeviceClass) {
            this.bonded = bonded;
            this.likelyPrinter = likelyPrinter;
            this.btType = btType;
            this.btMajorClass = btMajorClass;
            this.btDeviceClass = btDeviceClass;
        }
    }

    public static class OpenResult {
        public final BluetoothClassicConnection connection;
        public final String errorCode;
        public final String errorMessage;

        OpenResult(BluetoothClassicConnection connection, String errorCode, String errorMessage) {
            this.connection = connection;
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }

        public boolean isSuccess() {
            return connection != null;
        }
    }

    private final BluetoothAdapter adapter;

    public BluetoothClassicPrinterManager(Context context) {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        this.adapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
    }

    public boolean isAvailable() {
        return adapter != null;
    }

    public boolean isEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    public boolean isDiscovering() {
        return adapter != null && adapter.isDiscovering();
    }

    public boolean startDiscovery() {
        return adapter != null && adapter.startDiscovery();
    }

    /**
     * Every bonded device, printer or not, with its inspection.
     */
    public List<Candidate> listCandidates() {
        ArrayList<Candidate> result = new ArrayList<>();
        for (BluetoothDevice device : getBondedDevices()) {
            result.add(new Candidate(device, inspectDevice(device)));
        }
        return result;
    }

    public BluetoothDevice findBondedDeviceByPrinterId(String printerId) {
        String address = PrinterIdCodec.extractBluetoothAddress(printerId);
        if (address.isEmpty()) {
            return null;
        }
        for (BluetoothDevice device : getBondedDevices()) {
            if (address.equalsIgnoreCase(device.getAddress())) {
                return device;
            }
        }
        return null;
    }

    public BluetoothDevice getRemoteDevice(String address) {
        if (adapter == null) {
            return null;
        }
        return adapter.getRemoteDevice(address);
    }

    /**
     * A device counts as a printer when its major class is imaging. Without a class, both class
     * fields are -1.
     */
    public Inspection inspectDevice(BluetoothDevice device) {
        boolean bonded = device.getBondState() == BluetoothDevice.BOND_BONDED;
        BluetoothClass bluetoothClass = device.getBluetoothClass();
        int majorClass = bluetoothClass == null ? -1 : bluetoothClass.getMajorDeviceClass();
        int deviceClass = bluetoothClass == null ? -1 : bluetoothClass.getDeviceClass();
        boolean likelyPrinter = majorClass == BluetoothClass.Device.Major.IMAGING;
        return new Inspection(bonded, likelyPrinter, device.getType(), majorClass, deviceClass);
    }

    public String getTypeLabel(int btType) {
        switch (btType) {
            case BluetoothDevice.DEVICE_TYPE_CLASSIC:
                return "classic";
            case BluetoothDevice.DEVICE_TYPE_LE:
                return "le";
            case BluetoothDevice.DEVICE_TYPE_DUAL:
                return "dual";
            default:
                return "unknown";
        }
    }

    /**
     * Opens an RFCOMM socket on the serial port profile and waits for it to connect. force only
     * bypasses the likely-printer check. On success the caller owns the connection.
     */
    public OpenResult openConnection(BluetoothDevice device, boolean force) {
        Inspection inspection = inspectDevice(device);
        if (!inspection.likelyPrinter && !force) {
            return new OpenResult(
                    null,
                    "BLUETOOTH_DEVICE_NOT_FOUND",
                    "Device is not recognized as a printer. Retry with force=true to attempt connection."
            );
        }

        // A running discovery slows the connection down, so it is cancelled first.
        adapter.cancelDiscovery();
        BluetoothSocket socket = null;
        try {
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
            return new OpenResult(new BluetoothClassicConnection(device, socket), null, null);
        } catch (IOException | SecurityException e) {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                    // Already unusable.
                }
            }
            return new OpenResult(null, "BLUETOOTH_CONNECT_FAILED", "Bluetooth connection failed: " + e.getMessage());
        }
    }

    /**
     * BluetoothDevice#removeBond is hidden, so it is called by reflection. A failure is ignored.
     */
    public void removeBond(BluetoothDevice device) {
        try {
            Method method = device.getClass().getMethod("removeBond");
            method.invoke(device);
        } catch (Exception ignored) {
            // The bond stays.
        }
    }

    private Set<BluetoothDevice> getBondedDevices() {
        if (adapter == null) {
            return Collections.emptySet();
        }
        Set<BluetoothDevice> devices = adapter.getBondedDevices();
        return devices == null ? Collections.emptySet() : devices;
    }
}
