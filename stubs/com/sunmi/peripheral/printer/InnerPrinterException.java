// Stand-in for the Sunmi printer library's InnerPrinterException (thrown by InnerPrinterManager's
// bind and unbind). Not served by any registry.
package com.sunmi.peripheral.printer;

public class InnerPrinterException extends Exception {
    public InnerPrinterException(String message) {
        super(message);
    }
}
