// Stand-in for the Epson ePOS2 SDK's printer ReceiveListener: the print job completion callback,
// implemented by EpsonSdkPrinterBridge as a reflection proxy (it reads the code and the status).
package com.epson.epos2.printer;

public interface ReceiveListener {
    /**
     * The SDK's version adds a print job id argument.
     */
    void onPtrReceive(Printer printer, int code, PrinterStatusInfo status);
}
