// Stand-in for the Epson ePOS2 SDK's PrinterStatusInfo, read through reflection by
// EpsonSdkPrinterBridge. Values are Printer constants.
package com.epson.epos2.printer;

/**
 * Holds only four fields; the SDK's version also reports others, such as drawer and battery level.
 */
public class PrinterStatusInfo {
    private final int online;
    private final int coverOpen;
    private final int paper;
    private final int errorStatus;

    PrinterStatusInfo(int online, int coverOpen, int paper, int errorStatus) {
        this.online = online;
        this.coverOpen = coverOpen;
        this.paper = paper;
        this.errorStatus = errorStatus;
    }

    public int getOnline() {
        return online;
    }

    public int getCoverOpen() {
        return coverOpen;
    }

    public int getPaper() {
        return paper;
    }

    public int getErrorStatus() {
        return errorStatus;
    }
}
