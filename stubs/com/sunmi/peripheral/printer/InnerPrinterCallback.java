// Stand-in for the Sunmi printer library's InnerPrinterCallback: the connect / disconnect callback
// that InnerPrinterManager.bindService reports to.
package com.sunmi.peripheral.printer;

public abstract class InnerPrinterCallback {
    protected abstract void onConnected(SunmiPrinterService service);

    protected abstract void onDisconnected();
}
