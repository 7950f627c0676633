// Stand-in for the Epson ePOS2 SDK's Epos2CallbackCode: the result codes a print job reports to
// ReceiveListener.onPtrReceive. EpsonSdkPrinterBridge reads them by name through reflection.
package com.epson.epos2;

public class Epos2CallbackCode {
    public static final int CODE_SUCCESS = 0;
    public static final int CODE_ERR_TIMEOUT = 1;
    public static final int CODE_ERR_NOT_FOUND = 2;
    public static final int CODE_ERR_AUTORECOVER = 3;
    public static final int CODE_ERR_COVER_OPEN = 4;
    public static final int CODE_ERR_CUTTER = 5;
    public static final int CODE_ERR_MECHANICAL = 6;
    public static final int CODE_ERR_EMPTY = 7;
    public static final int CODE_ERR_UNRECOVERABLE = 8;
    public static final int CODE_ERR_SYSTEM = 9;
    public static final int CODE_ERR_PORT = 10;
    public static final int CODE_ERR_JOB_NOT_FOUND = 11;
    public static final int CODE_PRINTING = 12;
    public static final int CODE_ERR_BATTERY_LOW = 13;
    public static final int CODE_ERR_TOO_MANY_REQUESTS = 14;
    public static final int CODE_CANCELED = 15;
    public static final int CODE_ERR_PAPER_JAM = 16;
    public static final int CODE_ERR_PAPER_PULLED_OUT = 17;
    public static final int CODE_ERR_PAPER_TYPE = 18;
    public static final int CODE_ERR_DEVICE_BUSY = 19;
    public static final int CODE_ERR_IN_USE = 20;
    public static final int CODE_ERR_CONNECT = 21;
    public static final int CODE_ERR_DISCONNECT = 22;
    public static final int CODE_ERR_MEMORY = 23;
    public static final int CODE_ERR_PROCESSING = 24;
    public static final int CODE_ERR_PARAM = 25;
    public static final int CODE_ERR_FAILURE = 26;
}
