// Stand-in for the Sunmi printer library's SunmiPrinterService: the built-in printer and customer
// LCD of a Sunmi device, as handed out by InnerPrinterManager. A plain device: it keeps what it
// was sent (raw bytes, cuts, drawer kicks, LCD commands and texts) for a test to read, answers
// every command with success through its callback, and reports the state, model, serial and paper
// code a test set (by default: ready, empty model and serial, paper code 1).
package com.sunmi.peripheral.printer;

import android.os.RemoteException;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class SunmiPrinterService {
    private final ByteArrayOutputStream rawData = new ByteArrayOutputStream();
    private final List<Integer> lcdCommands = new ArrayList<>();
    private int cutPaperCount = 0;
    private int openDrawerCount = 0;
    private int printerState = 1;
    private String printerModal = "";
    private String printerSerialNo = "";
    private int printerPaper = 1;
    private boolean lcdAvailable = true;
    private String lastLcdDigital;
    private String lastLcdText;
    private int lastLcdTextSize;
    private boolean lastLcdTextFill;

    /**
     * The callback answers success at once, on the calling thread, and no bytes reach a printer.
     * The real service runs in the printer service's own process and reports through the callback
     * across the binder.
     */
    public void sendRAWData(byte[] data, InnerResultCallback callback) throws RemoteException {
        synchronized (this) {
            rawData.write(data, 0, data.length);
        }
        callback.onRunResult(true);
    }

    public void cutPaper(InnerResultCallback callback) throws RemoteException {
        synchronized (this) {
            cutPaperCount++;
        }
        callback.onRunResult(true);
    }

    public void openDrawer(InnerResultCallback callback) throws RemoteException {
        synchronized (this) {
            openDrawerCount++;
        }
        callback.onRunResult(true);
    }

    public synchronized int updatePrinterState() throws RemoteException {
        return printerState;
    }

    public synchronized String getPrinterModal() throws RemoteException {
        return printerModal;
    }

    public synchronized String getPrinterSerialNo() throws RemoteException {
        return printerSerialNo;
    }

    public synchronized int getPrinterPaper() throws RemoteException {
        return printerPaper;
    }

    public synchronized void sendLCDCommand(int flag) throws RemoteException {
        lcdCommands.add(flag);
    }

    public void sendLCDDigital(String digital, InnerLcdCallback callback) throws RemoteException {
        boolean available;
        synchronized (this) {
            available = lcdAvailable;
            if (available) {
                lastLcdDigital = digital;
            }
        }
        callback.onRunResult(available);
    }

    public void sendLCDFillString(String string, int size, boolean fill, InnerLcdCallback callback) throws RemoteException {
        boolean available;
        synchronized (this) {
            available = lcdAvailable;
            if (available) {
                lastLcdText = string;
                lastLcdTextSize = size;
                lastLcdTextFill = fill;
            }
        }
        callback.onRunResult(available);
    }

    // What a test reads and sets.

    public synchronized byte[] getRawData() {
        return rawData.toByteArray();
    }

    public synchronized int getCutPaperCount() {
        return cutPaperCount;
    }

    public synchronized int getOpenDrawerCount() {
        return openDrawerCount;
    }

    public synchronized List<Integer> getLcdCommands() {
        return new ArrayList<>(lcdCommands);
    }

    public synchronized String getLastLcdDigital() {
        return lastLcdDigital;
    }

    public synchronized String getLastLcdText() {
        return lastLcdText;
    }

    public synchronized int getLastLcdTextSize() {
        return lastLcdTextSize;
    }

    public synchronized boolean isLastLcdTextFill() {
        return lastLcdTextFill;
    }

    public synchronized void setPrinterState(int printerState) {
        this.printerState = printerState;
    }

    public synchronized void setPrinterModal(String printerModal) {
        this.printerModal = printerModal;
    }

    public synchronized void setPrinterSerialNo(String printerSerialNo) {
        this.printerSerialNo = printerSerialNo;
    }

    public synchronized void setPrinterPaper(int printerPaper) {
        this.printerPaper = printerPaper;
    }

    /**
     * A device without a customer LCD answers the LCD text and digit commands with failure.
     */
    public synchronized void setLcdAvailable(boolean lcdAvailable) {
        this.lcdAvailable = lcdAvailable;
    }
}
