// Stand-in for the Sunmi printer library's InnerLcdCallback: the result callback of the customer
// LCD commands of SunmiPrinterService.
package com.sunmi.peripheral.printer;

public abstract class InnerLcdCallback {
    public abstract void onRunResult(boolean isSuccess);
}
