// Stand-in for the Sunmi printer library's InnerResultCallback: the result callback of the print,
// cut and drawer commands of SunmiPrinterService.
package com.sunmi.peripheral.printer;

public abstract class InnerResultCallback {
    public abstract void onRunResult(boolean isSuccess);

    public abstract void onReturnString(String result);

    public abstract void onRaiseException(int code, String msg);

    public abstract void onPrintResult(int code, String msg);
}
